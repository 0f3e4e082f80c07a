/*
 * Carries an identity provider session token together with a username and password; the fields are
 * package-private and non-final, with getters only.
 */
package se.pelrabex.auth;

public class AuthDto {
    String idpSessionToken;
    String username;
    String password;

    public AuthDto(String idpSessionToken, String username, String password) {
        this.idpSessionToken = idpSessionToken;
        this.username = username;
        this.password = password;
    }

    public String getIdpSessionToken() {
        return idpSessionToken;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
