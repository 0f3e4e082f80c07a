package se.pelrabex.mt.ui.laf;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * An icon read from an image resource.
 */
@SuppressWarnings("serial")
public class HiDpiIcon extends ImageIcon {

    public HiDpiIcon(URL url) {
        super(url);
    }
}
