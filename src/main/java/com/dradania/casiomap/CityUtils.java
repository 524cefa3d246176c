package com.dradania.casiomap;

/**
 * 都市検索のユーティリティ
 */
class CityUtils {

    private CityUtils() {
    }

    /**
     * 都市（世界都市）を検索する。
     * <p>
     * A city matches when it is a world time city with the given number, and, where given, the
     * same name and the same time zone mark (MapData.MARK_TZ_*). A null name or a time zone of
     * MapData.MARK_UNKNOWN (-1) matches any.
     *
     * @param cities 検索対象
     * @param cityNo 都市（世界都市）No
     * @param cityName 都市（世界都市）名、null で不問
     * @param timezone タイムゾーンのマーク、-1 で不問
     * @return 最初に一致した都市、一致しない場合はnull
     */
    static CityInfo findSameNameWTCity(CityLocation[] cities, int cityNo, String cityName, int timezone) {
        for (CityLocation location : cities) {
            CityInfo city = location.mCity;
            if (city.getCityType() != CityInfo.CityType.WT_CITY || city.getCityNo() != cityNo) {
                continue;
            }
            if (cityName != null && !cityName.equals(city.getCityName())) {
                continue;
            }
            if (timezone != MapData.MARK_UNKNOWN
                    && MapData.getTimezone(city.getTimeZoneString()) != timezone) {
                continue;
            }
            return city;
        }
        return null;
    }
}
