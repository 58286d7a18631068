/*
 * Exercises license loading, installing and parsing through the LicenseService instance and the
 * matching static Subscriptions methods, which must give the same results. Each test points
 * user.home at a fresh temporary folder, so the license sits at .fusesource/license.key under it,
 * and puts the old value back afterwards. Parsed text is made of key=value lines, with u for the
 * user and dev and prod for expiry dates. Those dates are built relative to today, so the expected
 * statuses do not drift.
 */
package com.syveno.fmc.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loading, installing and parsing the license, with user.home pointed at a temporary folder.
 */
public class LicenseServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final LicenseService service = new LicenseServiceImpl();
    private String userHome;
    private File licenseFile;

    @Before
    public void pointHome() {
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", folder.getRoot().getPath());
        licenseFile = new File(new File(folder.getRoot(), ".fusesource"), "license.key");
    }

    @After
    public void restoreHome() {
        System.setProperty("user.home", userHome);
    }

    @Test
    public void loadWithoutLicenseFileGivesNoSubscription() throws Exception {
        for (Subscriptions subscriptions : new Subscriptions[] {service.load(), Subscriptions.load()}) {
            // With no license file, the subscriber name falls back to the user.name property.
            assertEquals(System.getProperty("user.name"), subscriptions.getUserName());
            assertEquals(LicenseStatus.None, subscriptions.getDevStatus());
            assertEquals(LicenseStatus.None, subscriptions.getProdStatus());
        }
    }

    @Test
    public void loadOfAnInstalledLicenseNeedsTheVendorKey() throws Exception {
        // Install accepts any readable file, because the content is only checked when it is
        // loaded.
        assertTrue(service.installLicenseFile(write("license.txt", "bGljZW5zZQ==").getPath()));
        try {
            service.load();
            fail("no vendor public key ships, so the license cannot be read");
        } catch (FileNotFoundException expected) {
        }
        try {
            Subscriptions.load();
            fail("no vendor public key ships, so the license cannot be read");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void installKeepsTheOldLicenseAsBackup() throws Exception {
        assertTrue(service.installLicenseFile(write("first.txt", "first").getPath()));
        assertEquals("first", read(licenseFile));
        // The second install goes through the static call, which shows that the backup rule holds
        // for both entry points.
        assertTrue(Subscriptions.installLicenseFile(write("second.txt", "second").getPath()));
        assertEquals("second", read(licenseFile));
        File[] backups = licenseFile.getParentFile().listFiles(
                (dir, name) -> name.matches("license\\.key-\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d-\\d{3}"));
        assertEquals(1, backups.length);
        assertEquals("first", read(backups[0]));

        String missing = new File(folder.getRoot(), "missing.txt").getPath();
        assertFalse(service.installLicenseFile(missing));
        assertFalse(Subscriptions.installLicenseFile(missing));
        assertEquals("second", read(licenseFile));
        // Two entries remain, license.key and one backup, because an install from a missing source
        // returns false and makes no backup.
        assertEquals(2, licenseFile.getParentFile().list().length);
    }

    @Test
    public void parseReportsStatusesAndSubscriber() {
        String text = "u=ann\ndev=" + day(3) + "\nprod=" + day(30);
        for (Subscriptions subscriptions : new Subscriptions[] {service.parse(text), Subscriptions.parse(text)}) {
            assertEquals("ann", subscriptions.getUserName());
            // Three days left counts as ExpiresSoon, and thirty days counts as Valid.
            assertEquals(LicenseStatus.ExpiresSoon, subscriptions.getDevStatus());
            assertEquals(LicenseStatus.Valid, subscriptions.getProdStatus());
            assertEquals("Subscription(ann[DEV:" + day(3) + "][PROD:" + day(30) + "])", subscriptions.toString());
        }

        Subscriptions expired = service.parse("u=ann\ndev=" + day(-2));
        assertEquals(LicenseStatus.Expired, expired.getDevStatus());
        assertFalse(expired.isDevValid());
        assertEquals(LicenseStatus.None, expired.getProdStatus());
        assertFalse(expired.isProdSubscriber());

        Subscriptions today = service.parse("u=ann\ndev=" + day(0));
        assertTrue(today.isDevValid());
        // On the expiry day itself the license still counts as valid, though it expires soon.
        assertEquals(LicenseStatus.ExpiresSoon, today.getDevStatus());
    }

    @Test
    public void productionLicenseCountsForDevelopment() {
        Subscriptions subscriptions = Subscriptions.parse("u=ann\nprod=" + day(30));
        // With only a prod date, the dev status and validity follow it, while toString lists only
        // the PROD entry.
        assertTrue(subscriptions.isDevSubscriber());
        assertTrue(subscriptions.isDevValid());
        assertEquals(LicenseStatus.Valid, subscriptions.getDevStatus());
        assertEquals("Subscription(ann[PROD:" + day(30) + "])", subscriptions.toString());
    }

    @Test
    public void unparsableDateGivesPartialResult() {
        // An unreadable date does not throw, and the fields that were read are kept.
        Subscriptions subscriptions = service.parse("u=ann\nprod=" + day(30) + "\ndev=soon");
        assertEquals("ann", subscriptions.getUserName());
        assertNotNull(subscriptions.getProdExpiryDate());
        // When the dev date cannot be read, the dev expiry falls back to the prod date.
        assertEquals(subscriptions.getProdExpiryDate(), subscriptions.getDevExpiryDate());
        assertNull(Subscriptions.parse("u=ann\nprod=soon").getProdExpiryDate());
    }

    private static String day(int fromToday) {
        // Adds whole days in milliseconds to now and formats the result in the default time zone.
        // The long literal keeps the product from overflowing: 30 days gives 2,592,000,000, which
        // is above the int maximum of 2,147,483,647.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + fromToday * 86400000L));
    }

    /**
     * Uses a plain File rather than newFile, so writing over an existing file of the same name is
     * allowed.
     */
    private File write(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
