/*
 * Deletes the regular files that sit directly inside a directory and logs any failure instead of
 * throwing it.
 */
package se.pelrabex.auth;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class DirectoryCleaner {
    
    private static final Logger LOG = Logger.getLogger(DirectoryCleaner.class.getName());
    
    public static void removeAllFilesInDirectory(Path dir) {
        // A missing directory is a silent no-op.
        if (Files.exists(dir)) {
            try (Stream<Path> stream = Files.list(dir)) {
                // Subdirectories and their contents are left untouched, because removeFile skips
                // anything that is not a regular file.
                stream.forEach(DirectoryCleaner::removeFile);
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, "Failed to remove tickets in " + dir, ex);
            }
        }
    }
    
    private static void removeFile(Path path) {
        if (Files.isRegularFile(path)) {
            try {
                Files.delete(path);
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, "Failed to remove file", ex);
            }
        }
    }

}
