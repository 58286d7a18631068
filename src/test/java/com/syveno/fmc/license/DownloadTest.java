/*
 * Checks that a refused login during download throws InvalidUserOrPasswordException and leaves the
 * installed license untouched, through both the service and the static Subscriptions call. A
 * loopback HTTP server answers every login post with the form again, and user.home points at a
 * temporary folder so the license directory belongs to this test alone.
 */
package com.syveno.fmc.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import licensesite.LicenseSite;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Downloading from the license site stand-in, which refuses every login.
 */
public class DownloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Captured when the test object is built, before the test changes it, so restore can put it
     * back.
     */
    private final String userHome = System.getProperty("user.home");
    private HttpServer site;

    @After
    public void restore() {
        System.setProperty("user.home", userHome);
        System.clearProperty("com.syveno.fmc.license.site");
        site.stop(0);
    }

    @Test
    public void refusedLoginKeepsTheInstalledLicense() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build the site URL.
        site = LicenseSite.start(0);
        System.setProperty("com.syveno.fmc.license.site", "http://127.0.0.1:" + site.getAddress().getPort() + "/");
        System.setProperty("user.home", folder.getRoot().getPath());
        File installed = folder.newFile("old.key");
        Files.write(installed.toPath(), "old".getBytes("UTF-8"));
        LicenseService service = new LicenseServiceImpl();
        assertTrue(service.installLicenseFile(installed.getPath()));

        try {
            service.downloadLicense("ann", "secret");
            fail("the license site refuses every login");
        } catch (InvalidUserOrPasswordException expected) {
        }
        try {
            Subscriptions.downloadLicense("ann", "secret");
            fail("the license site refuses every login");
        } catch (InvalidUserOrPasswordException expected) {
        }
        File fuseDir = service.getFuseSourceDirectory();
        assertEquals("old", new String(Files.readAllBytes(new File(fuseDir, "license.key").toPath()), "UTF-8"));
        // A single entry means the failed download left no backup and no new file beside the
        // installed license.
        assertEquals(1, fuseDir.list().length);
    }
}
