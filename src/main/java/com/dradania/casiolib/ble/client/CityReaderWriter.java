/*
 * Reads the HT and WT city settings from a watch's cached remote values, and writes DST settings,
 * WT cities or an HT/WT swap to the watch over Bluetooth GATT. Reads are synchronous. The public
 * overloads resolve a device type and a RemoteValueCache, and the private overloads use the device
 * type's flags to pick a DstWatchStateValuesCreator getter. Each write is an asynchronous chain
 * driven by its own Handler, in this order: open the DST transaction, read the current DST watch
 * state, build new values from those bytes, write the values, close the transaction, then report
 * through IWriteCallback. Each step is requested only after the previous step posts its completion
 * message. A failure at any point posts MSG_FAILED, which reports false and ends the chain.
 */
package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Message;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.application.DSTCityInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.Arrays;

/**
 * 都市情報の取得・書き込みを行うためのクラス.
 */
public final class CityReaderWriter {

    // private 系メッセージ
    private static final int MSG_FAILED = 99;
    /**
     * Message codes posted to a write's Handler. Each code marks the end of one step and selects
     * the next request. MSG_FAILED is 99, which keeps it apart from the step codes 1 to 4.
     */
    private static final int MSG_FINISH_WRITE_DST_TRANSACTION_START = 1;
    private static final int MSG_FINISH_WRITE_DST_TRANSACTION_END = 2;
    private static final int MSG_FINISH_READ_DST_WATCH_STATE = 3;
    private static final int MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES = 4;


    /**
     * Holds only static members, so it is never instantiated.
     */
    private CityReaderWriter() {

    }

    /**
     * Returns null when no service is given; otherwise uses the service's remote value cache. The
     * caller supplies the device type here, while the WatchInfo overloads derive it from the
     * device name.
     */
    public static DSTCityInfo getHTCity(GattClientService gattService, CasioLibUtil.DeviceType aDeviceType) {
        if (gattService == null) {
            return null;
        }
        return getHTCity(gattService.getRemoteValueCache(), aDeviceType);
    }

    /**
     * Delegates with the default WT city number, which is 1 in the private overload.
     */
    public static DSTCityInfo getWTCity(GattClientService gattService, CasioLibUtil.DeviceType aDeviceType) {
        if (gattService == null) {
            return null;
        }
        return getWTCity(gattService.getRemoteValueCache(), aDeviceType);
    }

    /**
     * aCityNum is consulted only when the device type uses the five-city WT layout; other device
     * types ignore it.
     */
    public static DSTCityInfo getWTCity(GattClientService gattService, CasioLibUtil.DeviceType aDeviceType, int aCityNum) {
        if (gattService == null) {
            return null;
        }
        return getWTCity(gattService.getRemoteValueCache(), aDeviceType, aCityNum);
    }

    /**
     * Derives the device type from the watch's device name. It returns null when there is no watch
     * info or when the name maps to no device type, before the cache is touched.
     */
    public static DSTCityInfo getHTCity(WatchInfo watchInfo) {
        if (watchInfo == null) {
            return null;
        }
        CasioLibUtil.DeviceType deviceType = CasioLibUtil.DeviceType.getDeviceType(watchInfo.getDeviceName());
        if (deviceType == null) {
            return null;
        }
        return getHTCity(watchInfo.getRemoteValueCache(), deviceType);
    }

    /**
     * Works like the HT overload above but reads the default WT city (number 1).
     */
    public static DSTCityInfo getWTCity(WatchInfo watchInfo) {
        if (watchInfo == null) {
            return null;
        }
        CasioLibUtil.DeviceType deviceType = CasioLibUtil.DeviceType.getDeviceType(watchInfo.getDeviceName());
        if (deviceType == null) {
            return null;
        }
        return getWTCity(watchInfo.getRemoteValueCache(), deviceType);
    }

