/*
 * Keeps two build settings in static fields that loadResources fills from resources. Until
 * loadResources runs, the flavour is empty, so productFlavor matches no non-empty name,
 * customerFlavor returns true and isMinimalCellular returns false. Call loadResources before any
 * of the getters.
 */
package com.lanvalio.ixound;

import android.content.Context;

/**
 * Product configuration of this build, read once from the flavour resources (res/values/flavor.xml,
 * replaced by a flavour overlay at build time).
 */
public class Configurator {

    private static String sFlavor = "";
    private static boolean sMinimalCellular;

    public static void loadResources(Context ctx) {
        sFlavor = ctx.getString(R.string.flavor);
        sMinimalCellular = ctx.getResources().getBoolean(R.bool.minimal_cellular);
        Log.d("Configurator", "flavor " + sFlavor);
    }

    /**
     * @return true when this build is the named flavour ("regular", "aa", "keyyo")
     */
    public static boolean productFlavor(String flavor) {
        // The comparison is exact and case-sensitive, and a null argument gives false.
        return sFlavor.equals(flavor);
    }

    /**
     * A customer build is any build made for a customer, i.e. not the "regular" product.
     */
    public static boolean customerFlavor() {
        return !productFlavor("regular");
    }

    /**
     * True when cellular calls are to be offered only while the base is not connected.
     */
    public static boolean isMinimalCellular() {
        return sMinimalCellular;
    }
}
