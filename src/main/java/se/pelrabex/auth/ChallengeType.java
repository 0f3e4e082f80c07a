/*
 * Lists the challenge kinds, each tied to a key whose display title is looked up in the "Strings"
 * resource bundle.
 */
package se.pelrabex.auth;

import java.util.ResourceBundle;

public enum ChallengeType {
    
    AUTHENTICATED("ChallengeType.authenticated"), // nothing to do for this factor
    PASSWORD("ChallengeType.password"),
    MAIL("ChallengeType.mail"),
    OTP("ChallengeType.otp"),
    SSO_DOMAIN("ChallengeType.sso.domain"),
    SSO_EMAIL("ChallengeType.sso.email");
    
    /**
     * Each constant loads the bundle when the enum is initialised, so a missing bundle fails on
     * first use of ChallengeType.
     */
    private final ResourceBundle langBundle = ResourceBundle.getBundle("Strings");
    
    private final String langKey;
    
    private ChallengeType(String langKey) {
        this.langKey = langKey;
    }
    
    /**
     * Throws MissingResourceException if the bundle lacks this constant's key.
     */
    public String getTitle() {
        return langBundle.getString(langKey);
    }
    
}
