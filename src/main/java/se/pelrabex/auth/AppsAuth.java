package se.pelrabex.auth;

import java.net.ConnectException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class acts as a facade for the authentication and authorization of
 * Pelrabex Apps.
 *
 */
public class AppsAuth {

    private static final Logger LOG = Logger.getLogger(AppsAuth.class
            .getName());
    private static AppsIdentity userIdentity;
    private static AppsAvatar avatar;
    private static AppsTicket productTicket;
    private static IdpEndpoint idp;
    private static AsEndpoint as;

    /**
     * Starts the session for a product (and implicitly initiates a login with
     * the last used credentials).
     *
     * @param product
     * @param version
     * @param versionDir
     * @param pelrabexDir
     */
    public static void startProduct(String product,
            String version,
            Path versionDir,
            Path pelrabexDir) {
        startImpl(product, version, null, versionDir, pelrabexDir,
                false, null, null);
    }

    /**
     * Starts the session for a product (and implicitly initiates a login with
     * the provided session token).
     *
     * @param product
     * @param version
     * @param idpSessionToken
     * @param versionDir
     * @param pelrabexDir
     */
    public static void startProduct(String product,
            String version,
            String idpSessionToken,
            Path versionDir,
            Path pelrabexDir) {
        startImpl(product, version, idpSessionToken, versionDir, pelrabexDir,
                false, null, null);
    }

    /**
     * Starts the session for a product (and implicitly initiates a login with
     * the last used credentials).
     *
     * @param product
     * @param version
     */
    public static void startProductCommandLine(String product, String version) {
        startImpl(product, version, null, null, null,
                true, null, null);
    }

    /**
     * Starts the session for a product (and implicitly initiates a login with
     * the provided credentials).
     *
     * @param product
     * @param version
     * @param username
     * @param password
     */
    public static void startProductCommandLine(String product,
            String version, String username, String password) {
        startImpl(product, version, null, null, null,
                true, username, password);
    }

    /**
     * Logs in without starting a product session.
     *
     * @param pelrabexDir
     * @param idpSessionToken
     * @param enableSso
     * @param token
     */
    public static void login(Path pelrabexDir,
            String idpSessionToken,
            boolean enableSso,
            CompletableFuture<String> token) {
        // Neither username nor password is passed here, so only the session token or stored
        // credentials can be used.
        AuthDto authDetails = new AuthDto(idpSessionToken, null, null);
        loginImpl(pelrabexDir, false, null, authDetails, enableSso, token);
    }

    public static void shutdown() {
        // Requires a prior login, because idp is only set there. With remember-me on, the session
        // is kept.
        if (!idp.isRememberMe()) {
            idp.logout();
        }
    }

    public static AppsIdentity getUserIdentity() {
        return userIdentity;
    }

    public static AppsAvatar getAvatar() {
        return avatar;
    }

    public static AppsTicket getProductTicket() {
        return productTicket;
    }

    /**
     * These accessors read fields set during login and can only be used after it.
     */
    public static EndPoint getIDP() {
        return idp.getEndPoint();
    }

    public static EndPoint getAS() {
        return as.getEndPoint();
    }

    public static String getIDPAccessToken() throws ConnectException {
        return idp.getAccessToken();
    }

    public static String getIDPSessionToken() {
        return idp.getSessionToken();
    }

    private static void startImpl(String product,
            String version,
            String idpSessionToken,
            Path versionDir,
            Path pelrabexDir,
            boolean commandLine,
            String username,
            String password) {
        // Only one product ticket per process; starting again after a ticket was accepted throws.
        if (productTicket != null) {
            throw new IllegalStateException("Product already started.");
        }

        // Use a separate subdirectory of the configuration directory if the
        // se.pelrabex.idpHost system property points at another IDP
        String customIdp = System.getProperty("se.pelrabex.idpHost");
        // The default IDP and an unset or blank property keep the plain directories. Any other
        // host gets its own subdirectory, so stored state for different IDPs is kept apart.
        if (customIdp != null && !customIdp.isBlank() && !customIdp.equals("https://idp.apps.example")) {
            // The local development host only moves the configuration directory; the version
            // directory stays shared.
            if ("https://idp.dev.localhost".equals(customIdp)) {
                if (pelrabexDir != null) {
                    pelrabexDir = pelrabexDir.resolve("localhost");
                }
            } else {
                // Extract the subdomain
                Matcher matcher = Pattern.compile("https://([^/.]+)\\.apps\\.example").matcher(customIdp);
                if (matcher.find()) {
                    String subDomain = matcher.group(1);
                    if (pelrabexDir != null) {
                        pelrabexDir = pelrabexDir.resolve(subDomain);
                    }

                    if (versionDir != null) {
                        versionDir = versionDir.resolve(subDomain);
                    }
                }
            }
        }

        ProductVersion productVersion = new ProductVersion(product, version, versionDir);
        AuthDto authDetails = new AuthDto(idpSessionToken, username, password);
        // Login must come first, because it builds the AS endpoint that authorizes the product.
        loginImpl(pelrabexDir, commandLine, productVersion, authDetails, false, null);

        AppsTicket ticket = as.authorizeProduct();
        // A missing or expired ticket clears the IDP session and asks for a fresh authentication,
        // then loads the avatar of the user who signed in. productTicket stays null in both cases.
        if (ticket == null) {
            LOG.warning("Not authorized to run this product version. "
                    + "Should re-login with authorized credentials.");
            idp.clearSession();
            authenticate();
            avatar = as.getAvatar();
        } else if (ticket.validUntil().isBefore(Instant.now())) {
            LOG.warning("Session expired");
            idp.clearSession();
            authenticate();
            avatar = as.getAvatar();
        } else {
            productTicket = ticket;
        }
    }

    private static void loginImpl(Path pelrabexDir,
            boolean commandLine,
            ProductVersion productVersion,
            AuthDto authDetails,
            boolean enableSso,
            CompletableFuture<String> token) {
        // One login per process. userIdentity is only set through authenticate.
        if (userIdentity != null) {
            throw new IllegalStateException("Already logged in");
        }

        AuthContext ctx = new AuthContext(pelrabexDir, commandLine,
                authDetails.getUsername(), authDetails.getPassword());
        // The IDP endpoint is created before the AS endpoint, which takes it as a dependency.
        // forgetMe reads both static fields, so it expects both to be assigned by the time it is
        // invoked.
        idp = new IdpEndpoint(ctx, authDetails.getIdpSessionToken(),
                AppsAuth::forgetMe, enableSso, token);
        as = new AsEndpoint(ctx, idp, productVersion);
        authenticate();

        avatar = as.getAvatar();
    }

    private static void forgetMe() {
        idp.forgetMe();
        as.forgetMe();
    }

    private static void authenticate() {
        try {
            // Blocks for up to 180 seconds. Any failure, including the timeout, is logged and ends
            // the whole process with exit status 1.
            userIdentity = idp.authenticate(as).get(180, TimeUnit.SECONDS);
            LOG.log(Level.INFO, "User authenticated: {0}", userIdentity.getEmail());
        } catch (ExecutionException | InterruptedException | TimeoutException | ConnectException ex) {
            LOG.log(Level.SEVERE, "Failed to authenticate", ex);
            System.exit(1);
        }
    }
}
