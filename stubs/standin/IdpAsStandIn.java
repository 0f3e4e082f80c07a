/*
 * Stand-in for the identity provider (IDP) and the authorization server (AS), which are the
 * maker's servers and can't be had here. One JDK HTTP server on a local port answers the calls
 * that IdpEndpoint, AsEndpoint and EndPoint make, for the users listed in a file
 * (e-mail,password,first name,last name a line, and optionally a picture file, relative to the
 * users file, which users/me sends as avatar24, avatar48, avatar64 and avatar256: the picture
 * scaled to that size, PNG, base64). The AS part stands in for a licence server and so refuses
 * every product ticket and the key that would verify one.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=standin.IdpAsStandIn -Dexec.args="PORT stubs/users.csv"
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class IdpAsStandIn {

    private static final String IDP = "/idp-web/ws/api/v1/";
    private static final String AS = "/as-web/ws/api/v1/";

    private final Map<String, String[]> users = new HashMap<>();
    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final KeyPair keys;
    private final long accessTokenSeconds;

    private IdpAsStandIn(Path usersFile, long accessTokenSeconds) throws IOException, GeneralSecurityException {
        for (String line : Files.readAllLines(usersFile, StandardCharsets.UTF_8)) {
            String[] user = line.split(",", 5);
            if (!line.isBlank() && !line.startsWith("#") && user.length >= 4) {
                users.put(user[0].trim(), new String[]{user[1].trim(), user[2].trim(), user[3].trim(),
                        user.length == 5 ? usersFile.resolveSibling(user[4].trim()).toString() : null});
            }
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        this.accessTokenSeconds = accessTokenSeconds;
    }

    /**
     * Serves on the loopback address; port 0 takes a free port, which getAddress() tells.
     */
    public static HttpServer start(int port, Path usersFile, long accessTokenSeconds) throws IOException, GeneralSecurityException {
        IdpAsStandIn standIn = new IdpAsStandIn(usersFile, accessTokenSeconds);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]),
                args.length > 2 ? Long.parseLong(args[2]) : 3600);
        System.out.println("IDP and AS stand-in on http://localhost:" + server.getAddress().getPort());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            if (path.startsWith(IDP)) {
                idp(exchange, method + " " + path.substring(IDP.length()), bearer);
            } else if (path.startsWith(AS)) {
                as(exchange, method + " " + path.substring(AS.length()), bearer);
            } else {
                send(exchange, 404, null);
            }
        }
    }

    private void idp(HttpExchange exchange, String call, String bearer) throws IOException {
        switch (call) {
            case "POST login" -> {
                String challenge = UUID.randomUUID().toString();
                challenges.put(challenge, read(exchange).getString("login-name"));
                send(exchange, 200, Json.createObjectBuilder().add("challenge-type", "PASSWORD")
                        .add("bearer", challenge).add("path", "login/password").build());
            }
            case "POST login/password" -> {
                String loginName = bearer == null ? null : challenges.get(bearer);
                String[] user = loginName == null ? null : users.get(loginName);
                if (user == null || !user[0].equals(read(exchange).getString("challenge", ""))) {
                    send(exchange, 401, null);
                    return;
                }
                challenges.remove(bearer);
                send(exchange, 200, Json.createObjectBuilder().add("challenge-type", "AUTHENTICATED")
                        .add("bearer", newSession(loginName)).add("path", "").build());
            }
            case "GET token" -> {
                String loginName = bearer == null ? null : sessions.get(bearer);
                if (loginName == null) {
                    send(exchange, 401, null);
                    return;
                }
                String[] user = users.get(loginName);
                Instant expires = Instant.now().plusSeconds(accessTokenSeconds);
                String accessToken = Jwts.builder()
                        .setIssuer("idp.vendor.example")
                        .setSubject(UUID.nameUUIDFromBytes(loginName.getBytes(StandardCharsets.UTF_8)).toString())
                        .setId(UUID.randomUUID().toString())
                        .claim("login-name", loginName)
                        .claim("user-first-name", user[1])
                        .claim("user-last-name", user[2])
                        .setExpiration(Date.from(expires))
                        .signWith(keys.getPrivate(), SignatureAlgorithm.RS256)
                        .compact();
                send(exchange, 200, Json.createObjectBuilder().add("bearer", accessToken)
                        .add("expires", expires.getEpochSecond()).build());
            }
            case "GET keys" -> send(exchange, 200, Json.createObjectBuilder().add("public-key",
                    "-----BEGIN PUBLIC KEY-----" + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())
                            + "-----END PUBLIC KEY-----").build());
            case "PUT login" -> {
                String loginName = bearer == null ? null : sessions.remove(bearer);
                if (loginName == null) {
                    send(exchange, 401, null);
                    return;
                }
                send(exchange, 200, Json.createObjectBuilder().add("bearer", newSession(loginName)).build());
            }
            case "DELETE login" -> {
                if (bearer != null) {
                    sessions.remove(bearer);
                }
                send(exchange, 204, null);
            }
            default -> send(exchange, 404, null);
        }
    }

    private void as(HttpExchange exchange, String call, String bearer) throws IOException {
        if (call.equals("GET users/me")) {
            try {
                Claims claims = Jwts.parserBuilder().requireIssuer("idp.vendor.example")
                        .setSigningKey(keys.getPublic()).build().parseClaimsJws(bearer).getBody();
                String[] user = users.get(claims.get("login-name", String.class));
                JsonObjectBuilder me = Json.createObjectBuilder().add("first-name", user[1]).add("last-name", user[2]);
                if (user[3] != null) {
                    BufferedImage picture = ImageIO.read(Path.of(user[3]).toFile());
                    for (int size : new int[]{24, 48, 64, 256}) {
                        me.add("avatar" + size, png(picture, size));
                    }
                }
                send(exchange, 200, me.build());
            } catch (JwtException | IllegalArgumentException | NullPointerException ex) {
                send(exchange, 401, null);
            }
        } else if (call.equals("GET keys") || call.startsWith("GET users/me/")) {
            // A licence server stand-in: no product or server ticket is ever granted.
            send(exchange, 403, null);
        } else {
            send(exchange, 404, null);
        }
    }

    private String newSession(String loginName) {
        String session = Jwts.builder()
                .setId(UUID.randomUUID().toString())
                .claim("authentication-state", Json.createObjectBuilder().add("loginName", loginName).build().toString())
                .signWith(keys.getPrivate(), SignatureAlgorithm.RS256)
                .compact();
        sessions.put(session, loginName);
        return session;
    }

    private static String png(BufferedImage picture, int size) throws IOException {
        BufferedImage scaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = scaled.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(picture, 0, 0, size, size, null);
        g2.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static JsonObject read(HttpExchange exchange) {
        return Json.createReader(exchange.getRequestBody()).readObject();
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
