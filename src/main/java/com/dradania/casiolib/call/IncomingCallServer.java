/*
 * Forwards incoming-call alerts to the watch and lets the watch silence the phone's ringer for the
 * current call. A PhoneStateListener, created and registered on mRingerControlHandler's thread,
 * sends RINGING to onIncomingCall and any other state to backMuteIfNeeded. onIncomingCall resolves
 * the caller to a contact display name when it can. A mute request from the phone alert status
 * listener is posted to the same handler, and it saves the current ringer mode before switching to
 * silent. All shown reads and writes of mRingerMode run on that handler, which keeps save and
 * restore in order without locking.
 */
package com.dradania.casiolib.call;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioAlertNotificationService;
import com.dradania.casiolib.ble.client.RemoteCasioPhoneAlertStatusService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * 着信通知機能の担当Class
 * incoming call
 */
public class IncomingCallServer implements ICasioLibServer {

    /** ミュートしていない状態を表す、Ringモードの値 */
    private static final int IDLE_RING_VALUE = -1;

    /** incoming number が取得できなかった場合に通知テキストに表示する文字列 */
    private static final String NOTIFY_STRING_IN_UNKNOWN_INCOMING_NUMBER = "Incoming call";

    /** ベースとなるservice */
    private final GattClientService mGattClientService;
    /** 監視対象のtelephonyManager */
    private final TelephonyManager mTelephonyManager;
    /** 監視対象のaudioManager */
    private final AudioManager mAudioManager;
    /** 着信マナーを合わせるhandler */
    private final Handler mRingerControlHandler;
    /** 対応するservice */
    private final RemoteCasioPhoneAlertStatusService mPhoneAlertStatusService;
    /** ミュート前のRingerモード。ミュートしていないときは{@link #IDLE_RING_VALUE}。 */
    private int mRingerMode = IDLE_RING_VALUE;

    /** 着信呼び出し監視を行うリスナー */
    private PhoneStateListener mPhoneStateListener = null;
    /**
     * PhoneAlertStatusServiceのリスナー.
     * 現在はミュート要求のみ処理する。
     */
    private final RemoteCasioPhoneAlertStatusService.IRemoteCasioPhoneAlertStatusServiceListener mPhoneAlertStatusServiceListener = new RemoteCasioPhoneAlertStatusService.IRemoteCasioPhoneAlertStatusServiceListener() {
        @Override
        public void onChangedRingerControlPoint(byte value) {
            // ミュート要求(2)以外は無視する
            if (value != 2) {
                return;
            }
            // Posted rather than run here, so the ringer change happens on the handler thread,
            // alongside the call-state handling that restores it.
            mRingerControlHandler.post(new Runnable() {
                @Override
                public void run() {
                    requestMuteOnce();
                }
            });
        }

        @Override
        public void onWriteRingerControlPointCcc(int value, boolean local) {
            /* nop */
        }
    };

    /**
     * constructor.
     *
     * @param gattClientService IncomingCallServerと紐付けるService。
     * @param phoneAlertStatusService Casio着信機能に対応しているCasioPhoneAlertService。
     * @param handler 着信音を制御するためのHandler。
     */
    private IncomingCallServer(GattClientService gattClientService, RemoteCasioPhoneAlertStatusService phoneAlertStatusService, Handler handler) {
        mGattClientService = gattClientService;
        mTelephonyManager = (TelephonyManager) gattClientService.getSystemService(Context.TELEPHONY_SERVICE);
        mAudioManager = (AudioManager) gattClientService.getSystemService(Context.AUDIO_SERVICE);
        mRingerControlHandler = handler;
        mPhoneAlertStatusService = phoneAlertStatusService;
        // Listener setup is posted, so it runs on the handler thread after the constructor
        // returns, not on the caller's thread.
        initPhoneStateListener();
    }

    /**
     * インスタンスを生成して返す。
     *
     * @param gattClientService IncomingCallServerと紐付けるService。
     * @param handler  着信音を制御するためのHandler。
     * @return 本クラスのインスタンスを返す。CasioPhoneAlertServiceがないときは{@code null}.
     */
    public static IncomingCallServer create(GattClientService gattClientService, Handler handler) {
        RemoteCasioPhoneAlertStatusService phoneAlertStatusService = gattClientService.getCasioPhoneAlertStatusService();
        // Without the phone alert status service there is nothing to control, so callers receive
        // null instead of an instance.
        if (phoneAlertStatusService == null) {
            return null;
        }
        return new IncomingCallServer(gattClientService, phoneAlertStatusService, handler);
    }

    //------------------------------------------------
    // ICasioLibServer の実装
    //------------------------------------------------


