/*
 * Authenticates a user against an identity provider's REST API and hands out the resulting
 * identity and short-lived access tokens. authenticate loads any held session token, then login
 * either opens a Swing AuthFrame, prompts on the console, or, with a session already held, fetches
 * an access token; each successful path completes finishedIdentityFuture. Session and access
 * tokens are renewed lazily from getAccessToken at the midpoint of their lifetimes, and failures
 * fall back to a locally stored identity or to a fresh login. The session token is persisted only
 * while rememberMe is set, while login data and the identity are written after each dialog login
 * and each access-token parse.
 */
package se.pelrabex.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SigningKeyResolverAdapter;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.Console;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import se.pelrabex.auth.ui.AuthFrame;

public class IdpEndpoint {

  /**
   * Assumed session lifetime counted from when a token is set; refreshAt is placed at its
   * midpoint, i.e. 15 days later.
   */
  private final Duration SESSION_TTL = Duration.ofDays(30);

  private final Logger LOG = Logger.getLogger(getClass().getName());

  private final EndPoint endPoint;
  private final AuthContext ctx;
  private final IdpIdentity unfinishedIdentity;
  private final String idpHost;
  private final String portalHost;

  /**
   * Completed once a login succeeds; clearSession replaces it, so a caller still holding the
   * future from an earlier authenticate is not told about a later login.
   */
  private CompletableFuture<AppsIdentity> finishedIdentityFuture = new CompletableFuture<>();

  /**
   * Long-lived token sent with IDP calls; held in memory and, while rememberMe is true, written
   * protected to session.jwt.
   */
  private String sessionToken;

  private boolean rememberMe;

  private final boolean ssoEnabled;

  /**
   * Time after which getAccessToken renews the session; null until setSessionToken runs, so a
   * token read from disk is not renewed until a new one is set.
   */
  private Instant refreshAt;

  private String accessToken;

  /**
   * Midpoint between the fetch time and the expiry the token endpoint reports.
   */
  private Instant refreshAccessAt;
  private Window currentView;

  private AsEndpoint as;
  /**
   * Cached RSA key for access token signatures; resetIdpKey clears it so the next parse fetches it
   * again.
   */
  private PublicKey idpKey = null;
  /**
   * Static, so it is shared by every instance; holds the screen the login dialog was last seen on.
   */
  private static GraphicsDevice currentMonitor;
  private CompletableFuture<String> token;

  /**
   * Picks the IDP base URL from system properties, checking se.pelrabex.idpHost first, then
   * devMode, localMode and coMode in that order, so a custom host wins over any mode flag. The
   * portal host is chosen the same way, except that a custom IDP equal to the stage host selects
   * the stage portal and coMode has no portal of its own.
   */
  public IdpEndpoint(AuthContext ctx, String idpSessionToken, Runnable forgetMeCallback, boolean enableSso, CompletableFuture<String> token) {
    this.ctx = ctx;
    this.sessionToken = idpSessionToken;
    this.unfinishedIdentity = new IdpIdentity(forgetMeCallback);
    this.ssoEnabled = enableSso;
    this.token = token;
    String url = "https://idp.vendor.example/idp-web/ws/api/v1/";
    String customIdp = System.getProperty("se.pelrabex.idpHost");

    // A blank property falls through to the mode flags as if it were unset.
    if (customIdp != null && !customIdp.isBlank()) {
      url = customIdp + "/idp-web/ws/api/v1/";
    } else if ("true".equals(System.getProperty("se.pelrabex.devMode"))) {
      url = "https://idp.dev.vendor.example/idp-web/ws/api/v1/";
    } else if ("true".equals(System.getProperty("se.pelrabex.localMode"))) {
      url = "http://localhost:8080/idp-web/ws/api/v1/";
    } else if ("true".equals(System.getProperty("se.pelrabex.coMode"))) {
      url = "https://idp-tmp.vendor.example/idp-web/ws/api/v1/";
    }

    this.idpHost = url;
    this.endPoint = new EndPoint(url);
    String customPortal = System.getProperty("se.pelrabex.portalHost");
    if (customPortal != null && !customPortal.isBlank()) {
      this.portalHost = customPortal;
    } else if ("true".equals(System.getProperty("se.pelrabex.devMode"))) {
      this.portalHost = "https://portal.dev.vendor.example";
    } else if ("true".equals(System.getProperty("se.pelrabex.localMode"))) {
      this.portalHost = "http://localhost:4200";
    } else if ("https://idp.stage.vendor.example".equals(customIdp)) {
      this.portalHost = "https://portal.stage.vendor.example";
    } else {
      this.portalHost = "https://portal.vendor.example";
    }
  }

