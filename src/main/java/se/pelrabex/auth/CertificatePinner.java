package se.pelrabex.auth;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import se.pelrabex.certificates.CertificatePin;
import se.pelrabex.certificates.SSLFactory;

/**
 * Decides whether the public key of the vendor certificate is pinned and sets the
 * default SSL socket factory and SSL context accordingly.
 */
public final class CertificatePinner {

	/**
	 * Matched as plain suffixes of the host. Entries with a leading dot cover subdomains but not
	 * the bare name.
	 */
	private static final List<String> doNotPinDomains = List.of(
			".labs.vendor.example",
			".demo.vendor.example",
			".dev.vendor.example",
			".test.vendor.example",
			".stage.vendor.example",
			"www.vendor.example",
			"actions.vendor.example",
			"extension.vendor.example"
	);

	/**
	 * Pins the certificate unless the subject is a non-blank address outside the vendor domain
	 * or the host of the URL is one of the domains that are never pinned.
	 *
	 * @param subject  The e-mail of the user, may be null or blank.
	 * @param url      The URL to be contacted.
	 */
	public static void pin(String subject, String url) {
		String host;
		try {
			host = new URI(url).getHost();
		} catch (URISyntaxException e) {
			// An unparsable URL is matched as a whole string.
			host = url;
		}
		if ((subject == null || subject.isBlank() || subject.endsWith("@vendor.example")) &&
				doNotPinDomains.stream().noneMatch(host::endsWith)) {
			usePin(subject);
		} else {
			noPin();
		}
	}

	/**
	 * Creates a CertificatePin for the vendor public key and registers the domains that should not
	 * be pinned as exceptions.
	 * @param message  The message attached to the pin.
	 * @return         Returns a CertificatePin object.
	 */
	public static CertificatePin createPinFor2c8DotCom(String message) {
		CertificatePin pin = new CertificatePin(
				"vendor.example",
				"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA5fT73sz3yAUMd04I+p1von4OhGO8V7xZiZMxAd" +
						"0kuCHaWwaXY5EUbkNrKoiWrbnFtUJpvCVX3HVwHK6nbh/qNB34gktDeDldEL0D2TQtnGrBOKCl" +
						"LwNMck+ub/vDsA43dBkv4eZpQeXHc0ZXIwpz7IjQJGeBEdTl9iocJ29iyzvQy7stpE1tJHKyCC" +
						"OsQzB/HxLCThHvhLwPsiVo05POeFmYvZlSF0OsTCu9ot49agjxN2KKnx9WjlDU0WCmEYO3xDZC" +
						"Ow8ZHp1Kr1k3awHjeqwZc4uLlImVPbEJytMQ34SU7Rh0uJEzbBKrufGxxUzQsM4OYEPakqJhj2" +
						"7j+VcLSwIDAQAB",
				message
		);
		// The same hosts are exempted inside the pin, so the JVM-wide pinned context skips them
		// too.
		doNotPinDomains.forEach(pin::doNotPin);
		return pin;
	}

	/**
	 * Installs the default trust material together with the vendor certificate pin as the JVM defaults.
	 */
	private static void usePin(String subject) {
		Logger.getLogger(CertificatePinner.class.getName())
				.log(Level.INFO, "Pinning the public key of vendor.example's certificate.");
		CertificatePin pin = createPinFor2c8DotCom("The user attempting to contact vendor.example is: " + subject);
		SSLFactory sslFactory = SSLFactory.builder()
				.withDefaultTrustMaterial()
				.withPin(pin)
				.build();
		// Both calls replace JVM-wide defaults and affect every later connection, not only this
		// URL.
		HttpsURLConnection.setDefaultSSLSocketFactory(sslFactory.getSSLSocketFactory());
		SSLContext.setDefault(sslFactory.getSSLContext());
	}

	/**
	 * Installs only the default trust material of the JDK, without any certificate pins.
	 */
	private static void noPin() {
		Logger.getLogger(CertificatePinner.class.getName())
				.log(Level.INFO, "Setting the default trust material of the JDK (no certificate pins).");
		SSLFactory sslFactory = SSLFactory.builder().withExclusiveDefaultTrustMaterial().build();
		HttpsURLConnection.setDefaultSSLSocketFactory(sslFactory.getSSLSocketFactory());
		SSLContext.setDefault(sslFactory.getSSLContext());
	}
}
