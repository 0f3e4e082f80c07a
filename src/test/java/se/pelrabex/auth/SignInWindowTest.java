/*
 * Opens AuthFrame directly on the event thread, with a sign-in step that each test supplies as a
 * function from the current challenge and the typed input to the next challenge, so no server is
 * involved. The tests then drive the frame through Ui, which polls for showing components. After
 * each test, closeWindows disposes every window so that a later test's searches cannot match a
 * leftover frame.
 */
package se.pelrabex.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import se.pelrabex.auth.AuthenticationData.AuthenticationType;
import se.pelrabex.auth.ui.AuthFrame;

/**
 * The sign-in window on its own, with a sign-in step of the test's.
 */
class SignInWindowTest {

    @AfterEach
    void closeWindows() throws Exception {
        // Disposal runs through invokeAndWait, so every window is gone before the next test starts
        // searching.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    @Test
    void aStoredSsoStepShowsItsRememberMeChoice() throws Exception {
        // The stored data makes the frame open on the SSO domain step with remember-me ticked; the
        // step returns null because this test never submits.
        show(new AuthenticationData(AuthenticationType.SSO_DOMAIN, "example.com", true), (model, input) -> null);

        Ui.label("ChallengeType.sso.domain");
        assertTrue(Ui.rememberMe().isSelected());
    }

    @Test
    void enterPressedAgainWhileAStepRunsDoesNotSubmitItTwice() throws Exception {
        // Counts how many times the frame enters the step; the latch keeps the first call blocked
        // inside the step, so the second Enter arrives while that call is still running.
        AtomicInteger submitted = new AtomicInteger();
        CountDownLatch answer = new CountDownLatch(1);
        show(null, (model, input) -> {
            submitted.incrementAndGet();
            try {
                answer.await();
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
            return new Challenge(ChallengeType.PASSWORD, "bearer", "path", null);
        });

        Ui.type("jane.doe@example.com");
        // The panel that owns the "submitLogin" action; the Enter binding is looked up in its
        // WHEN_IN_FOCUSED_WINDOW map for the key release, because getKeyStroke is given true.
        JPanel panel = Ui.find(JPanel.class, p -> p.getActionMap().get("submitLogin") != null);
        KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true);
        // Fires the bound action twice on the event thread, as two real key releases would,
        // without the panel needing focus.
        for (int i = 0; i < 2; i++) {
            SwingUtilities.invokeAndWait(() -> SwingUtilities.notifyAction(
                    panel.getActionMap().get(panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(enter)), enter,
                    new KeyEvent(panel, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'), panel, 0));
        }
        // Gives a second submit time to reach the step before the first one is released; without
        // this pause the count could be read before a duplicate call happened.
        Thread.sleep(500);
        answer.countDown();

        // The password label only appears once the step has returned, so by then any second submit
        // would already have been counted.
        Ui.label("ChallengeType.password");
        assertEquals(1, submitted.get());
    }

    /**
     * A null stored value opens the frame with no remembered data; the frame is built and shown on
     * the event thread, as Swing requires.
     */
    private static void show(AuthenticationData stored, BiFunction<Challenge, String, Challenge> step) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            AuthFrame frame = new AuthFrame("http://localhost", "http://localhost/idp-web/ws/api/v1/", step, true,
                    null, stored);
            frame.pack();
            frame.setVisible(true);
        });
    }
}
