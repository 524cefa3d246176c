package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.CasioLibUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Client for the watch-features GATT service. It routes write, read, change and descriptor-write
 * callbacks for this service's characteristics to the registered listeners. Each callback returns
 * true only when the service and characteristic match a branch here. Any other pair returns false,
 * so the event is left to other handlers.
 */
public class RemoteCasioWatchFeaturesService extends RemoteGattServiceBase {

    private final Handler mServiceHandler;
    private final GattClientService mGattClientService;
    /**
     * Holds the saved write type of the convoy characteristic until its descriptor write
     * completes. -1 means nothing is saved, so no restore happens.
     */
    private int mConvoyWriteType = -1;

    public RemoteCasioWatchFeaturesService(BluetoothGattWrapper gattService,
                                           CasioLibUtil.DeviceType deviceType,
                                           GattClientService gattClientService, Handler handler) {
        // The base class is bound to the watch-features service UUID. The dispatch methods below
        // compare against the same constant.
        super(gattService, deviceType, BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE);
        mGattClientService = gattClientService;
        mServiceHandler = handler;
    }

    /**
     * Write-completion callback. The status is forwarded unchanged, so listeners must check it for
     * failure themselves.
     */
    @Override
    protected boolean onCharacteristicWrite(BleConstants.GattUuid serviceUuid,
                                            BleConstants.GattUuid characteristicUuid,
                                            int status, byte[] value) {
        boolean ret = false;
        // Characteristic constants are compared only within this service. A matching
        // characteristic under another service returns false.
        if (serviceUuid == BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE) {
            if(characteristicUuid == BleConstants.GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER) {
                // The connected flag is always true on this path, and the same holds for the other
                // key commander and BLE callbacks in this class.
                notifyOnWriteWfsDestinationOfKeyCommander(status, true);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_DST_FLAG) {
                notifyOnWriteWfsDstFlag(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_BLE) {
                notifyOnWriteWfsSettingForBLE(status, true);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_ALM) {
                notifyOnWriteWfsSettingForALM(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_TMR) {
                notifyOnWriteWfsSettingForTMR(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_BASIC) {
                notifyOnWriteWfsSettingForBasic(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_HAND_SET) {
                notifyOnWriteWfsSettingForHandSet(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_STW) {
                notifyOnWriteWfsSettingForSTW(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_DATA_REQUEST_SP) {
                notifyOnWriteWfsDataRequestSP(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_CONVOY) {
                notifyOnWriteWfsConvoy(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_DST_WATCH_STATE) {
                notifyOnWriteWfsDstWatchState(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_DST_SETTING) {
                notifyOnWriteWfsDstSetting(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_CITY_NAME) {
                // Only the city name, all features and correct sensor write results pass the
                // written bytes on. The other write results carry just the status.
                notifyOnWriteWfsCityName(status, value);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_VERSION_INFORMATION) {
                notifyOnWriteWfsVersionInformation(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_DST_TRANSACTION) {
                notifyOnWriteWfsDstTransaction(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_APP_INFORMATION) {
                notifyOnWriteWfsAppInformation(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_WATCH_NAME) {
                notifyOnWriteWfsWatchName(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_READ_REQUEST_FOR_ALL_FEATURES) {
                notifyOnWriteWfsReadRequestForAllFeatures(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_ALL_FEATURES) {
                notifyOnWriteWfsAllFeatures(status, value);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_LOCATION_AND_RADIO_INFORMATION) {
                notifyOnWriteWfsLocationAndRadioInformation(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_LEAP_SECOND_INFORMATION) {
                notifyOnWriteWfsLeapSecondInformation(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME) {
                notifyOnWriteWfsSettingForSTWTargetTime(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR) {
                notifyOnWriteWfsSettingForProgramTMR(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_STW_CONNECTION_PARAMETER) {
                notifyOnWriteWfsSettingForSTWConnectionParameter(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_EXERCISE) {
                notifyOnWriteWfsSettingForExercise(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_TIDE_DATA) {
                notifyOnWriteWfsTideData(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_SENSOR) {
                notifyOnWriteWfsSettingForSensor(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_REMINDER_NAME) {
                notifyOnWriteWfsReminderName(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_REMINDER) {
                notifyOnWriteWfsSettingForReminder(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_COUNT_DOWN_ALARM_NAME) {
                notifyOnWriteWfsCountDownAlarmName(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_COUNT_DOWN_ALARM) {
                notifyOnWriteWfsSettingForCountDownAlarm(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_LAST_TIME) {
                notifyOnWriteWfsSettingForSTWTargetLastTime(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_LOCATION_INDICATOR) {
                notifyOnWriteWfsLocationIndicator(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_CORRECT_SENSOR) {
                notifyOnWriteWfsCorrectSensor(status, value);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_MISSION_LOG) {
                notifyOnWriteWfsMissionLog(status);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE) {
                notifyOnWriteWfsSettingForModeCustomize(status);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Read-completion callback. The value is forwarded as received and may be null or short when
     * the status reports a failure.
     */
    @Override
    protected boolean onCharacteristicRead(BleConstants.GattUuid serviceUuid,
                                           BleConstants.GattUuid characteristicUuid, int status, byte[] value) {
        boolean ret = false;
        // Reads follow the same guard. Only characteristics under the watch-features service are
        // handled.
        if (serviceUuid == BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE) {
            if(characteristicUuid == BleConstants.GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER) {
                // A null value stays null instead of being converted, so listeners must handle a
                // null destination, for example after a failed read.
                notifyOnReadWfsDestinationOfKeyCommander(status, value == null ? null : CasioLibUtil.toString(value), true);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_DST_FLAG) {
                notifyOnReadWfsDstFlag(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_BLE_FEATURES) {
                notifyOnReadWfsBLEFeatures(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_BLE) {
                notifyOnReadWfsSettingForBLE(status, value, true);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_ALM) {
                notifyOnReadWfsSettingForALM(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_TMR) {
                notifyOnReadWfsSettingForTMR(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_BASIC) {
                notifyOnReadWfsSettingForBasic(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_STW) {
                // STW settings, app information and watch name reads go to their own handlers
                // instead of a plain notify, so behaviour may differ from the neighbouring
                // branches.
                onReadWfsSettingForSTW(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_DST_WATCH_STATE) {
                notifyOnReadWfsDstWatchState(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_DST_SETTING) {
                notifyOnReadWfsDstSetting(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_CITY_NAME) {
                notifyOnReadWfsCityName(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_VERSION_INFORMATION) {
                notifyOnReadWfsVersionInformation(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_APP_INFORMATION) {
                onReadWfsAppInformation(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_WATCH_NAME) {
                onReadWfsWatchName(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_MODULE_ID) {
                notifyOnReadWfsModuleId(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_KISYU_DATA_INFORMATION) {
                notifyOnReadWfsKisyuDataInformation(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_WATCH_CONDITION) {
                notifyOnReadWfsWatchCondition(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_LOCATION_AND_RADIO_INFORMATION) {
                notifyOnReadWfsLocationAndRadioInformation(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_TIME) {
                notifyOnReadWfsSettingForSTWTargetTime(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_PROGRAM_TMR) {
                notifyOnReadWfsSettingForProgramTMR(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_STW_CONNECTION_PARAMETER) {
                notifyOnReadWfsSettingForSTWConnectionParameter(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_STW_CONTROL) {
                notifyOnReadWfsSTWControl(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_EXERCISE) {
                notifyOnReadWfsSettingForExercise(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_TIDE_DATA) {
                notifyOnReadWfsTideData(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_SENSOR) {
                notifyOnReadWfsSettingForSensor(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_REMINDER_NAME) {
                notifyOnReadWfsReminderName(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_REMINDER) {
                notifyOnReadWfsSettingForReminder(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_COUNT_DOWN_ALARM_NAME) {
                notifyOnReadWfsCountDownAlarmName(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_COUNT_DOWN_ALARM) {
                notifyOnReadWfsSettingForCountDownAlarm(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_STW_TARGET_LAST_TIME) {
                notifyOnReadWfsSettingForSTWTargetLastTime(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_LOCATION_INDICATOR) {
                notifyOnReadWfsLocationIndicator(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_CORRECT_SENSOR) {
                notifyOnReadWfsCorrectSensor(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_MISSION_LOG) {
                notifyOnReadWfsMissionLog(status, value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_MODE_CUSTOMIZE) {
                notifyOnReadWfsSettingForModeCustomize(status, value);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Notification callback. No status exists here, and the value is passed as received.
     */
    @Override
    protected boolean onCharacteristicChanged(BleConstants.GattUuid serviceUuid,
                                              BleConstants.GattUuid characteristicUuid, byte[] value) {
        boolean ret = false;
        // Notifications are handled only for these characteristics. Others under this service
        // return false without notifying anyone.
        if (serviceUuid == BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE) {
            if(characteristicUuid == BleConstants.GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER) {
                // Same null rule as the read path. A notification without a payload reaches
                // listeners as a null destination.
                notifyOnChangeDestinationOfKeyCommander(value == null ? null : CasioLibUtil.toString(value));
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_BLE) {
                onCasioSettingForBLEChanged(value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_HAND_SET) {
                onCasioSettingForHandSetChanged(value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_DATA_REQUEST_SP) {
                onCasioDataRequestSPChanged(value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_CONVOY) {
                notifyOnChangeWfsConvoy(value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_ALL_FEATURES) {
                notifyOnChangeWfsAllFeatures(value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_STW_CONTROL) {
                // The command is logged through the message hook only when the host package is the
                // sample app. Listeners below are notified in every package.
                if("com.dradania.casiolib.SampleApp".equals(mGattClientService.getPackageName())) {
                    // The decoded command is used only for this log message. Listeners receive the
                    // raw bytes.
                    int command = getSTWControlCommand(value);
                    CasioLibUtil.notifyMessage(mGattClientService, "STW Control Command: "+command, 998);
                }
                notifyOnChangeSTWControl(value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_LOCATION_INDICATOR) {
                notifyOnChangeWfsLocationIndicator(value);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_CORRECT_SENSOR) {
                notifyOnChangeWfsCorrectSensor(value);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Called when a descriptor write completes, typically enabling notifications through the CCC
     * descriptor.
     */
    @Override
    protected boolean onDescriptorWrite(BleConstants.GattUuid serviceUuid,
                                        BleConstants.GattUuid characteristicUuid,
                                        BleConstants.GattUuid descriptorUuid, int status) {
        boolean ret = false;
        // Descriptor writes for other services fall through and return false.
        if(serviceUuid == BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE) {
            if(characteristicUuid == BleConstants.GattUuid.CASIO_DESTINATION_OF_KEY_COMMANDER &&
                descriptorUuid == BleConstants.GattUuid.CCC) {
                notifyOnWriteDestinationOfKeyCommanderCcc(status, true);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_BLE &&
                    descriptorUuid == BleConstants.GattUuid.CCC) {
                notifyOnWriteWfsSettingForBLECcc(status, true);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_SETTING_FOR_HAND_SET &&
                    descriptorUuid == BleConstants.GattUuid.CCC) {
                notifyOnWriteWfsSettingForHandSetCcc(status, true);
                ret = true;
            }else if (characteristicUuid == BleConstants.GattUuid.CASIO_DATA_REQUEST_SP) {
                notifyOnWriteWfsDataRequestSPCcc(status);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_CONVOY) {
                // Restore the write type that was saved before enabling the convoy notification
                if(mConvoyWriteType != -1) {
                    BluetoothGattService gattService = getService(BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE);
                    if (gattService != null) {
                        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(BleConstants.GattUuid.CASIO_CONVOY.getUuid());
                        if(gattCharacteristic != null){
                            gattCharacteristic.setWriteType(mConvoyWriteType);
                        }
                    }
                    // Clear the saved value right after restoring it. A later descriptor write on
                    // the convoy characteristic then leaves the write type alone until a new value
                    // is saved.
                    mConvoyWriteType = -1;
                }
                notifyOnWriteWfsConvoyCcc(status);
                ret = true;
            }else if(characteristicUuid == BleConstants.GattUuid.CASIO_ALL_FEATURES &&
                    descriptorUuid == BleConstants.GattUuid.CCC) {
                notifyOnWriteWfsAllFeaturesCcc(status);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * <p>Add an {@link RemoteWatchFeatureServiceListenerBase} to the service to listen the
     * commands received from the Remote device.</br></p>
     *
     * @param listener
     */
    public void addListener(RemoteWatchFeatureServiceListenerBase listener) {
        // Duplicates are allowed. A listener added twice gets every callback twice until it is
        // removed twice.
        mListeners.add(listener);
    }

    /**
     * <p>Remove an {@link RemoteWatchFeatureServiceListenerBase} from the service so that it no
     * longer listens the commands received from the Remote device.</br></p>
     * @param listener
     */
    public void removeListener(RemoteWatchFeatureServiceListenerBase listener) {
        // Removes only the first matching entry. Removing a listener that was never added has no
        // effect.
        mListeners.remove(listener);
    }

    /**
     * Copy-on-write lets listeners be added or removed from any thread while a notification is
     * running. A running loop keeps the set it started with.
     */
    private final List<RemoteWatchFeatureServiceListenerBase> mListeners =
            new CopyOnWriteArrayList<RemoteWatchFeatureServiceListenerBase>();

    /**
     * Fans the write result out to every listener in registration order. An exception thrown by
     * one listener stops delivery to the rest.
     */
    private void notifyOnWriteWfsDestinationOfKeyCommander(final int status, final boolean connected) {
        // Iterate over a separate copy, so a listener that adds or removes listeners inside its
        // callback does not change who receives the current event.
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase l : listeners) {
            l.onWriteDestinationOfKeyCommander(status, connected);
        }
    }
    /**
     * The destination string may be null, as set by the caller.
     */
    private void notifyOnReadWfsDestinationOfKeyCommander(final int status,
                                                                 final String destination,
                                                                 final boolean keyCommanderDestination) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase l : listeners) {
            l.onReadDestinationOfKeyCommander(status, destination, keyCommanderDestination);
        }
    }

    /**
     * Result of writing the key commander CCC descriptor. Listeners use the status to tell whether
     * notifications were enabled.
     */
    private void notifyOnWriteDestinationOfKeyCommanderCcc(final int status, final boolean connected) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase l : listeners) {
            l.onWriteDestinationOfKeyCommanderCcc(status, connected);
        }
    }

    /**
     * Delivered for unsolicited changes from the watch, not for reads.
     */
    private void notifyOnChangeDestinationOfKeyCommander(final String destination) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase l : listeners) {
            l.onChangedDestinationOfKeyCommander(destination);
        }
    }

    /**
     * Carries only the status, so listeners must keep the bytes they wrote if they need them.
     */
    private void notifyOnWriteWfsDstFlag(final int status) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase l : listeners) {
            l.onWriteDstFlag(status);
        }
    }

    /**
     * The raw bytes reach every listener as the same array, so a listener that modifies it changes
     * what later listeners see.
     */
    private void notifyOnReadWfsDstFlag(final int status, final byte[] value) {
        List<RemoteWatchFeatureServiceListenerBase> listeners =
                new ArrayList<RemoteWatchFeatureServiceListenerBase>(mListeners);
        for (RemoteWatchFeatureServiceListenerBase l : listeners) {
            l.onReadDstFlag(status, value);
        }
    }

}
