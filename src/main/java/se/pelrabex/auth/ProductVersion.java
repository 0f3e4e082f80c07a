/*
 * Immutable holder for a product name, its version and an optional config directory, printed by
 * toString for logs.
 */
package se.pelrabex.auth;

import java.nio.file.Path;
import java.util.Optional;

/**
 *
 * Representing a product and version.
 */
public class ProductVersion {
  private final String product;
  private final String version;
  private final Path configDir;

  public ProductVersion(String product, String version, Path configDir) {
    this.product = product;
    this.version = version;
    this.configDir = configDir;
  }

  public String getProduct() {
    return product;
  }

  public String getVersion() {
    return version;
  }

  /**
   * A null directory from the constructor comes back as an empty Optional, so callers test for
   * presence rather than for null.
   */
  public Optional<Path> getConfigDir() {
    return Optional.ofNullable(configDir);
  }

  @Override
  public String toString() {
    return "ProductVersion{" +
      "product='" + product + '\'' +
      ", version='" + version + '\'' +
      ", configDir=" + configDir +
      '}';
  }

}
