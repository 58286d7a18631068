/*
 * Stand-in for the text and byte helpers of the same name in the maker's library, which is not
 * fetched here: only the three calls this code makes.
 */
package org.fusesource.scalate.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class IOUtil {

    /**
     * Returns the file's text, or null when it cannot be read.
     */
    public static String loadTextFile(File file, String charsetName) {
        try {
            return new String(Files.readAllBytes(file.toPath()), Charset.forName(charsetName));
        } catch (IOException e) {
            return null;
        }
    }

    public static void writeText(File file, String text) {
        try {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] loadBytes(InputStream stream) throws IOException {
        return stream.readAllBytes();
    }
}
