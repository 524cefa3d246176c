/*
 * Holds a table of 12-column DST rule rows loaded from a downloaded file or a bundled asset,
 * checks candidate rule files, and answers whether an instant is in daylight saving time for a
 * city. The isSummerTime chain resolves a rule number and then does one of three things: treats it
 * as always on, evaluates one of five rules written in Java (41 to 45), or turns the matching
 * table row into start and end calendars in the year of the queried instant through
 * setDstStartData and setDstEndData. getDstRule and getDstRuleFromTimeZone find transitions by
 * stepping a week at a time and then bisecting down to the minute. The two rule matchers test
 * every rule number from 0 to 45 against two transitions and break ties by raw UTC offset.
 * Instances come from the static loaders, and the row list is only read after construction.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;
import android.text.format.DateFormat;

import com.dradania.casiolib.airdata.AirDataConfig.CheckFileResult;
import com.dradania.casiolib.airdata.AirDataConfig.DstInfoFiles.DstRule;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.common.BleUtil;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * サマータイム（DST実施）ルール情報の管理クラスです。
 */
public final class DstRules {

    /** ログ出力フラグ */
    public static final boolean ENABLE_LOG = false;

    /**
     * One hour in milliseconds. Rules 42 to 45 subtract it from their end instant, and rule 41
     * subtracts it from its February instant.
     */
    private static final long DST_OFFSET_ONE_HOUR = 60 * 60 * 1000;

    /**
     * 常時DST実施を示すルール番号
     */
    public static final int DST_RULE_DST_ON = -1;

    /**
     * Any column holding this byte marks the whole row as undefined (see isUndefine), and that
     * rule then reports no DST. After Integer.decode and the byte cast, a file value of 255
     * becomes this byte.
     */
    private static final byte UNDEFINE_DATA = (byte) 0xff;
    /**
     * In a day column (file value 254), this byte means the day comes from the matching week
     * column instead of a day of month.
     */
    private static final byte UNUSE_DAY_DATA = (byte) 0xfe;

    /**
     * These split a week column. The high nibble is the week of the month, where 14
     * (LAST_WEEK_VALUE) means the last week. The low nibble is the weekday counted from 0, and 0
     * becomes Calendar.SUNDAY after the +1 in setDstStartData.
     */
    private static final int BCD_BIT_MASK = 0xf;
    private static final int BCD_BIT_SHIFT = 4;

    /**
     * Bits of the flag column. Bit 0 reads start and end in UTC and skips the DST-difference
     * shift. Bit 1 marks a period that crosses the year end, which inverts the range test.
     */
    private static final int FLAG_USE_UTC_MASK = 1;
    private static final int FLAG_OVER_YEAR_MASK = 2;

    /**
     * Number of columns per CSV row and bytes per parsed row. load drops lines with any other
     * field count, while checkDstRuleFile accepts lines with at least this many.
     */
    private static final int DST_RULE_VALUE_LENGTH = 12;
    /**
     * The rule matchers loop from 0 up to and including this value, so they probe 46 rule numbers.
     */
    private static final int DST_DEFINE_SIZE = 45;
    /**
     * Byte positions in a row: the rule number, five start fields (month, day, week, hour,
     * minute), the same five end fields, then the flag byte.
     */
    private static final int INDEX_NO = 0;
    private static final int INDEX_START_MONTH = 1;
    private static final int INDEX_START_DAY = 2;
    private static final int INDEX_START_WEEK = 3;
    private static final int INDEX_START_HOUR = 4;
    private static final int INDEX_START_MINUTE = 5;
    private static final int INDEX_END_MONTH = 6;
    private static final int INDEX_END_DAY = 7;
    private static final int INDEX_END_WEEK = 8;
    private static final int INDEX_END_HOUR = 9;
    private static final int INDEX_END_MINUTE = 10;
    private static final int INDEX_FLAG = 11;

    /**
     * Reads the rule-number byte as unsigned, so a stored 0xC8 compares as 200 rather than -56.
     */
    private static final int NO_MASK = 0xff;

    /**
     * Date pattern used only by the debug log lines in checkDstRamadanPeriod.
     */
    private static final CharSequence FORMAT = "yyyy\u5e74MM\u6708dd\u65e5 E\u66dc\u65e5 HH:mm z";
    /**
     * Zone used for a row whose flag has FLAG_USE_UTC_MASK set.
     */
    private static final TimeZone TIME_ZONE_UTC = TimeCorrectInfo.getCommonTimeZoneUTC();

    /**
     * 最終週を示す週の値
     */
    private static final int LAST_WEEK_VALUE = 14;

    /**
     * Rows are kept in file order. Every lookup scans by rule number and stops at the first match,
     * so a later row with a duplicate number is never used.
     */
    private final List<byte[]> mData;

    private DstRules(final List<byte[]> data) {
        mData = data;
    }

    /**
     * 指定の時間軸の夏時間（DST）状態を確認します。<br>
     * CasioLibで利用しているデータ情報から確認を行います。<br>
     * ラマダン期間については通知されている期間から確認を行います。
     * @param cityInfo 都市情報
     * @param deviceType デバイス種別
     * @return 夏時間（DST実施）の有無<br>
     *         {@code true}：夏時間（DST実施）あり<br>
     *         {@code false}：夏時間なし（無効なDSTコードの場合も含む）
     * @deprecated 正確な夏時間状態を取得する場合は {@link #isSummerTime(CityInfo, DeviceType, long)} を使用してください。
     */
    @Deprecated
    public boolean isSummerTime(final CityInfo cityInfo, final DeviceType deviceType) {
        // Evaluates at the library's corrected current time, with the ramadan check enabled.
        return isSummerTime(cityInfo, deviceType, TimeCorrectInfo.getInstance().currentTimeMillis());
    }

    /**
     * 指定の時間軸の夏時間（DST）状態を確認します。<br>
     * CasioLibで利用しているデータ情報から確認を行います。<br>
     * ラマダン期間については通知されている期間から確認を行います。
     * @param cityInfo 都市情報
     * @param deviceType デバイス種別
     * @param time 確認時間（ミリ秒）
     * @return 夏時間（DST実施）の有無<br>
     *         {@code true}：夏時間（DST実施）あり<br>
     *         {@code false}：夏時間なし（無効なDSTコードの場合も含む）
     */
    public boolean isSummerTime(final CityInfo cityInfo, final DeviceType deviceType, final long time) {
        // This public entry always enables the ramadan exclusion; only getDstRule calls the
        // private overload with it disabled.
        return isSummerTime(cityInfo, deviceType, time, true);
    }

    private boolean isSummerTime(final CityInfo cityInfo,
                                 final DeviceType deviceType,
                                 final long time,
                                 final boolean checkRamadan) {
        // Resolves the rule number, a GMT zone built from the city's zone string, and the DST
        // difference for this device type, then evaluates the rule.
        return isSummerTime(cityInfo.getDstRule(deviceType),
                TimeCorrectInfo.getCommonTimeZoneGMT(cityInfo.getTimeZoneString(deviceType)),
                cityInfo.getDstDiff(deviceType), time, checkRamadan);
    }