  public EndPoint getEndPoint() {
    return endPoint;
  }

  /**
   * Stores the product endpoint used by the dialog's authorization check and reloads the session
   * token, where an in-memory token wins over session.jwt; rememberMe becomes true exactly when
   * some token was found. The returned future may complete later, on the Swing thread.
   */
  public CompletableFuture<AppsIdentity> authenticate(AsEndpoint as) throws ConnectException {
    this.as = as;

    this.sessionToken = getStoredSessionToken();
    this.unfinishedIdentity.setRememberMe(this.rememberMe = this.sessionToken != null);

    login();

    return finishedIdentityFuture;
  }

  public boolean logout() {
    try {
      // Success only on 200 or 204; any other code, or an I/O error, yields false.
      int responseCode = endPoint.delete("login", sessionToken);
      return responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT;
    } catch (IOException ex) {
      LOG.log(Level.WARNING, "Failed to logout IDP session.", ex);
    }

    return false;
  }

  public String getUserId() {
    return unfinishedIdentity.getUserId();
  }

  public String getFirstName() {
    return unfinishedIdentity.getFirstName();
  }

  public String getLastName() {
    return unfinishedIdentity.getLastName();
  }

  public boolean isRememberMe() {
    return unfinishedIdentity.isRememberMe();
  }

  /**
   * The IDP logout result is ignored; the config directory is then handed to DirectoryCleaner.
   */
  public void forgetMe() {
    logout();
    ctx.get2conciliateConfDir().ifPresent(DirectoryCleaner::removeAllFilesInDirectory);
  }

  /**
   * A due session renewal takes priority; it goes through setSessionToken, which clears the access
   * token and calls back here to fetch a new one. Otherwise the access token is fetched when
   * absent or past its refresh time. A token still null after these steps, e.g. offline with only
   * a local identity loaded, becomes a ConnectException.
   */
  public String getAccessToken() throws ConnectException {
    if (refreshAt != null && this.refreshAt.isBefore(Instant.now())) {
      refreshSession();
    } else if (accessToken == null || refreshAccessAt.isBefore(Instant.now())) {
      refreshAccess();
    }
    if (accessToken == null) {
      throw new ConnectException();
    }
    return accessToken;
  }

  public String getSessionToken() {
    return getStoredSessionToken();
  }



  /**
   * Otherwise session.jwt is read and passed through ctx.unprotect; any read or unprotect failure
   * deletes the file and yields null, as does a missing config directory.
   */
  private String getStoredSessionToken() {
    if (sessionToken != null) {
      return sessionToken;
    }

    return ctx.get2conciliateConfDir().map(pelrabexConfDir -> {
      Path path = pelrabexConfDir.resolve("session.jwt");

      if (Files.exists(path)) {
        try {
          String token = Files.readString(path, StandardCharsets.UTF_8);
          return ctx.unprotect(token);
        } catch (Exception ex) {
          removeFile(path);
        }
      }
      return null;
    }).orElse(null);
  }
  /**
   * A blank or missing key yields null and leaves the file in place, while any exception while
   * loading or converting the values deletes it.
   */
  private AuthenticationData getStoredAuthData() {
    return ctx.get2conciliateConfDir().map(pelrabexConfDir -> {
      Path path = pelrabexConfDir.resolve("authentication_data.txt");

      if (Files.exists(path)) {
        try (InputStream input = Files.newInputStream(path)) {
          Properties properties = new Properties();
          properties.load(input);
          String loginType = properties.getProperty("login_type", "");
          String loginData = properties.getProperty("login_data", "");
          String rememberMe = properties.getProperty("remember_me", "");
          if(loginData.isBlank() || loginType.isBlank() || rememberMe.isBlank()){
            return null;
          }
          return new AuthenticationData(AuthenticationData.AuthenticationType.valueOfString(loginType), loginData, Boolean.parseBoolean(rememberMe));
        } catch (Exception ex) {
          removeFile(path);
        }
      }
      return null;
    }).orElse(null);
  }

