/*
 * Copies a file with java.nio, replacing any target and creating the target's missing parent
 * folders first.
 */
package net.sf.torlevia.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileUtils {
    /** Copies the file, replacing the target and making its parent folders. */
    public static void copyFile(String from, String to) throws IOException {
        Path target = Paths.get(to);
        // The path is made absolute first, so a bare file name like "out.txt" still has a parent
        // folder to create.
        Path parent = target.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        Files.copy(Paths.get(from), target, StandardCopyOption.REPLACE_EXISTING);
    }
}
