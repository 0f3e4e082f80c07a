package se.pelrabex.auth;

/**
 * Wraps the data used to select the authentication mechanism.
 */
public class AuthenticationData {
	/**
	 * Represents the type of the authentication data.
	 */
	public enum AuthenticationType {
		/**
		 * This is normal password authentication.
		 */
		NORMAL("normal"),
		/**
		 * This is SSO authentication using a domain.
		 */
		SSO_DOMAIN("sso_domain"),
		/**
		 * This is SSO authentication using an email.
		 */
		SSO_EMAIL("sso_email");

		/**
		 * The wire value differs from name(), for example "sso_email" versus SSO_EMAIL.
		 */
		private final String value;

		AuthenticationType(String value) {
			this.value = value;
		}

		/**
		 * Returns a string equivalent of the enum.
		 *
		 * @return Returns a corresponding string value of the enum entry.
		 */
		public String getValue() {
			return value;
		}

		/**
		 * This static method takes a string value and returns an enum type.
		 *
		 * @param s The string value.
		 * @return Returns an AuthenticationType object.
		 */
		public static AuthenticationType valueOfString(String s) {
			// Matches the wire value exactly and case-sensitively. "sso_domain" returns
			// SSO_DOMAIN, while "SSO_DOMAIN" or null throws IllegalArgumentException.
			for (AuthenticationType type : AuthenticationType.values()) {
				if (type.getValue().equals(s)) {
					return type;
				}
			}
			throw new IllegalArgumentException(s + " is not a valid AuthenticationType");
		}
	}
	private final AuthenticationType type;
	/**
	 * Holds the domain for SSO_DOMAIN and the e-mail for SSO_EMAIL.
	 */
	private final String data;
	private final boolean rememberMe;

	/**
	 * The constructor of the class.
	 *
	 * @param type       The AuthenticationType.
	 * @param data       The data attribute such as the domain or the e-mail.
	 * @param rememberMe The choice of the user regarding remember me.
	 */
	public AuthenticationData(AuthenticationType type, String data, boolean rememberMe) {
		this.type       = type;
		this.data       = data;
		this.rememberMe = rememberMe;
	}

	/**
	 * Returns the type of the data.
	 * @return Returns an AuthenticationType object.
	 */
	public AuthenticationType getType() {
		return type;
	}

	/**
	 * Returns the data attribute.
	 * @return Returns the data String.
	 */
	public String getData() {
		return data;
	}

	/**
	 * Returns the rememberMe choice of the user.
	 * @return True or false based on the user choice.
	 */
	public boolean getRememberMe() {
		return rememberMe;
	}
}
