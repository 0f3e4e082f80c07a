/*
 * A custom-painted button that runs its Action when the mouse is released while the component is
 * enabled. Normally it draws a rounded rectangle over a blurred drop shadow, with the action name
 * centred. While loading it draws a rotating arc spinner driven by two UIAnimations: one turns the
 * arc through 360 degrees, the other grows or shrinks it between 0 and 270. setLoading starts and
 * stops both and resets the shared rotation, phase and arc fields. The shadow passes through
 * paintShape into an image, then applyShadow, generateShadow (which pads it) and generateBlur
 * (which tints and blurs it).
 */
package se.pelrabex.auth.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Action;
import javax.swing.JComponent;

import com.jhlabs.image.GaussianFilter;

import se.pelrabex.mt.ui.animation.UIAnimation;

@SuppressWarnings("serial")
public class SubmitButton extends JComponent {

    /**
     * Fill used behind the spinner when the button is disabled.
     */
    private static final Color PORTAL_GRAY = new Color(220, 222, 221);
    private static final int CORNER_ROUNDING = 5;
    private static final int SHADOW_SIZE = 3;
    /**
     * The shadow image is padded 3 px on each side and drawn at (-3, -1). The shape inside it
     * therefore lands at (0, 2): horizontally aligned and 2 px below the button.
     */
    private static final int SHADOW_OFFSET_X = -SHADOW_SIZE;
    private static final int SHADOW_OFFSET_Y = -SHADOW_SIZE + 2;

    /**
     * A single shape reused on every paint; paintShape resets its frame to the current size, so
     * the initial 10 by 10 does not matter.
     */
    private final RoundRectangle2D buttonShape = new RoundRectangle2D.Double(0, 0, 10, 10, CORNER_ROUNDING, CORNER_ROUNDING);

    private final String name;
    private boolean loading = false;
    private final UIAnimation rotateAnimation;
    private final UIAnimation degreesPaintedAnimation;
    private int rotation = 0;
    private int phase = 1;
    private int degreesPainted = 0;

