/*
 * Checked exception that carries the directory that could not be created; no message is passed to
 * Exception, so getMessage returns null.
 */
package com.syveno.fmc.license;

import java.io.File;

public class CouldNotCreateDirectoryException extends Exception {
    private final File directory;

    public CouldNotCreateDirectoryException(File directory) {
        this.directory = directory;
    }

    public File getDirectory() {
        return directory;
    }
}
