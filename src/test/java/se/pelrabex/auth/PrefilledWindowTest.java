/*
 * Checks that a sign-in without remember-me stores no session.jwt. The next login then shows the
 * window prefilled with the e-mail and with remember-me unchecked.
 */
package se.pelrabex.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrefilledWindowTest {

    @TempDir
    Path dir;

    @Test
    void withoutRememberMeTheNextStartShowsTheStoredEmail() throws Exception {
        StandIn.start(3600);
        SignInProgram.signInFirst(dir, false);
        assertFalse(Files.exists(dir.resolve("session.jwt")));

        // Runs on its own thread because the test must inspect the window while login is open.
        new Thread(() -> AppsAuth.login(dir, null, false, null)).start();

        Ui.label("Login.title");
        assertEquals("jane.doe@example.com", new String(Ui.field().getPassword()));
        assertFalse(Ui.rememberMe().isSelected());
    }
}
