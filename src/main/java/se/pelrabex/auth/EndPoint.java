/*
 * Wraps an HTTP(S) JSON API found under one root URL. Each public call opens a connection through
 * createTrustedConnection, which joins root and path, appends query parameters and sets method,
 * timeout, user agent, fingerprint cookie and an optional bearer token. createResult then parses a
 * 200 response into a JSON structure and turns any other status into an EndpointException.
 * Ordinary calls use the JVM default SSL socket factory, while getTrusted takes its factory from
 * an SSLFactory. Subclasses can add parameters to every request by overriding getDefaultParams.
 */
package se.pelrabex.auth;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonStructure;
import jakarta.json.JsonWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import se.pelrabex.certificates.SSLFactory;
import se.pelrabex.mt.tools.URLS;

public class EndPoint {

    /**
     * The value is in milliseconds, so a response that stalls for 10 seconds fails with a timeout.
     */
    private final static int READ_TIMEOUT = 10000;
    
    private final String rootUrl;
    private final String userAgent;
    
    public EndPoint(String rootUrl) {
        this.rootUrl = rootUrl;
        userAgent = createUserAgent();
    }

    /**
     * Subclass hook whose entries are merged into every request's query; null means no defaults.
     */
    protected Map<String,String> getDefaultParams() {
        return null;
    }
    
    <T extends JsonStructure> T getTrusted(Class<T> type, String path, SSLFactory trusted) throws IOException {
        HttpURLConnection conn = createTrustedConnection(path, "GET", null, null, null, trusted.getSSLSocketFactory());
        return createResult(conn);
    }
    
    /**
     * The type argument only fixes the generic return type; the parsed result is cast to it
     * unchecked.
     */
    public <T extends JsonStructure> T get(Class<T> type, String path) throws IOException {
        return get(type, path, null);
    }
    
    public <T extends JsonStructure> T get(Class<T> type, String path, String bearerToken) throws IOException {
        return get(type, path, bearerToken, null);
    }
    
    public <T extends JsonStructure> T get(Class<T> type, String path, String bearerToken, Map<String,String> params) throws IOException {
        HttpURLConnection conn = createConnection(path, "GET", null, bearerToken, params);
        return createResult(conn);
    }
    
    public <T extends JsonStructure> T post(Class<T> type, String path, String bearerToken) throws IOException {
        // No body is written, so only the headers and the token are sent.
        HttpURLConnection conn = createConnection(path, "POST", "application/octet-stream", bearerToken, null);
        return createResult(conn);
    }
    
    public <T extends JsonStructure> T putJSON(Class<T> type, String path, String bearerToken) throws IOException {
        HttpURLConnection conn = createConnection(path, "PUT", "application/json", bearerToken, null);
        return createResult(conn);
    }
    
    public <T extends JsonStructure> T postJson(Class<T> type, String path, JsonObject data) throws IOException {
        return postJson(type, path, null, data);
    }
    
