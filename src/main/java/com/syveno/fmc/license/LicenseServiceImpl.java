/*
 * Implements LicenseService around a license.key file in a directory under the user's home
 * directory. load decrypts and parses that file through LicenseParser, and falls back to a
 * Subscriptions holding only user.name when there is no file. downloadLicense and
 * installLicenseFile both obtain new license text, move any existing file aside under a
 * timestamped name and write the new text in its place. The first reports failure by throwing, the
 * second by returning false. parse reads decrypted properties text into a Subscriptions.
 */
package com.syveno.fmc.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.fusesource.scalate.util.IOUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseServiceImpl implements LicenseService {
    private static final transient Logger LOG = LoggerFactory.getLogger(LicenseServiceImpl.class);

    public static final String FUSESOURCE_DIR = ".fusesource";
    public static final String LICENSE_FILE = "license.key";

    /**
     * Expiry values are plain year-month-day strings, which parse to midnight at the start of that
     * day in the default time zone.
     */
    protected static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Suffix for backup names: a dash, then year, month, day, hour (kk, 1 to 24), minutes, seconds
     * and milliseconds, appended to license.key.
     */
    protected static SimpleDateFormat timestampFormat = new SimpleDateFormat("-yyyy-MM-dd_kk-mm-ss-SSS");


    public LicenseServiceImpl() {
    }

    /**
     * Loads the license from the users folder and returns the active subscription if any
     */
    @Override
    public Subscriptions load() throws Exception {
        File fuseDir = getFuseSourceDirectory();
        if (fuseDir.exists() && fuseDir.isDirectory()) {
            File license = new File(fuseDir, LICENSE_FILE);
            if (license.exists() && license.isFile()) {
                LicenseParser parser = new LicenseParser();
                // LicenseParser ends in the static Subscriptions.parse, not this class's parse, so
                // overriding parse here does not change what load returns.
                return parser.parse(new FileInputStream(license));
            } else {
                LOG.debug("No FuseSource license file: " + license);
            }
        } else {
            LOG.debug("No FuseSource directory: " + fuseDir);
        }

        // No dates are set on this fallback, so both statuses come out None.
        String userName = System.getProperty("user.name", null);
        return new Subscriptions(userName);

    }

    /**
     * Downloads the <code>$HOME/.fusesource/license.key</code> file from the license website using the
     * given user name and password
     */
    @Override
    public void downloadLicense(String userName, String password) throws CouldNotCreateDirectoryException, CannotRenameFileException, InvalidUserOrPasswordException {
        LOG.debug("Attempting to download the subscription file!");
        LicenseDownloader downloader = new LicenseDownloader();
        downloader.setUserName(userName);
        downloader.setPassword(password);

        // A failed login throws before any file is touched, so an existing license stays in place.
        String license = downloader.downloadLicenseFile();

        File fuseDir = getFuseSourceDirectory();
        // The mkdirs result is ignored; the exists and isDirectory check below decides, which also
        // covers a directory that already existed.
        fuseDir.mkdirs();
        if (fuseDir.exists() && fuseDir.isDirectory()) {
            File outFile = new File(fuseDir, LICENSE_FILE);
            if (outFile.exists()) {
                File newFile = null;
                // Loops until a free backup name is found; on a clash it pauses a random 0 to 2000
                // ms so the next millisecond timestamp differs.
                while (true) {
                    newFile = new File(fuseDir, LICENSE_FILE + timestampFormat.format(new Date()));
                    if (!newFile.exists()) {
                        // When the rename fails, CannotRenameFileException is thrown and the new
                        // license is not written.
                        if (!outFile.renameTo(newFile)) {
                            throw new CannotRenameFileException(outFile, newFile);
                        }
                        break;
                    }
                    try {
                        Thread.sleep(Math.round(2000 * Math.random()));
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
            IOUtil.writeText(outFile, license);
        } else {
            throw new CouldNotCreateDirectoryException(fuseDir);
        }
    }

    @Override
    public File getFuseSourceDirectory() {
        File homeDir = new File(System.getProperty("user.home", "."));
        LOG.debug("Home dir is: " + homeDir);
        File fuseDir = new File(homeDir, FUSESOURCE_DIR);
        return fuseDir;
    }

    @Override
    public boolean installLicenseFile(String path) {
        LOG.debug("Attempting to manually install the subscription file " + path);
        // The source file is read with the platform default charset; a null result means it could
        // not be read.
        String license = IOUtil.loadTextFile(new File(path), Charset.defaultCharset().name());

        if (license == null) {
            LOG.error("Unable to read the FuseSource license file " + path);
            return false;
        }

        File fuseDir = getFuseSourceDirectory();
        fuseDir.mkdirs();
        if (fuseDir.exists() && fuseDir.isDirectory()) {
            File outFile = new File(fuseDir, LICENSE_FILE);
            if (outFile.exists()) {
                File newFile = null;
                while (true) {
                    newFile = new File(fuseDir, LICENSE_FILE + timestampFormat.format(new Date()));
                    if (!newFile.exists()) {
                        // Unlike downloadLicense, a failed backup is reported by returning false
                        // instead of throwing.
                        if (!outFile.renameTo(newFile)) {
                            LOG.error("Unable to backup the old license file. Aborting...");
                            return false;
                        }
                        break;
                    }
                    try {
                        Thread.sleep(Math.round(2000 * Math.random()));
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
            IOUtil.writeText(outFile, license);
            return true;
        } else {
            LOG.error("Unable to create the FuseSource license folder " + fuseDir.getPath());
            return false;
        }
    }

    @Override
    public Subscriptions parse(String text) {
        String userName = null;
        Date devExpiryDate = null;
        Date prodExpiryDate = null;
        Properties properties = new Properties();
        try {
            // Key u is the user name, and prod and dev are expiry dates; a missing key leaves that
            // value null.
            properties.load(new StringReader(text));
            userName = properties.getProperty("u");
            prodExpiryDate = date(properties.getProperty("prod"));
            devExpiryDate = date(properties.getProperty("dev"));
        } catch (Exception e) {
            // Errors are logged and swallowed, and values read before the failure are kept. A bad
            // dev date still yields the user name and prod date, and null text yields an empty
            // result.
            LOG.warn("Error loading license: " + text + ". Reason: " + e, e);
        }
        return new Subscriptions(userName, devExpiryDate, prodExpiryDate, properties);
    }

    private Date date(String value) throws ParseException {
        if (value == null) {
            return null;
        }
        return dateFormat.parse(value);
    }

}