  /**
   * Overwrites any earlier file with the current token run through ctx.protect; failures are only
   * logged.
   */
  private void storeSessionToken() {
    ctx.get2conciliateConfDir().ifPresent(pelrabexConfDir -> {
      Path path = pelrabexConfDir.resolve("session.jwt");

      try {
        Files.createDirectories(path.getParent());
        Files.writeString(path, ctx.protect(this.sessionToken));
      } catch (IOException ex) {
        LOG.log(Level.WARNING, "Failed to write session token", ex);
      }
    });
  }
  /**
   * Writes the three keys that getStoredAuthData reads back, replacing the whole file.
   */
  private void storeAuthData(AuthenticationData authData) {
    ctx.get2conciliateConfDir().ifPresent(pelrabexConfDir -> {
      try {
        Path path = pelrabexConfDir.resolve("authentication_data.txt");
        Files.createDirectories(path.getParent());

        Properties properties = new Properties();
        properties.setProperty("login_type", authData.getType().getValue());
        properties.setProperty("login_data", authData.getData());
        properties.setProperty("remember_me", String.valueOf(authData.getRememberMe()));

        try (OutputStream output = Files.newOutputStream(path)) {
          properties.store(output, "Authentication Data");
        }
      } catch (IOException ex) {
        LOG.log(Level.WARNING, "Failed to write SSO domain", ex);
      }
    });
  }

  /**
   * Unlike the other readers, a missing config directory or an unreadable file throws, and a
   * missing file returns null; loadLocalIdentity handles all three.
   */
  private IdpIdentity getStoredUserIdentity(){
    return ctx.get2conciliateConfDir().map(pelrabexConfDir -> {
      Path path = pelrabexConfDir.resolve("identity");
      if(Files.exists(path)){
        try (
          FileInputStream input = new FileInputStream(path.toString());
          ObjectInputStream ois = new ObjectInputStream(input);){
          // The filter must be in place before readObject so that only IdpIdentity and String
          // instances are built.
          ois.setObjectInputFilter(IdpEndpoint::identityClassFilter);
          return (IdpIdentity) ois.readObject();
        } catch (Exception ex) {
          removeFile(path);
          throw new RuntimeException(ex);
        }
      }
      return null;
    }).orElseThrow(() -> new RuntimeException("Pelrabex directory not available"));
  }

  /**
   * Checks that carry no class, such as depth or reference counts, stay UNDECIDED so other
   * configured limits decide them; every other class is rejected.
   */
  private static ObjectInputFilter.Status identityClassFilter(ObjectInputFilter.FilterInfo info) {
    Class<?> type = info.serialClass();
    if (type == null) {
      return ObjectInputFilter.Status.UNDECIDED;
    }
    if (type == IdpIdentity.class || type == String.class) {
      return ObjectInputFilter.Status.ALLOWED;
    }
    return ObjectInputFilter.Status.REJECTED;
  }

