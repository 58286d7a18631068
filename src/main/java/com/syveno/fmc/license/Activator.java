/*
 * Bundle activator that stores its own bundle in a static field, readable through getKeyBundle. It
 * then asks Bundles to stop and restart the Jersey client and core bundles. stop does nothing, so
 * the stored bundle stays set.
 */
package com.syveno.fmc.license;

import com.syveno.fmc.license.util.Bundles;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    private static Bundle keyBundle;

	public static Bundle getKeyBundle() {
        return keyBundle;
    }

    public static void setKeyBundle(Bundle keyBundle) {
        Activator.keyBundle = keyBundle;
    }

    @Override
	public void start(BundleContext context) throws Exception {
        Bundle bundle = context.getBundle();
        if (bundle != null) {
            setKeyBundle(bundle);
        }
        // The client is stopped before core and core is started before client, so the client is
        // never running while core is down.
        Bundles.stopBundle(context, "jersey-client");
        Bundles.stopBundle(context, "jersey-core");
        Bundles.startBundle(context, "jersey-core");
        Bundles.startBundle(context, "jersey-client");
    }

	@Override
	public void stop(BundleContext context) throws Exception {
	}

}
