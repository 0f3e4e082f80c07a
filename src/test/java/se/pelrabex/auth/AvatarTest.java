/*
 * Checks that a user with a picture gets an avatar that offers base64 data and paints that picture
 * clipped to a circle.
 */
package se.pelrabex.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class AvatarTest {

    @Test
    void showsTheUsersPictureFromTheAsCroppedToACircle() throws Exception {
        StandIn.start(3600);
        AppsAuth.login(null, StandIn.sessionToken("ola.nordmann@vendor.example", "hemlig"), false, null);

        AppsAvatar avatar = AppsAuth.getAvatar();
        assertNotNull(avatar.base64(48));
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        avatar.icon(48).paintIcon(null, image.createGraphics(), 0, 0);
        // stubs/ola.png: a blue square in the middle of an orange picture.
        assertEquals(new Color(0x20, 0x30, 0x80).getRGB(), image.getRGB(24, 24));
        // Pixel (1,1) lies about 32.5 pixels from the centre (24,24), outside the circle that fits
        // the 48x48 icon. Its alpha, the top byte of the ARGB value, must therefore be 0.
        assertEquals(0, image.getRGB(1, 1) >>> 24);
    }
}