    public <T extends JsonStructure> T postJson(Class<T> type, String path, String bearerToken, JsonObject data) throws IOException {
        HttpURLConnection conn = createConnection(path, "POST", "application/json", bearerToken, null);
        // Output must be enabled before getOutputStream is called, or the connection refuses to
        // give a stream.
        conn.setDoOutput(true);
        // Closing the writer closes the stream and completes the request body before createResult
        // reads the status.
        try (JsonWriter writer = Json.createWriter(new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8))) {
            writer.writeObject(data);
        }
        return createResult(conn);
    }
    
    public int delete(String path, String bearerToken) throws IOException {
        HttpURLConnection conn = createConnection(path, "DELETE", null, bearerToken, null);
        // The raw status is returned, so unlike the other calls a non-200 answer does not throw.
        return conn.getResponseCode();
    }
    
    public String getRootUrl() {
        return rootUrl;
    }
    
    @SuppressWarnings("unchecked")
    private <T> T createResult(HttpURLConnection connection) throws IOException {
        // Only 200 counts as success; 201, 204 and every other status throw EndpointException.
        switch(connection.getResponseCode()) {
            case HttpsURLConnection.HTTP_OK -> {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder result = new StringBuilder();
                String line;
                while((line = reader.readLine()) != null) {
                    // Lines are joined without their line breaks, which JSON parsing does not
                    // need.
                    result.append(line);
                }
                // An empty body is read as "{}", so an empty answer gives an empty JsonObject; if
                // the caller expects a JsonArray, the unchecked cast fails only where the result
                // is used.
                return (T) Json.createReader(new StringReader(result.isEmpty() ? "{}" : result.toString())).read();
            }
            default -> {
                throw new EndpointException(connection.getResponseCode());
            }
        }
    }
    
    // trusted calls don't have a jwt bearer token header, but instead one or more client certificates if called through https
    private HttpURLConnection createTrustedConnection(String path, String requestMethod, String contentType, String bearerToken, Map<String,String> params, SSLSocketFactory factory) throws IOException {
        // The leading slash is dropped so that it is not doubled after a root ending in "/".
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        URL url = URLS.createURL(addParams(rootUrl + path, params));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // The factory is applied only to HTTPS, so plain HTTP URLs ignore it and accept a null
        // factory.
        if (conn instanceof HttpsURLConnection) {
            if (factory == null) {
                throw new IllegalArgumentException("HTTPS connections must be called with a non null ssl socket factory");
            }
            ((HttpsURLConnection)conn).setSSLSocketFactory(factory);
        }
        conn.setUseCaches(false);
        conn.setDefaultUseCaches(false);
        conn.setRequestMethod(requestMethod);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setRequestProperty("User-Agent", userAgent);
        // The fingerprint is recomputed from a fresh DefaultEnvironment on every request.
        conn.setRequestProperty("Cookie", "fingerprint="+new DefaultEnvironment().fingerprint());
        if (contentType != null) {
            conn.setRequestProperty("Content-Type", contentType);
        }
        if (bearerToken != null) {
            conn.setRequestProperty("Authorization", "Bearer " + bearerToken);
        }
        return conn;
    }
    
    private HttpURLConnection createConnection(String path, String requestMethod, String contentType, String bearerToken, Map<String,String> params) throws IOException {
        return createTrustedConnection(path, requestMethod, contentType, bearerToken, params, HttpsURLConnection.getDefaultSSLSocketFactory());
    }
    
    private String addParams(String request, Map<String,String> params) {
        Map<String,String> defaultParams = getDefaultParams();
        // A null params map gets a copy of the defaults; a caller's map instead receives the
        // defaults directly, and they overwrite the caller's entries that have the same key.
        if (params == null) {
            // we always create a new set since we don't know what endpoints do
            // with the params, but we do not want to modify the default params
            // when we are called with actual params
            if (defaultParams != null) {
                params = new HashMap<>();
                params.putAll(defaultParams);
            }
        } else {
            if (defaultParams != null) {
                params.putAll(defaultParams);
            }
        }
        // For example, {a=1, b="x y"} gives "...?a=1&b=x+y", in the map's iteration order, because
        // URLEncoder encodes a space as "+".
        if (params != null && !params.isEmpty()) {
            StringBuilder sb = new StringBuilder(request+"?");
            for (Map.Entry<String,String> param : params.entrySet()) {
                sb.append(urlEncode(param.getKey())).append("=").append(urlEncode(param.getValue())).append("&");
            }
            request = sb.toString();
            // This removes the "&" left after the last pair.
            if (request.endsWith("&")) {
                request = request.substring(0, request.length()-1);
            }
            return request;
        }
        return request;
    }
    
    private String urlEncode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
    
    /**
     * An unset property appears as the text "null", so with none set the header reads "2c8 (null;
     * null; null)".
     */
    private String createUserAgent() {
        StringBuilder sb = new StringBuilder();
        sb
            .append("2c8 (")
            .append(System.getProperty("2c8.productName"))
            .append("; ")
            .append(System.getProperty("2c8.version"))
            .append("; ")
            .append(System.getProperty("2c8.os"))
            .append(")");
        return sb.toString();
    }
    
}
