package se.pelrabex.auth;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartProductTest {

    @TempDir
    Path dir;

    @Test
    void keepsTheSignInUnderTheCallersFolder() throws Exception {
        StandIn.start(3600);
        Path pelrabexDir = dir.resolve("pelrabex");
        // startProduct runs on its own thread so the test thread is free to fill in the sign-in
        // window through Ui.
        new Thread(() -> AppsAuth.startProduct(StandIn.PRODUCT, "1.0", dir.resolve("1.0"), pelrabexDir)).start();

        Ui.signIn("jane.doe@example.com", "secret", false);

        Ui.label("Challenge.unauthorized");
        assertTrue(Files.exists(pelrabexDir.resolve("identity")));
        assertTrue(Files.readString(pelrabexDir.resolve("authentication_data.txt")).contains("jane.doe@example.com"));
    }
}
