package com.dradania.casiolib.ble.client;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.airdata.dstinfo.DstSelections;
import com.dradania.casiolib.airdata.dstinfo.LeapSecond;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.server.GattServerService;
import com.dradania.casiolib.ble.server.WatchFeaturesService;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.gts.UseCommonTime;
import com.dradania.casiolib.location.LocationAndHeightServer;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;
import com.dradania.casiolib.util.WatchSerialGetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 接続時の設定を行うクラスです.
 * 
 */
public class BleConfiguration {

    /**
     * Destination of Key Commander のコマンド文字列です.
     */
    public static final String CWFS_CDKC_CTRL = "CTRL";

	/**
	 * Written to the standard Immediate Alert Service's Alert Level by requestWriteIasAl, its only
	 * use in this class.
	 */
	private static final byte IAS_AL_REQUEST_DISCOVER = (byte)0xf4; // -12

    /** 待機処理での繰り返し時の待ち時間 */
    private static final int WAIT_BONDING_INTERVAl = 300;

    /** 待機処理での繰り返し回数の上限 */
    private static final int WAIT_BOND_COUNT = 30;

    /** 待機処理でペアリング処理を開始するタイミング */
    private static final int WAIT_PAIRING_COUNT = 3;

    /** WakeLockの有効時間 */
    private static final long WAKE_LOCK_TIMEOUT = 60 * 1000L;

    /** タイムアウト時間 */
    private static final long TIMEOUT_TIME =
            TimeUnit.SECONDS.toMillis(20);
    /**
     * Short 10 s timeout, used for the GAP device-name read and for reading and writing Setting
     * for BLE; the other requests use the 20 s TIMEOUT_TIME.
     */
    private static final long TIMEOUT_TIME_SHORT =
            TimeUnit.SECONDS.toMillis(10);

    /**
     * Kind of connection handed to onFinish. The value -1 means setWfsBlefKindsOfConnection has
     * not been called yet; that method tests for -1 to notify GattClientService only on the first
     * call, and a run that ends before any call reports -1.
     */
    private int mWfsBlefKindsOfConnection = -1;

	/**
	 * Collaborators fixed for the whole run. mDevice and mDeviceType are copied out of the
	 * WatchInfo given to the constructor, but that WatchInfo object itself is not kept:
	 * getWatchInfo() looks the record up again by device on every call.
	 */
	private final GattClientService mGattClientService;
	private final BluetoothDevice mDevice;
	/**
	 * mIsNewConnect goes to notifyOnFixedKindsOfConnection; it and the two flags beside it reach
	 * the handler through isNewConnect, isPairingConnect and isWaitOnFirstWrite of
	 * ConfigurationHandlerBase, which log the value on every read.
	 */
	private final boolean mIsNewConnect;
	private final boolean mIsPairingConnect;
	private final IOnBleConfigurationListener mListener;
	private final CasioLibUtil.DeviceType mDeviceType;
    private final boolean mIsWaitOnFirstWrite;
	/**
	 * Passed with the device type to BleConfigurationHandlers.createHandler, so together they
	 * choose which handler subclass drives the sequence.
	 */
	private final GattClientService.ConnectType mConnectType;

	/**
	 * Remote services fetched in init. Any of them can be null when the watch lacks that service,
	 * so each add and remove of a resident listener is guarded by a null check.
	 */
	private RemoteCasioVirtualServerService mCasioVirtualServerService;
	private RemoteCasioCurrentTimeService mCasioCurrentTimeService;
	private RemoteCasioWatchFeaturesService mCasioWatchFeaturesService;
	private RemoteCasioImmediateAlertService mCasioImmediateAlertService;

	/**
	 * Partial wake lock created in init with a 60 s acquire timeout and released in
	 * notifyOnFinishIfNeeded. init runs on the thread that calls runAsync while the release runs
	 * wherever the finish check is called, so both go through mWakeLockLock.
	 */
	private PowerManager.WakeLock mWakeLock;
    private final Object mWakeLockLock = new Object();
    /**
     * Cause reported to onFinish for either outcome. It is volatile so that a value written from a
     * listener callback or from the handler is visible to whichever thread reports the result. It
     * starts at UNKNWON and is reset to UNKNWON each time the A_NOT_W_REQ_NOT notification
     * arrives.
     */
    private volatile FailureCause mFailureCause = FailureCause.UNKNWON;
    /**
     * Passed to onFinish on success as well as on failure, so besides failure reasons it holds the
     * success variants that the handler can set through setFailureCause.
     */
    public enum FailureCause {
        UNKNWON, // 理由不明
        NOT_FOUND_SERVICE, // サービスが見つからない
        NO_RESPONSE, // 時計からの応答がない
        MISMATCH_AI, // App Informationが一致しない
        FORCE_BT_REBOOT, // Bluetoothの再起動
        FORCE_BT_REBOOT_ON_DISCONNECT, // 切断時のBluetoothの再起動
        SUCCESS_FINDME, // 成功、FindMe
        SUCCESS_AND_DISCONNECT, // 成功、切断をする
    }
    /**
     * Text handed to onFinish only on success; the handler sets it through setConnectedMessage and
     * it stays null otherwise. Failure always reports null.
     */
    private volatile String mConnectedMessage = null;

	/**
	 * Created in runAsync on the looper of a new HandlerThread. Every callback in this class posts
	 * here instead of acting directly, so handleMessage and the subclass's steps run one at a time
	 * on that thread.
	 */
	private ConfigurationHandlerBase mHandler;
	/**
	 * Set only when MSG_FAILED is handled. From then on handleMessage drops every message and
	 * notifyOnFinishIfNeeded reports failure, even if both completion flags were already true.
	 */
	private boolean mIsClosed;
	/**
	 * Completion flags set by the handler through finishWriteSetting, finishWriteNotifiedSetting
	 * or finishAllSettings. Success needs both flags, and also needs no serial request still
	 * running.
	 */
	private boolean mIsFinishedWriteSetting;
    private boolean mIsFinishedNotifiedSetting;
    /** シリアル取得中ならtrue */
    private boolean mIsRequestingGetSerial = false;

	/**
	 * Resident listener for Casio Virtual Server events, registered in init and removed only when
	 * the run is reported. It is separate from the one-shot listeners that single request methods
	 * add and then remove in their callback.
	 */
	private final RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener mCasioVirtualServerServiceListener =
			new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {
                @Override
                public void onWriteCasioVirtualServerFeature(int status) {
                    // Both outcomes leave this listener registered; it is not the one-shot
                    // listener of requestWriteCvssCvsf, which sends its own finish message.
                    if(status == BluetoothGatt.GATT_SUCCESS) {
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_VSF);
                    } else {
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
				@Override
				public void onChangedCasioANotWReqNot(int status, byte title) {
                    // Any A_NOT_W_REQ_NOT notification counts as a sign of life. Every pending
                    // MSG_FAILED is cancelled, including delayed ones posted by
                    // setNoResponseFailedMessage, and the cause goes back to UNKNWON before the
                    // status and title are even checked.
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    mFailureCause = FailureCause.UNKNWON;
					// Only this one status and title pair completes a step, with its own message;
					// any other pair only cancels the pending failures above.
					if(status == 2 && title == 1) {
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING_UN_CCTS_CT);
					}
				}
				@Override
                public void onWriteCasioANotWReqNotCcc(int status, boolean enable) {
                }
				@Override
                public void onWriteCasioANotComSetNotCcc(int status, boolean enable) {
                }
			};

	/**
	 * Resident Current Time listener. requestWriteCctsCt and the one-second fallback of
	 * requestWriteCctsCtNoWaitResponse both get their completion from here, because neither sends
	 * MSG_FINISH_NOTIFIED_SETTING itself after a write.
	 */
	private final RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener mCasioCurrentTimeServiceListener =
			new RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener() {
				@Override
				public void onWriteCurrentTime(int status, boolean enable) {
					// The boolean argument is ignored; only the status decides between finishing
					// the notified setting and ending the run.
					if(status == BluetoothGatt.GATT_SUCCESS) {
						mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING);
					} else {
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
				}

				@Override
				public void onWriteLocalTimeInformation(int status) {
				}
			};

