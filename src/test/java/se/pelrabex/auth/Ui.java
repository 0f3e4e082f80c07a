/*
 * Finds showing Swing components across all open windows by type and predicate, polling on the
 * event thread, and acts on them with setText, doClick or a synthetic mouse release. Labels and
 * buttons are matched by their text from the Strings bundle, so tests follow the displayed texts.
 * signIn chains these helpers through the e-mail step and then the password step.
 */
package se.pelrabex.auth;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import se.pelrabex.auth.ui.SubmitButton;

/**
 * Drives the sign-in window as a user would, through its showing components.
 */
final class Ui {

    private Ui() {
    }

    static String text(String key) {
        // Uses the Strings bundle for the default locale; a missing key throws
        // MissingResourceException.
        return ResourceBundle.getBundle("Strings").getString(key);
    }

    static <T extends Component> T find(Class<T> type, Predicate<T> match) throws Exception {
        // Polls up to 300 times, 100 ms apart, for about 30 seconds in all, and walks the
        // component tree inside invokeAndWait so it is read on the event thread.
        for (int i = 0; i < 300; i++) {
            AtomicReference<T> found = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    // search overwrites found on every match, so when several components match,
                    // the last one in depth-first order across windows wins.
                    search(window, type, match, found);
                }
            });
            if (found.get() != null) {
                return found.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No showing " + type.getSimpleName() + " found");
    }

    private static <T extends Component> void search(Component component, Class<T> type, Predicate<T> match,
            AtomicReference<T> found) {
        // isShowing leaves out components of hidden or disposed windows and steps; a matching
        // component's children are not searched.
        if (component.isShowing() && type.isInstance(component) && match.test(type.cast(component))) {
            found.set(type.cast(component));
        } else if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                search(child, type, match, found);
            }
        }
    }

    static JLabel label(String key) throws Exception {
        return find(JLabel.class, label -> text(key).equals(label.getText()));
    }

    static JPasswordField field() throws Exception {
        // The only enabled JPasswordField is taken as the input, so type writes the e-mail into it
        // as well as the password.
        return find(JPasswordField.class, JPasswordField::isEnabled);
    }

    static void type(String text) throws Exception {
        JPasswordField field = field();
        SwingUtilities.invokeAndWait(() -> field.setText(text));
    }

    static void click(Component component) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            if (component instanceof AbstractButton) {
                ((AbstractButton) component).doClick();
            } else {
                // A label acting as a link is not an AbstractButton, so a single left-button
                // MOUSE_RELEASED at (1,1) is dispatched to it directly; only listeners that react
                // to the release see this, because no click event is generated.
                component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_RELEASED,
                        System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    static void submit() throws Exception {
        // Waits for an enabled SubmitButton, so a click is not lost while the previous step is
        // still running.
        click(find(SubmitButton.class, SubmitButton::isEnabled));
    }

    static JCheckBox rememberMe() throws Exception {
        return find(JCheckBox.class, box -> text("Login.rememberMe").equals(box.getText()));
    }

    /**
     * E-mail step, then password step.
     */
    static void signIn(String email, String password, boolean rememberMe) throws Exception {
        label("Login.title");
        type(email);
        if (rememberMe) {
            // The click toggles the box, so it ends up selected only if the box starts cleared.
            click(rememberMe());
        }
        submit();
        // Waits for the password step before typing, so the password does not land in the e-mail
        // step's field.
        label("ChallengeType.password");
        type(password);
        submit();
    }
}
