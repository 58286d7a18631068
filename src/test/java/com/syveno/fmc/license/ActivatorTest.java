/*
 * Starts the Activator inside a live embedded Felix framework whose Jersey-related bundles come
 * from jars on the test classpath and are already active. A listener added after those starts
 * records every later stop and start by Bundle-Name, so the test can check their order and that
 * all bundles end up active again.
 */
package com.syveno.fmc.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.ws.rs.core.Cookie;
import javax.xml.bind.JAXBContext;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.Constants;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.launch.Framework;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.core.util.Base64;

/**
 * Starts the Activator in an embedded Felix with the real Jersey bundles installed and started.
 */
public class ActivatorTest {
    private Framework framework;

    @After
    public void stopFramework() throws Exception {
        // The key bundle is held in static state, so it is cleared here or it would carry over
        // into the next test.
        Activator.setKeyBundle(null);
        framework.stop();
        framework.waitForStop(10000);
    }

    @Test
    public void startRecordsKeyBundleAndRestartsJersey() throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, "target/felix-test-cache");
        // The cache is wiped on the first init, so bundles installed by an earlier run are not
        // loaded again.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        framework = new FrameworkFactory().newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        List<Bundle> bundles = new ArrayList<>();
        for (Class<?> type : new Class<?>[] {DataHandler.class, JAXBContext.class, Cookie.class, Base64.class, Client.class}) {
            // Each class's code source location is the jar that holds it, and that URL becomes the
            // bundle's install location.
            bundles.add(context.installBundle(type.getProtectionDomain().getCodeSource().getLocation().toString()));
        }
        for (Bundle bundle : bundles) {
            bundle.start();
        }

        List<String> events = new ArrayList<>();
        // A synchronous listener is called on the thread doing the stop or start, so events are
        // recorded in the order the calls happen.
        context.addBundleListener((SynchronousBundleListener) event -> {
            if (event.getType() == BundleEvent.STOPPED || event.getType() == BundleEvent.STARTED) {
                events.add(event.getBundle().getHeaders().get(Constants.BUNDLE_NAME) + (event.getType() == BundleEvent.STARTED ? " started" : " stopped"));
            }
        });
        new Activator().start(context);

        // The context comes from the system bundle, and the system bundle is the Framework object
        // itself.
        assertSame(framework, Activator.getKeyBundle());
        assertEquals(List.of("jersey-client stopped", "jersey-core stopped", "jersey-core started", "jersey-client started"), events);
        for (Bundle bundle : bundles) {
            assertEquals(Bundle.ACTIVE, bundle.getState());
        }
    }
}
