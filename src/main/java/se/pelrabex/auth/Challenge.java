/*
 * Holds one authentication challenge as a challenge type, token, path and authentication data,
 * each stored in a final field that the constructor sets once and that is exposed only through
 * getters.
 */
package se.pelrabex.auth;

/**
 * There are no setters, so changing any value means building a new Challenge.
 */
public class Challenge {

    private final ChallengeType type;
    private final String challengeToken;
    private final String path;
    private final AuthenticationData authenticationData;
    
    public Challenge(ChallengeType type, String challengeToken, String path, AuthenticationData authenticationData) {
        this.type = type;
        this.challengeToken = challengeToken;
        this.path = path;
        this.authenticationData = authenticationData;
    }

    public ChallengeType getType() {
        return type;
    }

    public String getChallengeToken() {
        return challengeToken;
    }

    public String getPath() {
        return path;
    }

    public AuthenticationData getAuthenticationData() {
        return authenticationData;
    }
    
}
