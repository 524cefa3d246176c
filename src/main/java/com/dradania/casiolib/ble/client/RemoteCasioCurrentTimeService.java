package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * CASIO Current Timeサービスの機能を提供する内部リモートGATTサービスを表すクラスです.
 * <p>
 * 時刻補正済みの現在時刻(TimeCorrectInfo)を、ホームタイム都市(端末の現在のタイムゾーンの都市)の
 * 現地時刻として時計に書き込みます.
 * 書き込む値の形式は Bluetooth の Current Time Service の Current Time / Local Time Information
 * と同じです.
 * </p>
 */
public class RemoteCasioCurrentTimeService extends RemoteGattServiceBase
{
    /**
     * 書き込む現在時刻の夏時間の扱いです.
     */
    public enum CurrentTimeType {
        /** ホームタイム都市の夏時間ルールに従う */
        AUTO,
        /** 夏時間として書き込む(時計のホームタイムが手動で夏時間オンのとき) */
        DST_ON,
        /** 標準時として書き込む(時計のホームタイムが手動で夏時間オフのとき) */
        DST_OFF,
    }

    /**
     * CASIO Current Timeサービスのリスナーを表すインターフェイスです。
     */
    public static interface IRemoteCasioCurrentTimeServiceListener
    {
        /**
         * Current Timeの書き込みが完了したときに通知されます。
         *
         * @param status 書き込み処理のステータス
         * @param needRetryReconnect 時計へ要求を送った場合はtrue, 送れなかった場合はfalse
         */
        public void onWriteCurrentTime(int status, boolean needRetryReconnect);

        /**
         * Local Time Informationの書き込みが完了したときに通知されます。
         *
         * @param status 書き込み処理のステータス
         */
        public void onWriteLocalTimeInformation(int status);
    }

    // Local Time Informationの時差の単位(分)
    private static final int LOCAL_TIME_INFORMATION_UNIT_MINUTES = 15;

    // サービスイベントリスナー
    private final List<IRemoteCasioCurrentTimeServiceListener> mListeners =
        new CopyOnWriteArrayList<IRemoteCasioCurrentTimeServiceListener>();

    /**
     * オブジェクトを初期化します.
     * @param gatt {@link BluetoothGattWrapper}オブジェクト.
     * @param deviceType デバイスタイプ.
     * @param context Context (ホームタイム都市は端末の現在のタイムゾーンから求めるため使わない).
     */
    public RemoteCasioCurrentTimeService(BluetoothGattWrapper gatt, CasioLibUtil.DeviceType deviceType, Context context)
    {
        super(gatt, deviceType, BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE);
    }

    /**
     * リスナーを追加します。
     *
     * @param listener 追加対象のリスナーインスタンス
     */
    public void addListener(IRemoteCasioCurrentTimeServiceListener listener) {
        mListeners.add(listener);
    }

    /**
     * リスナーを削除します。
     *
     * @param listener 削除対象のリスナーインスタンス
     */
    public void removeListener(IRemoteCasioCurrentTimeServiceListener listener) {
        mListeners.remove(listener);
    }

    /**
     * {@inheritDoc}
     * <br>
     * Current Time, Local Time Informationの書き込み結果を通知します。
     */
    @Override
    protected boolean onCharacteristicWrite(
        BleConstants.GattUuid serviceUuid, BleConstants.GattUuid characteristicUuid, int status, byte[] value)
    {
        if (serviceUuid == BleConstants.GattUuid.CASIO_CURRENT_TIME_SERVICE) {
            if (characteristicUuid == BleConstants.GattUuid.CURRENT_TIME) {
                notifyOnWriteCurrentTime(status, true);
                return true;
            } else if (characteristicUuid == BleConstants.GattUuid.LOCAL_TIME_INFORMATION) {
                notifyOnWriteLocalTimeInformation(status);
                return true;
            }
        }
        return false;
    }

    /**
     * ホームタイム都市の夏時間ルールに従って現在時刻を書き込みます。
     *
     * @param adjustReason 時刻修正の理由(Adjust Reason)
     * @param writeType 書き込み動作のタイプ. BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSEなど.
     */
    public void writeCurrentTime(byte adjustReason, int writeType)
    {
        writeCurrentTime(adjustReason, writeType, CurrentTimeType.AUTO);
    }

