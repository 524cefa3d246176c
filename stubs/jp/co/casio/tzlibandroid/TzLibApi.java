/*
 * Working replacement for the watch maker's time zone library (not served by any registry).
 * The zone at a place comes from the time zone boundary map of us.dustinj.timezonemap (its data
 * ships inside the package, so no network is needed); the zone's standard offset, DST state,
 * DST shift and the transitions of its current (or next) DST period come from java.time; the
 * DST ID and the radio station ID come from a small table keyed by zone.
 * Every field of TzInfo is set, on failure too (isSuccess false, zeros, epoch-0 calendars).
 */
package jp.co.casio.tzlibandroid;

import java.time.Instant;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import us.dustinj.timezonemap.TimeZoneMap;

public class TzLibApi {
    /** Degrees around the asked place that one loaded piece of the map covers. */
    private static final double REGION_MARGIN = 1.0;
    /** A DST period that starts later than this after the asked time is not taken as "next". */
    private static final long NEXT_DST_LIMIT_MILLIS = TimeUnit.DAYS.toMillis(400);
    /** Transitions looked at at most when walking to a DST period's start or end. */
    private static final int MAX_TRANSITIONS = 8;

    /** DST IDs by zone. */
    private static final Map<String, Integer> DST_IDS = new HashMap<>();
    /** Radio station IDs by zone (0 for any other zone). */
    private static final Map<String, Integer> RADIO_IDS = new HashMap<>();

    static {
        DST_IDS.put("Asia/Tokyo", 38);
        // 1 to 3 are the DST IDs that the preset DST ID table maps to its US, EU and
        // south-east Australia rules.
        DST_IDS.put("America/New_York", 1);
        DST_IDS.put("America/Chicago", 1);
        DST_IDS.put("America/Denver", 1);
        DST_IDS.put("America/Los_Angeles", 1);
        DST_IDS.put("Europe/London", 2);
        DST_IDS.put("Europe/Paris", 2);
        DST_IDS.put("Europe/Berlin", 2);
        DST_IDS.put("Australia/Sydney", 3);
        DST_IDS.put("Australia/Melbourne", 3);

        RADIO_IDS.put("Asia/Shanghai", 3);
        RADIO_IDS.put("Asia/Urumqi", 3);
        RADIO_IDS.put("Asia/Taipei", 2);
        RADIO_IDS.put("Asia/Hong_Kong", 5);
        RADIO_IDS.put("Asia/Macau", 6);
    }

    private static final TzLibApi INSTANCE = new TzLibApi();

    /** The piece of the map loaded last, and the area it covers. */
    private TimeZoneMap mMap;
    private double mMapMinLatitude;
    private double mMapMinLongitude;
    private double mMapMaxLatitude;
    private double mMapMaxLongitude;

    private TzLibApi() {
    }

    public static TzLibApi getInstance() {
        return INSTANCE;
    }

    /**
     * Time zone information at a place and time.
     */
    public static class TzInfo {
        /** Whether a zone was found at the place. */
        public Boolean isSuccess = false;
        /** Standard offset from UTC in minutes (without DST). */
        public Integer timezoneCorrectMin = 0;
        /** DST shift in minutes of the current or next DST period; 0 without one. */
        public Integer dstCorrectMin = 0;
        /** Whether DST is in force at the time. */
        public Boolean isDstNow = false;
        /** Start of the current or next DST period (UTC); epoch 0 without one. */
        public Calendar dstStart = epochCalendar();
        /** End of that DST period (UTC); epoch 0 without one. */
        public Calendar dstEnd = epochCalendar();
        /** DST ID of the zone; 0 when it has none. */
        public Integer dstId = 0;
        /** Radio station ID of the zone: 3 China, 2 Taiwan, 5 Hong Kong, 6 Macau, 0 elsewhere. */
        public Integer radioId = 0;
    }