    private boolean isSummerTime(
                final int dstRule,
                final TimeZone timeZone,
                final int dstDiff,
                final long time,
                final boolean checkRamadan) {

        // The order of checks matters. -1 returns DST at once, 41 to 45 are computed in code and
        // never reach the table, and any other number is looked up among the loaded rows.
        if (dstRule == DST_RULE_DST_ON) {
            return true;
        } else if (dstRule == 41) {
            return isSummerTimeOnDstRule41(timeZone, time);
        } else if (dstRule == 42) {
            return isSummerTimeOnDstRule42(timeZone, time);
        } else if (dstRule == 43) {
            return isSummerTimeOnDstRule43(timeZone, time);
        } else if (dstRule == 44) {
            return isSummerTimeOnDstRule44(timeZone, time);
        } else if (dstRule == 45) {
            return isSummerTimeOnDstRule45(timeZone, time);
        }
        // The first row with this number decides the result. A row containing 0xff gives false,
        // and a number missing from the table also ends as false below.
        for (int i = 0, size = getSize(); i < size; i++) {
            if (getNo(i) == dstRule) {
                if (isUndefine(i)) {
                    return false;
                }
                // A period reported by DstRamadan for this rule cancels DST even inside the row's
                // start–end range. The DstRamadan object is fetched through the library singleton
                // on every call.
                if (checkRamadan) {
                    CasioLib lib = CasioLib.getInstance();
                    DstRamadan dstRamadan = lib.getAirData().getDstInfo().getDstRamadan();
                    if (dstRamadan.isRamadan(dstRule, timeZone, time, dstDiff)) {
                        return false;
                    }
                }
                // Interprets the row within the year of the queried instant.
                return isSummerTime(timeZone, time, dstDiff, getData(i));
            }
        }
        return false;
    }

    private boolean hasSummerTime(final int dstRule) {
        // Follows the same dispatch as the five-argument isSummerTime, except that DST_RULE_DST_ON
        // (-1) is not listed. getNo only yields 0 to 255, so -1 never matches a row and returns
        // false here.
        if (dstRule == 41) {
            return true;
        } else if (dstRule == 42) {
            return true;
        } else if (dstRule == 43) {
            return true;
        } else if (dstRule == 44) {
            return true;
        } else if (dstRule == 45) {
            return true;
        }

        for (int i = 0, size = getSize(); i < size; i++) {
            if (getNo(i) == dstRule) {
                return !isUndefine(i);
            }
        }
        return false;
    }

    private boolean isAlwaysSummerTime(final int dstRule) {

        // The result is true only when the first row with this number is defined and its five
        // start fields equal its five end fields. That is the same condition under which the
        // row-based isSummerTime returns true for every instant. An unknown number gives false.
        byte[] bytes = null;
        for (int i = 0, size = getSize(); i < size; i++) {
            if (getNo(i) == dstRule) {
                if (isUndefine(i)) {
                    return false;
                }
                bytes = getData(i);
                break;
            }
        }

        if (bytes == null) {
            return false;
        }

        // Uses the non-short-circuit & on booleans, so all five comparisons run; the result is
        // true only when every pair matches.
        return bytes[INDEX_START_MONTH] == bytes[INDEX_END_MONTH]
                & bytes[INDEX_START_DAY] == bytes[INDEX_END_DAY]
                & bytes[INDEX_START_WEEK] == bytes[INDEX_END_WEEK]
                & bytes[INDEX_START_HOUR] == bytes[INDEX_END_HOUR]
                & bytes[INDEX_START_MINUTE] == bytes[INDEX_END_MINUTE];
    }

    /**
     * DST情報の期間を取得します。<br>
     * 都市情報と現在時刻からDST開始時間、DST終了時間を取得します。<br>
     * 常時DSTの場合は {@code {0, 0}} が返ります。<br>
     * DSTが実施されていない場合、または期間が求められない場合は {@code null} が返ります。
     * @param target 都市情報
     * @param deviceType デバイス種別
     * @return DST開始＆終了時間（都市、DST種別、タイムゾーンから算出）
     */
    public long[] getDstRule(CityInfo target, DeviceType deviceType) {

        if (target == null) {
            return null;
        }
        int dst = target.getDstRule(deviceType);
        // A rule without DST gives null. This includes -1, because hasSummerTime returns false for
        // it.
        if (!hasSummerTime(dst)){
            return null;
        }

        // A row whose start equals its end has no transitions to find, so the marker {0, 0} is
        // returned instead of a period.
        if (isAlwaysSummerTime(dst)) {
            return new long[]{0, 0};
        }

        final CityInfo cityInfo = target;
        final DeviceType type = deviceType;
        // Adapter that passes the ramadan-free check to the transition search, so ramadan gaps
        // inside the period are not taken as transitions.
        IDstCheckable target2 = new IDstCheckable() {
            @Override
            public boolean isSummerTime(long time) {
                return DstRules.this.isSummerTime(cityInfo, type, time, false);
            }
        };
        long now = TimeCorrectInfo.getInstance().currentTimeMillis();
        // Only rule 22 can move this reference instant; every other rule searches from now.
        long update = updateDstRuleStartTime(now, cityInfo, type);
        long start;

        // If the reference instant is in DST, search backwards for the moment DST began; otherwise
        // search forwards for the next start.
        if (isSummerTime(cityInfo, type, update, false)) {
            start = getChangeDstTime(target2, update, true);
        } else {
            start = getChangeDstTime(target2, update, false);
        }
        // Searching forwards from the start, the next change is the end of the same period.
        long end = getChangeDstTime(target2, start, false);
        // A failed search returns 0 (the state stayed DST for 60 weeks) or -1 (it stayed off), and
        // either one makes the result null.
        if (start > 0 && end > 0) {
            return new long[]{start, end};
        }
        return null;
    }

    private long updateDstRuleStartTime(final long time, final CityInfo cityInfo, final DeviceType type) {
        // Applies to rule 22 only. If now lies strictly inside the hard-coded window built below,
        // the search starts from a fixed instant written into now's calendar instead. On a lenient
        // calendar, HOUR_OF_DAY 24 rolls over to midnight of the next day.
        if (cityInfo.getDstRule(type) == 22) {
            TimeZone timeZone = TimeCorrectInfo.getCommonTimeZoneGMT(cityInfo.getTimeZoneString(type));
            Calendar now = createCalendar(timeZone, time);
            Calendar startOfLastYear = createHourCalendar(timeZone, time);
            Calendar endOfCurrentYear = createHourCalendar(timeZone, time);
            startOfLastYear.set(Calendar.YEAR, 2014);
            startOfLastYear.set(Calendar.MONTH, Calendar.SEPTEMBER);
            startOfLastYear.set(Calendar.DAY_OF_MONTH, 25);
            startOfLastYear.set(Calendar.HOUR_OF_DAY, 24);
            endOfCurrentYear.set(Calendar.YEAR, 2015);
            endOfCurrentYear.set(Calendar.MONTH, Calendar.DECEMBER);
            endOfCurrentYear.set(Calendar.DAY_OF_MONTH, 31);
            endOfCurrentYear.set(Calendar.HOUR_OF_DAY, 24);
            if (isSummerTime(now, startOfLastYear, endOfCurrentYear)) {
                now.set(Calendar.YEAR, 2016);
                now.set(Calendar.MONTH, Calendar.JANUARY);
                now.set(Calendar.DAY_OF_MONTH, 1);
                now.set(Calendar.HOUR_OF_DAY, 1);
                return now.getTimeInMillis();
            }
        }
        return time;
    }

