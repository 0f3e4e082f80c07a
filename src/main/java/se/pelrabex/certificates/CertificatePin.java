/*
 * Holds one public-key pin for a domain and its subdomains, minus the host suffixes given to
 * doNotPin. SSLFactory's trust manager asks appliesTo with the peer host, then isShownIn with the
 * server's chain.
 */
package se.pelrabex.certificates;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Pins the public key (base64 SubjectPublicKeyInfo) that hosts under a domain must show, less the
 * host suffixes given to doNotPin.
 */
public class CertificatePin {

    private final String domain;
    private final String publicKey;
    private final String message;
    private final List<String> doNotPin = new ArrayList<>();

    public CertificatePin(String domain, String publicKey, String message) {
        this.domain = domain;
        this.publicKey = publicKey;
        this.message = message;
    }

    public void doNotPin(String hostSuffix) {
        doNotPin.add(hostSuffix);
    }

    public String getMessage() {
        return message;
    }

    /**
     * With domain vendor.example, both vendor.example and idp.vendor.example apply, but
     * xvendor.example does not, since a dot must come before the domain. After
     * doNotPin("dev.vendor.example"), idp.dev.vendor.example no longer applies. A null host never
     * applies.
     */
    boolean appliesTo(String host) {
        return host != null
                && (host.equals(domain) || host.endsWith("." + domain))
                && doNotPin.stream().noneMatch(host::endsWith);
    }

    /**
     * Compares the base64 of each certificate's encoded public key with the pin. One match
     * anywhere in the chain is enough, and an empty chain gives false.
     */
    boolean isShownIn(X509Certificate[] chain) {
        for (X509Certificate certificate : chain) {
            if (publicKey.equals(Base64.getEncoder().encodeToString(certificate.getPublicKey().getEncoded()))) {
                return true;
            }
        }
        return false;
    }
}
