/*
 * Describes one server a user can reach, built from a JSON entry. It holds identity fields,
 * permission flags and the client products and versions the server accepts. getBearerToken keeps a
 * server ticket in memory and in a per-server file under the context's configuration directory,
 * stored through ctx.protect and read back through ctx.unprotect. It asks AsEndpoint for a new
 * ticket when none is held or halfway to its expiry has passed. invalidateTicket forces that
 * refresh on the next call.
 */
package se.pelrabex.auth;

import jakarta.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppsServer {

    private final Logger LOG = Logger.getLogger(getClass().getName());
    private final AuthContext ctx;
    private final AsEndpoint as;
    private final String id;
    private final String name;
    private final String url;
    private final boolean admin;
    private final boolean acceptDrafts;
    private final boolean createRepositories;
    private final List<String> allowedClientVersions;
    private final List<String> allowedClients;
    /**
     * A ticket read from disk has no refresh time. So the first getBearerToken call still asks the
     * server, and the stored ticket is returned only if that request yields null.
     */
    private String ticket;
    private Instant refreshAccessAt;

    public AppsServer(AuthContext ctx, AsEndpoint as, JsonObject data) {
        this.ctx = ctx;
        this.as = as;
        // Cuts off as many characters as "/servers/" has, so "/servers/abc" becomes "abc". The
        // prefix itself is not checked.
        this.id = data.getString("asset").substring("/servers/".length());
        this.name = data.getString("name");
        this.url = data.getString("url");

        JsonObject permissions = data.getJsonObject("permissions");
        // Only the exact string "true" grants a permission. A missing key defaults to "false".
        this.admin = "true".equals(permissions.getString("content-admin", "false"));
        this.acceptDrafts = "true".equals(permissions.getString("accept-drafts", "false"));
        this.createRepositories = "true".equals(permissions.getString("create-repositories", "false"));
        // Entries are not trimmed. A missing key splits into a single empty string, so no ordinary
        // product or version matches.
        this.allowedClientVersions = Arrays.asList(
                permissions.getString("allowed-client-versions", "").split(","));
        this.allowedClients = Arrays.asList(
                permissions.getString("allowed-clients", "").split(","));

        this.ticket = getStoredServerTicket();
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getURL() {
        return url;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isAcceptDrafts() {
        return acceptDrafts;
    }

    public boolean isCreateRepositories() {
        return createRepositories;
    }

    /**
     * When the ticket is refreshed, the next refresh is set to the midpoint between now and
     * expires, given in epoch seconds. The new ticket is also written to disk.
     */
    public String getBearerToken() {
        if (ticket == null
                || refreshAccessAt == null
                || Instant.now().isAfter(refreshAccessAt)) {
            JsonObject result = as.getServerTicket(id);
            if (result != null) {
                ticket = result.getString("ticket");
                Instant expiresAt = Instant.ofEpochSecond(
                        result.getJsonNumber("expires").longValue());
                refreshAccessAt = between(Instant.now(), expiresAt);
                storeServerTicket(ticket);
            }
        }

        return ticket;
    }

    public void invalidateTicket() {
        this.ticket = null;
        this.refreshAccessAt = null;
    }

    /**
     * The product must be listed exactly, and then at least one allowed version pattern must
     * match.
     */
    public boolean isCompatible(String product, String version) {
        if (!allowedClients.contains(product)) {
            return false;
        }
        return allowedClientVersions.stream()
                .anyMatch(
                        allowedVersion
                        -> isCompatibleVersion(version, allowedVersion));
    }

    private boolean isCompatibleVersion(String version, String allowedVersion) {
        // "2.3.x" matches any version whose first two dot-separated parts are "2.3", such as
        // "2.3.7". "2" has only one part and fails. Patterns without ".x" need an exact match.
        if (allowedVersion.endsWith(".x")) {
            String allowedMinor = allowedVersion.substring(0, allowedVersion.lastIndexOf(".x"));
            String[] parts = version.split("\\.");
            return parts.length > 1 && allowedMinor.equals(parts[0] + "." + parts[1]);
        }

        return version.equals(allowedVersion);
    }

    /**
     * Reads <id>.jwt when a configuration directory is present. A read or unprotect failure
     * deletes the file and returns null, and a failed delete is only logged.
     */
    private String getStoredServerTicket() {
        return ctx.get2conciliateConfDir().map(pelrabexConfDir -> {
            Path ticketPath = pelrabexConfDir.resolve(getID() + ".jwt");
            if (Files.exists(ticketPath)) {
                try {
                    String ticket = Files.readString(ticketPath, StandardCharsets.UTF_8);
                    return ctx.unprotect(ticket);
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "Failed to read server ticket", ex);
                    try {
                        Files.delete(ticketPath);
                    } catch (IOException ex2) {
                        LOG.warning("Failed to remove server ticket after "
                                + "failing to read it");
                    }
                }
            }
            return null;
        }).orElse(null);
    }

    /**
     * Write errors are only logged, and the ticket still stays usable in memory.
     */
    private void storeServerTicket(String ticket) {
        ctx.get2conciliateConfDir().ifPresent(pelrabexConfDir -> {
            Path path = pelrabexConfDir.resolve(getID() + ".jwt");
            try {
                Files.createDirectories(path.getParent());
                Files.writeString(path, ctx.protect(ticket));
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "Failed to write server ticket", ex);
            }
        });

    }

    /**
     * Midpoint, rounded down. With now at 1000 and expiry at 1600, the refresh time is 1300.
     */
    private Instant between(Instant time1, Instant time2) {
        return Instant.ofEpochSecond(
                (time1.getEpochSecond() + time2.getEpochSecond()) / 2);
    }
}