	/**
	 * Resident watch-features listener for values the watch pushes while setup runs. Each event is
	 * posted, so the handler reacts on its own thread in message order.
	 */
	private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener =
			new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
				@Override
				public void onChangedDestinationOfKeyCommander(String destinations) {
                    // The destination string travels as the message object so that the handler can
                    // inspect the new destinations.
                    Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_CHANGED_CWFS_CDKC, destinations);
                    mHandler.sendMessage(msg);
				}
				@Override
				public void onChangedSettingForBLE(byte[] value) {
					// The changed bytes are not forwarded; the handler only learns that Setting
					// for BLE changed and must read it again if it needs the value.
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_CHANGED_CWFS_SBLE);
				}
                @Override
                public void onWriteLocationIndicator(int status) {
                    // Sent whatever the status is, so a failed Location Indicator write still
                    // counts as done for the handler.
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_LI);
                }
			};
    /**
     * Resident Immediate Alert listener. The new alert level is not passed on; the handler only
     * receives MSG_CHANGED_IAS_AL.
     */
    private final RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener mCasioImmediateAlertServiceListener =
            new RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener() {
                @Override
                public void onWriteAlertLevelCcc(int status, boolean enable) {
                }
                @Override
                public void onChangedAlertLevel(BleConstants.AlertLevel alertLevel) {
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_CHANGED_IAS_AL);
                }
            };

	public BleConfiguration(GattClientService gattClientService,
                            boolean isNewConnect,
                            boolean isPairingConnect,
                            boolean isWaitOnFirstWrite,
                            GattClientService.ConnectType connectType,
                            WatchInfo watchInfo,
                            IOnBleConfigurationListener listener) {
		// Only stores its arguments. No listener, handler, thread or wake lock exists until
		// runAsync, so the request methods, cancel and notifyOnFinishIfNeeded all need runAsync to
		// have run first because they use mHandler.
		mGattClientService = gattClientService;
		mIsNewConnect = isNewConnect;
		mIsPairingConnect = isPairingConnect;
		mIsWaitOnFirstWrite = isWaitOnFirstWrite;
		mConnectType = connectType;
		mListener = listener;
		// Read once here; later code works with the WatchInfo that getWatchInfo() returns, looked
		// up by this device.
		mDevice = watchInfo.getDevice();
		mDeviceType = watchInfo.getDeviceType();
	}

	/**
	 * この接続時の設定を非同期に実行します.
	 */
	public void runAsync() {
	    // Each call creates a new HandlerThread named configuration-handler. Its looper is quit in
	    // notifyOnFinishIfNeeded, so the thread ends with the run.
	    Log.d(Tag.BLUETOOTH, "start config.");
        // init resets the flags, fetches the remote services, registers the resident listeners and
        // takes the wake lock before the handler is created.
        boolean ret = init();
        HandlerThread thread = new HandlerThread("configuration-handler");
        thread.start();
        mHandler = BleConfigurationHandlers.createHandler(mDeviceType,
                mConnectType, thread.getLooper(), this);
        if(ret) {
            // The first step checks, on the handler thread, that every primary service the handler
            // subclass requires exists.
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_START_CHECK_PRIMARY_SERVICES);
        } else {
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
        }
	}

	/** 準備処理をします. */
	private boolean init() {
		// Clears the state that notifyOnFinishIfNeeded and handleMessage read, before any message
		// of this run is queued.
		mIsClosed = false;
		mIsFinishedWriteSetting = false;
		mIsFinishedNotifiedSetting = false;
        mIsRequestingGetSerial = false;

        // Done on the WatchInfo found by device, before any request of this run can store new
        // data.
        getWatchInfo().clearCtsLtiDataOnConnect();

		// Fetched once per run. A missing service stays null, and its resident listener is simply
		// not registered or removed.
		mCasioVirtualServerService = mGattClientService.getCasioVirtualServerService();
		mCasioCurrentTimeService =  mGattClientService.getCasioCurrentTimeService();
		mCasioWatchFeaturesService =  mGattClientService.getCasioWatchFeaturesService();
	    mCasioImmediateAlertService =  mGattClientService.getCasioImmediateAlertService();

		if(null != mCasioVirtualServerService) {
			mCasioVirtualServerService.addListener(mCasioVirtualServerServiceListener);
		}
		if(null != mCasioCurrentTimeService) {
			mCasioCurrentTimeService.addListener(mCasioCurrentTimeServiceListener);
		}
		if(null != mCasioWatchFeaturesService) {
			mCasioWatchFeaturesService.addListener(mWatchFeatureServiceListener);
		}
		if(null != mCasioImmediateAlertService) {
		    mCasioImmediateAlertService.addListener(mCasioImmediateAlertServiceListener);
		}

		String tag = BleConfiguration.class.getSimpleName();
        // A partial wake lock keeps the CPU running while the watch is configured. The timeout
        // given to acquire releases it after 60 s even if no result is ever reported.
        PowerManager pm = (PowerManager) mGattClientService.getSystemService(Context.POWER_SERVICE);
		synchronized(mWakeLockLock) {
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
			mWakeLock.acquire(WAKE_LOCK_TIMEOUT);
		}
        CasioLibPrefs.setNameOfApplication(mGattClientService, null);

		return true;
	}

	/** この設定をキャンセルします */
    public void cancel() {
        // Uses the normal failure path, so the cause reported is whatever mFailureCause holds at
        // that moment. Once the run has closed, handleMessage ignores the message, and after the
        // looper quits it is not delivered at all.
        Log.w(Tag.BLUETOOTH, "BleConfiguration#cancel()");
        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
    }

    /** 設定の完了をチェックして、必要に応じて通知をします. */
	public boolean notifyOnFinishIfNeeded() {
        // Reached from handleMessage after MSG_FAILED sets mIsClosed, and from the serial-getter
        // callback in requestGetSerialAsync once the serial request ends.
        boolean notify = false;
        boolean success = false;
        // Failure takes precedence: once closed, the result is failure even if both completion
        // flags were already true, and the message passed is null.
        if(mIsClosed) {
            // 失敗による終了
            notify = true;
            success = false;
            mListener.onFinish(false, mFailureCause, mWfsBlefKindsOfConnection, null);
        }
        else if(mIsFinishedWriteSetting && mIsFinishedNotifiedSetting &&
                !mIsRequestingGetSerial) {
            // 成功による終了
            notify = true;
            // Success also waits for the serial request. Example: both flags true while
            // mIsRequestingGetSerial is true gives notify false, so nothing is reported yet and
            // the looper keeps running until the serial callback calls this again.
            success = true;
            mListener.onFinish(true, mFailureCause, mWfsBlefKindsOfConnection, mConnectedMessage);
        }
        if(notify) {
            // Quitting the looper ends the handler thread, and messages sent after this are not
            // delivered. The resident listeners are removed next, so later service events do not
            // reach this configuration.
            mHandler.getLooper().quit();
            if(null != mCasioVirtualServerService) {
                mCasioVirtualServerService.removeListener(mCasioVirtualServerServiceListener);
            }
            if(null != mCasioCurrentTimeService) {
                mCasioCurrentTimeService.removeListener(mCasioCurrentTimeServiceListener);
            }
            if(null != mCasioWatchFeaturesService) {
                mCasioWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
            }
            if(null != mCasioImmediateAlertService) {
                mCasioImmediateAlertService.removeListener(mCasioImmediateAlertServiceListener);
            }
            // isHeld is checked because the 60 s acquire timeout may already have released the
            // lock by the time the run ends.
            synchronized(mWakeLockLock) {
                if(mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            }
        }
        Log.d(Tag.BLUETOOTH, "configuration - isClosed="+mIsClosed
                +", WriteSetting="+mIsFinishedWriteSetting
                +", NotifiedSetting="+mIsFinishedNotifiedSetting
                +", RequestingGetSerial="+mIsRequestingGetSerial);
        // true only when this call reported success. A call that reports nothing, or reports
        // failure, returns false.
        return success;
	}

	/** 対応しているPrimary Serviceがあるかチェックします. */
	private void checkPrimaryServices() {
		// The handler subclass supplies the list of required services. An empty array passes
		// straight on to MSG_START_CONFIGURATION.
		BleConstants.GattUuid[] uuids = mHandler.getPrimaryServiceUuids();
		for(BleConstants.GattUuid uuid : uuids) {
			// The first missing service stops the scan. The cause becomes NOT_FOUND_SERVICE and
			// the run fails without checking the rest.
			if(!mGattClientService.hasService(uuid)) {
			    Log.w(Tag.BLUETOOTH, "config is failed. not found service:"+uuid.getUuid());
				mFailureCause = FailureCause.NOT_FOUND_SERVICE;
	            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
	            return;
			}
		}
        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_START_CONFIGURATION);
	}

	public WatchInfo getWatchInfo() {
		// Not cached: each call asks GattClientService again for this device, so callers see its
		// current record, including anything saved since.
		return mGattClientService.getWatchInfo(mDevice);
	}

	public void deleteWatchInfo() {
		// Deletes whatever record getWatchInfo() currently returns for this device.
		mGattClientService.deleteWatchInfo(getWatchInfo());
	}

	public void setWfsBlefKindsOfConnection(int wfsDblefValue) {
	    // The -1 sentinel marks the first call. Only then is GattClientService notified with the
	    // current UTC time and the new-connection flag; later calls just overwrite the value that
	    // onFinish will report.
	    boolean isFirstSet = (mWfsBlefKindsOfConnection == -1); // 初回設定
	    mWfsBlefKindsOfConnection = wfsDblefValue;
        // The current UTC time from TimeCorrectInfo is logged and also handed to the notification
        // below.
        Calendar currentTime = TimeCorrectInfo.getInstance().currentCalendarUTC();
        Log.d(Tag.BLUETOOTH, "call notifyOnFixedKindsOfConnection()"+
                " time="+CasioLibUtil.toString(currentTime)+
                ", kindOfConnection="+mWfsBlefKindsOfConnection+
                ", isNewConnect="+mIsNewConnect+
                ", firstSet="+isFirstSet);
        if(isFirstSet) {
            mGattClientService.notifyOnFixedKindsOfConnection(mDevice,
                    currentTime, mWfsBlefKindsOfConnection, mIsNewConnect);
        }
    }

    public void updateCwfsSBLE(byte[] value) {
        // Edits the caller's array in place. A null array is ignored, and a null device type
        // leaves every byte as it was.
        if(value == null) {
            return;
        }
        // The copy is used only so that the log can show the bytes before and after the edits.
        byte[] beforeValue = Arrays.copyOf(value, value.length);
        if(mDeviceType != null) {
            // Connection-interval bytes are only changed for device types that do not read the
            // interval back from the watch.
            if(!mDeviceType.isUseReadConnectionInterval()) {
                // Short-interval types get the short interval. Otherwise high performance mode is
                // switched off unless the type enables it and the value already has it on.
                // Example: a type that enables the mode and a value with the flag set are left
                // unchanged; the same value on a type without the mode has the flag cleared.
                if(mDeviceType.isUseShortConnectionInterval()) {
                    RemoteCasioWatchFeaturesService.setBLEShortConnectionInterval(value);
                } else if(!mDeviceType.isEnableHighPerformanceMode()
                        || !RemoteCasioWatchFeaturesService.isBLEHighPerformanceMode(value)) {
                    RemoteCasioWatchFeaturesService.setBLEHighPerformanceMode(value, false);
                }
            }
            // For part-time-link types, the auto-reconnect hour and minute are replaced only when
            // RemoteCasioWatchFeaturesService finds them invalid for this type.
            if(mDeviceType.isPartTimeLink()){
                RemoteCasioWatchFeaturesService.replaceBLEAutoReconnectHourIfInvalid(value, mDeviceType);
                RemoteCasioWatchFeaturesService.replaceBLEAutoReconnectMinuteIfInvalid(value, mDeviceType);
            }
            // Device types with type-specific Setting for BLE bytes get them applied last, after
            // the interval and reconnect edits above.
            if(mDeviceType.isUseSpecificateSettingForBLEValue()) {
                RemoteCasioWatchFeaturesService.setBLESpecificateValue(value, mDeviceType);
            }
        }
        Log.d(Tag.BLUETOOTH, "updateCwfsSBLE before value:"+CasioLibUtil.toHaxString(beforeValue));
        Log.d(Tag.BLUETOOTH, "updateCwfsSBLE after  value:"+CasioLibUtil.toHaxString(value));
    }

    public void updateCwfsSTWConnectionParameter(byte[] value) {
        // A null array is ignored. Arrays shorter than 10 bytes pass through unchanged, and longer
        // ones keep every byte from index 10 on.
        if(value == null) {
            return;
        }
        byte[] beforeValue = Arrays.copyOf(value, value.length);
        // The first ten bytes are replaced by this fixed pattern, whatever the watch reported for
        // them.
        if(value.length >= 10) {
            value[0] = (byte) 0x10;
            value[1] = 0x00;
            value[2] = (byte) 0x20;
            value[3] = 0x03;
            value[4] = (byte) 0x30;
            value[5] = 0x03;
            value[6] = 0x00;
            value[7] = 0x00;
            value[8] = (byte) 0x58;
            value[9] = 0x02;
        }
        Log.d(Tag.BLUETOOTH, "updateCwfsSTWConnectionParameter before value:"+CasioLibUtil.toHaxString(beforeValue));
        Log.d(Tag.BLUETOOTH, "updateCwfsSTWConnectionParameter after  value:"+CasioLibUtil.toHaxString(value));
    }


    public boolean checkAndUpdateCwfsDf(byte[] value) {
        // Values shorter than 17 bytes return false and the array is not touched.
        if(value == null || value.length < 17) {
            Log.d(Tag.BLUETOOTH, "checkAndUpdateCwfsDf invalid value:"+ Arrays.toString(value));
            return false;
        }
	    byte[] beforeValue = Arrays.copyOf(value, value.length);

	    // The city list comes from the DST info of the library's air data, and is the same list
	    // checkAndUpdateCwfsSBasic searches.
	    List<CityInfo> cityInfoList = CasioLib.getInstance().getAirData().getDstInfo().getCityInfoList();

		CityInfo notMatchExtraCityInfo = null;
		// When the DST Flag's city code reads APP, the summer-time flag of either the saved extra
		// city or the UTC city is also rewritten below.
		boolean isUtcFlag =
		        "APP".equals(RemoteCasioWatchFeaturesService.getDstFlagCityCode(value));

		// The extra city saved for this watch, compared with CityInfo.toString() rather than by
		// city number.
		String savedExtraCityString = getWatchInfo().getWTExtraCity();
        // Every non-extra city gets its current summer-time state written at its own slot. Extra
        // cities are only examined when the APP code is present; the loop does not break, so the
        // last extra city whose string matches the saved one is kept.
        for (CityInfo cityInfo : cityInfoList) {
            if (!cityInfo.isExtra(mDeviceType)) {
                RemoteCasioWatchFeaturesService.setDstFlagSummerTime(value,
                        cityInfo.getCityNoOnDstFlag(mDeviceType),
                        cityInfo.isSummerTime(mDeviceType));
            }
            else {
                if(isUtcFlag) {
                	if (cityInfo.toString().equals(savedExtraCityString)) {
                		notMatchExtraCityInfo = cityInfo;
                	}
                }
            }
        }
        // The UTC city is the default choice. The saved extra city replaces it only when its time
        // zone equals the one stored in the DST Flag. Example: the flag holds zone A and the saved
        // extra city is in zone B, so the UTC city's summer-time state is written instead.
        if (isUtcFlag) {
        	CityInfo utcCityInfo = CasioLib.getInstance().getAirData().getDstInfo().getUtcCityInfo();
        	if (notMatchExtraCityInfo != null) {
        		// TZが同じ場合のみDFへ設定
        		if (RemoteCasioWatchFeaturesService.getDstFlagTimeZone(value) == RemoteCasioWatchFeaturesService.getTimeZone(notMatchExtraCityInfo.getTimeZoneString(mDeviceType))) {
        			utcCityInfo = notMatchExtraCityInfo;
        		}
        	}
        	RemoteCasioWatchFeaturesService.setDstFlagSummerTime(value, utcCityInfo.getCityNoOnDstFlag(mDeviceType), utcCityInfo.isSummerTime(mDeviceType));
        }

        Log.d(Tag.BLUETOOTH, "checkAndUpdateCwfsDf before value:"+Arrays.toString(beforeValue));
        Log.d(Tag.BLUETOOTH, "checkAndUpdateCwfsDf after  value:"+Arrays.toString(value));
        // true when any byte differs from the copy taken on entry, which lets the caller decide
        // whether the flag needs writing back.
        return !Arrays.equals(value, beforeValue);
    }

    public boolean checkAndUpdateCwfsSBasic(byte[] value) {
        // A null array returns false and nothing changes.
        if(value == null) {
            Log.d(Tag.BLUETOOTH, "checkAndUpdateCwfsSBasic invalid value:null");
            return false;
        }
        byte[] beforeValue = Arrays.copyOf(value, value.length);

        CityInfo numberPreferredCity = null;
        final List<CityInfo> cityInfoList = CasioLib.getInstance().getAirData().getDstInfo().getCityInfoList();
        // Second-city code read from the Setting for Basic bytes; the loop keeps the first city in
        // the list with the same number.
        final int cityNo = RemoteCasioWatchFeaturesService.getBasic2ndCityCode(value);

        for (CityInfo cityInfo : cityInfoList) {
            int cityInfoCityNo = cityInfo.getCityNo();
            if(cityInfoCityNo == cityNo){
                numberPreferredCity = cityInfo;
                break;
            }
        }

        if(null != numberPreferredCity){
            // Summer time writes an offset of 4 and standard time 0, together with the city's time
            // zone. With no matching city the bytes stay as they were and the method returns
            // false.
            final int dstOffset = numberPreferredCity.isSummerTime(mDeviceType)? 4 : 0;
            final String TimeZoneStr = numberPreferredCity.getTimeZoneString(mDeviceType);
            final int TimeZone = RemoteCasioWatchFeaturesService.getTimeZone(TimeZoneStr);

            RemoteCasioWatchFeaturesService.setBasic2ndCityDstOffset(value, dstOffset);
            RemoteCasioWatchFeaturesService.setBasic2ndCityTimeZone(value, TimeZone);
        }

        Log.d(Tag.BLUETOOTH, "checkAndUpdateCwfsSBasic before value:"+Arrays.toString(beforeValue));
        Log.d(Tag.BLUETOOTH, "checkAndUpdateCwfsSBasic after  value:"+Arrays.toString(value));
        return !Arrays.equals(value, beforeValue);
    }

	/** GAP Service'sの Devce Nameを読み込みます */
	public void requestReadGapsDn() {
		// Reads the standard GAP device name. On success the name goes to the handler as the
		// message object; this read uses the 10 s short timeout.
		Log.d(Tag.BLUETOOTH, "configuration - requestReadGapsDn()");
        final RemoteGAPService service = mGattClientService.getGAPService();
		// A watch without GAP Service skips this step instead of failing, and the handler receives
		// a null name.
		if(null == service) {
	        Log.d(Tag.BLUETOOTH, "not found GAP Service.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_GAPS_DN);
			return;
		}
		service.addListener(new RemoteGAPService.IRemoteGATServiceListener() {
			@Override
            public void onReadDeviceName(int status, String deviceName) {
			    Log.d(Tag.BLUETOOTH, "onReadDeviceName value="+deviceName);
	            // The one-shot listener removes itself before anything else, so a later
	            // device-name read does not reach it again.
	            service.removeListener(this);
	            mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
	            if(status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_GAPS_DN, deviceName);
                    mHandler.sendMessage(msg);
		        } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestReadGapsDn()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
		        }
			}
		});
		service.readDeviceName();
		// The timeout is posted only if the finish message is not already queued, which covers a
		// result delivered before readDeviceName returns. The callback's
		// removeMessages(MSG_FAILED) cancels this timeout, and also any other pending MSG_FAILED.
		if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_GAPS_DN)) {
			mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME_SHORT);
		}
	}

    /** Immediate Alert Service's Alert Level にDiscover要求の値を書き込みます */
	public void requestWriteIasAl() {
	    // No listener and no timeout here: the finish message is sent right after the write is
	    // issued, so this step completes even if the write itself fails.
	    Log.d(Tag.BLUETOOTH, "configuration - requestWriteIasAl()");
	    final RemoteImmediateAlertService service =
	            mGattClientService.getImmediateAlertService();
	    if(null == service) {
	        Log.d(Tag.BLUETOOTH, "not found Immediate Alert Service.");
	        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_IAS_AL);
	        return;
	    }
        service.writeAlertLevel(IAS_AL_REQUEST_DISCOVER);
        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_IAS_AL);
	}

    /** Casio WFS Service'sの Setting for BLE を読みます. */
	public void requestReadCwfsSBLE() {
        // Reads Setting for BLE, so the handler can adjust it with updateCwfsSBLE before writing
        // it back.
        Log.d(Tag.BLUETOOTH, "configuration - requestReadCwfsSBLE()");
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBLE);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForBLE(int status, byte[] value, boolean needRetryReconnect) {
                Log.d(Tag.BLUETOOTH, "onReadSettingForBLE value="+Arrays.toString(value));
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    // The handler gets a copy, so editing it in place with updateCwfsSBLE does not
                    // change the array that the service passed in.
                    Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBLE, Arrays.copyOf(value, value.length));
                    mHandler.sendMessage(msg);
                } else {
                    // A failure that does not need a reconnect finishes the step with a null
                    // message object. Only a failure flagged for retry ends the run.
                    if(!needRetryReconnect) {
                        service.removeListener(this);
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBLE);
                    } else {
                        Log.w(Tag.BLUETOOTH, "config is failed. in requestReadCwfsSBLE()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            }
        });
        service.readCasioSettingForBLE();
        // Uses the 10 s short timeout.
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBLE)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME_SHORT);
        }
    }

    /** Casio WFS Service'sの Setting for BLE を書き込みます. */
    public void requestWriteCwfsSBLE(final byte[] value) {
        // No MSG_FAILED timeout is posted here. The listener object doubles as a bond-polling
        // task, and that polling fails the run when the wait runs out, unless the write result
        // arrives first and cancels it.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCwfsSBLE()");
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE);
            return;
        }
        // One object is both the write listener and the polling Runnable, so the write result can
        // cancel the polling by calling removeCallbacks on itself.
        WriteCwfsSBLEListener listener = new WriteCwfsSBLEListener(service, value);
        service.addListener(listener);
        service.writeCasioSettingForBLE(value);
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE)) {
            // Polling starts 300 ms later unless the finish message is already queued. Example:
            // the watch never answers and stays unbonded, so runs happen at 300, 600, 900 ms and
            // so on; createBond is tried on the fourth run, at 1.2 s, and the 31st run, about 9.3
            // s after the write, sends MSG_FAILED.
            mHandler.postDelayed(listener, 300);
        }
    }

    /** Link Loss Service'sの Alert Level を書き込みます. */
	public void requestWriteLlsAlertLevel() {
        // Unlike the descriptor writes below, any failed status ends the run, whatever
        // needRetryReconnect says. The alert level written comes from the stored preference.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteLlsAlertLevel()");
        final RemoteLinkLossService service =
                mGattClientService.getLinkLossService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found Link Loss Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_LLS_AL);
            return;
        }
        service.addListener(new RemoteLinkLossService.IRemoteLinkLossServiceListener() {
            @Override
            public void onWriteAlertLevel(int status, boolean needRetryReconnect) {
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_LLS_AL);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in onWriteAlertLevel()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.writeAlertLevel(CasioLibPrefs.getLinkLossAlertLevel(mGattClientService));
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_LLS_AL)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /** <span style="color:red;font-weight:bold">Casio Immediate Alert Service'sの
     * Alert Level の Client Characteristic Configuration Descriptor を書き込みます.</span><br/>
     * @param enable trueなら通知有効に、falseなら無効にする */
	public void requestWriteCiasAlCcc(boolean enable) {
        // Switches notification of the Casio Immediate Alert Service's Alert Level; the 20 s
        // timeout below is cancelled by the callback.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCiasAlCcc() enable="+enable);
        final RemoteCasioImmediateAlertService service =
                mGattClientService.getCasioImmediateAlertService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Find Me Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CIAS_AL_CCC);
            return;
        }
        service.addListener(new RemoteCasioImmediateAlertService.IRemoteCasioImmediateAlertServiceListener() {
            @Override
            public void onWriteAlertLevelCcc(int status, boolean needRetryReconnect) {
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                // Success, and also a failure without needRetryReconnect, sends the finish
                // message; only a failure flagged for retry sends MSG_FAILED.
                if(status == BluetoothGatt.GATT_SUCCESS || !needRetryReconnect) {
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CIAS_AL_CCC);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCwfsCdkc()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
            @Override
            public void onChangedAlertLevel(BleConstants.AlertLevel alertLevel) {
            }
        });
        service.writeEnabledAlertLevelNotification(enable);
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CIAS_AL_CCC)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Alert Notification Service's Alert Notification Control Pointの
     * Client Characteristic Configuration Descriptor を書き込みます.<br/>
     * 再接続の必要がない失敗の場合は、成功と同じメッセージを送ります.
     * @param enable trueなら通知有効に、falseなら無効にする
     */
    public void requestWriteCansAncpCcc(boolean enable) {
        // The one-shot listener is added before the descriptor write is issued, so a result
        // delivered at once is not missed.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCansAncpCcc() enable="+enable);
        final RemoteCasioAlertNotificationService service =
                mGattClientService.getCasioAlertNotificationService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Alert Notification Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CANS_ANCP_CCC);
            return;
        }
        service.addListener(new RemoteCasioAlertNotificationService.IRemoteCasioAlertNotificationServiceListener() {
            @Override
            public void onWriteAlertNotificationControlPointCcc(int status, boolean needRetryReconnect) {
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS || !needRetryReconnect) {
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CANS_ANCP_CCC);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCansAncpCcc()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.writeEnabledAlertNotificationControlPointIndication(enable);
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CANS_ANCP_CCC)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Phone Alert Status Service's Ringer Control Pointの
     * Client Characteristic Configuration Descriptor を書き込みます.<br/>
     * 再接続の必要がない失敗の場合は、成功と同じメッセージを送ります.
     * @param enable trueなら通知有効に、falseなら無効にする
     */
    public void requestWriteCpassRcpCcc(boolean enable) {
        // Same tolerance for failures that need no reconnect as the Alert Notification descriptor
        // write above. Ringer control commands that reach this one-shot listener are ignored.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCpassRcpCcc() enable="+enable);
        final RemoteCasioPhoneAlertStatusService service =
                mGattClientService.getCasioPhoneAlertStatusService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Phone Alert Status Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CPASS_RCP_CCC);
            return;
        }
        service.addListener(new RemoteCasioPhoneAlertStatusService.IRemoteCasioPhoneAlertStatusServiceListener() {
            @Override
            public void onWriteRingerControlPointCcc(int status, boolean needRetryReconnect) {
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS || !needRetryReconnect) {
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CPASS_RCP_CCC);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCpassRcpCcc()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
            @Override
            public void onChangedRingerControlPoint(byte cmd) {
            }
        });
        service.writeEnabledRingerControlPointNotification(enable);
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CPASS_RCP_CCC)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

	/**
	 * Casio WatchFeatures Service's Setting for Hand Setのインジケーションの
	 * Client Characteristic Configuration Desriptorを書き込みます.
	 */
    public void requestWriteCwfsSHSCcc(boolean enable) {
        // Setting for Hand Set indication, with the same rule that only a failure flagged for
        // retry ends the run.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCwfsSHSCcc() enable="+enable);
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SHS_CCC);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteWfsSettingForHandSetCcc(int status, boolean needRetryReconnect) {
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS || !needRetryReconnect) {
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SHS_CCC);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSHSCcc()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.writeEnabledCasioSettingForHandSetIndication(enable);
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SHS_CCC)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
	}

    /**
     * Casio WatchFeatures ServiceのSetting for BLEのインジケーションの
     * Client Characteristic Configuration Desriptorを書き込みます.
     * @param enable trueでnotifyをenableする
     */
    public void requestWriteCwfsSBleCcc(boolean enable) {
        // Unlike the Setting for BLE value write, this descriptor write has no bond polling and
        // uses the normal 20 s timeout.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCwfsSBleCcc() enable="+enable);
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE_CCC);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteWfsSettingForBLECcc(int status, boolean needRetryReconnect){
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS || !needRetryReconnect) {
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE_CCC);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBleCcc()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.writeEnabledCasioSettingForBLEIndication(enable);
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE_CCC)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * <span style="color:red;font-weight:bold">Casio Virtual Server's
     * A_NOT_W_REQ_NOT の Client Characteristic Configuration Descriptor を書き込みます.</span><br/>
     *
     * @param enable trueなら通知有効に、falseなら無効にする
     */
    public void requestWriteCvssANotWReqNotCcc(boolean enable) {
        // This one-shot listener runs beside the resident mCasioVirtualServerServiceListener. Its
        // other callbacks are empty, so notifications and feature writes during this step are
        // handled only by the resident listener.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCvssANotWReqNotCcc() enable="+enable);
        final RemoteCasioVirtualServerService service =
                mGattClientService.getCasioVirtualServerService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Virtual Server Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC);
            return;
        }
        service.addListener(new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {
			@Override
            public void onWriteCasioANotWReqNotCcc(int status, boolean needRetryReconnect) {
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS || !needRetryReconnect) {
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCvssANotWReqNotCcc()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
			@Override
            public void onWriteCasioVirtualServerFeature(int status) {
			}
			@Override
            public void onWriteCasioANotComSetNotCcc(int status, boolean enable) {
			}
            @Override
            public void onChangedCasioANotWReqNot(int status, byte title) {
            }
        });
        service.writeEnabledCasioANotWReqNotNotification(enable);
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }


    /**
     * <span style="color:red;font-weight:bold">Casio Virtual Server's
     * A_NOT_COM_SET_NOT の Client Characteristic Configuration Descriptor を書き込みます.</span><br/>
     *
     * @param enable trueなら通知有効に、falseなら無効にする
     */
    public void requestWriteCvssANotComSetNotCcc(boolean enable) {
        // Same pattern as requestWriteCvssANotWReqNotCcc, for the other Casio Virtual Server
        // notification descriptor, with its own finish message.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCvssANotComSetNotCcc() enable="+enable);
        final RemoteCasioVirtualServerService service =
                mGattClientService.getCasioVirtualServerService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Virtual Server Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC);
            return;
        }
        service.addListener(new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {
			@Override
            public void onWriteCasioANotComSetNotCcc(int status, boolean needRetryReconnect) {
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS || !needRetryReconnect) {
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCvssANotComSetNotCcc()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
			@Override
            public void onWriteCasioVirtualServerFeature(int status) {
			}
			@Override
            public void onWriteCasioANotWReqNotCcc(int status, boolean enable) {
			}
            @Override
            public void onChangedCasioANotWReqNot(int status, byte title) {
            }
        });
        service.writeEnabledCasioANotComSetNotNotification(enable);
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /** Casio WatchFeatures ServiceのSetting for ALMを読み込みます. */
    public void requestReadCwfsSALM() {
        // Any failed read ends the run. The value goes to the handler as the service passed it,
        // without the copy that most other reads make.
        Log.d(Tag.BLUETOOTH, "configuration - requestReadCwfsSALM()");
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SALM);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForALM(int status, byte[] value) {
                Log.d(Tag.BLUETOOTH, "onReadSettingForALM value="+value);
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SALM, value);
                    mHandler.sendMessage(msg);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestReadCwfsSALM()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.readCasioSettingForALM();
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SALM)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /** Casio WatchFeatures ServiceのBLE Features（BLEF）を読み込みます. */
    public void requestReadCwfsBLEF() {
        // Also forwarded without a copy. Any failed status ends the run.
        Log.d(Tag.BLUETOOTH, "configuration - requestReadCwfsBLEF()");
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_BLEF);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadBLEFeatures(int status, byte[] value) {
                Log.d(Tag.BLUETOOTH, "onReadBLEFeatures value="+Arrays.toString(value));
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_BLEF, value);
                    mHandler.sendMessage(msg);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestReadCwfsBLEF()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.readCasioBLEFeatures();
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_BLEF)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }


    /**
     * Casio WatchFeatures ServiceのDestination of Key Commander
     * （CDKC）を読み込みます.
     */
    public void requestReadCwfsCdkc() {
        // The destinations string goes to the handler. needRetryReconnect is ignored here, so
        // every failed read ends the run.
        Log.d(Tag.BLUETOOTH, "configuration - requestReadCwfsCdkc()");
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_CDKC);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadDestinationOfKeyCommander(int status, String destinations,
                    boolean needRetryReconnect) {
                Log.d(Tag.BLUETOOTH, "onReadDestinationOfKeyCommander value="+destinations);
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_CDKC, destinations);
                    mHandler.sendMessage(msg);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestReadCwfsCdkc()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.readCasioDestinationOfKeyCommander();
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_CDKC)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Casio WatchFeatures ServiceのDestination of Key Commander
     * （CDKC）を書き込みます.
     * @return サービスが見つからない場合はfalseを戻します.
     */
    public boolean requestWriteCwfsCdkc(String iconName) {
        // The return value only tells whether the write was issued; false means the service is
        // missing and the finish message was already sent. The write result still arrives as a
        // handler message.
        Log.d(Tag.BLUETOOTH, "configuration - requestWtiteCwfsCdkc()");
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_CDKC);
            return false;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteDestinationOfKeyCommander(int status,
                    boolean needRetryReconnect) {
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS || !needRetryReconnect) {
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_CDKC);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCwfsCdkc()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.writeCasioDestinationOfKeyCommander(iconName, false);
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_CDKC)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
        return true;
    }

    /**
     * Casio WatchFeatures ServiceのDestination of Key Commander
     * （CDKC）の
     * Client Characteristic Configuration Descriptor を書き込みます.<br/>
     * @param enable trueなら通知有効に、falseなら無効にする
     */
	public void requestWriteCwfsCdkcCcc(boolean enable) {
        // Same failure rule as the other descriptor writes: only a failure flagged for retry ends
        // the run.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCwfsCdkcCcc() enable="+enable);
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_CDKC_CCC);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteDestinationOfKeyCommanderCcc(int status, boolean needRetryReconnect) {
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS || !needRetryReconnect) {
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_CDKC_CCC);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCwfsCdkcCcc()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.writeEnabledCasioDestinationOfKeyCommanderIndication(enable);
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_CDKC_CCC)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Casio WatchFeatures ServiceのWatch Nameを読み込みます.
     */
    public void requestReadCwfsWn() {
        // The watch name goes to the handler as the message object, and any failed read ends the
        // run.
        Log.d(Tag.BLUETOOTH, "configuration - requestReadCwfsWn()");
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_WN);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadWatchName(int status, String watchName) {
                Log.d(Tag.BLUETOOTH, "onReadWatchName value="+watchName);
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_WN, watchName);
                    mHandler.sendMessage(msg);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestReadCwfsWn()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.readCasioWatchName();
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_WN)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Casio WatchFeatures ServiceのWatch Nameを書き込みます.
     * @param watchName 書き込むWatchName
     */
    public void requestWriteCwfsWn(String watchName) {
        // Any failed status ends the run; there is no retry flag for this write.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCwfsWn() name="+watchName);
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_WN);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteWatchName(int status) {
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_WN);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCwfsWn()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.writeCasioWatchName(watchName);
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_WN)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Casio WatchFeatures ServiceのApp Informationを読み込みます.<br/>
     * 一致しているかどうかを通知します.
     */
    public void requestReadCwfsAi() {
        // The match result goes into the message as a Boolean. A failed read ends the run rather
        // than being reported as a mismatch.
        Log.d(Tag.BLUETOOTH, "configuration - requestReadCwfsAi()");
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_AI);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadAppInformation(int status, boolean isMatching) {
                Log.d(Tag.BLUETOOTH, "onReadAppInformation match="+isMatching);
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_AI, isMatching);
                    mHandler.sendMessage(msg);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestReadCwfsAi()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.readCasioAppInformation();
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_AI)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Casio WatchFeatures ServiceのApp Informationを書き込みます.
     */
    public void requestWriteCwfsAi() {
        // Writes App Information with no argument, so the value comes from
        // RemoteCasioWatchFeaturesService itself; any failure ends the run.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCwfsAi()");
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_AI);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteAppInformation(int status) {
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_AI);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCwfsAi()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.writeCasioAppInformation();
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_AI)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Tx Power ServiceのTx Power Levelを読み込みます.
     */
    public void requestReadTpsTpl() {
        // Only the status matters here; no power level is forwarded to the handler.
        Log.d(Tag.BLUETOOTH, "configuration - requestReadTpsTpl()");
        final RemoteTxPowerService service =
                mGattClientService.getTxPowerService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found TxPower Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_TPS_TPL);
            return;
        }
        service.addListener(new RemoteTxPowerService.IRemoteTxPowerServiceListener() {
            @Override
            public void onReadTxPowerLevel(int status) {
                Log.d(Tag.BLUETOOTH, "onReadTxPowerLevel status="+status);
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_TPS_TPL);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestReadTpsTpl()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.readTxPowerLevel();
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_TPS_TPL)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /** Casio WatchFeatures Service's DST Flag を読み込みます. */
    public void requestReadCwfsDf() {
        // A copy is forwarded, so editing it with checkAndUpdateCwfsDf leaves the array the
        // service passed unchanged.
        Log.d(Tag.BLUETOOTH, "configuration - requestReadCwfsDf()");
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DF);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadDstFlag(int status, byte[] value) {
                Log.d(Tag.BLUETOOTH, "onReadDstFlag value="+Arrays.toString(value));
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DF, Arrays.copyOf(value, value.length));
                    mHandler.sendMessage(msg);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestReadCwfsDf()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.readCasioDstFlag();
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DF)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /** Casio WatchFeatures Service's DST Flag を書き込みます. */
    public void requestWriteCwfsDf(byte[] value) {
        // Writes the given bytes as they are; any failed status ends the run.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCwfsDf()");
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_DF);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteDstFlag(int status) {
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_DF);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCwfsDf()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.writeCasioDstFlag(value);
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_DF)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

	/** Casio WatchFeatures ServiceのSetting for Basicを読み込みます. */
    public void requestReadCwfsSBasic(final boolean forceSuccess) {
        // Reads Setting for Basic; a successful read forwards a copy of the bytes.
        Log.d(Tag.BLUETOOTH, "configuration - requestReadCwfsSBasic()");
	    final RemoteCasioWatchFeaturesService service =
	            mGattClientService.getCasioWatchFeaturesService();
	    if(null == service) {
	        Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
	        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBASIC);
	        return;
	    }
	    service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
        @Override
        public void onReadSettingForBasic(int status, byte[] value) {
            Log.d(Tag.BLUETOOTH, "onReadSettingForBasic value="+Arrays.toString(value));
            service.removeListener(this);
            mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
            if(status == BluetoothGatt.GATT_SUCCESS) {
                Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBASIC, Arrays.copyOf(value, value.length));
                mHandler.sendMessage(msg);
            } else {
                Log.w(Tag.BLUETOOTH, "config is failed. in requestReadCwfsSBasic()");
                // With forceSuccess, a failed read still finishes the step with a null message
                // object instead of ending the run.
                if (!forceSuccess) {
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                } else {
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBASIC);
                }

            }
        }
    });
    service.readCasioSettingForBasic();
    if (!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SBASIC)){
        mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
    }
}

    /** Casio WatchFeatures ServiceのSetting for Basicを書き込みます. */
	public void requestWriteCwfsSBasic(byte[] value) {
        // Writes the given bytes as they are; any failed status ends the run.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCwfsSBasic()");
		final RemoteCasioWatchFeaturesService service = 
		        mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBASIC);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteSettingForBasic(int status) {
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBASIC);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBasic()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.writeCasioSettingForBasic(value);
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBASIC)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
	}

    /** <span style="color:red;font-weight:bold">Casio Virtual Server Serviceの
     * Casio Virtual Server FeatureをWriteします</span>. */
    public void requestWriteCvssCvsf() {
        // The resident listener registered in init also handles onWriteCasioVirtualServerFeature
        // and sends MSG_FINISH_WRITE_CWFS_VSF or MSG_FAILED, while this one-shot listener sends
        // MSG_FINISH_WRITE_CVSS_CVSF.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCvssCvsf()");
        final RemoteCasioVirtualServerService service =
                mGattClientService.getCasioVirtualServerService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Virtual Server Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_CVSF);
            return;
        }
        service.addListener(new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {
            @Override
            public void onWriteCasioVirtualServerFeature(int status) {
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_CVSF);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCvssCvsf()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
            @Override
            public void onWriteCasioANotWReqNotCcc(int status, boolean enable) {
            }
            @Override
            public void onWriteCasioANotComSetNotCcc(int status, boolean enable) {
            }
            @Override
            public void onChangedCasioANotWReqNot(int status, byte title) {
            }
        });
        service.writeCasioVirtualServerFeature();
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CVSS_CVSF)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /** <span style="color:red;font-weight:bold">Casio Current Time ServiceのLocal Time Information
     * をWriteします</span>.
     **/
    public void requestWriteCctsLti() {
        // The Current Time callback of this one-shot listener is left empty; only the Local Time
        // Information result counts for this step.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCctsLti()");
        final RemoteCasioCurrentTimeService service =
                mGattClientService.getCasioCurrentTimeService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CCTS_LTI);
            return;
        }
        service.addListener(new RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener() {
			@Override
			public void onWriteCurrentTime(int status, boolean needRetryReconnect) {
			}
			@Override
			public void onWriteLocalTimeInformation(int status) {
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CCTS_LTI);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCctsLti()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
			}
        });
        service.writeLocalTimeInformation();
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CCTS_LTI)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * <span style="color:red;font-weight:bold">Casio Current Time Service's
     * Current Time を書き込みます.</span><br/>
     * 完了の通知は常駐のリスナーから行います.
     */
    public void requestWriteCctsCt() {
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCctsCt()");
        final RemoteCasioCurrentTimeService service =
                mGattClientService.getCasioCurrentTimeService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING);
            return;
        }
        // The write is issued through BleConfigurationServer, not through the remote service. If
        // either the remote service or the server is missing, the notified setting is treated as
        // finished.
        final BleConfigurationServer server = mGattClientService.getBleConfigurationServer();
        if(null == server) {
            Log.d(Tag.BLUETOOTH, "not found BleConfigurationServer.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING);
            return;
        }
        // This one-shot listener only cancels the timeout and logs a failure. The finish or
        // failure message comes from mCasioCurrentTimeServiceListener, which was registered in
        // init.
        service.addListener(new RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener() {
            @Override
            public void onWriteCurrentTime(int status, boolean hasCcc) {
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status != BluetoothGatt.GATT_SUCCESS) {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBasic()");
                }
            }
            @Override
            public void onWriteLocalTimeInformation(int status) {
            }
        });
        server.requestWriteCctsCt();
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * <span style="color:red;font-weight:bold">Casio Current Time Service's
     * Current Time を応答を待たずにWriteします</span>.
     */
    public void requestWriteCctsCtNoWaitResponse() {
        // Like requestWriteCctsCt, but a missing reply counts as success after one second instead
        // of as a timeout.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCctsCtNoWaitResponse()");
        final RemoteCasioCurrentTimeService service =
                mGattClientService.getCasioCurrentTimeService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING);
            return;
        }
        final BleConfigurationServer server = mGattClientService.getBleConfigurationServer();
        if(null == server) {
            Log.d(Tag.BLUETOOTH, "not found BleConfigurationServer.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING);
            return;
        }
        // The task is both a listener and a delayed Runnable. A real write result cancels the
        // Runnable and leaves completion to the resident listener; no result within one second
        // makes the Runnable report a successful write.
        WriteCctsCtNoWaitResponseCallbackTask task = new WriteCctsCtNoWaitResponseCallbackTask() {
            @Override
            public void run() {
                // Removes itself first, so a result that arrives after the fallback is not handled
                // by this task as well.
                service.removeListener(this);

                // Characteristic書き込みの待ちを解除する
                BluetoothGattWrapper btGatt = mGattClientService.getBluetoothGatt();
                // The wait for the unanswered write is released before completion is reported, and
                // only when a GATT wrapper exists.
                if (btGatt != null) {
                    btGatt.openWaitingOfType(BluetoothGattWrapper.WaitingType.WRITE_CHARACTERISTIC);
                }

                // Calls the resident listener directly, which sends MSG_FINISH_NOTIFIED_SETTING
                // exactly as a real successful write would.
                mCasioCurrentTimeServiceListener.onWriteCurrentTime(BluetoothGatt.GATT_SUCCESS,
                        true);
            }
            @Override
            public void onWriteCurrentTime(int status, boolean hasCcc) {
                service.removeListener(this);
                // A real result arrived in time: the pending fallback is cancelled and the
                // resident listener handles completion.
                mHandler.removeCallbacks(this);
            }
            @Override
            public void onWriteLocalTimeInformation(int status) {
            }
        };
        service.addListener(task);
        server.requestWriteCctsCt();
        // No MSG_FAILED timeout is posted for this write; the one-second fallback takes its place.
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_NOTIFIED_SETTING)) {
            // 応答がない場合は1秒後に完了扱いにする
            mHandler.postDelayed(task, 1000);
        }
    }

    /**
     * Casio WatchFeatures ServiceのDST/Watch Stateを読み込みます.
     */
    public void requestReadCwfsDstWatchState() {
        // A copy of the DST/Watch State bytes is forwarded; any failed read ends the run.
        Log.d(Tag.BLUETOOTH, "configuration - requestReadCwfsDstWatchState()");
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DWS);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadDstWatchState(int status, byte[] value) {
                Log.d(Tag.BLUETOOTH, "onReadDstWatchState value="+Arrays.toString(value));
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DWS, Arrays.copyOf(value, value.length));
                    mHandler.sendMessage(msg);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestReadCwfsDstWatchState()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.readCasioDstWatchState();
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_DWS)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /** Casio WatchFeatures ServiceのDST/Watch Stateを書き込みます. */
    public void requestWriteCwfsDstWatchStateValues(DstWatchStateValuesCreator.DstWatchStateValues values) {
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCwfsDstWatchStateValues()");
        // Unlike the other requests, a null argument ends the run at once instead of skipping the
        // step.
        if (values == null) {
            Log.w(Tag.BLUETOOTH, "DstWatchStateValues is null.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
            return;
        }
        // When the home-time DST state is not automatic, the configuration server's Current Time
        // DST setting is set from the values, if a server exists.
        if (!values.isDstStateHTAuto()) {
            BleConfigurationServer server = mGattClientService.getBleConfigurationServer();
            if (server != null) {
                server.setCurrentTimeDst(values.isDstStateHTDstOn());
            }
        }

        // This listener is handed to the values object and not registered with a service, so it
        // has nothing to remove; it only cancels the timeout and reports.
        DstWatchStateValuesCreator.IOnWriteDstWatchStateValuesListener listener =
                new DstWatchStateValuesCreator.IOnWriteDstWatchStateValuesListener() {
            @Override
            public void onWriteDstWatchStateValues(int status) {
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_DWSV);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCwfsDstWatchStateValues()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        };
        values.requestWriteWfs(mGattClientService, listener);
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_DWSV)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /** Casio WatchFeatures ServiceのVersion Informationを読み込みます. */
    public void requestReadCwfsVersionInformation() {
        // Reads Version Information; a successful read forwards a copy of the bytes.
        Log.d(Tag.BLUETOOTH, "configuration - requestReadCwfsVersionInformation()");
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_VI);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadVersionInformation(int status, byte[] value) {
                Log.d(Tag.BLUETOOTH, "onReadVersionInformation value="+Arrays.toString(value));
                    service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    // 取得した値をWatchInfoにもキャッシュしておく
                    getWatchInfo().setRemoteValueCache(mGattClientService.getRemoteValueCache());
                    Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_VI, Arrays.copyOf(value, value.length));
                    mHandler.sendMessage(msg);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestReadCwfsVersionInformation()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.readCasioVersionInformation();
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_VI)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /** Casio WatchFeatures ServiceのVersion Informationのうち、DSTバージョンを書き込みます. */
    public void requestWriteCwfsVersionInformation(int major) {
        // Builds a one-byte array holding only the DST version and passes it to the byte[]
        // overload below.
        byte[] r = new byte[1];
        RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.setVersion(r, major);
        requestWriteCwfsVersionInformation(r);
    }

    /** Casio WatchFeatures ServiceのVersion Informationを書き込みます. */
    public void requestWriteCwfsVersionInformation(byte[] value) {
        // Writes the given Version Information bytes; on success the cache is copied into
        // WatchInfo before the finish message, as after the read.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCwfsVersionInformation() value="+Arrays.toString(value));
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if (null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_VI);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteVersionInformation(int status) {
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    // 書き込んだ値をWatchInfoにもキャッシュしておく
                    getWatchInfo().setRemoteValueCache(mGattClientService.getRemoteValueCache());
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_VI);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCwfsVersionInformation()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.writeCasioVersionInformation(value);
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_VI)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Casio WatchFeatures ServiceのAll Featuresの Client Characteristic Configuration Descriptor を書き込みます.<br/>
     * @param enable trueなら通知有効に、falseなら無効にする
     */
    public void requestWriteCwfsAfCcc(boolean enable) {
        // This callback carries no needRetryReconnect flag, so any failed status ends the run.
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCwfsAfCcc() enable="+enable);
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_AF_CCC);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteAllFeaturesCcc(int status) {
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_AF_CCC);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCwfsAfCcc()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.writeEnabledAllFeaturesNotification(enable);
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_AF_CCC)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Casio WatchFeatures ServiceのLocation Indicatorを読み込みます.
     */
    public void requestReadCwfsLi() {
        // Reads Location Indicator; the command value is sent as the message object.
        Log.d(Tag.BLUETOOTH, "configuration - requestReadCwfsLi()");
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_LI);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadLocationIndicator(int status, int command) {
                Log.d(Tag.BLUETOOTH, "onReadDstFlag command="+command);
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    // The command is boxed into an Integer message object.
                    Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_LI, command);
                    mHandler.sendMessage(msg);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestReadCwfsLi()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.readCasioLocationIndicator();
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_LI)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

	/**
	 * DSTデータリストを取得します.
	 * @param includeSelections DSTセレクションデータを含めるとき true
	 */
    private List<byte[]> getDstData(boolean includeSelections) {
        // Rule entries are added one per item. Selection entries are packed greedily, in order,
        // into chunks of at most 20 bytes, and the chunks follow the rules. Example: selections of
        // 8, 8 and 8 bytes give one 16-byte chunk and then one 8-byte chunk, because 16 + 8 = 24
        // exceeds 20.
        final List<byte[]> dstDataList = new ArrayList<byte[]>();
        DstRules dstRules = CasioLib.getInstance().getAirData().getDstInfo().getDstRules();
        DstSelections dstSelections;
        int dstRulesSize = dstRules.getSize();
        int dstSelectionsSize;

        // DSTルールデータを追加
        for (int i=0; i<dstRulesSize; i++) {
            byte[] data = dstRules.getData(i);
            dstDataList.add(data);
        }

        // DSTセレクションデータを20バイト以内にまとめて追加
        if (includeSelections) {
            byte[] one = new byte[0];
            dstSelections = CasioLib.getInstance().getAirData().getDstInfo().getDstSelections();
            dstSelectionsSize = dstSelections.getSize();
            for (int i=0; i<dstSelectionsSize; i++) {
                byte[] two = dstSelections.getData(i);
                // A selection that fits is appended by growing a copy of the current chunk; one
                // that does not fit closes the chunk and starts the next.
                if (one.length + two.length <= 20) {
                    int preLength = one.length;
                    one = Arrays.copyOf(one, one.length + two.length);
                    System.arraycopy(two, 0, one, preLength, two.length);
                } else {
                    dstDataList.add(one);
                    one = two;
                }

                // The last chunk is flushed on the final pass. With no selections the loop never
                // runs and only the rules are returned.
                if (i == dstSelectionsSize-1) {
                    if (one.length > 0) {
                        dstDataList.add(one);
                    }
                }
            }
        }

        return dstDataList;
    }

    /** DSTデータをGATTサーバーから送信します. */
    public void requestSendDstData(boolean isRequestedDstSelection) {
        Log.d(Tag.BLUETOOTH, "configuration - requestSendDstData() hasDstSelectionData="+isRequestedDstSelection);
        // Sent from the phone's own GATT server, and a missing server or Watch Features Service
        // skips the step. No timeout is posted, so completion depends on the convoy callback.
        GattServerService localServer = mGattClientService.getGattServerService();
		if (localServer == null) {
			Log.d(Tag.BLUETOOTH, "not found GattServerService.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_SEND_DST_DATA);
			return;
		}

		WatchFeaturesService watchFeaturesService = localServer.getWatchFeaturesService();
		if (watchFeaturesService == null) {
			Log.d(Tag.BLUETOOTH, "not found Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_SEND_DST_DATA);
			return;
		}

		final List<byte[]> dstDataList = getDstData(isRequestedDstSelection);

		watchFeaturesService.sendConvoyData((byte)0x02, dstDataList, new WatchFeaturesService.ISendConvoyDataListener() {
			@Override
			public void onSendConvoyData(boolean success) {
			    // The convoy callback decides the step: success finishes it, anything else ends
			    // the run.
			    if(success) {
			        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_SEND_DST_DATA);
			    } else {
			        Log.w(Tag.BLUETOOTH, "config is failed. in requestSendDstData()");
			        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
			    }
			}
		});
	}

	/** DSTデータを接続中のデバイスに書き込みます. */
	public void requestWriteDstData(boolean isRequestedDstSelection) {
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteDstData() hasDstSelectionData="+isRequestedDstSelection);
        // Writes the same list to the watch's remote service instead of sending it from the local
        // server. No timeout is posted here either.
        RemoteCasioWatchFeaturesService casioWFS = mGattClientService.getCasioWatchFeaturesService();
        if (casioWFS == null) {
            Log.d(Tag.BLUETOOTH, "not found Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_DST_DATA);
            return;
        }

        final List<byte[]> dstDataList = getDstData(isRequestedDstSelection);

        RemoteCasioWatchFeaturesService.IWriteConvoyDataListener listener =
                new RemoteCasioWatchFeaturesService.IWriteConvoyDataListener() {
            @Override
            public void onWriteConvoyData(boolean success) {
                if(success) {
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_DST_DATA);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteDstData()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        };
        casioWFS.writeConvoyData((byte)0x02, dstDataList, listener);
    }

    /**
     * Google Analytics用のデータを時計から受信します.<br/>
     * 受信したデータはWatchInfoに保存します.
     * @param timeoutType タイムアウト時間
     * @param forceRequest trueなら1日1回の制限を無視して受信する
     */
    public void requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType timeoutType, final boolean forceRequest) {
        Log.d(Tag.BLUETOOTH, "configuration - requestTransGoogleAnalyticsData() timeout-time="+timeoutType+", force="+forceRequest);
        // A missing receive server skips the step rather than failing.
        final ConvoyDataReceiveServer receiveServer =
                mGattClientService.getConvoyDataReceiveServer();
        if(null == receiveServer) {
            Log.d(Tag.BLUETOOTH, "not found ConvoyDataReceiveServer.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_GOOGLE_ANALYTICS_DATA);
            return;
        }
		// 同じ日に受信済みならスキップする
		if (!forceRequest) {
			// Unless the request is forced, a transfer already done on the same UTC day skips the
			// step; see isToday.
			long analyticsTime = getWatchInfo().getTransGoogleAnalyticsTimeForOnceADay();

			boolean isToday = isToday(analyticsTime);
			if (isToday) {
				Log.d(Tag.BLUETOOTH, "cancel requestTransGoogleAnalyticsData, requested on same day.");
				mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_GOOGLE_ANALYTICS_DATA);
				return;
			}
		}
        CasioLibUtil.DeviceType deviceType = mDeviceType;
        // A null device type skips the step, because the analytics data type is taken from it.
        if(deviceType == null) {
            Log.w(Tag.BLUETOOTH, "requestTransGoogleAnalyticsData() DeviceType is null.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_GOOGLE_ANALYTICS_DATA);
            return;
        }
        // No MSG_FAILED timeout is posted; the wait is bounded only by the timeoutType given to
        // startDataTransfer.
        receiveServer.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
            @Override
            public void onFinishGoogleAnalyticsDataTrans(WatchGoogleAnalyticsInfo date) {
                receiveServer.removeListener(this);
                // Data is stored only when some was received. The daily timestamp is set only for
                // unforced requests, so a forced transfer does not use up the day's automatic one.
                if(null != date) {
                	WatchInfo watchInfo = getWatchInfo();
                	watchInfo.setTransGoogleAnalyticsData(date);
					if (!forceRequest) {
						watchInfo.setTransGoogleAnalyticsTimeForOnceADay(TimeCorrectInfo.getInstance().currentTimeMillis());
					}
                    mGattClientService.saveWatchInfo(watchInfo);
                }
                // The handler gets the received info, or null when nothing was received.
                Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_GOOGLE_ANALYTICS_DATA, date);
                mHandler.sendMessage(msg);
            }
        });
        receiveServer.startDataTransfer(deviceType.getGoogleAnalyticsDataType(), timeoutType);
    }

    /**
     * ConvoyDataを使って、Exercise情報を取得します.
     */
    public void requestTransExerciseData() {
        // Unlike the analytics transfer there is no daily limit and no device-type check; the
        // received string goes to the handler.
        Log.d(Tag.BLUETOOTH, "configuration - requestTransExerciseData()");
        final ConvoyDataReceiveServer receiveServer =
                mGattClientService.getConvoyDataReceiveServer();
        if(null == receiveServer) {
            Log.d(Tag.BLUETOOTH, "not found ConvoyDataReceiveServer.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_EXERCISE_DATA);
            return;
        }
        receiveServer.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
            @Override
            public void onFinishExerciseDataTrans(String data) {
                receiveServer.removeListener(this);
                Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_EXERCISE_DATA, data);
                mHandler.sendMessage(msg);
            }
        });
		receiveServer.startDataTransfer(ConvoyDataReceiveServer.DataType.EXERCISE, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

	/**
	 * ConvoyDataを使って、QW5594のExercise情報を取得します.
	 */
	public void requestTransExerciseDataForQW5594() {
		// Same flow as requestTransExerciseData, with the EXERCISE_QW5594 data type and the same
		// finish message.
		Log.d(Tag.BLUETOOTH, "configuration - requestTransExerciseDataForQW5594()");
		final ConvoyDataReceiveServer receiveServer =
				mGattClientService.getConvoyDataReceiveServer();
		if(null == receiveServer) {
			Log.d(Tag.BLUETOOTH, "not found ConvoyDataReceiveServer.");
			mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_EXERCISE_DATA);
			return;
		}
		receiveServer.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
			@Override
			public void onFinishExerciseDataTrans(String data) {
				receiveServer.removeListener(this);
				Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_EXERCISE_DATA, data);
				mHandler.sendMessage(msg);
			}
		});
		receiveServer.startDataTransfer(ConvoyDataReceiveServer.DataType.EXERCISE_QW5594, ConvoyDataReceiveServer.TimeOutType.ABORT);
	}

    /**
     * WatchDataWriterを使って、CEPデータを時計に書き込みます.
     */
    public void requestTransCEPData() {
        Log.d(Tag.BLUETOOTH, "configuration - requestTransCEPData() start.");
        // The callback carries no result, so the step finishes whether or not the CEP write
        // succeeded.
        new WatchDataWriter(mGattClientService, mDevice, new WatchDataWriter.IWriteCallback() {
            @Override
            public void onFinish() {
                Log.d(Tag.BLUETOOTH, "configuration - requestTransCEPData() finish.");
                mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_CEP_DATA);
            }
        }, true).writeWatchData(WatchDataManager.WatchDataType.CEP);
    }

		/**
		 * ログとポイントメモリのデータを時計から受信します.
		 * @param force trueなら自動転送の設定と1日1回の制限を無視して受信する
		 */
		public void requestTransLogAndPointMemoryData(final boolean force) {
			Log.d(Tag.BLUETOOTH, "configuration - requestTransLogAndPointMemoryData() start. force=" + force);
			// Unless forced, the step is skipped when automatic transfer is off in preferences or
			// was already done on the same UTC day.
			if (!force) {
				boolean isEnabled = CasioLibPrefs.isWatchDataLogAutoTransmitEnabled(mGattClientService);
				if (!isEnabled) {
					Log.d(Tag.BLUETOOTH, "cancel requestTransLogAndPointMemoryData, setting is disable.");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_LOG_AND_POINT_MEMORY_DATA);
					return;
				}

				// 同じ日に受信済みならスキップする
				long lastTime = getWatchInfo().getTime(WatchInfo.TimeDataType.GET_LOG_AND_POINT_MEMORY_DATA_LATEST_ON_AUTO);
				boolean isToday = isToday(lastTime);
				if (isToday) {
					Log.d(Tag.BLUETOOTH, "cancel requestTransLogAndPointMemoryData, requested on same day.");
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_LOG_AND_POINT_MEMORY_DATA);
					return;
				}
			}

			new WatchDataForLogReceiver(mGattClientService, mDevice, new WatchDataForLogReceiver.IOnFinishListener() {
				@Override
				public void onFinish(boolean isSuccessful) {
					Log.d(Tag.BLUETOOTH, "configuration - requestWriteConfigParameter() finish. success=" + isSuccessful);
					// Only a successful unforced transfer records the time, so failures and forced
					// transfers leave the daily check open.
					if (isSuccessful && !force) {
						WatchInfo watchInfo = getWatchInfo();
						watchInfo.setTime(WatchInfo.TimeDataType.GET_LOG_AND_POINT_MEMORY_DATA_LATEST_ON_AUTO, TimeCorrectInfo.getInstance().currentTimeMillis());
						mGattClientService.saveWatchInfo(watchInfo);
					}
					// The finish message is sent whatever the outcome; a failed transfer does not
					// end the run.
					mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_LOG_AND_POINT_MEMORY_DATA);
				}
			}, true).loadLogAndPointMemory();
		}

    /**
     * ConvoyDataを使って、Altitude情報を取得します.
     */
    public void requestTransAltitudeData() {
        // The altitude string is forwarded as received, and there is no timeout besides the ABORT
        // type passed to the transfer.
        Log.d(Tag.BLUETOOTH, "configuration - requestTransAltitudeData()");
        final ConvoyDataReceiveServer receiveServer =
                mGattClientService.getConvoyDataReceiveServer();
        if(null == receiveServer) {
            Log.d(Tag.BLUETOOTH, "not found ConvoyDataReceiveServer.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_ALTITUDE_DATA);
            return;
        }
        receiveServer.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
            @Override
            public void onFinishAltitudeDataTrans(String altitude) {
                receiveServer.removeListener(this);
                Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_TRANS_ALTITUDE_DATA, altitude);
                mHandler.sendMessage(msg);
            }
        });
		receiveServer.startDataTransfer(ConvoyDataReceiveServer.DataType.ALTITUDE, ConvoyDataReceiveServer.TimeOutType.ABORT);
    }

    /**
     * ConfigParameterを書き込みます.
     */
    public void requestWriteConfigParameter() {
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteConfigParameter()");
        // The success flag is ignored, so the step finishes either way.
        ConfigParameterWriter.write(mGattClientService,
                new RemoteCasioWatchFeaturesService.IWriteConvoyDataListener() {
            @Override
            public void onWriteConvoyData(boolean success) {
                mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CONFIG_PARAMETER);
            }
        });
    }

    /**
     * AirDataを時計に書き込みます.
     *
     * @param kindsOfBleConnection 接続の種類
     */
    public void requestWriteAirData(int kindsOfBleConnection) {
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteAirData() kindsOfConnection="+kindsOfBleConnection);
        // Uses a fresh WatchInfo lookup and the given kind of connection; the step finishes when
        // the sequence calls back.
        new BleConfigurationAirDataSequence(mGattClientService, getWatchInfo(), mDeviceType,
                kindsOfBleConnection,
                new BleConfigurationAirDataSequence.ISequenceCallback() {
            @Override
            public void onFinish() {
                mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_AIR_DATA);
            }
        }).updateAirData();
    }

    /**
     * WatchRamDataWriterを使って、RAMデータを時計に書き込みます.
	 * @param ramType 書き込むデータの種類
     */
    public void requestWriteWatchRamData(WatchRamDataWriter.RamDataType ramType) {
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteWatchRamData() ramDataType="+ramType);
        // The step finishes whether or not the RAM write succeeded.
        new WatchRamDataWriter(mGattClientService,
                new WatchRamDataWriter.IOnFinishListener() {
                    @Override
                    public void onFinish(boolean success) {
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_WATCH_RAM_DATA);
                    }
                }).writeRamData(ramType);
    }

    /**
     * BleConfigurationAirDataSequenceを使って、時計設定を書き込みます.
     * @param kindsOfBleConnection 接続方法の種類
     * @param callback 設定の書き込み完了後のコールバック
     */
    public void requestWriteWatchSettingOnAirData(int kindsOfBleConnection,
            BleConfigurationAirDataSequence.ISequenceCallback callback) {
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteWatchSettingOnAirData() kindsOfConnection="+kindsOfBleConnection);
        // No handler message is sent here; the caller's callback is the only completion signal.
        new BleConfigurationAirDataSequence(mGattClientService, getWatchInfo(), mDeviceType,
                kindsOfBleConnection, callback).writeWatchSetting();
    }

    /**
     * Casio WatchFeatures ServiceのModule Idを読み込みます.
     */
    public void requestReadCwfsModuleId() {
        // Reads Module Id. A failed read ends the run; a successful one forwards a copy of the id
        // bytes.
        Log.d(Tag.BLUETOOTH, "configuration - requestReadCwfsModuleId()");
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_MI);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadModuleId(int status, byte[] moduleIdBytes) {
                Log.d(Tag.BLUETOOTH, "onReadModuleId value="+Arrays.toString(moduleIdBytes));
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_MI, Arrays.copyOf(moduleIdBytes, moduleIdBytes.length));
                    mHandler.sendMessage(msg);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in onReadModuleId()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.readCasioModuleId();
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_MI)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * <span style="color:red;font-weight:bold">Casio WatchFeatures ServiceのKisyu Data Information(KDI)
     * の値を読み込みます.</span>
     */
    public void requestReadCwfsKisyuDataInformation() {
        // Reads Kisyu Data Information; a copy of the bytes goes to the handler, and any failure
        // ends the run.
        Log.d(Tag.BLUETOOTH, "configuration - requestReadCwfsKisyuDataInformation()");
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_KDI);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadKisyuDataInformation(int status, byte[] kdiBytes) {
                Log.d(Tag.BLUETOOTH, "onReadKisyuDataInformation value="+Arrays.toString(kdiBytes));
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_KDI, Arrays.copyOf(kdiBytes, kdiBytes.length));
                    mHandler.sendMessage(msg);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestReadCwfsKisyuDataInformation()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.readCasioKisyuDataInformation();
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_KDI)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Casio WatchFeatures ServiceのLeap Second Informationを書き込みます.
     */
    public void requestWriteCwfsLeapSecondInformation() {
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCwfsLeapSecondInformation()");
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_LSI);
            return;
        }
        // Leap second data comes from the air data's DST info and is read before the write is
        // issued.
        final LeapSecond ls = CasioLib.getInstance().getAirData().getDstInfo().getLeapSecond();
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteLeapSecondInformation(int status) {
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    // As after the Version Information write, the updated cache is copied into
                    // WatchInfo before the step finishes.
                    getWatchInfo().setRemoteValueCache(mGattClientService.getRemoteValueCache());
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_LSI);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCwfsLeapSecondInformation()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.writeLeapSecondInformation(ls.getCurrentLeapSecond(),
                ls.getNextLeapSecond(),
                ls.getNextUpdateYear(),
                ls.getNextUpdateMonth(),
                ls.getNextUpdateDay());
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_LSI)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Casio WatchFeatures ServiceのWatch Conditionを読み込みます.
     */
    public void requestReadCwfsWatchCondition() {
        // Reads Watch Condition; a copy of the bytes goes to the handler, and any failure ends the
        // run.
        Log.d(Tag.BLUETOOTH, "configuration - requestReadCwfsWatchCondition()");
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_WC);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadWatchCondition(int status, byte[] wcBytes) {
                Log.d(Tag.BLUETOOTH, "onReadWatchCondition value="+Arrays.toString(wcBytes));
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_WC, Arrays.copyOf(wcBytes, wcBytes.length));
                    mHandler.sendMessage(msg);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in onReadWatchCondition()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.readCasioWatchCondition();
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_WC)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Casio WatchFeatures ServiceのSTW Control(STWC)
     * を読み込みます.
     */
    public void requestReadCwfsSTWControl() {
        // Reads STW Control; forwards a copy of the bytes.
        Log.d(Tag.BLUETOOTH, "configuration - requestReadCwfsSTWControl()");
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_STWC);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSTWControl(int status, byte[] value) {
                Log.d(Tag.BLUETOOTH, "requestReadCwfsSTWControl value="+Arrays.toString(value));
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_STWC,
                            Arrays.copyOf(value, value.length));
                    mHandler.sendMessage(msg);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestReadCwfsSTWControl()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.readCasioSTWControl();
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_STWC)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Casio WatchFeatures ServiceのSetting for STW Connection Parameter(SSTWCP)
     * を読み込みます.
     */
    public void requestReadCwfsSSTWConnectionParameter() {
        // Reads the STW connection parameters, which updateCwfsSTWConnectionParameter can then
        // overwrite before they are written back.
        Log.d(Tag.BLUETOOTH, "configuration - requestReadCwfsSSTWConnectionParameter()");
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SSTWCP);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForSTWConnectionParameter(int status, byte[] value) {
                Log.d(Tag.BLUETOOTH, "requestReadCwfsSSTWConnectionParameter value="+Arrays.toString(value));
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SSTWCP,
                            Arrays.copyOf(value, value.length));
                    mHandler.sendMessage(msg);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestReadCwfsSSTWConnectionParameter()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.readCasioSettingForSTWConnectionParameter();
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SSTWCP)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Casio WatchFeatures ServiceのSetting for STW Connection Parameter(SSTWCP)
     * を書き込みます.
     * @param value 書き込むデータ
     * */
    public void requestWriteCwfsSSTWConnectionParameter(byte[] value) {
        Log.d(Tag.BLUETOOTH, "configuration - requestWriteCwfsSSTWConnectionParameter() value="+Arrays.toString(value));
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SSTWCP);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onWriteSettingForSTWConnectionParameter(int status) {
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    // The cache is copied into WatchInfo before the finish message is sent.
                    getWatchInfo().setRemoteValueCache(mGattClientService.getRemoteValueCache());
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SSTWCP);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSSTWConnectionParameter()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.writeCasioSettingForSTWConnectionParameter(value);
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SSTWCP)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Casio WatchFeatures ServiceのMission Logを読み込みます.
     */
    public void requestReadCwfsMissionLog() {
        // Reads Mission Log; forwards a copy of the bytes, and any failure ends the run.
        Log.d(Tag.BLUETOOTH, "configuration - requestReadCwfsMissionLog()");
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_ML);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadMissionLog(int status, byte[] value) {
                Log.d(Tag.BLUETOOTH, "requestReadCwfsMissionLog value="+Arrays.toString(value));
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_ML,
                            Arrays.copyOf(value, value.length));
                    mHandler.sendMessage(msg);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestReadCwfsMissionLog()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.readCasioMissionLog();
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_ML)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }

    /**
     * Casio WatchFeatures ServiceのSetting for Mode Customizeを読み込みます.
     */
    public void requestReadCwfsSModeCustomize() {
        // Reads Setting for Mode Customize; forwards a copy of the bytes.
        Log.d(Tag.BLUETOOTH, "configuration - requestReadCwfsSModeCustomize()");
        final RemoteCasioWatchFeaturesService service =
                mGattClientService.getCasioWatchFeaturesService();
        if(null == service) {
            Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SMC);
            return;
        }
        service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
            @Override
            public void onReadSettingForModeCustomize(int status, byte[] value) {
                Log.d(Tag.BLUETOOTH, "requestReadCwfsSModeCustomize value="+Arrays.toString(value));
                service.removeListener(this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    Message msg = mHandler.obtainMessage(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SMC,
                            Arrays.copyOf(value, value.length));
                    mHandler.sendMessage(msg);
                } else {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestReadCwfsSModeCustomize()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                }
            }
        });
        service.readCasioSettingForModeCustomize();
        if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_READ_CWFS_SMC)) {
            mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
        }
    }




    /**
     * 高度計の補正を開始します.<br/>
     * 自動補正が有効な場合はLocationAndHeightServerを使い、
     * そうでない場合はCorrect Sensorを書き込みます.
     */
    public void requestStartCorrectAltimeter() {
        Log.d(Tag.BLUETOOTH, "configuration - requestStartCorrectAltimeter()");
        // 準備
        LocationAndHeightServer server =
                mGattClientService.getLocationAndHeightServer();
        // Without the Location and Height server the step is skipped, even on the manual path
        // below.
        if(null == server) {
            Log.d(Tag.BLUETOOTH, "not found Location & Height Server.");
            mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_CORRECT_ALTIMETER);
            return;
        }
        // The auto-correct choice is stored per watch, keyed by its Bluetooth address.
        boolean useAutoCorrectAltimeter =
                CasioLibPrefs.getLocationAndHeightUseAutoCorrectAltitude(mGattClientService, mDevice.getAddress());
        Log.d(Tag.BLUETOOTH, "requestStartCorrectAltimeter useAutoCorrectAltimeter="+useAutoCorrectAltimeter);
        // Auto correction delegates to LocationAndHeightServer and finishes whatever its result.
        // No timeout is posted on this path.
        if(useAutoCorrectAltimeter) {
            // 処理
            server.requestCorrectAltimeter(new LocationAndHeightServer.IOnCorrectAltimeterListener() {
                @Override
                public void onFinishCorrectAltimeter(boolean success) {
                    Log.d(Tag.BLUETOOTH, "requestStartCorrectAltimeter success="+success);
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_CORRECT_ALTIMETER);
                }
            });
        }
        else {
            final RemoteCasioWatchFeaturesService service =
                    mGattClientService.getCasioWatchFeaturesService();
            if(null == service) {
                Log.d(Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
                mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_CORRECT_ALTIMETER);
                return;
            }
            service.addListener(new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
                @Override
                public void onWriteCorrectSensor(int status, byte[] correctValue) {
                    service.removeListener(this);
                    mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                    if(status == BluetoothGatt.GATT_SUCCESS) {
                        getWatchInfo().setRemoteValueCache(mGattClientService.getRemoteValueCache());
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_CORRECT_ALTIMETER);
                    } else {
                        Log.w(Tag.BLUETOOTH, "config is failed. in requestStartCorrectAltimeter()");
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                    }
                }
            });
            // The manual path writes a Correct Sensor value built by the service helper, uses the
            // usual 20 s timeout, and copies the cache into WatchInfo on success.
            service.writeCasioCorrectSensor(
                    RemoteCasioWatchFeaturesService.createCorrectSensorValueForAltimeter(
                            (byte) 1, 0));
            if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_CORRECT_ALTIMETER)) {
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME);
            }
        }
    }

    /**
     * シリアルが未取得で、取得が必要な機種の場合、シリアルを非同期に取得します.<br/>
     * 取得が終わると設定の完了をチェックします.
     */
    public void requestGetSerialAsync() {
        // Nothing happens when a serial is already known or the device type does not need one, so
        // the in-flight flag stays false and the finish check is not held up.
        final WatchInfo watchInfo = getWatchInfo();
        final CasioLibUtil.DeviceType deviceType = watchInfo.getDeviceType();
        if(watchInfo.getSerial() == null &&
                deviceType!= null && deviceType.isNeedGetSerial()) {
            Log.d(Tag.BLUETOOTH, "configuration - requestGetSerialAsync() start");
            // Set before the request starts, so notifyOnFinishIfNeeded cannot report success while
            // the serial is still being fetched.
            mIsRequestingGetSerial = true;
            mGattClientService.getWatchSerialGetter().request(watchInfo.getDevice(), new WatchSerialGetter.OnGetSerialCallback() {
                @Override
                public void onFinish(WatchSerialGetter.GetSerialResponse response) {
                    // The result is posted to the handler thread, where the flag is cleared and
                    // the finish check runs. The response itself is not used here, and once the
                    // looper has quit the posted runnable is not delivered.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(Tag.BLUETOOTH, "configuration - requestGetSerialAsync() finish");
                            mIsRequestingGetSerial = false;
                            notifyOnFinishIfNeeded();
                        }
                    });

                }
            });
        }
    }

    /** 時刻の値が本日に該当するかチェック */
	private static boolean isToday(@UseCommonTime long time) {
		// Compares year and day of year of both times in UTC, so the day changes at midnight UTC.
		// Example: a stored time of 23:30 UTC and a current time of 00:10 UTC the next day are
		// different days, so the result is false although they are only 40 minutes apart.
		boolean isToday = false;
		Calendar cal = TimeCorrectInfo.getCommonCalendarUTC(time);
		Calendar ccal = TimeCorrectInfo.getInstance().currentCalendarUTC();
		if (cal.get(Calendar.DAY_OF_YEAR) == ccal.get(Calendar.DAY_OF_YEAR) && cal.get(Calendar.YEAR) == ccal.get(Calendar.YEAR)) {
			isToday = true;
		}
		return isToday;
	}

    /**
     * コネクションプライオリティを要求します.
     */
    public void requestConnectionPriority() {
        Log.d(Tag.BLUETOOTH, "configuration - requestConnectionPriority()");
        // No finish message is sent for this request.
        BluetoothGattWrapper btGatt = mGattClientService.getBluetoothGatt();
        btGatt.requestConnectionPriority(2);

    }

