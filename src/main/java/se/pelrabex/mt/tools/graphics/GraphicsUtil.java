/*
 * Loads an image from a URL with ImageIO and wraps read failures in an UncheckedIOException that
 * names the URL.
 */
package se.pelrabex.mt.tools.graphics;

import java.awt.Image;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;

import javax.imageio.ImageIO;

public final class GraphicsUtil {

    private GraphicsUtil() {
    }

    /**
     * Reads the image at url completely before returning it.
     */
    public static Image getLoadedImage(URL url) {
        try {
            // ImageIO.read returns null when no installed reader handles the data, so this method
            // can return null.
            return ImageIO.read(url);
        } catch (IOException ex) {
            throw new UncheckedIOException("Failed to load image " + url, ex);
        }
    }
}
