package com.syveno.fmc.license.util;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;

/**
 * Stops and starts the installed bundles with a given Bundle-Name. A name that no bundle has is
 * left alone.
 */
public class Bundles {

    public static void stopBundle(BundleContext context, String name) throws BundleException {
        for (Bundle bundle : context.getBundles()) {
            // Every bundle with this Bundle-Name is acted on, in getBundles order; a bundle
            // without that header never matches, and a null name throws.
            if (name.equals(bundle.getHeaders().get(Constants.BUNDLE_NAME))) {
                bundle.stop();
            }
        }
    }

    public static void startBundle(BundleContext context, String name) throws BundleException {
        for (Bundle bundle : context.getBundles()) {
            if (name.equals(bundle.getHeaders().get(Constants.BUNDLE_NAME))) {
                bundle.start();
            }
        }
    }
}