// inner class(es) #################################################################################

    private interface WriteCctsCtNoWaitResponseCallbackTask
            extends RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener, Runnable {
    }


    /** Bondingの完了を待ち、完了したら指定のメッセージを送ります. */
    private class PairingTask implements Runnable {

        /**
         * mFinishMsg is the message sent once bonding completes. The bond state is captured at
         * construction, and mDoPairing latches true as soon as the state differs from it, which
         * tells a bond made during this run apart from one that existed before.
         */
        private final int mFinishMsg;
        private final int mFirstBondState;
        /**
         * Counts runs. createBond is tried on the first run, and waiting gives up once the count
         * reaches WAIT_BOND_COUNT.
         */
        private int mWaitCount = 0;
        private boolean mDoPairing;

        public PairingTask(int finishMsg) {
            mFinishMsg = finishMsg;
            mFirstBondState = mDevice.getBondState();
            mDoPairing = false;
        }

        @Override
        @SuppressLint("NewApi")
        public void run() {
            // Each run re-checks the connection: any state other than CONNECTING fails the run and
            // stops polling.
            boolean waitBondingState = true;
            if(mGattClientService.getConnectionState() != GattClientService.ConnectionState.CONNECTING) {
                mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                return;
            }
            int bondState = mDevice.getBondState();

            if(!mDoPairing) {
                mDoPairing = mFirstBondState != bondState;
            }
            Log.d(Tag.BLUETOOTH, "device bond state = "+bondState);
            // createBond is only tried on the first run, and only where CasioLibUtil allows the
            // API; after that the task just watches the bond state.
            if(bondState == BluetoothDevice.BOND_NONE &&
                    mWaitCount == 0) {
                if(CasioLibUtil.isEnableCallCreateBondApi()) {
                    Log.d(Tag.BLUETOOTH, "create bond from API");
                    mDevice.createBond();
                }
            }
            else if(bondState == BluetoothDevice.BOND_BONDED && mDoPairing) {
                // A bond made during this run ends the wait. The optional sleep blocks the handler
                // thread, then any MSG_FAILED queued while waiting is dropped and the finish
                // message is sent.
                waitBondingState = false;
                long waitTime = CasioLibUtil.getWaitTimeForRewriteSettingForBLE(mGattClientService);
                if(waitTime > 0) {
                    Log.d(Tag.BLUETOOTH, "waiting before write WFS/Setting for BLE...");
                    SystemClock.sleep(waitTime);
                }
                // 待機中に送られた失敗メッセージを取り除く
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                mHandler.sendEmptyMessage(mFinishMsg);
            }
            else if(bondState == BluetoothDevice.BOND_BONDING
                    || mWaitCount < WAIT_BOND_COUNT){
                // ボンディング待ち
            }
            else {
                // Reached when the device is not bonding and the count has reached 30, about 9 s
                // of 300 ms polls, plus any sleep time.
                waitBondingState = false;
                mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
            }
            // The count rises on every run, including the one that called createBond.
            mWaitCount++;
            if(waitBondingState) {
                Log.d(Tag.BLUETOOTH, "wait for bonding...");
                // Reposts itself; polling stops only on finish, on failure, or when the connection
                // is no longer CONNECTING.
                mHandler.postDelayed(PairingTask.this, WAIT_BONDING_INTERVAl);
            }
        }
    }

    /** Setting for BLEの書き込み結果を受け取り、
     * 必要に応じてBondingの完了を待って再度書き込みます.
     */
    private class WriteCwfsSBLEListener
            extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase
            implements Runnable {

        /**
         * mFirstBondState and mDoPairing work as in PairingTask; mBLEValue is the array written
         * again once a new bond appears.
         */
        private final int mFirstBondState;
        private final RemoteCasioWatchFeaturesService mService;
        private final byte[] mBLEValue;
        private int mWaitCount = 0;

        private boolean mDoPairing;

        public WriteCwfsSBLEListener(RemoteCasioWatchFeaturesService service, byte[] bleValue) {
            mService = service;
            mBLEValue = bleValue;
            // Bond state captured when the first write is issued, before polling starts.
            mFirstBondState = mDevice.getBondState();
            mDoPairing = false;
        }

        @Override
        public void run() {
            boolean waitBondingState = true;
            if(mGattClientService.getConnectionState() != GattClientService.ConnectionState.CONNECTING) {
                mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                return;
            }
            int bondState = mDevice.getBondState();

            if(!mDoPairing) {
                mDoPairing = mFirstBondState != bondState;
            }
            Log.d(Tag.BLUETOOTH, "device bond state = "+bondState+
                    ", doPairing="+mDoPairing);
            // createBond waits until the fourth run, when mWaitCount equals WAIT_PAIRING_COUNT, so
            // it is tried about 1.2 s after the write instead of at once.
            if(bondState == BluetoothDevice.BOND_NONE &&
                    mWaitCount == WAIT_PAIRING_COUNT) {
                if(CasioLibUtil.isEnableCallCreateBondApi()) {
                    Log.d(Tag.BLUETOOTH, "create bond from API");
                    mDevice.createBond();
                }
            }
            else if(bondState == BluetoothDevice.BOND_BONDED && mDoPairing) {
                // A bond that appeared during this run stops polling and triggers a second write
                // of the same bytes. Its result arrives at onWriteSettingForBLE, which this object
                // still listens for.
                waitBondingState = false;
                long waitTime = CasioLibUtil.getWaitTimeForRewriteSettingForBLE(mGattClientService);
                if(waitTime > 0) {
                    Log.d(Tag.BLUETOOTH, "waiting before write WFS/Setting for BLE...");
                    SystemClock.sleep(waitTime);
                }
                requestWriteCwfsSBLE();
            }
            else if(bondState == BluetoothDevice.BOND_BONDING
                    || mWaitCount < WAIT_BOND_COUNT){
                // ボンディング待ち
            }
            else {
                // Giving up also removes the listener, so a late write result cannot send a finish
                // message after the failure.
                waitBondingState = false;
                mService.removeListener(this);
                mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
            }
            mWaitCount++;
            if(waitBondingState) {
                Log.d(Tag.BLUETOOTH, "wait for bonding...");
                mHandler.postDelayed(WriteCwfsSBLEListener.this, WAIT_BONDING_INTERVAl);
            }
        }

        private void requestWriteCwfsSBLE() {
            // Characteristic書き込みの待ちを解除してから書き込む
            BluetoothGattWrapper btGatt = mGattClientService.getBluetoothGatt();
            if (btGatt != null) {
                btGatt.openWaitingOfType(BluetoothGattWrapper.WaitingType.WRITE_CHARACTERISTIC);
            }

            mService.writeCasioSettingForBLE(mBLEValue);
            // The rewrite uses the 10 s short timeout, which onWriteSettingForBLE cancels.
            if(!mHandler.hasMessages(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE)) {
                mHandler.sendEmptyMessageDelayed(ConfigurationHandlerBase.MSG_FAILED, TIMEOUT_TIME_SHORT);
            }
        }

        @Override
        public void onWriteSettingForBLE(int status, boolean needRetryReconnect) {
            // The polling task keeps running in this case, so it can still rewrite or fail the
            // run.
            if(status == 5) {
                // status 5 は無視して次の結果を待つ
                return;
            }
            else {
                // Any other result stops the polling and cancels every pending MSG_FAILED before
                // the outcome is decided.
                mService.removeListener(this);
                mHandler.removeCallbacks(WriteCwfsSBLEListener.this);
                mHandler.removeMessages(ConfigurationHandlerBase.MSG_FAILED);
                // Only a failure that needs a reconnect ends the run; success and other failures
                // go on to the bond check.
                if(status != BluetoothGatt.GATT_SUCCESS && needRetryReconnect) {
                    Log.w(Tag.BLUETOOTH, "config is failed. in requestWriteCwfsSBLE()");
                    mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FAILED);
                } else {
                    // Types that need pairing and are still unbonded wait for the bond through
                    // PairingTask, which sends the finish message later; other types finish now.
                    // PairingTask is created only while unbonded, so its starting state is
                    // BOND_NONE and any later bond sets its pairing flag.
                    boolean notPairingConfig = mDeviceType != null && mDeviceType.isNoPairing();
                    if(!notPairingConfig && mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                        mHandler.postDelayed(new PairingTask(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE),
                                WAIT_BONDING_INTERVAl);
                    } else {
                        mHandler.sendEmptyMessage(ConfigurationHandlerBase.MSG_FINISH_WRITE_CWFS_SBLE);
                    }
                }
            }
        }
    }

