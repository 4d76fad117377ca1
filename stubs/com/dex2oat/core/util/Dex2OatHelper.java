package com.dex2oat.core.util;

/**
 * Stand-in for a dex2oat helper library (it can't be had here). The library kept per-package
 * dex2oat records that remove() drops once a package is optimised or gone; here the engine's own
 * DexOptimizationService does the optimising and the library keeps no records, so there is nothing
 * to drop.
 */
public class Dex2OatHelper {
    public static void remove(String packageName) {
    }
}
