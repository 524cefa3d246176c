/*
 * Builds the byte values written to the watch's DST characteristics: the DST watch state,
 * per-watch DST settings, city names, location-and-radio records and sensor settings. Each public
 * factory starts from values read from the watch and from the app's chosen cities, validates and
 * rewrites a DST watch state array, and returns a DstWatchStateValues object. That object's
 * requestWriteWfs then drives a chained read/write sequence through watch-features service
 * callbacks, and a per-call OnReadDstSettingsListenerBase fills in settings, names and location
 * records as the matching reads arrive. Two layouts are handled: one 14-byte value (the 5427 and
 * 5429 variants) and three values covering home time plus five world times. City data comes from
 * the shared city list, RemoteValueCache and TimeCorrectInfo, while static helpers encode and
 * decode little-endian city numbers, DST state bits and 19-byte records.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.gts.GpsClient;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.location.LocationUtils;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.casio.tzlibandroid.TzLibApi;

/**
 * DSTウォッチ状態値を生成するためのクラス.
 */
public class DstWatchStateValuesCreator {
    /**
     * コンストラクタ(生成不可).
     */
    private DstWatchStateValuesCreator() {
        // オブジェクト生成不可
    }

    /**
     * DST Rulesを取得.
     * @return DST Rules
     */
    private static DstRules getDstRules() {
        // Fetched through the library singleton's air data on each call instead of being held in a
        // field. It supplies the DST rule for on-demand home cities and the summer-time answer
        // used by both auto-update methods.
        return CasioLib.getInstance().getAirData().getDstInfo().getDstRules();
    }

    /**
     * 都市情報リストを取得.
     * @return 都市情報リスト
     */
    private static List<CityInfo> getCityInfoList() {
        // Re-fetched on every lookup. Both getHTCityInfo(TimeZone) and getCityInfo scan it
        // linearly and stop at the first match.
        return CasioLib.getInstance().getAirData().getDstInfo().getCityInfoList();
    }

    /**
     * 都市情報(HomeTime用)を取得.
     * @param context Context
     * @return 都市情報
     */
    public static CityInfo getHTCityInfo(Context context) {
        // テスト用のロケーション.
        Location location = getTestLocationForHTCity(context);
        // The test location is non-null only while the test-location preference is on. When
        // present it replaces the time-correction city, so the home city can be derived from
        // arbitrary stored coordinates.
        if (location == null) {
            // テスト用ではない場合は時刻補正情報の都市
            return TimeCorrectInfo.getInstance().getGtsCityInfo().getCityInfo();
        }

        // The test city is resolved from its coordinates alone (no name is passed), using DST id
        // data loaded for one fixed device type regardless of which watch is connected.
        DstIdData dstIdData = DstIdData.load(context, CasioLibUtil.DeviceType.GPW_2000);
        return CityInfo.createCityInfoFromTzLib(null, location.getLatitude(), location.getLongitude(), dstIdData);
    }

    /**
     * 都市情報(HomeTime用)を取得.
     * @param aTimeZone タイムゾーン
     * @return 都市情報
     */
    @NonNull
    public static CityInfo getHTCityInfo(TimeZone aTimeZone) {
        // Matching is an exact comparison of the zone's ID string with each city's time-zone ID;
        // two zones with the same offset but different IDs do not match.
        String id = aTimeZone.getID();

        CityInfo ret = null;
        for (CityInfo aCityInfo : getCityInfoList()) {
            // Only cities of type ANDROID take part, so a city of another type carrying the same
            // zone ID is never returned by this overload.
            if (aCityInfo.getCityType() == CityInfo.CityType.ANDROID) {
                if (id.equals(aCityInfo.getTimeZoneId())) {
                    ret = aCityInfo;
                    break;
                }
            }
        }
        // With no match the result is an on-demand CITY_NO_UNSUPPORT city built from the TimeZone
        // and the rule DstRules picks for it, so every path returns a city, as the @NonNull
        // annotation promises.
        if (ret == null) {
            // 都市情報リストに該当するタイムゾーンがなければオンデマンドで作成.
            ret = CityInfo.createDummyCityInfoFromTimeZone(CITY_NO_UNSUPPORT, aTimeZone, getDstRules().getDstRuleFromTimeZone(aTimeZone));
        }
        Log.d(Log.Tag.OTHER, "getHTCityInfo id=" + id + ", city-no=" + ret.getCityNo());

        return ret;
    }

    /**
     * 都市情報を取得.
     * 都市情報リストから取得できなかった場合は、オンデマンドで作成して返す.
     * @param aCityNo 都市No.
     * @return 都市情報.
     */
    private static CityInfo getCityInfo(int aCityNo) {
        // Delegates with aCreateDummy set. An unknown number therefore yields whatever
        // CityInfo.createDummyCityInfoFrom builds for it instead of null, and callers here
        // dereference the result without a null check.
        return getCityInfo(aCityNo, true);
    }

    /**
     * 都市情報を取得.
     * createDummy=trueの場合は、都市情報リストから取得できなかった場合は、オンデマンドで作成して返す.
     * createDummy=falseの場合は、都市情報リストから取得できなかった場合はnullを返す.
     * @param aCityNo 都市No.
     * @param aCreateDummy 都市情報リストから取得できなかった場合の処理. trueの場合はオンデマンドで作成して返す.
     * @return 都市情報. 都市情報リストから取得できなかった場合はオンデマンドで作成して返す(aCreateDummy=true)、またはnull(aCreateDummy=false).
     */
    private static CityInfo getCityInfo(int aCityNo, boolean aCreateDummy) {
        CityInfo ret = null;
        // Linear scan in list order; if two entries shared a number, the first would win.
        for (CityInfo aCityInfo : getCityInfoList()) {
            if (aCityInfo.getCityNo() == aCityNo) {
                ret = aCityInfo;
                break;
            }
        }
        // A miss with aCreateDummy builds a city with time zone, DST difference and DST rule all
        // zero. A miss without it returns null, so that form's callers must check.
        if (aCreateDummy) {
            if (ret == null) {
                // 都市情報リストになければオンデマンドで作成.
                ret = CityInfo.createDummyCityInfoFrom(aCityNo, 0, 0, 0);
            }
        }
        return ret;
    }

    /**
     * 時刻補正用のタイムゾーンとDSTを接続中のWatchInfoに保存する.
     * @param aGattClientService GATTクライアントサービス.
     * @param aTimeZone タイムゾーン.
     * @param aDstDiff DST差分.
     * @param aIsSummerTimeNow 現在時刻でサマータイムならtrue.
     */
    private static void setCtsLtiDataOnConnectForWatchInfo(GattClientService aGattClientService, int aTimeZone, int aDstDiff, boolean aIsSummerTimeNow) {
        // With no connected device nothing is saved and the call returns quietly.
        BluetoothDevice device = aGattClientService.getConnectionDevice();
        if (device != null) {
            // The provider is recorded as DEVICE only when the city came from the OS time zone and
            // no test location is active; any test location, or any city not taken from the OS
            // zone, records TZ_LIB.
            boolean isUseTestLocationForHTCity = CasioLibPrefs.isUseTestLocationForHTCity(aGattClientService);
            // The DST difference is stored only while summer time is in effect now. For example, a
            // 60-minute difference with aIsSummerTimeNow false is saved as 0, so the saved pair
            // always describes the current offset.
            aGattClientService.getWatchInfo(device)
                    .setCtsLtiDataOnConnect(aTimeZone, (aIsSummerTimeNow ? aDstDiff : 0),
                            (TimeCorrectInfo.getInstance().isCityInfoByOsTimezone() && !isUseTestLocationForHTCity ? WatchInfo.TzProvider.DEVICE : WatchInfo.TzProvider.TZ_LIB));
        }
    }

    /**
     * DSTウォッチ状態値の各インデックス.
     */
    private static final int DST_WATCH_STATE_VALUE_LENGTH = 14;
    /**
     * A DST watch state value has byte 0 and byte 1 as the watch numbers of its first and second
     * half, bytes 2 and 3 as their DST state bits, and bytes 4-13 as five little-endian 2-byte
     * city slots. 5429 reads need only 8 bytes (through slot 2). Arrays.copyOf pads a short input
     * to 14 zero bytes, which the factories then overwrite with CITY_NO_NONE.
     */
    private static final int DST_WATCH_STATE_VALUE_MIN_LENGTH_5429 = 8;
    private static final int DWS_INDEX_WATCH_NO_HT        = 0;
    private static final int DWS_INDEX_WATCH_NO_WT        = 1;
    private static final int DWS_INDEX_DST_STATE_HT       = 2;
    private static final int DWS_INDEX_DST_STATE_WT       = 3;
    private static final int DWS_INDEX_CITY_NO_1          = 4;
    private static final int DWS_INDEX_CITY_NO_2          = 6;
    private static final int DWS_INDEX_CITY_NO_3          = 8;
    private static final int DWS_INDEX_CITY_NO_4          = 10;
    private static final int DWS_INDEX_CITY_NO_5          = 12;

    /**
     * 都市No・DST状態用マスクと特殊な都市No.
     */
    private static final int CITY_NO_BIT_MASK             = 0x00ff;
    /**
     * DST state byte bits are bit 0 for DST on, bit 1 for full auto and bit 2 for auto rep. Which
     * auto bit counts as "auto" depends on DstWatchStateSettings.mUseAutoRep.
     */
    private static final int DST_STATE_BIT_MASK_DST_ON    = 0x01;
    private static final int DST_STATE_BIT_MASK_AUTO_FULL = 0x02;
    private static final int DST_STATE_BIT_MASK_AUTO_REP  = 0x04;
    /**
     * Reserved city numbers are compared with the 16-bit value as read. CITY_NO_NONE fills unused
     * slots. CITY_NO_UNSUPPORT marks a city built on demand rather than found in the city list.
     * FFFE, FFFB, FFFC and UNSUPPORT are all rejected by isEnableDstRule, and FFFC additionally
     * gets special DST and radio handling.
     */
    private static final int CITY_NO_NONE                 = 0xffff;
    private static final int CITY_NO_CLEARED_FFFE         = 0xfffe;
    public static final int CITY_NO_UNSUPPORT             = 0xfffd;
    private static final int CITY_NO_CLEARED_FFFB         = 0xfffb;
    private static final int CITY_NO_CLEARED_FFFC         = 0xfffc;
    /**
     * Shift amounts for the little-endian pair: the low byte goes at the slot index and the high
     * byte at index + 1.
     */
    private static final int CITY_NO_FIEST_BIT_SHIFT      = 0;
    private static final int CITY_NO_SECOND_BIT_SHIFT     = 8;

    /**
     * タイムゾーン・DST差分の単位(分).
     */
    private static final int TIME_DEVISION_NUMBER = 15;

    /**
     * LocationとRadioInformationの無効理由コード.
     */
    private static final int LOCATION_AND_RADIO_INFORMATION_NO_POSITION_REASON_CANNOT_GET_LOCATION        = 1;
    /**
     * Reason codes go into the high nibble of byte 1 of a no-position location record: 1 when no
     * location is available, 2 when the home city's offset disagrees with the time-zone library,
     * and 3 when the library lookup fails. For example, reason 2 is stored as 0x20.
     */
    private static final int LOCATION_AND_RADIO_INFORMATION_NO_POSITION_REASON_DONT_MATCH_TZLIB           = 2;
    private static final int LOCATION_AND_RADIO_INFORMATION_NO_POSITION_REASON_CANNOT_ACCESS_TZLIB        = 3;

    /**
     * ウォッチ番号用マスク.
     */
    private static final int WATCH_NO_BIT_MASK            = 0xff;

    /**
     * ウォッチ最大番号(プリセット).
     */
    private static final int WATCH_NO_PRESET_MAX          = 40;

    /**
     * DST拡張データ用マスク.
     */
    private static final int DST_DIFF_BIT_MASK            = 0xff;
    /**
     * These masks make the DST difference and DST rule bytes unsigned when read. The time-zone
     * byte is never masked, so negative offsets survive.
     */
    private static final int DST_RULE_BIT_MASK            = 0xff;

    /**
     * DST設定値の各インデックス.
     */
    private static final int DST_SETTING_VALUE_LENGTH     = 6;
    /**
     * A DST setting value is 6 bytes: the watch number, a little-endian city number at 1-2, the
     * time zone at 3 and the DST difference at 4 (both in 15-minute steps), and the DST rule at 5.
     */
    private static final int DS_INDEX_WATCH_NO            = 0;
    private static final int DS_INDEX_CITY_NO             = 1;
    private static final int DS_INDEX_TIME_ZONE           = 3;
    private static final int DS_INDEX_DST_DIFF            = 4;
    private static final int DS_INDEX_DST_RULE            = 5;

    /**
     * City Name値のウォッチ番号インデックス.
     */
    private static final int CN_INDEX_WATCH_NO            = 0;