    /**
     * A one-method probe that lets the transition search run against a table rule (getDstRule) or
     * against the platform zone (getDstRuleFromTimeZone).
     */
    private interface IDstCheckable {
        boolean isSummerTime(long time);
    }

    /**
     * タイムゾーンのDST期間情報からDSTルールNoを取得します。
     * @param timeZone DST実施対象のタイムゾーン
     * @return 決定したDSTルールのNo。該当無しの場合は{@code 0}です。
     */
    public int getDstRuleFromTimeZone(TimeZone timeZone) {
        // Platform DST savings in minutes; a zone without savings maps to rule 0 at once. The same
        // value is used as the DST difference when rules are probed.
        final int diffmin =
                (int) TimeUnit.MILLISECONDS.toMinutes(timeZone.getDSTSavings());
        if (diffmin == 0) {
            return 0;
        }
        final long changeDiff = 60 * 1000L;
        IDstCheckable target = new IDstCheckable() {
            @Override
            public boolean isSummerTime(long time) {
                return DstRules.isSummerTime(timeZone, time);
            }
        };
        // The first change after now is called start, but it is a DST end when now is in DST. The
        // match test below compares against nowDst, so it works in either direction.
        long time = TimeCorrectInfo.getInstance().currentTimeMillis();
        // 現在時刻から未来方向でDST状態が切り替わる時間を算出
        long start = getChangeDstTime(target, time, false);
        // -1 means the zone stays out of DST for the next 60 weeks.
        if (start < 0) {
            return 0;
        }
        // 0 means the zone stays in DST for the next 60 weeks. In that case the first rule number
        // whose row has equal start and end fields is chosen.
        if (start == 0) {
            // 切替が見つからない常時DSTの場合
            for (int a = 0; a <= DST_DEFINE_SIZE; a++) {
                if (isAlwaysSummerTime(a)) {
                    return a;
                }
            }
            return 0;
        }
        long end = getChangeDstTime(target, start, false); // 開始時間から一番近い終了時間を算出
        // A result of 0 or -1 means the second change was not found within 60 weeks, and the match
        // then ends with 0.
        if (end <= 0) {
            return 0;
        }
        // State at now. It sets which side of each transition is expected to be DST.
        boolean nowDst = isSummerTime(timeZone, time);
        List<Integer> list = new ArrayList<Integer>();
        for (int a = 0; a <= DST_DEFINE_SIZE; a++) {
            if (!hasSummerTime(a)) {
                continue;
            }

            // Each rule is probed one minute on either side of both transitions, with the ramadan
            // exclusion on and the zone's own savings as the DST difference.
            boolean beforeStart = isSummerTime(a, timeZone, diffmin, (start - changeDiff), true);
            boolean afterStart = isSummerTime(a, timeZone, diffmin, (start + changeDiff), true);
            boolean beforeEnd = isSummerTime(a, timeZone, diffmin, (end - changeDiff), true);
            boolean afterEnd = isSummerTime(a, timeZone, diffmin, (end + changeDiff), true);

            // A rule matches when it agrees with the zone at the two outer probes and disagrees at
            // the two inner probes, meaning its period flips within the same two-minute spans.
            if (beforeStart == nowDst
                    && afterStart != nowDst
                    && beforeEnd != nowDst
                    && afterEnd == nowDst) {
                list.add(a);
            }
        }

        int group = 0;
        int hit = 0;
        if (!list.isEmpty()) {
            hit = list.get(0).intValue();
        }

        // Ties are settled by fixed rules on the raw offset, and later steps override earlier
        // ones. Example: candidates [2, 5] at +1 h set group to 2, the presence of 5 then sets hit
        // to 5, and with no 17 or 24 the result is 5. If group was never set, as with [3, 7] at +5
        // h, the result falls back to 0.
        if (list.size() > 1) {
            long rawOffset = timeZone.getRawOffset();

            // 複数ヒットする場合はオフセットと候補の組み合わせで選択
            if (list.contains(45) && TimeUnit.HOURS.toMillis(-3) == rawOffset) {
                group = 45;
            } else if (list.contains(2) && TimeUnit.HOURS.toMillis(-1) <= rawOffset
            && rawOffset <= TimeUnit.HOURS.toMillis(2)) {
                group = 2;
            } else if (!list.contains(2) && !list.contains(3)
                    && !list.contains(14) && !list.contains(45)) {
                group = hit;
            }
            // Rule 23 needs an offset of exactly 12 h 45 min and rule 20 exactly 13 h. Otherwise,
            // any of 5, 23 or 20 in the list gives 5.
            if (list.contains(23) && TimeUnit.MINUTES.toMillis(12 * 60 + 45) == rawOffset) {
                hit = 23;
            } else if (list.contains(20) && TimeUnit.HOURS.toMillis(13) == rawOffset) {
                hit = 20;
            } else if (list.contains(5) || list.contains(23) || list.contains(20)) {
                hit = 5;
            } else {
                hit = group;
            }

            // Final override: 24 only at exactly -6 h; otherwise 17 whenever 17 or 24 is a
            // candidate.
            if (list.contains(24) && TimeUnit.HOURS.toMillis(-6) == rawOffset) {
                hit = 24;
            } else if (list.contains(17) || list.contains(24)) {
                hit = 17;
            }
        }

        // A single candidate is returned as it is, and no candidate gives 0.
        return hit;
    }

