/*
 * Talks to the authorization server through an EndPoint whose base URL is picked from system
 * properties, and turns a signed product ticket plus the user's server list into an AppsTicket.
 * authorizeProduct first fetches the server's RSA public key, falling back to a copy saved in the
 * config directory when offline. It then loads any ticket stored on disk and requests a fresh one,
 * returning the stored ticket if the server cannot be reached. Tickets are verified as signed JWTs
 * against that key, so asKey must be set before validateProductTicket runs. Server tickets are
 * fetched separately, with one token refresh and retry on I/O failure.
 */
package se.pelrabex.auth;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.IncorrectClaimException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MissingClaimException;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class AsEndpoint {

	private final Logger LOG = Logger.getLogger(getClass().getName());

	private final EndPoint endPoint;
	private final IdpEndpoint idp;
	private final AuthContext ctx;
	private final ProductVersion productVersion;

	/**
	 * Public key used to verify ticket signatures; it is assigned only by authorizeProduct, so it
	 * is null until that method has run.
	 */
	private PublicKey asKey;

	public AsEndpoint(AuthContext ctx, IdpEndpoint idp, ProductVersion productVersion) {
		this.ctx = ctx;
		this.idp = idp;
		this.productVersion = productVersion;
		// An explicit se.pelrabex.asHost wins over the mode flags, then devMode, localMode and
		// coMode are checked in that order, and the first one set to "true" chooses the host. A
		// custom host only gets the path appended, so it must include the scheme; a trailing slash
		// produces a doubled slash.
		String url = "https://as.vendor.example/as-web/ws/api/v1/";
		String customAs = System.getProperty("se.pelrabex.asHost");
		if (customAs != null && !customAs.isBlank()) {
			url = customAs + "/as-web/ws/api/v1/";
		} else if ("true".equals(System.getProperty("se.pelrabex.devMode"))) {
			url = "https://as.dev.vendor.example/as-web/ws/api/v1/";
		} else if ("true".equals(System.getProperty("se.pelrabex.localMode"))) {
			url = "http://localhost:8080/as-web/ws/api/v1/";
		} else if ("true".equals(System.getProperty("se.pelrabex.coMode"))) {
			url = "https://as-tmp.vendor.example/as-web/ws/api/v1/";

		}
		endPoint = new EndPoint(url);

	}

	public boolean isProductSelected() {
		return productVersion != null;
	}

	public ProductVersion getSelectedProduct() {
		return productVersion;
	}

	public EndPoint getEndPoint() {
		return endPoint;
	}

	/**
	 * Returns the validated fresh ticket, or the stored ticket when the server is unreachable, or
	 * null when the key cannot be obtained or any step throws. Calling it without a product throws
	 * instead of returning null.
	 */
	public AppsTicket authorizeProduct() {
		if (!isProductSelected()) {
			throw new RuntimeException("No product selected");
		}
		try {
			// The key must be loaded first because both the stored and the fresh ticket are
			// verified against it.
			asKey = retrieveAsKey();
			AppsTicket storedTicket = getStoredProductTicket();
			return getProductTicket(storedTicket);
		} catch (Exception e) {
			LOG.log(Level.WARNING, "Unable to fetch critical data related to product", e);
		}
		return null;

	}

	/**
	 * Having no product counts as authorized; otherwise every call runs a full authorizeProduct
	 * round, with its network requests and file writes.
	 */
	public boolean isProductAuthorized() {
		if (!isProductSelected()) {
			return true;
		}
		return authorizeProduct() != null;
	}

	/**
	 * Any failure fetching users/me falls back to an avatar built from the identity provider's
	 * first and last name.
	 */
	public AppsAvatar getAvatar() {
		try {
			String path = "users/me";
			return new AppsAvatar(endPoint.get(JsonObject.class, path, idp.getAccessToken()));
		} catch (Exception ex) {
			LOG.warning("Unable to fetch avatar from server. Loading offline from the local file");
			return new AppsAvatar(idp.getFirstName(), idp.getLastName());
		}
	}

	public void forgetMe() {
		if (productVersion != null) {
			// The product's config directory, where product.jwt and servers.json are kept, is
			// passed to DirectoryCleaner; without a product or a config directory nothing happens.
			productVersion.getConfigDir().ifPresent(DirectoryCleaner::removeAllFilesInDirectory);
		}
	}

	JsonObject getServerTicket(String serverId) {
		return getServerTicket(serverId, true);
	}

	/**
	 * With retry true, an IOException leads to one token refresh and a second request made with
	 * retry false, so there are at most two requests. Only IOException is caught; other exceptions
	 * reach the caller.
	 */
	JsonObject getServerTicket(String serverId, boolean retry) {
		try {
			String path = "users/me/servers/" + serverId + "/ticket";
			return endPoint.get(JsonObject.class, path, idp.getAccessToken());
		} catch (IOException ex) {
			LOG.log(Level.WARNING, "Failed to fetch server ticket", ex);
			LOG.log(Level.WARNING, "Failed to get server ticket, attempting to refresh token and retry.", ex);
			return retry ? retryGetServerTicket(serverId) : null;
		}
	}

	private JsonObject retryGetServerTicket(String serverId) {
		try {
			// Both identity provider calls must succeed before the second request. An IOException
			// or RuntimeException from them, or a RuntimeException from the retry itself, is
			// logged and gives null.
			idp.resetIdpKey();
			idp.refreshAccess();
			LOG.info("Successfully refreshed access token. Retrying to get server ticket.");
			return getServerTicket(serverId, false);
		} catch (IOException | RuntimeException ex) {
			LOG.log(Level.SEVERE, "Failed to get server ticket on retry attempt.", ex);
			return null;
		}
	}


	/**
	 * Decrypts product.jwt with ctx.unprotect and validates it against servers.json, or against an
	 * empty list when that file is absent. A ticket failing issuer, subject or asset checks
	 * returns null and stays on disk. An expired or badly signed ticket, or any read or decrypt
	 * error, throws, and the file is then deleted. Returns null with no config directory or no
	 * ticket file.
	 */
	private AppsTicket getStoredProductTicket() {
		return productVersion.getConfigDir().map(versionConfDir -> {
			Path ticketPath = versionConfDir.resolve("product.jwt");
			Path serversPath = versionConfDir.resolve("servers.json");
			if (Files.exists(ticketPath)) {
				try {
					String ticket = Files.readString(ticketPath, StandardCharsets.UTF_8);
					ticket = ctx.unprotect(ticket);
					JsonArray servers = Json.createArrayBuilder().build();
					if (Files.exists(serversPath)) {
						servers = Json.createReader(new StringReader(Files.readString(serversPath, StandardCharsets.UTF_8)))
								.readArray();
					}
					return validateProductTicket(ticket, servers);
				} catch (Exception ex) {
					LOG.log(Level.WARNING, "Failed to read product ticket", ex);
					try {
						Files.delete(ticketPath);
					} catch (IOException ex2) {
						LOG.log(Level.WARNING, "Could not remove ticket after failing to read it");
					}
				}
			}
			return null;
		}).orElse(null);
	}

	/**
	 * The raw ticket is encrypted with ctx.protect before writing, and the parent directory is
	 * created if needed; failures are only logged.
	 */
	private void storeProductTicket(String ticket) {
		productVersion.getConfigDir().ifPresent(versionConfDir -> {
			Path path = versionConfDir.resolve("product.jwt");
			try {
				Files.createDirectories(path.getParent());
				Files.writeString(path, ctx.protect(ticket));
			} catch (Exception ex) {
				LOG.log(Level.WARNING, "Failed to write product ticket", ex);
			}
		});
	}

	/**
	 * Requests a ticket for the product at version path 1.0, passing the local user name, then the
	 * server list filtered by product and version. A ticket that validates is saved. One that
	 * fails claim checks returns null, not the stored ticket. Connection, unknown-host and other
	 * IOExceptions fall back to storedTicket. An EndpointException also falls back, but is logged
	 * only when it reports offline.
	 */
	private AppsTicket getProductTicket(AppsTicket storedTicket) {

		try {
			DefaultEnvironment env = new DefaultEnvironment();
			Map<String, String> params = new HashMap<>();
			params.put("userName", env.getUsername());
			String path = "users/me/products/" + productVersion.getProduct() + "/1.0/ticket";
			String ticket = endPoint.get(JsonObject.class, path, idp.getAccessToken(), params).getString("ticket");
			params = new HashMap<>();
			params.put("product", productVersion.getProduct());
			// The map is new, so the key is always absent and this puts getVersion(); a null
			// version leaves no entry, because computeIfAbsent stores nothing for a null result.
			params.computeIfAbsent("version", version -> productVersion.getVersion());
			JsonArray servers = endPoint.get(JsonArray.class, "users/me/servers", idp.getAccessToken(), params);
			AppsTicket validated = validateProductTicket(ticket, servers);
			if (validated != null) {
				storeProductTicket(ticket);
			}
			return validated;
		} catch (ConnectException | UnknownHostException ex) {
			LOG.warning("Product ticket can not be fetched offline");
		} catch (EndpointException ex) {
			if (ex.isOffline()) {
				LOG.log(Level.WARNING, "Failed to get product ticket", ex);
			}
		} catch (IOException ex) {
			LOG.log(Level.WARNING, "Failed to get product ticket", ex);
		}
		return storedTicket;
	}

	/**
	 * Takes the PEM text from the keys resource, decodes it into an X.509 RSA public key, and
	 * saves the encoded form to as.key. The saved key is used only when the server is unreachable
	 * or an EndpointException reports offline. Any other failure throws RuntimeException, which
	 * authorizeProduct turns into null.
	 */
	private PublicKey retrieveAsKey() {
		try {
			String key = endPoint.get(JsonObject.class, "keys").getString("public-key");
			// The key string must begin exactly with this header and hold no line breaks before
			// the footer, because the basic Base64 decoder rejects characters outside its
			// alphabet.
			String start = "-----BEGIN PUBLIC KEY-----";
			String end = "-----END PUBLIC KEY-----";
			// strip the PEM header and footer before decoding
			byte[] byteKey = Base64.getDecoder().decode(key.substring(start.length(), key.indexOf(end)));
			X509EncodedKeySpec X509publicKey = new X509EncodedKeySpec(byteKey);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			PublicKey publicKey = kf.generatePublic(X509publicKey);
			storeASKey(publicKey);
			return publicKey;
		} catch (ConnectException | UnknownHostException ex) {
			LOG.log(Level.WARNING, "Failed to fetch AS public key from server. Loading offline local key");
			return retrieveStoredASKey();
		} catch (EndpointException ex) {
			if (ex.isOffline()) {
				LOG.log(Level.WARNING, "Failed to fetch AS public key from server. Loading offline local key");
				return retrieveStoredASKey();
			}
			throw new RuntimeException(ex);
		} catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * getEncoded gives the X.509 bytes that retrieveStoredASKey reads back. Without a config
	 * directory nothing is written.
	 */
	private void storeASKey(PublicKey publicKey) {
		ctx.get2conciliateConfDir().ifPresent(pelrabexConfDir -> {
			Path path = pelrabexConfDir.resolve("as.key");
			try (FileOutputStream fos = new FileOutputStream(path.toString())) {
				fos.write(publicKey.getEncoded());
			} catch (IOException ex) {
				LOG.log(Level.WARNING, "Failed to write AS public key", ex);
			}
		});
	}

	/**
	 * Throws RuntimeException when there is no config directory, no as.key, or bytes that do not
	 * form an RSA key, so an offline start needs a key saved during an earlier online run.
	 */
	private PublicKey retrieveStoredASKey() {
		return ctx.get2conciliateConfDir().map(pelrabexConfDir -> {
			Path path = pelrabexConfDir.resolve("as.key");
			if (Files.exists(path)) {
				try {
					byte[] byteKey = Files.readAllBytes(path);
					X509EncodedKeySpec X509publicKey = new X509EncodedKeySpec(byteKey);
					KeyFactory kf = KeyFactory.getInstance("RSA");
					return kf.generatePublic(X509publicKey);
				} catch (Exception ex) {
					LOG.log(Level.WARNING, "Failed to retrieve local AS public key", ex);
				}
			}
			throw new RuntimeException();
		}).orElseThrow(() -> new RuntimeException());
	}

	/**
	 * Requires the issuer, the current user as subject, and the asset /products/<product>/1.0. A
	 * missing or wrong claim returns null, while a bad signature, an expired or a malformed token
	 * throws to the caller.
	 */
	private AppsTicket validateProductTicket(String ticket, JsonArray servers) {
		try {
			Jws<Claims> claims = Jwts.parser()
					.requireIssuer("as.vendor.example")
					.requireSubject(idp.getUserId())
					.require("asset", "/products/" + this.productVersion.getProduct() + "/1.0")
					.setSigningKey(asKey)
					.parseClaimsJws(ticket);
			boolean localRepos = "true".equals(claims.getBody().get("local-repos"));
			String asset = claims.getBody().get("asset", String.class);
			// For the asset /products/app/1.0, removing the prefix and splitting gives [app, 1.0],
			// so the product is app and the version is 1.0.
			String[] parts = asset.substring("/products/".length()).split("/");
			ProductVersion actualProduct = new ProductVersion(parts[0], parts[1], null);
			Instant validUntil = claims.getBody().getExpiration().toInstant();
			// A claim of "a,,b" yields {a, b}: blank entries are dropped and duplicates merge, and
			// a missing claim gives an empty set.
			Set<String> plugins = Optional.ofNullable(
							claims.getBody().get("authorized-plugins", String.class)
					)
					.map(str -> Arrays.stream(str.split(","))
							.filter(plugin -> !plugin.isBlank())
							.collect(Collectors.toSet()))
					.orElse(Collections.emptySet());
			// Each JSON object in the list becomes an AppsServer, given the context and this
			// endpoint.
			List<AppsServer> productServers = servers.getValuesAs(JsonObject.class)
					.stream()
					.map(data -> new AppsServer(ctx, this, data))
					.collect(Collectors.toList());
			String defaultServerId = claims.getBody().get("default-server", String.class);
			// A missing default-server claim or an ID that matches no server leaves defaultServer
			// null, which getDefaultServer exposes as an empty Optional.
			AppsServer defaultServer = productServers.stream()
					.filter(s -> s.getID().equals(defaultServerId))
					.findAny()
					.orElse(null);
			Map<String, Object> ticketClaims = new HashMap<>(claims.getBody());
			return new AsAppsTicket(
					actualProduct,
					validUntil,
					plugins,
					productServers,
					defaultServer,
					ticketClaims,
					ticket
			);
		} catch (MissingClaimException | IncorrectClaimException e) {
			return null;
		}
	}

	/**
	 * Snapshot of a validated ticket. The constructor copies plugins, servers and claims into
	 * unmodifiable collections, whose copyOf methods throw on null elements or values. The raw JWT
	 * is kept as the bearer token.
	 */
	private static class AsAppsTicket implements AppsTicket {

		private final ProductVersion product;
		private final Instant validUntil;
		private final Set<String> authorizedPlugins;
		private final List<AppsServer> servers;
		private final AppsServer defaultServer;
		private final Map<String, Object> claims;
		private final String bearerToken;

		public AsAppsTicket(ProductVersion product,
							Instant validUntil,
							Set<String> authorizedPlugins,
							List<AppsServer> servers,
							AppsServer defaultServer,
							Map<String, Object> claims,
							String bearerToken) {
			this.product = product;
			this.validUntil = validUntil;
			this.authorizedPlugins = Set.copyOf(authorizedPlugins);
			this.servers = List.copyOf(servers);
			this.defaultServer = defaultServer;
			this.claims = Map.copyOf(claims);
			this.bearerToken = bearerToken;
		}

		@Override
		public String getProduct() {
			return product.getProduct();
		}

		@Override
		public String getVersion() {
			return product.getVersion();
		}

		@Override
		public Instant validUntil() {
			return validUntil;
		}

		@Override
		public Set<String> getAuthorizedPlugins() {
			return authorizedPlugins;
		}

		@Override
		public List<AppsServer> getServers() {
			return servers;
		}

		@Override
		public Optional<AppsServer> getDefaultServer() {
			return Optional.ofNullable(defaultServer);
		}

		@Override
		public Map<String, Object> getClaims() {
			return claims;
		}

		@Override
		public String getBearerToken() {
			return bearerToken;
		}

		@Override
		public String toString() {
			// The bearer token goes through TokenString.shortenTokenString instead of being
			// printed whole.
			return "AppsTicket{" +
					"product='" + product + '\'' +
					", validUntil=" + validUntil +
					", authorizedPlugins=" + authorizedPlugins +
					", servers=" + servers +
					", defaultServer=" + defaultServer +
					", claims=" + claims +
					", bearerToken='" + TokenString.shortenTokenString(bearerToken) + '\'' +
					'}';
		}
	}

}