    /**
     * @param latitude  latitude in degrees.
     * @param longitude longitude in degrees.
     * @param calendar  the time to take the offsets at.
     */
    public synchronized TzInfo getTzInfo(double latitude, double longitude, Calendar calendar) {
        TzInfo info = new TzInfo();
        try {
            String zoneId = findZoneId(latitude, longitude);
            if (zoneId == null) {
                return info;
            }
            ZoneRules rules = ZoneId.of(zoneId).getRules();
            Instant now = Instant.ofEpochMilli(calendar.getTimeInMillis());

            info.timezoneCorrectMin = rules.getStandardOffset(now).getTotalSeconds() / 60;
            info.isDstNow = rules.isDaylightSavings(now);

            Instant start = null;
            Instant end = null;
            if (info.isDstNow) {
                // The period in force: back to the transition into DST, on to the one out of it.
                ZoneOffsetTransition transition = rules.previousTransition(now.plusNanos(1));
                for (int i = 0; transition != null && i < MAX_TRANSITIONS; i++) {
                    if (!rules.isDaylightSavings(transition.getInstant().minusSeconds(1))) {
                        start = transition.getInstant();
                        break;
                    }
                    transition = rules.previousTransition(transition.getInstant());
                }
                end = nextTransition(rules, now, false);
                info.dstCorrectMin = (int) rules.getDaylightSavings(now).toMinutes();
            } else {
                start = nextTransition(rules, now, true);
                if (start != null && start.toEpochMilli() - now.toEpochMilli() <= NEXT_DST_LIMIT_MILLIS) {
                    end = nextTransition(rules, start, false);
                    info.dstCorrectMin = (int) rules.getDaylightSavings(start).toMinutes();
                } else {
                    start = null;
                }
            }
            if (start != null && end != null) {
                info.dstStart.setTimeInMillis(start.toEpochMilli());
                info.dstEnd.setTimeInMillis(end.toEpochMilli());
            } else if (!info.isDstNow) {
                info.dstCorrectMin = 0;
            }

            Integer dstId = DST_IDS.get(zoneId);
            info.dstId = (dstId != null) ? dstId : 0;
            Integer radioId = RADIO_IDS.get(zoneId);
            info.radioId = (radioId != null) ? radioId : 0;
            info.isSuccess = true;
        } catch (RuntimeException e) {
            // The zone could not be had: every field keeps its "no information" value.
            return new TzInfo();
        }
        return info;
    }

    /**
     * The first transition after {@code from} into ({@code intoDst} true) or out of DST.
     */
    private static Instant nextTransition(ZoneRules rules, Instant from, boolean intoDst) {
        ZoneOffsetTransition transition = rules.nextTransition(from);
        for (int i = 0; transition != null && i < MAX_TRANSITIONS; i++) {
            if (rules.isDaylightSavings(transition.getInstant()) == intoDst) {
                return transition.getInstant();
            }
            transition = rules.nextTransition(transition.getInstant());
        }
        return null;
    }

    /**
     * The zone ID at the place, or null when the map has none there.
     */
    private String findZoneId(double latitude, double longitude) {
        if (mMap == null
                || latitude < mMapMinLatitude || latitude > mMapMaxLatitude
                || longitude < mMapMinLongitude || longitude > mMapMaxLongitude) {
            mMapMinLatitude = Math.max(-90.0, latitude - REGION_MARGIN);
            mMapMaxLatitude = Math.min(90.0, latitude + REGION_MARGIN);
            mMapMinLongitude = Math.max(-180.0, longitude - REGION_MARGIN);
            mMapMaxLongitude = Math.min(180.0, longitude + REGION_MARGIN);
            mMap = null;
            mMap = TimeZoneMap.forRegion(mMapMinLatitude, mMapMinLongitude, mMapMaxLatitude, mMapMaxLongitude);
        }
        us.dustinj.timezonemap.TimeZone zone = mMap.getOverlappingTimeZone(latitude, longitude);
        return (zone != null) ? zone.getZoneId() : null;
    }

    private static Calendar epochCalendar() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(0);
        return calendar;
    }
}
