/*
 * Signs in once with remember-me, then checks that the next login uses the stored session. It also
 * checks what the folder holds and that shutdown leaves the session live.
 */
package se.pelrabex.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RememberMeTest {

    @TempDir
    Path dir;

    @Test
    void theNextStartSignsInWithTheStoredSessionAndShutdownKeepsIt() throws Exception {
        StandIn.start(3600);
        SignInProgram.signInFirst(dir, true);

        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> AppsAuth.login(dir, null, false, null));

        assertEquals("Doe", AppsAuth.getUserIdentity().getLastName());
        String session = AppsAuth.getIDPSessionToken();
        String stored = Files.readString(dir.resolve("session.jwt"));
        // The stored session file must contain neither the live session token nor the text eyJ.
        assertFalse(stored.contains(session) || stored.contains("eyJ"));
        assertTrue(Files.readString(dir.resolve("authentication_data.txt")).contains("jane.doe@example.com"));
        // An identity entry is expected alongside session.jwt and authentication_data.txt.
        assertTrue(Files.exists(dir.resolve("identity")));
        AppsAuth.shutdown();
        // Unlike in CommandLineTest, shutdown here leaves the session live.
        assertTrue(StandIn.isLive(session));
    }
}