// public type(s) ##################################################################################

	/** 設定完了の通知を受け取るリスナー */
	public interface IOnBleConfigurationListener {
		/**
		 * Called from notifyOnFinishIfNeeded on the thread that runs it. On failure the message is
		 * null, and kindsOfConnection is -1 if setWfsBlefKindsOfConnection was never called.
		 */
		void onFinish(boolean success, FailureCause cause, int kindsOfConnection, String message);
	}

// inner class(es) #################################################################################

	public static abstract class ConfigurationHandlerBase extends Handler {

        /**
         * Message codes shared with the subclasses: 1 and 2 start steps, 3 to 40 and 100 to 119
         * finish single requests, 200 to 205 are sent mostly by the resident listeners, and 999 is
         * the common failure.
         */
        protected static final int MSG_START_CHECK_PRIMARY_SERVICES=1;
        protected static final int MSG_START_CONFIGURATION=2;
        protected static final int MSG_FINISH_READ_GAPS_DN=3;
        protected static final int MSG_FINISH_WRITE_IAS_AL=4;
        protected static final int MSG_FINISH_READ_CWFS_SBLE=5;
        protected static final int MSG_FINISH_WRITE_CWFS_SBLE=6;
        protected static final int MSG_FINISH_WRITE_LLS_AL=7;
		protected static final int MSG_FINISH_WRITE_CIAS_AL_CCC=8;
		protected static final int MSG_FINISH_WRITE_CANS_ANCP_CCC=9;
        protected static final int MSG_FINISH_WRITE_CPASS_RCP_CCC=10;
		protected static final int MSG_FINISH_WRITE_CWFS_SHS_CCC=11;
		protected static final int MSG_FINISH_WRITE_CWFS_SBLE_CCC=12;
		protected static final int MSG_FINISH_WRITE_CVSS_A_NOT_W_REQ_NOT_CCC=13;
		protected static final int MSG_FINISH_WRITE_CVSS_A_NOT_COM_SET_NOT_CCC=14;
		protected static final int MSG_FINISH_READ_CWFS_SALM=15;
		protected static final int MSG_FINISH_WRITE_CVSS_CVSF=16;
		protected static final int MSG_FINISH_WRITE_CCTS_LTI=17;
		protected static final int MSG_FINISH_READ_CWFS_BLEF=18;
		protected static final int MSG_FINISH_READ_CWFS_CDKC=20;
		protected static final int MSG_FINISH_WRITE_CWFS_CDKC=21;
		protected static final int MSG_FINISH_WRITE_CWFS_CDKC_CCC=22;
		protected static final int MSG_FINISH_READ_CWFS_WN=23;
		protected static final int MSG_FINISH_WRITE_CWFS_WN=24;
		protected static final int MSG_FINISH_READ_CWFS_AI=25;
		protected static final int MSG_FINISH_WRITE_CWFS_AI=26;
		protected static final int MSG_FINISH_READ_TPS_TPL=27;
		protected static final int MSG_FINISH_READ_CWFS_DF=30;
		protected static final int MSG_FINISH_WRITE_CWFS_DF=31;
		protected static final int MSG_FINISH_READ_CWFS_SBASIC=32;
		protected static final int MSG_FINISH_WRITE_CWFS_SBASIC=33;
		protected static final int MSG_FINISH_READ_CWFS_DWS=34;
		protected static final int MSG_FINISH_WRITE_CWFS_DWSV=35;
        protected static final int MSG_FINISH_READ_CWFS_VI=36;
        protected static final int MSG_FINISH_WRITE_CWFS_VI=37;
        protected static final int MSG_FINISH_WRITE_CWFS_AF_CCC=38;
        protected static final int MSG_FINISH_READ_CWFS_LI=39;
        protected static final int MSG_FINISH_WRITE_CWFS_LI=40;
		protected static final int MSG_FINISH_SEND_DST_DATA=100;
		protected static final int MSG_FINISH_WRITE_DST_DATA=101;
		protected static final int MSG_FINISH_TRANS_GOOGLE_ANALYTICS_DATA=102;
        protected static final int MSG_FINISH_TRANS_EXERCISE_DATA=103;
        protected static final int MSG_FINISH_TRANS_CEP_DATA=104;
		protected static final int MSG_FINISH_TRANS_LOG_AND_POINT_MEMORY_DATA=105;
        protected static final int MSG_FINISH_TRANS_ALTITUDE_DATA=106;
		protected static final int MSG_FINISH_WRITE_CONFIG_PARAMETER=107;
		protected static final int MSG_FINISH_WRITE_AIR_DATA=108;
        protected static final int MSG_FINISH_WRITE_WATCH_RAM_DATA=109;
        protected static final int MSG_FINISH_READ_CWFS_MI=110;
        protected static final int MSG_FINISH_READ_CWFS_KDI=111;
        protected static final int MSG_FINISH_WRITE_CWFS_LSI=112;
        protected static final int MSG_FINISH_READ_CWFS_WC=113;
        protected static final int MSG_FINISH_READ_CWFS_STWC=114;
        protected static final int MSG_FINISH_READ_CWFS_SSTWCP=115;
        protected static final int MSG_FINISH_WRITE_CWFS_SSTWCP=116;
        protected static final int MSG_FINISH_READ_CWFS_ML=117;
        protected static final int MSG_FINISH_READ_CWFS_SMC=118;
        protected static final int MSG_FINISH_CORRECT_ALTIMETER=119;
        protected static final int MSG_CHANGED_CWFS_CDKC = 203;
        protected static final int MSG_CHANGED_CWFS_SBLE = 204;
    	protected static final int MSG_CHANGED_IAS_AL = 205;
		protected static final int MSG_FINISH_NOTIFIED_SETTING = 200;
		protected static final int MSG_FINISH_NOTIFIED_SETTING_UN_CCTS_CT = 201;
		protected static final int MSG_FINISH_WRITE_CWFS_VSF = 202;
        /**
         * Sent by failed callbacks, timeouts, cancel and bond polling. handleMessage handles it
         * itself, so subclasses never receive it.
         */
        protected static final int MSG_FAILED = 999;

		private final BleConfiguration mConfiguration;

		public ConfigurationHandlerBase(Looper looper, BleConfiguration configuration) {
			// Bound to the given looper, which runAsync takes from its configuration-handler
			// thread.
			super(looper);
			mConfiguration = configuration;

			// 登録済みの時計の場合、前回の接続で取得した情報をクリアする
            if (isRegisteredWatchInfo()) {
                WatchInfo info = mConfiguration.getWatchInfo();

                info.setTransGoogleAnalyticsData((byte[])null);
                // 最終バッテリー情報をクリア
                info.setBatteryLogLatest((byte) -1);
                // 表示用キャッシュの一部を無効に
                RemoteValueCache cache = info.getRemoteValueCacheForDisplay();
                cache.put(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_VERSION_INFORMATION, null);
                cache.put(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                        BleConstants.GattUuid.CASIO_MODULE_ID, null);

                // Saved at once, so the cleared values stay cleared even if this run later fails.
                getGattClientService().saveWatchInfo(info);
            }
		}

		protected BleConfiguration getConfiguration() {
			return mConfiguration;
		}

		protected GattClientService getGattClientService() {
            return mConfiguration.mGattClientService;
        }

		protected CasioLibUtil.DeviceType getDeviceType() {
			return mConfiguration.mDeviceType;
		}

		protected boolean isClosed() {
		    return mConfiguration.mIsClosed;
		}

        @Override
        public final void handleMessage(Message msg) {
            // Once closed, every message is dropped, including late finish messages and repeated
            // MSG_FAILED, so failure is reported through here at most once.
            if(isClosed()) {
                return;
            }
            switch (msg.what) {
            case MSG_START_CHECK_PRIMARY_SERVICES:
                mConfiguration.checkPrimaryServices();
                break;
            case MSG_FAILED:
                Log.w(Tag.BLUETOOTH, "config is failed.");
                // mIsClosed is set before the finish check, so the report is a failure and all
                // later messages are ignored.
                mConfiguration.mIsClosed = true;
                mConfiguration.notifyOnFinishIfNeeded();
                break;
            default:
                // Every other finish and change message goes to the subclass with its object,
                // which can be null for skipped or tolerated steps.
                onHandleMessage(msg.what, msg.obj);
                break;
            }
        }

		/**
		 * Posts a delayed failure marked NO_RESPONSE. The cause is set now, not when the delay
		 * expires, so an earlier failure is also reported as NO_RESPONSE unless the cause changes
		 * first. Any request callback's removeMessages(MSG_FAILED) also cancels this one.
		 */
		protected void setNoResponseFailedMessage(long delay) {
		    sendEmptyMessageDelayed(MSG_FAILED, delay);
		    setFailureCause(FailureCause.NO_RESPONSE);
		}
		protected boolean isNewConnect() {
		    boolean result = mConfiguration.mIsNewConnect;
			Log.d(Tag.BLUETOOTH, "isNewConnect() ret="+result);
		    return result;
		}
		protected boolean isPairingConnect() {
		    boolean result = mConfiguration.mIsPairingConnect;
			Log.d(Tag.BLUETOOTH, "isPairingConnect() ret="+result);
			return result;
		}
		protected boolean isWaitOnFirstWrite() {
		    boolean result = mConfiguration.mIsWaitOnFirstWrite;
			Log.d(Tag.BLUETOOTH, "isWaitOnFirstWrite() ret="+result);
			return result;
		}
		protected boolean isRegisteredWatchInfo() {
			// Registration is read from the paired state of the WatchInfo currently stored for
			// this device.
			boolean result = getConfiguration().getWatchInfo().isPaired();
			Log.d(Tag.BLUETOOTH, "isRegisteredWatchInfo() ret="+result);
			return result;
		}

		/** 設定処理の完了をマーキングします. */
		protected void finishWriteSetting() {
		    // Neither flag setter calls notifyOnFinishIfNeeded, so setting the flags alone reports
		    // nothing.
		    mConfiguration.mIsFinishedWriteSetting = true;
		}
        protected void finishWriteNotifiedSetting() {
            mConfiguration.mIsFinishedNotifiedSetting = true;
        }

		/** 設定処理（書き込み含む）の完了をマーキングします（ どちらもやる） */
		protected void finishAllSettings() {
            mConfiguration.mIsFinishedWriteSetting = true;
            mConfiguration.mIsFinishedNotifiedSetting = true;
        }
        protected boolean isFinishedNotifiedSetting() {
            return mConfiguration.mIsFinishedNotifiedSetting;
        }

        protected void setFailureCause(FailureCause failureCause) {
            // Also used for success causes such as SUCCESS_FINDME, because the cause is passed to
            // onFinish for both outcomes.
            mConfiguration.mFailureCause = failureCause;
		}

        protected void setConnectedMessage(String message) {
            mConfiguration.mConnectedMessage = message;
        }

		/** 対応している(MSG_START_CHECK_PRIMARY_SERVICEで確認)Primary Serviceのリストを取得します */
		protected abstract BleConstants.GattUuid[] getPrimaryServiceUuids();
		protected ConfigurationHandlerBase getBaseHandler() {return this; }

		/**
		 * Receives every message except the primary-service check and MSG_FAILED, and only while
		 * the configuration is still open.
		 */
		protected abstract void onHandleMessage(int what, Object message);
	}

}
