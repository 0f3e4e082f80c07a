/*
 * Shared background colour for the login frame and submit spinner.
 */
package se.pelrabex.auth.ui;

import java.awt.Color;

class Colors {
    public static final Color BACKGROUND = Color.decode("#265169");
}