    /**
     * ユーザー指定のDST期間からDSTルールNoを取得します。
     * @param dstStartTime 開始時間
     * @param dstEndTime 終了時間
     * @param diffmin 時差情報
     * @param timeZone タイムゾーン情報
     * @return 決定したDSTルールのNo
     */
    public int getDstRuleFromStartEnd(final Calendar dstStartTime,
                                final Calendar dstEndTime,
                                final int diffmin,
                                final int timeZone) {
        // Uses the same matching as getDstRuleFromTimeZone, but on instants supplied by the
        // caller. No DST difference gives 0, and so do two instants both at the epoch.
        if (diffmin == 0) {
            return 0;
        }
        long start = dstStartTime.getTimeInMillis();
        long end = dstEndTime.getTimeInMillis();

        if (start == 0 && end == 0) {
            return 0;
        }
        // The int offset is turned into a zone through the library's zone helpers before the rules
        // are probed.
        TimeZone tz = TimeCorrectInfo.getCommonTimeZoneGMT(CasioLibUtil.getTimeZone(timeZone));

        long changeTime = 60 * 1000L;

        List<Integer> list = new ArrayList<Integer>();
        for (int a = 0; a <= DST_DEFINE_SIZE; a++) {
            if (!hasSummerTime(a)) {
                continue;
            }

            boolean beforeStart = isSummerTime(a, tz, diffmin, (start - changeTime), true);
            boolean afterStart = isSummerTime(a, tz, diffmin, (start + changeTime), true);
            boolean beforeEnd = isSummerTime(a, tz, diffmin, (end - changeTime), true);
            boolean afterEnd = isSummerTime(a, tz, diffmin, (end + changeTime), true);

            // Unlike the zone-based matcher, the expected pattern is fixed: off before start, on
            // after start, on before end, off after end.
            if (!beforeStart
                    && afterStart
                    && beforeEnd
                    && !afterEnd) {
                list.add(a);
            }
        }

        // 先頭を選択
        int group = 0;
        int hit = 0;
        if (!list.isEmpty()) {
            hit = list.get(0);
        }

        if (list.size() > 1) {
            // The timeZone argument itself is compared against the millisecond offsets here. Apart
            // from that, the tie-break repeats the one in getDstRuleFromTimeZone.
            long rawOffset = timeZone;

            // 複数ヒットする場合はオフセットと候補の組み合わせで選択
            if (list.contains(45) && TimeUnit.HOURS.toMillis(-3) == rawOffset) {
                group = 45;
            } else if (list.contains(2) && TimeUnit.HOURS.toMillis(-1) <= rawOffset
                    && rawOffset <= TimeUnit.HOURS.toMillis(2)) {
                group = 2;
            } else if (!list.contains(2) && !list.contains(3)
                    && !list.contains(14) && !list.contains(45)) {
                group = hit;
            }

            if (list.contains(23) && TimeUnit.MINUTES.toMillis(12 * 60 + 45) == rawOffset) {
                hit = 23;
            } else if (list.contains(20) && TimeUnit.HOURS.toMillis(13) == rawOffset) {
                hit = 20;
            } else if (list.contains(5) || list.contains(23) || list.contains(20)) {
                hit = 5;
            } else {
                hit = group;
            }

            if (list.contains(24) && TimeUnit.HOURS.toMillis(-6) == rawOffset) {
                hit = 24;
            } else if (list.contains(17) || list.contains(24)) {
                hit = 17;
            }
        }
        return hit;
    }

    private static boolean isSummerTime(final TimeZone timeZone, final long time) {
        // DSTオフセットがあれば夏時間
        Calendar calendar =
                TimeCorrectInfo.getCommonCalendar(
                        timeZone, time);
        // Any non-zero DST_OFFSET at that instant counts as summer time, so only the platform zone
        // data is consulted.
        return calendar.get(Calendar.DST_OFFSET) != 0;
    }

    /**
     * Steps one week at a time, forwards or, when dst is true, backwards, until a probe's state
     * differs from the state at time. It then bisects between time and that probe. Example: DST
     * starts ten days ahead; the probe at +7 days still matches and the one at +14 days differs,
     * so bisection runs over [time, time + 14 days].
     */
    private static long getChangeDstTime(final IDstCheckable target, final long time, boolean dst) {
        boolean summerTime = target.isSummerTime(time);
        long aroundTime = TimeUnit.DAYS.toMillis(7);
        // 1週間単位で最大60週先（dst指定時は過去）までDST状態の異なる時間を検索
        long searchTime = time;
        int aLimit = 0;
        for (; ; ) {
            // After 60 weeks with no change it returns 0 if the state was DST and -1 if not.
            // Callers read these values as always on and never on.
            if (aLimit == 60) {
                Log.w(Log.Tag.OTHER, "not found change Dst Time. dst=" + summerTime);
                return summerTime ? 0 : -1;
            }
            aLimit++;
            searchTime += (dst ? -1 : 1) * aroundTime;
            if (summerTime != target.isSummerTime(searchTime)) {
                break;
            }
        }
        // The arguments are ordered so that the earlier instant comes first in the bisection.
        if (dst) {
            return getChangeDstTime(target, searchTime, time);
        } else {
            return getChangeDstTime(target, time, searchTime);
        }
    }

    /**
     * The bisection keeps the rule that the states at aTime and bTime differ, and keeps whichever
     * half still has differing ends. It stops at minute resolution, so a 60-week span needs about
     * 20 levels of recursion.
     */
    private static long getChangeDstTime(final IDstCheckable target, final long aTime, final long bTime) {
        // Both ends are truncated to the minute plus 1 ms. Example: 10:00:30 becomes 10:00:00.001.
        long timeA = aTime - aTime % (60 * 1000) + 1;
        long timeB = bTime - bTime % (60 * 1000) + 1;
        // 分単位まで絞り込めたら切替時間を決定
        if (timeA == timeB || timeA + (60 * 1000) == timeB) {
            // When the ends are equal or one minute apart, it returns timeA if timeA and the
            // following minute share a state, and otherwise that following minute.
            long nextTime = timeA + (60 * 1000);
            return target.isSummerTime(timeA) == target.isSummerTime(nextTime) ? timeA : nextTime;
        }
        long middle = (aTime + bTime) / 2;
        if (target.isSummerTime(aTime) == target.isSummerTime(middle)) {
            return getChangeDstTime(target, middle, bTime);
        }
        return getChangeDstTime(target, aTime, middle);
    }

    /**
     * Strictly between: an instant exactly at start or exactly at end is not inside.
     */
    private static boolean isSummerTime(final Calendar now, final Calendar start, final Calendar end) {
        return now.after(start) && now.before(end);
    }

    private static boolean isSummerTime(final TimeZone tz,
                                        final long time, final int diffmin, final byte[] bytes) {
        final Calendar now;
        final Calendar start;
        final Calendar end;

        // Start and end are built in the year of time, in the city zone or in UTC depending on the
        // flag, with seconds and milliseconds zeroed.
        boolean isUseUtc = (bytes[INDEX_FLAG] & FLAG_USE_UTC_MASK) != 0;
        TimeZone timeZone = (isUseUtc) ? TIME_ZONE_UTC : tz;
        now = createCalendar(timeZone, time);
        start = createMinuteCalendar(timeZone, time);
        end = createMinuteCalendar(timeZone, time);

        setDstStartData(bytes, start);
        setDstEndData(bytes, end);

        if (start.equals(end)) {
            return true;    // 開始と終了が同じ場合は常時DST (true)
        }

        // In zone time the end moves earlier by the DST difference; for example, diffmin 60 turns
        // a 02:00 end into 01:00. UTC rows skip this shift.
        if (!isUseUtc) {
            long endTime = end.getTimeInMillis();
            end.setTimeInMillis(endTime - TimeUnit.MINUTES.toMillis(diffmin));
        }

        // Over-year rows wrap, and DST holds outside the open interval (end, start). Example:
        // start in October and end in March; a January instant is not between the March end and
        // the October start, so it is in DST.
        if ((bytes[INDEX_FLAG] & FLAG_OVER_YEAR_MASK) == 0) {
            return isSummerTime(now, start, end);
        } else {
            return !isSummerTime(now, end, start);
        }
    }

