/*
 * Checks that a license encrypted with an RSA private key can be decrypted with the matching
 * public key, both by LicenseParser reading streams and by the Decrypt command reading file paths.
 * Each test makes its own key pair in memory. The command is also given a public key from a second
 * pair, to show that a key that does not match is rejected.
 */
package com.syveno.fmc.license.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.syveno.fmc.license.LicenseParser;
import com.syveno.fmc.license.Subscriptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Decrypting with the caller's public key, from a key pair made in memory.
 */
public class DecryptTest {
    private static final String LICENSE = "u=ann\nprod=2031-05-01\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit key gives 256-byte blocks, and PKCS#1 padding takes 11 of those bytes, so up
        // to 245 bytes of text fit in one encryption. That is well above the 22-byte license.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static byte[] encrypt(String text, KeyPair keyPair) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Because the text is encrypted with the private key, only the matching public key can
        // reverse it.
        cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
        return Base64.encodeBase64(cipher.doFinal(text.getBytes("UTF-8")));
    }

    @Test
    public void parserDecryptsWithTheGivenKey() throws Exception {
        KeyPair keyPair = keyPair();
        Subscriptions subscriptions = new LicenseParser().parse(new ByteArrayInputStream(encrypt(LICENSE, keyPair)),
                new ByteArrayInputStream(keyPair.getPublic().getEncoded()));
        assertEquals("Subscription(ann[PROD:2031-05-01])", subscriptions.toString());
    }

    @Test
    public void commandDecryptsTheLicenseFileWithTheKeyFile() throws Exception {
        KeyPair keyPair = keyPair();
        String license = write("license.key", encrypt(LICENSE, keyPair));
        String key = write("rsa_public.der", keyPair.getPublic().getEncoded());
        // The command returns the decrypted text exactly as it was, trailing newline included.
        assertEquals(LICENSE, new Decrypt().doIt(new String[] {license, key}));

        String otherKey = write("other.der", keyPair().getPublic().getEncoded());
        try {
            new Decrypt().doIt(new String[] {license, otherKey});
            fail("a key that does not match cannot decrypt the license");
        } catch (GeneralSecurityException expected) {
        }
    }

    private String write(String name, byte[] content) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), content);
        return file.getPath();
    }
}
