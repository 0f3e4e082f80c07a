/*
 * Signals a non-200 answer from an endpoint and keeps its HTTP status.
 */
package se.pelrabex.auth;

import java.io.IOException;
import java.net.HttpURLConnection;

public class EndpointException extends IOException {

    private final int responseCode;
    
    public EndpointException(int responseCode) {
        super("Call to endpoint failed, status = " + responseCode);
        this.responseCode = responseCode;
    }

    /**
     * Every status except 401 counts as offline, so 500 gives true and 401 gives false.
     */
    public boolean isOffline() {
        return (!(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED));
    }

    
}
