/*
 * An undecorated login window whose whole content area is one ChallengePanel. It forwards
 * login-listener registration and the unauthorized error display to that panel. Each constructor
 * builds the panel before calling initComponents, because initComponents adds the panel to the
 * layout; reversing the order would add null. The panel receives this::setLocation so it can
 * reposition the frame.
 */
package se.pelrabex.auth.ui;

import java.awt.Color;
import java.awt.HeadlessException;
import java.awt.Image;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JRootPane;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.auth.AuthenticationData;
import se.pelrabex.auth.Challenge;
import se.pelrabex.mt.ui.laf.UIColorScheme;

@SuppressWarnings("serial")
public class AuthFrame extends JFrame {
    private ChallengePanel challengePanel;

    public AuthFrame(String portalHost, String idpHost, BiFunction<Challenge, String, Challenge> challengeFunction, boolean enableSso, CompletableFuture<String> token) throws HeadlessException {
        super("2c8 Apps");
        // No authentication data is passed here; the six-argument constructor supplies it.
        challengePanel = new ChallengePanel(portalHost, idpHost, challengeFunction, this::setLocation, enableSso, token, null);
        initComponents();
        setIconImages(getApplicationImages());
    }

    public AuthFrame(String portalHost, String idpHost, BiFunction<Challenge, String, Challenge> challengeFunction, boolean enableSso, CompletableFuture<String> token, AuthenticationData authData) throws HeadlessException {
        super("2c8 Apps");
        challengePanel = new ChallengePanel(portalHost, idpHost, challengeFunction, this::setLocation, enableSso, token, authData);
        initComponents();
        setIconImages(getApplicationImages());
    }

    public void addLoginListener(BiConsumer<Challenge, Boolean> listener) {
        challengePanel.addLoginListener(listener);
    }

    public void removeLoginListener(BiConsumer<Challenge, Boolean> listener) {
        challengePanel.removeLoginListener(listener);
    }

    private void initComponents() {
        // Frame.setUndecorated throws IllegalComponentStateException once the frame is
        // displayable, so this must run before the frame is packed or shown.
        setUndecorated(true);
        getRootPane().setWindowDecorationStyle(JRootPane.NONE);
        // A fully transparent root pane background leaves the orange line border and the content
        // pane colour as the only visible frame chrome.
        getRootPane().setBackground(new Color(0,0,0,0));
        getContentPane().setBackground(Colors.BACKGROUND);
        getRootPane().setBorder(BorderFactory.createLineBorder(UIColorScheme.BRAND_ORANGE));

        //set panel
        MigLayout layout = new MigLayout("fill, ins 0", "[grow, fill]", "[grow, fill]");
        setLayout(layout);
        add(challengePanel, "cell 0 0");
    }

    private List<Image> getApplicationImages() {
        List<Image> icons = new ArrayList<>();

        // Loads ten icons, logo_0 to logo_9, so the platform can choose a suitable size from the
        // list passed to setIconImages.
        for (int i = 0; i <= 9; ++i) {
            icons.add(se.pelrabex.mt.tools.graphics.GraphicsUtil.getLoadedImage(getClass().getResource("/images/logo_" + i + ".png")));
        }

        return icons;
    }

    public void displayUnauthorizedErrorMessage() {
        challengePanel.displayUnauthorizedErrorMessage();
    }

}
