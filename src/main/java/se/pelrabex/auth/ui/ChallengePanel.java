/*
 * A Swing login panel that leads the user through a sequence of challenges: first an identifier,
 * then the steps the server returns, or a single sign-on flow by domain or by email that finishes
 * in the browser. setModel is the central switch. It moves buttons, checkboxes and labels in and
 * out of fixed MigLayout cells, rebinds the Enter key's "submitLogin" action to the step's primary
 * action, and on an AUTHENTICATED challenge notifies the login listeners. SubmitAction passes the
 * field's text through challengeFunction in a SwingWorker and feeds the returned challenge back
 * into setModel. SsoAction opens the browser and then blocks on a cancellable wrapper around the
 * token future passed to the constructor.
 */
package se.pelrabex.auth.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.plaf.basic.BasicCheckBoxUI;
import javax.swing.plaf.metal.MetalButtonUI;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.auth.AuthenticationData;
import se.pelrabex.auth.AuthenticationData.AuthenticationType;
import se.pelrabex.auth.CertificatePinner;
import se.pelrabex.auth.Challenge;
import se.pelrabex.auth.ChallengeType;
import se.pelrabex.certificates.exception.PinException;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

import static se.pelrabex.auth.ChallengeType.AUTHENTICATED;
import static se.pelrabex.auth.ChallengeType.SSO_DOMAIN;
import static se.pelrabex.auth.ChallengeType.SSO_EMAIL;
import static se.pelrabex.mt.ui.laf.UIColorScheme.BRAND_ORANGE;
import static se.pelrabex.mt.ui.laf.UIColorScheme.PELRABEX_BACKGROUND;
import static se.pelrabex.mt.ui.laf.UIColorScheme.PELRABEX_TEXT_COLOR;

/**
 * A panel that can be used to interact with challenges, for instance when
 * logging a user in
 */
final class ChallengePanel extends JPanel {

    private static final Font FONT = new Font("SansSerif", Font.PLAIN, 14);
    /**
     * Custom-scheme address sent, URL-encoded, as the returnurl parameter of both SSO browser
     * URLs.
     */
    private static final String _2C8_APPS_URL_HANDLER = "apps2c8://authenticated";

    /**
     * Arc width and height of the rounded background painted behind the challenge field.
     */
    private static final int CORNER_ROUNDING = 5;

    private final String portalHost;
    private final String idpHost;

    private final ResourceBundle langBundle;

    private final JLabel challengeLabel;
    private final JPasswordField challengeField;
    private final JCheckBox rememberMe = new JCheckBox();
    private final JCheckBox rememberMeSSODomain;
    private final JCheckBox rememberMeSSOEmail;
    private final JLabel forgotPassword;
    private final SubmitButton nextButton;
    private final SubmitButton ssoDomainButton;
    private final SubmitButton ssoEmailButton;
    private final JComponent prevButton;
    private final JComponent backToDomainButton;
    private final JComponent interruptButton;
    private final JLabel errorMessage;
    private final JPanel newAccountPanel;

    private final BiFunction<Challenge, String, Challenge> challengeFunction;
    /**
     * Called only from setModel, when a challenge of type AUTHENTICATED arrives; the Boolean is
     * true if any of the three remember-me boxes is ticked.
     */
    private final List<BiConsumer<Challenge, Boolean>> listeners;

    private final SubmitAction submitAction;
    private final SsoAction ssoDomainAction;
    private final SsoAction ssoEmailAction;

    /**
     * Receives the new screen location computed while the panel is dragged; the panel never moves
     * its window itself.
     */
    private final Consumer<Point> locationSetter;

    private final JLabel ssoLogin;
    private final JButton ssoEmailLogin;
    private final boolean ssoEnabled;

    /**
     * Set from the first step's input inside the submit worker; written back into the field
     * whenever setModel returns to the first step, and used in the forgot-password URL. It stays
     * null until the first submit.
     */
    private String enteredEmail;
    /**
     * Null means the first step, where the user types an identifier; otherwise the current server
     * or SSO step.
     */
    private Challenge model;
    /**
     * tokenFuture is the future supplied by the caller; future is a wrapper that blocks on it in
     * the common pool. InterruptAction can cancel and replace the wrapper without touching
     * tokenFuture, so a later wrapper can still receive the same token.
     */
    private CompletableFuture<String> tokenFuture;
    private CompletableFuture<String> future;

