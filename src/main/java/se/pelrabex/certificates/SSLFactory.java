/*
 * Builds a TLS SSLContext whose trust managers wrap the JDK's default X509 trust managers and add
 * public-key pinning. Builder collects the flag and the pins, and build hands each
 * PinningTrustManager its own copy of the pins, so pins added later never reach a factory already
 * built. On a server check, the wrapper takes the peer host from the handshake and finds the first
 * pin that applies. It runs the default check and then the pin check, and turns either failure
 * into a PinException carrying the pin's message and the leaf's issuer. Hosts with no pin get the
 * default check alone.
 */
package se.pelrabex.certificates;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import se.pelrabex.certificates.exception.PinException;

/**
 * Builds an SSL context that trusts the JDK's default trust material and, for hosts under a pinned
 * domain, also requires the pinned public key in the server's chain.
 */
public class SSLFactory {

    private final SSLContext sslContext;

    private SSLFactory(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    public static Builder builder() {
        return new Builder();
    }

    public SSLContext getSSLContext() {
        return sslContext;
    }

    public SSLSocketFactory getSSLSocketFactory() {
        return sslContext.getSocketFactory();
    }

    public static class Builder {

        /**
         * Without this flag, build adds no trust managers at all, and the pins are never
         * consulted.
         */
        private boolean defaultTrustMaterial;
        private final List<CertificatePin> pins = new ArrayList<>();

        public Builder withDefaultTrustMaterial() {
            defaultTrustMaterial = true;
            return this;
        }

        /**
         * The JDK's default trust material and no other.
         */
        public Builder withExclusiveDefaultTrustMaterial() {
            defaultTrustMaterial = true;
            return this;
        }

        public Builder withPin(CertificatePin pin) {
            pins.add(pin);
            return this;
        }

        public SSLFactory build() {
            try {
                List<TrustManager> trustManagers = new ArrayList<>();
                if (defaultTrustMaterial) {
                    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // Passing a null KeyStore makes the factory load the JDK default trust store,
                    // which the javax.net.ssl.trustStore properties can point elsewhere.
                    factory.init((KeyStore) null);
                    for (TrustManager trustManager : factory.getTrustManagers()) {
                        // Only extended X509 managers are wrapped, because the wrapper hands its
                        // socket- and engine-aware checks to them; any other kind returned is
                        // dropped.
                        if (trustManager instanceof X509ExtendedTrustManager) {
                            trustManagers.add(new PinningTrustManager((X509ExtendedTrustManager) trustManager, List.copyOf(pins)));
                        }
                    }
                }
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, trustManagers.toArray(new TrustManager[0]), null);
                return new SSLFactory(context);
            } catch (GeneralSecurityException ex) {
                // Algorithm lookup and context init failures come out as an unchecked exception,
                // so callers of build need no throws clause.
                throw new IllegalStateException("Failed to build the SSL context", ex);
            }
        }
    }

    private static class PinningTrustManager extends X509ExtendedTrustManager {

        private final X509ExtendedTrustManager trust;
        private final List<CertificatePin> pins;

        PinningTrustManager(X509ExtendedTrustManager trust, List<CertificatePin> pins) {
            this.trust = trust;
            this.pins = pins;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            // The host comes from the handshake session of an SSLSocket. For any other socket, or
            // when no handshake session exists yet, it is null, and a null host matches no pin, so
            // only the default check runs.
            String host = socket instanceof SSLSocket && ((SSLSocket) socket).getHandshakeSession() != null
                    ? ((SSLSocket) socket).getHandshakeSession().getPeerHost()
                    : null;
            checkPinned(chain, host, () -> trust.checkServerTrusted(chain, authType, socket));
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            // A null engine likewise gives a null host and the default check alone.
            checkPinned(chain, engine == null ? null : engine.getPeerHost(), () -> trust.checkServerTrusted(chain, authType, engine));
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // This variant gets no socket or engine and therefore no host, so it goes straight to
            // the default trust without looking at pins.
            trust.checkServerTrusted(chain, authType);
        }

        /**
         * defaultCheck runs exactly once on every path, and only the first pin that applies is
         * used before returning. The default check runs before the key check, so a chain the JDK
         * refuses under a pinned domain fails with the pin's message rather than the JDK's. The
         * issuer reported is that of chain[0], or empty for an empty chain.
         */
        private void checkPinned(X509Certificate[] chain, String host, TrustCheck defaultCheck) throws CertificateException {
            for (CertificatePin pin : pins) {
                if (pin.appliesTo(host)) {
                    String issuer = chain.length == 0 ? "" : chain[0].getIssuerX500Principal().getName();
                    try {
                        defaultCheck.run();
                    } catch (CertificateException ex) {
                        throw new PinException(pin.getMessage(), issuer);
                    }
                    if (!pin.isShownIn(chain)) {
                        throw new PinException(pin.getMessage(), issuer);
                    }
                    return;
                }
            }
            defaultCheck.run();
        }

        /**
         * Client checks pass straight through; pinning covers only server certificates.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            trust.checkClientTrusted(chain, authType, socket);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            trust.checkClientTrusted(chain, authType, engine);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            trust.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return trust.getAcceptedIssuers();
        }
    }

    /**
     * Lets the default check be passed as a lambda that still throws the checked
     * CertificateException, which Runnable cannot do.
     */
    private interface TrustCheck {
        void run() throws CertificateException;
    }
}