    /** {@inheritDoc} */
    @Override
    public void close() {
        mRingerControlHandler.post(new Runnable() {
            @Override
            public void run() {
                // This post is queued after the setup post from the constructor on the same
                // handler, so the listener is normally assigned by the time it runs.
                if (mPhoneStateListener != null) {
                    mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                }
            }
        });
        mPhoneAlertStatusService.removeListener(mPhoneAlertStatusServiceListener);
        // Restores a ringer mode muted by this class, so closing during a ring does not leave the
        // phone silent. It is posted after the listener is removed, so it runs after any pending mute.
        mRingerControlHandler.post(new Runnable() {
            @Override
            public void run() {
                backMuteIfNeeded();
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType connectType) {
        // Mute requests are accepted only once configuration has finished, while call-state
        // monitoring has already been running since construction.
        mPhoneAlertStatusService.addListener(mPhoneAlertStatusServiceListener);
    }

    //------------------------------------------------
    //
    //------------------------------------------------

    /**
     * PhoneStateListenerの初期設定を行う。
     * telephonyManagerの着信Hook設定。
     * 特定の操作における着メロ制御には、PhoneStateListenerを用いる。
     * 制御を行うHandlerのスレッド上で監視する。
     */
    private void initPhoneStateListener() {
        mRingerControlHandler.post(new Runnable() {
            @Override
            public void run() {
                mPhoneStateListener = new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(final int aState, final String aIncomingNumber) {
                        mRingerControlHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Any state other than RINGING, such as IDLE or OFFHOOK, restores
                                // a ringer mode that a mute request saved.
                                switch (aState) {
                                    case TelephonyManager.CALL_STATE_RINGING:
                                        onIncomingCall(aIncomingNumber);
                                        break;
                                    default:
                                        backMuteIfNeeded();
                                        break;
                                }
                            }
                        });
                    }
                };
                mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        });
    }

    /**
     * 着信時に、着信元を通知する。
     * 着信通知は着信元の電話番号からアドレス帳の人物を探し名称に変換し通知先へ通知する。
     * アドレス帳に該当データが無い場合は電話番号をそのまま通知する。
     *
     * @param incomingNumber 着信元の電話番号文字列
     */
    private void onIncomingCall(String incomingNumber) {
        Log.d(Log.Tag.USER, "onIncomingCall incomingNumber=" + incomingNumber);

        if (!CasioLibPrefs.isEnabledIncomingCallAlertNotification(mGattClientService)) {
            Log.d(Log.Tag.USER, "no notify incoming call. incoming call alert notification setting is false.");
            return;
        }

        // Result: "Incoming call" for an empty number, the contact's display string when one is
        // found, and otherwise the raw number.
        String notifyString = incomingNumber;

        // 着信番号からアドレス帳の人物名称を探す
        if (TextUtils.isEmpty(incomingNumber)) {
            notifyString = NOTIFY_STRING_IN_UNKNOWN_INCOMING_NUMBER;
        } else {
            long contactId = CasioLibUtil.getContactIdFromPhoneNumber(mGattClientService, incomingNumber);
            // A negative id means no contact matched. The display string is requested with 18 and
            // the device type, and a null result keeps the raw number.
            if (contactId >= 0) {
                CasioLibUtil.DeviceType deviceType = mGattClientService.getConnectionDeviceType();
                String displayString = CasioLibUtil.getDisplayStringFromContactId(mGattClientService, contactId, 18, deviceType);
                if (displayString != null) notifyString = displayString;
            }
        }

        // AlertNotificationService に通知
        RemoteCasioAlertNotificationService alertNotificationService = mGattClientService.getCasioAlertNotificationService();
        // When the alert notification service is absent, the call is only logged and no alert is
        // written.
        if (alertNotificationService != null) {
            alertNotificationService.writeNewAlert((byte) 3, (byte) 1, notifyString);
        }
    }

    /**
     * 着信マナーを一時的にミュートさせる。<br>
     * 現在のマナーモードを{@link #mRingerMode}に保持し、ミュートさせる。
     */
    private void requestMuteOnce() {
        Log.d(Log.Tag.USER, "requestMuteOnce");
        // ミュート開始処理時点で着信が終了していないかチェックする
        if (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_RINGING) {
            Log.d(Log.Tag.USER, "cancel mute request because call state is not ringing.");
            return;
        }

        // The mode is saved only on the first request of a ring. Example: from RINGER_MODE_NORMAL,
        // the first request saves NORMAL and sets SILENT, and a second request keeps NORMAL rather
        // than saving SILENT.
        if (mRingerMode == IDLE_RING_VALUE) {
            mRingerMode = mAudioManager.getRingerMode();
        }
        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Log.d(Log.Tag.USER, "set mute once.");
    }

    /**
     * 現在のマナーをミュートする前の状態に戻す。<br>
     * ミュートしていない場合は何もしない。
     */
    private void backMuteIfNeeded() {
        Log.d(Log.Tag.USER, "backMuteIfNeeded");
        // The IDLE_RING_VALUE of -1 differs from every AudioManager ringer mode constant, so it
        // marks "nothing saved" without ambiguity.
        int backModeBuffer = mRingerMode;
        if (backModeBuffer == IDLE_RING_VALUE) {
            // nop
            return;
        }
        mAudioManager.setRingerMode(backModeBuffer);
        Log.d(Log.Tag.USER, "back ringer mode " + mRingerMode);
        // Reset after restoring, so further non-ringing state changes do nothing until the next
        // mute request.
        mRingerMode = IDLE_RING_VALUE;
    }
}
