/*
 * Holds a user name, development and production expiry dates and the raw license properties, and
 * derives validity and a LicenseStatus for each. Its static methods also locate, load, download,
 * install and parse the license.key file under the home directory, in the same steps as
 * LicenseServiceImpl; LicenseParser calls the static parse after decrypting. getDevExpiryDate
 * falls back to the prod date when no dev date is present, so every dev check that goes through it
 * sees the prod date in that case.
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

/**
 * A container object for the different subscriptions
 * 
 */
public class Subscriptions {
    private static final transient Logger LOG =
            LoggerFactory.getLogger(Subscriptions.class);

    /**
     * Seven days in milliseconds, 604,800,000; status reports ExpiresSoon when the start of the
     * expiry day is closer than this.
     */
    protected static final long EXPIRE_SOON = 7L * 24 * 60 * 60 * 1000;

    public static final String FUSESOURCE_DIR = ".fusesource";
    public static final String LICENSE_FILE = "license.key";

    /**
     * Expiry dates parse to midnight at the start of the given day in the default time zone;
     * toString prints them in the same form.
     */
    protected static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd");
    /**
     * Backup-name suffix with millisecond resolution; kk counts hours from 1 to 24.
     */
    protected static SimpleDateFormat timestampFormat = new SimpleDateFormat(
            "-yyyy-MM-dd_kk-mm-ss-SSS");

    /**
     * Loads the license from the users folder and returns the active
     * subscription if any
     */
    public static Subscriptions load() throws Exception {
        File fuseDir = getFuseSourceDirectory();
        if (fuseDir.exists() && fuseDir.isDirectory()) {
            File license = new File(fuseDir, LICENSE_FILE);
            if (license.exists() && license.isFile()) {
                LicenseParser parser = new LicenseParser();
                // Decrypts the file and ends in the static parse below.
                return parser.parse(new FileInputStream(license));
            } else {
                LOG.debug("No FuseSource license file: " + license);
            }
        } else {
            LOG.debug("No FuseSource directory: " + fuseDir);
        }

        String userName = System.getProperty("user.name", null);
        // Fallback with only the user.name property, which may be null, and no dates, so both
        // statuses are None.
        return new Subscriptions(userName);

    }