    public SubmitButton(Action submitAction) {
        super();

        // The label is read once here, so later renames of the action are not shown. A null name
        // makes drawString throw during painting.
        name = (String) submitAction.getValue(Action.NAME);

        setOpaque(false);
        setBorder(null);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Only mouseReleased acts, with no check that the press started on this button. Keyboard
        // activation is not handled.
        MouseAdapter mouseAdapter = new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (isEnabled()) {
                    submitAction.actionPerformed(new ActionEvent(SubmitButton.this, ActionEvent.ACTION_PERFORMED, "submit"));
                }
            }
        };
        addMouseListener(mouseAdapter);
        addMouseMotionListener(mouseAdapter);

        rotateAnimation = new UIAnimation((progress, done) -> {
            rotation = progress;
            repaint();
        });

        // The phase advances on the first frame after a cycle reports done, not on the done frame
        // itself, so a sweep's final frame still paints with its own phase. Phase cycles from 0 to
        // 7.
        AtomicBoolean increasePhase = new AtomicBoolean(false);
        degreesPaintedAnimation = new UIAnimation((progress, done) -> {
            if (increasePhase.get()) {
                phase = (phase + 1) % 8;
                increasePhase.set(false);
            }
            if (done) {
                increasePhase.set(true);
            }
            degreesPainted = progress;
            repaint();
        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        int w = getWidth();
        int h = getHeight();

        Graphics2D g2 = (Graphics2D) g;
        GraphicsUtil.applyRenderingHints(g2);

        if (loading) {
            int radius = 12;
            int x = w / 2 - radius;
            int y = h / 2 - radius;
            int cx = x + radius;
            int cy = y + radius;
            float circumference = 2 * (float) Math.PI * radius;

            // Maps phase pairs to quarter-turn offsets: phases 1 and 2 give 1, 3 and 4 give 2, 5
            // and 6 give 3, and 7 and 0 give 0. A grow sweep and the following shrink sweep
            // therefore share one start angle.
            int actualPhase = ((phase + 1) / 2) % 4;
            float[] dashes;
            float dashStart;
            if (isEnabled()) {
                paintShape(g2, w, h, getBackground());
            } else {
                paintShape(g2, w, h, PORTAL_GRAY);
            }

            AffineTransform tx = AffineTransform.getRotateInstance(Math.toRadians(rotation), cx, cy);
            g2.transform(tx);

            // Even phases mirror the circle vertically and shrink the arc from 270 degrees to 0;
            // odd phases grow it from 0 to 270. For example, with radius 12 the circumference is
            // about 75.4, so in phase 1 with degreesPainted 90 the arc is about 18.85 long and
            // starts about 18.85 along the circle.
            if ((phase % 2) == 0) {
                g2.translate(cx, cy);
                g2.scale(1, -1);
                g2.translate(-cx, -cy);
                float arcLength = (270 - degreesPainted) / 360f * circumference;
                dashes = new float[]{arcLength, circumference - arcLength};
                dashStart = ((270 - 90 * actualPhase) / 360f) * circumference;
            } else {
                float arcLength = (degreesPainted) / 360f * circumference;
                dashes = new float[]{arcLength, circumference - arcLength};
                dashStart = ((90 * actualPhase) / 360f) * circumference;
            }

            // The dash and the gap sum to the circumference, so exactly one arc segment appears on
            // the circle.
            g2.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10f, dashes, dashStart));
            g2.setPaint(Colors.BACKGROUND);

            Ellipse2D circle = new Ellipse2D.Double(x, y, radius * 2, radius * 2);
            g2.draw(circle);
        } else {
            // Shadow
            Rectangle clip = g2.getClipBounds();
            // Enlarges the clip by the shadow padding, 3 px left and 1 px up, so the offset shadow
            // is not cut off at the component's own bounds.
            g2.setClip(clip.x + SHADOW_OFFSET_X, clip.y + SHADOW_OFFSET_Y, clip.width + 2 * SHADOW_SIZE, clip.height + 2 * SHADOW_SIZE);
            // Create buffered image with transparency
            BufferedImage componentImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D imgG2 = componentImg.createGraphics();
            // Paint the shape into the image
            paintShape(imgG2, w, h, getBackground());
            imgG2.dispose();
            //apply shadow
            BufferedImage img = applyShadow(componentImg, getGraphicsConfiguration());
            //paint image
            g2.drawImage(img, SHADOW_OFFSET_X, SHADOW_OFFSET_Y, this);

            // Background Fill
            paintShape(g2, w, h, getBackground());

            // Text
            int strW = g2.getFontMetrics().stringWidth(name);
            int strH = g2.getFontMetrics().getHeight();
            int strX = (w - strW) / 2;
            int strY = (h - strH) / 2 + g2.getFontMetrics().getMaxAscent();
            g2.setColor(getForeground());
            g2.drawString(name, strX, strY);
        }
    }

    /**
     * All animation state is reset on both start and stop, so a new loading run always begins in
     * phase 1 with no arc.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        rotation = 0;
        degreesPainted = 0;
        phase = 1;
        if (loading) {
            // Passes a duration of 2333 per full turn and 666 per arc sweep, both repeating until
            // cancelled.
            rotateAnimation.loop(0, 360, 2333, UIAnimation.LINEAR);
            degreesPaintedAnimation.loop(0, 270, 666, UIAnimation.CUBIC_IN_OUT);
        } else {
            rotateAnimation.cancel();
            degreesPaintedAnimation.cancel();
        }
    }

    private void paintShape(Graphics2D g2, int width, int height, Paint color) {
        buttonShape.setFrame(0, 0, width, height);
        g2.setPaint(color);
        g2.fill(buttonShape);
    }

    private BufferedImage applyShadow(BufferedImage source, GraphicsConfiguration configuration) {
        // 2 * SHADOW_SIZE extra leaves SHADOW_SIZE px per side for the blur to spread. The result
        // holds only the shadow.
        BufferedImage result = GraphicsUtil.createCompatibleImage(configuration, source, source.getWidth() + 2 * SHADOW_SIZE, source.getHeight() + 2 * SHADOW_SIZE);
        // The padded shadow is copied unchanged onto a target built by the overload that also
        // takes the source image.
        Graphics2D g2d = result.createGraphics();
        g2d.drawImage(generateShadow(source, configuration), 0, 0, null);
        g2d.dispose();
        return result;
    }

    private BufferedImage generateShadow(BufferedImage source, GraphicsConfiguration configuration) {
        int width = source.getWidth() + 2 * SHADOW_SIZE;
        int height = source.getHeight() + 2 * SHADOW_SIZE;
        BufferedImage imgMask = GraphicsUtil.createCompatibleImage(configuration, width, height);
        Graphics2D g2 = imgMask.createGraphics();
        GraphicsUtil.applyRenderingHints(g2);
        // Centres the source in the padded mask: SHADOW_SIZE px on each side.
        int x = Math.round((width - source.getWidth()) / 2f);
        int y = Math.round((height - source.getHeight()) / 2f);
        g2.drawImage(source, x, y, null);
        g2.dispose();
        return generateBlur(imgMask, configuration);
    }

    private BufferedImage generateBlur(BufferedImage imgSource, GraphicsConfiguration configuration) {
        GaussianFilter filter = new GaussianFilter(SHADOW_SIZE * 2);
        int imgWidth = imgSource.getWidth();
        int imgHeight = imgSource.getHeight();
        BufferedImage imgBlur = GraphicsUtil.createCompatibleImage(configuration, imgWidth, imgHeight);
        Graphics2D g2 = imgBlur.createGraphics();
        GraphicsUtil.applyRenderingHints(g2);
        g2.drawImage(imgSource, 0, 0, null);
        // SRC_ATOP keeps each pixel's existing alpha and lays 20% black only over the shape's own
        // pixels. The transparent padding stays empty until the blur spreads into it.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.2f));
        g2.setColor(Color.BLACK);
        g2.fillRect(0, 0, imgSource.getWidth(), imgSource.getHeight());
        g2.dispose();
        // A Gaussian radius of 6, twice SHADOW_SIZE, softens the darkened shape into the padding;
        // passing null lets the filter allocate the output image.
        return filter.filter(imgBlur, null);
    }

}
