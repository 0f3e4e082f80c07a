/*
 * Signs in with a ready session token and checks that no window appears and that the identity and
 * token are available. It also checks that a user with no picture gets the turquoise circle
 * avatar, that the access token is reused and later renewed, and that IDP and AS calls work.
 */
package se.pelrabex.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.JsonObject;

import java.awt.Color;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class LoginTest {

    @Test
    void signsInWithTheSessionTokenAndServesTheHostsCalls() throws Exception {
        StandIn.start(6);
        String session = StandIn.sessionToken("jane.doe@example.com", "secret");

        AppsAuth.login(null, session, false, null);

        assertTrue(Arrays.stream(Window.getWindows()).noneMatch(Window::isShowing));
        assertEquals("Jane", AppsAuth.getUserIdentity().getFirstName());
        assertEquals(session, AppsAuth.getIDPSessionToken());

        AppsAvatar avatar = AppsAuth.getAvatar();
        assertNull(avatar.base64(24));
        BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
        avatar.icon(24).paintIcon(null, image.createGraphics(), 0, 0);
        // 0,121,129 is UIColorScheme.BRAND_TURQUOISE_DARK (#007981). The pixel near the top centre
        // lies inside the circle.
        assertEquals(new Color(0, 121, 129).getRGB(), image.getRGB(12, 2));

        String access = AppsAuth.getIDPAccessToken();
        // A second call returns the same token rather than a new one.
        assertEquals(access, AppsAuth.getIDPAccessToken());
        Thread.sleep(3100);
        // After waiting 3.1 s, the test expects a different token.
        String renewed = AppsAuth.getIDPAccessToken();
        assertNotEquals(access, renewed);

        assertTrue(AppsAuth.getIDP().get(JsonObject.class, "keys").getString("public-key").startsWith("-----BEGIN"));
        // The renewed access token is passed to the AS call.
        assertEquals("Doe", AppsAuth.getAS().get(JsonObject.class, "users/me", renewed).getString("last-name"));
    }
}
