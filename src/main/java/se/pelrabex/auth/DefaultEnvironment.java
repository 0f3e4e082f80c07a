/*
 * Reads the user name, computer name and domain of the running machine once, at construction, and
 * derives a repeatable fingerprint from them. Linux and macOS use different environment variables
 * from other systems. Missing values become "n/a", so the fingerprint is always built from three
 * non-null parts.
 */
package se.pelrabex.auth;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DefaultEnvironment {

    private final String username;
    private final String computer;
    private final String domain;
    
    public DefaultEnvironment() {
        // Any os.name containing "linux" or "mac os x" takes the Unix branch; every other system,
        // Windows included, reads USERNAME, COMPUTERNAME and USERDOMAIN.
        if (System.getProperty("os.name").toLowerCase().contains("linux") ||
                System.getProperty("os.name").toLowerCase().contains("mac os x")) {
            username = getenv("USER");
            // a bit cheating to use domainname, but we don't have AD on linux to use domain name or workgroup anyway...
            domain = getenv("HOSTNAME");
            // strange thing but on linux COMPUTERNAME is not set
            String c;
            try {
                c = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException ex) {
                // A failed host lookup is only logged, and the computer name falls back to "n/a"
                // so construction still succeeds.
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                c = "n/a";
            }
            computer = c;
            
        } else {
            username = getenv("USERNAME");
            computer = getenv("COMPUTERNAME");
            domain = getenv("USERDOMAIN");
        }
    }

    public String getComputer() {
        return computer;
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Returns the same value as getComputer.
     */
    public String getUniqueComputerIdentifier() {
        return computer;
    }

    public String fingerprint() {
        // For example, computer "pc1", user "anna" and domain "n/a" join to "pc1|anna|n/a".
        String value = Stream.of(getComputer(), getUsername(), getDomain()).collect(Collectors.joining("|"));
        // A name-based (version 3) UUID is computed from the bytes in the platform default
        // charset, so equal inputs always give the same fingerprint.
        return UUID.nameUUIDFromBytes(value.getBytes()).toString();
    }
    
    private static String getenv(String key) {
        String value = System.getenv(key);
        return value == null ? "n/a" : value;
    }
    
    public static void main(String[] args) {
        DefaultEnvironment env = new DefaultEnvironment();
        System.out.println(env.getUniqueComputerIdentifier());
        System.out.println(env.getUsername());
    }

}
