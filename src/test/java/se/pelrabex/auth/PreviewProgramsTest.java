/*
 * Runs three preview programs and checks what each produces: the printed environment, the painted
 * check marks and the avatar's turquoise circle.
 */
package se.pelrabex.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

import se.pelrabex.auth.ui.CheckboxUIIcon;

class PreviewProgramsTest {

    @Test
    void defaultEnvironmentPrintsTheComputerAndTheUser() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes every println reach the buffer before the buffer is read.
        System.setOut(new PrintStream(printed, true));
        try {
            DefaultEnvironment.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // A fresh instance is expected to report the same computer and user that main printed,
        // each followed by the platform line separator.
        DefaultEnvironment env = new DefaultEnvironment();
        assertEquals(env.getComputer() + System.lineSeparator() + env.getUsername() + System.lineSeparator(),
                printed.toString());
    }

    /**
     * Both checked boxes, the enabled and the disabled one, show a check mark.
     */
    @Test
    void checkboxPreviewPaintsTheCheckMarks() throws Exception {
        CheckboxUIIcon.main(new String[0]);
        Color background = UIManager.getColor("CheckBox.background");
        // Each checked box, enabled and disabled, is painted onto its own 12x14 image.
        for (boolean enabled : new boolean[]{true, false}) {
            JCheckBox box = Ui.find(JCheckBox.class, b -> b.isSelected() && b.isEnabled() == enabled);
            BufferedImage image = new BufferedImage(12, 14, BufferedImage.TYPE_INT_ARGB);
            SwingUtilities.invokeAndWait(() -> UIManager.getIcon("CheckBox.icon").paintIcon(box, image.createGraphics(), 0, 0));
            // Pixel (5,10) must differ from the check box background colour, which is how the test
            // sees that a mark is drawn there.
            assertNotEquals(background.getRGB(), image.getRGB(5, 10));
        }
    }

    @Test
    void avatarPreviewShowsTheInitialsCircle() throws Exception {
        // The nested class is loaded by its binary name with $. The array is cast to Object so
        // that invoke passes it as the single main argument instead of spreading it as varargs.
        Class.forName("se.pelrabex.auth.AppsAvatar$NoAvatarIcon").getMethod("main", String[].class)
                .invoke(null, (Object) new String[0]);
        JLabel label = Ui.find(JLabel.class, l -> l.getIcon() != null && l.getIcon().getIconWidth() == 24);
        BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
        SwingUtilities.invokeAndWait(() -> label.getIcon().paintIcon(label, image.createGraphics(), 0, 0));
        // Expects the same turquoise pixel at (12,2) as LoginTest's avatar.
        assertEquals(new Color(0, 121, 129).getRGB(), image.getRGB(12, 2));
    }
}
