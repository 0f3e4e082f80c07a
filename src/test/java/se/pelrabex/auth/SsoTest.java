package se.pelrabex.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SsoTest {

    @TempDir
    Path dir;

    @Test
    void theSsoEmailStepWaitsForTheCallersTokenAndCanBeInterrupted() throws Exception {
        StandIn.start(3600);
        CompletableFuture<String> token = new CompletableFuture<>();
        // login blocks until the window is done, so it runs on its own thread while the test
        // drives the UI.
        Thread login = new Thread(() -> AppsAuth.login(dir, null, true, token));
        login.start();

        Ui.click(Ui.find(JLabel.class, label -> ("<html>" + Ui.text("Login.sso") + "</html>").equals(label.getText())));
        Ui.label("ChallengeType.sso.domain");
        Ui.click(Ui.find(JButton.class, button -> Ui.text("Login.sso.email").equals(button.getText())));
        Ui.label("ChallengeType.sso.email");
        Ui.type("jane.doe@example.com");
        Ui.submit();
        // The future is still incomplete here; the test then waits for the Back button to show
        // after the interrupt.
        Ui.click(Ui.find(JButton.class, button -> Ui.text("Login.interrupt").equals(button.getText())));
        Ui.find(JButton.class, button -> Ui.text("Login.back").equals(button.getText()));

        Ui.submit();
        token.complete(StandIn.sessionToken("jane.doe@example.com", "secret"));
        login.join();

        assertEquals("Jane", AppsAuth.getUserIdentity().getFirstName());
        assertTrue(Files.readString(dir.resolve("authentication_data.txt")).contains("login_type=sso_email"));
    }
}
