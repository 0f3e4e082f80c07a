/*
 * Paints a 12 by 12 checkbox icon with Java2D. It fills a rounded background and adds a turquoise
 * outline on rollover. When the box is selected or being pressed, it draws a two-segment check
 * mark whose colour depends on the pressed and enabled state. main opens a small demo frame with
 * checked, unchecked and disabled boxes under the look and feel set by initLAF.
 */
package se.pelrabex.auth.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.Serializable;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.UIResource;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class CheckboxUIIcon implements Icon, UIResource, Serializable {
    private final static int ARC = 2;

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Shifts the whole icon down one pixel relative to the position the caller asked for.
        y++;
        // The cast requires the icon to be installed only on AbstractButton subclasses; any other
        // component throws ClassCastException.
        AbstractButton b = (AbstractButton) c;
        ButtonModel model = b.getModel();
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
        int iconWidth = getIconWidth();
        int iconHeight = getIconHeight();
        // The icon renders as pressed either during a real press that is still armed or when the
        // renderArmed client property is Boolean.TRUE.
        boolean down = (model.isPressed() && model.isArmed()) || Boolean.TRUE.equals(b.getClientProperty("renderArmed"));
        Color background = UIManager.getColor("CheckBox.background");
        if (!model.isRollover()) {
            g2.setColor(background);
            g2.fillRoundRect(x, y, iconWidth, iconHeight, ARC, ARC);
        } else {
            g2.setColor(background);
            g2.fillRoundRect(x, y, iconWidth, iconHeight, ARC, ARC);
            g2.setColor(UIColorScheme.BRAND_TURQUOISE_MEDIUM_60);
            // The outline is drawn at width and height minus one so the 1-pixel stroke stays
            // inside the 12 by 12 area, from 0 to 11.
            g2.drawRect(x, y, iconWidth - 1, iconHeight - 1);
        }
        // A pressed but unselected box already shows the check, in the rollover turquoise, as a
        // preview of the click.
        if (model.isSelected() || down) {
            if (down) {
                g2.setColor(UIColorScheme.BRAND_TURQUOISE_MEDIUM_60);
            } else if (model.isEnabled()) {
                g2.setColor(UIColorScheme.BRAND_TURQUOISE_DARK);
            } else {
                g2.setColor(UIManager.getColor("CheckBox.disabledText"));
            }
            g2.setStroke(new BasicStroke(1));
            // The check runs from (2,6) to (5,9) to (9,3) relative to the shifted origin, staying
            // inside the 12-pixel square.
            g2.drawLine(x + 2, y + 6, x + 5, y + 9);
            g2.drawLine(x + 5, y + 9, x + 9, y + 3);
        }
    }

    @Override
    public int getIconWidth() {
        return 12;
    }

    @Override
    public int getIconHeight() {
        return 12;
    }

    /**
     * Shows four boxes: unchecked, checked, disabled unchecked and disabled checked.
     */
    public static void main(String[] args) {
        UISwingUtils.initLAF(false);
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame();
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.getContentPane().setLayout(new VerticalLayout());
            JCheckBox cb = new JCheckBox("Testing");
            frame.getContentPane().add(cb);
            cb = new JCheckBox("Testing", true);
            frame.getContentPane().add(cb);
            cb = new JCheckBox("Testing");
            cb.setEnabled(false);
            frame.getContentPane().add(cb);
            cb = new JCheckBox("Testing", true);
            cb.setEnabled(false);
            frame.getContentPane().add(cb);
            UIManager.getIcon("RadioButton.icon");
            frame.setSize(800, 600);
            frame.setVisible(true);
        });
    }
}
