/*
 * Turns a user's profile data into round Swing avatar icons. For each supported size it uses
 * base64 image data cropped to a circle, or a teal disc with the user's initials when that size
 * has no data. icon(int) paints the chosen icon onto a transparent image. Below 256 pixels it
 * pairs that image with a 256-pixel rendering in a multi-resolution image, so high-density
 * displays get sharper pixels. The 256-pixel icon is built once and kept in icon256, and icon(int)
 * is synchronized because it may fill that shared field.
 */
package se.pelrabex.auth;

import jakarta.json.JsonObject;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import se.pelrabex.auth.ui.GraphicsUtil;

/**
 * Avatar of a user, either from base64 image data or drawn from the
 * user's initials.
 *
 */
public class AppsAvatar {

    /**
     * The names are read only when an initials icon has to be drawn.
     */
    private final String firstName;
    private final String lastName;
    /**
     * A null value means the profile has no picture at that size, which makes icon(int, String)
     * fall back to initials.
     */
    private final String img256Base64;
    private final String img64Base64;
    private final String img48Base64;
    private final String img24Base64;

    /**
     * Lazily built 256-pixel icon, reused as the high-resolution variant for every smaller size
     * requested later.
     */
    private Icon icon256;
    private Icon icon64;
    private Icon icon48;
    private Icon icon24;

    /**
     * first-name and last-name must be present as JSON strings, or jakarta's getString throws. The
     * four avatar keys are optional, and an absent key leaves its field null.
     */
    public AppsAvatar(JsonObject object) {
        this.firstName = object.getString("first-name");
        this.lastName = object.getString("last-name");
        this.img256Base64 = object.containsKey("avatar256")
                ? object.getString("avatar256")
                : null;
        this.img64Base64 = object.containsKey("avatar64")
                ? object.getString("avatar64")
                : null;
        this.img48Base64 = object.containsKey("avatar48")
                ? object.getString("avatar48")
                : null;
        this.img24Base64 = object.containsKey("avatar24")
                ? object.getString("avatar24")
                : null;
    }

    /**
     * Builds an avatar with no image data, so every size renders as initials.
     */
    public AppsAvatar(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.img256Base64 = null;
        this.img64Base64 = null;
        this.img48Base64 = null;
        this.img24Base64 = null;
    }

    /**
     * Supported sizes: 24, 48, 64, and 256.
     *
     * @param size
     * @return
     */
    public String base64(int size) {
        // Only the four listed sizes are accepted, and any other size throws. A supported size may
        // still return null when no data was supplied for it.
        switch (size) {
            case 24:
                return img24Base64;
            case 48:
                return img48Base64;
            case 64:
                return img64Base64;
            case 256:
                return img256Base64;
            default:
                throw new IllegalArgumentException("Invalid size: " + size);
        }
    }

    /**
     * Each call builds a new ImageIcon. An unsupported size throws from base64 before any drawing
     * happens.
     */
    public synchronized Icon icon(int size) {
        return new ImageIcon(image(size, base64(size)));
    }

    /**
     * Picks the drawing strategy by the presence of data alone. Data that later fails to decode
     * still yields a RoundAvatarIcon, which then paints nothing.
     */
    private Icon icon(int size, String base64) {
        if (base64 == null) {
            return new NoAvatarIcon(firstName, lastName, size);
        } else {
            return new RoundAvatarIcon(size, base64);
        }
    }

    /**
     * Returns a plain size×size image for 256, and a two-variant multi-resolution image for
     * smaller sizes.
     */
    private Image image(int size, String base64) {
        Icon normalIcon = icon(size, base64);

        // Paint the icon onto the BufferedImage normal size image
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        // The icon is painted at 0,0 onto a fresh transparent ARGB image of exactly the requested
        // size, so anything it draws past that square is clipped.
        Graphics2D g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        normalIcon.paintIcon(null, g2, 0, 0);
        g2.dispose();

        // Create a 256x256 variant for high-resolution displays.
        if (size < 256) {
            // Built on first need from the 256 data, or from initials when that data is absent,
            // then reused.
            if (icon256 == null) {
                icon256 = icon(256, img256Base64);
            }

            BufferedImage doubleImage = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
            g2 = doubleImage.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            icon256.paintIcon(null, g2, 0, 0);
            g2.dispose();

            // Swing picks the variant that best matches the display scale. For example, a 48 icon
            // at 200% scaling draws from the 256 image instead of upscaling the 48 one.
            return new BaseMultiResolutionImage(image, doubleImage);
        }

        return image;
    }

    /**
     * Icon for real picture data, decoded once in the constructor and cropped to a circle.
     */
    private static class RoundAvatarIcon implements Icon {

        private final int size;
        private final BufferedImage img;

        public RoundAvatarIcon(int size, String base64) {
            this.size = size;
            this.img = loadImage(base64);
        }

        /**
         * Draws the masked image at its own pixel size. size only sets the reported width and
         * height. A null img paints nothing and leaves the area transparent.
         */
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            if (img != null) {
                Graphics2D g2 = (Graphics2D) g.create();
                applyRenderingHints(g2);
                g2.drawImage(img, x, y, null);
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return size;
        }

