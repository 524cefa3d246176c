/*
 * Implements the KEY_COMMANDER_SERVICE GATT service. It publishes a write-only KEY_CONTAINER
 * characteristic that receives button presses from the watch, plus a readable NAME_OF_APPLICATION
 * characteristic with a CCC descriptor. GattServerService offers it each request, and each handler
 * returns true only when the UUIDs match its own, sending any reply itself. A KEY_CONTAINER write
 * is decoded into a watch button, mapped through the connected watch's WatchInfo to a
 * ButtonFunction, and turned into media-button broadcasts or a music volume step.
 * requestRegisterService also registers a MusicReceiver, which close unregisters.
 */
package com.dradania.casiolib.ble.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.view.KeyEvent;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.receiver.MusicReceiver;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * KeyCommander Service の実装。<br>
 * <p>
 * GATT Service UUID: KEY_COMMANDER_SERVICE<br>
 * GATT Characteristic UUID: KEY_CONTAINER、NAME_OF_APPLICATION
 * </p>
 */
public class KeyCommanderService extends GattServiceBase {

    // key profiles offset / mask
    private static final int OFFSET_KEY_PROFILES = 0;
    /**
     * Byte index of the button enumeration in a KEY_CONTAINER write; byte 0 holds the key profile.
     */
    private static final int OFFSET_KEY_ENUMERATION = 1;
    /**
     * Low two bits of the profile byte, and only category 0 counts as a button press. For example,
     * 0x04 & 0x03 = 0 is handled, while 0x01 & 0x03 = 1 is ignored but still acknowledged.
     */
    public static final int KEY_PROFILES_CATEGORIES_MASK = 0x03;
    /**
     * Low four bits of the enumeration byte select the button; for example, 0x23 & 0x0f = 3.
     */
    private static final int KEY_BUTTON_MASK = 0x0f;

    /**
     * Used as Context for preferences, broadcasts and system services, and as the source of the
     * connected device and its WatchInfo.
     */
    private final GattClientService mGattClientService;
    private final Handler mServiceHandler;

    /** NAME_OF_APPLICATION に対する CCC Descriptor の値。 */
    private static byte[] sNameOfApplicationCccDescVal = {
            0x00, 0x00,
    };

    /** Music Application 名。 */
    private final String mMusicNameOfApplication;
    
    /**
     * Created in registerMusicReceiver, so it is null until requestRegisterService has run. The
     * volume cases and the default case of execButtonFunction call it.
     */
    private MusicReceiver mMusicReceiver = null;
    
    public KeyCommanderService(final BluetoothGattServer bluetoothGattServer,
                               final GattServerService gattServerService, final Handler serviceHandler) {
        super(bluetoothGattServer);

        mGattClientService = gattServerService.getGattClientService();
        mServiceHandler = serviceHandler;
        // Resolved once from the configured string resource. For GMIX_GBA_400 watches it must
        // equal the stored app-control name before a button press is executed.
        mMusicNameOfApplication = mGattClientService.getString(CasioLib.getInstance().getConfig().mNameOfApplicationResId);
    }

