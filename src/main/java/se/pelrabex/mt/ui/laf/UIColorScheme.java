package se.pelrabex.mt.ui.laf;

import java.awt.Color;

/**
 * The brand colours. PELRABEX_BACKGROUND is light: it is the text colour on the dark panel and on
 * the orange buttons.
 */
public final class UIColorScheme {

    public static final Color BRAND_ORANGE = Color.decode("#F28C28");
    public static final Color PELRABEX_BACKGROUND = Color.decode("#FFFFFF");
    public static final Color PELRABEX_TEXT_COLOR = Color.decode("#333333");
    public static final Color BRAND_TURQUOISE_MEDIUM_60 = Color.decode("#66AFB3");
    public static final Color BRAND_TURQUOISE_DARK = Color.decode("#007981");

    private UIColorScheme() {
    }
}
