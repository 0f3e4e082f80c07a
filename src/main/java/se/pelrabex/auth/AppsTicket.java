/*
 * Read-only view of a product authorization: product, version, expiry instant, authorized plugins,
 * the reachable servers with an optional default, raw claims and a bearer token.
 */
package se.pelrabex.auth;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Represents product, product version, and server access permissions.
 *
 */
public interface AppsTicket {

    public String getProduct();

    public String getVersion();

    public Instant validUntil();

    public Set<String> getAuthorizedPlugins();

    public List<AppsServer> getServers();

    public Optional<AppsServer> getDefaultServer();

    public Map<String, Object> getClaims();

    public String getBearerToken();
}
