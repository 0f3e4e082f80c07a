/*
 * Runs a local HTTPS server whose self-signed certificate is generated by keytool, and points the
 * JDK default trust store at that same file. A hosts file maps the test names to 127.0.0.1. The
 * tests check three cases: a vendor sign-in fails with the pin text naming the issuer, a pin on
 * the server's own key connects, and other users and exempt hosts reach the server. System
 * properties and the default HttpsURLConnection socket factory are set for the whole JVM, so the
 * tests share that state.
 */
package se.pelrabex.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.pelrabex.certificates.CertificatePin;
import se.pelrabex.certificates.SSLFactory;

/**
 * An HTTPS server on this machine plays hosts under vendor.example, with a certificate that the
 * JDK's default trust (here a test trust store) accepts but that lacks the vendor's pinned key.
 */
class CertificatePinnerTest {

    /**
     * Serves as both the key store and the key password, matching the -storepass given to keytool.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String HOST = "idp.vendor.example";
    private static final String EXEMPT_HOST = "idp.dev.vendor.example";
    private static Path keyStore;
    private static int port;

    static {
        try {
            Path dir = Files.createTempDirectory("pins");
            // Both test names resolve to loopback, where the server listens, so requests reach it
            // while certificate checks still see the vendor names.
            Path hosts = Files.writeString(dir.resolve("hosts"), "127.0.0.1 localhost " + HOST + " " + EXEMPT_HOST + "\n");
            // Set in the static initializer so it is in place before any name lookup in this class
            // runs.
            System.setProperty("jdk.net.hosts.file", hosts.toString());
            keyStore = dir.resolve("server.p12");
        } catch (Exception ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        // Generates a self-signed RSA certificate for CN=idp.vendor.example, valid for two days,
        // with both host names as DNS SANs so the hostname check passes for either.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=" + HOST,
                "-ext", "SAN=dns:" + HOST + ",dns:" + EXEMPT_HOST, "-validity", "2",
                "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", "changeit")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // The server's own key store becomes the default trust store, so the JDK's default trust
        // accepts the self-signed certificate.
        System.setProperty("javax.net.ssl.trustStore", keyStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load(), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        // Port 0 takes a free port on loopback; the real port is read back after start.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            // Status 204 with length -1 sends no body; status returns that code as the result.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        port = server.getAddress().getPort();
    }

    private static KeyStore load() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    private static int status(String host) throws Exception {
        // Goes through HttpsURLConnection's default socket factory, so the outcome depends on
        // whatever factory was installed there last.
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + host + ":" + port + "/").openConnection();
        return connection.getResponseCode();
    }

    @Test
    void aVendorUsersSignInFailsWithThePinFailureNamingTheIssuer() throws Exception {
        System.setProperty("se.pelrabex.idpHost", "https://" + HOST + ":" + port);
        // Login runs on its own thread so that this thread can go on to drive the window.
        new Thread(() -> AppsAuth.login(null, null, false, null)).start();

        Ui.label("Login.title");
        Ui.type("ola.nordmann@vendor.example");
        Ui.submit();

        // A self-signed certificate's issuer is its own subject, CN=idp.vendor.example, so the
        // expected label is the pin-failure text formatted with that name.
        Ui.find(javax.swing.JLabel.class,
                label -> String.format(Ui.text("Challenge.pinFailure"), "CN=" + HOST).equals(label.getText()));
    }

    @Test
    void theMatchingPinConnects() throws Exception {
        // The pin is the base64 of the server certificate's encoded public key, so isShownIn finds
        // it; the default trust, which reads the same store, passes as well.
        CertificatePin pin = new CertificatePin("vendor.example",
                Base64.getEncoder().encodeToString(load().getCertificate("server").getPublicKey().getEncoded()), "pinned");
        // This replaces the default factory for every later HttpsURLConnection in the JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(
                SSLFactory.builder().withDefaultTrustMaterial().withPin(pin).build().getSSLSocketFactory());
        assertEquals(204, status(HOST));
    }

    @Test
    void otherUsersAndExemptHostsGetTheDefaultTrust() throws Exception {
        CertificatePinner.pin("jane.doe@example.com", "https://" + HOST);
        assertEquals(204, status(HOST));
        CertificatePinner.pin("ola.nordmann@vendor.example", "https://" + EXEMPT_HOST);
        assertEquals(204, status(EXEMPT_HOST));
    }
}