    /**
     * Writes the row's start fields into the calendar and keeps its year. Only month, day or
     * weekday-in-month, hour and minute are set.
     */
    private static void setDstStartData(final byte[] bytes, final Calendar calendar) {
        int offset = 0;
        // Months are stored 1-based while Calendar months are 0-based, hence the -1.
        calendar.set(Calendar.MONTH, BleUtil.toIntFromBCD(bytes[INDEX_START_MONTH]) - 1 + offset);
        // With day 0xfe the weekday-in-month form is used. Week nibble 14 becomes -1, which
        // Calendar reads as the last such weekday of the month. Example: week byte 0xE0 means the
        // last Sunday, and 0x21 the second Monday.
        if (bytes[INDEX_START_DAY] == UNUSE_DAY_DATA) {
            int weekOfDay = (bytes[INDEX_START_WEEK] >> BCD_BIT_SHIFT) & BCD_BIT_MASK;
            int dayOfWeek = bytes[INDEX_START_WEEK] & BCD_BIT_MASK;
            int weekOfMonth = (LAST_WEEK_VALUE == weekOfDay) ? -1 : weekOfDay;
            int add = 1;
            calendar.set(Calendar.DAY_OF_WEEK, add + dayOfWeek);
            calendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekOfMonth);
        } else {
            calendar.set(Calendar.DAY_OF_MONTH, BleUtil.toIntFromBCD(bytes[INDEX_START_DAY]));
        }

