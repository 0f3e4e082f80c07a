/*
 * Drives the windowed program. A wrong password shows the failure; the right one leads to the
 * unauthorized message and back to the sign-in window, with no product ticket. Closing the window
 * exits with status 0.
 */
package se.pelrabex.auth;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void signsInThroughTheWindowAndShowsTheLicenceRefusal() throws Exception {
        StandIn.start(3600);
        SignInProgram.startMain();

        Ui.signIn("jane.doe@example.com", "wrong", false);
        Ui.label("Challenge.failed");
        Ui.type("secret");
        Ui.submit();

        Ui.label("Challenge.unauthorized");
        Ui.label("Login.title");
        assertNull(AppsAuth.getProductTicket());
    }

    @Test
    void theCloseIconEndsTheProgram() throws Exception {
        StandIn.start(3600);
        assertTrue(SignInProgram.run("close").endsWith("Exit: 0"));
    }
}
