package com.syveno.fmc.license;

import java.io.File;

/**
 * Thrown when the old license file cannot be renamed to its backup.
 */
public class CannotRenameFileException extends Exception {
    private final File file;
    private final File newFile;

    public CannotRenameFileException(File file, File newFile) {
        this.file = file;
        this.newFile = newFile;
    }

    public File getFile() {
        return file;
    }

    public File getNewFile() {
        return newFile;
    }
}