    /**
     * Same null rules as the overloads above, with an explicit WT city number that only five-city
     * devices use.
     */
    public static DSTCityInfo getWTCity(WatchInfo watchInfo, int aCityNum) {
        if (watchInfo == null) {
            return null;
        }
        CasioLibUtil.DeviceType deviceType = CasioLibUtil.DeviceType.getDeviceType(watchInfo.getDeviceName());
        if (deviceType == null) {
            return null;
        }
        return getWTCity(watchInfo.getRemoteValueCache(), deviceType, aCityNum);
    }

    /**
     * Picks the 5427 getter when the device type uses city names on DST settings, and the 5429
     * getter otherwise. The auto-DST representation flag is passed through unchanged. A null
     * device type yields null.
     */
    private static DSTCityInfo getHTCity(RemoteValueCache remoteValueCache, CasioLibUtil.DeviceType aDeviceType) {
        if (aDeviceType == null) {
            return null;
        }
        if (aDeviceType.isUseCityNameOnDstSettings()) {
            return DstWatchStateValuesCreator.getHTDSTCityInfoOn5427(remoteValueCache, aDeviceType.isUseDstWatchStateAutoDstRep());
        }
        return DstWatchStateValuesCreator.getHTDSTCityInfoOn5429(remoteValueCache, aDeviceType.isUseDstWatchStateAutoDstRep());
    }

    /**
     * Fixes the city number at 1. For a five-city device, getWTCity(watchInfo) therefore reads
     * city 1.
     */
    private static DSTCityInfo getWTCity(RemoteValueCache remoteValueCache, CasioLibUtil.DeviceType aDeviceType) {
        return getWTCity(remoteValueCache, aDeviceType, 1);
    }

    /**
     * The five-city check comes first, so a device type with both flags set uses the five-city
     * getter. Example: aCityNum 3 on a five-city device calls getWTDSTCityInfo5City(3, ...), while
     * the same call on any other device drops the 3 and reads the single WT city.
     */
    private static DSTCityInfo getWTCity(RemoteValueCache remoteValueCache, CasioLibUtil.DeviceType aDeviceType, int aCityNum) {
        if (aDeviceType == null) {
            return null;
        }
        if (aDeviceType.isUseWT5City()) {
            return DstWatchStateValuesCreator.getWTDSTCityInfo5City(aCityNum, remoteValueCache, aDeviceType.isUseDstWatchStateAutoDstRep());
        }
        if (aDeviceType.isUseCityNameOnDstSettings()) {
            return DstWatchStateValuesCreator.getWTDSTCityInfoOn5427(remoteValueCache, aDeviceType.isUseDstWatchStateAutoDstRep());
        }
        return DstWatchStateValuesCreator.getWTDSTCityInfoOn5429(remoteValueCache, aDeviceType.isUseDstWatchStateAutoDstRep());
    }

