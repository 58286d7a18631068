package com.syveno.fmc.license;

/**
 * Thrown if the user could not be logged in
 */
public class InvalidUserOrPasswordException extends Exception {
    /**
     * The message is fixed and never names which of the two values was wrong.
     */
    public InvalidUserOrPasswordException() {
        super("Invalid user name or password");
    }
}
