package com.dradania.casiomap;

import android.graphics.PointF;

import java.util.Comparator;

/**
 * 地図上の都市（訪問地）とその画素座標の組
 * <p>
 * mCoord is in map pixels inside MapModel and in window or screen pixels inside WorldMapView.
 */
class CityLocation {

    /**
     * City numbers from this value up are kept in the model, so they can be looked up, but are
     * never drawn or tapped.
     */
    private static final int VIRTUAL_CITY_NO_BEGIN = 9000;

    /**
     * Orders by city number only. WorldMapView looks cities up in its screen list with it.
     */
    static final Comparator<CityLocation> CITY_NO_BASED_COMPARATOR = new Comparator<CityLocation>() {
        @Override
        public int compare(CityLocation lhs, CityLocation rhs) {
            return Integer.compare(lhs.mCity.getCityNo(), rhs.mCity.getCityNo());
        }
    };

    /**
     * Orders by city number, then by the city's latitude and longitude. A list in this order is
     * also in CITY_NO_BASED_COMPARATOR order. Two entries compare equal when they are the same
     * city at the same place, whatever their pixel coordinates.
     */
    static final Comparator<CityLocation> CITY_COORD_BASED_COMPARATOR = new Comparator<CityLocation>() {
        @Override
        public int compare(CityLocation lhs, CityLocation rhs) {
            int result = CITY_NO_BASED_COMPARATOR.compare(lhs, rhs);
            if (result == 0) {
                result = CityInfo.compareCoordinates(lhs.mCity.getLatLng(), rhs.mCity.getLatLng());
            }
            return result;
        }
    };

    /**
     * Orders by latitude, then longitude (CityInfo.compareCoordinates), then city number.
     */
    static final Comparator<CityLocation> LOCATION_BASED_COMPARATOR = new Comparator<CityLocation>() {
        @Override
        public int compare(CityLocation lhs, CityLocation rhs) {
            int result = CityInfo.compareCoordinates(lhs.mCity.getLatLng(), rhs.mCity.getLatLng());
            if (result == 0) {
                result = CITY_NO_BASED_COMPARATOR.compare(lhs, rhs);
            }
            return result;
        }
    };

    /** 都市（訪問地） */
    final CityInfo mCity;

    /** 画素座標 */
    final PointF mCoord = new PointF();

    /**
     * @param city 都市（訪問地）。座標は (0, 0) で始まる
     */
    CityLocation(CityInfo city) {
        mCity = city;
    }

    /**
     * Copies the pair. The CityInfo is shared and the coordinate is copied, so moving the copy
     * leaves the original in place.
     *
     * @param org コピー元
     * @return 複製
     */
    static CityLocation createInstance(CityLocation org) {
        CityLocation copy = new CityLocation(org.mCity);
        copy.mCoord.set(org.mCoord);
        return copy;
    }

    /**
     * @return true for a city that is held only for look-up and is never shown
     */
    boolean isVirtualCity() {
        return mCity.getCityNo() >= VIRTUAL_CITY_NO_BEGIN;
    }
}