    /**
     * Service 要求。 <br>
     * <p>
     * GATT Service UUID: KEY_COMMANDER_SERVICE<br>
     * GATT Characteristic UUID: KEY_CONTAINER、NAME_OF_APPLICATION
     * </p><br>
     * <br>
     * GATT Server へサービスを登録するリクエストを送る。
     * GATT Service/Characteristic/Descriptor を作成して、それぞれの実装が呼び出されるように登録。
     */
    @Override
    public void requestRegisterService() {
        // GATTサーバーサービスのインスタンス作成
        BluetoothGattService server_service = new BluetoothGattService(
                BleConstants.GattUuid.KEY_COMMANDER_SERVICE.getUuid(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // Characteristic: Container
        BluetoothGattCharacteristic characteristicWrite = new BluetoothGattCharacteristic(
                BleConstants.GattUuid.KEY_CONTAINER.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        // 初期値は空
        byte[] defaultValue = new byte[0];
        // The container is write-only and its contents are handled in
        // onCharacteristicWriteRequest, so the stored value is only a placeholder.
        characteristicWrite.setValue(defaultValue);

        // Characteristic: NAME_OF_APPLICATION
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                BleConstants.GattUuid.NAME_OF_APPLICATION.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // This value is a snapshot taken at registration. Read requests rebuild it from
        // preferences, so replies reflect the current setting.
        byte[] value = createNameOfApplicationValue();
        characteristic.setValue(value);

        // Descriptor: NAME_OF_APPLICATION の CCC
        int permission = BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE;
        BluetoothGattDescriptor cccDesc = new BluetoothGattDescriptor(
                BleConstants.GattUuid.CCC.getUuid(), permission);
        // Each registration resets the static CCC value to the default, dropping any value the
        // phone wrote earlier. Being static, it is shared by all instances.
        sNameOfApplicationCccDescVal = BleConstants.DEFAULT_CCC_VALUE;
        cccDesc.setValue(sNameOfApplicationCccDescVal);
        characteristic.addDescriptor(cccDesc);
        server_service.addCharacteristic(characteristicWrite);
        server_service.addCharacteristic(characteristic);

        // GATTサーバーへ登録
        // (GATTサーバーへリクエストを送るだけなので、ここで登録完了を待たない)
        addService(server_service);

        // Registered on every requestRegisterService call and unregistered in close, which
        // GattServerService calls before each rebuild.
        registerMusicReceiver();
    }

    /**
     * KeyCommander Service で生成したインスタンスのクローズ処理を行う
     */
    @Override
    protected void close() {
        // close releases only the receiver; the GATT service itself is cleared by
        // GattServerService.
        unregisterMusicReceiver();
    }

    @Override
    public boolean onCharacteristicReadRequest(BleConstants.GattUuid serviceUuid,
                                               BleConstants.GattUuid characteristicUuid, BluetoothDevice device,
                                               int requestId) {
        byte[] sendValue = null;
        // Enum constants are compared by identity. Any other service or characteristic leaves
        // sendValue null, so the request is declined.
        if (serviceUuid == BleConstants.GattUuid.KEY_COMMANDER_SERVICE) {
            if (characteristicUuid == BleConstants.GattUuid.NAME_OF_APPLICATION) {
                // NAME_OF_APPLICATION を返す
                sendValue = createNameOfApplicationValue();
                // Tells the client service that the watch read the name, before the response is
                // sent.
                mGattClientService.onReadNameOfApplication();
            }
        }

        if (sendValue == null) {
            // 実行可能ではない場合
            return false;
        }
        // このキャラクテリスティック情報を送信する(GATTステータスは GATT_SUCCESS)
        sendResponse(device, requestId,
                BluetoothGatt.GATT_SUCCESS, 0, sendValue);
        // 実行済とする。
        return true;
    }

    @Override
    public boolean onCharacteristicWriteRequest(BleConstants.GattUuid serviceUuid,
                                                BleConstants.GattUuid characteristicUuid, BluetoothDevice device,
                                                int requestId, boolean responseNeeded, int offset, byte[] value) {
        // Becomes true for any write to KEY_CONTAINER, whether or not a button function actually
        // ran.
        boolean wasExec = false;
        if (serviceUuid == BleConstants.GattUuid.KEY_COMMANDER_SERVICE) {
            if (characteristicUuid == BleConstants.GattUuid.KEY_CONTAINER) {
                Log.d(Log.Tag.BLUETOOTH, "receive onCharacteristicWriteRequest - value[0] =" + value[0]
                        + ", value[1] =" + value[1]);
                // execute button function
                // value[1] : key profile data.
                // mask : lower 4 bit.
                int mask = KEY_BUTTON_MASK;
                if ((value[OFFSET_KEY_PROFILES] & KEY_PROFILES_CATEGORIES_MASK) == 0) {

                    // Only the low four bits of byte 1 are looked up. A value with no matching
                    // button yields null, and nothing is executed.
                    WatchInfo.Button button = WatchInfo.Button.getButtonFromKeyCommanderServiceButtonValue(value[OFFSET_KEY_ENUMERATION] & mask);
                    if (button != null) {
                        // 接続中のデバイスタイプの判識
                        BluetoothDevice connectionDevice = mGattClientService.getConnectionDevice();
                        // Stays null when no device is connected or its type is not yet known, and
                        // in either case the press is dropped.
                        CasioLibUtil.DeviceType deviceType = null;
                        if (connectionDevice != null) {
                            deviceType = mGattClientService.getWatchInfo(connectionDevice).getDeviceType();
                        }
                        if (deviceType != null) {
                            // デバイスタイプ確認が済んでいる場合はボタン機能実行
                            String musicAppName = CasioLibPrefs.getAppControlName(mGattClientService);
                            // GMIX-GBA-400接続の場合はAPP NAMEが一致している場合のみ実行
                            if (deviceType != CasioLibUtil.DeviceType.GMIX_GBA_400 || mMusicNameOfApplication.equals(musicAppName)) {
                                // For GMIX_GBA_400 this runs only when the configured music app
                                // name matches the stored app-control name; for every other type
                                // it always runs.
                                execButtonFunction(mGattClientService.getWatchInfo(connectionDevice).getButtonFunction(button));
                            }
                        }
                    }
                }
                // Marking the write as handled even when the press was ignored keeps
                // GattServerService from replying "not supported" to the watch.
                wasExec = true;
            }
        }
        if (!wasExec) {
            // 実行可能ではない場合
            return false;
        }
        // KEY_CONTAINER is declared write-without-response, so responseNeeded is normally false.
        // When it is true, the offset and value are echoed with GATT_SUCCESS.
        if (responseNeeded) {
            sendResponse(device, requestId,
                    BluetoothGatt.GATT_SUCCESS, offset, value);
        }
        // 実行済とする。
        return true;
    }

    @Override
    public boolean onDescriptorReadRequest(BleConstants.GattUuid serviceUuid,
                                           BleConstants.GattUuid characteristicUuid, BleConstants.GattUuid descriptorUuid,
                                           BluetoothDevice device, int requestId) {
        byte[] sendValue = null;
        if (serviceUuid == BleConstants.GattUuid.KEY_COMMANDER_SERVICE) {
            if (characteristicUuid == BleConstants.GattUuid.NAME_OF_APPLICATION) {
                if (descriptorUuid == BleConstants.GattUuid.CCC) {
                    // Returns the static value, which is either the last value written by the
                    // phone or DEFAULT_CCC_VALUE since the last registration.
                    sendValue = sNameOfApplicationCccDescVal;
                }
            }
        }

        if (sendValue == null) {
            // 実行可能ではない場合
            return false;
        }
        // このディスクリプタ情報を送信する(GATTステータスは GATT_SUCCESS)
        sendResponse(device, requestId,
                BluetoothGatt.GATT_SUCCESS, 0, sendValue);
        // 実行済とする。
        return true;
    }

    @Override
    public boolean onDescriptorWriteRequest(BleConstants.GattUuid serviceUuid,
                                            BleConstants.GattUuid characteristicUuid, BleConstants.GattUuid descriptorUuid,
                                            BluetoothDevice device, int requestId, boolean responseNeeded, int offset,
                                            byte[] value) {
        boolean wasExec = false;
        if (serviceUuid == BleConstants.GattUuid.KEY_COMMANDER_SERVICE) {
            if (characteristicUuid == BleConstants.GattUuid.NAME_OF_APPLICATION) {
                // The written bytes from offset onward are kept only in the static field, which
                // later descriptor reads return. The descriptor object itself is not updated.
                if (descriptorUuid == BleConstants.GattUuid.CCC) {
                    // Phoneから書き込まれた値で設定
                    sNameOfApplicationCccDescVal = CasioLibUtil.getSubByteArray(offset, value);
                    wasExec = true;
                }
            }
        }
        if (!wasExec) {
            // 実行可能ではない場合
            return false;
        }
        if (responseNeeded) {
            sendResponse(device, requestId,
                    BluetoothGatt.GATT_SUCCESS, offset, value);
        }
        // 実行済とする。
        return true;
    }

    /**
     * NAME OF APPLICATION バイナリ創出。
     */
    private byte[] createNameOfApplicationValue() {
        String value = CasioLibPrefs.getNameOfApplication(mGattClientService);
        Log.d(Log.Tag.BLUETOOTH, "createNameOfApplicationValue() value=" + value);
        // Built fresh from preferences on every call, so a changed name shows up on the next read.
        return CasioLibUtil.getBytes(value);
    }

    /**
     * button execution function.
     *
     * @param bf {@link WatchInfo.ButtonFunction}
     */
    private void execButtonFunction(final WatchInfo.ButtonFunction bf) {
        Log.d(Log.Tag.OTHER, "execButtonFunction =" + bf);
        switch (bf) {
            // Each media key sends ACTION_DOWN and then ACTION_UP, so receivers see one complete
            // press.
            case PLAY_PAUSE:
                // music playback  <-> pause
                sendMusicIntent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                sendMusicIntent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                break;
            case NEXT:
                // Next track
                sendMusicIntent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
                sendMusicIntent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
                break;
            case BACK:
                // Previous track
                sendMusicIntent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                sendMusicIntent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                break;
            // Volume steps change the stream directly and then re-send the last track received,
            // through the receiver.
            case VOLUME_PLUS:
                changeVolume(VolumeEvent.PLUS);
                mMusicReceiver.notifyLastReceivedTrack();
                break;
            case VOLUME_MINUS:
                changeVolume(VolumeEvent.MINUS);
                mMusicReceiver.notifyLastReceivedTrack();
                break;
            // OPTIONS_DISPLAY does nothing at all, not even the track notification.
            case OPTIONS_DISPLAY:
                // 何もしない
                break;
            // Any other function only re-sends the last received track.
            default:
                mMusicReceiver.notifyLastReceivedTrack();
                break;
        }
    }

    /**
     * music button event - execute command with pressing button on watch.
     *
     * @param action KeyEvent.action
     * @param keyCode KeyEvent keyCode
     */
    private void sendMusicIntent(final int action, final int keyCode) {
        KeyEvent keyEvent = new KeyEvent(action, keyCode);
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
        // Sent as an ordered broadcast with no required permission, as an ACTION_MEDIA_BUTTON
        // intent carrying the KeyEvent.
        mGattClientService.sendOrderedBroadcast(intent, null);
    }

    /**
     * sound change.
     *
     * @param evt VolumeEvent.{@link VolumeEvent}
     */
    private void changeVolume(final VolumeEvent evt) {
        // Steps the music stream by exactly one level. For example, at 15 of a maximum 15, PLUS
        // gives 16, which is clamped to 15; at 0, MINUS gives -1, which is clamped to 0.
        final AudioManager audioManager = (AudioManager) mGattClientService.getSystemService(Context.AUDIO_SERVICE);
        // sound ( music: STREAM_MUSIC  )
        final int streamType = AudioManager.STREAM_MUSIC;
        // current volume
        final int currentValue = audioManager.getStreamVolume(streamType);
        // change value
        int changeValue = (evt == VolumeEvent.PLUS) ? currentValue + 1 : currentValue - 1;
        // for safety check range
        if (changeValue < 0) {
            changeValue = 0;
        } else {
            // The maximum is queried only when the new value is not negative, because a value
            // below zero is already clamped.
            int maxValue = audioManager.getStreamMaxVolume(streamType);
            if (changeValue > maxValue) {
                changeValue = maxValue;
            }
        }
        // Flags 0 means the volume is set without asking the system to show its UI or play a
        // sound.
        audioManager.setStreamVolume(streamType, changeValue, 0);
    }

    /** Volume 変化用 */
    private enum VolumeEvent {
        /**
         * Only two steps exist, and changeVolume treats any value other than PLUS as a step down.
         */
        PLUS,
        MINUS,
    }

    private void registerMusicReceiver() {
        final IntentFilter filter = new IntentFilter();
        // The receiver listens for play-state and metadata changes published under the
        // com.android.music action names.
        filter.addAction("com.android.music.playstatechanged");
        filter.addAction("com.android.music.metachanged");
        mMusicReceiver = new MusicReceiver(mGattClientService);
        mGattClientService.registerReceiver(mMusicReceiver, filter);
    }

    private void unregisterMusicReceiver() {
        // Unregisters the receiver created by the most recent registerMusicReceiver call.
        mGattClientService.unregisterReceiver(mMusicReceiver);
    }
}
