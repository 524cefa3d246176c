/*
 * Checks every enabled mail account for new mail through the IMAP or POP client, then sends the
 * newest result to the watch in one of two ways: as a new-alert notification, or written back into
 * the watch's BLE setting bytes. A check starts from the repeating polling timer, from
 * requestManualMailCheck, or from a BLE setting read or change reported by the watch features
 * listener, and every path meets in executeCheckNewMail. mState is guarded by mStateLock and moves
 * from WAIT to CHECKING and back; close sets CLOSED, and no transition leaves that state. Each
 * account reports through one shared OnFinishedMailCheckListener, which finishes the check only
 * when the last account has answered. Polling starts only from onFinishedConfiguration, and close
 * undoes what it registers.
 */
package com.dradania.casiolib.email;

import android.content.SharedPreferences;
import android.os.Handler;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.MailAccountInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteCasioAlertNotificationService;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MailServer implements ICasioLibServer {
    // =================================================================================================================
    // Constant
    private static interface Const {
        /**
         * Keys for the GATT service's schedule and cancel calls; rescheduling under the same key
         * replaces the pending polling entry.
         */
        public final static String TIMERID_POLLING = "private/mail_polling";
        public final static String TIMERID_MANUAL = "private/mail_manual";
    }

    // =================================================================================================================
    // Attribute
    private final GattClientService mGattClientService;
    private final CasioLibDBHelper mDBHelper;
    private final boolean mEnablePolling;
    private final boolean mTriggerFromWatch;
    /**
     * Read and written only while holding mStateLock, and changed only through changeState or
     * close.
     */
    private State mState = State.WAIT;
    /**
     * Set when a manual request has already moved to CHECKING before the watch's BLE setting is
     * read, so the check that follows is let through instead of being rejected as already running.
     */
    private boolean mIsReadWfsBleOnStateChecking = false;
    private final Object mStateLock = new Object();
    private final Handler mServiceHandler;
    private final ImapMailClient mImapMailClient;
    private final PopMailClient mPopMailClient;
    /**
     * Copy-on-write so listeners can be added or removed while a notification is iterating them.
     */
    private final List<IOnStateChangedListener> mListeners;
    /**
     * Non-null only when watch triggering is on and the GATT service supplied the features
     * service; null makes manual checks use the timer path.
     */
    private RemoteCasioWatchFeaturesService mWatchFeaturesService = null;
    private final RemoteWatchFeatureServiceListener mWatchFeatureServiceListener = new RemoteWatchFeatureServiceListener();

    public static interface IOnStateChangedListener {
        public void onStateChanged(State aState);
    }

    // =================================================================================================================
    // <init>
    public MailServer(GattClientService aGattClientService, boolean aEnablePolling, boolean aTriggerFromWatch,
            Handler aServiceHandler) {
        mGattClientService = aGattClientService;
        mDBHelper = CasioLib.getInstance().getDBHelper();
        mEnablePolling = aEnablePolling;
        mTriggerFromWatch = aTriggerFromWatch;
        mServiceHandler = aServiceHandler;
        mImapMailClient = new ImapMailClient(aGattClientService);
        mPopMailClient = new PopMailClient(aGattClientService);
        mListeners = new CopyOnWriteArrayList<>();
        // Subscribes here so BLE setting reads and changes reach
        // RemoteWatchFeatureServiceListener; close removes the subscription.
        if (aTriggerFromWatch) {
            mWatchFeaturesService = aGattClientService.getCasioWatchFeaturesService();
            if (mWatchFeaturesService != null)
                mWatchFeaturesService.addListener(mWatchFeatureServiceListener);
        }
    }

    // =================================================================================================================
    // Override/Implement from ICasioLibServer
    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType aConnectType) {
        // watch interval changes -> launch timer
        final SharedPreferences prefences = CasioLibPrefs.getSharedPreferences(mGattClientService);
        // Lets a change of mail_interval reschedule polling for as long as this server is open.
        prefences.registerOnSharedPreferenceChangeListener(mSharedPerfenceListener);
        // True makes the first polling check run at once rather than after one interval.
        resetPollingSchedule(true);

        // check Alert enable by BLE command.
        if (mWatchFeaturesService != null && isEnabledIncomingMailAlert()
                && getEnableMailAccountInfoList().size() > 0) {
            // The read type must be set before the read is issued, because onReadSettingForBLE
            // uses it to decide whether the result belongs to a check; IN_CONNECT also means a
            // DISABLE_ALERT result is not written back to the watch.
            mWatchFeatureServiceListener.setExeCheckNextReadType(ExeCheckNextReadType.IN_CONNECT);
            mWatchFeaturesService.readCasioSettingForBLE();
        }
    }

    @Override
    public void close() {
        // Once CLOSED, changeState matches neither of its transitions, so in-flight account
        // callbacks see a state other than CHECKING and stop.
        synchronized (mStateLock) {
            mState = State.CLOSED;
        }
        final SharedPreferences prefences = CasioLibPrefs
                .getSharedPreferences(mGattClientService);
        prefences.unregisterOnSharedPreferenceChangeListener(mSharedPerfenceListener);
        mImapMailClient.close();
        mPopMailClient.close();
        // Only the polling timer is cancelled here; a manual check already scheduled is left as it
        // is.
        mGattClientService.cancel(Const.TIMERID_POLLING);
        if (mWatchFeaturesService != null) {
            mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
            mWatchFeaturesService = null;
        }
    }

    // =================================================================================================================
    // Public method
    public void addListener(IOnStateChangedListener aListener) {
        mListeners.add(aListener);
    }

    public void removeListener(IOnStateChangedListener aListener) {
        mListeners.remove(aListener);
    }

    /**
     * Accepts only WAIT to CHECKING and CHECKING to WAIT and silently ignores anything else, such
     * as WAIT to WAIT, which does not notify; callers must hold mStateLock.
     */
    private void changeState(State aNextState, boolean aIsReadWfsBleOnChecking) {
        if (mState == State.WAIT && aNextState == State.CHECKING) {
            mState = aNextState;
            mIsReadWfsBleOnStateChecking = aIsReadWfsBleOnChecking;
            notifyOnStateChanged();
        } else if (mState == State.CHECKING && aNextState == State.WAIT) {
            mState = aNextState;
            mIsReadWfsBleOnStateChecking = false;
            notifyOnStateChanged();
        }
    }

    private void notifyOnStateChanged() {
        // Listeners run on the service handler thread and read mState when the runnable executes,
        // so two quick changes can both report the later state.
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                State state;
                synchronized (mStateLock) {
                    state = mState;
                }
                // Iterates a snapshot so a listener may remove itself during the callback.
                final List<IOnStateChangedListener> listeners = new ArrayList<>(mListeners);
                for (IOnStateChangedListener listener : listeners) {
                    listener.onStateChanged(state);
                }
            }
        });
    }

    public State getState() {
        synchronized (mStateLock) {
            return mState;
        }
    }

    public boolean isEnabledPolling() {
        return mEnablePolling;
    }

    public void requestManualMailCheck() {
        synchronized (mStateLock) {
            // A request made while a check is running or after close is dropped without any
            // callback.
            if (mState != State.WAIT) {
                return;
            }
        }

        if (mWatchFeaturesService == null) {
            // Without the features service, the polling task runs immediately under the manual
            // timer key, with no BLE round trip.
            PollingTimerTask run = new PollingTimerTask();
            mGattClientService.schedule(Const.TIMERID_MANUAL, run, 0L);
        } else {
            synchronized (mStateLock) {
                // Enters CHECKING with the BLE flag set, so that executeCheckNewMail, called after
                // the read completes, proceeds instead of returning BEFORE_RUNNING.
                changeState(State.CHECKING, true);
            }
            mWatchFeatureServiceListener.setExeCheckNextReadType(ExeCheckNextReadType.IN_MANUAL);
            mWatchFeaturesService.readCasioSettingForBLE();
        }
    }

    // =================================================================================================================
    // Private method
    private void resetPollingSchedule(boolean aImmediate) {
        if (!mEnablePolling) // Polling is not used in this mode.
            return;

        // Cancelling first keeps at most one repeating polling entry.
        mGattClientService.cancel(Const.TIMERID_POLLING);
        // mail_interval: minute to millisecond.
        int delay = (int) TimeUnit.MINUTES.toMillis(CasioLibPrefs.getInterval(mGattClientService,
                "mail_interval"));
        // For example, an interval of 15 minutes gives a delay of 900000 ms for both the first run
        // (unless immediate) and the repeat period.
        final PollingTimerTask polling = new PollingTimerTask();
        mGattClientService.schedule(Const.TIMERID_POLLING, polling,
                aImmediate ? 0L : delay, delay);
    }

    private boolean isEnabledIncomingMailAlert() {
        // Watch-triggered mode always counts as enabled, whatever the notification preference
        // says.
        return mTriggerFromWatch
                || CasioLibPrefs.isEnabledIncomingMailAlertNotification(mGattClientService);
    }

    /**
     * Takes the list from the DB helper and removes disabled accounts from it in place before
     * returning it.
     */
    private List<MailAccountInfo> getEnableMailAccountInfoList() {
        final List<MailAccountInfo> infoList = mDBHelper.getMailAccountInfoList();
        final Iterator<MailAccountInfo> iterator = infoList.iterator();
        while (iterator.hasNext()) {
            final MailAccountInfo info = iterator.next();
            if (!info.isEnabled())// Disabledアカウトは除外
            {
                iterator.remove();
                continue;
            }
        }
        return infoList;
    }

    private void executeCheckNewMail(IOnFinishedMailCheckListener aOnFinishedMailCheckListener) {
        // When alerts are off, the check reports DISABLE_ALERT and returns to WAIT, which also
        // undoes the CHECKING state set by a manual request.
        if (!isEnabledIncomingMailAlert()) {
            if (aOnFinishedMailCheckListener != null)
                aOnFinishedMailCheckListener.onFinishedMailCheck(null, ResultCode.DISABLE_ALERT);
            synchronized (mStateLock) {
                changeState(State.WAIT, false);
            }
            return;
        }

        List<MailAccountInfo> infoList = getEnableMailAccountInfoList();
        int accountCount = infoList.size();
        if (accountCount == 0) {// 表示対象のアカウントがない場合
            if (aOnFinishedMailCheckListener != null)
                aOnFinishedMailCheckListener.onFinishedMailCheck(null, ResultCode.DISABLE_ALERT);
            synchronized (mStateLock) {
                changeState(State.WAIT, false);
            }
            return;
        }

        // From WAIT the check enters CHECKING. In any other state it continues only if the BLE
        // flag was set by a manual request; otherwise it reports BEFORE_RUNNING and leaves the
        // state unchanged.
        synchronized (mStateLock) {
            if (mState == State.WAIT)
                changeState(State.CHECKING, false);
            else {
                if (!mIsReadWfsBleOnStateChecking) {
                    Log.d(Log.Tag.MAIL,
                            "don't run mail check schedule because before task is running.");
                    if (aOnFinishedMailCheckListener != null)
                        aOnFinishedMailCheckListener.onFinishedMailCheck(null,
                                ResultCode.BEFORE_RUNNING);
                    return;
                }
            }
            // Clearing the flag means a second entry during the same check is rejected.
            mIsReadWfsBleOnStateChecking = false;
        }

        boolean isFiltering = CasioLibPrefs.isEnabledMailFilteringContacts(mGattClientService);
        // mail_interval: minute to millisecond.
        long interval = TimeUnit.MINUTES.toMillis(CasioLibPrefs.getInterval(mGattClientService,
                "mail_interval"));
        // The deadline is the corrected current time plus one interval; for example, 15 minutes
        // puts it 900000 ms ahead. The same deadline is passed to every client.
        long deadline = TimeCorrectInfo.getInstance().currentTimeMillis() + interval;
        // One aggregator per check, with its countdown equal to the number of enabled accounts.
        // Each client must report exactly once per account, or the check never returns to WAIT.
        OnFinishedMailCheckListener listener = new OnFinishedMailCheckListener(accountCount,
                aOnFinishedMailCheckListener);
        CasioLibUtil.DeviceType limitedDevice = mGattClientService.getConnectionDeviceType();
        for (MailAccountInfo info : infoList) {
            if (info.isImap()) {
                mImapMailClient.checkNewMail(limitedDevice, info, isFiltering, deadline,
                        mTriggerFromWatch, listener);
            } else {
                mPopMailClient.checkNewMail(limitedDevice, info, isFiltering, deadline,
                        mTriggerFromWatch, listener);
            }
        }
    }

    /**
     * Writes one new alert carrying the mail's display string, and does nothing if the alert
     * notification service is unavailable.
     */
    private void notifyNewMailToGshock(NewMailInfo aNewMailInfo) {
        RemoteCasioAlertNotificationService notifService = mGattClientService
                .getCasioAlertNotificationService();
        if (notifService != null) {
            String message = aNewMailInfo.getDisplayString();
            notifService.writeNewAlert((byte) 0x01, (byte) 0x01/*
                                                                 * 1件
                                                                 */, message);
        }
    }

    //일정시간 간격으로 자동으로 체크하여 통보한다
    private class PollingTimerTask implements Runnable {
        @Override
        public void run() {
            Log.d(Log.Tag.MAIL, "PollingTimerTask run()");
            // A null listener marks a polling or manual check, so a found mail goes to
            // notifyNewMailToGshock instead of back into the BLE setting.
            executeCheckNewMail(null);
        }
    }

    public static enum State {
        WAIT, CHECKING, CLOSED
    }

    /**
     * Tells which request the next BLE setting read answers; NONE makes read results ignored.
     */
    public static enum ExeCheckNextReadType {
        NONE, IN_CONNECT, IN_MANUAL;
    }

    /**
     * Collects one callback per account, keeps the newest mail seen, and finishes the check on the
     * last callback.
     */
    private class OnFinishedMailCheckListener implements IOnFinishedMailCheckListener {
        private IOnFinishedMailCheckListener mOnFinishedMailCheckListener = null;
        private final AtomicInteger mCallbackCountdown;
        private NewMailInfo mNewestMailInfo = null;
        private final Object mNewestMailInfoLock = new Object();

        public OnFinishedMailCheckListener(int aAccountCount,
                IOnFinishedMailCheckListener aOnFinishedMailCheckListener) {
            this.mCallbackCountdown = new AtomicInteger(aAccountCount);
            this.mOnFinishedMailCheckListener = aOnFinishedMailCheckListener;
        }

        @Override
        public void onFinishedMailCheck(NewMailInfo aNewMailInfo, ResultCode aCode) {
            Log.d(Log.Tag.MAIL, "onFinishedMailCheck() NewMailInfo=" + aNewMailInfo);

            synchronized (mStateLock) {
                // The check was ended by close or by a state reset. The outer listener gets
                // DISABLE_ALERT once and is then cleared, so later account callbacks do not repeat
                // it.
                if (mState != State.CHECKING) {
                    if (mOnFinishedMailCheckListener != null) {
                        mOnFinishedMailCheckListener.onFinishedMailCheck(null,
                                ResultCode.DISABLE_ALERT);
                        mOnFinishedMailCheckListener = null;
                    }
                    return;
                }
            }

            synchronized (mNewestMailInfoLock) {
                // Keeps the mail with the larger date. With a stored date of 200, an incoming 150
                // is replaced by the stored mail and an incoming 250 becomes the new newest; a
                // null incoming uses the stored one, and equal dates let the incoming mail replace
                // it.
                if (aNewMailInfo == null
                        || (mNewestMailInfo != null && mNewestMailInfo.getDate() > aNewMailInfo
                        .getDate())) {
                    aNewMailInfo = mNewestMailInfo;
                } else {
                    mNewestMailInfo = aNewMailInfo;
                }
            }

            // 内部コールバックカウントダウン
            if (mCallbackCountdown.decrementAndGet() > 0) {
                // For example, with 3 accounts the first two callbacks decrement to 2 and 1 and
                // return here, and only the third reaches 0 and continues.
                return;
            }

            synchronized (mStateLock) {
                // State is checked again because close may have run while the accounts were being
                // checked.
                if (mState != State.CHECKING)
                    return;
                changeState(State.WAIT, false);
            }

            // check available 'incoming mail alert'.
            if (isEnabledIncomingMailAlert()) {
                // Only the last callback's result code is forwarded, paired with the newest mail
                // from all accounts.
                if (mOnFinishedMailCheckListener == null) {// polling/manual
                    if (aNewMailInfo != null)
                        notifyNewMailToGshock(aNewMailInfo);
                } else {// watch request
                    // -> statusを返す
                    mOnFinishedMailCheckListener
                            .onFinishedMailCheck(aNewMailInfo, aCode);
                }
            } else {// 受信時に通知不許可な場合

                // 終わったことは通知しないとイカン
                if (mOnFinishedMailCheckListener != null)
                    mOnFinishedMailCheckListener.onFinishedMailCheck(null,
                            ResultCode.DISABLE_ALERT);
            }
        }
    }

    /**
     * Only mail_interval changes matter; rescheduling is posted to the service handler and waits
     * one full interval before the next check.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mSharedPerfenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences aSharedPreferences, String aKey) {
            if ("mail_interval".equals(aKey)) {
                mServiceHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        resetPollingSchedule(false);
                    }
                });
            }
        }
    };

    private class RemoteWatchFeatureServiceListener extends
            RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
        /**
         * Written just before each readCasioSettingForBLE and reset after the matching result, so
         * reads with no pending request are ignored.
         */
        private ExeCheckNextReadType mExeCheckNextReadType = ExeCheckNextReadType.NONE;

        public void setExeCheckNextReadType(ExeCheckNextReadType aExeCheckNextReadType) {
            mExeCheckNextReadType = aExeCheckNextReadType;
        }

        @Override
        public void onChangedSettingForBLE(byte[] aBleValue) {
            if (RemoteCasioWatchFeaturesService.isBLEAvailabilityConfirmationEnable(aBleValue)) {
                // Change notifications always write back a DISABLE_ALERT result as well; if a
                // check is already running, BEFORE_RUNNING makes the callback write nothing.
                executeCheckNewMailAtWfsBle(aBleValue, true);
            }
        }

        @Override
        public void onReadSettingForBLE(int aResult, byte[] aBleValue, boolean aEnabledDeviceName) {
            if (mExeCheckNextReadType != ExeCheckNextReadType.NONE) {
                if (aResult == 0) { // read succeeded
                    executeCheckNewMailAtWfsBle(aBleValue,
                            mExeCheckNextReadType == ExeCheckNextReadType.IN_MANUAL);
                } else {
                    // A failed read ends the CHECKING state that a manual request set before
                    // reading.
                    synchronized (mStateLock) {
                        changeState(State.WAIT, false);
                    }
                }
                // Reset after any read so the next unsolicited read result does not start a check.
                mExeCheckNextReadType = ExeCheckNextReadType.NONE;
            }
        }

        private void executeCheckNewMailAtWfsBle(final byte[] aBleValue,
                final boolean aNotifyAtDisable) {
            MailServer.this.executeCheckNewMail(new IOnFinishedMailCheckListener() {

                @Override
                public void onFinishedMailCheck(NewMailInfo aNewMailInfo, ResultCode aCode) {
                    // BEFORE_RUNNING never writes anything. DISABLE_ALERT is written only when
                    // aNotifyAtDisable is true, which holds for manual requests and watch change
                    // notifications but not for connect-time reads.
                    if (aCode != ResultCode.BEFORE_RUNNING
                            && (aNotifyAtDisable || aCode != ResultCode.DISABLE_ALERT)) {
                        // Works on a copy so the captured setting bytes are not altered.
                        byte[] newData = Arrays.copyOf(aBleValue, aBleValue.length);

                        // DISABLE_ALERT clears the confirmation-enable setting. Any other code
                        // sets it, and the confirmation-data setting records whether a new mail
                        // was found.
                        if (aCode == ResultCode.DISABLE_ALERT) {
                            RemoteCasioWatchFeaturesService.setBLEAvailabilityConfirmationEnable(
                                    newData, false);
                        } else {
                            RemoteCasioWatchFeaturesService.setBLEAvailabilityConfirmationEnable(
                                    newData, true);

                            if (aNewMailInfo == null) {
                                RemoteCasioWatchFeaturesService
                                        .setBLEAvailabilityConfirmationData(newData, false);
                            } else {
                                RemoteCasioWatchFeaturesService
                                        .setBLEAvailabilityConfirmationData(newData, true);
                            }
                        }

                        // Write ble data.
                        if (mWatchFeaturesService != null) {
                            mWatchFeaturesService.writeCasioSettingForBLE(newData);
                        }
                    }
                }
            });
        }
    }
}
