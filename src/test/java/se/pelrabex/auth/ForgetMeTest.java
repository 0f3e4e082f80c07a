/*
 * Checks that forgetMe after a remembered sign-in ends the IDP session and leaves the storage
 * folder empty.
 */
package se.pelrabex.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ForgetMeTest {

    @TempDir
    Path dir;

    @Test
    void endsTheSessionAndDeletesTheStoredFiles() throws Exception {
        StandIn.start(3600);
        Thread login = new Thread(() -> AppsAuth.login(dir, null, false, null));
        login.start();
        Ui.signIn("jane.doe@example.com", "secret", true);
        // Waits for login to finish, so that the session token and session.jwt are in place before
        // they are checked.
        login.join();
        String session = AppsAuth.getIDPSessionToken();
        assertTrue(Files.exists(dir.resolve("session.jwt")));

        AppsAuth.getUserIdentity().forgetMe();

        assertFalse(StandIn.isLive(session));
        try (var files = Files.list(dir)) {
            // Zero entries means session.jwt and every other file written there must be gone.
            assertEquals(0, files.count());
        }
    }
}