        calendar.set(Calendar.HOUR_OF_DAY, BleUtil.toIntFromBCD(bytes[INDEX_START_HOUR]));
        calendar.set(Calendar.MINUTE, BleUtil.toIntFromBCD(bytes[INDEX_START_MINUTE]));
    }

    /**
     * Uses the same layout as setDstStartData, applied to the end columns.
     */
    private static void setDstEndData(final byte[] bytes, final Calendar calendar) {
        int offset = 0;
        calendar.set(Calendar.MONTH, BleUtil.toIntFromBCD(bytes[INDEX_END_MONTH]) - 1 + offset);
        if (bytes[INDEX_END_DAY] == UNUSE_DAY_DATA) {
            int weekOfDay = (bytes[INDEX_END_WEEK] >> BCD_BIT_SHIFT) & BCD_BIT_MASK;
            int dayOfWeek = bytes[INDEX_END_WEEK] & BCD_BIT_MASK;
            int weekOfMonth = (LAST_WEEK_VALUE == weekOfDay) ? -1 : weekOfDay;
            int add = 1;
            calendar.set(Calendar.DAY_OF_WEEK, add + dayOfWeek);
            calendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekOfMonth);
        } else {
            calendar.set(Calendar.DAY_OF_MONTH, BleUtil.toIntFromBCD(bytes[INDEX_END_DAY]));
        }
        calendar.set(Calendar.HOUR_OF_DAY, BleUtil.toIntFromBCD(bytes[INDEX_END_HOUR]));
        calendar.set(Calendar.MINUTE, BleUtil.toIntFromBCD(bytes[INDEX_END_MINUTE]));
    }

    /**
     * Rule 41 is computed in code. The calendars mark the gap between the February instant and
     * October, and DST is reported outside that gap, so the period spans the year end. Because the
     * range test is strict, instants exactly at either boundary count as DST.
     */
    private static boolean isSummerTimeOnDstRule41(TimeZone timeZone, long time) {

        final Calendar now = createCalendar(timeZone, time);
        final Calendar start;
        final Calendar end;

        // The listed years start at the fourth Sunday of February instead of the third.
        boolean useFourthWeek = false;
        switch (now.get(Calendar.YEAR)) {
            case 2012:      //1
            case 2015:      //2
            case 2023:      //3
            case 2026:      //4
            case 2034:      //5
            case 2037:      //6
            case 2039:      //7
            case 2042:      //8
            case 2045:      //9
            case 2048:      //10
            case 2050:      //11
            case 2053:      //12
            case 2061:      //13
            case 2064:      //14
            case 2066:      //15
            case 2072:      //16
            case 2075:      //17
            case 2077:      //18
            case 2080:      //19
            case 2091:      //20
                useFourthWeek = true;
                break;
            default:
                break;
        }

        // Boundary of the non-DST gap: the third Sunday of October at 00:00 in the year of now.
        end = createHourCalendar(timeZone, time);
        end.set(Calendar.MONTH, Calendar.OCTOBER);
        end.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        end.set(Calendar.DAY_OF_WEEK_IN_MONTH, 3);
        end.set(Calendar.HOUR_OF_DAY, 0);

        start = createHourCalendar(timeZone, time);
        start.set(Calendar.MONTH, Calendar.FEBRUARY);
        start.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        start.set(Calendar.DAY_OF_WEEK_IN_MONTH, useFourthWeek ? 4 : 3);
        start.set(Calendar.HOUR_OF_DAY, 0);
        // The February boundary is one hour before that Sunday's 00:00.
        start.setTimeInMillis(start.getTimeInMillis() - DST_OFFSET_ONE_HOUR);

        return !isSummerTime(now, start, end);
    }

    private static boolean isSummerTimeOnDstRule42(TimeZone timeZone, long time) {
        final Calendar now;
        final Calendar start;
        final Calendar end;

        now = createCalendar(timeZone, time);
        start = createHourCalendar(timeZone, time);
        end = createHourCalendar(timeZone, time);

        // Rule 42 gives DST from two days before the last Sunday of March at 02:00 until one hour
        // before 02:00 on the last Sunday of October.
        start.set(Calendar.MONTH, Calendar.MARCH);
        start.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        start.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
        start.set(Calendar.HOUR_OF_DAY, 2);
        // get forces the weekday fields to be resolved first; setting DATE afterwards makes the
        // calendar use that day of month, two days earlier.
        start.set(Calendar.DATE, start.get(Calendar.DATE) - 2);

        end.set(Calendar.MONTH, Calendar.OCTOBER);
        end.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        end.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
        end.set(Calendar.HOUR_OF_DAY, 2);

        end.setTimeInMillis(end.getTimeInMillis() - DST_OFFSET_ONE_HOUR);

        return isSummerTime(now, start, end);
    }

    /**
     * Gregorian leap-year test.
     */
    private static boolean isLeapYear(int year) {
        return (year % 4) == 0 && ((year % 100) != 0 || (year % 400) == 0);
    }

    private static boolean isSummerTimeOnDstRule43(TimeZone timeZone, long time) {
        final Calendar now;
        final Calendar start;
        final Calendar end;

        now = createCalendar(timeZone, time);
        int year = now.get(Calendar.YEAR);
        // Picks the day of month, 21 or 22, by year range: 2000 and leap years up to 2023; from
        // 2024, a leap year or the year after one; from 2056, a leap year or either of the two
        // years after one; every year from 2088 to 2099. Any other year uses 22. Example: 2025
        // follows the leap year 2024, so it gets 21, while 2026 gets 22.
        boolean isMehr = (2000 <= year && year <= 2023) ? (year == 2000 || isLeapYear(year)) :
                (2024 <= year && year <= 2055) ? (isLeapYear(year) || isLeapYear(year - 1)) :
                        (2056 <= year && year <= 2087) ? (isLeapYear(year) || isLeapYear(year - 1)
                                || isLeapYear(year - 2)) :
                                (2088 <= year && year <= 2099);
        start = createHourCalendar(timeZone, time);
        end = createHourCalendar(timeZone, time);

        start.set(Calendar.MONTH, Calendar.MARCH);
        start.set(Calendar.DAY_OF_MONTH, isMehr ? 21 : 22);
        start.set(Calendar.HOUR_OF_DAY, 0);

        end.set(Calendar.MONTH, Calendar.SEPTEMBER);
        end.set(Calendar.DAY_OF_MONTH, isMehr ? 21 : 22);
        end.set(Calendar.HOUR_OF_DAY, 0);

        end.setTimeInMillis(end.getTimeInMillis() - DST_OFFSET_ONE_HOUR);

        return isSummerTime(now, start, end);
    }

    private static boolean isSummerTimeOnDstRule44(TimeZone timeZone, long time) {

        final Calendar now;
        final Calendar start;
        final Calendar end;

        now = createCalendar(timeZone, time);
        start = createHourCalendar(timeZone, time);
        end = createHourCalendar(timeZone, time);


        start.set(Calendar.MONTH, Calendar.MARCH);
        start.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
        start.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
        // Hour 24 of the last Thursday of March rolls over to 00:00 of the following day on a
        // lenient calendar.
        start.set(Calendar.HOUR_OF_DAY, 24);

        end.set(Calendar.MONTH, Calendar.SEPTEMBER);
        end.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
        end.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
        end.set(Calendar.HOUR_OF_DAY, 0);

        // If the last Friday of September falls on the 28th or later, the second-last Friday is
        // used instead; a last Friday on the 29th moves the end to the 22nd.
        if (end.get(Calendar.DAY_OF_MONTH) >= 28) {
            end.set(Calendar.DAY_OF_WEEK_IN_MONTH, -2);
        }
        end.setTimeInMillis(end.getTimeInMillis() - DST_OFFSET_ONE_HOUR);

        return isSummerTime(now, start, end);
    }

    private static boolean isSummerTimeOnDstRule45(TimeZone timeZone, long time) {
        final Calendar now;
        final Calendar start;
        final Calendar end;

        now = createCalendar(timeZone, time);
        start = createHourCalendar(timeZone, time);
        end = createHourCalendar(timeZone, time);

        start.set(Calendar.MONTH, Calendar.MARCH);
        start.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        start.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
        // Start is 22:00 on the day before the last Sunday of March.
        start.set(Calendar.HOUR_OF_DAY, 22);
        start.set(Calendar.DATE, start.get(Calendar.DATE) - 1);

        end.set(Calendar.MONTH, Calendar.OCTOBER);
        end.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        end.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
        end.set(Calendar.HOUR_OF_DAY, 23);
        // End is 23:00 on the day before the last Sunday of October, and the one-hour shift below
        // moves it to 22:00.
        end.set(Calendar.DATE, end.get(Calendar.DATE) - 1);

        end.setTimeInMillis(end.getTimeInMillis() - DST_OFFSET_ONE_HOUR);

        return isSummerTime(now, start, end);
    }

    /**
     * 夏時間（DST実施）ルール情報の件数を取得します。
     * @return ルール情報件数
     */
    public int getSize() {
        return mData.size();
    }

    /**
     * ルールデータを取得します。
     * @param index インデックス
     * @return ルールデータ
     */
    public byte[] getData(final int index) {
        return mData.get(index);
    }

    private static Calendar createCalendar(final TimeZone timeZone, final long time) {
        return TimeCorrectInfo.getCommonCalendar(timeZone, time);
    }

    /**
     * Zeroes minute, second and millisecond and keeps the date and hour of time. Callers overwrite
     * the date fields but keep the year.
     */
    private static Calendar createHourCalendar(final TimeZone timeZone, final long time) {
        Calendar calendar = createMinuteCalendar(timeZone, time);
        calendar.set(Calendar.MINUTE, 0);
        return calendar;
    }

    private static Calendar createMinuteCalendar(final TimeZone timeZone, final long time) {
        Calendar calendar = createCalendar(timeZone, time);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * True if any column, not only the first, holds 0xff.
     */
    private boolean isUndefine(final int index) {
        byte[] bytes = mData.get(index);
        for (byte aData : bytes) {
            if (aData == UNDEFINE_DATA) {
                return true;
            }
        }
        return false;
    }

    private int getNo(final int index) {
        byte[] bytes = mData.get(index);
        return bytes[INDEX_NO] & NO_MASK;
    }

    /**
     * DSTルールおよび期間に対してのラマダン期間の有効性チェック処理となります.
     * @param dstRule DSTルール番号
     * @param start ラマダン開始時刻
     * @param end ラマダン終了時刻
     * @param id タイムゾーンid
     * @return 有効判定状態 {@code true} 判定結果有効<br> {@code false} 判定結果無効
     */
    public boolean checkDstRamadanPeriod(
            final int dstRule,
            final Calendar start,
            final Calendar end,
            final String id) {
        // A ramadan range is accepted only if all of these hold: it is ordered, the rule is
        // defined, its years fit the rule's shape, and both ends fall strictly inside that rule's
        // DST period for the matching year.
        if (!start.before(end)) {
            Log.w(Log.Tag.OTHER, "invalid ramadan (start < end):" + id);
            return false;
        }

        byte[] bytes = null;
        // Only the first row with this number is considered; if it is undefined, a later row with
        // the same number is not tried.
        for (int i = 0, size = getSize(); i < size; i++) {
            if (getNo(i) == dstRule) {
                if (!isUndefine(i)) {
                    bytes = getData(i);
                }
                break;
            }
        }
        if (bytes == null) {
            Log.w(Log.Tag.OTHER, "invalid ramadan (undefine dst rule):" + id);
            return false;
        }

        // Over-year rules allow the range to end in the following year; other rules require both
        // ends in the same year.
        final boolean overYear = (bytes[INDEX_FLAG] & FLAG_OVER_YEAR_MASK) != 0;
        if (overYear) {
            if (start.get(Calendar.YEAR) != end.get(Calendar.YEAR)
                    && start.get(Calendar.YEAR) + 1 != end.get(Calendar.YEAR)) {
                Log.w(Log.Tag.OTHER, "invalid ramadan (yaer flag 1):" + id);
                return false;
            }
        } else {
            if (start.get(Calendar.YEAR) != end.get(Calendar.YEAR)) {
                Log.w(Log.Tag.OTHER, "invalid ramadan (yaer flag 0):" + id);
                return false;
            }
        }

        // Both test calendars start as copies of start, so the DST period is built in the year and
        // zone of the ramadan start.
        Calendar startTest = (Calendar) start.clone();
        Calendar endTest = (Calendar) start.clone();
        setDstStartData(bytes, startTest);
        if (overYear) {
            // For an over-year rule, a ramadan start before this year's DST start belongs to the
            // period that began the previous year; otherwise that period ends in the next year.
            // Example: a January start with DST starting in October takes the previous October as
            // the start and keeps the end in this year. The start fields are applied again after
            // the year change, so a weekday-based day is recomputed for that year.
            if (start.before(startTest)) {
                startTest.set(Calendar.YEAR, startTest.get(Calendar.YEAR) - 1);
                setDstStartData(bytes, startTest);
            } else {
                endTest.set(Calendar.YEAR, endTest.get(Calendar.YEAR) + 1);
            }
        }
        setDstEndData(bytes, endTest);

        Log.d(Log.Tag.OTHER, "DST    :" + DateFormat.format(FORMAT, startTest)
                + ", " + DateFormat.format(FORMAT, endTest));
        Log.d(Log.Tag.OTHER, "Ramadan:" + DateFormat.format(FORMAT, start)
                + ", " + DateFormat.format(FORMAT, end));

        // A row with identical start and end means DST is always on, and this check rejects it.
        if (startTest.equals(endTest)) {
            Log.w(Log.Tag.OTHER, "invalid ramadan (dst on):" + id);
            return false;
        }

        // Both ends of the ramadan range must lie strictly between the DST start and end.
        if (!startTest.before(start) || !start.before(endTest)) {
            Log.w(Log.Tag.OTHER, "invalid ramadan (start year period):" + id);
            return false;
        }
        if (!startTest.before(end) || !end.before(endTest)) {
            Log.w(Log.Tag.OTHER, "invalid ramadan (end year period):" + id);
            return false;
        }
        return true;
    }

    public static DstRules loadDstRules(Context context, DstRule target) {
        // Only RULE and RULE_2 are accepted; any other target throws IllegalArgumentException.
        if (target != DstRule.RULE
                && target != DstRule.RULE_2) {
            throw new IllegalArgumentException("target=" + target);
        }
        List<byte[]> data = new ArrayList<byte[]>();

        // ダウンロードファイルを読み込めるなら、ダウンロードファイルを優先
        if (CasioLib.getInstance().getAirData().getDstInfo().getDstVersion().isUseDownloadFile()) {
            // The downloaded file is read only when the version info allows it and the file
            // exists. A read error is logged, and any rows parsed before it are kept.
            File importFile = target.getLocalFile(context, false);
            if (importFile.exists()) {
                FileReader reader = null;
                try {
                    reader = FileReader.createFromFile(importFile);
                    load(reader, data);
                } catch (IOException ex) {
                    Log.w(Log.Tag.OTHER, "catch:", ex);
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            }
        }

        // The bundled asset is read whenever nothing was loaded: the download was disabled,
        // missing or empty, or failed before its first row.
        if (data.isEmpty()) {
            FileReader reader = null;
            try {
                String path = target.getLocalFile(context, true).getPath();
                reader = FileReader.createFromAssets(context, path);
                load(reader, data);
            } catch (IOException ex) {
                Log.w(Log.Tag.OTHER, "catch:", ex);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        // If both sources fail, an empty table is still returned, and every lookup then reports no
        // DST.
        return new DstRules(data);
    }

    /**
     * Loads from any file with no asset fallback; a missing file gives an empty table.
     */
    public static DstRules loadDstRulesFromFile(File file) {
        List<byte[]> data = new ArrayList<byte[]>();
        if (file.exists()) {
            FileReader reader = null;
            try {
                reader = FileReader.createFromFile(file);
                load(reader, data);
            } catch (IOException ex) {
                Log.w(Log.Tag.OTHER, "catch:", ex);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
        return new DstRules(data);
    }

    private static void load(FileReader reader, List<byte[]> data) throws IOException {
        // The first line is a header (per-column sums, see checkDstRuleFile) and is always
        // skipped.
        for (boolean isSkip = true; ; ) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            if (isSkip) {
                isSkip = false;
                continue;
            }
            String[] values = line.split(",");
            // Lines without exactly 12 fields are logged and skipped.
            if (values.length != DST_RULE_VALUE_LENGTH) {
                Log.w(Log.Tag.OTHER, "Unknown DST Rule data:" + line);
                continue;
            }
            try {
                byte[] bytes = new byte[DST_RULE_VALUE_LENGTH];
                for (int a = 0; a < DST_RULE_VALUE_LENGTH; a++) {
                    // Integer.decode accepts decimal and 0x-prefixed hex. The byte cast keeps the
                    // low 8 bits, so 255 becomes 0xff and 254 becomes 0xfe. A single bad field
                    // drops the whole line.
                    bytes[a] = (byte) Integer.decode(values[a]).intValue();
                }
                data.add(bytes);
            } catch (NumberFormatException ex) {
                Log.w(Log.Tag.OTHER, "Unknown value:" + line, ex);
            }
        }
    }

    /**
     * Checks a candidate rule file without loading it. The first line holds the expected column
     * sums, and every later line is range-checked column by column. The file passes only if every
     * check holds and the sums match the header.
     */
    public static boolean checkDstRuleFile(final File importFile, final DstRule target) {
        if (target != DstRule.RULE
                && target != DstRule.RULE_2) {
            throw new IllegalArgumentException("target=" + target);
        }

        if (!importFile.exists()) {
            Log.w(Log.Tag.OTHER, "checkDstRuleFile() file is not found.");
            return false;
        }

        // Stays NO_DATA when no header was read, including for an empty file, and the result is
        // then false.
        CheckFileResult ret = CheckFileResult.NO_DATA;

        // count starts at -1 to show that no header has been read yet; sum adds up each column
        // over the data rows.
        final int[] count = new int[DST_RULE_VALUE_LENGTH];
        final int[] sum = new int[DST_RULE_VALUE_LENGTH];
        Arrays.fill(count, -1);
        Arrays.fill(sum, 0);

        boolean isHeader = true;
        int line = 0;
        String data = null;
        FileReader reader = null;
        try {
            reader = FileReader.createFromFile(importFile);

            while (true) {
                data = reader.readLine();
                if (data == null) {
                    break;
                }

                String[] values = data.split(",");
                // A line with fewer than 12 fields is a format error, the header included; extra
                // fields are ignored.
                if (values.length >= DST_RULE_VALUE_LENGTH) {
                    // 先頭行は各列の合計値
                    if (isHeader) {
                        // Header values go through parseInt, so they must be decimal, unlike the
                        // data fields.
                        for (int a = 0; a < DST_RULE_VALUE_LENGTH; a++) {
                            count[a] = Integer.parseInt(values[a]);
                        }
                        isHeader = false;
                        continue;
                    }

                    // Data fields use decode, so hex is allowed. A malformed number ends the scan
                    // in the NumberFormatException handler.
                    int no = Integer.decode(values[0]);
                    int startM = Integer.decode(values[1]);
                    int startD = Integer.decode(values[2]);
                    int startW = Integer.decode(values[3]);
                    int startH = Integer.decode(values[4]);
                    int startSM = Integer.decode(values[5]);
                    int endM = Integer.decode(values[6]);
                    int endD = Integer.decode(values[7]);
                    int endW = Integer.decode(values[8]);
                    int endH = Integer.decode(values[9]);
                    int endSM = Integer.decode(values[10]);
                    int flag = Integer.decode(values[11]);

                    sum[0] += no;
                    sum[1] += startM;
                    sum[2] += startD;
                    sum[3] += startW;
                    sum[4] += startH;
                    sum[5] += startSM;
                    sum[6] += endM;
                    sum[7] += endD;
                    sum[8] += endW;
                    sum[9] += endH;
                    sum[10] += endSM;
                    sum[11] += flag;

                    line++;
                    // Rule numbers must run 1, 2, 3 and so on in file order with no gaps, and stay
                    // within 1 to 40. Numbers 41 to 45 are handled in code, not by the table.
                    if (line != no || no < 1 || 40 < no) {
                        Log.w(Log.Tag.OTHER, "invalid no:" + data);
                        ret = CheckFileResult.FORMAT_ERR;
                        break;
                    }

                    // The allowed values are the decimal forms of two-digit BCD: 1–9 and 16–18 are
                    // 0x01–0x09 and 0x10–0x12, that is months 1 to 12. 255 is the undefined
                    // marker.
                    if ((startM < 1 || 9 < startM)
                            && (startM < 16 || 18 < startM)
                            && (startM != 255)) {
                        Log.w(Log.Tag.OTHER, "invalid start month:" + data);
                        ret = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    // Allows days 0x01–0x31 in BCD, plus 254 (use the week column) and 255
                    // (undefined).
                    if ((startD < 1 || 9 < startD)
                            && (startD < 16 || 25 < startD)
                            && (startD < 32 || 41 < startD)
                            && (startD < 48 || 49 < startD)
                            && (startD != 254)
                            && (startD != 255)) {
                        Log.w(Log.Tag.OTHER, "invalid start day:" + data);
                        ret = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    // Allows a high nibble of 0–5 or 14 (last week) with a low nibble of 0–6, plus
                    // 254 and 255.
                    if ((startW < 0 || 6 < startW)
                            && (startW < 16 || 22 < startW)
                            && (startW < 32 || 38 < startW)
                            && (startW < 48 || 54 < startW)
                            && (startW < 64 || 70 < startW)
                            && (startW < 80 || 86 < startW)
                            && (startW < 224 || 230 < startW)
                            && (startW != 254)
                            && (startW != 255)) {
                        Log.w(Log.Tag.OTHER, "invalid start week:" + data);
                        ret = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    // Allows hours 0x00–0x24 in BCD, so 24 is accepted, plus 255.
                    if ((startH < 0 || 9 < startH)
                            && (startH < 16 || 25 < startH)
                            && (startH < 32 || 36 < startH)
                            && (startH != 255)) {
                        Log.w(Log.Tag.OTHER, "invalid start hour:" + data);
                        ret = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    // Allows only minutes 0x00, 0x15, 0x30 and 0x45 in BCD, or 255.
                    if ((startSM != 0)
                            && (startSM != 21)
                            && (startSM != 48)
                            && (startSM != 69)
                            && (startSM != 255)) {
                        Log.w(Log.Tag.OTHER, "invalid start minute:" + data);
                        ret = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    if ((endM < 1 || 9 < endM)
                            && (endM < 16 || 18 < endM)
                            && (endM != 255)) {
                        Log.w(Log.Tag.OTHER, "invalid end month:" + data);
                        ret = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    if ((endD < 1 || 9 < endD)
                            && (endD < 16 || 25 < endD)
                            && (endD < 32 || 41 < endD)
                            && (endD < 48 || 49 < endD)
                            && (endD != 254)
                            && (endD != 255)) {
                        Log.w(Log.Tag.OTHER, "invalid end day:" + data);
                        ret = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    if ((endW < 0 || 6 < endW)
                            && (endW < 16 || 22 < endW)
                            && (endW < 32 || 38 < endW)
                            && (endW < 48 || 54 < endW)
                            && (endW < 64 || 70 < endW)
                            && (endW < 80 || 86 < endW)
                            && (endW < 224 || 230 < endW)
                            && (endW != 254)
                            && (endW != 255)) {
                        Log.w(Log.Tag.OTHER, "invalid end week:" + data);
                        ret = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    if ((endH < 0 || 9 < endH)
                            && (endH < 16 || 25 < endH)
                            && (endH < 32 || 36 < endH)
                            && (endH != 255)) {
                        Log.w(Log.Tag.OTHER, "invalid end hour:" + data);
                        ret = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    if ((endSM != 0)
                            && (endSM != 21)
                            && (endSM != 48)
                            && (endSM != 69)
                            && (endSM != 255)) {
                        Log.w(Log.Tag.OTHER, "invalid end minute:" + data);
                        ret = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                    // RULE files allow flags 0–3 (the two bits read by this class) and RULE_2
                    // files allow 0–15; 255 passes in both.
                    if ((target == DstRule.RULE)
                            && ((flag < 0 || 3 < flag)
                            && (flag != 255))) {
                        Log.w(Log.Tag.OTHER, "invalid flag:" + data);
                        ret = CheckFileResult.FORMAT_ERR;
                        break;
                    } else if ((target == DstRule.RULE_2)
                            && ((flag < 0 || 15 < flag)
                            && (flag != 255))) {
                        Log.w(Log.Tag.OTHER, "invalid flag:" + data);
                        ret = CheckFileResult.FORMAT_ERR;
                        break;
                    }
                } else {
                    Log.w(Log.Tag.OTHER, "Unknown value:" + data);
                    ret = CheckFileResult.FORMAT_ERR;
                    break;
                }
            }

            // 先頭行の合計値と各列の合計を照合
            if (count[0] != -1 && ret != CheckFileResult.FORMAT_ERR) {
                // Reached only with a header and no format error; any column sum that differs from
                // the header gives SIZE_CHECK_ERR.
                ret = CheckFileResult.SIZE_CHECK_ERR;
                boolean match = true;
                for (int a = 0; a < DST_RULE_VALUE_LENGTH; a++) {
                    match &= (count[a] == sum[a]);
                }
                if (match) {
                    ret = CheckFileResult.SUCCESS;
                }
                if (!match) {
                    Log.w(Log.Tag.OTHER, "checkDstRuleFile size=" + Arrays.toString(count) + ", count=" + Arrays.toString(sum));
                }
            }
        } catch (NumberFormatException ex) {
            // A malformed number counts as a format error.
            Log.w(Log.Tag.OTHER, "Unknown value:" + data, ex);
            ret = CheckFileResult.FORMAT_ERR;
        } catch (IOException ex) {
            // An I/O failure can only happen before SUCCESS is set, so the earlier result stands
            // and the check fails.
            Log.w(Log.Tag.OTHER, "catch:", ex);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        // Only SUCCESS maps to true; the detailed result is only logged.
        boolean result = (ret == CheckFileResult.SUCCESS);
        Log.d(Log.Tag.OTHER, "checkDstRuleFile() ret=" + result);
        String logText = "[VALD]";
        logText += " " + importFile.getName();
        logText += ", result=" + ret;
        Log.d(Log.Tag.OTHER, logText);
        return result;
    }
}
