package se.pelrabex.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
        String first = SignInProgram.run("window", dir.toString(), "jane.doe@example.com", "secret", "false");
        assertTrue(first.contains("Signed in: Jane Doe"), first);
        assertFalse(Files.exists(dir.resolve("session.jwt")));

        new Thread(() -> AppsAuth.login(dir, null, false, null)).start();

        Ui.label("Login.title");
        assertEquals("jane.doe@example.com", new String(Ui.field().getPassword()));
        assertFalse(Ui.rememberMe().isSelected());
    }
}
