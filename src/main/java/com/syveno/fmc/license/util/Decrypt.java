/*
 * Reads a Base64-encoded license, decrypts it with an RSA public key and returns the plaintext as
 * a string. The no-argument decrypt finds the DER key in one of several places, opens it and hands
 * both streams to the two-stream decrypt. That method builds the PublicKey, decodes the license
 * text and passes both to the private byte-level decrypt. main and doIt take both file paths from
 * the command line instead of searching for the key.
 */
package com.syveno.fmc.license.util;

import com.syveno.fmc.license.Activator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.fusesource.scalate.util.IOUtil;
import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Decrypt {

    private static final transient Logger LOG = LoggerFactory.getLogger(Decrypt.class);

    /**
     * The private decrypt asks for the provider named "BC", so it must be registered before any
     * decryption; the constructor does this.
     */
    public Decrypt() {
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Decrypts the given license file, looking up the public key from the key bundle,
     * the class path or the source tree
     */
    public String decrypt(InputStream licenseFileStream) throws Exception {
        // The same relative path is tried against the key bundle, both class loaders and the
        // source tree.
        String fileName = "com/syveno/keys/rsa_public.der";
        Bundle bundle = Activator.getKeyBundle();
        InputStream publicKeyStream = null;
        URL resource = null;
        if (bundle != null) {
            resource = bundle.getResource(fileName);
        }
        // The bundle is tried first, then the context class loader, then this class's loader, and
        // finally a file under the working directory or its parent.
        if (resource == null) {
            resource = Thread.currentThread().getContextClassLoader().getResource(fileName);
            if (resource == null) {
                resource = getClass().getClassLoader().getResource(fileName);
            }
            if (resource == null) {
                String fullName = "src/main/resources/" + fileName;
                File file = new File(fullName);
                if (!file.exists()) {
                    file  = new File("../" + fullName);
                }
                // If neither file exists, this throws FileNotFoundException.
                publicKeyStream = new FileInputStream(file);
            }
        }
        if (publicKeyStream == null) {
            if (resource == null) {
                throw new Exception("Could not find " + fileName + " inside bundle!");
            }
            publicKeyStream = resource.openStream();
        }
        return decrypt(licenseFileStream, publicKeyStream);
    }

    /**
     * Decrypts the given license file, passing in the file to use as the public key
     */
    public String decrypt(InputStream licenseFileStream, InputStream publicKeyStream) throws Exception {

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        byte[] encodedKey = readBytes(publicKeyStream);
        // The key bytes must be an X.509 SubjectPublicKeyInfo structure in DER form.
        KeySpec keySpec = new X509EncodedKeySpec(encodedKey);
        PublicKey publicKey = keyFactory.generatePublic(keySpec);

        // lets parse the license file...
        byte [] license = readBytes(licenseFileStream);
        byte [] decoded = Base64.decodeBase64( license );

        return decrypt(decoded, publicKey);
    }

    /**
     * Loads the whole stream into memory; subclasses may override how bytes are read.
     */
    protected byte[] readBytes(InputStream stream) throws IOException {
        return IOUtil.loadBytes(stream);
    }

    /**
     * Decrypts the given file inputs, returning the decrypted license content
     */
    protected String doIt(String[] args) throws Exception {
        // first arg is the license file, second arg is the public key file
        InputStream publicKeyStream = new FileInputStream(args[1]);
        // args[0] is the license and args[1] is the key, although the key file is opened first.
        InputStream licenseFileStream = new FileInputStream(args[0]);

        return decrypt(licenseFileStream, publicKeyStream);
    }

    private String decrypt(byte[] in, PublicKey key) throws Exception {
        // Decrypting with the public key recovers data encrypted with the matching private key. As
        // a single block, the input must be the modulus length, e.g. 256 bytes for a 2048-bit key;
        // bad padding makes doFinal throw.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decrypted = cipher.doFinal(in);

        String result = new String(decrypted);
        // The full decrypted license text goes to the debug log.
        LOG.debug("decrypt() output is " + result);
        return result;
    }


    public static void main(String[] args) {
        // With fewer than two arguments, usage is printed and the process exits with status 1.
        if (args.length < 2) {
            System.out.println("mvn exec:java -Dexec.mainClass=com.syveno.fmc.license.util.Decrypt -Dexec.args=\"license.key rsa_public.der\" -Dexec.classpathScope=test -Dorg.slf4j.simpleLogger.defaultLogLevel=debug");
            System.out.println("where:    arg[0]=license.key sample user license key file, arg[1]=rsa_public.der public key file (DER)");
            System.exit(1);
        }

        // On failure the message and stack trace are printed, and main then returns normally.
        try {
            new Decrypt().doIt(args);
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
