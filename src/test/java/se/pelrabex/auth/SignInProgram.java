package se.pelrabex.auth;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * A host program for the tests that need a start in a JVM of its own.
 * "window DIR EMAIL PASSWORD REMEMBER": signs in through the window with login(DIR, ...).
 * "console": startProductCommandLine, answered on the console.
 * "close": clicks the sign-in window's close icon, which must end the program.
 */
public class SignInProgram {

    public static void main(String[] args) throws Exception {
        if (args[0].equals("window")) {
            Thread login = new Thread(() -> AppsAuth.login(Path.of(args[1]), null, false, null));
            login.start();
            Ui.signIn(args[2], args[3], Boolean.parseBoolean(args[4]));
            login.join();
        } else if (args[0].equals("close")) {
            startMain();
            Ui.click(Ui.find(JLabel.class, label -> label.getIcon() instanceof ImageIcon
                    && ((ImageIcon) label.getIcon()).getDescription().endsWith("close_white.png")));
            Thread.sleep(10000);
            System.exit(1);
        } else {
            AppsAuth.startProductCommandLine(StandIn.PRODUCT, "1.0");
        }
        AppsIdentity identity = AppsAuth.getUserIdentity();
        System.out.println("Signed in: " + identity.getFirstName() + " " + identity.getLastName()
                + (AppsAuth.getAvatar().base64(48) == null ? "" : " with a picture"));
        System.exit(0);
    }

    static void startMain() {
        new Thread(() -> {
            try {
                Main.main(new String[0]);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }).start();
    }

    /**
     * A first start in a JVM of its own: Jane signs in through the window, storing under dir.
     */
    static void signInFirst(Path dir, boolean rememberMe) throws Exception {
        String output = run("window", dir.toString(), "jane.doe@example.com", "secret", String.valueOf(rememberMe));
        if (!output.contains("Signed in: Jane Doe")) {
            throw new AssertionError(output);
        }
    }

    /**
     * The command that runs this program in a new JVM against the same stand-in.
     */
    static List<String> command(String... args) {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Duser.name=ola.nordmann",
                "-Dse.pelrabex.idpHost=" + System.getProperty("se.pelrabex.idpHost"),
                "-Dse.pelrabex.asHost=" + System.getProperty("se.pelrabex.asHost"),
                SignInProgram.class.getName()));
        command.addAll(List.of(args));
        return command;
    }

    /**
     * Runs this program to its end and returns what it printed.
     */
    static String run(String... args) throws Exception {
        Process process = new ProcessBuilder(command(args)).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        return output + "\nExit: " + process.waitFor();
    }
}
