/*
 * Switches the running app to another product flavour inside a test. A Resources object answers
 * the flavour string with the given name and defers every other lookup to the app's own resources.
 * It is handed to Configurator through a context wrapper. Call it before starting the screens that
 * should see the flavour.
 */
package com.lanvalio.ixound;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

/**
 * Makes the running app the named product flavour, as the flavour's resource overlay does when
 * building: Configurator reads its resources again, with the overlay's flavour name.
 */
public class Flavor {
    /**
     * Only the flavour string changes; assets, display metrics and configuration are those of the
     * app's current resources.
     */
    public static void use(final String name) {
        Context app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        final Resources overlay = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.flavor ? name : super.getString(id);
            }
        };
        // The wrapper keeps every other context call going to the app and only swaps the Resources
        // it hands out.
        Configurator.loadResources(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return overlay;
            }
        });
    }
}
