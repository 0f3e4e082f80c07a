/*
 * A panel that builds two actions and the widgets that use them. One is a back action whose label
 * is read from the Strings bundle under Login.back; the other is a web single sign-on action. It
 * also holds a title label. Only the back action gets the borderless link styling; the next button
 * is a plain JButton.
 */
package se.pelrabex.auth.ui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

final class SsoPanel extends JPanel {

    private final ResourceBundle langBundle;
    private final JComponent nextButton;
    private final JComponent prevButton;
    private final JLabel domainTitle;
    
    SsoPanel() {
        // ResourceBundle.getBundle throws MissingResourceException if no Strings bundle is found,
        // so constructing the panel fails.
        langBundle = ResourceBundle.getBundle("Strings");
        BackAction backAction = new BackAction(langBundle.getString("Login.back"));
        WebSsoAction webSsoAction = new WebSsoAction();
        domainTitle = new JLabel("test");
        nextButton = new JButton(webSsoAction);
        prevButton = createButton(backAction);
    }
    
    /**
     * Produces a text-only button with no fill, border or focus ring, and a hand cursor, so it
     * reads like a link.
     */
    private JComponent createButton(Action action) {
        JButton result = new JButton(action);
        result.setOpaque(false);
        result.setContentAreaFilled(false);
        result.setBorderPainted(false);
        result.setFocusPainted(false);
        result.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return result;
    }
    
    private class BackAction extends AbstractAction {

        public BackAction(String name) {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
        }
    }
    
    private class WebSsoAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
        }
    }
}
