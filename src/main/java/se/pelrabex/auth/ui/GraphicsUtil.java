package se.pelrabex.auth.ui;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

/**
 * Painting helpers shared by the avatar, the challenge panel and the submit button.
 */
public final class GraphicsUtil {

    private GraphicsUtil() {
    }

    public static void applyRenderingHints(Graphics2D g2) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    }

    /**
     * A translucent image of the given size, in the format the configuration draws fastest.
     */
    public static BufferedImage createCompatibleImage(GraphicsConfiguration configuration, int width, int height) {
        return configuration.createCompatibleImage(width, height, Transparency.TRANSLUCENT);
    }

    /**
     * An image of the given size with the transparency of image, which is translucent for the
     * ARGB images painted here.
     */
    public static BufferedImage createCompatibleImage(GraphicsConfiguration configuration, BufferedImage image, int width, int height) {
        return configuration.createCompatibleImage(width, height, image.getTransparency());
    }
}
