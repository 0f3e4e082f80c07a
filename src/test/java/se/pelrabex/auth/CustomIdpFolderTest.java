/*
 * Checks that, with the IDP host set to stage.apps.example, startProduct reads stored login data
 * from the stage subfolder of the given folder. It prefills the sign-in window's field with the
 * stored e-mail.
 */
package se.pelrabex.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomIdpFolderTest {

    @TempDir
    Path dir;

    /**
     * The window is prefilled from the login data stored for that IDP, under its own subfolder.
     */
    @Test
    void anIdpUnderAppsExampleKeepsItsStateInItsOwnSubfolder() throws Exception {
        System.setProperty("se.pelrabex.idpHost", "https://stage.apps.example");
        Path stage = Files.createDirectories(dir.resolve("stage"));
        // The file holds one key=value per line: the login type, the e-mail and remember_me=false.
        Files.writeString(stage.resolve("authentication_data.txt"),
                "login_type=normal\nlogin_data=jane.doe@example.com\nremember_me=false\n");

        // Runs on its own thread so that this thread can inspect the window.
        new Thread(() -> AppsAuth.startProduct(StandIn.PRODUCT, "1.0", dir.resolve("1.0"), dir)).start();

        Ui.label("Login.title");
        assertEquals("jane.doe@example.com", new String(Ui.field().getPassword()));
    }
}
