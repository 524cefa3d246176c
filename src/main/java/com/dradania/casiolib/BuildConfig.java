package com.dradania.casiolib;

/**
 * Build settings of the library.
 */
public final class BuildConfig {
    /** true only in debug builds: GTS logs reach TimeCorrectInfo and unexpected skips throw. */
    public static final boolean DEBUG = false;

    private BuildConfig() {
    }
}
