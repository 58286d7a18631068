/*
 * Turns an encrypted license stream into Subscriptions: Decrypt produces the plain text and
 * Subscriptions.parse reads it.
 */
package com.syveno.fmc.license;

import com.syveno.fmc.license.util.Decrypt;

import java.io.InputStream;

/**
 * Parses a license file, dealing with the encrypted text format
 */
public class LicenseParser {
    private Decrypt decrypt = new Decrypt();


    public Subscriptions parse(InputStream licenseFile) throws Exception {
        String license = decrypt.decrypt(licenseFile);
        return Subscriptions.parse(license);
    }

    /**
     * Same as the one-argument form, but also hands Decrypt an explicit public key stream.
     */
    public Subscriptions parse(InputStream licenseFile, InputStream publicKey) throws Exception {
        String license = decrypt.decrypt(licenseFile, publicKey);
        return Subscriptions.parse(license);
    }

    // Properties
    //-------------------------------------------------------------------------

    public Decrypt getDecrypt() {
        return decrypt;
    }

    public void setDecrypt(Decrypt decrypt) {
        this.decrypt = decrypt;
    }
}