    /**
     * 読み取ったDSTウォッチ状態値(5427)から、HomeTimeをアプリで判定した都市に置き換えたDSTウォッチ状態値を生成.
     * @param aGattClientService GATTクライアントサービス.
     * @param aValue DSTウォッチ状態値.
     * @return DSTウォッチ状態値. 無効な値の場合はnull.
     */
    public static DstWatchStateValues getDstWatchStateValuesOn5427(final GattClientService aGattClientService, final byte[] aValue) {
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesOn5427  value:" + CasioLibUtil.toHaxString(aValue));
        // The 5427 layout needs the full 14 bytes. A null or shorter read returns null, and no
        // value object is created.
        if ((aValue == null) || (aValue.length < DST_WATCH_STATE_VALUE_LENGTH)) {
            // 無効な値.
            Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        // The default settings leave every optional step off for 5427: no location records, no
        // separate name read, no sensor settings, and auto is judged by the full-auto bit.
        final DstWatchStateSettings settings = new DstWatchStateSettings();

        // GattClientService is passed as the Context here. The home city is therefore the
        // test-location city or the time-correction city.
        final CityInfo aCityInfo = getHTCityInfo(aGattClientService);
        // In 5427, slots 2, 4 and 5 hold the cities of watch numbers 41, 42 and 43, which are
        // PRESET_MAX + 1 to + 3. The preset slots 1 and 3 are not read here.
        final int aWatchNoHT = getDstWatchStateWatchNo(aValue, DWS_INDEX_WATCH_NO_HT);
        final int aRawCityNo1 = getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_2);
        final int aRawCityNo2 = getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_4);
        final int aRawCityNo3 = getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_5);

        final int cityNo1 = CityInfo.getAndroidCityNoFromIOS(aRawCityNo1);
        final int cityNo2 = CityInfo.getAndroidCityNoFromIOS(aRawCityNo2);
        final int cityNo3 = CityInfo.getAndroidCityNoFromIOS(aRawCityNo3);
        // Edits go into a 14-byte copy, so the caller's array is left as read.
        final byte[] aReplaceDstWatchStateValue = Arrays.copyOf(aValue, DST_WATCH_STATE_VALUE_LENGTH);

        // Home time is always moved to watch number 41, whose city lives in slot 2.
        setDstWatchStateWatchNo(aReplaceDstWatchStateValue, DWS_INDEX_WATCH_NO_HT, WATCH_NO_PRESET_MAX + 1);

        // The old slot-2 city is compared only when home time was already 41. A different city
        // then turns DST auto on; if home time was a preset, its auto bits are kept as read.
        if (aWatchNoHT == (WATCH_NO_PRESET_MAX + 1)) {
            // HomeTimeの都市が変わる場合はDST自動にする
            if (cityNo1 != aCityInfo.getCityNo()) {
                setDstWatchStateDstStateAuto(aReplaceDstWatchStateValue, DWS_INDEX_DST_STATE_HT, aCityInfo.getCityNo(), settings.mUseAutoRep, true);
            }
        }

        // Slot 1 is cleared because home time no longer uses a preset. Slots 4 and 5 receive the
        // mapped world numbers, while slot 3 keeps its read bytes.
        setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_1, CITY_NO_NONE);
        setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_2, aCityInfo.getCityNo());
        setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_4, cityNo2);
        setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_5, cityNo3);

        // The world cities are resolved now and captured by the listener. Unknown numbers become
        // zero-offset dummies through getCityInfo.
        final CityInfo aCityInfoWT1 = getCityInfo(cityNo2);
        final CityInfo aCityInfoWT2 = getCityInfo(cityNo3);

        // An unlisted home city has no rule that updateDstStateIfAutoOn5427 can use, because
        // isEnableDstRule rejects CITY_NO_UNSUPPORT. Its DST-on bit is therefore set here from the
        // current time: through the OS zone when the city came from it and no test location is in
        // use, otherwise through the city's own rule.
        if ((aCityInfo.getCityNo() == CITY_NO_UNSUPPORT)
                && (isDstWatchStateDstStateAuto(aReplaceDstWatchStateValue, DWS_INDEX_DST_STATE_HT, settings.mUseAutoRep))) {
            // 都市リストにない都市の場合は現在時刻でサマータイムを判定
            final TimeCorrectInfo timeCorrectInfo = TimeCorrectInfo.getInstance();
            boolean isUseTestLocationForHTCity = CasioLibPrefs.isUseTestLocationForHTCity(aGattClientService);
            boolean isSummerTime = (timeCorrectInfo.isCityInfoByOsTimezone() && !isUseTestLocationForHTCity ? aCityInfo.isSummerTimeOnAndroidTimeZone(timeCorrectInfo.currentTimeMillis())
                    : aCityInfo.isSummerTime(timeCorrectInfo.currentTimeMillis(), null));
            setDstWatchStateDstStateDstOn(aReplaceDstWatchStateValue,
                    DWS_INDEX_DST_STATE_HT,
                    isSummerTime);
        }

        // DST StateがAutoなら、現在時刻のDSTを判定してセット
        updateDstStateIfAutoOn5427(aReplaceDstWatchStateValue, settings.mUseAutoRep);

        // 時刻補正用のタイムゾーンとDSTを保存する.
        setCtsLtiDataOnConnectForWatchInfo(aGattClientService, aCityInfo.getTimeZone(null),
                aCityInfo.getDstDiff(null),
                isDstWatchStateDstStateDstOn(aReplaceDstWatchStateValue, DWS_INDEX_DST_STATE_HT));

        // After the two DST setting reads, the listener replaces the object's contents with three
        // settings and three names for 41-43, added in alternating order. Because the two lists
        // end up the same size, requestWriteWfs writes them as setting/name pairs. Only the 43
        // entry passes the second read setting, so a special city number there keeps the watch's
        // own stored offsets.
        return new DstWatchStateValuesOnSingleValue(aReplaceDstWatchStateValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {

                @Override
                public void onReadDstSettings(
                        DstWatchStateValuesOnSingleValue aValues,
                        byte[] aDstSettingValueHT,
                        byte[] aDstSettingValueWT,
                        List<byte[]> aRadioInformationValueList,
                        Runnable aFinishCallback) {
                    // clear() also empties the location list. The 5427 settings never refill it,
                    // so writing ends after the last setting/name pair.
                    aValues.clear();
                    aValues.addDstSettingValue(createDstSettingValue(WATCH_NO_PRESET_MAX + 1, aCityInfo));
                    aValues.addCityNameValue(createCityNameValue(WATCH_NO_PRESET_MAX + 1, aCityInfo, false));
                    aValues.addDstSettingValue(createDstSettingValue(WATCH_NO_PRESET_MAX + 2, aCityInfoWT1));
                    aValues.addCityNameValue(createCityNameValue(WATCH_NO_PRESET_MAX + 2, aCityInfoWT1, false));
                    aValues.addDstSettingValue(createDstSettingValue(WATCH_NO_PRESET_MAX + 3, aCityInfoWT2, aDstSettingValueWT));
                    aValues.addCityNameValue(createCityNameValue(WATCH_NO_PRESET_MAX + 3, aCityInfoWT2, false));

                    aValues.dump();
                    // Running the callback is what issues the first DST setting write. If it were
                    // skipped, the sequence would stop and the write listener would never be told.
                    aFinishCallback.run();
                }
            });
    }

    /**
     * 読み取ったDSTウォッチ状態値(5429)から、HomeTimeをアプリで判定した都市に置き換えたDSTウォッチ状態値を生成.
     * @param aGattClientService GATTクライアントサービス.
     * @param aValue DSTウォッチ状態値.
     * @param aDeviceType DeviceType.
     * @return DSTウォッチ状態値. 無効な値の場合はnull.
     */
    public static DstWatchStateValues getDstWatchStateValues(final GattClientService aGattClientService, final byte[] aValue, final CasioLibUtil.DeviceType aDeviceType) {
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValues value:" + CasioLibUtil.toHaxString(aValue) + ", deviceType:" + aDeviceType);
        // The 5429 layout accepts 8 bytes, enough for both watch numbers, both DST states and city
        // slots 1 and 2. The copy made later pads the rest with zeros.
        if ((aValue == null) || (aValue.length < DST_WATCH_STATE_VALUE_MIN_LENGTH_5429)) {
            // 無効な値.
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        // The settings flags come from the device type. They decide auto-rep judging, location
        // records, name exchange and sensor settings for this model.
        final DstWatchStateSettings settings = new DstWatchStateSettings(aDeviceType);
        final CityInfo aCityInfo = getHTCityInfo(aGattClientService);
        // In 5429, home time's city sits in slot 1 and world time's in slot 2. Both numbers pass
        // through CityInfo.getAndroidCityNoFromIOS before use.
        final int aCityNo1 = CityInfo.getAndroidCityNoFromIOS(getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_1));
        final int aCityNo2 = CityInfo.getAndroidCityNoFromIOS(getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_2));

        // The world city is resolved once here and captured by the listener. An unknown number
        // becomes a dummy.
        final CityInfo aCityInfoWT1 = getCityInfo(aCityNo2);

        final byte[] aReplaceDstWatchStateValue = Arrays.copyOf(aValue, DST_WATCH_STATE_VALUE_LENGTH);

        // Watch numbers are fixed to 0 for home and 1 for world in this layout, whatever was read.
        setDstWatchStateWatchNo(aReplaceDstWatchStateValue, DWS_INDEX_WATCH_NO_HT, 0);
        setDstWatchStateWatchNo(aReplaceDstWatchStateValue, DWS_INDEX_WATCH_NO_WT, 1);

        // HomeTimeの都市が変わる場合はDST自動にする
        if (aCityNo1 != aCityInfo.getCityNo()) {
            setDstWatchStateDstStateAuto(aReplaceDstWatchStateValue, DWS_INDEX_DST_STATE_HT, aCityInfo.getCityNo(), settings.mUseAutoRep, true);
        }

        // Slots 3-5 are unused in 5429. Setting them to CITY_NO_NONE also replaces the zero
        // padding from copyOf.
        setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_1, aCityInfo.getCityNo());
        setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_2, aCityNo2);
        setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
        setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
        setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

        // This is the same unlisted-city summer-time step as in the 5427 factory. It is needed
        // because the later auto update leaves CITY_NO_UNSUPPORT untouched.
        if ((aCityInfo.getCityNo() == CITY_NO_UNSUPPORT)
                && (isDstWatchStateDstStateAuto(aReplaceDstWatchStateValue, DWS_INDEX_DST_STATE_HT, settings.mUseAutoRep))) {
            // 都市リストにない都市の場合は現在時刻でサマータイムを判定
            final TimeCorrectInfo timeCorrectInfo = TimeCorrectInfo.getInstance();
            boolean isUseTestLocationForHTCity = CasioLibPrefs.isUseTestLocationForHTCity(aGattClientService);
            boolean isSummerTime = (timeCorrectInfo.isCityInfoByOsTimezone() && !isUseTestLocationForHTCity ? aCityInfo.isSummerTimeOnAndroidTimeZone(timeCorrectInfo.currentTimeMillis())
                    : aCityInfo.isSummerTime(timeCorrectInfo.currentTimeMillis(), null));
            setDstWatchStateDstStateDstOn(aReplaceDstWatchStateValue,
                    DWS_INDEX_DST_STATE_HT,
                    isSummerTime);
        }

        // DST StateがAutoなら、現在時刻のDSTを判定してセット
        updateDstStateIfAutoOn5429(aReplaceDstWatchStateValue, settings.mUseAutoRep);

        // 時刻補正用のタイムゾーンとDSTを保存する.
        setCtsLtiDataOnConnectForWatchInfo(aGattClientService, aCityInfo.getTimeZone(null),
                aCityInfo.getDstDiff(null),
                isDstWatchStateDstStateDstOn(aReplaceDstWatchStateValue, DWS_INDEX_DST_STATE_HT));

        // The listener for the 5429 sequence builds the DST settings first, then the optional
        // location records, then the names and sensor setting that requestWriteWfs requests later,
        // each only when the device type enables it.
        return new DstWatchStateValuesOnSingleValue(aReplaceDstWatchStateValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {
                @Override
                public void onReadDstSettings(
                        final DstWatchStateValuesOnSingleValue aValues,
                        byte[] aDstSettingValueHT,
                        byte[] aDstSettingValueWT,
                        final List<byte[]> aRadioInformationValueList,
                        final Runnable aFinishCallback) {
                    // Home time's setting is built purely from the app's city. World time passes
                    // the second read, so a special world city number keeps the watch's stored
                    // time zone and rule.
                    aValues.clear();
                    aValues.addDstSettingValue(createDstSettingValue(0, aCityInfo));
                    aValues.addDstSettingValue(createDstSettingValue(1, aCityInfoWT1, aDstSettingValueWT));
                    // With location records enabled, finishing is deferred until the home record
                    // exists, which may wait for a GPS fix.
                    if (settings.mSetLocationAndRadioInformation) {
                        RemoteValueCache remoteValueCache = aGattClientService.getRemoteValueCache();
                        // The world city is refreshed from the cached DST setting for watch 1.
                        // That only changes it when the cached city number matches.
                        final CityInfo wtCityInfo = updateCityInfoOnExtraData(remoteValueCache, aCityInfoWT1, 1);
                        createLocationAndRadioInformationHomeTimeValue(aGattClientService, 0, aCityInfo,
                                settings.mSetLocationAndRadioInformationOnHighAccuracy, aDeviceType,
                                new IOnCreateLocationAndRadioInformationHomeTimeValue() {
                                    // onCreate may run later on a GPS callback. The world record
                                    // is the watch's own read at index 1 when at least two were
                                    // read before the state write; the list is a copy taken before
                                    // clear(), so those reads survive. Otherwise a record is
                                    // generated from the cache-refreshed world city.
                                    @Override
                                    public void onCreate(byte[] aHtLocationAndRadioInformation) {
                                        // 読み取り済みのWorldTimeの値があればそれを使う
                                        byte[] wtLocationAndRadioInformation = (aRadioInformationValueList.size() < 2
                                                ? createLocationAndRadioInformationWorldTimeValue(1, wtCityInfo, aDeviceType)
                                                : aRadioInformationValueList.get(1));
                                        // The home record is added first and the world record
                                        // second, because requestWriteWfs writes them in list
                                        // order.
                                        aValues.addLocationAndRadioInformationValue(aHtLocationAndRadioInformation);
                                        aValues.addLocationAndRadioInformationValue(wtLocationAndRadioInformation);
                                        aValues.dump();
                                        aFinishCallback.run();
                                    }
                                });
                        // Returning here leaves aFinishCallback to onCreate, so on this path it
                        // runs only from there.
                        return;
                    }

                    aValues.dump();
                    aFinishCallback.run();
                }

                @Override
                public void onReadCityName(
                        DstWatchStateValuesOnSingleValue aValues,
                        byte[] aCityNameHT,
                        byte[] aCityNameWT) {

                    // The home name passes no read value, so an unlisted home city is named from
                    // its stored name binary or a generated UTC offset. World time passes its read
                    // name, which is kept for an unlisted city.
                    if (settings.mReadAndWriteCityName) {
                        aValues.addCityNameValue(createCityNameValue(0, aCityInfo, null, aValues.isDstStateHTDstOn(), aDeviceType));
                        RemoteValueCache remoteValueCache = aGattClientService.getRemoteValueCache();
                        final CityInfo wtCityInfo = updateCityInfoOnExtraData(remoteValueCache, aCityInfoWT1, 1);
                        aValues.addCityNameValue(createCityNameValue(1, wtCityInfo, aCityNameWT, aValues.isDstStateWTDstOn(), aDeviceType));
                    }

                    // There is no callback here. requestWriteWfs goes on to write the names itself
                    // after this returns.
                    aValues.dump();
                }

                @Override
                public void onReadSettingForSensor(DstWatchStateValuesOnSingleValue aValues, byte[] aSettingForSensor) {
                    // Setting For Sensorの時刻用情報を書き換える.
                    Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor before : " + CasioLibUtil.toHaxString(aSettingForSensor));
                    // Only the home-time part of the sensor value is changed, based on
                    // LocationUtils' home-time check. The array edited here is the copy that
                    // requestWriteWfs writes next.
                    if (settings.mReadAndWriteSettingForSensor) {
                        final GattClientService gattClientService = aGattClientService;
                        final boolean isJapanForHomeTime = LocationUtils.isJapanForHomeTimeOnSensorSettings(gattClientService, gattClientService.getServiceHandler());
                        RemoteCasioWatchFeaturesService.updateSettingForSensorValueForHomeTime(aSettingForSensor, isJapanForHomeTime);
                    }
                    Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor after  : " + CasioLibUtil.toHaxString(aSettingForSensor));
                }
            });
    }

    /**
     * 読み取ったDSTウォッチ状態値(WorldTime5都市対応)から、HomeTimeをアプリで判定した都市に置き換えたDSTウォッチ状態値を生成.
     * @param aGattClientService GATTクライアントサービス.
     * @param aValue DSTウォッチ状態値.
     * @param aDeviceType DeviceType.
     * @return DSTウォッチ状態値. 無効な値の場合はnull.
     */
    public static DstWatchStateValues getDstWatchStateValuesOnWT5City(final GattClientService aGattClientService, final byte[] aValue, final CasioLibUtil.DeviceType aDeviceType) {
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesOnWT5City value:" + CasioLibUtil.toHaxString(aValue) + ", deviceType:" + aDeviceType);
        // The five-world-city layout needs all 14 bytes of the first value. The other two values
        // are read later by requestWriteWfs.
        if ((aValue == null) || (aValue.length < DST_WATCH_STATE_VALUE_LENGTH)) {
            // 無効な値.
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        // Device-type settings decide auto-rep judging and whether location records and names are
        // exchanged.
        final DstWatchStateSettings settings = new DstWatchStateSettings(aDeviceType);

        // The anonymous listener keeps state between callbacks: the six cities in watch-number
        // order, the location records read from the watch, and whether home time was replaced.
        // Callbacks arrive as state/location, then DST settings, then names, so the later two
        // depend on the first having filled mCityList.
        return new DstWatchStateValuesOnWT5City(aValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City>() {
                /** HomeTime、WorldTime1-5の都市情報. */
                private final List<CityInfo> mCityList = new ArrayList<>();
                private final List<byte[]> mRadioInformationValueList = new ArrayList<>();
                /** HomeTimeの都市を置き換えた場合true. */
                private boolean mIsReplaceHTCity = false;

                @Override
                public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT5City aValues, List<byte[]> aDstWatchStateValueList, List<byte[]> aRadioInformationValueList) {
                    // Each of the three arrays covers two watch numbers: value 0 holds 0 and 1,
                    // value 1 holds 2 and 3, and value 2 holds 4 and 5. The arrays are edited in
                    // place and re-added, so the state writes send the edited bytes.
                    aValues.clearDstWatchStateValue();
                    mCityList.clear();
                    mIsReplaceHTCity = false;

                    final byte[] aReplaceDstWatchStateValue0 = aDstWatchStateValueList.get(0);
                    // Only value 0 receives the app's home city. The saved time-correction data
                    // uses that city's offset and value 0's rewritten DST-on bit.
                    final CityInfo htCityInfo = getHTCityInfo(aGattClientService);
                    updateDstWatchStateValue(aReplaceDstWatchStateValue0, 0, 1, htCityInfo);
                    setCtsLtiDataOnConnectForWatchInfo(aGattClientService, htCityInfo.getTimeZone(null),
                            htCityInfo.getDstDiff(null),
                            isDstWatchStateDstStateDstOn(aReplaceDstWatchStateValue0, DWS_INDEX_DST_STATE_HT));
                    aValues.addDstWatchStateValue(aReplaceDstWatchStateValue0);
                    // mCityList index equals watch number: 0 is the app home city, 1 comes from
                    // slot 2 of value 0, and 2-5 come from slots 1 and 2 of values 1 and 2.
                    mCityList.add(htCityInfo);
                    // This is read after updateDstWatchStateValue, so the slot already holds the
                    // mapped number.
                    mCityList.add(getCityInfo(getDstWatchStateCityNo(aReplaceDstWatchStateValue0, DWS_INDEX_CITY_NO_2)));

                    final byte[] aReplaceDstWatchStateValue1 = aDstWatchStateValueList.get(1);
                    updateDstWatchStateValue(aReplaceDstWatchStateValue1, 2, 3, null);
                    aValues.addDstWatchStateValue(aReplaceDstWatchStateValue1);
                    mCityList.add(getCityInfo(getDstWatchStateCityNo(aReplaceDstWatchStateValue1, DWS_INDEX_CITY_NO_1)));
                    mCityList.add(getCityInfo(getDstWatchStateCityNo(aReplaceDstWatchStateValue1, DWS_INDEX_CITY_NO_2)));

                    final byte[] aReplaceDstWatchStateValue2 = aDstWatchStateValueList.get(2);
                    updateDstWatchStateValue(aReplaceDstWatchStateValue2, 4, 5, null);
                    aValues.addDstWatchStateValue(aReplaceDstWatchStateValue2);
                    mCityList.add(getCityInfo(getDstWatchStateCityNo(aReplaceDstWatchStateValue2, DWS_INDEX_CITY_NO_1)));
                    mCityList.add(getCityInfo(getDstWatchStateCityNo(aReplaceDstWatchStateValue2, DWS_INDEX_CITY_NO_2)));
                    aValues.dump();

                    // The records are kept for onReadDstSettings, which reuses their coordinates
                    // when a world city is unlisted.
                    mRadioInformationValueList.clear();
                    mRadioInformationValueList.addAll(aRadioInformationValueList);
                }

                /**
                 * DSTウォッチ状態値を更新.
                 * @param aValue DSTウォッチ状態値.
                 * @param aWatchNoHT 前半のウォッチ番号.
                 * @param aWatchNoWT 後半のウォッチ番号.
                 * @param aHTCityInfo 置き換えるHomeTimeの都市情報. 置き換えない場合はnull.
                 */
                private void updateDstWatchStateValue(byte[] aValue, int aWatchNoHT, int aWatchNoWT, CityInfo aHTCityInfo) {
                    // Both slot numbers are read and mapped before any slot is written, so the
                    // world number in slot 2 is not lost when slot 1 is replaced.
                    final int updateCityNo1 = CityInfo.getAndroidCityNoFromIOS(getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_1));
                    final int updateCityNo2 = CityInfo.getAndroidCityNoFromIOS(getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_2));

                    setDstWatchStateWatchNo(aValue, DWS_INDEX_WATCH_NO_HT, aWatchNoHT);
                    setDstWatchStateWatchNo(aValue, DWS_INDEX_WATCH_NO_WT, aWatchNoWT);
                    // A different home city switches DST auto on and sets mIsReplaceHTCity. Later,
                    // the watch's stored home name is then not reused for a city it does not
                    // belong to.
                    if ((aHTCityInfo != null) && (updateCityNo1 != aHTCityInfo.getCityNo())) {
                        mIsReplaceHTCity = true;
                        setDstWatchStateDstStateAuto(aValue, DWS_INDEX_DST_STATE_HT, aHTCityInfo.getCityNo(), settings.mUseAutoRep, true);
                    }
                    // Only the value given a home city gets a new slot-1 number; values 1 and 2
                    // keep their own mapped numbers.
                    setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_1, (aHTCityInfo != null ? aHTCityInfo.getCityNo() : updateCityNo1));
                    setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_2, updateCityNo2);
                    // Slots 3-5 are unused in this layout and are filled with CITY_NO_NONE.
                    setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
                    setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
                    setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

                    // This is the unlisted-city summer-time step again. It applies only to value
                    // 0, the only call with a home city.
                    if ((aHTCityInfo != null) && (aHTCityInfo.getCityNo() == CITY_NO_UNSUPPORT)
                            && isDstWatchStateDstStateAuto(aValue, DWS_INDEX_DST_STATE_HT, settings.mUseAutoRep)) {
                        // 都市リストにない都市の場合は現在時刻でサマータイムを判定
                        final TimeCorrectInfo timeCorrectInfo = TimeCorrectInfo.getInstance();
                        boolean isUseTestLocationForHTCity = CasioLibPrefs.isUseTestLocationForHTCity(aGattClientService);
                        boolean isSummerTime = (timeCorrectInfo.isCityInfoByOsTimezone() && !isUseTestLocationForHTCity ? aHTCityInfo.isSummerTimeOnAndroidTimeZone(timeCorrectInfo.currentTimeMillis())
                                : aHTCityInfo.isSummerTime(timeCorrectInfo.currentTimeMillis(), null));
                        setDstWatchStateDstStateDstOn(aValue, DWS_INDEX_DST_STATE_HT, isSummerTime);
                    }

                    // DST StateがAutoなら、現在時刻のDSTを判定してセット
                    updateDstStateIfAutoOn5429(aValue, settings.mUseAutoRep);
                }

                @Override
                public void onReadDstSettings(final DstWatchStateValuesOnWT5City aValues, List<byte[]> aDstSettingValueList, final Runnable aFinishCallback) {
                    // All six settings are rebuilt only when both the city list and the read
                    // settings have six entries.
                    aValues.clearDstSettingValue();
                    if ((6 <= mCityList.size()) && (6 <= aDstSettingValueList.size())) {
                        final CityInfo htCityInfo = mCityList.get(0);
                        // The home setting comes from the app city alone. World settings pass
                        // their read value, so special city numbers keep the watch's stored
                        // offsets and rule.
                        aValues.addDstSettingValue(createDstSettingValue(0, htCityInfo));
                        for (int i = 1; i <= 5; i++) {
                            aValues.addDstSettingValue(createDstSettingValue(i, mCityList.get(i), aDstSettingValueList.get(i)));
                        }

                        // Location records are rewritten only when all six were read from the
                        // watch earlier in this sequence.
                        if (settings.mSetLocationAndRadioInformation && (6 <= mRadioInformationValueList.size())) {
                            aValues.clearLocationAndRadioInformationValue();
                            // Values are snapshotted into arrays because onCreate may run later.
                            // Index i - 1 holds world time i.
                            final byte[][] wtReadValues = new byte[5][];
                            final CityInfo[] updatedWtCityInfos = new CityInfo[5];
                            RemoteValueCache remoteValueCache = aGattClientService.getRemoteValueCache();
                            for (int i = 1; i <= 5; i++) {
                                wtReadValues[i - 1] = mRadioInformationValueList.get(i);
                                // Each world city is refreshed from the cached setting for watch
                                // number i before its record is built.
                                updatedWtCityInfos[i - 1] = updateCityInfoOnExtraData(remoteValueCache, mCityList.get(i), i);
                            }
                            createLocationAndRadioInformationHomeTimeValue(aGattClientService, 0, htCityInfo,
                                    settings.mSetLocationAndRadioInformationOnHighAccuracy, aDeviceType,
                                    new IOnCreateLocationAndRadioInformationHomeTimeValue() {
                                        @Override
                                        public void onCreate(byte[] aHtLocationAndRadioInformation) {
                                            // The home record goes first, then worlds 1-5. The
                                            // read coordinates are passed, but
                                            // createLocationAndRadioInformationWorldTimeValue uses
                                            // them only for CITY_NO_UNSUPPORT cities.
                                            aValues.addLocationAndRadioInformationValue(aHtLocationAndRadioInformation);
                                            for (int i = 1; i <= 5; i++) {
                                                aValues.addLocationAndRadioInformationValue(createLocationAndRadioInformationWorldTimeValue(i,
                                                        updatedWtCityInfos[i - 1],
                                                        getLocationAndRadioInformationLatitude(wtReadValues[i - 1]),
                                                        getLocationAndRadioInformationLongitude(wtReadValues[i - 1]),
                                                        aDeviceType));
                                            }
                                            aValues.dump();
                                            aFinishCallback.run();
                                        }
                                    });
                            // Finishing is left to onCreate on this path.
                            return;
                        }
                    }
                    aValues.dump();
                    aFinishCallback.run();
                }

                @Override
                public void onReadCityName(DstWatchStateValuesOnWT5City aValues, List<byte[]> aCityNameValueList) {
                    // Names are rebuilt only when six cities and six read names are present;
                    // otherwise the name list stays empty.
                    aValues.clearCityNameValue();
                    if ((6 <= mCityList.size()) && (6 <= aCityNameValueList.size())) {
                        // World cities are refreshed from the cache so an unlisted one gets its
                        // cached name and coordinates.
                        RemoteValueCache remoteValueCache = aGattClientService.getRemoteValueCache();
                        final CityInfo[] wtCityInfos = new CityInfo[5];
                        for (int i = 1; i <= 5; i++) {
                            wtCityInfos[i - 1] = updateCityInfoOnExtraData(remoteValueCache, mCityList.get(i), i);
                        }
                        // HomeTimeを置き換えた場合は読み取った都市名を使わない
                        aValues.addCityNameValue(createCityNameValue(0, mCityList.get(0),
                                (mIsReplaceHTCity ? null : aCityNameValueList.get(0)), aValues.isDstStateHTDstOn(), aDeviceType));
                        // Each world time's DST-on comes from the rewritten state values, so a
                        // generated UTC name includes the DST offset only when DST is on.
                        for (int i = 1; i <= 5; i++) {
                            aValues.addCityNameValue(createCityNameValue(i, wtCityInfos[i - 1], aCityNameValueList.get(i), aValues.isDstStateDstOn(i), aDeviceType));
                        }
                    }
                    aValues.dump();
                }
            });
    }

    /**
     * HomeTimeのDST状態を変更したDSTウォッチ状態値(5429)を生成.
     * @param aGattClientService GATTクライアントサービス.
     * @param aValue DSTウォッチ状態値.
     * @param aDstOn DST ON/OFF.
     * @param aAuto DST自動/手動切り替え.
     * @param aDeviceType DeviceType.
     * @return DSTウォッチ状態値. 無効な値の場合はnull.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDst(final GattClientService aGattClientService, final byte[] aValue, final boolean aDstOn, final boolean aAuto, final CasioLibUtil.DeviceType aDeviceType) {
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSetHTDst value:" + CasioLibUtil.toHaxString(aValue) + ", DstOn=" + aDstOn + ", auto=" + aAuto + ", deviceType=" + aDeviceType);
        // This uses the 5429 minimum of 8 bytes.
        if ((aValue == null) || (aValue.length < DST_WATCH_STATE_VALUE_MIN_LENGTH_5429)) {
            // 無効な値.
            Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(aDeviceType);
        final byte[] aReplaceDstWatchStateValue = Arrays.copyOf(aValue, DST_WATCH_STATE_VALUE_LENGTH);
        // The raw slot-1 number is used only so that an FFFC home city gets DST forced off when
        // auto is requested.
        final int aReplaceCityNoHT = getDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_1);
        setDstWatchStateWatchNo(aReplaceDstWatchStateValue, DWS_INDEX_WATCH_NO_HT, 0);
        setDstWatchStateWatchNo(aReplaceDstWatchStateValue, DWS_INDEX_WATCH_NO_WT, 1);

        // The requested DST on/auto flags replace home time's DST bits. World time's bits stay as
        // read until the auto update.
        setDstWatchStateDstState(aReplaceDstWatchStateValue, DWS_INDEX_DST_STATE_HT, aReplaceCityNoHT, settings.mUseAutoRep, aDstOn, aAuto);

        // Slots 1 and 2 keep their read numbers, which are not mapped here; only slots 3-5 are
        // cleared.
        setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
        setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
        setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

        // Cities are looked up from the stored numbers, and unknown ones become zero-offset
        // dummies.
        final CityInfo aCityInfo = getCityInfo(getDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_1));
        final CityInfo aCityInfoWT1 = getCityInfo(getDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_2));

        // DST StateがAutoなら、現在時刻のDSTを判定してセット
        updateDstStateIfAutoOn5429(aReplaceDstWatchStateValue, settings.mUseAutoRep);

        return new DstWatchStateValuesOnSingleValue(aReplaceDstWatchStateValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {
                @Override
                public void onReadDstSettings(
                        DstWatchStateValuesOnSingleValue aValues,
                        byte[] aDstSettingValueHT,
                        byte[] aDstSettingValueWT,
                        List<byte[]> aRadioInformationValueList,
                        Runnable aFinishCallback) {
                    aValues.clear();
                    // Both settings pass the watch's reads. Special city numbers keep the stored
                    // data, and listed cities are rebuilt from the city list.
                    aValues.addDstSettingValue(createDstSettingValue(0, aCityInfo, aDstSettingValueHT));
                    aValues.addDstSettingValue(createDstSettingValue(1, aCityInfoWT1, aDstSettingValueWT));

                    // Location records are taken unchanged from the cache for watch 0 and watch 1.
                    // A missing cached record is added as null, and the write step then ends with
                    // code 6.
                    if (settings.mSetLocationAndRadioInformation) {
                        // Location and Radio Informationはキャッシュの値をそのまま使う
                        RemoteValueCache remoteValueCache = aGattClientService.getRemoteValueCache();
                        byte[] htLocationAndRadioInformation = DstWatchStateValuesCreator.getLocationAndRadioInformationCache(remoteValueCache, 0);
                        final byte[] wtLocationAndRadioInformation = DstWatchStateValuesCreator.getLocationAndRadioInformationCache(remoteValueCache, 1);
                        aValues.addLocationAndRadioInformationValue(htLocationAndRadioInformation);
                        aValues.addLocationAndRadioInformationValue(wtLocationAndRadioInformation);
                    }

                    aValues.dump();
                    aFinishCallback.run();
                }

                @Override
                public void onReadCityName(
                        DstWatchStateValuesOnSingleValue aValues,
                        byte[] aCityNameHT,
                        byte[] aCityNameWT) {
                    // Names come from cache-refreshed cities. The read names matter only for an
                    // unlisted city.
                    if (settings.mReadAndWriteCityName) {
                        RemoteValueCache remoteValueCache = aGattClientService.getRemoteValueCache();
                        final CityInfo htCityInfo = updateCityInfoOnExtraData(remoteValueCache, aCityInfo, 0);
                        final CityInfo wtCityInfo = updateCityInfoOnExtraData(remoteValueCache, aCityInfoWT1, 1);

                        aValues.addCityNameValue(createCityNameValue(0, htCityInfo, aCityNameHT, aValues.isDstStateHTDstOn(), aDeviceType));
                        aValues.addCityNameValue(createCityNameValue(1, wtCityInfo, aCityNameWT, aValues.isDstStateWTDstOn(), aDeviceType));
                    }

                    aValues.dump();
                }

                @Override
                public void onReadSettingForSensor(DstWatchStateValuesOnSingleValue aValues, byte[] aSettingForSensor) {
                    // Nothing is changed: the read value is logged twice and written back as it
                    // was.
                    Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor before : " + CasioLibUtil.toHaxString(aSettingForSensor));
                    Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor after  : " + CasioLibUtil.toHaxString(aSettingForSensor));
                }
            });
    }

    /**
     * HomeTimeのDST状態を変更したDSTウォッチ状態値(WorldTime5都市対応)を生成.
     * @param aGattClientService GATTクライアントサービス.
     * @param aValue DSTウォッチ状態値.
     * @param aDstOn DST ON/OFF.
     * @param aAuto DST自動/手動切り替え.
     * @param aDeviceType DeviceType.
     * @return DSTウォッチ状態値. 無効な値の場合はnull.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDstOnWT5City(final GattClientService aGattClientService, final byte[] aValue, final boolean aDstOn, final boolean aAuto, final CasioLibUtil.DeviceType aDeviceType) {
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSetHTDstOnWT5City value:" + CasioLibUtil.toHaxString(aValue) + ", DstOn=" + aDstOn + ", auto=" + aAuto + ", deviceType:" + aDeviceType);
        if ((aValue == null) || (aValue.length < DST_WATCH_STATE_VALUE_LENGTH)) {
            // 無効な値.
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(aDeviceType);

        // Only home time's DST bits change. This listener keeps no state and leaves the read DST
        // settings and location records in place.
        return new DstWatchStateValuesOnWT5City(aValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City>() {
                @Override
                public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT5City aValues, List<byte[]> aDstWatchStateValueList, List<byte[]> aRadioInformationValueList) {
                    aValues.clearDstWatchStateValue();
                    final byte[] aReplaceDstWatchStateValue0 = aDstWatchStateValueList.get(0);
                    // The requested DST state goes into value 0 before its watch numbers and city
                    // slots are normalized. The raw slot-1 number decides the FFFC case.
                    setDstWatchStateDstState(aReplaceDstWatchStateValue0, DWS_INDEX_DST_STATE_HT,
                            getDstWatchStateCityNo(aReplaceDstWatchStateValue0, DWS_INDEX_CITY_NO_1), settings.mUseAutoRep, aDstOn, aAuto);
                    // Watch numbers are restamped 0-5 in value order, and the city numbers are
                    // mapped.
                    updateDstWatchStateValue(aReplaceDstWatchStateValue0, 0, 1);
                    aValues.addDstWatchStateValue(aReplaceDstWatchStateValue0);
                    final byte[] aReplaceDstWatchStateValue1 = aDstWatchStateValueList.get(1);
                    updateDstWatchStateValue(aReplaceDstWatchStateValue1, 2, 3);
                    aValues.addDstWatchStateValue(aReplaceDstWatchStateValue1);
                    final byte[] aReplaceDstWatchStateValue2 = aDstWatchStateValueList.get(2);
                    updateDstWatchStateValue(aReplaceDstWatchStateValue2, 4, 5);
                    aValues.addDstWatchStateValue(aReplaceDstWatchStateValue2);
                    aValues.dump();
                }

                private void updateDstWatchStateValue(byte[] aValue, int aWatchNoHT, int aWatchNoWT) {
                    // Both halves keep their own cities, only mapped. The auto update then
                    // recomputes DST-on for any half marked auto.
                    final int updateCityNo1 = CityInfo.getAndroidCityNoFromIOS(getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_1));
                    final int updateCityNo2 = CityInfo.getAndroidCityNoFromIOS(getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_2));

                    setDstWatchStateWatchNo(aValue, DWS_INDEX_WATCH_NO_HT, aWatchNoHT);
                    setDstWatchStateWatchNo(aValue, DWS_INDEX_WATCH_NO_WT, aWatchNoWT);
                    setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_1, updateCityNo1);
                    setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_2, updateCityNo2);
                    setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
                    setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
                    setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

                    // DST StateがAutoなら、現在時刻のDSTを判定してセット
                    updateDstStateIfAutoOn5429(aValue, settings.mUseAutoRep);
                }

                @Override
                public void onReadDstSettings(DstWatchStateValuesOnWT5City aValues, List<byte[]> aDstSettingValueList, Runnable aFinishCallback) {
                    // The read settings are not cleared, so the six values read from the watch are
                    // written back unchanged. Location records read earlier also stay and are
                    // written back.
                    aValues.dump();
                    aFinishCallback.run();
                }

                @Override
                public void onReadCityName(DstWatchStateValuesOnWT5City aValues, List<byte[]> aCityNameValueList) {
                    aValues.clearCityNameValue();
                    // A name is rebuilt only for a watch number found in the state values.
                    // getCityNo returns -1 when none is found, and that entry is skipped.
                    if (6 <= aCityNameValueList.size()) {
                        RemoteValueCache remoteValueCache = aGattClientService.getRemoteValueCache();
                        for (int i = 0; i <= 5; i++) {
                            final int cityNo = aValues.getCityNo(i);
                            if (cityNo >= 0) {
                                // The city comes from the raw stored number and is refreshed from
                                // the cache entry for watch number i.
                                final CityInfo cityInfo = updateCityInfoOnExtraData(remoteValueCache, getCityInfo(cityNo), i);
                                aValues.addCityNameValue(createCityNameValue(i, cityInfo, aCityNameValueList.get(i), aValues.isDstStateDstOn(i), aDeviceType));
                            }
                        }
                    }
                    aValues.dump();
                }
            });
    }

    /**
     * WorldTimeの都市とDST状態を変更したDSTウォッチ状態値(5427)を生成.
     * @param aValue DSTウォッチ状態値.
     * @param aCityInfo42 WorldTime用都市.
     * @param aDstOn42 WorldTime用DST ON/OFF.
     * @param aAuto42 WorldTime用DST自動/手動切り替え.
     * @return DSTウォッチ状態値. 無効な値の場合はnull.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetWTOn5427(final byte[] aValue, final CityInfo aCityInfo42, final boolean aDstOn42, final boolean aAuto42) {
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSetWTOn5427  value:" + CasioLibUtil.toHaxString(aValue) + ", cityInfo=" + aCityInfo42 + ", DstOn=" + aDstOn42 + ", auto=" + aAuto42);
        // The 5427 layout needs all 14 bytes.
        if ((aValue == null) || (aValue.length < DST_WATCH_STATE_VALUE_LENGTH)) {
            // 無効な値.
            Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        // The default settings apply: no optional steps, and auto is judged by the full-auto bit.
        final DstWatchStateSettings settings = new DstWatchStateSettings();
        final byte[] aReplaceDstWatchStateValue = Arrays.copyOf(aValue, DST_WATCH_STATE_VALUE_LENGTH);
        // World time becomes watch number 42 with the given city in slot 4, and slot 5 (43) is
        // cleared. Home time's bytes stay as read.
        setDstWatchStateWatchNo(aReplaceDstWatchStateValue, DWS_INDEX_WATCH_NO_WT, WATCH_NO_PRESET_MAX + 2);
        setDstWatchStateDstState(aReplaceDstWatchStateValue, DWS_INDEX_DST_STATE_WT, aCityInfo42.getCityNo(), settings.mUseAutoRep, aDstOn42, aAuto42);
        setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_4, aCityInfo42.getCityNo());
        setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

        // The home city is looked up from slot 2, the 41 slot.
        final CityInfo aCityInfo = getCityInfo(getDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_2));
        // A CITY_NO_NONE city, looked up or created as a dummy, supplies the 43 setting and name.
        final CityInfo aCityInfo43 = getCityInfo(CITY_NO_NONE);

        // DST StateがAutoなら、現在時刻のDSTを判定してセット
        updateDstStateIfAutoOn5427(aReplaceDstWatchStateValue, settings.mUseAutoRep);

        return new DstWatchStateValuesOnSingleValue(aReplaceDstWatchStateValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {
                @Override
                public void onReadDstSettings(
                        DstWatchStateValuesOnSingleValue aValues,
                        byte[] aDstSettingValueHT,
                        byte[] aDstSettingValueWT,
                        List<byte[]> aRadioInformationValueList,
                        Runnable aFinishCallback) {
                    aValues.clear();
                    // 41 passes the first read setting and is rebuilt from the list unless its
                    // number is special. 42 is built from the chosen city, and 43 from the NONE
                    // city.
                    aValues.addDstSettingValue(createDstSettingValue(WATCH_NO_PRESET_MAX + 1, aCityInfo, aDstSettingValueHT));
                    aValues.addCityNameValue(createCityNameValue(WATCH_NO_PRESET_MAX + 1, aCityInfo, false));
                    aValues.addDstSettingValue(createDstSettingValue(WATCH_NO_PRESET_MAX + 2, aCityInfo42));
                    aValues.addCityNameValue(createCityNameValue(WATCH_NO_PRESET_MAX + 2, aCityInfo42, false));
                    aValues.addDstSettingValue(createDstSettingValue(WATCH_NO_PRESET_MAX + 3, aCityInfo43));
                    aValues.addCityNameValue(createCityNameValue(WATCH_NO_PRESET_MAX + 3, aCityInfo43, false));

                    aValues.dump();
                    aFinishCallback.run();
                }
            });
    }

    /**
     * WorldTimeの都市とDST状態を変更したDSTウォッチ状態値(5429)を生成.
     * @param aGattClientService GATTクライアントサービス.
     * @param aValue DSTウォッチ状態値.
     * @param aCityInfo WorldTime用都市.
     * @param aDstOn WorldTime用DST ON/OFF.
     * @param aAuto WorldTime用DST自動/手動切り替え.
     * @param aDeviceType DeviceType.
     * @return DSTウォッチ状態値. 無効な値の場合はnull.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetWT(final GattClientService aGattClientService, final byte[] aValue, final CityInfo aCityInfo, final boolean aDstOn, final boolean aAuto, final CasioLibUtil.DeviceType aDeviceType) {
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSet value:" + CasioLibUtil.toHaxString(aValue) + ", cityInfo=" + aCityInfo + ", DstOn=" + aDstOn + ", auto=" + aAuto + ", deviceType=" + aDeviceType);
        // This uses the 5429 minimum of 8 bytes.
        if (aValue == null || aValue.length < DST_WATCH_STATE_VALUE_MIN_LENGTH_5429) {
            // 無効な値.
            Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(aDeviceType);
        final byte[] aReplaceDstWatchStateValue = Arrays.copyOf(aValue, DST_WATCH_STATE_VALUE_LENGTH);

        final CityInfo aCityInfoWT = aCityInfo;

        setDstWatchStateWatchNo(aReplaceDstWatchStateValue, DWS_INDEX_WATCH_NO_HT, 0);
        setDstWatchStateWatchNo(aReplaceDstWatchStateValue, DWS_INDEX_WATCH_NO_WT, 1);
        // WTに選択した都市を設定
        setDstWatchStateDstState(aReplaceDstWatchStateValue, DWS_INDEX_DST_STATE_WT, aCityInfoWT.getCityNo(), settings.mUseAutoRep, aDstOn, aAuto);
        // The world DST bits follow the caller, and the chosen city number is written to slot 2 as
        // given, without mapping.
        setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_2, aCityInfoWT.getCityNo());
        setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
        setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
        setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

        // The home city keeps the read slot-1 number.
        final CityInfo aCityInfoHT = getCityInfo(getDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_1));

        // DST StateがAutoなら、現在時刻のDSTを判定してセット
        updateDstStateIfAutoOn5429(aReplaceDstWatchStateValue, settings.mUseAutoRep);

        return new DstWatchStateValuesOnSingleValue(aReplaceDstWatchStateValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {
                @Override
                public void onReadDstSettings(
                        DstWatchStateValuesOnSingleValue aValues,
                        byte[] aDstSettingValueHT,
                        byte[] aDstSettingValueWT,
                        List<byte[]> aRadioInformationValueList,
                        Runnable aFinishCallback) {
                    aValues.clear();
                    aValues.addDstSettingValue(createDstSettingValue(0, aCityInfoHT, aDstSettingValueHT));
                    // The world setting is built from the chosen city alone. Home time passes the
                    // read setting so a special home number keeps its stored data.
                    aValues.addDstSettingValue(createDstSettingValue(1, aCityInfoWT));

                    if (settings.mSetLocationAndRadioInformation) {
                        // HomeTimeはキャッシュの値、WorldTimeは選択した都市から生成する
                        byte[] htLocationAndRadioInformation = DstWatchStateValuesCreator.getLocationAndRadioInformationCache(aGattClientService.getRemoteValueCache(), 0);
                        // The world record is generated from the chosen city. FFFC gets a
                        // zone-based radio ID, a non-WT_APP city gets no position, a UTC city gets
                        // fixed coordinates, and any other city is resolved through the time-zone
                        // library.
                        final byte[] wtLocationAndRadioInformation = createLocationAndRadioInformationWorldTimeValue(1, aCityInfoWT, aDeviceType);
                        aValues.addLocationAndRadioInformationValue(htLocationAndRadioInformation);
                        aValues.addLocationAndRadioInformationValue(wtLocationAndRadioInformation);
                    }

                    aValues.dump();
                    aFinishCallback.run();
                }

                @Override
                public void onReadCityName(
                        DstWatchStateValuesOnSingleValue aValues,
                        byte[] aCityNameHT,
                        byte[] aCityNameWT) {
                    if (settings.mReadAndWriteCityName) {
                        final CityInfo htCityInfo = updateCityInfoOnExtraData(aGattClientService.getRemoteValueCache(), aCityInfoHT, 0);

                        aValues.addCityNameValue(createCityNameValue(0, htCityInfo, aCityNameHT, aValues.isDstStateHTDstOn(), aDeviceType));
                        // The world name gets no read value, so an unlisted chosen city is named
                        // from its name binary or a generated UTC offset.
                        aValues.addCityNameValue(createCityNameValue(1, aCityInfoWT, null, aValues.isDstStateWTDstOn(), aDeviceType));
                    }

                    aValues.dump();
                }

                @Override
                public void onReadSettingForSensor(DstWatchStateValuesOnSingleValue aValues, byte[] aSettingForSensor) {
                    // Setting For Sensorの時刻用情報を書き換える.
                    Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor before : " + CasioLibUtil.toHaxString(aSettingForSensor));
                    if (settings.mReadAndWriteSettingForSensor) {
                        // The world-time part of the sensor value follows LocationUtils' check of
                        // the chosen world city.
                        final boolean isJapanForWorldTime = LocationUtils.isJapanForWorldTimeOnSensorSettings(aCityInfoWT);
                        RemoteCasioWatchFeaturesService.updateSettingForSensorValueForWorldTime(aSettingForSensor, isJapanForWorldTime);
                    }
                    Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor after  : " + CasioLibUtil.toHaxString(aSettingForSensor));
                }
            });
    }

    /**
     * WorldTime1-5の都市とDST状態を変更したDSTウォッチ状態値(WorldTime5都市対応)を生成.
     * @param aGattClientService GATTクライアントサービス.
     * @param aValue DSTウォッチ状態値.
     * @param aWTCityInfo1 WorldTime都市1用都市.
     * @param aDstOn1 WorldTime都市1用DST ON/OFF.
     * @param aAuto1 WorldTime都市1用DST自動/手動切り替え.
     * @param aWTCityInfo2 WorldTime都市2用都市.
     * @param aDstOn2 WorldTime都市2用DST ON/OFF.
     * @param aAuto2 WorldTime都市2用DST自動/手動切り替え.
     * @param aWTCityInfo3 WorldTime都市3用都市.
     * @param aDstOn3 WorldTime都市3用DST ON/OFF.
     * @param aAuto3 WorldTime都市3用DST自動/手動切り替え.
     * @param aWTCityInfo4 WorldTime都市4用都市.
     * @param aDstOn4 WorldTime都市4用DST ON/OFF.
     * @param aAuto4 WorldTime都市4用DST自動/手動切り替え.
     * @param aWTCityInfo5 WorldTime都市5用都市.
     * @param aDstOn5 WorldTime都市5用DST ON/OFF.
     * @param aAuto5 WorldTime都市5用DST自動/手動切り替え.
     * @param aDeviceType DeviceType.
     * @return DSTウォッチ状態値. 無効な値の場合はnull.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetWTOnWT5City(final GattClientService aGattClientService, final byte[] aValue,
            final CityInfo aWTCityInfo1, final boolean aDstOn1, final boolean aAuto1,
            final CityInfo aWTCityInfo2, final boolean aDstOn2, final boolean aAuto2,
            final CityInfo aWTCityInfo3, final boolean aDstOn3, final boolean aAuto3,
            final CityInfo aWTCityInfo4, final boolean aDstOn4, final boolean aAuto4,
            final CityInfo aWTCityInfo5, final boolean aDstOn5, final boolean aAuto5,
            final CasioLibUtil.DeviceType aDeviceType) {
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSetWTOnWT5City value:" + CasioLibUtil.toHaxString(aValue) + ", deviceType=" + aDeviceType);
        Log.d(Log.Tag.BLUETOOTH, "    cityInfo1=" + aWTCityInfo1 + ", DstOn1=" + aDstOn1 + ", auto1=" + aAuto1 + ", cityInfo2=" + aWTCityInfo2 + ", DstOn2=" + aDstOn2 + ", auto2=" + aAuto2);
        Log.d(Log.Tag.BLUETOOTH, "    cityInfo3=" + aWTCityInfo3 + ", DstOn3=" + aDstOn3 + ", auto3=" + aAuto3 + ", cityInfo4=" + aWTCityInfo4 + ", DstOn4=" + aDstOn4 + ", auto4=" + aAuto4);
        Log.d(Log.Tag.BLUETOOTH, "    cityInfo5=" + aWTCityInfo5 + ", DstOn5=" + aDstOn5 + ", auto5=" + aAuto5);
        // This uses the 5429 minimum of 8 bytes for the first value.
        if ((aValue == null) || (aValue.length < DST_WATCH_STATE_VALUE_MIN_LENGTH_5429)) {
            // 無効な値.
            Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(aDeviceType);
        // Index i - 1 holds world time i. The array is used for settings, location records and
        // names.
        final CityInfo[] wtCityInfos = {aWTCityInfo1, aWTCityInfo2, aWTCityInfo3, aWTCityInfo4, aWTCityInfo5};

        return new DstWatchStateValuesOnWT5City(aValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City>() {
                // It is set in the first callback. Later callbacks skip their rebuild while it is
                // still null.
                private CityInfo mHtCityInfo = null;

                @Override
                public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT5City aValues, List<byte[]> aDstWatchStateValueList, List<byte[]> aRadioInformationValueList) {
                    Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchStateAndRadioInformation() before dump");
                    aValues.dump();
                    aValues.clearDstWatchStateValue();

                    // HomeTimeは読み取った値のまま、WorldTime1-5は指定された値にする
                    final byte[] aReplaceDstWatchStateValue0 = aDstWatchStateValueList.get(0);
                    // Value 0's home half is written back with its own city and DST flags, so it
                    // is only normalized. World 1 takes the caller's first city and flags.
                    updateDstWatchStateValue(aReplaceDstWatchStateValue0,
                            0, getDstWatchStateCityNo(aReplaceDstWatchStateValue0, DWS_INDEX_CITY_NO_1),
                            isDstWatchStateDstStateDstOn(aReplaceDstWatchStateValue0, DWS_INDEX_DST_STATE_HT),
                            isDstWatchStateDstStateAuto(aReplaceDstWatchStateValue0, DWS_INDEX_DST_STATE_HT, settings.mUseAutoRep),
                            1, aWTCityInfo1.getCityNo(), aDstOn1, aAuto1);
                    aValues.addDstWatchStateValue(aReplaceDstWatchStateValue0);
                    // The home city is refreshed from the cached setting for watch 0, so an
                    // unlisted home city keeps its cached offsets, name and coordinates.
                    mHtCityInfo = getCityInfo(getDstWatchStateCityNo(aReplaceDstWatchStateValue0, DWS_INDEX_CITY_NO_1));
                    mHtCityInfo = updateCityInfoOnExtraData(aGattClientService.getRemoteValueCache(), mHtCityInfo, 0);

                    final byte[] aReplaceDstWatchStateValue1 = aDstWatchStateValueList.get(1);
                    // Value 1 carries worlds 2 and 3, and value 2 carries worlds 4 and 5.
                    updateDstWatchStateValue(aReplaceDstWatchStateValue1, 2, aWTCityInfo2.getCityNo(), aDstOn2, aAuto2,
                            3, aWTCityInfo3.getCityNo(), aDstOn3, aAuto3);
                    aValues.addDstWatchStateValue(aReplaceDstWatchStateValue1);

                    final byte[] aReplaceDstWatchStateValue2 = aDstWatchStateValueList.get(2);
                    updateDstWatchStateValue(aReplaceDstWatchStateValue2, 4, aWTCityInfo4.getCityNo(), aDstOn4, aAuto4,
                            5, aWTCityInfo5.getCityNo(), aDstOn5, aAuto5);
                    aValues.addDstWatchStateValue(aReplaceDstWatchStateValue2);
                    Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchStateAndRadioInformation() after dump");
                    aValues.dump();
                }

                private void updateDstWatchStateValue(byte[] aValue, int aWatchNoHT, int aCityNoHT, boolean aDstOnHT, boolean aAutoHT,
                        int aWatchNoWT, int aCityNoWT, boolean aDstOnWT, boolean aAutoWT) {
                    // The given numbers pass through CityInfo.getAndroidCityNoFromIOS before being
                    // stored.
                    final int updateCityNo1 = CityInfo.getAndroidCityNoFromIOS(aCityNoHT);
                    final int updateCityNo2 = CityInfo.getAndroidCityNoFromIOS(aCityNoWT);

                    setDstWatchStateWatchNo(aValue, DWS_INDEX_WATCH_NO_HT, aWatchNoHT);
                    setDstWatchStateWatchNo(aValue, DWS_INDEX_WATCH_NO_WT, aWatchNoWT);
                    // Both halves receive the requested DST bits. Any half left auto is then
                    // recomputed from the current time by the auto update.
                    setDstWatchStateDstState(aValue, DWS_INDEX_DST_STATE_HT, updateCityNo1, settings.mUseAutoRep, aDstOnHT, aAutoHT);
                    setDstWatchStateDstState(aValue, DWS_INDEX_DST_STATE_WT, updateCityNo2, settings.mUseAutoRep, aDstOnWT, aAutoWT);
                    setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_1, updateCityNo1);
                    setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_2, updateCityNo2);
                    setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
                    setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
                    setDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

                    // DST StateがAutoなら、現在時刻のDSTを判定してセット
                    updateDstStateIfAutoOn5429(aValue, settings.mUseAutoRep);
                }

                @Override
                public void onReadDstSettings(final DstWatchStateValuesOnWT5City aValues, List<byte[]> aDstSettingValueList, final Runnable aFinishCallback) {
                    Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() before dump");
                    aValues.dump();
                    aValues.clearDstSettingValue();
                    // Settings are rebuilt only after the state callback has set the home city and
                    // six settings were read.
                    if ((mHtCityInfo != null) && (6 <= aDstSettingValueList.size())) {
                        // The home setting passes read setting 0. The world settings ignore the
                        // reads and come entirely from the chosen cities.
                        aValues.addDstSettingValue(createDstSettingValue(0, mHtCityInfo, aDstSettingValueList.get(0)));
                        for (int i = 1; i <= 5; i++) {
                            aValues.addDstSettingValue(createDstSettingValue(i, wtCityInfos[i - 1]));
                        }
                        if (settings.mSetLocationAndRadioInformation) {
                            aValues.clearLocationAndRadioInformationValue();
                            createLocationAndRadioInformationHomeTimeValue(aGattClientService, 0, mHtCityInfo,
                                    settings.mSetLocationAndRadioInformationOnHighAccuracy, aDeviceType,
                                    new IOnCreateLocationAndRadioInformationHomeTimeValue() {
                                        @Override
                                        public void onCreate(byte[] aHtLocationAndRadioInformation) {
                                            aValues.addLocationAndRadioInformationValue(aHtLocationAndRadioInformation);
                                            for (int i = 1; i <= 5; i++) {
                                                final CityInfo wtCityInfo = wtCityInfos[i - 1];
                                                // World records use the chosen cities' own
                                                // coordinates, for listed and unlisted cities alike.
                                                aValues.addLocationAndRadioInformationValue(createLocationAndRadioInformationWorldTimeValue(i,
                                                        wtCityInfo, wtCityInfo.getLatitude(), wtCityInfo.getLongitude(), aDeviceType));
                                            }
                                            Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() after dump");
                                            aValues.dump();
                                            aFinishCallback.run();
                                        }
                                    });
                            return;
                        }
                    }
                    Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() after dump");
                    aValues.dump();
                    aFinishCallback.run();
                }

                @Override
                public void onReadCityName(DstWatchStateValuesOnWT5City aValues, List<byte[]> aCityNameValueList) {
                    Log.d(Log.Tag.BLUETOOTH, "onReadCityName() before dump");
                    aValues.dump();
                    aValues.clearCityNameValue();
                    // The home name reuses the read name for an unlisted home city. World names
                    // get no read value and are generated from the chosen cities.
                    if ((mHtCityInfo != null) && (6 <= aCityNameValueList.size())) {
                        aValues.addCityNameValue(createCityNameValue(0, mHtCityInfo, aCityNameValueList.get(0), aValues.isDstStateHTDstOn(), aDeviceType));
                        for (int i = 1; i <= 5; i++) {
                            aValues.addCityNameValue(createCityNameValue(i, wtCityInfos[i - 1], null, aValues.isDstStateDstOn(i), aDeviceType));
                        }
                    }
                    Log.d(Log.Tag.BLUETOOTH, "onReadCityName() after dump");
                    aValues.dump();
                }
            });
    }

    /**
     * HomeTimeとWorldTimeを入れ替えたDSTウォッチ状態値(5427)を生成.
     * @param aValue DSTウォッチ状態値.
     * @return DSTウォッチ状態値. 無効な値の場合はnull.
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOn5427(final byte[] aValue) {
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesReplaceHTWTOn5427  value:" + CasioLibUtil.toHaxString(aValue));
        // The 5427 layout needs all 14 bytes.
        if ((aValue == null) || (aValue.length < DST_WATCH_STATE_VALUE_LENGTH)) {
            // 無効な値.
            Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings();
        // Watch numbers up to 40 are presets, whose city is in slot 1 for home or slot 3 for
        // world. 41 uses slot 2, 42 slot 4, and any other world number slot 5.
        final int aWatchTypeHT = getDstWatchStateWatchNo(aValue, DWS_INDEX_WATCH_NO_HT);
        final int aWatchTypeWT = getDstWatchStateWatchNo(aValue, DWS_INDEX_WATCH_NO_WT);

        // HT: プリセット(1-3) / 41(4-6)
        // WT: プリセット(1,4) / 42(2,5) / それ以外(3,6)
        int aPattern = 0;
        // For example, home 41 with world 42 gives pattern 5, and home 12 with world 3 gives
        // pattern 1.
        if (aWatchTypeHT <= WATCH_NO_PRESET_MAX) {
            if (aWatchTypeWT <= WATCH_NO_PRESET_MAX) {
                aPattern = 1;
            } else if (aWatchTypeWT == WATCH_NO_PRESET_MAX + 2){
                aPattern = 2;
            } else {
                aPattern = 3;
            }
        } else {
            if (aWatchTypeWT <= WATCH_NO_PRESET_MAX) {
                aPattern = 4;
            } else if (aWatchTypeWT == WATCH_NO_PRESET_MAX + 2) {
                aPattern = 5;
            } else {
                aPattern = 6;
            }
        }

        final byte[] aReplaceDstWatchStateValue = Arrays.copyOf(aValue, DST_WATCH_STATE_VALUE_LENGTH);

        // HomeTimeのウォッチ番号.
        switch (aPattern) {
        case 1:
        case 4:
            // In patterns 1 and 4 (world was a preset) the world preset number moves to home; in
            // the others home becomes 41.
            aReplaceDstWatchStateValue[DWS_INDEX_WATCH_NO_HT] = aValue[DWS_INDEX_WATCH_NO_WT];
            break;
        default:
            setDstWatchStateWatchNo(aReplaceDstWatchStateValue, DWS_INDEX_WATCH_NO_HT, WATCH_NO_PRESET_MAX + 1);
        }
        // WorldTimeのウォッチ番号.
        if (aPattern < 4) {
            // In patterns 1-3 (home was a preset) world takes the old home preset number; in
            // patterns 4-6 world is put on 43.
            aReplaceDstWatchStateValue[DWS_INDEX_WATCH_NO_WT] = aValue[DWS_INDEX_WATCH_NO_HT];
        } else {
            setDstWatchStateWatchNo(aReplaceDstWatchStateValue, DWS_INDEX_WATCH_NO_WT, WATCH_NO_PRESET_MAX + 3);
        }
        // DST state=入れ替え
        aReplaceDstWatchStateValue[DWS_INDEX_DST_STATE_HT] = aValue[DWS_INDEX_DST_STATE_WT];
        // The two DST state bytes are swapped whole, auto bits included.
        aReplaceDstWatchStateValue[DWS_INDEX_DST_STATE_WT] = aValue[DWS_INDEX_DST_STATE_HT];
        // 都市No1.
        switch (aPattern) {
        case 1:
        case 4:
            // The preset world city in slot 3 becomes the preset home city in slot 1. In the other
            // patterns slot 1 is unused and cleared.
            setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_1, getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_3));
            break;
        default:
            setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_1, CITY_NO_NONE);
            break;
        }
        // 都市No2.
        switch (aPattern) {
        case 1:
        case 4:
            // Slot 2, the 41 slot, takes the old world city from slot 4 (patterns 2 and 5) or from
            // slot 5 (patterns 3 and 6). It is cleared when home becomes a preset again.
            setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_2, CITY_NO_NONE);
            break;
        case 2:
        case 5:
            setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_2, getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_4));
            break;
        default:
            setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_2, getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_5));
            break;
        }
        // 都市No3、都市No5.
        if (aPattern < 4) {
            // In patterns 1-3 the old home preset city moves from slot 1 to slot 3. In patterns
            // 4-6 the old 41 city moves from slot 2 to slot 5, the 43 slot. For example, in
            // pattern 5 slot 4's city goes to slot 2 and slot 2's goes to slot 5; slot 4 keeps its
            // read bytes in every pattern.
            setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_3, getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_1));
            setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);
        } else {
            setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
            setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_5, getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_2));
        }

        // The cities for 41-43 are looked up from the rewritten slots 2, 4 and 5.
        final CityInfo aCityInfo = getCityInfo(getDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_2));
        final CityInfo aCityInfoWT1 = getCityInfo(getDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_4));
        final CityInfo aCityInfoWT2 = getCityInfo(getDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_5));

        // DST StateがAutoなら、現在時刻のDSTを判定してセット
        updateDstStateIfAutoOn5427(aReplaceDstWatchStateValue, settings.mUseAutoRep);

        // This is an effectively final copy so the anonymous listener can read the pattern.
        final int aPatternValue = aPattern;

        return new DstWatchStateValuesOnSingleValue(aReplaceDstWatchStateValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {
                @Override
                public void onReadDstSettings(
                        DstWatchStateValuesOnSingleValue aValues,
                        byte[] aDstSettingValueHT,
                        byte[] aDstSettingValueWT,
                        List<byte[]> aRadioInformationValueList,
                        Runnable aFinishCallback) {
                    aValues.clear();
                    // In patterns 3 and 6 the city now in 41 came from 43, whose setting was the
                    // second read, so that read travels with it.
                    if ((aPatternValue == 3) || (aPatternValue == 6)) {
                        aValues.addDstSettingValue(createDstSettingValue(WATCH_NO_PRESET_MAX + 1, aCityInfo, aDstSettingValueWT));
                    } else {
                        aValues.addDstSettingValue(createDstSettingValue(WATCH_NO_PRESET_MAX + 1, aCityInfo));
                    }
                    aValues.addCityNameValue(createCityNameValue(WATCH_NO_PRESET_MAX + 1, aCityInfo, false));
                    aValues.addDstSettingValue(createDstSettingValue(WATCH_NO_PRESET_MAX + 2, aCityInfoWT1));
                    aValues.addCityNameValue(createCityNameValue(WATCH_NO_PRESET_MAX + 2, aCityInfoWT1, false));

                    // In patterns 4-6 the city now in 43 came from home 41, so the first read
                    // setting travels with it.
                    if (aPatternValue < 4) {
                        aValues.addDstSettingValue(createDstSettingValue(WATCH_NO_PRESET_MAX + 3, aCityInfoWT2));
                    } else {
                        aValues.addDstSettingValue(createDstSettingValue(WATCH_NO_PRESET_MAX + 3, aCityInfoWT2, aDstSettingValueHT));
                    }
                    aValues.addCityNameValue(createCityNameValue(WATCH_NO_PRESET_MAX + 3, aCityInfoWT2, false));

                    aValues.dump();
                    aFinishCallback.run();
                }
            });
    }

    /**
     * HomeTimeとWorldTimeを入れ替えたDSTウォッチ状態値(5429)を生成.
     * @param aGattClientService GATTクライアントサービス.
     * @param aValue DSTウォッチ状態値.
     * @param aDeviceType DeviceType.
     * @return DSTウォッチ状態値. 無効な値の場合はnull.
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWT(final GattClientService aGattClientService, final byte[] aValue, final CasioLibUtil.DeviceType aDeviceType) {
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesReplaceHTWT value:" + CasioLibUtil.toHaxString(aValue) + ", deviceType=" + aDeviceType);
        // This uses the 5429 minimum of 8 bytes.
        if ((aValue == null) || (aValue.length < DST_WATCH_STATE_VALUE_MIN_LENGTH_5429)) {
            // 無効な値.
            Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(aDeviceType);

        final byte[] aReplaceDstWatchStateValue = Arrays.copyOf(aValue, DST_WATCH_STATE_VALUE_LENGTH);

        // Both numbers are read from the original array before any slot is written. The new home
        // city is the old world city, and vice versa.
        final int aCityNoHT = getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_2);
        final int aCityNoWT = getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_1);

        setDstWatchStateWatchNo(aReplaceDstWatchStateValue, DWS_INDEX_WATCH_NO_HT, 0);
        setDstWatchStateWatchNo(aReplaceDstWatchStateValue, DWS_INDEX_WATCH_NO_WT, 1);
        // DST state=入れ替え
        aReplaceDstWatchStateValue[DWS_INDEX_DST_STATE_HT] = aValue[DWS_INDEX_DST_STATE_WT];
        aReplaceDstWatchStateValue[DWS_INDEX_DST_STATE_WT] = aValue[DWS_INDEX_DST_STATE_HT];

        // 都市No=入れ替え
        setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_1, aCityNoHT);
        // Swapped numbers are written as read, without mapping. Slots 3-5 are cleared.
        setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_2, aCityNoWT);
        setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
        setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
        setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

        // Cities are looked up from the unmapped swapped numbers.
        final CityInfo aCityInfoHT = getCityInfo(aCityNoHT);
        final CityInfo aCityInfoWT = getCityInfo(aCityNoWT);

        // DST StateがAutoなら、現在時刻のDSTを判定してセット
        updateDstStateIfAutoOn5429(aReplaceDstWatchStateValue, settings.mUseAutoRep);

        return new DstWatchStateValuesOnSingleValue(aReplaceDstWatchStateValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {
                @Override
                public void onReadDstSettings(
                        DstWatchStateValuesOnSingleValue aValues,
                        byte[] aDstSettingValueHT,
                        byte[] aDstSettingValueWT,
                        List<byte[]> aRadioInformationValueList,
                        Runnable aFinishCallback) {
                    aValues.clear();
                    // 読み取ったDST設定値も入れ替える
                    aValues.addDstSettingValue(createDstSettingValue(0, aCityInfoHT, aDstSettingValueWT));
                    // The second read setting (old world time) follows the new home city, and the
                    // first read follows the new world city.
                    aValues.addDstSettingValue(createDstSettingValue(1, aCityInfoWT, aDstSettingValueHT));

                    if (settings.mSetLocationAndRadioInformation) {
                        // キャッシュのLocation and Radio InformationをHomeTimeとWorldTimeで入れ替える
                        RemoteValueCache remoteValueCache = aGattClientService.getRemoteValueCache();
                        // The cached records are exchanged and their watch-number bytes rewritten
                        // in place on the arrays the cache returned. A null record is added as it
                        // is and ends the write step with code 6.
                        byte[] htLocationAndRadioInformation = DstWatchStateValuesCreator.getLocationAndRadioInformationCache(remoteValueCache, 1);
                        final byte[] wtLocationAndRadioInformation = DstWatchStateValuesCreator.getLocationAndRadioInformationCache(remoteValueCache, 0);
                        DstWatchStateValuesCreator.setLocationAndRadioInformationWatchNo(htLocationAndRadioInformation, 0);
                        DstWatchStateValuesCreator.setLocationAndRadioInformationWatchNo(wtLocationAndRadioInformation, 1);
                        aValues.addLocationAndRadioInformationValue(htLocationAndRadioInformation);
                        aValues.addLocationAndRadioInformationValue(wtLocationAndRadioInformation);
                    }

                    aValues.dump();
                    aFinishCallback.run();
                }

                @Override
                public void onReadCityName(
                        DstWatchStateValuesOnSingleValue aValues,
                        byte[] aCityNameHT,
                        byte[] aCityNameWT) {
                    if (settings.mReadAndWriteCityName) {
                        RemoteValueCache remoteValueCache = aGattClientService.getRemoteValueCache();
                        final CityInfo htCityInfo = updateCityInfoOnExtraData(remoteValueCache, aCityInfoHT, 0);
                        final CityInfo wtCityInfo = updateCityInfoOnExtraData(remoteValueCache, aCityInfoWT, 1);

                        // 読み取った都市名も入れ替える
                        aValues.addCityNameValue(createCityNameValue(0, htCityInfo, aCityNameWT, aValues.isDstStateHTDstOn(), aDeviceType));
                        // The read names are swapped as well; they only matter for unlisted
                        // cities.
                        aValues.addCityNameValue(createCityNameValue(1, wtCityInfo, aCityNameHT, aValues.isDstStateWTDstOn(), aDeviceType));
                    }

                    aValues.dump();
                }

                @Override
                public void onReadSettingForSensor(DstWatchStateValuesOnSingleValue aValues, byte[] aSettingForSensor) {
                    // Setting For Sensorの時刻用情報を書き換える.
                    Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor before : " + CasioLibUtil.toHaxString(aSettingForSensor));
                    if (settings.mReadAndWriteSettingForSensor) {
                        // For the swap, the sensor value's update depends on the system locale
                        // check rather than on either city.
                        final boolean isJapan = LocationUtils.isJapanOnSystemLocale();
                        RemoteCasioWatchFeaturesService.updateSettingForSensorValueForSwapHomeTimeAndWorldTime(aSettingForSensor, isJapan);
                    }
                    Log.d(Log.Tag.BLUETOOTH, "Setting for Sensor after  : " + CasioLibUtil.toHaxString(aSettingForSensor));
                }
            });
    }

    /**
     * HomeTimeと指定したWorldTimeを入れ替えたDSTウォッチ状態値(WorldTime5都市対応)を生成.
     * @param aGattClientService GATTクライアントサービス.
     * @param aValue DSTウォッチ状態値.
     * @param aDeviceType DeviceType.
     * @param aWTCityNum 入れ替えるWorldTimeの番号(1-5).
     * @return DSTウォッチ状態値. 無効な値の場合はnull.
     */
    public static DstWatchStateValues getDstWatchStateValuesReplaceHTWTOnWT5City(final GattClientService aGattClientService, final byte[] aValue, final CasioLibUtil.DeviceType aDeviceType, final int aWTCityNum) {
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesReplaceHTWTOnWT5City value:" + CasioLibUtil.toHaxString(aValue) + ", deviceType=" + aDeviceType + ", WTCityNum=" + aWTCityNum);
        // The five-world-city layout needs all 14 bytes of the first value.
        if ((aValue == null) || (aValue.length < DST_WATCH_STATE_VALUE_LENGTH)) {
            // 無効な値.
            Log.w(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings(aDeviceType);

        // State is shared across callbacks: the two cities after the swap, and the location
        // records read before the state write.
        return new DstWatchStateValuesOnWT5City(aValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City>() {
                private CityInfo mAfterHTCityInfo = null;
                private CityInfo mAfterWTCityInfo = null;
                private final List<byte[]> mRadioInformationValueList = new ArrayList<>();

                @Override
                public void onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT5City aValues, List<byte[]> aDstWatchStateValueList, List<byte[]> aRadioInformationValueList) {
                    Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchStateAndRadioInformation() before dump");
                    aValues.dump();
                    aValues.clearDstWatchStateValue();
                    // The WATCH_NO_* constants double as list indexes here. For example,
                    // WATCH_NO_WT2 (2) picks the third read value.
                    final byte[] aReplaceDstWatchStateValue0 = aDstWatchStateValueList.get(DstWatchStateValuesOnWT5City.WATCH_NO_HT);
                    final byte[] aReplaceDstWatchStateValue1 = aDstWatchStateValueList.get(DstWatchStateValuesOnWT5City.WATCH_NO_WT1);
                    final byte[] aReplaceDstWatchStateValue2 = aDstWatchStateValueList.get(DstWatchStateValuesOnWT5City.WATCH_NO_WT2);

                    // WorldTime1はHomeTimeと同じ値、2-3は2つ目の値、4-5は3つ目の値に含まれる
                    if (aWTCityNum == 1) {
                        // World 1 is the second half of value 0, so home and world 1 are swapped
                        // inside one array. An aWTCityNum outside 1-5 swaps nothing and leaves
                        // both after-swap cities null.
                        replaceCityDataOnDstWatchState(aReplaceDstWatchStateValue0, aReplaceDstWatchStateValue0, false);
                    } else if (aWTCityNum == 2 || aWTCityNum == 3) {
                        // isWT1 true selects the first half of the destination value, which is
                        // world 2 or world 4. Worlds 3 and 5 are second halves.
                        replaceCityDataOnDstWatchState(aReplaceDstWatchStateValue0, aReplaceDstWatchStateValue1, aWTCityNum == 2);
                    } else if (aWTCityNum == 4 || aWTCityNum == 5) {
                        replaceCityDataOnDstWatchState(aReplaceDstWatchStateValue0, aReplaceDstWatchStateValue2, aWTCityNum == 4);
                    }

                    // Each value then has its watch numbers restamped and its slots mapped and
                    // cleared as usual.
                    updateDstWatchStateValue(aReplaceDstWatchStateValue0, DstWatchStateValuesOnWT5City.WATCH_NO_HT, DstWatchStateValuesOnWT5City.WATCH_NO_WT1);
                    aValues.addDstWatchStateValue(aReplaceDstWatchStateValue0);
                    updateDstWatchStateValue(aReplaceDstWatchStateValue1, DstWatchStateValuesOnWT5City.WATCH_NO_WT2, DstWatchStateValuesOnWT5City.WATCH_NO_WT3);
                    aValues.addDstWatchStateValue(aReplaceDstWatchStateValue1);
                    updateDstWatchStateValue(aReplaceDstWatchStateValue2, DstWatchStateValuesOnWT5City.WATCH_NO_WT4, DstWatchStateValuesOnWT5City.WATCH_NO_WT5);
                    aValues.addDstWatchStateValue(aReplaceDstWatchStateValue2);

                    // The records are kept so onReadDstSettings can swap them later.
                    mRadioInformationValueList.clear();
                    mRadioInformationValueList.addAll(aRadioInformationValueList);
                    Log.d(Log.Tag.BLUETOOTH, "onReadDstWatchStateAndRadioInformation() after dump");
                    aValues.dump();
                }

                /**
                 * HomeTimeと指定したWorldTimeのDST状態と都市Noを入れ替える.
                 * @param aTargetValue HomeTimeを含むDSTウォッチ状態値.
                 * @param aDestValue 入れ替えるWorldTimeを含むDSTウォッチ状態値.
                 * @param isWT1 入れ替えるWorldTimeが前半の場合true.
                 */
                private void replaceCityDataOnDstWatchState(byte[] aTargetValue, byte[] aDestValue, boolean isWT1) {
                    // Both numbers and the home DST byte are read before anything is written, so
                    // the swap cannot overwrite a value still needed.
                    final int changeWTCityNo = getDstWatchStateCityNo(aDestValue, isWT1 ? DWS_INDEX_CITY_NO_1 : DWS_INDEX_CITY_NO_2);
                    final int changeHTCityNo = getDstWatchStateCityNo(aTargetValue, DWS_INDEX_CITY_NO_1);
                    final byte dstStateHT = aTargetValue[DWS_INDEX_DST_STATE_HT];

                    // The DST state bytes are exchanged whole, using the saved home byte.
                    aTargetValue[DWS_INDEX_DST_STATE_HT] = aDestValue[isWT1 ? DWS_INDEX_DST_STATE_HT : DWS_INDEX_DST_STATE_WT];
                    aDestValue[isWT1 ? DWS_INDEX_DST_STATE_HT : DWS_INDEX_DST_STATE_WT] = dstStateHT;

                    setDstWatchStateCityNo(aTargetValue, DWS_INDEX_CITY_NO_1, changeWTCityNo);
                    setDstWatchStateCityNo(aDestValue, isWT1 ? DWS_INDEX_CITY_NO_1 : DWS_INDEX_CITY_NO_2, changeHTCityNo);

                    // The after-swap cities are looked up from the raw swapped numbers, before
                    // mapping.
                    mAfterHTCityInfo = getCityInfo(changeWTCityNo);
                    mAfterWTCityInfo = getCityInfo(changeHTCityNo);
                }

                private void updateDstWatchStateValue(byte[] aValue, int watchTypeHT, int watchType1) {
                    // Slots 1 and 2 are mapped and restored. The watch numbers come from the
                    // constants, so each half keeps its position.
                    final int aCityNo1 = getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_1);
                    final int aCityNo2 = getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_2);

                    final int updateCityNo1 = CityInfo.getAndroidCityNoFromIOS(aCityNo1);
                    final int updateCityNo2 = CityInfo.getAndroidCityNoFromIOS(aCityNo2);

                    final byte[] aReplaceDstWatchStateValue = aValue;

                    setDstWatchStateWatchNo(aReplaceDstWatchStateValue, DWS_INDEX_WATCH_NO_HT, watchTypeHT);
                    setDstWatchStateWatchNo(aReplaceDstWatchStateValue, DWS_INDEX_WATCH_NO_WT, watchType1);
                    setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_1,  updateCityNo1);
                    setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_2, updateCityNo2);
                    setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_3, CITY_NO_NONE);
                    setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_4, CITY_NO_NONE);
                    setDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_5, CITY_NO_NONE);

                    // DST StateがAutoなら、現在時刻のDSTを判定してセット
                    updateDstStateIfAutoOn5429(aReplaceDstWatchStateValue, settings.mUseAutoRep);
                }

                @Override
                public void onReadDstSettings(DstWatchStateValuesOnWT5City aValues, List<byte[]> aDstSettingValueList, Runnable aFinishCallback) {
                    Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() before dump");
                    aValues.dump();
                    aValues.clearDstSettingValue();
                    // Settings are rebuilt only with both after-swap cities set and six read
                    // settings. Otherwise the list stays empty.
                    if ((mAfterHTCityInfo != null) && (mAfterWTCityInfo != null) && (DstWatchStateValuesOnWT5City.WATCH_NO_WT5 + 1 <= aDstSettingValueList.size())) {
                        // Home takes the setting read for the swapped world time, and that world
                        // slot takes the home read. For example, with aWTCityNum 3 home uses read
                        // setting 3 and world 3 uses read setting 0.
                        aValues.addDstSettingValue(createDstSettingValue(DstWatchStateValuesOnWT5City.WATCH_NO_HT, mAfterHTCityInfo, aDstSettingValueList.get(aWTCityNum - 1 + DstWatchStateValuesOnWT5City.WATCH_NO_WT1)));
                        for (int i = DstWatchStateValuesOnWT5City.WATCH_NO_WT1; i <= DstWatchStateValuesOnWT5City.WATCH_NO_WT5; i++) {
                            if (aWTCityNum == i) {
                                aValues.addDstSettingValue(createDstSettingValue(i, mAfterWTCityInfo, aDstSettingValueList.get(DstWatchStateValuesOnWT5City.WATCH_NO_HT)));
                            } else {
                                // World times not involved in the swap pass their read setting
                                // through unchanged, including its watch-number byte.
                                aValues.addDstSettingValue(aDstSettingValueList.get(i - DstWatchStateValuesOnWT5City.WATCH_NO_WT1 + DstWatchStateValuesOnWT5City.WATCH_NO_WT1));
                            }
                        }

                        if (settings.mSetLocationAndRadioInformation && (DstWatchStateValuesOnWT5City.WATCH_NO_WT5 + 1 <= mRadioInformationValueList.size())) {
                            aValues.clearLocationAndRadioInformationValue();
                            // 読み取ったLocation and Radio InformationをHomeTimeと指定したWorldTimeで入れ替える
                            byte[] htLocationValue = mRadioInformationValueList.get(aWTCityNum - 1 + DstWatchStateValuesOnWT5City.WATCH_NO_WT1);
                            // Read records are swapped the same way, and each one's watch-number
                            // byte is stamped with its new position. The arrays in the saved list
                            // are changed in place.
                            DstWatchStateValuesCreator.setLocationAndRadioInformationWatchNo(htLocationValue, 0);
                            aValues.addLocationAndRadioInformationValue(htLocationValue);
                            for (int i = DstWatchStateValuesOnWT5City.WATCH_NO_WT1; i <= DstWatchStateValuesOnWT5City.WATCH_NO_WT5; i++) {
                                byte[] wtLocationValue;
                                if (aWTCityNum == i) {
                                    wtLocationValue = mRadioInformationValueList.get(DstWatchStateValuesOnWT5City.WATCH_NO_HT);
                                } else {
                                    wtLocationValue = mRadioInformationValueList.get(i - DstWatchStateValuesOnWT5City.WATCH_NO_WT1 + DstWatchStateValuesOnWT5City.WATCH_NO_WT1);
                                }
                                DstWatchStateValuesCreator.setLocationAndRadioInformationWatchNo(wtLocationValue, i);
                                aValues.addLocationAndRadioInformationValue(wtLocationValue);
                            }
                        }
                    }
                    Log.d(Log.Tag.BLUETOOTH, "onReadDstSettings() after dump");
                    aValues.dump();

                    aFinishCallback.run();
                }

                @Override
                public void onReadCityName(
                        DstWatchStateValuesOnWT5City aValues,
                        List<byte[]> aCityNameValueList) {
                    Log.d(Log.Tag.BLUETOOTH, "onReadCityName() before dump");
                    aValues.dump();

                    aValues.clearCityNameValue();
                    if ((mAfterHTCityInfo != null) && (mAfterWTCityInfo != null) && (DstWatchStateValuesOnWT5City.WATCH_NO_WT5 + 1 <= aCityNameValueList.size())) {
                        RemoteValueCache remoteValueCache = aGattClientService.getRemoteValueCache();
                        final CityInfo htCityInfo = updateCityInfoOnExtraData(remoteValueCache, mAfterHTCityInfo, DstWatchStateValuesOnWT5City.WATCH_NO_HT);
                        // Home uses the read name of the swapped world slot, and that slot uses
                        // the home read name. The other world times keep their own read names.
                        aValues.addCityNameValue(createCityNameValue(DstWatchStateValuesOnWT5City.WATCH_NO_HT, htCityInfo, aCityNameValueList.get(aWTCityNum - 1 + DstWatchStateValuesOnWT5City.WATCH_NO_WT1), aValues.isDstStateHTDstOn(), aDeviceType));
                        for (int i = DstWatchStateValuesOnWT5City.WATCH_NO_WT1; i <= DstWatchStateValuesOnWT5City.WATCH_NO_WT5; i++) {
                            CityInfo aCityInfo;
                            byte[] aCityName;
                            if (aWTCityNum == i) {
                                aCityInfo = mAfterWTCityInfo;
                                aCityName = aCityNameValueList.get(DstWatchStateValuesOnWT5City.WATCH_NO_HT);
                            } else {
                                // The other world cities are looked up by the numbers now stored
                                // for their watch numbers in the rewritten state values.
                                aCityInfo = getCityInfo(aValues.getCityNo(i));
                                aCityName = aCityNameValueList.get(i - DstWatchStateValuesOnWT5City.WATCH_NO_WT1 + DstWatchStateValuesOnWT5City.WATCH_NO_WT1);
                            }
                            final CityInfo updateCityInfo = updateCityInfoOnExtraData(remoteValueCache, aCityInfo, i);

                            aValues.addCityNameValue(createCityNameValue(i, updateCityInfo, aCityName, aValues.isDstStateDstOn(i), aDeviceType));
                        }
                    }

                    Log.d(Log.Tag.BLUETOOTH, "onReadCityName() after dump");
                    aValues.dump();
                }
            });
    }

    /**
     * HomeTimeのDST状態を変更したDSTウォッチ状態値(5427)を生成.
     * @param aValue DSTウォッチ状態値.
     * @param aDstOn DST ON/OFF.
     * @param aAuto DST自動/手動切り替え.
     * @return DSTウォッチ状態値. 無効な値の場合はnull.
     */
    public static DstWatchStateValues getDstWatchStateValuesSetHTDstOn5427(final byte[] aValue, final boolean aDstOn, final boolean aAuto) {
        Log.d(Log.Tag.BLUETOOTH, "getDstWatchStateValuesSetHTDstOn5427  value:" + CasioLibUtil.toHaxString(aValue) + ", DstOn=" + aDstOn + ", auto=" + aAuto);
        // The 5427 layout needs all 14 bytes.
        if ((aValue == null) || (aValue.length < DST_WATCH_STATE_VALUE_LENGTH)) {
            // 無効な値.
            Log.d(Log.Tag.BLUETOOTH, "  invalid value.");
            return null;
        }

        final DstWatchStateSettings settings = new DstWatchStateSettings();
        final byte[] aReplaceDstWatchStateValue = Arrays.copyOf(aValue, DST_WATCH_STATE_VALUE_LENGTH);

        // Home time's city slot follows its watch number: slot 1 for a preset home, otherwise slot
        // 2.
        final int dwIndex = getDstWatchStateWatchNo(aReplaceDstWatchStateValue, DWS_INDEX_WATCH_NO_HT) <= WATCH_NO_PRESET_MAX ? DWS_INDEX_CITY_NO_1 : DWS_INDEX_CITY_NO_2;
        setDstWatchStateDstState(aReplaceDstWatchStateValue, DWS_INDEX_DST_STATE_HT, getDstWatchStateCityNo(aReplaceDstWatchStateValue, dwIndex), settings.mUseAutoRep, aDstOn, aAuto);

        // Settings and names for 41-43 are rebuilt from slots 2, 4 and 5.
        final CityInfo aCityInfo = getCityInfo(getDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_2));
        final CityInfo aCityInfoWT1 = getCityInfo(getDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_4));
        final CityInfo aCityInfoWT2 = getCityInfo(getDstWatchStateCityNo(aReplaceDstWatchStateValue, DWS_INDEX_CITY_NO_5));

        // DST StateがAutoなら、現在時刻のDSTを判定してセット
        updateDstStateIfAutoOn5427(aReplaceDstWatchStateValue, settings.mUseAutoRep);

        return new DstWatchStateValuesOnSingleValue(aReplaceDstWatchStateValue, settings, new OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue>() {
                @Override
                public void onReadDstSettings(
                        DstWatchStateValuesOnSingleValue aValues,
                        byte[] aDstSettingValueHT,
                        byte[] aDstSettingValueWT,
                        List<byte[]> aRadioInformationValueList,
                        Runnable aFinishCallback) {
                    aValues.clear();
                    // 41 and 43 pass the first and second read settings, so special numbers keep
                    // their stored data. 42 is built from the city list.
                    aValues.addDstSettingValue(createDstSettingValue(WATCH_NO_PRESET_MAX + 1, aCityInfo, aDstSettingValueHT));
                    aValues.addCityNameValue(createCityNameValue(WATCH_NO_PRESET_MAX + 1, aCityInfo, false));
                    aValues.addDstSettingValue(createDstSettingValue(WATCH_NO_PRESET_MAX + 2, aCityInfoWT1));
                    aValues.addCityNameValue(createCityNameValue(WATCH_NO_PRESET_MAX + 2, aCityInfoWT1, false));
                    aValues.addDstSettingValue(createDstSettingValue(WATCH_NO_PRESET_MAX + 3, aCityInfoWT2, aDstSettingValueWT));
                    aValues.addCityNameValue(createCityNameValue(WATCH_NO_PRESET_MAX + 3, aCityInfoWT2, false));

                    aValues.dump();
                    aFinishCallback.run();
                }
            });
    }

    /**
     * DSTウォッチ状態値(5427)からHomeTimeのDSTCityInfoを生成.
     * @param aCharacters RemoteValueCache.
     * @param aUseRep AutoRepビットで自動を判定する場合true.
     * @return DSTCityInfo. 値がない場合はnull.
     */
    public static DSTCityInfo getHTDSTCityInfoOn5427(final RemoteValueCache aCharacters, final boolean aUseRep) {
        // Reads the cached single state value. A null cache or a missing value gives null.
        final byte[] aValue = getDstWatchStateValue(aCharacters);
        if (aValue == null) {
            return null;
        }
        Log.d(Log.Tag.OTHER, "getHTDSTCityInfoOn5427() value=" + CasioLibUtil.toHaxString(aValue));
        final int aWatchNoHT = getDstWatchStateWatchNo(aValue, DWS_INDEX_WATCH_NO_HT);
        final boolean isAuto = isDstWatchStateDstStateAuto(aValue, DWS_INDEX_DST_STATE_HT, aUseRep);
        final boolean isDstOn = isDstWatchStateDstStateDstOn(aValue, DWS_INDEX_DST_STATE_HT);
        // The home city's slot follows the watch number, as in updateDstStateIfAutoOn5427.
        final int aCityNo1 = getDstWatchStateCityNo(aValue, aWatchNoHT <= WATCH_NO_PRESET_MAX ? DWS_INDEX_CITY_NO_1 : DWS_INDEX_CITY_NO_2);

        CityInfo ret = getCityInfo(aCityNo1);
        // The cached DST setting for the home watch number refines the city only when its city
        // number matches.
        ret = updateCityInfoOnExtraData(aCharacters, ret, aWatchNoHT, aCityNo1);
        return new DSTCityInfo(ret, isAuto, isDstOn);
    }

    /**
     * DSTウォッチ状態値(5427)からWorldTimeのDSTCityInfoを生成.
     * @param aCharacters RemoteValueCache.
     * @param aUseRep AutoRepビットで自動を判定する場合true.
     * @return DSTCityInfo. 値がない場合はnull.
     */
    public static DSTCityInfo getWTDSTCityInfoOn5427(final RemoteValueCache aCharacters, final boolean aUseRep) {
        final byte[] aValue = getDstWatchStateValue(aCharacters);
        if (aValue == null) {
            return null;
        }
        Log.d(Log.Tag.OTHER, "getWTDSTCityInfoOn5427() value=" + CasioLibUtil.toHaxString(aValue));
        final int aWatchNoWT = getDstWatchStateWatchNo(aValue, DWS_INDEX_WATCH_NO_WT);
        final boolean isAuto = isDstWatchStateDstStateAuto(aValue, DWS_INDEX_DST_STATE_WT, aUseRep);
        final boolean isDstOn = isDstWatchStateDstStateDstOn(aValue, DWS_INDEX_DST_STATE_WT);
        // The world city slot is chosen by watch number: a preset uses slot 3, 42 uses slot 4, and
        // anything else uses slot 5.
        final int aCityNo1 = getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_3);
        final int aCityNo2 = getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_4);
        final int aCityNo3 = getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_5);
        final int aCityNo;
        if (aWatchNoWT <= WATCH_NO_PRESET_MAX) {
            aCityNo = aCityNo1;
        } else if (aWatchNoWT == WATCH_NO_PRESET_MAX + 2) {
            aCityNo = aCityNo2;
        } else {
            aCityNo = aCityNo3;
        }

        CityInfo ret = getCityInfo(aCityNo);
        ret = updateCityInfoOnExtraData(aCharacters, ret, aWatchNoWT, aCityNo);
        return new DSTCityInfo(ret, isAuto, isDstOn);
    }

    /**
     * DSTウォッチ状態値(5429)からHomeTimeのDSTCityInfoを生成.
     * @param aCharacters RemoteValueCache.
     * @param aUseRep AutoRepビットで自動を判定する場合true.
     * @return DSTCityInfo. 値がない場合はnull.
     */
    public static DSTCityInfo getHTDSTCityInfoOn5429(final RemoteValueCache aCharacters, final boolean aUseRep) {
        // In 5429, home time is looked up in the indexed cache as watch number 0.
        final int aWatchNoHT = 0;

        final byte[] aValue = getDstWatchStateValue(aCharacters, aWatchNoHT);
        if (aValue == null) {
            return null;
        }
        Log.d(Log.Tag.OTHER, "getHTDSTCityInfoOn5429() value=" + CasioLibUtil.toHaxString(aValue));
        final int aWatchNoHTData = getDstWatchStateWatchNo(aValue, DWS_INDEX_WATCH_NO_HT);
        final boolean isAuto = isDstWatchStateDstStateAuto(aValue, DWS_INDEX_DST_STATE_HT, aUseRep);
        final boolean isDstOn = isDstWatchStateDstStateDstOn(aValue, DWS_INDEX_DST_STATE_HT);
        final int aCityNo1 = getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_1);

        CityInfo ret = getCityInfo(aCityNo1);
        ret = updateCityInfoOnExtraData(aCharacters, ret, aWatchNoHTData, aCityNo1);
        return new DSTCityInfo(ret, isAuto, isDstOn);
    }

    /**
     * DSTウォッチ状態値(5429)からWorldTimeのDSTCityInfoを生成.
     * @param aCharacters RemoteValueCache.
     * @param aUseRep AutoRepビットで自動を判定する場合true.
     * @return DSTCityInfo. 値がない場合はnull.
     */
    public static DSTCityInfo getWTDSTCityInfoOn5429(final RemoteValueCache aCharacters, final boolean aUseRep) {
        // World time comes from the unindexed cached state value, with its city in slot 2.
        final byte[] aValue = getDstWatchStateValue(aCharacters);
        if (aValue == null) {
            return null;
        }
        Log.d(Log.Tag.OTHER, "getWTDSTCityInfoOn5429() value=" + CasioLibUtil.toHaxString(aValue));
        final int aWatchNoWT = getDstWatchStateWatchNo(aValue, DWS_INDEX_WATCH_NO_WT);
        final boolean isAuto = isDstWatchStateDstStateAuto(aValue, DWS_INDEX_DST_STATE_WT, aUseRep);
        final boolean isDstOn = isDstWatchStateDstStateDstOn(aValue, DWS_INDEX_DST_STATE_WT);
        final int aCityNo = getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_2);

        CityInfo ret = getCityInfo(aCityNo);
        ret = updateCityInfoOnExtraData(aCharacters, ret, aWatchNoWT, aCityNo);
        return new DSTCityInfo(ret, isAuto, isDstOn);
    }

    /**
     * DSTウォッチ状態値(WorldTime5都市対応)から指定した都市のDSTCityInfoを生成.
     * @param aCityNum 都市番号(0:HomeTime、1-5:WorldTime).
     * @param aCharacters RemoteValueCache.
     * @param aUseRep AutoRepビットで自動を判定する場合true.
     * @return DSTCityInfo. 値がない場合はnull.
     */
    public static DSTCityInfo getWTDSTCityInfo5City(int aCityNum, final RemoteValueCache aCharacters, final boolean aUseRep) {

        // Cached values are looked up by their first watch number: 0 and 1 share value 0, 2 and 3
        // the value keyed 2, and 4 and 5 the value keyed 4. Any other number returns null.
        byte[] aValue = null;
        switch (aCityNum) {
        case DstWatchStateValuesOnWT5City.WATCH_NO_HT:
        case DstWatchStateValuesOnWT5City.WATCH_NO_WT1:
            aValue = getDstWatchStateValue(aCharacters, DstWatchStateValuesOnWT5City.WATCH_NO_HT);
            break;
        case DstWatchStateValuesOnWT5City.WATCH_NO_WT2:
        case DstWatchStateValuesOnWT5City.WATCH_NO_WT3:
            aValue = getDstWatchStateValue(aCharacters, DstWatchStateValuesOnWT5City.WATCH_NO_WT2);
            break;
        case DstWatchStateValuesOnWT5City.WATCH_NO_WT4:
        case DstWatchStateValuesOnWT5City.WATCH_NO_WT5:
            aValue = getDstWatchStateValue(aCharacters, DstWatchStateValuesOnWT5City.WATCH_NO_WT4);
            break;
        default:
            break;

        }
        if (aValue == null) {
            return null;
        }

        // 偶数番号は値の前半、奇数番号は値の後半
        final boolean isFirst = (aCityNum == 0 || aCityNum == 2 || aCityNum == 4);
        Log.d(Log.Tag.OTHER, "getWTDSTCityInfo5City() cityNum=" + aCityNum + ", value=" + CasioLibUtil.toHaxString(aValue));
        // Even numbers read the first-half bytes and slot 1; odd numbers read the second-half
        // bytes and slot 2.
        final int aWatchNo = getDstWatchStateWatchNo(aValue, isFirst ? DWS_INDEX_WATCH_NO_HT : DWS_INDEX_WATCH_NO_WT);
        final boolean isAuto = isDstWatchStateDstStateAuto(aValue, isFirst ? DWS_INDEX_DST_STATE_HT : DWS_INDEX_DST_STATE_WT, aUseRep);
        final boolean isDstOn = isDstWatchStateDstStateDstOn(aValue, isFirst ? DWS_INDEX_DST_STATE_HT : DWS_INDEX_DST_STATE_WT);
        final int aCityNo = getDstWatchStateCityNo(aValue, isFirst ? DWS_INDEX_CITY_NO_1 : DWS_INDEX_CITY_NO_2);

        CityInfo ret = getCityInfo(aCityNo);
        ret = updateCityInfoOnExtraData(aCharacters, ret, aWatchNo, aCityNo);

        return new DSTCityInfo(ret, isAuto, isDstOn);
    }

    /**
     * キャッシュからDSTウォッチ状態値(Watch FeaturesサービスのCasio DST Watch State特性)を取得.
     * @param aCharacters RemoteValueCache.
     * @return DSTウォッチ状態値.
     */
    private static byte[] getDstWatchStateValue(final RemoteValueCache aCharacters) {
        if (aCharacters == null) {
            return null;
        }

        // This is the unindexed cache read of the DST watch state characteristic. It is used by
        // the 5427 lookups and the 5429 world lookup.
        return aCharacters.get(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE, BleConstants.GattUuid.CASIO_DST_WATCH_STATE);
    }

    /**
     * キャッシュから指定したウォッチ番号のDSTウォッチ状態値を取得.
     * @param aCharacters RemoteValueCache.
     * @param aWatchNo ウォッチ番号。HomeTimeは0 / WorldTimeは1-5
     * @return DSTウォッチ状態値.
     */
    private static byte[] getDstWatchStateValue(final RemoteValueCache aCharacters, int aWatchNo) {
        if (aCharacters == null) {
            return null;
        }

        // This is the indexed cache read; the watch number is narrowed to a byte.
        return aCharacters.getDstWatchStateValue((byte)aWatchNo);
    }

    private static CityInfo updateCityInfoOnExtraData(final RemoteValueCache aCharacters, CityInfo aCityInfo, int aWatchType) {
        // The city's own number is the match key, so aCityInfo must not be null here. The
        // four-argument form handles a null city.
        return updateCityInfoOnExtraData(aCharacters, aCityInfo, aWatchType, aCityInfo.getCityNo());
    }

    /**
     * キャッシュのDST設定値などから都市情報を更新する.
     * @param aCharacters RemoteValueCache.
     * @param aCityInfo 都市情報.
     * @param aWatchType ウォッチ番号.
     * @param aCityNo 都市No. DST設定値の都市Noと異なる場合は更新しない.
     * @return 都市情報.
     */
    private static CityInfo updateCityInfoOnExtraData(final RemoteValueCache aCharacters, CityInfo aCityInfo, int aWatchType, int aCityNo) {
        // Without a cache, or without a cached setting for this watch number, the city is returned
        // as given.
        if (aCharacters == null) {
            return aCityInfo;
        }

        final byte aWatchNo = (byte) aWatchType;
        final byte[] aDstExtraValue = aCharacters.getDstSettingValue(aWatchNo);
        if (aDstExtraValue == null) {
            return aCityInfo;
        }

        // The little-endian city number is decoded from bytes 1-2 of the cached setting. For
        // example, bytes 0xFD, 0xFF give 0xFFFD.
        final int aRawCityNo = ((aDstExtraValue[DS_INDEX_CITY_NO] & CITY_NO_BIT_MASK) << CITY_NO_FIEST_BIT_SHIFT)
                | ((aDstExtraValue[DS_INDEX_CITY_NO + 1] & CITY_NO_BIT_MASK) << CITY_NO_SECOND_BIT_SHIFT);
        // A mismatch means the cached setting belongs to another city, so it must not overwrite
        // this one.
        if (aCityNo != aRawCityNo) {
            return aCityInfo;
        }
        // タイムゾーンは符号付き
        final int aTimeZone = aDstExtraValue[DS_INDEX_TIME_ZONE] * TIME_DEVISION_NUMBER;
        // The time-zone byte is used signed and the DST difference unsigned, both multiplied by
        // 15. For example, a time-zone byte 0xEC gives -20 × 15 = -300 minutes, and a DST byte
        // 0x04 gives 60.
        final int aDstDiff = (aDstExtraValue[DS_INDEX_DST_DIFF] & DST_DIFF_BIT_MASK) * TIME_DEVISION_NUMBER;
        final int aDstRule = aDstExtraValue[DS_INDEX_DST_RULE] & DST_RULE_BIT_MASK;
        // The name and coordinates default to the given city's values, or to null and 0 when there
        // is no city.
        byte[] aCityNameBinary = (aCityInfo == null ? null : aCityInfo.getCityNameBinary());
        double aLatitude = (aCityInfo == null ? 0 : aCityInfo.getLatitude());
        double aLongitude = (aCityInfo == null ? 0 : aCityInfo.getLongitude());
        // Only an unlisted city takes its name and coordinates from the cache. The cached name
        // drops byte 0 (the watch number) and must carry at least one name byte.
        if (aRawCityNo == CITY_NO_UNSUPPORT) {
            // 都市名をキャッシュから取得.
            byte[] aCityNameValue = aCharacters.getCityNameValue(aWatchNo);
            if ((aCityNameValue != null) && (1 < aCityNameValue.length)) {
                aCityNameBinary = Arrays.copyOfRange(aCityNameValue, 1, aCityNameValue.length);
            }

            byte[] aLocationAndRadioInformation = getLocationAndRadioInformationCache(aCharacters, aWatchNo);
            if (aLocationAndRadioInformation != null) {
                aLatitude = getLocationAndRadioInformationLatitude(aLocationAndRadioInformation);
                aLongitude = getLocationAndRadioInformationLongitude(aLocationAndRadioInformation);
            }
        }
        // Both branches build a dummy carrying the cached offsets; the second also passes the
        // original city to CityInfo.createDummyCityInfoFrom.
        if (aCityInfo == null) {
            return CityInfo.createDummyCityInfoFrom(aCityNo, aTimeZone, aDstDiff, aDstRule, aCityNameBinary, aLatitude, aLongitude);
        }
        return CityInfo.createDummyCityInfoFrom(aCityNo, aTimeZone, aDstDiff, aDstRule, aCityNameBinary, aLatitude, aLongitude, aCityInfo);
    }

    /**
     * DSTルールが有効な都市Noか判定.
     * @param aCityNo 都市No.
     * @return 有効な場合true.
     */
    public static boolean isEnableDstRule(int aCityNo) {
        // CITY_NO_NONE is not excluded, so an auto half whose slot holds NONE still gets a
        // summer-time check on a looked-up or dummy city.
        return aCityNo != CITY_NO_UNSUPPORT && aCityNo != CITY_NO_CLEARED_FFFE && aCityNo != CITY_NO_CLEARED_FFFB && aCityNo != CITY_NO_CLEARED_FFFC;
    }

    /**
     * DSTウォッチ状態値の書き込み完了通知リスナー.
     */
    public static interface IOnWriteDstWatchStateValuesListener {
        /**
         * DSTウォッチ状態値の書き込み完了通知.
         * @param aErrorCode エラーコード（書き込み結果）.
         */
        void onWriteDstWatchStateValues(int aErrorCode);
    }

    /**
     * DSTウォッチ設定.
     */
    private static class DstWatchStateSettings {
        /**
         * AutoRepビット(bit2)をベースにしてオートを判定する場合true.
         */
        public final boolean mUseAutoRep;

        /**
         * LocationとRadioInformation情報を取得して書き込む場合true.
         */
        public final boolean mSetLocationAndRadioInformation;

        /**
         * LocationとRadioInformation情報を高精度で取得して書き込む場合true(mSetLocationAndRadioInformationがtrueの場合だけ有効).
         */
        public final boolean mSetLocationAndRadioInformationOnHighAccuracy;

        /**
         * DST Watch Stateを書き込む前に、LocationとRadioInformation情報を読み取る場合true.
         */
        public final boolean mIsReadLocationAndRadioInformationBeforeWriteDstWatchState;

        /**
         * City Nameの読み取りと書き込みを行う場合true.
         */
        public final boolean mReadAndWriteCityName;

        /**
         * Setting for SensorをRead＆Writeする場合true.
         */
        public final boolean mReadAndWriteSettingForSensor;

        /**
         * コンストラクタ(全てサポートしない設定).
         */
        public DstWatchStateSettings () {
            // Used by the 5427 factories: every optional step is off, and auto is judged by the
            // full-auto bit.
            mUseAutoRep = false;
            mSetLocationAndRadioInformation = false;
            mSetLocationAndRadioInformationOnHighAccuracy = false;
            mIsReadLocationAndRadioInformationBeforeWriteDstWatchState = false;
            mReadAndWriteCityName = false;
            mReadAndWriteSettingForSensor = false;
        }

        /**
         * コンストラクタ.
         * @param aDeviceType DeviceType.
         */
        public DstWatchStateSettings (CasioLibUtil.DeviceType aDeviceType) {
            // Each flag is taken from the device type, fixing which optional steps requestWriteWfs
            // performs for that model.
            mUseAutoRep = aDeviceType.isUseDstWatchStateAutoDstRep();
            mSetLocationAndRadioInformation = aDeviceType.isUseLocationAndRadioInformation();
            mSetLocationAndRadioInformationOnHighAccuracy = aDeviceType.isUseLocationAndRadioInformationOnHighAccuracy();
            mIsReadLocationAndRadioInformationBeforeWriteDstWatchState = aDeviceType.isReadLocationAndRadioInformationBeforeWriteDstWatchState();
            mReadAndWriteCityName = aDeviceType.isUseReadAndWriteCityName();
            mReadAndWriteSettingForSensor = aDeviceType.isUseReadAndWriteSettingForSensor();
        }
    }

    /**
     * DST設定値などの読み取り結果通知リスナー.
     * @param <T> DstWatchStateValuesの型
     */
    private static abstract class OnReadDstSettingsListenerBase<T extends DstWatchStateValues> {
        /**
         * CityNameの読み取り結果通知.
         * @param aValues DstWatchStateValues
         * @param aCityNameHT HomeTimeのCityName。
         * @param aCityNameWT WorldTimeのCityName。
         */
        public void onReadCityName(T aValues, byte[] aCityNameHT, byte[] aCityNameWT) {}

        /**
         * CityNameの読み取り結果通知.
         * @param aValues DstWatchStateValues
         * @param aCityNameList CityNameのリスト.
         */
        public void onReadCityName(T aValues, List<byte[]> aCityNameList) {}

        /**
         * DST設定値の読み取り結果通知.
         * @param aValues DstWatchStateValues
         * @param aDstSettingValueHT HomeTimeのDST設定値.
         * @param aDstSettingValueWT WorldTimeのDST設定値.
         * @param aLocationAndRadioInformationValue ロケーションと電波の受信情報のリスト.
         * @param aFinishCallback 完了コールバック.
         */
        public void onReadDstSettings(T aValues, byte[] aDstSettingValueHT, byte[] aDstSettingValueWT, List<byte[]> aLocationAndRadioInformationValue, Runnable aFinishCallback) {
            // This default bridge packs the two single-value reads as a list [home, world] for
            // listeners that only override the list form. An override must eventually run
            // aFinishCallback, because only that starts the DST setting writes; the empty list
            // form below never runs it.
            List<byte[]> dstSettingValueList = new ArrayList<byte[]>();
            dstSettingValueList.add(aDstSettingValueHT);
            dstSettingValueList.add(aDstSettingValueWT);
            onReadDstSettings(aValues, dstSettingValueList, aFinishCallback);
        }

        /**
         * DST設定値の読み取り結果通知.
         * @param aValues DstWatchStateValues
         * @param aDstSettingValueList DST設定値のリスト.
         * @param aFinishCallback 完了コールバック.
         */
        public void onReadDstSettings(T aValues, List<byte[]> aDstSettingValueList, Runnable aFinishCallback) {
        }

        /**
         * Setting for Sensorの読み取り結果通知.
         * @param aValues DstWatchStateValues
         * @param aSettingForSensor Setting for Sensorの値（書き換えて書き込む）.
         */
        public void onReadSettingForSensor(T aValues, byte[] aSettingForSensor) {
        }

        /**
         * DSTウォッチ状態値、ロケーションと電波の受信情報の読み取り結果通知.
         * @param aValues DstWatchStateValues
         * @param aDstWatchStateValueList DSTウォッチ状態値のリスト.
         * @param aLocationAndRadioInformationValueList ロケーションと電波の受信情報のリスト.
         */
        public void onReadDstWatchStateAndRadioInformation(T aValues, List<byte[]> aDstWatchStateValueList, List<byte[]> aLocationAndRadioInformationValueList) {
        }
    }

    /**
     * DSTウォッチ状態値.
     */
    public static abstract class DstWatchStateValues {
        /**
         * HTがオートの場合true.
         * @return boolean HTがオートの場合true
         */
        public abstract boolean isDstStateHTAuto();

        /**
         * HTのDST状態がオンの場合はtrue.
         * @return boolean HTのDST状態がオンの場合はtrue
         */
        public abstract boolean isDstStateHTDstOn();

        /**
         * ウォッチへの書き込み。
         * @param aGattClientService GattClientService
         * @param aListener IOnWriteDstWatchStateValuesListener
         */
        public abstract void requestWriteWfs(final GattClientService aGattClientService, IOnWriteDstWatchStateValuesListener aListener);
    }

    /**
     * DST Watch Stateを1つの値で通信する場合.
     */
    private static final class DstWatchStateValuesOnSingleValue extends DstWatchStateValues {
        /** DST Watch Stateの値. */
        private final byte[] mDstWatchStateValue;
        /** DST Settingの値リスト. */
        private final List<byte[]> mDstSettingValueList;
        /** City Nameの値リスト. */
        private final List<byte[]> mCityNameValueList;
        /** Location and Radio Informationの値リスト. */
        private final List<byte[]> mLocationAndRadioInformationValueList;
        /** DST情報設定. */
        private final DstWatchStateSettings mSettings;
        /** 読み取り結果通知リスナー. */
        private final OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue> mReadDstSettingsListener;

        /**
         * コンストラクタ.
         * @param aDstWatchStateValue DST Watch Stateの値.
         * @param aSettings DST情報設定.
         * @param aReadDstSettingsListener 読み取り結果通知リスナー.
         */
        private DstWatchStateValuesOnSingleValue(final byte[] aDstWatchStateValue, final DstWatchStateSettings aSettings,
                final OnReadDstSettingsListenerBase<DstWatchStateValuesOnSingleValue> aReadDstSettingsListener) {
            // The given array is kept as the state value to write; the factories pass an array
            // they built or copied. The three lists start empty and are filled by the listener
            // callbacks.
            mDstWatchStateValue = aDstWatchStateValue;
            mDstSettingValueList = new CopyOnWriteArrayList<byte[]>();
            mCityNameValueList = new CopyOnWriteArrayList<byte[]>();
            mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<byte[]>();
            mSettings = aSettings;
            mReadDstSettingsListener = aReadDstSettingsListener;
        }

        @Override
        public boolean isDstStateHTAuto() {
            // Auto is judged with the same bit choice as the settings, so an FFFC half may read as
            // auto only when auto rep is used.
            return isDstWatchStateDstStateAuto(mDstWatchStateValue, DWS_INDEX_DST_STATE_HT, mSettings.mUseAutoRep);
        }

        @Override
        public boolean isDstStateHTDstOn() {
            return isDstWatchStateDstStateDstOn(mDstWatchStateValue, DWS_INDEX_DST_STATE_HT);
        }

        private boolean isDstStateWTDstOn() {
            return isDstWatchStateDstStateDstOn(mDstWatchStateValue, DWS_INDEX_DST_STATE_WT);
        }

        /**
         * Empties all three lists. Listeners call it first, so a repeated callback replaces rather
         * than appends.
         */
        private void clear() {
            mDstSettingValueList.clear();
            mCityNameValueList.clear();
            mLocationAndRadioInformationValueList.clear();
        }

        private void addDstSettingValue(byte[] aDstSettingValue) {
            mDstSettingValueList.add(aDstSettingValue);
        }

        private void addCityNameValue(byte[] aCityNameValue) {
            mCityNameValueList.add(aCityNameValue);
        }

        private void addLocationAndRadioInformationValue(byte[] aLocationAndRadioInformationValue) {
            mLocationAndRadioInformationValueList.add(aLocationAndRadioInformationValue);
        }

        private void dump() {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValues ---");
            Log.d(Log.Tag.BLUETOOTH, "   DST Watch State: " + CasioLibUtil.toHaxString(mDstWatchStateValue));
            int size = mDstSettingValueList.size();
            for (int i = 0; i < size; i++) {
                Log.d(Log.Tag.BLUETOOTH, "   DST Setting: " + CasioLibUtil.toHaxString(mDstSettingValueList.get(i)));
                // Names are printed beside settings only when both lists have the same length, as
                // in the alternating 5427 writes.
                if (mCityNameValueList.size() == size) {
                    Log.d(Log.Tag.BLUETOOTH, "   City Name  : " + CasioLibUtil.toHaxString(mCityNameValueList.get(i)));
                }
            }
            for (final byte[] locationAndRadioInformation : mLocationAndRadioInformationValueList) {
                Log.d(Log.Tag.BLUETOOTH, "   Location & Radio Info: " + CasioLibUtil.toHaxString(locationAndRadioInformation));
            }
        }

        @Override
        public void requestWriteWfs(final GattClientService aGattClientService, final IOnWriteDstWatchStateValuesListener aListener) {
            Log.d(Log.Tag.BLUETOOTH, "requestWriteWfs()");
            // A missing client or watch-features service reports code 6 to the listener without
            // touching the watch.
            if (aGattClientService == null) {
                Log.w(Log.Tag.BLUETOOTH, "GattClientService is null.");
                aListener.onWriteDstWatchStateValues(6);
                return;
            }
            final RemoteCasioWatchFeaturesService service = aGattClientService.getCasioWatchFeaturesService();
            if (service == null) {
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                aListener.onWriteDstWatchStateValues(6);
                return;
            }

            // Registers a listener that drives the whole sequence: optional location reads 0 and
            // 1, the state write, two DST setting reads, the listener fill-in, and the DST setting
            // writes (alternating with names when both lists match). Location writes, name reads 0
            // and 1 with their writes, and a sensor read/write follow. Every error and the normal
            // end go through finish(), which removes this listener.
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                    // Per-sequence state: the first DST setting read, the home name read, and the
                    // write position in each list.
                    private byte[] mReadDstSettingFirst = null;
                    private byte[] mReadCityNameHT = null;
                    private int mWriteDstSettingIndex = 0;
                    private int mWriteLocationAndRadioInformationIndex = 0;
                    private int mWriteCityNameIndex = 0;

                    @Override
                    public void onReadLocationAndRadioInformation(final int aErrorCode, byte[] aLocationAndRadioInformationValue) {
                        if (aErrorCode != BluetoothGatt.GATT_SUCCESS) {
                            finish(aErrorCode);
                            return;
                        }
                        // Records go into the value object's own list. After two, the state value
                        // is written.
                        mLocationAndRadioInformationValueList.add(aLocationAndRadioInformationValue);
                        if (mLocationAndRadioInformationValueList.size() < 2) {
                            service.readLocationAndRadioInformation((byte) 1);
                        } else {
                            // DST状態を書き込む
                            service.writeCasioDstWatchState(mDstWatchStateValue);
                        }
                    }

                    @Override
                    public void onWriteDstWatchState(final int aErrorCode) {
                        if (aErrorCode != BluetoothGatt.GATT_SUCCESS) {
                            finish(aErrorCode);
                            return;
                        }
                        // Two reads follow: first home, kept in mReadDstSettingFirst, then world.
                        service.readCasioDstSetting();
                    }

                    @Override
                    public void onReadDstSetting(final int aErrorCode, final byte[] aDstSettingValue) {
                        if (aErrorCode != BluetoothGatt.GATT_SUCCESS) {
                            finish(aErrorCode);
                            return;
                        }
                        if (mReadDstSettingFirst == null) {
                            mReadDstSettingFirst = Arrays.copyOf(aDstSettingValue, aDstSettingValue.length);
                            service.readCasioDstSetting();
                            return;
                        }

                        byte[] aDstSettingValueHT = mReadDstSettingFirst;
                        byte[] aDstSettingValueWT = Arrays.copyOf(aDstSettingValue, aDstSettingValue.length);
                        // The location list is passed as a copy because the listener's clear()
                        // empties the original before it adds new records.
                        final DstWatchStateValuesOnSingleValue dstWatchStateValuesOnSingleValue = DstWatchStateValuesOnSingleValue.this;
                        mReadDstSettingsListener.onReadDstSettings(dstWatchStateValuesOnSingleValue,  aDstSettingValueHT, aDstSettingValueWT,
                                new ArrayList<>(mLocationAndRadioInformationValueList), new Runnable() {
                                        @Override
                                        public void run() {
                                            // Writing starts at index 0. An empty settings list
                                            // ends the sequence successfully at once.
                                            mWriteDstSettingIndex = 0;
                                            if (mDstSettingValueList.isEmpty()) {
                                                finish(aErrorCode);
                                                return;
                                            }
                                            service.writeCasioDstSetting(mDstSettingValueList.get(mWriteDstSettingIndex));
                                        }
                                    });
                    }

                    @Override
                    public void onWriteDstSetting(final int aErrorCode) {
                        if (aErrorCode != BluetoothGatt.GATT_SUCCESS) {
                            finish(aErrorCode);
                            return;
                        }
                        // DST設定値と都市名を交互に書き込む
                        if (mDstSettingValueList.size() == mCityNameValueList.size()) {
                            // Equal list sizes select alternating mode, as used by the 5427
                            // factories: each setting is followed by the name at the same index,
                            // and onWriteCityName then moves on to the next setting.
                            service.writeCasioCityName(mCityNameValueList.get(mWriteDstSettingIndex));
                            return;
                        }

                        // Otherwise settings are written back to back, followed by location
                        // records, then the name read when names are enabled.
                        mWriteDstSettingIndex++;
                        if (mWriteDstSettingIndex < mDstSettingValueList.size()) {
                            service.writeCasioDstSetting(mDstSettingValueList.get(mWriteDstSettingIndex));
                        } else if (!mLocationAndRadioInformationValueList.isEmpty()) {
                            mWriteLocationAndRadioInformationIndex = 0;
                            final byte[] aLocationAndRadioInformation = mLocationAndRadioInformationValueList.get(mWriteLocationAndRadioInformationIndex);
                            // A null record, such as one missing from the cache, ends the sequence
                            // with code 6.
                            if (aLocationAndRadioInformation == null) {
                                finish(6);
                                return;
                            }

                            // Location and Radio Informationを書き込む.
                            service.writeLocationAndRadioInformation(aLocationAndRadioInformation);
                        } else if (mSettings.mReadAndWriteCityName) {
                            service.readCasioCityName((byte) 0);
                        } else {
                            finish(aErrorCode);
                        }
                    }

                    @Override
                    public void onWriteCityName(final int aErrorCode, byte aIndex) {
                        if (aErrorCode != BluetoothGatt.GATT_SUCCESS) {
                            finish(aErrorCode);
                            return;
                        }

                        // With names enabled this is the name-only phase after the name reads.
                        // Without them it is the alternating phase, which returns to the next DST
                        // setting.
                        if (mSettings.mReadAndWriteCityName) {
                            mWriteCityNameIndex++;
                            if (mWriteCityNameIndex < mCityNameValueList.size()) {
                                service.writeCasioCityName(mCityNameValueList.get(mWriteCityNameIndex));
                            } else if (mSettings.mReadAndWriteSettingForSensor) {
                                service.readCasioSettingForSensor();
                            } else {
                                finish(aErrorCode);
                            }
                        } else {
                            mWriteDstSettingIndex++;
                            if (mWriteDstSettingIndex < mDstSettingValueList.size()) {
                                // 次のインデックスを書き込み.
                                service.writeCasioDstSetting(mDstSettingValueList.get(mWriteDstSettingIndex));
                            } else {
                                finish(aErrorCode);
                            }
                        }
                    }

                    @Override
                    public void onWriteLocationAndRadioInformation(final int aErrorCode) {
                        if (aErrorCode != BluetoothGatt.GATT_SUCCESS) {
                            finish(aErrorCode);
                            return;
                        }
                        mWriteLocationAndRadioInformationIndex++;
                        if (mWriteLocationAndRadioInformationIndex < mLocationAndRadioInformationValueList.size()) {
                            final byte[] aLocationAndRadioInformation = mLocationAndRadioInformationValueList.get(mWriteLocationAndRadioInformationIndex);
                            // A null record here also ends the sequence with code 6.
                            if (aLocationAndRadioInformation == null) {
                                finish(6);
                                return;
                            }

                            // Location and Radio Informationを書き込む.
                            service.writeLocationAndRadioInformation(aLocationAndRadioInformation);
                        } else if (mSettings.mReadAndWriteCityName) {
                            service.readCasioCityName((byte) 0);
                        } else {
                            finish(aErrorCode);
                        }
                    }

                    @Override
                    public void onReadCityName(final int aErrorCode, byte[] aCityNameValue) {
                        if (aErrorCode != BluetoothGatt.GATT_SUCCESS) {
                            finish(aErrorCode);
                            return;
                        }

                        // HomeTime、WorldTimeの順に読み取る
                        if (mReadCityNameHT == null) {
                            // The first name read is home (index 0) and the second is world (index
                            // 1).
                            mReadCityNameHT = Arrays.copyOf(aCityNameValue, aCityNameValue.length);
                            service.readCasioCityName((byte) 1);
                            return;
                        }
                        byte[] aCityNameWT = Arrays.copyOf(aCityNameValue, aCityNameValue.length);
                        // The listener adds the names to write. An empty name list then finishes
                        // at once.
                        mReadDstSettingsListener.onReadCityName(DstWatchStateValuesOnSingleValue.this, mReadCityNameHT, aCityNameWT);

                        mWriteCityNameIndex = 0;
                        if (mCityNameValueList.isEmpty()) {
                            finish(aErrorCode);
                        } else {
                            service.writeCasioCityName(mCityNameValueList.get(0));
                        }
                    }

                    @Override
                    public void onReadSettingForSensor(final int aErrorCode, byte[] aSettingForSensor) {
                        if (aErrorCode != BluetoothGatt.GATT_SUCCESS) {
                            finish(aErrorCode);
                            return;
                        }
                        // The listener edits this copy, and the same copy is written back.
                        byte[] aSettingForSensorCopy = Arrays.copyOf(aSettingForSensor, aSettingForSensor.length);
                        mReadDstSettingsListener.onReadSettingForSensor(DstWatchStateValuesOnSingleValue.this, aSettingForSensorCopy);
                        service.writeCasioSettingForSensor(aSettingForSensorCopy);
                    }

                    @Override
                    public void onWriteSettingForSensor(final int aErrorCode) {
                        // The sensor write is the last step, so success or failure ends the
                        // sequence.
                        finish(aErrorCode);
                    }

                    private void finish(int aErrorCode) {
                        if (aErrorCode != BluetoothGatt.GATT_SUCCESS) {
                            Log.w(Log.Tag.BLUETOOTH, "failed to requestWriteWfs()");
                        }
                        // The listener is removed before anything is reported, so later service
                        // callbacks no longer reach this sequence. On success,
                        // updateRemoteValueCacheToConnectingWatchInfo runs before the caller is
                        // notified.
                        service.removeListener(this);
                        if (aErrorCode == BluetoothGatt.GATT_SUCCESS) {
                            aGattClientService.updateRemoteValueCacheToConnectingWatchInfo();
                        }
                        aListener.onWriteDstWatchStateValues(aErrorCode);
                    }
                });
            // Records are read first only when the device type asks for it and none are held yet.
            // Otherwise the state write starts immediately.
            if (mSettings.mIsReadLocationAndRadioInformationBeforeWriteDstWatchState && mLocationAndRadioInformationValueList.isEmpty()) {
                service.readLocationAndRadioInformation((byte) 0);
            } else {
                service.writeCasioDstWatchState(mDstWatchStateValue);
            }
        }
    }

    /**
     * DST Watch StateをWorldTime5都市分(3つの値)で通信する場合.
     */
    private static final class DstWatchStateValuesOnWT5City extends DstWatchStateValues {
        /**
         * Watch numbers 0-5 are also list indexes: 0 is home and 1-5 are world times. Each state
         * value carries two consecutive numbers.
         */
        protected static final int WATCH_NO_HT = 0;
        protected static final int WATCH_NO_WT1 = 1;
        protected static final int WATCH_NO_WT2 = 2;
        protected static final int WATCH_NO_WT3 = 3;
        protected static final int WATCH_NO_WT4 = 4;
        protected static final int WATCH_NO_WT5 = 5;

        /** DST Watch Stateの値リスト. */
        private final List<byte[]> mDstWatchStateValueList = new CopyOnWriteArrayList<byte[]>();
        /** DST Settingの値リスト(0:HomeTime、1-5:WorldTime1-WorldTime5). */
        private final List<byte[]> mDstSettingValueList;
        /** City Nameの値リスト(0:HomeTime、1-5:WorldTime1-WorldTime5). */
        private final List<byte[]> mCityNameValueList;
        /** Location and Radio Informationの値リスト(0:HomeTime、1-5:WorldTime1-WorldTime5). */
        private final List<byte[]> mLocationAndRadioInformationValueList;
        /** DST情報設定. */
        private final DstWatchStateSettings mSettings;
        /** 読み取り結果通知リスナー. */
        private final OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City> mReadDstSettingsListener;

        /**
         * コンストラクタ.
         * @param aDstWatchStateValue DST Watch Stateの値.
         * @param aSettings DST情報設定.
         * @param aReadDstSettingsListener 読み取り結果通知リスナー.
         */
        private DstWatchStateValuesOnWT5City(final byte[] aDstWatchStateValue, final DstWatchStateSettings aSettings,
                final OnReadDstSettingsListenerBase<DstWatchStateValuesOnWT5City> aReadDstSettingsListener) {
            // The caller's value becomes the first of the three state values. requestWriteWfs then
            // reads two more to reach three.
            mDstWatchStateValueList.add(aDstWatchStateValue);
            mDstSettingValueList = new CopyOnWriteArrayList<byte[]>();
            mCityNameValueList = new CopyOnWriteArrayList<byte[]>();
            mLocationAndRadioInformationValueList = new CopyOnWriteArrayList<byte[]>();
            mSettings = aSettings;
            mReadDstSettingsListener = aReadDstSettingsListener;
        }

        @Override
        public boolean isDstStateHTAuto() {
            // Finds the value whose first watch number is 0. If none is found, auto is reported as
            // true.
            for (byte[] aDstWatchStateValue : mDstWatchStateValueList) {
                final int aWatchNoHT = getDstWatchStateWatchNo(aDstWatchStateValue, DWS_INDEX_WATCH_NO_HT);
                if (aWatchNoHT == WATCH_NO_HT) {
                    return isDstWatchStateDstStateAuto(aDstWatchStateValue, DWS_INDEX_DST_STATE_HT, mSettings.mUseAutoRep);
                }
            }
            return true;
        }

        @Override
        public boolean isDstStateHTDstOn() {
            return isDstStateDstOn(WATCH_NO_HT);
        }

        public boolean isDstStateDstOn(final int aWatchNo) {
            // Searches both halves of every value in order. An absent watch number reports DST
            // off.
            for (byte[] aDstWatchStateValue : mDstWatchStateValueList) {
                final int aWatchNoHT = getDstWatchStateWatchNo(aDstWatchStateValue, DWS_INDEX_WATCH_NO_HT);
                if (aWatchNoHT == aWatchNo) {
                    return isDstWatchStateDstStateDstOn(aDstWatchStateValue, DWS_INDEX_DST_STATE_HT);
                }
                final int aWatchNoWT = getDstWatchStateWatchNo(aDstWatchStateValue, DWS_INDEX_WATCH_NO_WT);
                if (aWatchNoWT == aWatchNo) {
                    return isDstWatchStateDstStateDstOn(aDstWatchStateValue, DWS_INDEX_DST_STATE_WT);
                }
            }
            return false;
        }

        public int getCityNo(final int aWatchNo) {
            // Returns the raw slot-1 or slot-2 number of the half carrying aWatchNo, or -1 when no
            // half carries it.
            for (byte[] aDstWatchStateValue : mDstWatchStateValueList) {
                final int aWatchNoHT = getDstWatchStateWatchNo(aDstWatchStateValue, DWS_INDEX_WATCH_NO_HT);
                if (aWatchNoHT == aWatchNo) {
                    return getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_1);
                }
                final int aWatchNoWT = getDstWatchStateWatchNo(aDstWatchStateValue, DWS_INDEX_WATCH_NO_WT);
                if (aWatchNoWT == aWatchNo) {
                    return getDstWatchStateCityNo(aDstWatchStateValue, DWS_INDEX_CITY_NO_2);
                }
            }
            return -1;
        }

        private void clearDstWatchStateValue() {
            mDstWatchStateValueList.clear();
        }

        private void addDstWatchStateValue(final byte[] aDstWatchStateValue) {
            mDstWatchStateValueList.add(aDstWatchStateValue);
        }

        private void clearDstSettingValue() {
            mDstSettingValueList.clear();
        }

        private void addDstSettingValue(final byte[] aDstSettingValue) {
            mDstSettingValueList.add(aDstSettingValue);
        }

        private void clearLocationAndRadioInformationValue() {
            mLocationAndRadioInformationValueList.clear();
        }

        private void addLocationAndRadioInformationValue(final byte[] aLocationAndRadioInformationValue) {
            mLocationAndRadioInformationValueList.add(aLocationAndRadioInformationValue);
        }

        private void clearCityNameValue() {
            mCityNameValueList.clear();
        }

        private void addCityNameValue(final byte[] aCityNameValue) {
            mCityNameValueList.add(aCityNameValue);
        }

        private void dump() {
            Log.d(Log.Tag.BLUETOOTH, "DstWatchStateValues for 5 wt city ---");
            for (byte[] aDstWatchStateValue : mDstWatchStateValueList) {
                Log.d(Log.Tag.BLUETOOTH, "   DST Watch State: " + CasioLibUtil.toHaxString(aDstWatchStateValue));
            }
            int size = mDstSettingValueList.size();
            for (int i = 0; i < size; i++) {
                Log.d(Log.Tag.BLUETOOTH, "   DST Setting: " + CasioLibUtil.toHaxString(mDstSettingValueList.get(i)));
                if (mCityNameValueList.size() == size) {
                    Log.d(Log.Tag.BLUETOOTH, "   City Name  : " + CasioLibUtil.toHaxString(mCityNameValueList.get(i)));
                }
            }
            for (final byte[] locationAndRadioInformation : mLocationAndRadioInformationValueList) {
                Log.d(Log.Tag.BLUETOOTH, "   Location & Radio Info: " + CasioLibUtil.toHaxString(locationAndRadioInformation));
            }
        }

        @Override
        public void requestWriteWfs(final GattClientService aGattClientService, final IOnWriteDstWatchStateValuesListener aListener) {
            Log.d(Log.Tag.BLUETOOTH, "requestWriteWfs()");
            if (aGattClientService == null) {
                Log.w(Log.Tag.BLUETOOTH, "GattClientService is null.");
                aListener.onWriteDstWatchStateValues(6);
                return;
            }
            final RemoteCasioWatchFeaturesService service = aGattClientService.getCasioWatchFeaturesService();
            if (service == null) {
                Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                aListener.onWriteDstWatchStateValues(6);
                return;
            }

            // Listener for the three-value sequence: two more state reads and optional location
            // reads 0-5 come first. Then the listener rewrites, the state values are written, DST
            // settings 0-5 are read, rebuilt by the listener and written, location records are
            // written, names 0-5 are read and written when enabled, and finish() ends it.
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                    private int mWriteDstWatchStateIndex = 0;
                    private int mWriteDstSettingIndex = 0;
                    private int mWriteLocationAndRadioInformationIndex = 0;
                    private int mWriteCityNameIndex = 0;

                    @Override
                    public void onReadDstWatchState(final int aErrorCode, byte[] aDstWatchStateValue) {
                        if (aErrorCode != BluetoothGatt.GATT_SUCCESS) {
                            finish(aErrorCode);
                            return;
                        }
                        // 3つ読み取るまで繰り返す
                        mDstWatchStateValueList.add(aDstWatchStateValue);
                        // The constructor seeded the list with the caller's value, so two reads
                        // here bring it to three.
                        if (mDstWatchStateValueList.size() < 3) {
                            service.readCasioDstWatchState();
                            return;
                        }

                        if (mSettings.mSetLocationAndRadioInformation) {
                            // Location reads start at watch number 0, since the record list is
                            // still empty here.
                            service.readLocationAndRadioInformation(getNextWatchNoFromListSize(mLocationAndRadioInformationValueList.size()));
                        } else {
                            // Copies are passed so the listener can clear the object's list and
                            // refill it with the arrays it edits.
                            mReadDstSettingsListener.onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT5City.this, new ArrayList<>(mDstWatchStateValueList), new ArrayList<>(mLocationAndRadioInformationValueList));
                            mWriteDstWatchStateIndex = 0;
                            // DST状態を書き込む
                            service.writeCasioDstWatchState(mDstWatchStateValueList.get(mWriteDstWatchStateIndex));
                        }
                    }

                    @Override
                    public void onReadLocationAndRadioInformation(final int aErrorCode, byte[] aLocationAndRadioInformationValue) {
                        if (aErrorCode != BluetoothGatt.GATT_SUCCESS) {
                            finish(aErrorCode);
                            return;
                        }
                        mLocationAndRadioInformationValueList.add(aLocationAndRadioInformationValue);
                        // The next watch number equals the count read so far, until six are held.
                        final byte nextWatchNo = getNextWatchNoFromListSize(mLocationAndRadioInformationValueList.size());
                        if (nextWatchNo >= 0) {
                            service.readLocationAndRadioInformation(nextWatchNo);
                        } else {
                            mReadDstSettingsListener.onReadDstWatchStateAndRadioInformation(DstWatchStateValuesOnWT5City.this, new ArrayList<>(mDstWatchStateValueList), new ArrayList<>(mLocationAndRadioInformationValueList));
                            mWriteDstWatchStateIndex = 0;
                            // DST状態を書き込む
                            service.writeCasioDstWatchState(mDstWatchStateValueList.get(mWriteDstWatchStateIndex));
                        }
                    }

                    @Override
                    public void onWriteDstWatchState(final int aErrorCode) {
                        if (aErrorCode != BluetoothGatt.GATT_SUCCESS) {
                            finish(aErrorCode);
                            return;
                        }
                        // State values are written in list order, one per callback.
                        mWriteDstWatchStateIndex++;
                        if (mWriteDstWatchStateIndex < mDstWatchStateValueList.size()) {
                            // 次のDST状態を書きこむ
                            service.writeCasioDstWatchState(mDstWatchStateValueList.get(mWriteDstWatchStateIndex));
                            return;
                        }
                        // Settings are read six times without a watch-number argument. The count
                        // alone stops the loop.
                        service.readCasioDstSetting();
                    }

                    @Override
                    public void onReadDstSetting(final int aErrorCode, final byte[] aDstSettingValue) {
                        if (aErrorCode != BluetoothGatt.GATT_SUCCESS) {
                            finish(aErrorCode);
                            return;
                        }

                        mDstSettingValueList.add(aDstSettingValue);
                        final byte nextWatchNo = getNextWatchNoFromListSize(mDstSettingValueList.size());
                        if (nextWatchNo >= 0) {
                            service.readCasioDstSetting();
                            return;
                        }

                        mReadDstSettingsListener.onReadDstSettings(DstWatchStateValuesOnWT5City.this, new ArrayList<>(mDstSettingValueList), new Runnable() {
                            @Override
                            public void run() {
                                mWriteDstSettingIndex = 0;
                                // Writing starts at index 0 of whatever the listener left in the
                                // list.
                                service.writeCasioDstSetting(mDstSettingValueList.get(mWriteDstSettingIndex));
                            }
                        });
                    }

                    @Override
                    public void onWriteDstSetting(final int aErrorCode) {
                        if (aErrorCode != BluetoothGatt.GATT_SUCCESS) {
                            finish(aErrorCode);
                            return;
                        }

                        mWriteDstSettingIndex++;
                        if (mWriteDstSettingIndex < mDstSettingValueList.size()) {
                            // 次のインデックスを書き込み.
                            service.writeCasioDstSetting(mDstSettingValueList.get(mWriteDstSettingIndex));
                        } else if (!mLocationAndRadioInformationValueList.isEmpty()) {
                            // Records go out in list order after the last DST setting.
                            mWriteLocationAndRadioInformationIndex = 0;
                            // Location and Radio Informationを書き込む.
                            service.writeLocationAndRadioInformation(mLocationAndRadioInformationValueList.get(mWriteLocationAndRadioInformationIndex));
                        } else if (mSettings.mReadAndWriteCityName) {
                            service.readCasioCityName((byte) 0);
                        } else {
                            finish(aErrorCode);
                        }
                    }

                    @Override
                    public void onWriteLocationAndRadioInformation(final int aErrorCode) {
                        if (aErrorCode != BluetoothGatt.GATT_SUCCESS) {
                            finish(aErrorCode);
                            return;
                        }

                        mWriteLocationAndRadioInformationIndex++;
                        if (mWriteLocationAndRadioInformationIndex < mLocationAndRadioInformationValueList.size()) {
                            // 次のLocation and Radio Informationを書き込み.
                            service.writeLocationAndRadioInformation(mLocationAndRadioInformationValueList.get(mWriteLocationAndRadioInformationIndex));
                        } else if (mSettings.mReadAndWriteCityName) {
                            service.readCasioCityName((byte) 0);
                        } else {
                            finish(aErrorCode);
                        }
                    }

                    @Override
                    public void onReadCityName(final int aErrorCode, byte[] aCityNameValue) {
                        if (aErrorCode != BluetoothGatt.GATT_SUCCESS) {
                            finish(aErrorCode);
                            return;
                        }

                        // Name reads use the count as the next watch number, 0 through 5.
                        mCityNameValueList.add(aCityNameValue);

                        final byte nextWatchNo = getNextWatchNoFromListSize(mCityNameValueList.size());
                        if (nextWatchNo >= 0) {
                            service.readCasioCityName(nextWatchNo);
                            return;
                        }
                        // The listener rebuilds the name list, and writing then starts at its
                        // first entry.
                        mReadDstSettingsListener.onReadCityName(DstWatchStateValuesOnWT5City.this, new ArrayList<>(mCityNameValueList));

                        mWriteCityNameIndex = 0;
                        service.writeCasioCityName(mCityNameValueList.get(mWriteCityNameIndex));
                    }

                    @Override
                    public void onWriteCityName(final int aErrorCode, byte aIndex) {
                        if (aErrorCode != BluetoothGatt.GATT_SUCCESS) {
                            finish(aErrorCode);
                            return;
                        }

                        mWriteCityNameIndex++;
                        if (mWriteCityNameIndex < mCityNameValueList.size()) {
                            service.writeCasioCityName(mCityNameValueList.get(mWriteCityNameIndex));
                        } else {
                            finish(aErrorCode);
                        }
                    }

                    // Same ending as the single-value form: the listener is removed, the cache is
                    // handed on after success, and the result code is reported.
                    private void finish(int aErrorCode) {
                        if (aErrorCode != BluetoothGatt.GATT_SUCCESS) {
                            Log.w(Log.Tag.BLUETOOTH, "failed to requestWriteWfs()");
                        }
                        service.removeListener(this);
                        if (aErrorCode == BluetoothGatt.GATT_SUCCESS) {
                            aGattClientService.updateRemoteValueCacheToConnectingWatchInfo();
                        }
                        aListener.onWriteDstWatchStateValues(aErrorCode);
                    }

                });
            // The sequence starts with the first of the two extra state reads.
            service.readCasioDstWatchState();
        }

        /**
         * 読み取り済みの件数から次に読み取るウォッチ番号を取得.
         * @param aListSize 読み取り済みの件数.
         * @return ウォッチ番号. 読み取りが完了している場合は-1.
         */
        private byte getNextWatchNoFromListSize(int aListSize) {
            // For example, 0 records read gives 0, 5 gives 5, and 6 gives -1, which ends each read
            // loop.
            if ((aListSize >= 0) && (aListSize <= WATCH_NO_WT5)) {
                return (byte) aListSize;
            }
            return -1;
        }
    }

    /**
     * 書き込み前のDST状態の変更(5427).
     * DST StateがAutoのときは、DST判定してからDST状態値を更新する。
     * @param aValue DSTウォッチ状態値.
     * @param aUseRep AutoRepビットで自動を判定する場合true
     */
    private static void updateDstStateIfAutoOn5427(byte[] aValue, boolean aUseRep) {
        // HomeTime
        if (isDstWatchStateDstStateAuto(aValue, DWS_INDEX_DST_STATE_HT, aUseRep)) {
            // The home city slot depends on the watch number: a preset uses slot 1, anything else
            // slot 2.
            final int aWatchNo = getDstWatchStateWatchNo(aValue, DWS_INDEX_WATCH_NO_HT);
            final int aCityNo = getDstWatchStateCityNo(aValue, aWatchNo <= WATCH_NO_PRESET_MAX ? DWS_INDEX_CITY_NO_1 : DWS_INDEX_CITY_NO_2);
            // FFFC keeps auto but has DST forced off. A city that passes isEnableDstRule gets
            // DST-on from DstRules.isSummerTime at the current time. UNSUPPORT, FFFE and FFFB are
            // left unchanged.
            if (aCityNo == CITY_NO_CLEARED_FFFC) {
                setDstWatchStateDstState(aValue, DWS_INDEX_DST_STATE_HT, aCityNo, aUseRep, false, true);
            } else if (isEnableDstRule(aCityNo)) {
                CityInfo ret = getCityInfo(aCityNo);
                setDstWatchStateDstState(aValue, DWS_INDEX_DST_STATE_HT, aCityNo, aUseRep, getDstRules().isSummerTime(ret, null), true);
            }
        }
        // WorldTime
        if (isDstWatchStateDstStateAuto(aValue, DWS_INDEX_DST_STATE_WT, aUseRep)) {
            // The world slot is chosen by watch number: a preset uses slot 3, 42 uses slot 4, and
            // any other number slot 5.
            final int aWatchNo = getDstWatchStateWatchNo(aValue, DWS_INDEX_WATCH_NO_WT);
            final int aCityNo = (aWatchNo <= WATCH_NO_PRESET_MAX ? getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_3) : (aWatchNo == WATCH_NO_PRESET_MAX + 2 ? getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_4) : getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_5)));
            if (aCityNo == CITY_NO_CLEARED_FFFC) {
                setDstWatchStateDstState(aValue, DWS_INDEX_DST_STATE_WT, aCityNo, aUseRep, false, true);
            } else if (isEnableDstRule(aCityNo)) {
                CityInfo ret = getCityInfo(aCityNo);
                setDstWatchStateDstState(aValue, DWS_INDEX_DST_STATE_WT, aCityNo, aUseRep, getDstRules().isSummerTime(ret, null), true);
            }
        }
    }

    /**
     * 書き込み前のDST状態の変更(5429).
     * DST StateがAutoのときは、DST判定してからDST状態値を更新する。
     * @param aValue DSTウォッチ状態値.
     * @param aUseRep AutoRepビットで自動を判定する場合true
     */
    private static void updateDstStateIfAutoOn5429(byte[] aValue, boolean aUseRep) {
        // HomeTime
        if (isDstWatchStateDstStateAuto(aValue, DWS_INDEX_DST_STATE_HT, aUseRep)) {
            // 5429 keeps home in slot 1 and world in slot 2, so no watch-number check is needed.
            final int aCityNo = getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_1);
            // The same three cases apply as in the 5427 form: FFFC off, rule-based cities
            // recomputed, other special numbers untouched.
            if (aCityNo == CITY_NO_CLEARED_FFFC) {
                setDstWatchStateDstState(aValue, DWS_INDEX_DST_STATE_HT, aCityNo, aUseRep, false, true);
            } else if (isEnableDstRule(aCityNo)) {
                CityInfo ret = getCityInfo(aCityNo);
                setDstWatchStateDstState(aValue, DWS_INDEX_DST_STATE_HT, aCityNo, aUseRep, getDstRules().isSummerTime(ret, null), true);
            }
        }
        // WorldTime
        if (isDstWatchStateDstStateAuto(aValue, DWS_INDEX_DST_STATE_WT, aUseRep)) {
            final int aCityNo = getDstWatchStateCityNo(aValue, DWS_INDEX_CITY_NO_2);
            if (aCityNo == CITY_NO_CLEARED_FFFC) {
                setDstWatchStateDstState(aValue, DWS_INDEX_DST_STATE_WT, aCityNo, aUseRep, false, true);
            } else if (isEnableDstRule(aCityNo)) {
                CityInfo ret = getCityInfo(aCityNo);
                setDstWatchStateDstState(aValue, DWS_INDEX_DST_STATE_WT, aCityNo, aUseRep, getDstRules().isSummerTime(ret, null), true);
            }
        }
    }

    /**
     * DSTウォッチ状態値にウォッチ番号を設定.
     * @param aValue DSTウォッチ状態値.
     * @param aIndex インデックス.
     * @param aWatchType ウォッチ番号.
     */
    private static void setDstWatchStateWatchNo(byte[] aValue, int aIndex, int aWatchType) {
        // Stores the low 8 bits, so 41 becomes 0x29 and values above 255 wrap around.
        aValue[aIndex] = (byte)(aWatchType & WATCH_NO_BIT_MASK);
    }

    /**
     * DSTウォッチ状態値からウォッチ番号を取得.
     * @param aValue DSTウォッチ状態値.
     * @param aIndex インデックス.
     * @return ウォッチ番号.
     */
    private static int getDstWatchStateWatchNo(byte[] aValue, int aIndex) {
        int ret = 0x00;

        // The read is unsigned: a byte 0xFF gives 255, not -1.
        ret |= ((aValue[aIndex] & WATCH_NO_BIT_MASK) << 0);
        return ret;
    }

    /**
     * DSTウォッチ状態値にDST状態を設定.
     * @param aValue DSTウォッチ状態値.
     * @param aIndex インデックス.
     * @param aAndroidCityNo 都市No.
     * @param aUseRep AutoRepビットも設定する場合true.
     * @param aDst DST ON/OFF.
     * @param aAuto DST自動.
     */
    private static void setDstWatchStateDstState(byte[] aValue, int aIndex, int aAndroidCityNo, boolean aUseRep, boolean aDst, boolean aAuto) {
        // An FFFC city with auto requested always gets DST off, whatever aDst says. The auto bits
        // are set after that.
        if ((aAndroidCityNo == CITY_NO_CLEARED_FFFC) && aAuto) {
            setDstWatchStateDstStateDstOn(aValue, aIndex, false);
        } else {
            setDstWatchStateDstStateDstOn(aValue, aIndex, aDst);
        }
        setDstWatchStateDstStateAuto(aValue, aIndex, aAndroidCityNo, aUseRep, aAuto);
    }

    /**
     * DSTウォッチ状態値にDST ON/OFFを設定.
     * @param aValue DSTウォッチ状態値.
     * @param aIndex インデックス.
     * @param aDst DST ON/OFF.
     */
    private static void setDstWatchStateDstStateDstOn(byte[] aValue, int aIndex, boolean aDst) {
        if (aDst) {
            // Only bit 0 is touched. For example, 0x06 with aDst true becomes 0x07.
            aValue[aIndex] |= DST_STATE_BIT_MASK_DST_ON;
        } else {
            aValue[aIndex] &= ~DST_STATE_BIT_MASK_DST_ON;
        }
    }

    /**
     * DSTウォッチ状態値にDST自動を設定.
     * @param aValue DSTウォッチ状態値.
     * @param aIndex インデックス.
     * @param aAndroidCityNo 都市No.
     * @param aUseRep AutoRepビットも設定する場合true.
     * @param aAuto DST自動.
     */
    private static void setDstWatchStateDstStateAuto(byte[] aValue, int aIndex, int aAndroidCityNo, boolean aUseRep, boolean aAuto) {
        // 0xFFFCの場合はFull Autoビットを立てない
        if (aAuto && (aAndroidCityNo != CITY_NO_CLEARED_FFFC)) {
            // The full-auto bit is cleared for FFFC even when auto is requested. The rep bit
            // follows aAuto only with aUseRep and is otherwise left alone. For example, 0x00 with
            // auto, an ordinary city and aUseRep gives 0x06, and the same with FFFC gives 0x04.
            aValue[aIndex] |= DST_STATE_BIT_MASK_AUTO_FULL;
        } else {
            aValue[aIndex] &= ~DST_STATE_BIT_MASK_AUTO_FULL;
        }
        if (aUseRep) {
            if (aAuto) {
                aValue[aIndex] |= DST_STATE_BIT_MASK_AUTO_REP;
            } else {
                aValue[aIndex] &= ~DST_STATE_BIT_MASK_AUTO_REP;
            }
        }
    }

    /**
     * DSTウォッチ状態値からDST ON/OFFを取得.
     * @param aValue DSTウォッチ状態値.
     * @param aIndex インデックス.
     * @return DST ON/OFF状態.
     */
    private static boolean isDstWatchStateDstStateDstOn(byte[] aValue, int aIndex) {
        return (aValue[aIndex] & DST_STATE_BIT_MASK_DST_ON) != 0x00;
    }

    /**
     * DSTウォッチ状態値からDST自動を取得.
     * @param aValue DSTウォッチ状態値.
     * @param aIndex インデックス.
     * @param aUseRep AutoRepビットで判定する場合はtrue、Full Autoビットで判定する場合はfalse
     * @return DST自動の場合true.
     */
    private static boolean isDstWatchStateDstStateAuto(byte[] aValue, int aIndex, boolean aUseRep) {
        if (aUseRep) {
            // With aUseRep an FFFC half can read as auto through its rep bit. Without it an FFFC
            // half set here never reads as auto, since its full-auto bit is never set.
            return (aValue[aIndex] & DST_STATE_BIT_MASK_AUTO_REP) != 0x00;
        } else {
            return (aValue[aIndex] & DST_STATE_BIT_MASK_AUTO_FULL) != 0x00;
        }
    }

    /**
     * DSTウォッチ状態値に都市Noを設定(リトルエンディアン).
     * @param aValue DSTウォッチ状態値.
     * @param aIndex インデックス.
     * @param aAndroidCityNo 都市No.
     */
    private static void setDstWatchStateCityNo(byte[] aValue, int aIndex, int aAndroidCityNo) {
        // Little-endian storage: 0xFFFD is written as 0xFD, 0xFF. Only the low 16 bits are kept.
        aValue[aIndex]     = (byte)(aAndroidCityNo >>> CITY_NO_FIEST_BIT_SHIFT & CITY_NO_BIT_MASK);
        aValue[aIndex + 1] = (byte)(aAndroidCityNo >>> CITY_NO_SECOND_BIT_SHIFT & CITY_NO_BIT_MASK);
    }

    /**
     * DSTウォッチ状態値から都市Noを取得(リトルエンディアン).
     * @param aValue DSTウォッチ状態値.
     * @param aIndex インデックス.
     * @return 都市No.
     */
    private static int getDstWatchStateCityNo(byte[] aValue, int aIndex) {
        int ret = 0x00;
        // Masking each byte keeps the result unsigned, from 0 to 65535.
        ret |= ((aValue[aIndex]     & CITY_NO_BIT_MASK) << CITY_NO_FIEST_BIT_SHIFT);
        ret |= ((aValue[aIndex + 1] & CITY_NO_BIT_MASK) << CITY_NO_SECOND_BIT_SHIFT);
        return ret;
    }

    /**
     * 都市情報からDST設定値を生成.
     * @param aWatchNo ウォッチ番号.
     * @param aCityInfo 都市情報.
     * @return DST設定値.
     */
    private static byte[] createDstSettingValue(int aWatchNo, CityInfo aCityInfo) {
        // The value is built purely from the CityInfo. For example, a time zone of 540 minutes
        // gives byte 36 (0x24), -300 gives -20 (0xEC), and a DST difference of 60 gives 4.
        byte[] ret = new byte[DST_SETTING_VALUE_LENGTH];
        ret[DS_INDEX_WATCH_NO] = (byte)(aWatchNo & WATCH_NO_BIT_MASK);
        final int aCityNo = aCityInfo.getCityNo();

        ret[DS_INDEX_CITY_NO]       = (byte)(aCityNo >>> CITY_NO_FIEST_BIT_SHIFT & CITY_NO_BIT_MASK);
        ret[DS_INDEX_CITY_NO + 1]   = (byte)(aCityNo >>> CITY_NO_SECOND_BIT_SHIFT & CITY_NO_BIT_MASK);
        // Integer division drops any remainder below 15 minutes. The byte cast keeps negative
        // offsets as signed bytes.
        ret[DS_INDEX_TIME_ZONE]     = (byte) (aCityInfo.getTimeZone(null) / TIME_DEVISION_NUMBER);
        ret[DS_INDEX_DST_DIFF]      = (byte) ((aCityInfo.getDstDiff(null) / TIME_DEVISION_NUMBER) & DST_DIFF_BIT_MASK);
        ret[DS_INDEX_DST_RULE]      = (byte) (aCityInfo.getDstRule(null) & DST_RULE_BIT_MASK);

        return ret;
    }

    /**
     * DST設定値を生成.
     * 特殊な都市Noの場合は、ウォッチから受信したDST設定値のウォッチ番号と都市Noだけを変更する.
     * @param aWatchNo ウォッチ番号.
     * @param aCityInfo 都市情報.
     * @param aDstSettingValue ウォッチから受信したDST設定値.
     * @return DST設定値.
     */
    private static byte[] createDstSettingValue(int aWatchNo, CityInfo aCityInfo, final byte[] aDstSettingValue) {
        // A missing or short read falls back to the city-list encoding.
        if ((aDstSettingValue == null) || (aDstSettingValue.length < DST_SETTING_VALUE_LENGTH)) {
            Log.w(Log.Tag.BLUETOOTH, "createDstSettingValue() invalid copied value. value=" + CasioLibUtil.toHaxString(aDstSettingValue));
            return createDstSettingValue(aWatchNo, aCityInfo);
        }

        final int aCityNo = aCityInfo.getCityNo();
        // Special numbers keep the watch's stored time zone, DST difference and rule; only the
        // watch number and city number are replaced. Any other city is rebuilt from the CityInfo.
        if (aCityNo == CITY_NO_UNSUPPORT || aCityNo == CITY_NO_CLEARED_FFFE || aCityNo == CITY_NO_CLEARED_FFFB || aCityNo == CITY_NO_CLEARED_FFFC) {
            byte[] ret = Arrays.copyOf(aDstSettingValue, DST_SETTING_VALUE_LENGTH);
            ret[DS_INDEX_WATCH_NO] = (byte)(aWatchNo & WATCH_NO_BIT_MASK);
            ret[DS_INDEX_CITY_NO]       = (byte)(aCityNo >>> CITY_NO_FIEST_BIT_SHIFT & CITY_NO_BIT_MASK);
            ret[DS_INDEX_CITY_NO + 1]   = (byte)(aCityNo >>> CITY_NO_SECOND_BIT_SHIFT & CITY_NO_BIT_MASK);

            return ret;
        } else {
            return createDstSettingValue(aWatchNo, aCityInfo);
        }
    }

    /**
     * City Name値にウォッチ番号を設定.
     * @param aWatchNo ウォッチ番号.
     * @param aBytesValue City Name値.
     * @return City Name値.
     */
    private static byte[] setWatchNoOnCityNameValue(int aWatchNo, byte[] aBytesValue) {
        // An empty array is returned untouched.
        if (aBytesValue.length > 0) {
            aBytesValue[CN_INDEX_WATCH_NO] = (byte) (aWatchNo & WATCH_NO_BIT_MASK);
        }
        return aBytesValue;
    }

    /**
     * 都市情報からCity Name値を生成.
     * @param aWatchNo ウォッチ番号.
     * @param aCityInfo 都市情報.
     * @param aIsFixedLength trueの場合は19バイト固定長にする.
     * @return City Name値.
     */
    private static byte[] createCityNameValue(int aWatchNo, CityInfo aCityInfo, boolean aIsFixedLength) {
        // The stored name binary is preferred, otherwise the display name's bytes.
        byte[] aBytesValue = aCityInfo.getCityNameBinary();
        if (aBytesValue == null) {
            aBytesValue = CasioLibUtil.getBytes(aCityInfo.getDisplayCity());
        }
        // Fixed mode gives 19 bytes: the watch number plus up to 18 name bytes, zero padded.
        // Otherwise the length is the name length plus one, so a 5-byte name gives 6 bytes.
        byte[] aCityNameValue = new byte[(aIsFixedLength ? 19 : aBytesValue.length + 1)];
        aCityNameValue[CN_INDEX_WATCH_NO] = (byte) (aWatchNo & WATCH_NO_BIT_MASK);
        System.arraycopy(aBytesValue, 0, aCityNameValue, 1, Math.min(aCityNameValue.length - 1, aBytesValue.length));
        return aCityNameValue;
    }

    /**
     * City Name値を生成.
     * 都市リストにない都市の場合は、指定したCity Name値の都市名を使う.
     * @param aWatchNo ウォッチ番号.
     * @param aCityInfo 都市情報.
     * @param aCityNameValue City Name値.
     * @return City Name値.
     */
    private static byte[] createCityNameValue(int aWatchNo, CityInfo aCityInfo, byte[] aCityNameValue) {
        byte[] bytesValue = new byte[19];
        bytesValue[CN_INDEX_WATCH_NO] = (byte) (aWatchNo & WATCH_NO_BIT_MASK);
        // Unlisted cities copy up to 18 bytes from after byte 0 of the given value. Listed cities
        // use their display name, cut to 18 bytes.
        if (aCityInfo.getCityNo() == CITY_NO_UNSUPPORT) {
            System.arraycopy(aCityNameValue, 1, bytesValue, 1, Math.min(bytesValue.length, aCityNameValue.length) - 1);
        } else {
            final byte[] bytesValueTemp = CasioLibUtil.getBytes(aCityInfo.getDisplayCity());
            System.arraycopy(bytesValueTemp, 0, bytesValue, 1, Math.min(bytesValue.length - 1, bytesValueTemp.length));
        }

        return bytesValue;
    }

    /**
     * City Name値を生成.
     * 都市リストにない都市で、使える都市名がない場合はタイムゾーンから都市名("UTC+9:00"など)を生成する.
     * @param aWatchNo ウォッチ番号.
     * @param aCityInfo 都市情報.
     * @param aCityNameValue ウォッチから受信したCity Name値.
     * @param isDstOn DSTがONの場合true.
     * @param aDeviceType DeviceType.
     * @return City Name値.
     */
    private static byte[] createCityNameValue(int aWatchNo, CityInfo aCityInfo, byte[] aCityNameValue, boolean isDstOn, final CasioLibUtil.DeviceType aDeviceType) {
        // Listed cities always get the 19-byte preset name, and the read value is ignored.
        if (aCityInfo.getCityNo() != CITY_NO_UNSUPPORT) {
            Log.d(Log.Tag.BLUETOOTH, "createCityNameValue() use preset city name.");
            return createCityNameValue(aWatchNo, aCityInfo, true);
        }

        boolean useCityFixedName = false;
        // With no read name but a stored name binary, the binary is wrapped in a 19-byte value and
        // checked like a read one.
        if ((aCityNameValue == null) && (aCityInfo.getCityNameBinary() != null)) {
            final byte[] bytesValue = new byte[19];
            final byte[] bytesValueTemp = aCityInfo.getCityNameBinary();
            bytesValue[CN_INDEX_WATCH_NO] = (byte) (aWatchNo & WATCH_NO_BIT_MASK);
            aCityNameValue = bytesValue;
            System.arraycopy(bytesValueTemp, 0, aCityNameValue, 1, Math.min(aCityNameValue.length - 1, bytesValueTemp.length));
            useCityFixedName = true;
        }

        if ((aCityNameValue != null) && (aCityNameValue.length > 0)) {
            // "UTC+"、"UTC-"で始まる都市名、または空の都市名はタイムゾーンから生成し直す
            boolean isCreateTimeZoneName = false;
            for (String aPrefix : new String[] {"UTC+", "UTC-"}) {
                final byte[] aPrefixBytes = CasioLibUtil.getBytes(aPrefix);
                // The check needs more bytes than the prefix plus the watch-number byte, i.e. over
                // 5 bytes for "UTC+". The comparison starts at byte 1.
                if (aPrefixBytes.length + 1 < aCityNameValue.length) {
                    boolean isMatch = true;
                    for (int i = 0; i < aPrefixBytes.length; i++) {
                        if (aPrefixBytes[i] != aCityNameValue[i + 1]) {
                            isMatch = false;
                            break;
                        }
                    }
                    if (isMatch) {
                        isCreateTimeZoneName = true;
                        break;
                    }
                }
            }
            if (!isCreateTimeZoneName) {
                isCreateTimeZoneName = true;
                // A name whose bytes after byte 0 are all zero also counts as empty and gets a
                // generated name.
                for (int i = 1; i < aCityNameValue.length; i++) {
                    if (aCityNameValue[i] != 0) {
                        isCreateTimeZoneName = false;
                        break;
                    }
                }
            }

            if (!isCreateTimeZoneName) {
                if (useCityFixedName) {
                    Log.d(Log.Tag.BLUETOOTH, "createCityNameValue() use original city name value.");
                } else {
                    Log.d(Log.Tag.BLUETOOTH, "createCityNameValue() use read city name value.");
                }
                // A usable name goes through the three-argument form, which copies bytes 1-18 into
                // a fresh 19-byte value with the new watch number.
                return createCityNameValue(aWatchNo, aCityInfo, aCityNameValue);
            }
        }

        byte[] ret = new byte[19];
        ret[CN_INDEX_WATCH_NO] = (byte) (aWatchNo & WATCH_NO_BIT_MASK);
        // The offset includes the DST difference only when DST is on. For example, -300 with a
        // 60-minute difference on gives -240.
        int aTimeZone = aCityInfo.getTimeZone(aDeviceType);
        if (isDstOn) {
            aTimeZone += aCityInfo.getDstDiff(aDeviceType);
        }
        // Hours use a width-2 field, so 540 minutes formats as "UTC+ 9:00" with a space, and -240
        // as "UTC- 4:00". Minutes are always two digits.
        final String strTimeZone = String.format(Locale.ENGLISH, "UTC%s%2d:%02d", (aTimeZone < 0 ? "-" : "+"),
                Math.abs(aTimeZone) / 60, Math.abs(aTimeZone) % 60);
        final byte[] bytesValueTemp = CasioLibUtil.getBytes(strTimeZone);
        if (aDeviceType == CasioLibUtil.DeviceType.GPR_B1000) {
            // GPR-B1000は':'を0x81に置き換える
            for (int i = 0; i < bytesValueTemp.length; i++) {
                // For one device type each ':' is replaced by byte 0x81 before copying.
                if (bytesValueTemp[i] == ':') {
                    bytesValueTemp[i] = (byte) 0x81;
                }
            }
        }
        // At most 18 bytes follow the watch number; the rest of the 19 bytes stay zero.
        System.arraycopy(bytesValueTemp, 0, ret, 1, Math.min(ret.length - 1, bytesValueTemp.length));
        Log.d(Log.Tag.BLUETOOTH, "createCityNameValue() create timezone city name. isDstOn=" + isDstOn + ", name=" + strTimeZone + ", ret=" + CasioLibUtil.toHaxString(ret));
        return ret;
    }

    /**
     * テスト用ロケーションを取得します。
     * @param aContext Context
     * @return ロケーション情報. テスト用ロケーションを使わない場合はnull.
     */
    public static Location getTestLocationForHTCity(Context aContext) {
        // Coordinates from preferences are returned only while the test-location preference is on.
        if (CasioLibPrefs.isUseTestLocationForHTCity(aContext)) {
            final double aLatitude = CasioLibPrefs.getTestLatitudeForHTCity(aContext);
            final double aLongitude = CasioLibPrefs.getTestLongitudeForHTCity(aContext);
            Location ret = new Location("");
            ret.setLatitude(aLatitude);
            ret.setLongitude(aLongitude);
            Log.d(Log.Tag.BLUETOOTH, "getTestLocationForHTCity() use location for test. latitude=" + aLatitude + ", longitude=" + aLongitude);
            return ret;
        }

        Log.d(Log.Tag.BLUETOOTH, "getTestLocationForHTCity() don't use location for test.");
        return null;
    }

    /**
     * HomeTime用のLocation and Radio Informationを生成します。
     * @param aService GATTクライアントサービス.
     * @param aWatchNo ウォッチ番号.
     * @param aHtCityInfo CityInfo.
     * @param aHighAccuracy 高精度でLocationを取得する場合true.
     * @param aDeviceType DeviceType
     * @param aCallback 生成後のコールバック.
     */
    private static void createLocationAndRadioInformationHomeTimeValue(final GattClientService aService, final int aWatchNo, final CityInfo aHtCityInfo, final boolean aHighAccuracy, final CasioLibUtil.DeviceType aDeviceType, final IOnCreateLocationAndRadioInformationHomeTimeValue aCallback) {
        // An FFFC home city skips location entirely. Its record has coordinates 0,0 and a radio ID
        // chosen from the city's time zone by the library's DstAutoRepEnable, and it is delivered
        // synchronously.
        if (aHtCityInfo.getCityNo() == CITY_NO_CLEARED_FFFC) {
            // タイムゾーンからRadio IDを取得.
            final int aTimeZone = aHtCityInfo.getTimeZone(null);
            final int aRadioId = CasioLib.getInstance().getDstAutoRepEnable().getRadioId(aTimeZone);
            Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationHomeTimeValue() htCity is 0xFFFC. timeZone=" + aTimeZone + ", radioId=" + aRadioId);
            aCallback.onCreate(createLocationAndRadioInformationHasPositionValue(aWatchNo, 0.0, 0.0, aRadioId));
            return;
        }

        // Handles every location source below. aTest marks the test location, which is never
        // saved.
        final ExOnGpsLoadListener onGpsLoadListener = new ExOnGpsLoadListener() {
            @Override
            public void onLoad(Location aLocation, boolean aTest) {
                // テスト用ではない取得したLocationのみ保存する
                boolean aSaveLocation = (aLocation != null && !aTest);
                // Saving is decided before the preference fallback, so a previously saved location
                // is never stored again.
                if (aLocation == null) {
                    // 取得できなかった場合は、前回保存したLocationを利用する.
                    aLocation = CasioLibPrefs.getLocationForHTLocationAndRadioInformation(aService);
                }

                if (aLocation == null) {
                    Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationHomeTimeValue() location is null. high accuracy=" + aHighAccuracy);
                    // In low-accuracy mode a fresh fetch is started only so a later call may find
                    // a location. Its result is ignored.
                    if (!aHighAccuracy) {
                        // 次回のためにLocationの取得を要求しておく.
                        new GpsClient(aService, aService.getServiceHandler(), GpsClient.UseType.OTHER).loadLocation(new GpsClient.IOnGpsLoadListener () {
                            @Override
                            public void onLoad(Location aLocation) {
                            }
                        }, null);
                    }

                    aCallback.onCreate(createLocationAndRadioInformationNoPositionValue(aWatchNo, LOCATION_AND_RADIO_INFORMATION_NO_POSITION_REASON_CANNOT_GET_LOCATION));
                    return;
                }

                // The time-zone library is queried at the current corrected time in UTC.
                Calendar calendarUTC = TimeCorrectInfo.getCommonCalendarUTC();
                calendarUTC.setTime(TimeCorrectInfo.getInstance().currentDate());

                final double aLatitude = aLocation.getLatitude();
                final double aLongitude = aLocation.getLongitude();
                final TzLibApi.TzInfo tzInfo = TzLibApi.getInstance().getTzInfo(aLatitude, aLongitude, calendarUTC);
                if (!tzInfo.isSuccess) {
                    Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationHomeTimeValue() cannot access tzlib.");

                    aCallback.onCreate(createLocationAndRadioInformationNoPositionValue(aWatchNo, LOCATION_AND_RADIO_INFORMATION_NO_POSITION_REASON_CANNOT_ACCESS_TZLIB));
                    return;
                }

                // Both offsets include DST when it applies now. For example, app 60 + 60 DST = 120
                // against library 120 matches, while 60 against 120 produces reason 2.
                int castTimeZone = aHtCityInfo.getTimeZone(null);
                if (aHtCityInfo.isSummerTime(calendarUTC.getTimeInMillis(), null)) {
                    castTimeZone += aHtCityInfo.getDstDiff(null);
                }
                int tzlibTimeZone = tzInfo.timezoneCorrectMin;
                if (tzInfo.isDstNow) {
                    tzlibTimeZone += tzInfo.dstCorrectMin.intValue();
                }

                if (castTimeZone != tzlibTimeZone) {
                    // HomeTimeの都市とLocationのタイムゾーンが一致しない
                    Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationHomeTimeValue() not match timezone. app=" + castTimeZone + ", tzlib=" + tzlibTimeZone);

                    aCallback.onCreate(createLocationAndRadioInformationNoPositionValue(aWatchNo, LOCATION_AND_RADIO_INFORMATION_NO_POSITION_REASON_DONT_MATCH_TZLIB));
                    return;
                }

                // Only a real, freshly obtained location is saved, together with the current
                // corrected time.
                if (aSaveLocation) {
                    CasioLibPrefs.setLocationForHTLocationAndRadioInformation(aService, aLocation);
                    CasioLibPrefs.setTimestampForHTLocationAndRadioInformation(aService, TimeCorrectInfo.getInstance().currentTimeMillis());
                }

                // The library's radio ID is converted per device type before being stored in byte
                // 18.
                final int convertedRadioId = convertLocationAndRadioInformationRadioId(tzInfo.radioId, aDeviceType);
                Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationHomeTimeValue() set has position value. before-radioId=" + tzInfo.radioId + ", after-radioId=" + convertedRadioId);
                aCallback.onCreate(createLocationAndRadioInformationHasPositionValue(aWatchNo, aLatitude, aLongitude, convertedRadioId));
            }
        };

        // テスト用のロケーション.
        Location testLocation = getTestLocationForHTCity(aService);
        // Source order is the test location (onLoad with aTest true), then a high-accuracy fetch,
        // then the last known location.
        if (testLocation != null) {
            // テスト用のロケーションが設定されている場合はそのロケーションを使う。保存はしない
            onGpsLoadListener.onLoad(testLocation, true);
        } else if (aHighAccuracy) {
            // The result arrives later through the listener, and this method returns first.
            new GpsClient(aService, aService.getServiceHandler(), GpsClient.UseType.OTHER).loadLocationForLocationAndRadioInformation(aService, onGpsLoadListener);
        } else {
            // 最後に取得したLocationを使う
            onGpsLoadListener.onLoad(GpsClient.getLastKnownLocation(aService, GpsClient.UseType.OTHER));
        }
    }

    /**
     * WorldTime用のLocation and Radio Informationを生成します。
     * @param aWatchNo ウォッチ番号.
     * @param aWTCityInfo CityInfo.
     * @param aDeviceType DeviceType.
     * @return バイナリ配列.
     */
    private static byte[] createLocationAndRadioInformationWorldTimeValue(int aWatchNo, CityInfo aWTCityInfo, final CasioLibUtil.DeviceType aDeviceType) {
        // An FFFC world city gets coordinates 0,0 with a radio ID from its time zone.
        if (aWTCityInfo.getCityNo() == CITY_NO_CLEARED_FFFC) {
            // タイムゾーンからRadio IDを取得.
            final int aTimeZone = aWTCityInfo.getTimeZone(null);
            final int aRadioId = CasioLib.getInstance().getDstAutoRepEnable().getRadioId(aTimeZone);
            Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationWorldTimeValue() wtCity is 0xFFFC. timeZone=" + aTimeZone + ", radioId=" + aRadioId);
            return createLocationAndRadioInformationHasPositionValue(aWatchNo, 0.0, 0.0, aRadioId);
        }

        // Only WT_APP cities get a position. Others get a no-position record with reason 0, so
        // byte 1 is 0x00.
        if (aWTCityInfo.getCityType() != CityInfo.CityType.WT_APP) {
            Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationWorldTimeValue() wtCity is not wt app. cityNo=" + aWTCityInfo.getCityNo());
            return createLocationAndRadioInformationNoPositionValue(aWatchNo, 0);
        }

        // UTC cities use the fixed coordinates 51.5, 0.0 and radio ID 0 without consulting the
        // library.
        if (aWTCityInfo.isUtc()) {
            Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationWorldTimeValue() wtCity is UTC");
            return createLocationAndRadioInformationHasPositionValue(aWatchNo, 51.5, 0.0, 0);
        }

        Calendar calendarUTC = TimeCorrectInfo.getCommonCalendarUTC();
        calendarUTC.setTime(TimeCorrectInfo.getInstance().currentDate());

        final double aLatitude = aWTCityInfo.getLatitude();
        final double aLongitude = aWTCityInfo.getLongitude();
        // The radio ID comes from the library at the city's coordinates and is converted per
        // device type.
        final TzLibApi.TzInfo tzInfo = TzLibApi.getInstance().getTzInfo(aLatitude, aLongitude, calendarUTC);
        final int convertedRadioId = convertLocationAndRadioInformationRadioId(tzInfo.radioId, aDeviceType);
        Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationWorldTimeValue() set has position value. before-radioId=" + tzInfo.radioId + ", after-radioId=" + convertedRadioId);
        return createLocationAndRadioInformationHasPositionValue(aWatchNo, aLatitude, aLongitude, convertedRadioId);
    }

    /**
     * WorldTime用のLocation and Radio Informationを生成します。
     * @param aWatchNo ウォッチ番号.
     * @param aWTCityInfo CityInfo.
     * @param aLatitudeForUnsupport 都市リストにない都市の場合に使う緯度.
     * @param aLongitudeForUnsupport 都市リストにない都市の場合に使う経度.
     * @param aDeviceType DeviceType.
     * @return バイナリ配列.
     */
    private static byte[] createLocationAndRadioInformationWorldTimeValue(int aWatchNo, CityInfo aWTCityInfo, double aLatitudeForUnsupport, double aLongitudeForUnsupport, final CasioLibUtil.DeviceType aDeviceType) {
        // Unlisted cities pass this check even though they are not WT_APP, and they use the
        // coordinates supplied by the caller.
        if ((aWTCityInfo.getCityType() != CityInfo.CityType.WT_APP) && (aWTCityInfo.getCityNo() != CITY_NO_UNSUPPORT)) {
            Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationWorldTimeValue() wtCity is not wt app. cityNo=" + aWTCityInfo.getCityNo());
            return createLocationAndRadioInformationNoPositionValue(aWatchNo, 0);
        }

        if (aWTCityInfo.isUtc()) {
            Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationWorldTimeValue() wtCity is UTC");
            return createLocationAndRadioInformationHasPositionValue(aWatchNo, 51.5, 0.0, 0);
        }

        Calendar calendarUTC = TimeCorrectInfo.getCommonCalendarUTC();
        calendarUTC.setTime(TimeCorrectInfo.getInstance().currentDate());

        // Listed WT_APP cities use their own coordinates; the supplied ones are ignored for them.
        final double aLatitude = (aWTCityInfo.getCityNo() == CITY_NO_UNSUPPORT ? aLatitudeForUnsupport : aWTCityInfo.getLatitude());
        final double aLongitude = (aWTCityInfo.getCityNo() == CITY_NO_UNSUPPORT ? aLongitudeForUnsupport : aWTCityInfo.getLongitude());
        final TzLibApi.TzInfo tzInfo = TzLibApi.getInstance().getTzInfo(aLatitude, aLongitude, calendarUTC);
        final int convertedRadioId = convertLocationAndRadioInformationRadioId(tzInfo.radioId, aDeviceType);
        Log.d(Log.Tag.BLUETOOTH, "createLocationAndRadioInformationWorldTimeValue() set has position value. before-radioId=" + tzInfo.radioId + ", after-radioId=" + convertedRadioId);
        return createLocationAndRadioInformationHasPositionValue(aWatchNo, aLatitude, aLongitude, convertedRadioId);
    }

    /**
     * Radio IDをDeviceTypeによって変換します。
     * @param before 変換前radioId.
     * @param aDeviceType DeviceType.
     * @return 変換後radioId.
     */
    private static int convertLocationAndRadioInformationRadioId(Integer before, final CasioLibUtil.DeviceType aDeviceType) {
        // Devices with the conversion flag get radio IDs 5 and 6 replaced by 3; others pass
        // through unchanged. before must not be null, since it is unboxed.
        if (aDeviceType.isNeedConvertLocationAndRadioInformationRadioIdForHongKongMacau()) {
            // 5、6は3に変換する.
            return ((before.intValue() == 5) || (before.intValue() == 6) ? 3 : before.intValue());
        } else {
            return before.intValue();
        }
    }

    /**
     * 位置情報ありのLocation and Radio Informationを生成します。
     * @param aWatchNo ウォッチ番号.
     * @param aLatitude 緯度.
     * @param aLongitude 経度.
     * @param aRadioID RadioID.
     * @return バイナリ配列.
     */
    private static byte[] createLocationAndRadioInformationHasPositionValue(int aWatchNo, double aLatitude, double aLongitude, int aRadioID) {
        // The 19-byte layout is the watch number, flag 1 (has position), latitude at 2-9 and
        // longitude at 10-17 as big-endian doubles, and the radio ID at 18.
        byte[] ret = new byte[19];
        ret[0] = (byte) (aWatchNo & WATCH_NO_BIT_MASK);
        ret[1] = 1;

        // 緯度・経度はビッグエンディアンのdouble
        final byte[] latitudeValues = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putDouble(aLatitude).array();
        // The 8-byte big-endian latitude is written at bytes 2-9.
        System.arraycopy(latitudeValues, 0, ret, 2, 8);

        final byte[] longitudeValues = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putDouble(aLongitude).array();
        System.arraycopy(longitudeValues, 0, ret, 10, 8);

        // Only the low byte of the radio ID is kept.
        ret[18] = (byte)(aRadioID & 0xff);

        return ret;
    }

    /**
     * 位置情報なしのLocation and Radio Informationを生成します。
     * @param aWatchNo ウォッチ番号.
     * @param aReason 無効理由コード.
     * @return バイナリ配列.
     */
    private static byte[] createLocationAndRadioInformationNoPositionValue(int aWatchNo, int aReason) {
        byte[] ret = new byte[19];
        Arrays.fill(ret, (byte) 0x00);
        ret[0] = (byte) (aWatchNo & WATCH_NO_BIT_MASK);
        // The reason sits in the high nibble of byte 1, so reason 3 gives 0x30. Coordinates and
        // radio ID stay zero.
        ret[1] = (byte) ((aReason << 4) & 0xff);

        return ret;
    }

    /**
     * キャッシュからLocation and Radio Informationを取得します。
     * @param aCharacters RemoteValueCache。
     * @param aWatchNo ウォッチ番号 HomeTimeは0 / WorldTimeは1-5
     * @return バイナリ配列.
     */
    private static byte[] getLocationAndRadioInformationCache(final RemoteValueCache aCharacters, int aWatchNo) {
        // The watch number is masked to a byte for the cache key. A null cache gives null.
        return (aCharacters == null ? null : aCharacters.getLocationAndRadioInformationValue((byte)(aWatchNo & WATCH_NO_BIT_MASK)));
    }

    /**
     * Location and Radio Informationの第1バイト(Watch No.)を変更します。
     * @param aBytesValue Location and Radio Information.
     * @param aWatchNo ウォッチ番号 HomeTimeは0 / WorldTimeは1-5.
     */
    private static void setLocationAndRadioInformationWatchNo(byte[] aBytesValue, int aWatchNo) {
        // A null or empty array is left untouched.
        if ((aBytesValue != null) && (aBytesValue.length > 0)) {
            aBytesValue[0] = (byte)(aWatchNo & WATCH_NO_BIT_MASK);
        }
    }

    /**
     * Location and Radio Informationの緯度を取得します。
     * @param aBytesValue Location and Radio Information.
     * @return 緯度.
     */
    private static double getLocationAndRadioInformationLatitude(byte[] aBytesValue) {
        // More than 10 bytes are needed to read the latitude at 2-9. A shorter or null array gives
        // 0.0.
        if ((aBytesValue != null) && (10 < aBytesValue.length)) {
            return ByteBuffer.wrap(aBytesValue, 2, 8).order(ByteOrder.BIG_ENDIAN).getDouble();
        }

        return 0.0;
    }

    /**
     * Location and Radio Informationの経度を取得します。
     * @param aBytesValue Location and Radio Information.
     * @return 経度.
     */
    private static double getLocationAndRadioInformationLongitude(byte[] aBytesValue) {
        // At least 19 bytes are needed for the longitude at 10-17; otherwise the result is 0.0.
        if ((aBytesValue != null) && (18 < aBytesValue.length)) {
            return ByteBuffer.wrap(aBytesValue, 10, 8).order(ByteOrder.BIG_ENDIAN).getDouble();
        }

        return 0.0;
    }

    /**
     * テスト用のLocationか否かを付けて通知するLocation取得リスナー.
     */
    private static abstract class ExOnGpsLoadListener
        implements GpsClient.IOnGpsLoadListener {
        @Override
        public final void onLoad(Location aLocation) {
            // Plain GPS callbacks are treated as real, savable locations. The method is final, so
            // subclasses implement only the two-argument form.
            onLoad(aLocation, false);
        }
        public abstract void onLoad(Location aLocation, boolean aTest);
    }

    /**
     * HomeTime用Location and Radio Informationの生成完了通知.
     */
    private static interface IOnCreateLocationAndRadioInformationHomeTimeValue {
        /**
         * Receives the finished home record, either synchronously or later from the GPS listener.
         */
        public void onCreate(byte[] aLocationAndRadioInformationValue);
    }
}
