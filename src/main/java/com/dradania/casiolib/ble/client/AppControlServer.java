/*
 * Routes the watch's key commands to one registered app ("APP control") and keeps that choice in
 * step between the watch, a local database and other apps. Other apps register a name by
 * broadcast; the static handler checks the name, stores it with an owner flag, reports failures
 * back to the sender's package, and may write it to the watch at once. switchAppControl either
 * writes the destination to the watch or asks the owning package by broadcast. A listener on the
 * watch features service filters each destination the watch reports, saves it to preferences and
 * passes it to the registered listeners. The constructor attaches that listener, so close() must
 * be called to detach it.
 */
package com.dradania.casiolib.ble.client;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dradania.casiolib.application.AppControlInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * [BLE] APPコントロール機能を使うための処理を定義.
 */
public class AppControlServer implements ICasioLibServer {
    /**
     * APPコントロールのイベント.
     */
    public interface IAppControlServerListener {
        /**
         * APPコントロールのアプリ名が変更されたことを通知.
         * @param appControlName アプリ名. null=無し
         */
        void onChangedAppControlName(String appControlName);
        /**
         * APPコントロールのアプリ名を登録したことを通知.
         * @param appControlName アプリ名
         */
        void onRegisterAppControl(String appControlName);
    }
    /** 使用禁止アプリ名 */
    private static final String[] BAN_APP_NAMES = {
        "NAP",
        "Not Found",
        "Music",
        "MUSIC",
        "-----",
    };
    /** アプリ名として使用可能な最小ASCIIコード文字 */
    private static final int APP_NAME_ENABLE_LOWER_CHRACODE  = ' ';
    /** アプリ名として使用可能な最大ASCIIコード文字 */
    private static final int APP_NAME_ENABLE_UPPER_CHRACODE = '~';
    /** アプリ名の最大長 */
    private static final int APP_NAME_MAX_LENGTH = 18;
    /**
     * Each action and extra constant is only a suffix; getIntentString puts the host package name
     * in front of it, so senders and receivers must build the same prefixed string.
     */
    private static final String ACTION_REGISTER_APP_CONTROL =
            ".intent.action.REGISTER_APP_CONTROL";
    private static final String EXTRA_APP_COTROL_NAME =
            ".intent.extra.APP_COTROL_NAME";
    private static final String EXTRA_PACKAGE_NAME =
            ".intent.extra.PACKAGE_NAME";
    private static final String EXTAR_CHANGE_CONTROL =
            ".intent.extra.CHANGE_CONTROL";
    private static final String ACTION_ERROR_REGISTER_APP_CONTROL =
            ".intent.action.ERROR_REGISTER_APP_CONTROL";
    private static final String ACTION_REQUEST_REGISTER_APP_CONTROL =
            ".intent.action.REQUEST_REGISTER_APP_CONTROL";
    private static final String ACTION_REQUEST_CHANGE_CONTROL =
            ".intent.action.REQUEST_CHANGE_CONTROL";
    private static final String ACTION_APP_CONTROL_CHANGED =
            ".intent.action.APP_CONTROL_CHANGED";
    /** エラー原因のキー値 */
    private static final String EXTAR_CAUSE =
            ".intent.extra.CAUSE";
    /** エラー原因: 使用不可アプリ名 */
    private static final int CAUSE_INVALID_APP_CONTROL_NAME = 1;
    /** エラー原因: 他アプリで登録済み */
    private static final int CAUSE_ALREADY_REGISTERD_OTHER_APP = 2;
    /** エラー原因: 時計未接続のため動作APPを変更できない */
    private static final int CAUSE_CANNOT_CHANGE_CONTROL_DISCONNECT_WATCH = 3;
    /** GATTクライアントサービスのインスタンス */
    private final GattClientService mGattClientService;
    /** Bluetooth GATTのインスタンス */
    private final BluetoothGattWrapper mBluetoothGatt;
    /** 登録済みリスナー */
    private final List<IAppControlServerListener> mListeners;
    /** APPコントロールの設定を管理するDB */
    private final CasioLibDBHelper mDbHelper;
    /** CASIO WATCH FEATURES SERVICEのインスタンス */
    private final RemoteCasioWatchFeaturesService mCasioWatchFeaturesService;
    /** WRITE DESTINATION OF KEY COMMANDERの遅延処理のハンドラー */
    private final Handler mHandler;
    /** CASIO Libから見た接続デバイスタイプ */
    private final CasioLibUtil.DeviceType mDeviceType;

