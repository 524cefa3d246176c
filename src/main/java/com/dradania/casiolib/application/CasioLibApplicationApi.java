package com.dradania.casiolib.application;

import android.location.Location;

/**
 * What the library needs from the app. The app supplies it by creating one subclass: its
 * constructor runs this one, which makes it the instance {@link #getInstance()} returns.
 */
public abstract class CasioLibApplicationApi {

    private static volatile CasioLibApplicationApi sInstance = null;

    protected CasioLibApplicationApi() {
        sInstance = this;
    }

    /**
     * @return the app's implementation; null until one has been created
     */
    public static CasioLibApplicationApi getInstance() {
        return sInstance;
    }

    /**
     * Converts a GPS (WGS-84) location to the coordinates used on maps in China.
     *
     * @param aLocation the GPS location; may be null
     * @return the converted location
     */
    public abstract Location convertGPSLatLngToChinaLatLng(Location aLocation);
}
