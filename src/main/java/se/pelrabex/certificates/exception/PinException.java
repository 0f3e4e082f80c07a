package se.pelrabex.certificates.exception;

import java.security.cert.CertificateException;

/**
 * A server under a pinned domain showed no certificate with the pinned public key, or a chain
 * that the default trust refuses.
 */
@SuppressWarnings("serial")
public class PinException extends CertificateException {

    private final String certificateIssuer;

    public PinException(String message, String certificateIssuer) {
        super(message);
        this.certificateIssuer = certificateIssuer;
    }

    public String getCertificateIssuer() {
        return certificateIssuer;
    }
}
