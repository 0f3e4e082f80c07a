package se.pelrabex.auth;

/**
 * Function for shortening a token string
 */
class TokenString {

  /**
   * Take the first ten characters of a token or return the string if it's not longer than ten characters
   * @param token Token
   * @return A short version of the token string
   */
  public static String shortenTokenString(String token){
    if(token == null){
      return null;
    }else if(token.length() <= 10){
      return token;
    }
    // Example: "abcdefghijkl" becomes "abcdefghij...". A null token is returned as null.
    return String.format("%s...", token.substring(0, 10));
  }
}
