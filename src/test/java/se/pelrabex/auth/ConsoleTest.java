package se.pelrabex.auth;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ConsoleTest {

    /**
     * The program runs on a terminal (script gives it one). Jane signs in first; after the licence
     * refusal it asks again, and a blank e-mail takes the default built from the OS user name,
     * here ola.nordmann, whose picture the avatar then shows.
     */
    @Test
    @Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void asksForEmailAndPasswordOnTheConsole() throws Exception {
        StandIn.start(3600);
        String command = SignInProgram.command("console").stream()
                .map(part -> "'" + part + "'")
                .collect(Collectors.joining(" "));
        Process process = new ProcessBuilder("script", "-qec", command, "/dev/null")
                .redirectErrorStream(true).start();

        StringBuilder output = new StringBuilder();
        int emails = 0;
        try (InputStream in = process.getInputStream(); OutputStream keys = process.getOutputStream()) {
            for (int c = in.read(); c != -1; c = in.read()) {
                output.append((char) c);
                String answer = null;
                if (output.toString().endsWith("Email <ola.nordmann@vendor.example>: ")) {
                    answer = emails++ == 0 ? "jane.doe@example.com\n" : "\n";
                } else if (output.toString().endsWith("Password: ")) {
                    answer = emails == 1 ? "secret\n" : "hemlig\n";
                }
                if (answer != null) {
                    keys.write(answer.getBytes(StandardCharsets.UTF_8));
                    keys.flush();
                }
            }
        }
        assertTrue(output.toString().contains("Signed in: Ola Nordmann with a picture"), output.toString());
    }
}
