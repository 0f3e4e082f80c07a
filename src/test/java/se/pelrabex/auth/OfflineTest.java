package se.pelrabex.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OfflineTest {

    @TempDir
    Path dir;

    @Test
    void loadsTheStoredIdentityWhenTheIdpIsUnreachable() throws Exception {
        HttpServer server = StandIn.start(3600);
        SignInProgram.signInFirst(dir, true);
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);

        // The preemptive timeout fails the test after 60 s instead of hanging if login waits on
        // the stopped server.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> AppsAuth.login(dir, null, false, null));

        assertEquals("Jane", AppsAuth.getUserIdentity().getFirstName());
        assertEquals("Doe", AppsAuth.getUserIdentity().getLastName());
    }
}
