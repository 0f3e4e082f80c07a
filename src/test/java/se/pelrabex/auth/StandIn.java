package se.pelrabex.auth;

import com.sun.net.httpserver.HttpServer;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.nio.file.Path;

import standin.IdpAsStandIn;

/**
 * Starts the IDP and AS stand-in on a free port and points AppsAuth at it.
 */
final class StandIn {

    static final String PRODUCT = "modeling-tool";

    private StandIn() {
    }

    static HttpServer start(long accessTokenSeconds) throws Exception {
        HttpServer server = IdpAsStandIn.start(0, Path.of("stubs/users.csv"), accessTokenSeconds);
        String url = "http://localhost:" + server.getAddress().getPort();
        System.setProperty("se.pelrabex.idpHost", url);
        System.setProperty("se.pelrabex.asHost", url);
        return server;
    }

    static EndPoint idp() {
        return new EndPoint(System.getProperty("se.pelrabex.idpHost") + "/idp-web/ws/api/v1/");
    }

    /**
     * Signs in at the stand-in as a browser's SSO page would, and returns the session token.
     */
    static String sessionToken(String email, String password) throws Exception {
        JsonObject challenge = idp().postJson(JsonObject.class, "login",
                Json.createObjectBuilder().add("login-name", email).build());
        return idp().postJson(JsonObject.class, challenge.getString("path"), challenge.getString("bearer"),
                Json.createObjectBuilder().add("challenge", password).add("challenge-type", "PASSWORD").build())
                .getString("bearer");
    }

    /**
     * Whether the stand-in still hands out access tokens for the session.
     */
    static boolean isLive(String sessionToken) throws Exception {
        try {
            idp().get(JsonObject.class, "token", sessionToken);
            return true;
        } catch (EndpointException ex) {
            return ex.isOffline();
        }
    }
}
