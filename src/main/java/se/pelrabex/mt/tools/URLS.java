/*
 * Turns a string into a URL by way of URI, so a malformed string surfaces as a
 * MalformedURLException with the string prepended instead of an IllegalArgumentException.
 */
package se.pelrabex.mt.tools;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public final class URLS {

    private URLS() {
    }

    public static URL createURL(String url) throws MalformedURLException {
        try {
            return URI.create(url).toURL();
        } catch (IllegalArgumentException ex) {
            throw new MalformedURLException(url + ": " + ex.getMessage());
        }
    }
}