    ChallengePanel(
            String portalHost,
            String idpHost,
            BiFunction<Challenge, String, Challenge> challengeFunction,
            Consumer<Point> locationSetter,
            boolean enableSso,
            CompletableFuture<String> token,
            AuthenticationData authData) {
        // rememberMe is created at its declaration, so only its UI is replaced here; the two SSO
        // boxes are created and styled the same way.
        rememberMe.setUI(new CheckBoxUI());

        rememberMeSSODomain = new JCheckBox();
        rememberMeSSODomain.setUI(new CheckBoxUI());
        rememberMeSSOEmail = new JCheckBox();
        rememberMeSSOEmail.setUI(new CheckBoxUI());

        tokenFuture = token;
        // The wrapper starts waiting right away, so an SSO attempt only has to call get on it.
        future = CompletableFuture.supplyAsync(retrieveTokenSupplier());

        this.portalHost = portalHost;
        this.idpHost = idpHost;
        langBundle = ResourceBundle.getBundle("Strings");
        // Paints a rounded rectangle in the background color and then the normal text. Because
        // initComponents makes the field non-opaque, the default rectangular fill is skipped and
        // the corners stay rounded.
        challengeField = new JPasswordField() {
            @Override
            protected void paintComponent(Graphics g) {
                int w = getWidth();
                int h = getHeight();

                RoundRectangle2D rr = new RoundRectangle2D.Double(
                        0, 0, w, h, CORNER_ROUNDING, CORNER_ROUNDING);

                Graphics2D g2 = (Graphics2D) g;
                GraphicsUtil.applyRenderingHints(g2);

                g2.setPaint(getBackground());
                g2.fill(rr);

                super.paintComponent(g);
            }
        };
        ssoEnabled = enableSso;
        submitAction = new SubmitAction(langBundle.getString("Login.login"));
        ssoDomainAction = new SsoAction(langBundle.getString("Login.login"), true);
        ssoEmailAction = new SsoAction(langBundle.getString("Login.login"), false);
        BackAction backAction = new BackAction(langBundle.getString("Login.back"));
        BackToDomainAction backToDomainAction = new BackToDomainAction(langBundle.getString("Login.back"));
        InterruptAction interruptAction = new InterruptAction(langBundle.getString("Login.interrupt"));
        challengeLabel = new JLabel();
        forgotPassword = new JLabel(langBundle.getString("Challenge.forgotPassword"));
        nextButton = new SubmitButton(submitAction);
        ssoDomainButton = new SubmitButton(ssoDomainAction);
        ssoEmailButton = new SubmitButton(ssoEmailAction);
        prevButton = createButton(backAction);
        backToDomainButton = createButton(backToDomainAction);
        interruptButton = createButton(interruptAction);
        newAccountPanel = new JPanel();
        this.challengeFunction = challengeFunction;
        errorMessage = new JLabel();
        listeners = new ArrayList<>();
        this.locationSetter = locationSetter;
        ssoLogin = new JLabel();
        ssoEmailLogin = (JButton)createButton(
                new AbstractAction(langBundle.getString("Login.sso.email")) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        setModel(new Challenge(SSO_EMAIL, null, null, null), true);
                    }

                }
        );

        // Must run before any setModel call, because setModel adds and removes components in the
        // layout and the Enter binding that initComponents sets up.
        initComponents();

        if (authData == null) {
            setModel(null, false);
        } else {
            // A NUL echo character shows the text in clear. The SSO branches of setModel never
            // change it, so a stored domain or email stays readable.
            challengeField.setEchoChar('\0');

            String data = authData.getData();

            // Reopens the step that produced the stored data. A type matching none of the three
            // branches leaves the layout as initComponents built it.
            if (authData.getType().equals(AuthenticationType.NORMAL)) {
                setModel(null, true);
            } else if (authData.getType().equals(AuthenticationType.SSO_DOMAIN)) {
                setModel(new Challenge(SSO_DOMAIN, null, null, null), true);
            } else if (authData.getType().equals(AuthenticationType.SSO_EMAIL)) {
                setModel(new Challenge(SSO_EMAIL, null, null, null), true);
            }

            // Written after setModel, because setModel clears the field (it sets an empty string,
            // or the still-null enteredEmail on the first step).
            challengeField.setText(data);
            challengeField.setCaretPosition(data.length());
            // This must follow initComponents, because setRememberMeSettings resets every
            // remember-me box to unselected. The box ticked is the one the stored step shows.
            (authData.getType() == AuthenticationType.SSO_DOMAIN ? rememberMeSSODomain
                    : authData.getType() == AuthenticationType.SSO_EMAIL ? rememberMeSSOEmail : rememberMe)
                    .setSelected(authData.getRememberMe());
        }
    }

    /**
     * Rethrows the checked exceptions of get as an unchecked one, so the wrapper completes
     * exceptionally instead of needing a checked throws clause.
     */
    private Supplier<String> retrieveTokenSupplier() {
        return () -> {
          try {
              return tokenFuture.get();
          } catch (InterruptedException | ExecutionException e) {
              throw new RuntimeException(e);
          }
        };
    }

    /**
     * Fills the whole panel with one solid color and does not call super, so nothing else is
     * painted behind the children.
     */
    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;
        g2.setColor(Colors.BACKGROUND);
        g2.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Add listener that will get called on successful login
     *
     * @param listener listen for login
     */
    void addLoginListener(BiConsumer<Challenge, Boolean> listener) {
        listeners.add(listener);
    }

    /**
     * Remove listener that listens for successful login events
     *
     * @param listener stop listen for login
     */
    void removeLoginListener(BiConsumer<Challenge, Boolean> listener) {
        listeners.remove(listener);
    }

    /**
     * Only the null branch reads isUnauthorized. It puts the error label in row 5, directly under
     * the buttons, when true, and in the last row (8) otherwise. Example:
     * displayUnauthorizedErrorMessage passes true, so the message appears right below the login
     * button.
     */
    private void setModel(Challenge model, boolean isUnauthorized) {
        this.model = model;
        if (model == null) {
            // Each branch binds "submitLogin" to the action of the primary button it shows, so
            // Enter always triggers the visible step.
            getActionMap().put("submitLogin", submitAction);

            remove(prevButton);
            remove(nextButton);
            remove(ssoDomainButton);
            remove(ssoEmailButton);
            remove(ssoEmailLogin);
            remove(rememberMeSSODomain);
            remove(rememberMeSSOEmail);
            // On the first step the submit button fills cell 0 4 alone; later steps put two
            // 125-pixel buttons side by side in the same cell.
            add(nextButton, "cell 0 4, h 36!");
            challengeField.setEchoChar('\0');
            challengeLabel.setText(langBundle.getString("Login.title"));
            remove(forgotPassword);
            add(rememberMe, "cell 0 3");
            if (ssoEnabled) {
                add(ssoLogin, "cell 0 7");
            }
            newAccountPanel.setVisible(true);
            // Adding the label again moves it to the chosen row, because a component that is
            // already in this container is taken out before it is re-added.
            add(errorMessage,"cell 0 " + (isUnauthorized ? 5 : 8));
        } else if (model.getType() == ChallengeType.SSO_DOMAIN) {
            getActionMap().put("submitLogin", ssoDomainAction);

            remove(nextButton);
            remove(prevButton);
            remove(ssoLogin);
            remove(rememberMe);
            remove(rememberMeSSOEmail);
            remove(backToDomainButton);
            remove(ssoEmailButton);
            add(ssoDomainButton, "cell 0 4, h 36!, w 125!");
            add(prevButton, "cell 0 4, h 36!, w 125!");
            add(ssoEmailLogin, "cell 0 7");

            add(rememberMeSSODomain, "cell 0 3");

            challengeLabel.setText(model.getType().getTitle());
            newAccountPanel.setVisible(false);
            challengeField.putClientProperty(
                    "placeholder", " " + model.getType().getTitle());
            errorMessage.setVisible(true);
        } else if (model.getType() == ChallengeType.SSO_EMAIL) {
            getActionMap().put("submitLogin", ssoEmailAction);

            remove(nextButton);
            remove(prevButton);
            remove(ssoDomainButton);
            remove(ssoEmailLogin);
            remove(rememberMe);
            remove(rememberMeSSODomain);
            add(ssoEmailButton, "cell 0 4, h 36!, w 125!");
            add(backToDomainButton, "cell 0 4, h 36!, w 125!");

            add(rememberMeSSOEmail, "cell 0 3");

            challengeLabel.setText(model.getType().getTitle());
            newAccountPanel.setVisible(false);
            challengeField.putClientProperty(
                    "placeholder", " " + model.getType().getTitle());
            errorMessage.setVisible(true);
        } else if (model.getType() != ChallengeType.AUTHENTICATED) {
            getActionMap().put("submitLogin", submitAction);

            remove(nextButton);
            remove(prevButton);
            remove(ssoLogin);
            challengeField.setEchoChar('\u2022');
            add(nextButton, "cell 0 4, h 36!, w 125!");
            add(prevButton, "cell 0 4, h 36!, w 125!");
            challengeLabel.setText(model.getType().getTitle());
            remove(rememberMeSSODomain);
            remove(rememberMeSSOEmail);
            remove(rememberMe);
            // Only the password step shows the forgot-password link, in row 3 where the
            // remember-me box sat on the first step.
            if (model.getType() == ChallengeType.PASSWORD) {
                add(forgotPassword, "cell 0 3");
                revalidate();
            }
            newAccountPanel.setVisible(false);
            challengeField.putClientProperty(
                    "placeholder", " " + model.getType().getTitle());
            errorMessage.setVisible(true);
        } else {
            // AUTHENTICATED leaves the layout unchanged and only notifies listeners. The flag is
            // the OR of all three boxes, because only the box of the current flow can have been
            // ticked.
            for (BiConsumer<Challenge, Boolean> listener : listeners) {
                listener.accept(model,
                        rememberMe.isSelected() || rememberMeSSODomain.isSelected() || rememberMeSSOEmail.isSelected());
            }
        }

        revalidate();
        repaint();

        // Going back to the first step restores the typed email; any other step starts empty.
        // Before any submit, enteredEmail is null and the field is cleared.
        challengeField.setText(model == null ? enteredEmail : "");
        challengeField.requestFocusInWindow();
        challengeField.repaint();
    }

    private void initComponents() {
        // The binding reacts when Enter is released, and because it uses WHEN_IN_FOCUSED_WINDOW it
        // fires whichever child has focus.
        getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), "submitLogin");

        JLabel exit = new JLabel(
                new HiDpiIcon(getClass().getResource("/images/close_white.png")));
        exit.setHorizontalAlignment(SwingConstants.RIGHT);
        exit.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        exit.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1) {
                    // The close icon ends the whole JVM, not only this window.
                    System.exit(0);
                }
            }
        });

        JPanel header = new JPanel();
        MigLayout headerLayout = new MigLayout("inset 5 5 5 5, fillx", "[right]");
        header.setOpaque(false);
        header.setLayout(headerLayout);

        header.add(exit, "align right");

        JLabel logo = new JLabel(getLogo());

        font(challengeLabel);
        bold(challengeLabel);
        challengeLabel.setForeground(PELRABEX_BACKGROUND);
        font(challengeField);
        challengeField.setOpaque(false);
        challengeField.setDisabledTextColor(Color.decode("#F0F0F0"));
        challengeField.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setRememberMeSettings(rememberMe);
        setRememberMeSettings(rememberMeSSODomain);
        setRememberMeSettings(rememberMeSSOEmail);
        forgotPassword.setForeground(BRAND_ORANGE);
        forgotPassword.setText("<html><u><b>"
                + langBundle.getString("Challenge.forgotPassword")
                + "</b></u></html>");
        forgotPassword.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        forgotPassword.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1) {
                    openForgotPasswordInBrowser();
                }
            }
        });
        forgotPassword.setHorizontalAlignment(SwingConstants.LEFT);
        font(forgotPassword);
        font(nextButton);
        bold(nextButton);
        nextButton.setForeground(PELRABEX_BACKGROUND);
        nextButton.setBackground(BRAND_ORANGE);
        font(ssoDomainButton);
        bold(ssoDomainButton);
        ssoDomainButton.setForeground(PELRABEX_BACKGROUND);
        ssoDomainButton.setBackground(BRAND_ORANGE);
        font(ssoEmailButton);
        bold(ssoEmailButton);
        ssoEmailLogin.setUI(new MetalButtonUI() {
            @Override
            protected Color getDisabledTextColor() {
                return Color.decode("#F0F0F0");
            }
        });
        ssoEmailButton.setForeground(PELRABEX_BACKGROUND);
        ssoEmailButton.setBackground(BRAND_ORANGE);
        font(prevButton);
        bold(prevButton);
        prevButton.setForeground(PELRABEX_BACKGROUND);
        font(interruptButton);
        bold(interruptButton);
        interruptButton.setForeground(PELRABEX_BACKGROUND);
        font(backToDomainButton);
        bold(backToDomainButton);
        backToDomainButton.setForeground(PELRABEX_BACKGROUND);
        newAccountPanel.setOpaque(false);
        newAccountPanel.setLayout(new MigLayout("ins 0 0 0 0"));
        JLabel noAccount = new JLabel();
        noAccount.setForeground(PELRABEX_BACKGROUND);
        noAccount.setText(langBundle.getString("Login.noAccount"));
        font(noAccount);
        bold(noAccount);
        newAccountPanel.add(noAccount);
        JLabel createAccount = new JLabel();
        createAccount.setForeground(BRAND_ORANGE);
        createAccount.setText("<html><u><b>"
                + langBundle.getString("Login.createAccount")
                + "</b></u></html>");
        createAccount.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        createAccount.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1) {
                    openAccountCreationInBrowser();
                }
            }
        });
        font(createAccount);
        newAccountPanel.add(createAccount);

        ssoLogin.setForeground(BRAND_ORANGE);
        ssoLogin.setHorizontalAlignment(SwingConstants.CENTER);
        ssoLogin.setText("<html>" + langBundle.getString("Login.sso") + "</html>");
        ssoLogin.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        ssoLogin.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1) {
                    setModel(new Challenge(SSO_DOMAIN, null, null, null), true);
                }
            }
        });
        font(ssoLogin);
        ssoEmailLogin.setForeground(BRAND_ORANGE);
        ssoEmailLogin.setBorder(null);
        font(ssoEmailLogin);

        font(errorMessage);
        bold(errorMessage);
        errorMessage.setText(" ");
        errorMessage.setHorizontalAlignment(SwingConstants.CENTER);
        errorMessage.setForeground(BRAND_ORANGE);

        // One column at least 250 wide. The rows are: 0 logo, 1 title, 2 field, 3 remember-me or
        // forgot link, 4 buttons, 5 error, 6 new-account panel, 7 SSO links, 8 alternative error
        // row (min 32). There is a 42 px gap after the logo and a 10 px gap before the buttons.
        MigLayout layout = new MigLayout("fill, ins 0 38 25 38", "[fill, 250::]",
                "[]42[][][]10[][][][][32::, align top]");
        setLayout(layout);

        add(header, "dock north");
        add(logo, "cell 0 0, align center");
        add(challengeLabel, "cell 0 1");
        add(challengeField, "cell 0 2, h 36!");
        add(nextButton, "cell 0 4, h 36!");
        add(errorMessage, "cell 0 5");
        // With hidemode 3 the panel takes no space while setModel keeps it invisible.
        add(newAccountPanel, "cell 0 6, hidemode 3");

        // pressedAt is stored in panel coordinates, and each drag adds the pointer's offset to the
        // parent's screen position. Example: pressed at (10,10), dragged to (30,25), parent at
        // (100,200), gives (120,215).
        MouseAdapter locationAdapter = new MouseAdapter() {
            private Point pressedAt = new Point(0,0);

            @Override
            public void mousePressed(MouseEvent e) {
                pressedAt = e.getPoint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                Point currentLocation = getParent().getLocationOnScreen();
                final Point newLocation = new Point(
                        currentLocation.x + (e.getPoint().x - pressedAt.x),
                        currentLocation.y + (e.getPoint().y - pressedAt.y));

                locationSetter.accept(newLocation);
            }
        };

        addMouseListener(locationAdapter);
        addMouseMotionListener(locationAdapter);
    }

    /**
     * The parameter shadows the field of the same name. The box is reset to unselected, which is
     * why the constructor sets the stored remember-me value only after initComponents.
     */
    private void setRememberMeSettings(JCheckBox rememberMe) {
        font(rememberMe);

        rememberMe.setBorder(null);
        rememberMe.setContentAreaFilled(false);
        rememberMe.setBorderPaintedFlat(false);
        rememberMe.setBorderPainted(false);
        rememberMe.setFocusPainted(false);
        rememberMe.setForeground(PELRABEX_BACKGROUND);
        rememberMe.setText(langBundle.getString("Login.rememberMe"));
        rememberMe.setFont(rememberMe.getFont().deriveFont(Font.BOLD));
        rememberMe.setSelected(false);
        rememberMe.setHorizontalAlignment(SwingConstants.LEFT);
        rememberMe.setOpaque(false);
    }

    /**
     * Picks the logo from the prefix of the se.pelrabex.idpHost system property; when it is unset,
     * blank or matches no prefix, the default logo is used.
     */
    private Icon getLogo() {
        String resource = "/images/logo.png";
        String customIdp = System.getProperty("se.pelrabex.idpHost");
        if (customIdp != null && !customIdp.isBlank()) {
            if (customIdp.startsWith("https://idp.stage.vendor.example")) {
                resource = "/images/logo-stage.png";
            }
            if (customIdp.startsWith("https://idp.dev.vendor.example")) {
                resource = "/images/logo-dev.png";
            }
            if (customIdp.startsWith("https://idp.demo.vendor.example")) {
                resource = "/images/logo-demo.png";
            }
        }

        return new HiDpiIcon(
                ChallengePanel.class.getResource(resource));
    }

    private void font(JComponent component) {
        component.setFont(FONT);
    }

    /**
     * Derives the bold font from the component's current font, so font must be called first to get
     * the bold 14-point face; FONT is the fallback if none is set.
     */
    private void bold(JComponent component) {
        Font f = component.getFont();
        if (f == null) {
            f = FONT;
        }
        component.setFont(f.deriveFont(Font.BOLD));
    }

    private void openAccountCreationInBrowser() {
        try {
            Desktop.getDesktop().browse(new URI(portalHost + "/register"));
        } catch (Exception ex) {
            Logger.getLogger(ChallengePanel.class.getName()).log(
                    Level.WARNING, null, ex);
        }
    }

    private void openForgotPasswordInBrowser() {
        try {
            // The email is URL-encoded as a query parameter. Before any submit, String.valueOf
            // turns the null enteredEmail into the text "null" instead of throwing.
            Desktop.getDesktop().browse(new URI(portalHost
                    + "/forgotten-password?email="
                    + URLEncoder.encode(String.valueOf(enteredEmail), StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            Logger.getLogger(ChallengePanel.class.getName()).log(
                    Level.WARNING, null, ex);
        }
    }

    private void openSsoDomainLoginInBrowser(String domain) {
        try {
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(idpHost.substring(0,
                        idpHost.indexOf("/idp-web"))
                        + "/sso/api/v1/saml2/domain?"
                        + "domain=" + URLEncoder.encode(domain, StandardCharsets.UTF_8)
                        + "&returnurl="
                        + URLEncoder.encode(_2C8_APPS_URL_HANDLER, StandardCharsets.UTF_8)));
            }
        } catch (Exception ex) {
            Logger.getLogger(ChallengePanel.class.getName())
                    .log(Level.WARNING, "Could not open SSO domain login", ex);
        }
    }

    private void openSsoEmailLoginInBrowser(String email) {
        try {
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                // Same base-address derivation and return URL as the domain flow, with the email
                // as the query parameter.
                Desktop.getDesktop().browse(new URI(idpHost.substring(0,
                        idpHost.indexOf("/idp-web"))
                        + "/sso/api/v1/saml2/email?"
                        + "email=" + URLEncoder.encode(email, StandardCharsets.UTF_8)
                        + "&returnurl="
                        + URLEncoder.encode(_2C8_APPS_URL_HANDLER, StandardCharsets.UTF_8)));
            }
        } catch (Exception ex) {
            Logger.getLogger(ChallengePanel.class.getName())
                    .log(Level.WARNING, "Could not open SSO email login", ex);
        }
    }

    /**
     * Builds a flat, borderless hand-cursor button from the action. It returns JComponent, so the
     * ssoEmailLogin caller casts the result back to JButton.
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
            // Clears the error text and returns to the first step, where setModel restores the
            // email typed earlier.
            errorMessage.setText(" ");
            setModel(null, false);
        }
    }

    private class BackToDomainAction extends AbstractAction {
        public BackToDomainAction(String name) {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Returns from the email SSO step to the domain SSO step.
            errorMessage.setText(" ");
            setModel(new Challenge(SSO_DOMAIN, null, null, null), true);
        }
    }

    private class SubmitAction extends AbstractAction {
        public SubmitAction(String name) {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            errorMessage.setText(" ");
            // The field and both buttons stay disabled until done() runs, so the input cannot
            // change while the request is in flight.
            challengeField.setEnabled(false);
            nextButton.setEnabled(false);
            prevButton.setEnabled(false);
            nextButton.setLoading(true);
            // Enter reaches this action through the key binding, so it waits for the step too.
            setEnabled(false);

            new SwingWorker<Challenge, Void>() {
                @Override
                protected Challenge doInBackground() {
                    // On the first step the input is the identifier. It is stored and pinned
                    // against idpHost before challengeFunction sees it, so a failure there ends
                    // the step like any other error.
                    String challengeInput = new String(challengeField.getPassword());
                    if (model == null) {
                        enteredEmail = challengeInput;
                        CertificatePinner.pin(enteredEmail, idpHost);
                    }
                    return challengeFunction.apply(model, challengeInput);
                }

                @Override
                protected void done() {
                    try {
                        // On success the returned challenge becomes the new step. On failure the
                        // current step stays and setErrorMessage explains why.
                        setModel(get(), false);
                    } catch (ExecutionException | InterruptedException ex) {
                        Logger.getLogger(ChallengePanel.class.getName())
                                .log(Level.SEVERE, "Login failed", ex);
                        setErrorMessage(ex);
                    } finally {
                        // Runs on success and on failure alike, so the controls are re-enabled
                        // even when setModel or setErrorMessage throws.
                        nextButton.setLoading(false);
                        challengeField.setEnabled(true);
                        nextButton.setEnabled(true);
                        prevButton.setEnabled(true);
                        SubmitAction.this.setEnabled(true);
                    }
                }
            }.execute();
        }
    }

    private class InterruptAction extends AbstractAction {
        public InterruptAction(String name) {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Cancelling makes a worker blocked on the old wrapper fail with a cancellation. The
            // new wrapper lets a later SSO attempt wait on tokenFuture again.
            future.cancel(true);
            future = CompletableFuture.supplyAsync(retrieveTokenSupplier());
        }
    }

    private class SsoAction extends AbstractAction {
        /**
         * True for the domain flow and false for the email flow; it selects the URL, the buttons
         * and the remember-me box.
         */
        private boolean isDomain;
        public SsoAction(String name, boolean isDomain) {
            super(name);
            this.isDomain = isDomain;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            errorMessage.setText(" ");
            challengeField.setEnabled(false);
            if (isDomain) {
                // Takes the back button out of cell 0 4 so the interrupt button can sit next to
                // the disabled SSO button.
                remove(prevButton);
                ssoDomainButton.setEnabled(false);
                ssoDomainButton.setLoading(true);
            } else {
                remove(backToDomainButton);
                ssoEmailButton.setEnabled(false);
                ssoEmailButton.setLoading(true);
            }
            ssoEmailLogin.setEnabled(false);
            // Enter reaches this action through the key binding, so it waits for the token too.
            setEnabled(false);
            add(interruptButton, "cell 0 4, h 36!, w 125!");
            revalidate();
            // The input is read on the event thread before the worker starts, and the same value
            // is reused for the stored authentication data.
            String challengeInput = new String(challengeField.getPassword());

            new SwingWorker<String, Void>() {
                @Override
                protected String doInBackground() throws ExecutionException, InterruptedException {
                    if (isDomain) {
                        openSsoDomainLoginInBrowser(challengeInput);
                    } else {
                        openSsoEmailLoginInBrowser(challengeInput);
                    }
                    // Blocks until tokenFuture supplies the token, or until InterruptAction
                    // cancels the wrapper.
                    return future.get();
                }

                @Override
                protected void done() {
                    try {
                        String token = get();
                        // A null token leads back to the domain step instead of completing the
                        // login.
                        if (token != null) {
                            setModel(new Challenge(AUTHENTICATED, token, null,
                                            new AuthenticationData(isDomain ?
                                                    AuthenticationType.SSO_DOMAIN :
                                                    AuthenticationType.SSO_EMAIL,
                                                    challengeInput,
                                                    isDomain ? rememberMeSSODomain.isSelected() : rememberMeSSOEmail.isSelected())),
                                    false);
                        } else {
                            setModel(new Challenge(SSO_DOMAIN, null, null, null), true);
                        }
                    } catch (ExecutionException | InterruptedException ex) {
                        // Cancelling the wrapper makes its get throw a CancellationException,
                        // which SwingWorker's get wraps in an ExecutionException. Such an
                        // interruption is only logged; every other failure also shows an error.
                        if (ex.getCause() instanceof CancellationException) {
                            Logger.getLogger(ChallengePanel.class.getName())
                                    .log(Level.INFO, "Interrupted while waiting for a token");
                        } else {
                            Logger.getLogger(ChallengePanel.class.getName())
                                    .log(Level.SEVERE, "Login failed", ex);
                            setErrorMessage(ex);
                        }
                    } finally {
                        // Takes the interrupt button out again and puts the flow's back button
                        // back in cell 0 4, whatever the outcome.
                        remove(interruptButton);
                        if (isDomain) {
                            ssoDomainButton.setEnabled(true);
                            ssoDomainButton.setLoading(false);
                            prevButton.setEnabled(true);
                            add(prevButton, "cell 0 4, h 36!, w 125!");
                        } else {
                            ssoEmailButton.setEnabled(true);
                            ssoEmailButton.setLoading(false);
                            backToDomainButton.setEnabled(true);
                            add(backToDomainButton, "cell 0 4, h 36!, w 125!");
                        }
                        challengeField.setEnabled(true);
                        ssoEmailLogin.setEnabled(true);
                        SsoAction.this.setEnabled(true);
                    }
                }
            }.execute();
        }
    }

    /**
     * Shows the unauthorized text and returns to the first step with the error in row 5. setModel
     * does not clear the text, so it stays visible.
     */
    public void displayUnauthorizedErrorMessage() {
        errorMessage.setText(langBundle.getString("Challenge.unauthorized"));
        setModel(null, true);
    }

    /**
     * A PinException at the end of the cause chain gets a message naming the certificate issuer.
     * Any other failure gets the generic message. Both clear the field.
     */
    private void setErrorMessage(Exception ex) {
        boolean isPinFailure = false;
        Throwable cause = getLastCause(ex);
        if (cause instanceof PinException) {
            PinException exception = (PinException) cause;
            String msg =
                    String.format(
                            langBundle.getString("Challenge.pinFailure"),
                            exception.getCertificateIssuer()
                    );
            errorMessage.setText(msg);
            challengeField.setText("");
            isPinFailure = true;
        }

        if (!isPinFailure) {
            errorMessage.setText(langBundle.getString("Challenge.failed"));
            challengeField.setText("");
        }

    }

    /**
     * Returns the deepest non-null cause, or null when ex has no cause. Example:
     * ExecutionException, then RuntimeException, then PinException gives the PinException. A
     * PinException that wraps another exception is not returned.
     */
    private Throwable getLastCause(Exception ex) {
        Throwable cause = ex.getCause();
        Throwable result = cause;

        while (cause != null) {
            cause = cause.getCause();
            if (cause != null) {
                result = cause;
            }
        }

        return result;
    }

    /**
     * Gives each remember-me box its own icon and a 10-pixel gap between icon and text. The
     * foreground set here is later replaced by setRememberMeSettings.
     */
    private static class CheckBoxUI extends BasicCheckBoxUI {
        private final CheckboxUIIcon icon = new CheckboxUIIcon();

        @Override
        public void installUI(final JComponent c) {
            super.installUI(c);
            c.setFont(FONT);
            c.setBackground(PELRABEX_BACKGROUND);
            c.setForeground(PELRABEX_TEXT_COLOR);
            ((JCheckBox) c).setRolloverEnabled(true);
            ((JCheckBox) c).setIconTextGap(10);
        }

        @Override
        public Icon getDefaultIcon() {
            return icon;
        }

        @Override
        public int getDefaultTextIconGap(AbstractButton b) {
            return 10;
        }
    }

}