    /**
     * 現在時刻を書き込みます。
     *
     * @param adjustReason 時刻修正の理由(Adjust Reason)
     * @param writeType 書き込み動作のタイプ. BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSEなど.
     * @param currentTimeType 夏時間の扱い
     */
    public void writeCurrentTime(byte adjustReason, int writeType, CurrentTimeType currentTimeType)
    {
        long utcMillis = TimeCorrectInfo.getInstance().currentTimeMillis();
        CityInfo htCityInfo = DstWatchStateValuesCreator.getHTCityInfo(TimeCorrectInfo.getDeviceTimeZone());
        boolean isSummerTime;
        switch (currentTimeType) {
            case DST_ON:
                isSummerTime = true;
                break;
            case DST_OFF:
                isSummerTime = false;
                break;
            default:
                isSummerTime = isSummerTime(htCityInfo, utcMillis);
                break;
        }
        // The watch takes the local wall time. It is built as UTC fields of the instant shifted
        // by the city's standard offset plus, in summer time, its DST difference.
        int offsetMinutes = htCityInfo.getTimeZone(getDeviceType())
            + (isSummerTime ? htCityInfo.getDstDiff(getDeviceType()) : 0);
        Calendar local = TimeCorrectInfo.getCommonCalendarUTC(utcMillis + TimeUnit.MINUTES.toMillis(offsetMinutes));

        // Current Time: Year (LE16), Month, Day, Hours, Minutes, Seconds, Day of Week (Monday=1 to
        // Sunday=7), Fractions256, Adjust Reason.
        int year = local.get(Calendar.YEAR);
        byte[] value = new byte[] {
            (byte) (year & 0xFF),
            (byte) ((year >>> 8) & 0xFF),
            (byte) (local.get(Calendar.MONTH) + 1),
            (byte) local.get(Calendar.DAY_OF_MONTH),
            (byte) local.get(Calendar.HOUR_OF_DAY),
            (byte) local.get(Calendar.MINUTE),
            (byte) local.get(Calendar.SECOND),
            // Calendar counts Sunday=1 to Saturday=7.
            (byte) ((local.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1),
            (byte) (local.get(Calendar.MILLISECOND) * 256 / 1000),
            adjustReason,
        };

        boolean success = writeCharacteristic(BleConstants.GattUuid.CURRENT_TIME, value, writeType,
            RemoteCasioAllFeaturesServer.CLASS_C_TIME_CURRENT_TIME);
        Log.d(Log.Tag.BLUETOOTH, "writeCurrentTime() success=" + success + ", type=" + currentTimeType
            + ", city-no=" + htCityInfo.getCityNo() + ", value=" + CasioLibUtil.toHaxString(value));
        if (!success) {
            notifyOnWriteCurrentTime(6, false);
        }
    }

    /**
     * ホームタイム都市の時差と夏時間の差分(Local Time Information)を書き込みます。
     */
    public void writeLocalTimeInformation()
    {
        long utcMillis = TimeCorrectInfo.getInstance().currentTimeMillis();
        CityInfo htCityInfo = DstWatchStateValuesCreator.getHTCityInfo(TimeCorrectInfo.getDeviceTimeZone());
        int dstMinutes = isSummerTime(htCityInfo, utcMillis) ? htCityInfo.getDstDiff(getDeviceType()) : 0;

        // Local Time Information: Time Zone (sint8) and DST Offset (uint8), both in 15 minutes.
        byte[] value = new byte[] {
            (byte) (htCityInfo.getTimeZone(getDeviceType()) / LOCAL_TIME_INFORMATION_UNIT_MINUTES),
            (byte) (dstMinutes / LOCAL_TIME_INFORMATION_UNIT_MINUTES),
        };

        boolean success = writeCharacteristic(BleConstants.GattUuid.LOCAL_TIME_INFORMATION, value,
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        Log.d(Log.Tag.BLUETOOTH, "writeLocalTimeInformation() success=" + success
            + ", value=" + CasioLibUtil.toHaxString(value));
        if (!success) {
            notifyOnWriteLocalTimeInformation(6);
        }
    }

    /**
     * 指定時刻にホームタイム都市が夏時間中かを返します.
     * 「その他」都市は端末のタイムゾーンの夏時間、それ以外は都市の夏時間ルールに従います.
     */
    private boolean isSummerTime(CityInfo cityInfo, long utcMillis) {
        if (cityInfo.getCityNo() == DstWatchStateValuesCreator.CITY_NO_UNSUPPORT) {
            return cityInfo.isSummerTimeOnAndroidTimeZone(utcMillis);
        }
        return cityInfo.isSummerTime(utcMillis, getDeviceType());
    }

    private void notifyOnWriteCurrentTime(int status, boolean needRetryReconnect) {
        // A snapshot, because one-shot listeners remove themselves inside the callback.
        List<IRemoteCasioCurrentTimeServiceListener> copies =
            new ArrayList<IRemoteCasioCurrentTimeServiceListener>(mListeners);
        for (IRemoteCasioCurrentTimeServiceListener listener : copies) {
            listener.onWriteCurrentTime(status, needRetryReconnect);
        }
    }

    private void notifyOnWriteLocalTimeInformation(int status) {
        List<IRemoteCasioCurrentTimeServiceListener> copies =
            new ArrayList<IRemoteCasioCurrentTimeServiceListener>(mListeners);
        for (IRemoteCasioCurrentTimeServiceListener listener : copies) {
            listener.onWriteLocalTimeInformation(status);
        }
    }
}