    /**
     * Downloads the <code>$HOME/.fusesource/license.key</code> file from the
     * license website using the given user name and password
     */
    public static void downloadLicense(String userName, String password)
            throws CouldNotCreateDirectoryException,
            CannotRenameFileException, InvalidUserOrPasswordException {
        LOG.debug("Attempting to download the subscription file!");
        LicenseDownloader downloader = new LicenseDownloader();
        downloader.setUserName(userName);
        downloader.setPassword(password);

        // An InvalidUserOrPasswordException from the login propagates before any directory or file
        // is created or moved.
        String license = downloader.downloadLicenseFile();

        File fuseDir = getFuseSourceDirectory();
        // The mkdirs result is ignored; the exists and isDirectory check decides, which also
        // accepts a directory that already existed.
        fuseDir.mkdirs();
        if (fuseDir.exists() && fuseDir.isDirectory()) {
            File outFile = new File(fuseDir, LICENSE_FILE);
            if (outFile.exists()) {
                File newFile = null;
                // Retries until an unused timestamped name appears, pausing a random 0 to 2000 ms
                // between attempts so the millisecond timestamp moves on.
                while (true) {
                    newFile = new File(
                            fuseDir,
                            LICENSE_FILE
                                    + timestampFormat.format(new Date()));
                    if (!newFile.exists()) {
                        // If the old file cannot be moved aside, the new license is not written.
                        if (!outFile.renameTo(newFile)) {
                            throw new CannotRenameFileException(outFile,
                                    newFile);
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

    public static File getFuseSourceDirectory() {
        File homeDir = new File(System.getProperty("user.home", "."));
        LOG.debug("Home dir is: " + homeDir);
        File fuseDir = new File(homeDir, FUSESOURCE_DIR);
        return fuseDir;
    }

    public static boolean installLicenseFile(String path) {
        LOG.debug("Attempting to manually install the subscription file " + path);
        // Read with the platform default charset; null means the file could not be read.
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
                    newFile = new File(fuseDir, LICENSE_FILE
                            + timestampFormat.format(new Date()));
                    if (!newFile.exists()) {
                        // Here a failed backup returns false, where downloadLicense throws.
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

    public static Subscriptions parse(String text) {
        String userName = null;
        Date devExpiryDate = null;
        Date prodExpiryDate = null;
        Properties properties = new Properties();
        try {
            // u holds the user name, and prod and dev hold expiry dates; prod is parsed before
            // dev.
            properties.load(new StringReader(text));
            userName = properties.getProperty("u");
            prodExpiryDate = date(properties.getProperty("prod"));
            devExpiryDate = date(properties.getProperty("dev"));
        } catch (Exception e) {
            // Failures are logged and swallowed, keeping whatever was read: a bad dev date keeps
            // the user name and prod date, and null text gives all nulls.
            LOG.warn("Error loading license: " + text + ". Reason: " + e, e);
        }
        return new Subscriptions(userName, devExpiryDate, prodExpiryDate,
                properties);
    }

    private static Date date(String value) throws ParseException {
        // A missing key gives null, which the status methods treat as no subscription of that
        // kind.
        if (value == null) {
            return null;
        }
        return dateFormat.parse(value);
    }

    // the expiry dates are null if not subscribed
    private String userName;
    /**
     * Null when the license has no dev date; getDevExpiryDate then substitutes prodExpiryDate.
     */
    private Date devExpiryDate;
    private Date prodExpiryDate;
    /**
     * All properties loaded from the license text, including keys other than u, dev and prod; the
     * shorter constructors start with an empty set.
     */
    private Properties properties;

    public Subscriptions() {
        this.properties = new Properties();
    }

    public Subscriptions(String userName) {
        this();
        this.userName = userName;
    }

    /**
     * Keeps the given Properties object by reference; parse passes in the one it loaded.
     */
    public Subscriptions(String userName, Date devExpiryDate,
            Date prodExpiryDate, Properties properties) {
        this.userName = userName;
        this.devExpiryDate = devExpiryDate;
        this.prodExpiryDate = prodExpiryDate;
        this.properties = properties;
    }

    @Override
    public String toString() {
        // Shows only the stored dates, so the dev fallback is not visible; a user with only a prod
        // date prints a PROD part and no DEV part.
        return "Subscription("
                + userName
                + (devExpiryDate != null ? "[DEV:"
                        + dateFormat.format(devExpiryDate) + "]" : "")
                + (prodExpiryDate != null ? "[PROD:"
                        + dateFormat.format(prodExpiryDate) + "]" : "") + ")";
    }

    /**
     * Goes through the getter, so with no dev date this reports the status of the prod date.
     */
    public LicenseStatus getDevStatus() {
        return status(getDevExpiryDate());
    }

    /**
     * Reads the field directly; prod has no fallback.
     */
    public LicenseStatus getProdStatus() {
        return status(prodExpiryDate);
    }

    public boolean isDevValid() {
        return isValid(getDevExpiryDate());
    }

    public boolean isProdValid() {
        return isValid(prodExpiryDate);
    }

    /**
     * Returns true if the user has the expiry dates
     */
    public boolean isDevSubscriber() {
        // True whenever a prod date exists, even without a dev date, because of the fallback in
        // getDevExpiryDate.
        return getDevExpiryDate() != null;
    }

    /**
     * Returns true if the user has the expiry dates
     */
    public boolean isProdSubscriber() {
        return prodExpiryDate != null;
    }

    public Date getDevExpiryDate() {
        // Missing dev date falls back to the prod date, possibly also null.
        if (devExpiryDate == null) {
            return prodExpiryDate;
        }
        return devExpiryDate;
    }

    public void setDevExpiryDate(Date devExpiryDate) {
        this.devExpiryDate = devExpiryDate;
    }

    public Date getProdExpiryDate() {
        return prodExpiryDate;
    }

    public void setProdExpiryDate(Date prodExpiryDate) {
        this.prodExpiryDate = prodExpiryDate;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    protected static boolean isValid(Date expiryDate) {
        if (expiryDate != null) {
            // lets add a day to get to midnight on the next day
            Date dayAfter = new Date(expiryDate.getTime() + 24 * 60 * 60
                    * 1000 - 60 * 1000);
            Date now = new Date();
            // Valid only while now is strictly before that moment; a null date is never valid.
            return now.before(dayAfter);
        } else {
            return false;
        }
    }

    protected LicenseStatus status(Date date) {
        if (date == null) {
            return LicenseStatus.None;
        } else if (isValid(date)) {
            // delta runs from now to the start of the expiry day, so on the last valid day it is
            // negative and still counts as ExpiresSoon. An expiry three days away gives about
            // three days, under the seven-day threshold, so ExpiresSoon; ten days away gives
            // Valid.
            long delta = date.getTime() - new Date().getTime();
            if (delta < EXPIRE_SOON) {
                return LicenseStatus.ExpiresSoon;
            } else {
                return LicenseStatus.Valid;
            }

        } else {
            return LicenseStatus.Expired;
        }
    }
}