    /**
     * コンストラクタ.
     * @param gattClientService GATTクライアントサービス
     * @param bluetoothGatt Bluetooth GATTのインスタンス
     * @param handler WRITE DESTINATION OF KEY COMMANDERの遅延処理のハンドラー
     */
    public AppControlServer(GattClientService gattClientService,
                     BluetoothGattWrapper bluetoothGatt, Handler handler) {
        mGattClientService = gattClientService;
        mBluetoothGatt = bluetoothGatt;
        mDbHelper = CasioLib.getInstance().getDBHelper();
        mCasioWatchFeaturesService = mGattClientService.getCasioWatchFeaturesService();
        // The features service may be absent; the listener is then never attached, and
        // switchAppControlDirect only logs and returns.
        if (mCasioWatchFeaturesService != null) {
            mCasioWatchFeaturesService.addListener(mWatchFeatureServiceListener);
        }
        mDeviceType = mGattClientService.getConnectionDeviceType();
        mListeners = new ArrayList<>();
        mHandler = handler;
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        // Undoes the constructor's registration, so after close, destination changes from the
        // watch no longer reach this instance's listeners.
        if (mCasioWatchFeaturesService != null) {
            mCasioWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
        }
        final Runnable task = mNotifyOnChangedDestinationOfKeyCommanderTask;
        if (task != null) {
            mHandler.removeCallbacks(task);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType connectType) {
    }
    /**
     * イベント登録.
     * @param listener リスナー
     */
    public void addListener(IAppControlServerListener listener) {
        mListeners.add(listener);
    }
    /**
     * イベント解除.
     * @param listener リスナー
     */
    public void removeListener(IAppControlServerListener listener) {
        mListeners.remove(listener);
    }
    /**
     * 登録済みリスナーにアプリ名変更を通知する.
     * @param appControlName アプリ名. null=無し
     */
    private void notifyOnChangedAppControlName(String appControlName) {
        // Listeners are called on a copy of the list, so a listener may add or remove listeners
        // from inside its callback without breaking the loop.
        List<IAppControlServerListener> list = new ArrayList<>(mListeners);
        for (IAppControlServerListener listener : list) {
            listener.onChangedAppControlName(appControlName);
        }
    }
    /**
     * 登録済みリスナーにアプリ名登録を通知する.
     * @param appControlName アプリ名
     */
    private void notifyOnRegisterAppControl(String appControlName) {
        // Iterates over a copy for the same reason as notifyOnChangedAppControlName.
        List<IAppControlServerListener> list = new ArrayList<>(mListeners);
        for (IAppControlServerListener listener : list) {
            listener.onRegisterAppControl(appControlName);
        }
    }
    /**
     * 動作APPを切り替える.
     * @param appControlName アプリ名. null=無し
     */
    public void switchAppControl(String appControlName) {
        // Null ("no app") and the library's own application name skip the database lookup and are
        // written straight to the watch.
        if ((appControlName == null)
            || appControlName.equals(CasioLibPrefs.getNameOfApplication(mGattClientService))) {
            switchAppControlDirect(appControlName);
            return;
        }
        // Any other name must be in the database; a name that isn't registered is ignored with no
        // write and no broadcast.
        final AppControlInfo appControlInfo =
                mDbHelper.getAppControlInfo(appControlName);
        if (appControlInfo != null) {
            // Owner 0 means the app registered without the change-control extra, so the switch is
            // handed to that package as a request broadcast. Owner 1 writes the watch directly.
            if (appControlInfo.getOwner() == 0) {
                sendBroadcastRequestChangeControl(appControlInfo);
                return;
            }
            switchAppControlDirect(appControlName);
        }
    }
    /**
     * 動作APPを切り替える.<br>
     * DestinationOfKeyCommanderに直接値を書き込む
     * @param appControlName アプリ名
     */
    private void switchAppControlDirect(String appControlName) {
        if (mCasioWatchFeaturesService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
            return;
        }
        mCasioWatchFeaturesService.writeCasioDestinationOfKeyCommander(
                appControlName, true);
    }
    /**
     * アプリ名登録.
     * @param gattClientService GATTクライアントサービス
     * @param info アプリ情報
     */
    private static boolean registerAppControl(
            GattClientService gattClientService, AppControlInfo info) {
        final CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        // A false result is reported to the requester as "already registered by another app"
        // (cause 2).
        return dbHelper.insertOrUpdateAppControlInfo(info);
    }
    /**
     * アプリ名登録.<br>
     *
     * @param gattClientService GATTクライアントサービス
     * @param intent インテント
     */
    public static void onReceiveActionRegisterAppControl(
            GattClientService gattClientService, Intent intent) {
        // The extra keys carry the host package prefix, so a sender that uses the bare suffixes
        // gets nulls and false here.
        final String packageName =
                intent.getStringExtra(getExtraKeyPackageName(gattClientService));
        final String appName =
                intent.getStringExtra(getExtraKeyAppControlName(gattClientService));
        final boolean change_control =
                intent.getBooleanExtra(getExtraKeyChangeControl(gattClientService), false);
        // Without a package name, no targeted error can be sent, so the request is dropped
        // silently.
        if (packageName == null) {
            return;
        }
        // A name that fails isEnableAppName is not stored; cause 1 goes only to the requesting
        // package.
        if (!isEnableAppName(appName)) {
            sendBroadcastErrorRegisterAppControl(
                    gattClientService, packageName, CAUSE_INVALID_APP_CONTROL_NAME);
            return;
        }
        AppControlInfo info = new AppControlInfo();
        info.setPackageName(packageName);
        info.setAppName(appName);
        // The stored owner value decides what switchAppControl does later: 1 writes directly, 0
        // sends a request broadcast.
        info.setOwner(change_control ? 1 : 0);
        if (!registerAppControl(gattClientService, info)) {
            sendBroadcastErrorRegisterAppControl(
                    gattClientService, packageName, CAUSE_ALREADY_REGISTERD_OTHER_APP);
            return;
        }
        // This is null when the service has no server instance. The registration stays in the
        // database either way.
        final AppControlServer appControlServer = gattClientService.getAppControlServer();
        // An immediate switch needs a live server; if there is none, cause 3 is reported even
        // though the name was stored.
        if (change_control) {
            // アプリ状態を動作優先なので即座に変更
            if (appControlServer == null) {
                sendBroadcastErrorRegisterAppControl(
                        gattClientService, packageName, CAUSE_CANNOT_CHANGE_CONTROL_DISCONNECT_WATCH);
            } else {
                appControlServer.switchAppControlDirect(appName);
            }
        }
        // Listeners hear about every successful registration, with or without an immediate switch,
        // but only when a server exists.
        if (appControlServer != null) {
            appControlServer.notifyOnRegisterAppControl(appName);
        }
    }
    /**
     * アプリ名として登録可能か判定する.
     * @param appName アプリ名
     * @return アプリ名として登録可能かどうか
     */
    private static boolean isEnableAppName(String appName) {
        if (appName == null) {
            return false;
        }
        // Length counts UTF-16 units and must be 1 to 18; an empty name fails here.
        final int NAME_LENGTH = appName.length();
        if ((APP_NAME_MAX_LENGTH < NAME_LENGTH)||(NAME_LENGTH <= 0)) {
            return false;
        }
        int offset = 0;
        // The loop walks by code point, so a surrogate pair is checked as one value and is
        // rejected as above '~'. "Run 2!" passes, "Café" fails at é (0xE9), and a tab (0x09) fails
        // the lower bound.
        while (offset < NAME_LENGTH) {
            int ci = appName.codePointAt(offset);
            if (ci < APP_NAME_ENABLE_LOWER_CHRACODE) {
                return false;
            }
            if (APP_NAME_ENABLE_UPPER_CHRACODE < ci) {
                return false;
            }
            offset = appName.offsetByCodePoints(offset, 1);
        }
        // The match is exact and case-sensitive, so "music" is allowed while "Music" and "MUSIC"
        // are refused.
        for (String str : BAN_APP_NAMES) {
            if (str.equals(appName)) {
                return false;
            }
        }
        return true;
    }
    /**
     * ブロードキャストAction.<br>
     * 動作APPを変更する要求
     * @param appControlInfo アプリ情報
     */
    private void sendBroadcastRequestChangeControl(AppControlInfo appControlInfo) {
        Intent intent = new Intent(getActionRequestChangeControl(mGattClientService));
        // The app name goes in as a category and the package is fixed, so only the owning app's
        // matching receiver gets the request.
        intent.addCategory(appControlInfo.getAppName());
        intent.setPackage(appControlInfo.getPackageName());
        mGattClientService.sendBroadcast(intent);
    }
    /**
     * ブロードキャストAction.<br>
     * 動作APPを変更したことを通知
     * @param appControlName アプリ名
     */
    private void sendBroadcastAppControlChanged(String appControlName) {
        Intent intent = new Intent(getActionAppControlChanged(mGattClientService));
        // No target package is set, so any receiver for this action gets the new name.
        intent.putExtra(getExtraKeyAppControlName(mGattClientService), appControlName);
        mGattClientService.sendBroadcast(intent);
    }
    /**
     * ブロードキャストAction.<br>
     * APPコントロールの登録を要求
     * @param appName アプリ名
     */
    private void sendBroadcastRequestRegisterAppControl(String appName) {
        Intent intent = new Intent(getActionRequestRegisterAppControl(mGattClientService));
        // No package is set; the app name is the only selector, carried as a category.
        intent.addCategory(appName);
        mGattClientService.sendBroadcast(intent);
    }
    /**
     * ブロードキャストAction.<br>
     * エラー原因を通知
     * @param context コンテキスト
     * @param packageName パッケージ名
     * @param cause 原因
     */
    private static void sendBroadcastErrorRegisterAppControl(
            Context context, String packageName, int cause) {
        Intent intent = new Intent(getActionErrorRegisterAppControl(context));
        // The error goes only to the requesting package, with the cause as an int extra: 1 invalid
        // name, 2 owned by another app, 3 no server for the immediate switch.
        intent.setPackage(packageName);
        intent.putExtra(getExtraKeyCause(context), cause);
        context.sendBroadcast(intent);
    }
// ↓ ブロードキャストイベントの各定義
    public static String getActionRegisterAppControl(Context context) {
        return getIntentString(context, ACTION_REGISTER_APP_CONTROL);
    }
    private static String getActionRequestChangeControl(Context context) {
        return getIntentString(context, ACTION_REQUEST_CHANGE_CONTROL);
    }
    private static String getActionAppControlChanged(Context context) {
        return getIntentString(context, ACTION_APP_CONTROL_CHANGED);
    }
    private static String getActionRequestRegisterAppControl(Context context) {
        return getIntentString(context, ACTION_REQUEST_REGISTER_APP_CONTROL);
    }

    private static String getActionErrorRegisterAppControl(Context context) {
        return getIntentString(context, ACTION_ERROR_REGISTER_APP_CONTROL);
    }

    private static String getExtraKeyPackageName(Context context) {
        return getIntentString(context, EXTRA_PACKAGE_NAME);
    }
    private static String getExtraKeyAppControlName(Context context) {
        return getIntentString(context, EXTRA_APP_COTROL_NAME);
    }
    private static String getExtraKeyChangeControl(Context context) {
        return getIntentString(context, EXTAR_CHANGE_CONTROL);
    }
    private static String getExtraKeyCause(Context context) {
        return getIntentString(context, EXTAR_CAUSE);
    }
    private static String getIntentString(Context context, String s) {
        // The suffix is simply appended: for host package "a.b", ACTION_REGISTER_APP_CONTROL
        // becomes "a.b.intent.action.REGISTER_APP_CONTROL".
        return context.getPackageName() + s;
    }
    /**
     * Casio Watch Features Serviceのイベント.
     */
    private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase
            mWatchFeatureServiceListener =
            new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
        @Override
        public void onChangedDestinationOfKeyCommander(String appControlName) {
            Log.d(Log.Tag.BLUETOOTH,
                    "onChangedDestinationOfKeyCommander CWFS/DKC=" + appControlName);
            // Runs on every reported destination, before any filtering below.
            mBluetoothGatt.openWaitingOfType(
                    BluetoothGattWrapper.WaitingType.WRITE_APP_CONTROL);
            String synchName = appControlName;

            // The library's own name always passes through. Any other banned name reported by the
            // watch is turned into null, so listeners see "no app". For example, "NAP" becomes
            // null.
            if (!CasioLibPrefs.getNameOfApplication(mGattClientService).equals(appControlName)) {
                for (String str : BAN_APP_NAMES) {
                    if (str.equals(appControlName)) {
                        synchName = null;
                    }
                }
            }

            // For GMIX_GBA_400 watches the name is not saved to preferences, but listeners are
            // still notified.
            if (mDeviceType != CasioLibUtil.DeviceType.GMIX_GBA_400) {
                CasioLibPrefs.setAppControlName(mGattClientService, synchName);
            }

            notifyOnChangedAppControlName(synchName);
        }
    };
    private final Runnable mNotifyOnChangedDestinationOfKeyCommanderTask = null;
}
