package se.pelrabex.mt.ui;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;

import se.pelrabex.auth.ui.CheckboxUIIcon;

public final class UISwingUtils {

    private UISwingUtils() {
    }

    /**
     * Sets the system or the cross-platform look and feel, with CheckboxUIIcon as every check
     * box's icon.
     */
    public static void initLAF(boolean systemLookAndFeel) {
        try {
            UIManager.setLookAndFeel(systemLookAndFeel
                    ? UIManager.getSystemLookAndFeelClassName()
                    : UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception ex) {
            Logger.getLogger(UISwingUtils.class.getName()).log(Level.WARNING, "Failed to set the look and feel", ex);
        }
        UIManager.put("CheckBox.icon", new CheckboxUIIcon());
    }
}