  /**
   * Uses Java serialization, so the transient forget-me callback is not written.
   */
  private void storeUserIdentity(IdpIdentity identity){
    ctx.get2conciliateConfDir().ifPresent(pelrabexConfDir -> {
      try {
        Files.createDirectories(pelrabexConfDir);
        Path path = pelrabexConfDir.resolve("identity");

        try (
          ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(path.toString()));) {

          Files.createDirectories(path.getParent());
          oos.writeObject(identity);
        }
      } catch (IOException ex) {
        LOG.log(Level.WARNING, "Failed to retrieve locally stored identity", ex);
      }
    });
  }

  /**
   * Resets all token state and deletes session.jwt and authentication_data.txt so the next
   * authenticate shows a login; the identity file is kept. A fresh future is created for that next
   * login.
   */
  public void clearSession() {
    this.finishedIdentityFuture = new CompletableFuture<>();
    sessionToken = null;
    rememberMe = false;
    refreshAt = null;
    accessToken = null;
    refreshAccessAt = null;

    ctx.get2conciliateConfDir().ifPresent(pelrabexConfDir -> {
      Path sessionToken = pelrabexConfDir.resolve("session.jwt");
      removeFile(sessionToken);
      Path authData = pelrabexConfDir.resolve("authentication_data.txt");
      removeFile(authData);
    });
  }

  private void removeFile(Path path) {
    try {
      Files.delete(path);
    } catch (IOException ex) {
      LOG.log(Level.WARNING, "Failed to remove " + path.getFileName().toString(), ex);
    }
  }

  /**
   * Renews the session with a PUT on login; on an I/O failure the user must log in again.
   */
  protected void refreshSession() throws ConnectException {
    try {
      setSessionToken(this.endPoint.putJSON(JsonObject.class, "login", sessionToken).getString("bearer"));
    } catch (IOException ex) {
      LOG.log(Level.WARNING, "Refresh failed", ex);
      reLogin();
    }
  }

  /**
   * After storing, refreshAt lands at the midpoint of the assumed 30 day lifetime, 15 days from
   * now; the old access token is dropped and a new one fetched with the new session.
   */
  private void setSessionToken(String token) throws ConnectException {
    this.sessionToken = token;
    if (this.rememberMe) {
      storeSessionToken();
    }
    Instant expiresAt = sessionExpiration(Instant.now());
    this.refreshAt = between(Instant.now(), expiresAt);
    this.accessToken = null;
    getAccessToken();
  }

  /**
   * The token endpoint returns a bearer and an epoch-second expiry; e.g. fetched at 1000 with
   * expires 1600, renewal is due at 1300. An endpoint error reporting offline, or another I/O
   * error, falls back to the stored identity; other endpoint errors force a fresh login.
   */
  protected void refreshAccess() throws ConnectException {
    try {
      JsonObject result = this.endPoint.get(JsonObject.class, "token", sessionToken);
      this.accessToken = result.getString("bearer");
      Instant expiresAt = Instant.ofEpochSecond(result.getJsonNumber("expires").longValue());
      this.refreshAccessAt = between(Instant.now(), expiresAt);
      parseAccessToken();
    } catch (EndpointException ex) {
      LOG.log(Level.WARNING, "Refresh failed", ex);
      if(ex.isOffline()){
        loadLocalIdentity();
      }else {
        reLogin();
      }
    } catch (IOException ex){
      LOG.warning("Unable to fetch access token. Loading local identity profile");
      loadLocalIdentity();
    }
  }

  protected void resetIdpKey() {
    this.idpKey = null;
  }

  /**
   * Three cases: stored login data but no session opens a prefilled dialog or the console prompt;
   * no session and no data opens an empty dialog or the prompt; an existing session pins the
   * certificate for the unverified login name and fetches an access token. In the last case a
   * ConnectException still completes the future if a user id was loaded, e.g. from the local
   * identity, and otherwise leaves it pending.
   */
  private void login() throws ConnectException {

    AuthenticationData authData = getStoredAuthData();

    // Stored login data without a session opens a prefilled dialog; on the command line the prompt
    // asks instead.
    if(authData != null && sessionToken == null){
      // A dialog left from an earlier attempt is closed so a re-login does not show two windows.
      if (currentView != null) {
        currentView.dispose();
      }
      if(!ctx.isCommandLine()){
        showLoginDialog(new AuthFrame(portalHost, idpHost, this::enterChallenge, ssoEnabled, token, authData));
      } else {
        showLoginPrompt(ctx.getUsername(), ctx.getPassword());
      }
    }
    else if (sessionToken == null) {
      if (currentView != null) {
        currentView.dispose();
      }
      if (!ctx.isCommandLine()) {
        showLoginDialog(new AuthFrame(portalHost, idpHost, this::enterChallenge, ssoEnabled, token));
      } else {
        showLoginPrompt(ctx.getUsername(), ctx.getPassword());
      }
    } else {
      String loginName = getUnverifiedLoginNameFromSessionToken();
      CertificatePinner.pin(loginName, idpHost);
      try {
        getAccessToken();
        this.finishedIdentityFuture.complete(unfinishedIdentity);
      } catch (ConnectException e){
        if(getUserId() != null){
          this.finishedIdentityFuture.complete(unfinishedIdentity);
        }
      }
    }

  }

  /**
   * Reads loginName from the JSON held in the token's authentication-state claim without checking
   * the signature: the resolver captures the claims and returns no key, and parsing is expected to
   * end in the IllegalArgumentException caught below. Yields an empty string when the claim is
   * missing or malformed; other parse exceptions propagate.
   */
  private String getUnverifiedLoginNameFromSessionToken() {
    AtomicReference<String> result = new AtomicReference<>("");
    try {
      Jwts.parser().setSigningKeyResolver(new SigningKeyResolverAdapter() {
        @Override
        public Key resolveSigningKey(JwsHeader header, Claims claims) {
          try {
            String authState = claims.get("authentication-state", String.class);
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(authState);
            result.set(root.get("loginName").textValue());
          } catch (Exception ex) {
            LOG.log(Level.WARNING, "Failed to parse session token (1)", ex);
          }
          return null;
        }
      }).parse(this.sessionToken);
    } catch (IllegalArgumentException e) {
      // no signing key is returned, only the claims are read
    }
    return result.get();
  }
  /**
   * All of this runs on the Swing event thread. The listener sets the remember flag before
   * setSessionToken so that storeSessionToken sees the user's choice; if a selected product is not
   * authorized, the dialog stays open with an error and the future stays pending.
   */
  private void showLoginDialog(AuthFrame dialog) {
    SwingUtilities.invokeLater(() -> {
      dialog.addLoginListener(new BiConsumer<Challenge,Boolean>() {
        @Override
        public void accept(Challenge challenge, Boolean rememberMe) {
          IdpEndpoint.this.rememberMe = rememberMe;
          unfinishedIdentity.setRememberMe(rememberMe);
          try {
            setSessionToken(challenge.getChallengeToken());
          } catch (ConnectException e) {
            // BiConsumer cannot throw checked exceptions, so the ConnectException is wrapped.
            throw new RuntimeException(e);
          }

          // The challenge's data was read before the box could be ticked, so the choice made here
          // is stored.
          AuthenticationData authData = challenge.getAuthenticationData();
          storeAuthData(new AuthenticationData(authData.getType(), authData.getData(), rememberMe));
          if(as.isProductSelected()) {
            LOG.info("Checking authorization for product " + as.getSelectedProduct());
            if (!as.isProductAuthorized()) {
              dialog.displayUnauthorizedErrorMessage();
              return;
            }
          } else {
            LOG.info("No product selected, not checking authorization for product");
          }

          finishedIdentityFuture.complete(unfinishedIdentity);

          // Removal and disposal are queued to run after this listener has returned.
          SwingUtilities.invokeLater(() -> {
            dialog.removeLoginListener(this);
            dialog.dispose();
          });
        }

      });
      currentView = dialog;
      dialog.pack();
      dialog.setLocationRelativeTo(null);
      dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      dialog.setVisible(true);
      dialog.setResizable(false);
      // The default screen is taken as the one setLocationRelativeTo(null) centered the dialog on.
      currentMonitor = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
      dialog.addComponentListener(new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent e) {
          reValidate(dialog);
        }

        @Override
        public void componentMoved(ComponentEvent e) {
          // Moving onto another screen repacks the dialog and puts its corner at the cursor;
          // getMonitor gives null off every screen, which also counts as a change.
          GraphicsDevice newMonitor = getMonitor(dialog.getLocationOnScreen());
          if(newMonitor != currentMonitor) {
            currentMonitor = newMonitor;
            reValidate(dialog);
            Point cursorLocation = MouseInfo.getPointerInfo().getLocation();
            dialog.setLocation(cursorLocation.x, cursorLocation.y);
          }
        }
      });
    });
  }

  /**
   * Returns the first screen whose bounds contain the point, or null.
   */
  private GraphicsDevice getMonitor(Point location){
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice[] monitors = ge.getScreenDevices();
    for (GraphicsDevice monitor : monitors) {
      Rectangle bounds = monitor.getDefaultConfiguration().getBounds();
      if (bounds.contains(location)) {
        return monitor;
      }
    }
    return null;
  }
  /**
   * pack after validate resizes the frame to its current preferred size.
   */
  private void reValidate(AuthFrame dialog) {
    dialog.validate();
    dialog.repaint();
    dialog.pack();
  }

  /**
   * Without both credentials from the context, asks on the console, defaulting the email to the
   * lower-cased OS user name at a fixed domain; a blank entry picks that default, and no attached
   * console throws. Then runs two challenge rounds: the username starts a login and the password
   * answers the returned challenge.
   */
  private void showLoginPrompt(String username, String password) throws ConnectException {
    if (username == null || password == null) {
      String defaultEmail = String.format("%s@vendor.example", System.getProperty("user.name").toLowerCase());
      Console console = System.console();

      if (console == null) {
        throw new RuntimeException("No console available.");
      }

      String email = console.readLine("Email <%s>: ", defaultEmail);
      username = email.trim().isEmpty() ? defaultEmail : email.trim();

      password = new String(console.readPassword("Password: "));
    }

    // Pinned before any request that carries the credentials.
    CertificatePinner.pin(username, this.idpHost);

    Challenge challenge = enterChallenge(null, username);

    challenge = enterChallenge(challenge, password);

    setSessionToken(challenge.getChallengeToken());

    finishedIdentityFuture.complete(unfinishedIdentity);
  }

  /**
   * POSTs the login name to start a login and turns the reply into the first challenge; I/O errors
   * become unchecked.
   */
  private Challenge login(String username) {
    try {
      JsonObject result = endPoint.postJson(JsonObject.class, "login",
        Json.createObjectBuilder()
          .add("login-name", username)
          .build()
      );

      return parseChallenge(result, username);
    } catch (IOException ex) {
      throw new RuntimeException("Login failed", ex);
    }
  }

  /**
   * The login name travels along as NORMAL authentication data with the current rememberMe; the
   * dialog listener later stores the user's own choice instead.
   */
  private Challenge parseChallenge(JsonObject result, String loginData) {
    ChallengeType challengeType = ChallengeType.valueOf(result.getString("challenge-type"));
    String bearer = result.getString("bearer");
    String path = result.getString("path");
    return new Challenge(challengeType, bearer, path, new AuthenticationData(AuthenticationData.AuthenticationType.NORMAL, loginData, rememberMe));
  }

  /**
   * A null challenge means no round has started, so code is the login name; otherwise code answers
   * the challenge at the path the last reply named, sent with that reply's bearer.
   */
  private Challenge enterChallenge(Challenge challenge, String code) {
    if (challenge == null) {
      return login(code);
    }
    try {
      JsonObject result = endPoint.postJson(JsonObject.class, challenge.getPath(), challenge.getChallengeToken(),
        Json.createObjectBuilder()
          .add("challenge", code)
          .add("challenge-type", challenge.getType().name())
          .build()
      );

      return parseChallenge(result, challenge.getAuthenticationData().getData());
    } catch (IOException ex) {
      throw new RuntimeException("Challenge failed: " + ex.getMessage());
    }
  }

  /**
   * Checks the access token's signature and issuer with the IDP key, then copies subject, login
   * name and names into the identity and saves it for offline use. If the key cannot be fetched
   * nothing is parsed.
   */
  private void parseAccessToken() {
    retrieveIdpKey().ifPresent(key -> {
        Jws<Claims> claims = Jwts.parser()
                .requireIssuer("idp.vendor.example")
                .setSigningKey(key)
                .parseClaimsJws(this.accessToken);

        unfinishedIdentity.setUserId(claims.getBody().getSubject());
        unfinishedIdentity.setEmail((String) claims.getBody().get("login-name"));
        unfinishedIdentity.setFirstName((String) claims.getBody().get("user-first-name"));
        unfinishedIdentity.setLastName((String) claims.getBody().get("user-last-name"));
        storeUserIdentity(unfinishedIdentity);
      });
  }

  /**
   * Copies the stored fields into the live identity, since that same object is what the future
   * hands out. Any failure, including a missing file giving null, leads to a fresh login.
   */
  private void loadLocalIdentity() throws ConnectException {
    try{
      IdpIdentity storedUserIdentity = getStoredUserIdentity();
      unfinishedIdentity.setUserId(storedUserIdentity.getUserId());
      unfinishedIdentity.setEmail(storedUserIdentity.getEmail());
      unfinishedIdentity.setFirstName(storedUserIdentity.getFirstName());
      unfinishedIdentity.setLastName(storedUserIdentity.getLastName());
    }catch (Exception e){
      LOG.log(Level.SEVERE, "Unable to load identity from local file", e);
      reLogin();
    }
  }

  /**
   * Clears tokens in memory only; session.jwt stays on disk but login checks only the in-memory
   * token.
   */
  private void reLogin() throws ConnectException {
    this.sessionToken = null;
    this.accessToken = null;
    login();
  }

  /**
   * Fetches the PEM key from keys and base64-decodes the text between the BEGIN and END markers as
   * an X.509 RSA key. A failed fetch yields empty without caching, so the next call retries; an
   * invalid key throws.
   */
  private Optional<PublicKey> retrieveIdpKey() {
    if (this.idpKey == null) {
      try {
        String key = this.endPoint.get(JsonObject.class, "keys").getString("public-key");
        String start = "-----BEGIN PUBLIC KEY-----";
        String end = "-----END PUBLIC KEY-----";
        byte[] byteKey = Base64.getDecoder().decode(key.substring(start.length(), key.indexOf(end)));
        X509EncodedKeySpec X509publicKey = new X509EncodedKeySpec(byteKey);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return Optional.of(this.idpKey = kf.generatePublic(X509publicKey));
      } catch (IOException ex) {
        return Optional.empty();
      } catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
        throw new RuntimeException(ex);
      }
    } else {
      return Optional.of(this.idpKey);
    }
  }

  /**
   * Midpoint in whole seconds; e.g. 100 and 200 give 150.
   */
  private Instant between(Instant time1, Instant time2) {
    return Instant.ofEpochSecond((time1.getEpochSecond() + time2.getEpochSecond()) / 2);
  }



  private Instant sessionExpiration(Instant sessionCreated) {
    return sessionCreated.plus(this.SESSION_TTL);
  }


  /**
   * Filled in place by parseAccessToken or loadLocalIdentity; a deserialized copy has no callback
   * since it is transient, and is only used as a source of fields.
   */
  private static class IdpIdentity implements AppsIdentity, Serializable {
    private String userId;

    private String email;

    private String firstName;

    private String lastName;

    private boolean rememberMe;

    private final transient Runnable forgetMeCallback;

    public IdpIdentity(Runnable forgetMeCallback){
      this.forgetMeCallback = forgetMeCallback;
    }

    @Override
    public String getUserId() {
      return userId;
    }

    public void setUserId(String userId) {
      this.userId = userId;
    }

    @Override
    public String getEmail() {
      return email;
    }

    public void setEmail(String email) {
      this.email = email;
    }

    @Override
    public String getFirstName() {
      return firstName;
    }

    public void setFirstName(String firstName) {
      this.firstName = firstName;
    }

    @Override
    public String getLastName() {
      return lastName;
    }

    public void setLastName(String lastName) {
      this.lastName = lastName;
    }

    @Override
    public boolean isRememberMe() {
      return rememberMe;
    }

    public void setRememberMe(boolean rememberMe) {
      this.rememberMe = rememberMe;
    }

    /**
     * Runs the callback given to the IdpEndpoint constructor.
     */
    @Override
    public void forgetMe() {
      forgetMeCallback.run();
    }

    @Override
    public String toString() {
      return "AppsIdentity{" +
        "userId='" + userId + '\'' +
        ", email='" + email + '\'' +
        ", firstName='" + firstName + '\'' +
        ", lastName='" + lastName + '\'' +
        ", rememberMe=" + rememberMe +
        '}';
    }
  }
}