    /**
     * HT の DST 設定を書き込む
     * @param aService GattClientService
     * @param aCallback 終了時のコールバック
     * @param aDeviceType 時計種別
     * @param aDstSetting 設定するHT DST Setting
     */
    public static void writeHTDst(final GattClientService aService, final IWriteCallback aCallback,
            final CasioLibUtil.DeviceType aDeviceType, final DSTCityInfo.DSTSetting aDstSetting) {
        // A null device type fails at once through the callback, before any GATT request.
        // aCallback is dereferenced on every path, so it must be non-null.
        if (aDeviceType == null) {
            aCallback.onWrite(false);
            return;
        }

        // Maps the three-way setting to two flags. DST_ON gives (true, false), AUTO gives (false,
        // true), and any other value, null included, gives (false, false).
        final boolean aDstOn = aDstSetting == DSTCityInfo.DSTSetting.DST_ON;
        final boolean aAuto = aDstSetting == DSTCityInfo.DSTSetting.AUTO;

        // One Handler carries the whole sequence. The no-argument constructor binds it to the
        // calling thread's Looper, so that thread must have one, and every step below runs there.
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_FAILED:
                        aCallback.onWrite(false);
                    break;

                case MSG_FINISH_WRITE_DST_TRANSACTION_START:
                    // The transaction is open. The current state is read next so that the new
                    // values are built from what the watch holds.
                    requestReadWFSDstWatchState(aService, this);
                    break;

                case MSG_FINISH_WRITE_DST_TRANSACTION_END:
                        aCallback.onWrite(true);
                    break;

                // msg.obj is the private copy made in requestReadWFSDstWatchState.
                case MSG_FINISH_READ_DST_WATCH_STATE:

                    byte[] aDstWatchStateValues = (byte[]) msg.obj;

                    // DST Watch State Values
                    DstWatchStateValuesCreator.DstWatchStateValues dstWatchStateValues;

                    // Order matters: five-city first, then city names on DST settings, then the
                    // default builder. The five-city and default builders also take the service
                    // and device type.
                    if (aDeviceType.isUseWT5City()) {
                        dstWatchStateValues = DstWatchStateValuesCreator
                                .getDstWatchStateValuesSetHTDstOnWT5City(aService,
                                        aDstWatchStateValues, aDstOn, aAuto, aDeviceType);
                    } else if (aDeviceType.isUseCityNameOnDstSettings()) {
                        dstWatchStateValues = DstWatchStateValuesCreator
                                .getDstWatchStateValuesSetHTDstOn5427(aDstWatchStateValues, aDstOn, aAuto);
                    } else {
                        dstWatchStateValues = DstWatchStateValuesCreator
                                .getDstWatchStateValuesSetHTDst(aService, aDstWatchStateValues,
                                        aDstOn, aAuto, aDeviceType);
                    }

                        // A null result from the creator ends the chain here: no further request
                        // is sent and the callback reports false.
                        if (dstWatchStateValues == null) {
                            aCallback.onWrite(false);
                            return;
                        }

                    // The same handler is passed on, so completion of this write returns here as
                    // MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES.
                    requestWriteDstWatchStateValues(aService, this, dstWatchStateValues);

                    break;

                // Values are written, so the transaction is closed with the same setting type 3
                // used to open it. A successful close comes back as
                // MSG_FINISH_WRITE_DST_TRANSACTION_END.
                case MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES:

                    // DST Transaction End
                    requestWriteDstTransaction(aService, this, false,
                            (byte) 3);

                    break;

                default:
                    break;
                }
            }
        };

        // Starts the chain and returns at once; the outcome arrives later through aCallback on the
        // handler's thread.
        requestWriteDstTransaction(aService, handler, true,
                (byte) 3);
    }

    /**
     * WT の都市情報と DST 設定を書き込む
     * @param aService GattClientService
     * @param aCallback 終了時のコールバック
     * @param aDeviceType 時計種別
     * @param aCityInfo 設定する都市情報
     * @param aDstSetting 設定するWT DST Setting
     */
    public static void writeWTCity(final GattClientService aService, final IWriteCallback aCallback,
            final CasioLibUtil.DeviceType aDeviceType, final CityInfo aCityInfo, final DSTCityInfo.DSTSetting aDstSetting) {
        // Same early failure as the HT write. The device type is checked before the flags are
        // derived.
        if (aDeviceType == null) {
            aCallback.onWrite(false);
            return;
        }

        // Same mapping as the HT write. Example: AUTO gives aDstOn false and aAuto true.
        final boolean aDstOn = aDstSetting == DSTCityInfo.DSTSetting.DST_ON;
        final boolean aAuto = aDstSetting == DSTCityInfo.DSTSetting.AUTO;

        // Follows the same step order as the HT write, but adds aCityInfo when the values are
        // built and uses setting type 1.
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_FAILED:
                    // Logged once per chain, whichever step failed, before the callback reports
                    // false.
                    Log.w(Log.Tag.BLUETOOTH, "config is failed.");
                        aCallback.onWrite(false);
                    break;

                case MSG_FINISH_WRITE_DST_TRANSACTION_START:
                    requestReadWFSDstWatchState(aService, this);
                    break;

                case MSG_FINISH_WRITE_DST_TRANSACTION_END:
                        aCallback.onWrite(true);
                    break;

                case MSG_FINISH_READ_DST_WATCH_STATE:

                    byte[] aDstWatchStateValues = (byte[]) msg.obj;

                    // DST Watch State Values
                    DstWatchStateValuesCreator.DstWatchStateValues dstWatchStateValues;

                    // There is no five-city branch here; five-city devices are written through the
                    // WT5CityInfo overload below.
                    if (aDeviceType.isUseCityNameOnDstSettings()) {
                        dstWatchStateValues = DstWatchStateValuesCreator
                                .getDstWatchStateValuesSetWTOn5427(aDstWatchStateValues, aCityInfo, aDstOn, aAuto);
                    } else {
                        dstWatchStateValues = DstWatchStateValuesCreator
                                .getDstWatchStateValuesSetWT(aService, aDstWatchStateValues, aCityInfo,
                                        aDstOn, aAuto, aDeviceType);
                    }

                        // Returning here ends the chain with a false result, without closing the
                        // transaction.
                        if (dstWatchStateValues == null) {
                            aCallback.onWrite(false);
                            return;
                        }

                    // Hands the built values to the write step, reusing this handler for the
                    // reply.
                    requestWriteDstWatchStateValues(aService, this, dstWatchStateValues);

                    break;

                // Closes the transaction with setting type 1, matching the value used at the
                // start.
                case MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES:

                    // DST Transaction End
                    requestWriteDstTransaction(aService, this, false,
                            (byte) 1);

                    break;

                default:
                    break;
                }
            }
        };

        // Opens the transaction with setting type 1; the handler above drives the remaining steps.
        requestWriteDstTransaction(aService, handler, true,
                (byte) 1);
    }

    /**
     * WT の5都市情報と DST 設定を書き込む
     * @param aService GattClientService
     * @param aCallback 終了時のコールバック
     * @param aDeviceType 時計種別
     * @param aWT5CityInfo 設定する5都市情報・設定
     */
    public static void writeWTCity(final GattClientService aService, final IWriteCallback aCallback,
            final CasioLibUtil.DeviceType aDeviceType, final WT5CityInfo aWT5CityInfo) {
        // Only the device type is null-checked. aWT5CityInfo is read immediately afterwards, so it
        // must be non-null.
        if (aDeviceType == null) {
            aCallback.onWrite(false);
            return;
        }

        // Each city's setting is mapped the same way as in the single-city write. Example:
        // mDSTSetting3 = AUTO gives aDstOn3 false and aAuto3 true, and a null mDSTSetting5 gives
        // false for both of its flags.
        final boolean aDstOn1 = aWT5CityInfo.mDSTSetting1 == DSTCityInfo.DSTSetting.DST_ON;
        final boolean aAuto1 = aWT5CityInfo.mDSTSetting1 == DSTCityInfo.DSTSetting.AUTO;
        final boolean aDstOn2 = aWT5CityInfo.mDSTSetting2 == DSTCityInfo.DSTSetting.DST_ON;
        final boolean aAuto2 = aWT5CityInfo.mDSTSetting2 == DSTCityInfo.DSTSetting.AUTO;
        final boolean aDstOn3 = aWT5CityInfo.mDSTSetting3 == DSTCityInfo.DSTSetting.DST_ON;
        final boolean aAuto3 = aWT5CityInfo.mDSTSetting3 == DSTCityInfo.DSTSetting.AUTO;
        final boolean aDstOn4 = aWT5CityInfo.mDSTSetting4 == DSTCityInfo.DSTSetting.DST_ON;
        final boolean aAuto4 = aWT5CityInfo.mDSTSetting4 == DSTCityInfo.DSTSetting.AUTO;
        final boolean aDstOn5 = aWT5CityInfo.mDSTSetting5 == DSTCityInfo.DSTSetting.DST_ON;
        final boolean aAuto5 = aWT5CityInfo.mDSTSetting5 == DSTCityInfo.DSTSetting.AUTO;

        // The step order and setting type 1 match the single-city WT write. Only the
        // value-building step differs.
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_FAILED:
                    Log.w(Log.Tag.BLUETOOTH, "config is failed.");
                        aCallback.onWrite(false);
                    break;

                case MSG_FINISH_WRITE_DST_TRANSACTION_START:
                    requestReadWFSDstWatchState(aService, this);
                    break;

                case MSG_FINISH_WRITE_DST_TRANSACTION_END:
                        aCallback.onWrite(true);
                    break;

                // All five cities and their flag pairs go to one builder call, so the watch
                // receives them in a single values write.
                case MSG_FINISH_READ_DST_WATCH_STATE:

                    byte[] aDstWatchStateValues = (byte[]) msg.obj;

                    // DST Watch State Values（WT5City）
                    DstWatchStateValuesCreator.DstWatchStateValues dstWatchStateValues =
                            DstWatchStateValuesCreator.getDstWatchStateValuesSetWTOnWT5City(aService,
                                    aDstWatchStateValues,
                                    aWT5CityInfo.mCityInfo1, aDstOn1, aAuto1,
                                    aWT5CityInfo.mCityInfo2, aDstOn2, aAuto2,
                                    aWT5CityInfo.mCityInfo3, aDstOn3, aAuto3,
                                    aWT5CityInfo.mCityInfo4, aDstOn4, aAuto4,
                                    aWT5CityInfo.mCityInfo5, aDstOn5, aAuto5,
                                    aDeviceType);

                        // A null result stops the chain and reports false.
                        if (dstWatchStateValues == null) {
                            aCallback.onWrite(false);
                            return;
                        }

                    requestWriteDstWatchStateValues(aService, this, dstWatchStateValues);

                    break;

                // Closes the transaction with setting type 1 once the five-city values are
                // written.
                case MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES:

                    // DST Transaction End
                    requestWriteDstTransaction(aService, this, false,
                            (byte) 1);

                    break;

                default:
                    break;
                }
            }
        };

        // Opens the transaction. The flags above are captured by the handler and used only after
        // the state read completes.
        requestWriteDstTransaction(aService, handler, true,
                (byte) 1);
    }

    /**
     * HT と WT の都市を入れ替える
     * @param gattService GattClientService
     * @param aCallback 終了時のコールバック
     * @param aDeviceType 時計種別
     */
    public static void writeReplaceHTWT(final GattClientService gattService, final IWriteCallback aCallback,
            CasioLibUtil.DeviceType aDeviceType) {
        // Delegates with WT city number 0. That number reaches the creator only for five-city
        // devices.
        writeReplaceHTWT(gattService, aCallback, aDeviceType, 0);
    }

    /**
     * HT と指定番号の WT の都市を入れ替える
     * @param aService GattClientService
     * @param aCallback 終了時のコールバック
     * @param aDeviceType 時計種別
     * @param aWTCityNum 入れ替える WT 都市の番号
     */
    public static void writeReplaceHTWT(final GattClientService aService, final IWriteCallback aCallback,
            final CasioLibUtil.DeviceType aDeviceType, final int aWTCityNum) {
        // Fails through the callback before any request when the device type is null.
        if (aDeviceType == null) {
            aCallback.onWrite(false);
            return;
        }

        // Drives the swap with the same step order as the writes above, but closes with setting
        // type 2.
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_FAILED:
                    Log.w(Log.Tag.BLUETOOTH, "config is failed.");
                        aCallback.onWrite(false);
                    break;

                case MSG_FINISH_WRITE_DST_TRANSACTION_START:
                    requestReadWFSDstWatchState(aService, this);
                    break;

                case MSG_FINISH_WRITE_DST_TRANSACTION_END:
                        aCallback.onWrite(true);
                    break;

                case MSG_FINISH_READ_DST_WATCH_STATE:
                    byte[] aDstWatchStateValues = (byte[]) msg.obj;

                    // DST Watch State Values
                    DstWatchStateValuesCreator.DstWatchStateValues dstWatchStateValues;

                    // aWTCityNum is used only by the five-city branch. The 5427 branch needs
                    // nothing beyond the read bytes.
                    if (aDeviceType.isUseWT5City()) {
                        dstWatchStateValues = DstWatchStateValuesCreator
                                .getDstWatchStateValuesReplaceHTWTOnWT5City(aService, aDstWatchStateValues,
                                        aDeviceType, aWTCityNum);
                    } else if (aDeviceType.isUseCityNameOnDstSettings()) {
                        dstWatchStateValues = DstWatchStateValuesCreator
                                .getDstWatchStateValuesReplaceHTWTOn5427(aDstWatchStateValues);
                    } else {
                        dstWatchStateValues = DstWatchStateValuesCreator
                                .getDstWatchStateValuesReplaceHTWT(aService, aDstWatchStateValues, aDeviceType);
                    }

                        // A null result from the creator stops the swap and reports false.
                        if (dstWatchStateValues == null) {
                            aCallback.onWrite(false);
                            return;
                        }

                    requestWriteDstWatchStateValues(aService, this, dstWatchStateValues);

                    break;

                // Closes the transaction with setting type 2, matching the opening value.
                case MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES:

                    // DST Transaction End
                    requestWriteDstTransaction(aService, this, false,
                            (byte) 2);

                    break;

                default:
                    break;
                }
            }
        };

        // Opens the swap transaction with setting type 2.
        requestWriteDstTransaction(aService, handler, true,
                (byte) 2);
    }

    /**
     * DST Transaction Start or End リクエストを送信する.
     * 
     * @param aHandler リザルト受け取り用のハンドラ
     * @param aStart   true:start false:end
     * @param aOperation 設定タイプ
     */
    private static void requestWriteDstTransaction(final GattClientService gattService,
            final Handler aHandler, final boolean aStart, final byte aOperation) {
        // Reports failure through the handler rather than returning a value, so callers always
        // continue through handleMessage.
        Log.d(Log.Tag.BLUETOOTH, "start requestWriteDstTransaction");

        // GattClientService
        if (gattService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found GattClientService.");
            aHandler.sendEmptyMessage(MSG_FAILED);
            return;
        }

        // Casio Watch Features Service
       final RemoteCasioWatchFeaturesService service = gattService
                .getCasioWatchFeaturesService();
        // Without the watch features service no request can be sent, so the chain fails here.
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            aHandler.sendEmptyMessage(MSG_FAILED);
            return;
        }

        // リスナ登録
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

            // The listener removes itself on the first transaction-write result. Each request
            // therefore gets exactly one reply, and listeners do not pile up across the start and
            // end steps.
            @Override
            public void onWriteDstTransaction(int aStatus) {
                service.removeListener(this);
                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                    // aStart decides which completion code is posted, so one listener shape serves
                    // both opening and closing.
                    aHandler.sendEmptyMessage(aStart ? MSG_FINISH_WRITE_DST_TRANSACTION_START : MSG_FINISH_WRITE_DST_TRANSACTION_END);
                } else {
                    aHandler.sendEmptyMessage(MSG_FAILED);
                }
            }
        });

        // write request (0:start 1:end)
        final byte operation = aStart ? (byte) 0 : (byte) 1;

        // The listener is registered before the write is issued, so a quick reply cannot arrive
        // unheard. Example: aStart false with aOperation 1 sends operation byte 1 and setting type
        // 1.
        service.writeCasioDstTransaction(operation, aOperation);
    }

    /**
     * DST Watch State リクエストを送信する.
     * 
     * @param aHandler リザルト受け取り用のハンドラ
     */
    private static void requestReadWFSDstWatchState(final GattClientService gattService,
            final Handler aHandler) {
        // Follows the same null checks and self-removing listener pattern as
        // requestWriteDstTransaction, for the state read.
        Log.d(Log.Tag.BLUETOOTH, "start requestReadWFSDstWatchState");

        // GattClientService
        if (gattService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found GattClientService.");
            aHandler.sendEmptyMessage(MSG_FAILED);
            return;
        }

        // Casio Watch Features Service
        final RemoteCasioWatchFeaturesService service = gattService
                .getCasioWatchFeaturesService();
        if (service == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found Watch Features Service.");
            aHandler.sendEmptyMessage(MSG_FAILED);
            return;
        }

        // リスナ登録
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {

            @Override
            public void onReadDstWatchState(int aStatus, byte[] aDstWatchStateValues) {
                // Removed first so that only this read's result is delivered to the handler.
                service.removeListener(this);

                if (aStatus == BluetoothGatt.GATT_SUCCESS) {
                    // The bytes are copied before being posted, so the handler works on its own
                    // array. The success path expects a non-null array.
                    Message msg = aHandler.obtainMessage(
                            MSG_FINISH_READ_DST_WATCH_STATE,
                            Arrays.copyOf(aDstWatchStateValues, aDstWatchStateValues.length));
                    aHandler.sendMessage(msg);

                } else {
                    aHandler.sendEmptyMessage(MSG_FAILED);
                }
            }
        });

        // read request
        service.readCasioDstWatchState();
    }

    /**
     * DST Watch State Values リクエストを送信する.
     * 
     * @param aHandler リザルト受け取り用のハンドラ
     * @param aValues 設定するDSTWatchStateValues
     */
    private static void requestWriteDstWatchStateValues(final GattClientService gattService,
            final Handler aHandler,
            final DstWatchStateValuesCreator.DstWatchStateValues aValues) {
        // The service is the only thing checked here. The values object performs the write itself.
        Log.d(Log.Tag.BLUETOOTH, "start requestWriteDstWatchStateValues");

        // GattClientService
        if (gattService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found GattClientService.");
            aHandler.sendEmptyMessage(MSG_FAILED);
            return;
        }

        // Only GATT_SUCCESS advances to closing the transaction; any other status posts
        // MSG_FAILED.
        aValues.requestWriteWfs(gattService, new DstWatchStateValuesCreator.IOnWriteDstWatchStateValuesListener() {

            @Override
            public void onWriteDstWatchStateValues(int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    aHandler.sendEmptyMessage(MSG_FINISH_WRITE_DST_WATCH_STATE_VALUES);

                } else {
                    aHandler.sendEmptyMessage(MSG_FAILED);
                }
            }
        });
    }

    /**
     * Receives the final result of a write chain: true after the transaction close succeeds, false
     * on the first failure or on a null device type.
     */
    public interface IWriteCallback {

        public void onWrite(boolean aResult);
    }

    /**
     * Input for the five-city WT write. City N pairs with setting N, for N from 1 to 5. The fields
     * are public and filled by the caller before writeWTCity is invoked.
     */
    public static class WT5CityInfo {
        public CityInfo mCityInfo1;
        public CityInfo mCityInfo2;
        public CityInfo mCityInfo3;
        public CityInfo mCityInfo4;
        public CityInfo mCityInfo5;
        /**
         * A null setting here maps to DST off and auto off in the five-city write.
         */
        public DSTCityInfo.DSTSetting mDSTSetting1;
        public DSTCityInfo.DSTSetting mDSTSetting2;
        public DSTCityInfo.DSTSetting mDSTSetting3;
        public DSTCityInfo.DSTSetting mDSTSetting4;
        public DSTCityInfo.DSTSetting mDSTSetting5;
    }
}
