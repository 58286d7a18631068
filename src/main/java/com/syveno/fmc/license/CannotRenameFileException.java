package com.syveno.fmc.license;

import java.io.File;

/**
 * Thrown when the old license file cannot be renamed to its backup.
 */
public class CannotRenameFileException extends Exception {

    /**
     * The message names both paths, as File.toString gives them.
     */
    public CannotRenameFileException(File file, File newFile) {
        super("Could not rename " + file + " to " + newFile);
    }
}
