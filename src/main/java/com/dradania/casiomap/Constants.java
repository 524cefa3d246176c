package com.dradania.casiomap;

/**
 * 地図表示の定数
 */
class Constants {

    private Constants() {
    }

    /**
     * The place the map centres on when no city is selected: the Greenwich meridian (UTC) at
     * the latitude of Greenwich.
     */
    static final CityInfo.LatLng UTC_LAT_LNG = new CityInfo.LatLng(51.4779, 0.0);

    /**
     * Zoom thresholds by city group. At a map scale s the groups up to i - 1 are shown, where i
     * is the first index whose value is above s: at scale 1 only group 0, from scale 2 groups 0
     * and 1, and so on. The last value is above the largest scale (50).
     */
    static final float[] VISIBLE_CITY_ZOOMS = {0f, 2f, 4f, 8f, 16f, 32f, 64f};
}