        @Override
        public int getIconHeight() {
            return size;
        }

        /**
         * Decodes the base64 text, crops the picture to a centered square, and keeps only a
         * circular area of it.
         */
        private BufferedImage loadImage(String base64) {
            try {
                BufferedImage source = ImageIO.read(new ByteArrayInputStream(
                        Base64.getDecoder().decode(base64)));
                // ImageIO.read returns null when no installed reader recognizes the bytes, and the
                // avatar then stays blank.
                if (source == null) {
                    return null;
                }

                // The circle uses the shorter side, so a 300×200 picture gives a diameter of 200.
                int diameter = Math.min(source.getWidth(), source.getHeight());
                BufferedImage mask = new BufferedImage(source.getWidth(), source.getHeight(),
                        BufferedImage.TYPE_INT_ARGB);

                Graphics2D g2 = mask.createGraphics();
                applyRenderingHints(g2);
                g2.fillOval(0, 0, diameter - 1, diameter - 1);
                g2.dispose();

                BufferedImage masked = new BufferedImage(diameter, diameter,
                        BufferedImage.TYPE_INT_ARGB);
                g2 = masked.createGraphics();
                applyRenderingHints(g2);

                // Centers the source on the square canvas. For 300×200 this gives x = -50 and y =
                // 0, trimming 50 pixels from each side of the longer dimension.
                int x = (diameter - source.getWidth()) / 2;
                int y = (diameter - source.getHeight()) / 2;

                g2.drawImage(source, x, y, null);
                // DST_IN keeps canvas pixels only where the mask is opaque. Pixels outside the
                // oval drawn at 0,0 become transparent.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN));
                g2.drawImage(mask, 0, 0, null);
                g2.dispose();

                return masked;
            } catch (Exception ex) {
                // Malformed base64 makes the decoder throw IllegalArgumentException. This and any
                // other failure is logged, and null is returned.
                Logger.getLogger(getClass().getName()).log(
                        Level.WARNING, "Failed to load base64 avatar data.", ex);
            }

            return null;
        }

        private void applyRenderingHints(Graphics2D g2) {
            g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        }
    }

    /**
     * Icon using color #007981 and a default dimension of 24x24.
     */
    private static class NoAvatarIcon implements Icon {

        /**
         * Holds at most two upper-case characters, drawn in white on a filled circle.
         */
        private final String initials;
        private final int size;

        public NoAvatarIcon(String initials) {
            this(initials, 24);
        }

        public NoAvatarIcon(String initials, int size) {
            // Keeps the first two characters of the given string, so "j" becomes "J" and "jlk"
            // becomes "JL".
            this.initials = initials.substring(0, Math.min(2, initials.length())).toUpperCase();
            this.size = size;
        }

        public NoAvatarIcon(String firstName, String lastName) {
            this(firstName, lastName, 24);
        }

        /**
         * The constructor used by AppsAvatar. Both names must be non-null, since toInitials calls
         * isBlank on them.
         */
        public NoAvatarIcon(String firstName, String lastName, int size) {
            this.initials = toInitials(firstName, lastName).toUpperCase();
            this.size = size;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            GraphicsUtil.applyRenderingHints(g2);

            g2.setColor(new Color(0, 121, 129));
            // A rounded rectangle whose arc width and height equal its size is a full circle.
            Shape circle = new RoundRectangle2D.Double(x, y, size, size, size, size);
            g2.fill(circle);

            g2.setColor(Color.WHITE);
            g2.setFont(g2.getFont().deriveFont(Font.BOLD, getFontSize()));
            FontMetrics fm = g2.getFontMetrics();
            int stringWidth = fm.stringWidth(initials);
            // Centers the text horizontally by its measured width. It places the baseline at half
            // of height + ascent − descent, which centers the glyph box vertically.
            g2.drawString(initials, x + (getIconWidth() - stringWidth) / 2,
                    y + (getIconHeight() + fm.getAscent() - fm.getDescent()) / 2);
        }

        /**
         * Shows a 24-pixel icon with the initials JL in a 400×400 window built on the event
         * dispatch thread, so the drawing can be checked by eye.
         */
        public static void main(String[] args) {
            SwingUtilities.invokeLater(() -> {
                JFrame frame = new JFrame();
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.getContentPane().add(new JLabel(new NoAvatarIcon("JL", 24), JLabel.CENTER));
                frame.setSize(400, 400);
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            });
        }

        @Override
        public int getIconWidth() {
            return size;
        }

        @Override
        public int getIconHeight() {
            return size;
        }

        /**
         * Takes the first non-space character of each name and skips any blank name. " ada " and
         * "lovelace" give "aL" before the caller upper-cases it, while two blank names give an
         * empty string.
         */
        private String toInitials(String first, String last) {
            StringBuilder sb = new StringBuilder();

            if (!first.isBlank()) {
                sb.append(first.trim().charAt(0));
            }

            if (!last.isBlank()) {
                sb.append(last.trim().charAt(0));
            }

            return sb.toString();
        }

        private float getFontSize() {
            // Integer division comes first, so size 24 gives 11 and size 256 gives 127.
            return (size / 2) - 1;
        }
    }
}
