/*
 * Contract for loading, downloading, installing and parsing the license; LicenseServiceImpl
 * implements it with instance versions of the Subscriptions static methods.
 */
package com.syveno.fmc.license;

import java.io.File;

public interface LicenseService {
    Subscriptions load() throws Exception;

    void downloadLicense(String userName, String password) throws CouldNotCreateDirectoryException, CannotRenameFileException, InvalidUserOrPasswordException;

    File getFuseSourceDirectory();

    boolean installLicenseFile(String path);

    Subscriptions parse(String text);
}
