/*
 * Runs a GATT server service with two characteristics, each carrying a CCC descriptor: a writable,
 * indicatable "Data Request SP" and a notify-only "Convoy". Writes to Data Request SP are split
 * into a command byte, a category byte, a 24-bit length and a 16-bit unit, and each registered
 * listener gets the values. Descriptor reads and writes use two static CCC byte arrays.
 * sendConvoyData runs a transfer on the service handler: it indicates Start Transaction, notifies
 * each chunk on Convoy, then indicates End Transaction and waits up to 5 s for a Data Request SP
 * write. requestRegisterService must run first, since sends return false when the service is not
 * found.
 */
package com.dradania.casiolib.ble.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watch Features Service
 * 
 */
public class WatchFeaturesService extends GattServiceBase {

    // ======================================================================
    // Constant definition
    // ======================================================================

    /** Data Request SP: Transaction Commands (Start Transaction) */
    private static final byte WFS_DRSP_COMMANDS_START_TRANSACTION = 0x00;

    /** Data Request SP: Transaction Commands (End Transaction) */
    private static final byte WFS_DRSP_COMMANDS_END_TRANSACTION = 0x04;

    /** Data Request SP: Categories (Data) */
    public static final byte WFS_DRSP_CATEGORIES_DST_DATA = 0x02;

    /** Convoy: maximum length of one data (20Byte) */
    public static final int CONVOY_ONE_DATA_MAX_LENGTH = 20;

    /** Data Request SP: Offset of items defined */
    private static final int WFS_DRSP_COMMANDS_OFFSET = 0;
    /**
     * Frame layout: byte 0 is the command, byte 1 the category, bytes 2-4 the little-endian total
     * length and bytes 5-6 the little-endian unit, so a full frame is 7 bytes.
     */
    private static final int WFS_DRSP_CATEGORIES_OFFSET = 1;
    private static final int WFS_DRSP_LENGTH_FIRST_OFFSET = 2;
    private static final int WFS_DRSP_LENGTH_SECOND_OFFSET = WFS_DRSP_LENGTH_FIRST_OFFSET + 1;
    private static final int WFS_DRSP_LENGTH_THIRD_OFFSET = WFS_DRSP_LENGTH_SECOND_OFFSET + 1;
    private static final int WFS_DRSP_UNIT_FIRST_OFFSET = WFS_DRSP_LENGTH_THIRD_OFFSET + 1;
    private static final int WFS_DRSP_UNIT_SECOND_OFFSET = WFS_DRSP_UNIT_FIRST_OFFSET + 1;

    /** Data Request SP: Length bit info */
    private static final int WFS_DRSP_LENGTH_BIT_MASK = 0xff;
    /**
     * Byte k of the length sits at bit 8*k; for example, length 0x012345 is framed as 0x45, 0x23,
     * 0x01, and any bits above 24 are dropped.
     */
    private static final int WFS_DRSP_LENGTH_FIRST_BIT_SHIFT = 8 * 0;
    private static final int WFS_DRSP_LENGTH_SECOND_BIT_SHIFT = 8 * 1;
    private static final int WFS_DRSP_LENGTH_THIRD_BIT_SHIFT = 8 * 2;

    /** Data Request SP: Unit bit info */
    private static final int WFS_DRSP_UNIT_BIT_MASK = 0xff;
    /**
     * Unit 0x1234 is framed as 0x34, 0x12; only the low 16 bits are sent.
     */
    private static final int WFS_DRSP_UNIT_FIRST_BIT_SHIFT = 8 * 0;
    private static final int WFS_DRSP_UNIT_SECOND_BIT_SHIFT = 8 * 1;

    /** Wait time - From waiting write request to "Data Request SP" until timeout(ms) */
    private static final int WAIT_TIME_WRITE_REQUEST_DATA_REQUEST_SP = 5 * 1000;

    // ======================================================================
    // Field definition
    // ======================================================================

    private final Handler mServiceHandler;
    /**
     * Supplies the connected device that indications and notifications are sent to.
     */
    private final GattServerService mGattServerService;
    /**
     * Static, so every instance shares one CCC state per characteristic; volatile makes each
     * swapped array reference visible across the GATT callback and handler threads.
     */
    private static volatile byte[] sDataRequestSPCccDescVal = {0x00, 0x00};
    private static volatile byte[] sConvoyCccDescVal = {0x00, 0x00};
    /**
     * Copy-on-write lets listeners be added and removed from any thread, including from inside
     * their own callback, while a notification is running.
     */
    private final List<IWatchFeatureServiceListener> mListeners = new CopyOnWriteArrayList<IWatchFeatureServiceListener>();

    // ======================================================================
    // Interface / Class definition
    // ======================================================================

    /** IWatchFeatureServiceListener */
    public interface IWatchFeatureServiceListener {
        /**
         * onWriteRequestDataRequestSP
         * 
         * @param commands Commands
         * @param categories Categories
         * @param length Entire Length
         * @param unit Unit ID
         */
        void onWriteRequestDataRequestSP(byte commands, byte categories, int length, int unit);
    }

    /** ISendConvoyDataListener */
    public interface ISendConvoyDataListener {
        /**
         * onSendConvoyData
         * 
         * @param aIsSuccess true:Success/false:Failure
         */
        void onSendConvoyData(boolean aIsSuccess);
    };

    /** IDataRequestSPCallback */
    private interface IDataRequestSPCallback extends IWatchFeatureServiceListener, Runnable {
    };

    // ======================================================================
    // Constructor definition
    // ======================================================================

    public WatchFeaturesService(final BluetoothGattServer aServer,
            final GattServerService aGattServerService, final Handler aServiceHandler) {
        super(aServer);
        mGattServerService = aGattServerService;
        // All sendConvoyData steps and the completion timeout run on this handler, so they never
        // overlap one another.
        mServiceHandler = aServiceHandler;
    }

    // ======================================================================
    // GattServiceBase Abstract Method Override
    // ======================================================================

    @Override
    public void requestRegisterService() {
        final BluetoothGattService service = new BluetoothGattService(
                GattUuid.CASIO_WATCH_FEATURES_SERVICE.getUuid(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Write lets the peer send requests here; indicate carries the transaction commands back
        // to it with acknowledgement.
        final BluetoothGattCharacteristic dataRequestSP = new BluetoothGattCharacteristic(
                GattUuid.CASIO_DATA_REQUEST_SP.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattDescriptor dataRequestSPCccdDescriptor = new BluetoothGattDescriptor(
                GattUuid.CCC.getUuid(), BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        dataRequestSP.setValue(new byte[] {});
        // Each registration resets the shared CCC state to the default, so a subscription value
        // from an earlier registration is not reported.
        sDataRequestSPCccDescVal = BleConstants.DEFAULT_CCC_VALUE;
        dataRequestSPCccdDescriptor.setValue(sDataRequestSPCccDescVal);
        dataRequestSP.addDescriptor(dataRequestSPCccdDescriptor);
        // No permissions are given, so Convoy data reaches the peer only through notifications.
        final BluetoothGattCharacteristic convoy = new BluetoothGattCharacteristic(
                GattUuid.CASIO_CONVOY.getUuid(), BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                0);
        final BluetoothGattDescriptor convoyCccdDescriptor = new BluetoothGattDescriptor(
                GattUuid.CCC.getUuid(), BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        sConvoyCccDescVal = BleConstants.DEFAULT_CCC_VALUE;
        convoyCccdDescriptor.setValue(sConvoyCccDescVal);
        convoy.addDescriptor(convoyCccdDescriptor);
        service.addCharacteristic(dataRequestSP);
        service.addCharacteristic(convoy);
        // Hands the built service to the base class, which getService later searches.
        addService(service);
    }

    @Override
    public boolean onCharacteristicWriteRequest(final GattUuid aServiceUuid,
            final GattUuid aCharacteristicUuid, final BluetoothDevice aDevice,
            final int aRequestId, final boolean aResponseNeeded, final int aOffset,
            final byte[] aValue) {
        // Only a write to Data Request SP of this service is handled; returning false tells the
        // caller the request was not handled here.
        if (aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE
                && aCharacteristicUuid == GattUuid.CASIO_DATA_REQUEST_SP) {
            // Listeners run before the GATT response is sent, so a pending send's completion
            // callback fires first.
            onWriteRequestDataRequestSP(aValue);
            if (aResponseNeeded) {
                sendResponse(aDevice, aRequestId, BluetoothGatt.GATT_SUCCESS, aOffset, aValue);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onDescriptorReadRequest(final GattUuid aServiceUuid, final GattUuid aCharacteristicUuid,
            final GattUuid aDescriptorUuid, final BluetoothDevice aDevice, final int aRequestId) {
        // Stays null unless the request targets one of the two CCC descriptors, which makes the
        // method return false.
        byte[] retval = null;
        if (aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE
                && aCharacteristicUuid == GattUuid.CASIO_DATA_REQUEST_SP
                && aDescriptorUuid == GattUuid.CCC) {
            retval = sDataRequestSPCccDescVal;
        } else if (aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE
                && aCharacteristicUuid == GattUuid.CASIO_CONVOY
                && aDescriptorUuid == GattUuid.CCC) {
            retval = sConvoyCccDescVal;
        }
        if (retval == null) {
            return false;
        }
        // The response always uses offset 0 and the whole stored array.
        sendResponse(aDevice, aRequestId, BluetoothGatt.GATT_SUCCESS, 0, retval);
        return true;
    }

    @Override
    public boolean onDescriptorWriteRequest(final GattUuid aServiceUuid,
            final GattUuid aCharacteristicUuid, final GattUuid aDescriptorUuid,
            final BluetoothDevice aDevice, final int aRequestId, final boolean aResponseNeeded,
            final int aOffset, final byte[] aValue) {
        if (aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE
                && aCharacteristicUuid == GattUuid.CASIO_DATA_REQUEST_SP
                && aDescriptorUuid == GattUuid.CCC) {
            // Replaces the shared CCC state with the array getSubByteArray builds from the offset
            // and the written value; later reads return that array.
            sDataRequestSPCccDescVal = CasioLibUtil.getSubByteArray(aOffset, aValue);
        } else if (aServiceUuid == GattUuid.CASIO_WATCH_FEATURES_SERVICE
                && aCharacteristicUuid == GattUuid.CASIO_CONVOY
                && aDescriptorUuid == GattUuid.CCC) {
            sConvoyCccDescVal = CasioLibUtil.getSubByteArray(aOffset, aValue);
        } else {
            return false;
        }
        // The response echoes the written value and offset.
        if (aResponseNeeded) {
            sendResponse(aDevice, aRequestId, BluetoothGatt.GATT_SUCCESS, aOffset, aValue);
        }
        return true;
    }

    // ======================================================================
    // Other public method definition
    // ======================================================================

    /**
     * Watch Feature Listener add
     * 
     * @param aListener Listener to be added
     */
    public void addListener(final IWatchFeatureServiceListener aListener) {
        // The list allows duplicates, so a listener added twice is called twice per write.
        mListeners.add(aListener);
    }

    /**
     * Watch Feature Listener remove
     * 
     * @param aListener Listener to be removed
     */
    public void removeListener(final IWatchFeatureServiceListener aListener) {
        // Removes only the first matching entry; an absent listener is ignored.
        mListeners.remove(aListener);
    }

    // ======================================================================
    // Private method definition
    // ======================================================================

    /**
     * Notifies the reception of the Data Request SP.
     * 
     * @param commands Commands
     * @param categories Categories
     * @param length Length
     * @param unit Unit ID
     */
    private void notifyOnWriteRequestDataRequestSP(final byte commands, final byte categories,
            final int length, final int unit) {
        // Iterates a snapshot, so listeners removed during the loop still get this call.
        final List<IWatchFeatureServiceListener> listeners = new ArrayList<IWatchFeatureServiceListener>(
                mListeners);
        for (final IWatchFeatureServiceListener listener : listeners) {
            // Called on the thread that delivered the write request, not on the service handler.
            listener.onWriteRequestDataRequestSP(commands, categories, length, unit);
        }
    }

    /**
     * indicate Data Request SP.
     * 
     * @param aCommands Transaction Commands for WFS Characteristics
     * @param aCategories Categories
     * @param aLength Data length
     * @param aUnitId UnitID
     * @return true:Success/false:Failure
     */
    private boolean indicateDataRequestSP(final byte aCommands, final byte aCategories,
            final int aLength, final int aUnitId) {
        Log.d(Log.Tag.BLUETOOTH, "indicateDataRequestSP() commands=" + aCommands + ", categories="
                + aCategories + ", length=" + aLength + ", unit=" + aUnitId);
        // A null device means nothing is connected, and no indication is attempted.
        final BluetoothDevice device = mGattServerService.getGattClientService()
                .getConnectionDevice();
        if (device == null) {
            Log.w(Log.Tag.BLUETOOTH, "Connected device is not found.");
            return false;
        }
        final BluetoothGattService service = getService(GattUuid.CASIO_WATCH_FEATURES_SERVICE);
        if (service == null) {
            Log.w(Log.Tag.BLUETOOTH, "Watch Feature Service is not found.");
            return false;
        }
        final BluetoothGattCharacteristic char01 = service
                .getCharacteristic(GattUuid.CASIO_DATA_REQUEST_SP.getUuid());
        if (char01 == null) {
            Log.w(Log.Tag.BLUETOOTH, "WFS/Data Request SP is not found.");
            return false;
        }
        // Example: END_TRANSACTION, category 0x02, length 47 and unit 0 give 04 02 2F 00 00 00 00.
        final byte[] notifyValue = new byte[] {
                (byte)(aCommands), // Transaction Commands
                (byte)(aCategories), // Categories
                (byte)((aLength >>> WFS_DRSP_LENGTH_FIRST_BIT_SHIFT) & WFS_DRSP_LENGTH_BIT_MASK), // Total Length - LSB
                (byte)((aLength >>> WFS_DRSP_LENGTH_SECOND_BIT_SHIFT) & WFS_DRSP_LENGTH_BIT_MASK), // Total Length
                (byte)((aLength >>> WFS_DRSP_LENGTH_THIRD_BIT_SHIFT) & WFS_DRSP_LENGTH_BIT_MASK), // Total Length - MSB
                (byte)((aUnitId >>> WFS_DRSP_UNIT_FIRST_BIT_SHIFT) & WFS_DRSP_UNIT_BIT_MASK), // UnitID - LSB
                (byte)((aUnitId >>> WFS_DRSP_UNIT_SECOND_BIT_SHIFT) & WFS_DRSP_UNIT_BIT_MASK) // UnitID - MSB
        };
        char01.setValue(notifyValue);
        // true requests an indication, which the peer must acknowledge; Convoy data uses the
        // notification path instead.
        final boolean indicateRet = notifyCharacteristicChanged(device, char01, true);
        Log.d(Log.Tag.BLUETOOTH, "indicateDataRequestSP() ret=" + indicateRet);
        return indicateRet;
    }

    /**
     * onWriteRequestDataRequestSP
     * 
     * @param aValue Value
     */
    private void onWriteRequestDataRequestSP(final byte[] aValue) {
        // A null or empty value is dropped without calling listeners. Shorter frames get defaults:
        // category 0xFF below 2 bytes, length 0 below 5 bytes, unit 0 below 7 bytes. For example,
        // 04 02 10 00 00 gives command 4, category 2, length 16 and unit 0.
        if (aValue == null || aValue.length == 0) {
            return;
        }
        // Commands
        final byte commands = aValue.length >= 0 ? aValue[WFS_DRSP_COMMANDS_OFFSET] : (byte)(0xFF);
        // Categories
        final byte categories = aValue.length > WFS_DRSP_CATEGORIES_OFFSET ? aValue[WFS_DRSP_CATEGORIES_OFFSET] : (byte)(0xFF);
        // Total Length
        final int length = aValue.length > WFS_DRSP_LENGTH_THIRD_OFFSET ? ( ((aValue[WFS_DRSP_LENGTH_FIRST_OFFSET] & 0xFF) << WFS_DRSP_LENGTH_FIRST_BIT_SHIFT)
                        | ((aValue[WFS_DRSP_LENGTH_SECOND_OFFSET] & 0xFF) << WFS_DRSP_LENGTH_SECOND_BIT_SHIFT)
                        | ((aValue[WFS_DRSP_LENGTH_THIRD_OFFSET] & 0xFF) << WFS_DRSP_LENGTH_THIRD_BIT_SHIFT)
                         ) : 0x00000000;
        // Unit ID
        final int unit = aValue.length > WFS_DRSP_UNIT_SECOND_OFFSET ? (((aValue[WFS_DRSP_UNIT_FIRST_OFFSET] & 0xFF) << WFS_DRSP_UNIT_FIRST_BIT_SHIFT) | ((aValue[WFS_DRSP_UNIT_SECOND_OFFSET] & 0xFF) << WFS_DRSP_UNIT_SECOND_BIT_SHIFT))
                        : 0x0000;
        // Write event handling
        notifyOnWriteRequestDataRequestSP(commands, categories, length, unit);
    }

    /**
     * Convoy data notification
     * 
     * @param aValue Value
     * @return true:Success/false:Failure
     */
    private boolean notificationConvoy(final byte[] aValue) {
        Log.d(Log.Tag.BLUETOOTH, "notificationConvoy() value=" + Arrays.toString(aValue));
        // Uses the same connection lookup as indicateDataRequestSP, so both fail the same way when
        // disconnected.
        final BluetoothDevice device = mGattServerService.getGattClientService().getConnectionDevice();
        if (device == null) {
            Log.w(Log.Tag.BLUETOOTH, "Connected device is not found.");
            return false;
        }
        final BluetoothGattService service = getService(GattUuid.CASIO_WATCH_FEATURES_SERVICE);
        if (service == null) {
            Log.w(Log.Tag.BLUETOOTH, "Watch Feature Service is not found.");
            return false;
        }
        final BluetoothGattCharacteristic convoy = service.getCharacteristic(GattUuid.CASIO_CONVOY.getUuid());
        if (convoy == null) {
            Log.w(Log.Tag.BLUETOOTH, "WFS/Convoy is not found.");
            return false;
        }
        // Each chunk replaces the whole characteristic value, so chunks are sent one at a time.
        convoy.setValue(aValue);
        // false selects a plain notification with no acknowledgement from the peer.
        boolean ret = notifyCharacteristicChanged(device, convoy, false);
        Log.d(Log.Tag.BLUETOOTH, "notificationConvoy() ret=" + ret);
        return ret;
    }

    // ======================================================================
    // Other public Start/End process definition method
    // ======================================================================

    /** {@inheritDoc} */
    @Override
    protected void close() {
        // None Process
    }

    // ======================================================================
    // Other public service function definition method
    // ======================================================================

    /**
     * Sends binary data via Convoy. - Sending data is negotiated using Data
     * Request SP. - Start Transaction is indicated before the data is sent. -
     * End Transaction is indicated after all data has been sent, and the
     * write request to Data Request SP is awaited as confirmation.
     * 
     * @param aCategories Category
     * @param aData Data to be sent
     * @param aListener Send result listener
     */
    public void sendConvoyData(final byte aCategories, final List<byte[]> aData,
            final ISendConvoyDataListener aListener) {
        // Total length is the sum of chunk sizes; chunks of 20, 20 and 7 bytes give 47. Chunk
        // sizes are not checked against CONVOY_ONE_DATA_MAX_LENGTH here.
        int length = 0;
        for (byte[] b : aData) {
            length += b.length;
        }
        // Effectively-final copy so the anonymous runnable can put the same length into End
        // Transaction.
        final int fLength = length;
        // Unit is always 0. If this fails, the listener hears false at once on the calling thread.
        if (!indicateDataRequestSP(WFS_DRSP_COMMANDS_START_TRANSACTION, aCategories, length, 0)) {
            Log.w(Log.Tag.BLUETOOTH, "Failed to indicate Data Request SP.");
            aListener.onSendConvoyData(false);
            return;
        }
        // The first chunk goes out 300 ms after Start Transaction is indicated.
        mServiceHandler.postDelayed(new Runnable() {
            // The index lives in the runnable, which reposts itself, so one object walks the
            // entire list.
            private int mDataIndex = 0;

            @Override
            public void run() {
                // An empty list skips straight to End Transaction after the 300 ms delay.
                if (mDataIndex < aData.size()) {
                    // A failed chunk ends the send with false, and no End Transaction is
                    // indicated.
                    if (!notificationConvoy(aData.get(mDataIndex))) {
                        Log.w(Log.Tag.BLUETOOTH, "Failed to notification Convoy.");
                        aListener.onSendConvoyData(false);
                        return;
                    }
                    mDataIndex++;
                    // Chunks are 100 ms apart; three chunks go out at 300, 400 and 500 ms, and End
                    // Transaction follows at 600 ms.
                    mServiceHandler.postDelayed(this, 100);
                } else {
                    // The object is both the reply listener and the timeout runnable; whichever
                    // runs first unregisters the other, so the result is reported once. Any Data
                    // Request SP write counts as the reply, whatever its contents.
                    final IDataRequestSPCallback callback = new IDataRequestSPCallback() {
                        @Override
                        public void onWriteRequestDataRequestSP(final byte aCommands,
                                final byte aCategories, final int aLength, final int aUnit) {
                            // Here this is the callback itself, so this cancels the pending 5 s
                            // timeout.
                            mServiceHandler.removeCallbacks(this);
                            removeListener(this);
                            Log.d(Log.Tag.BLUETOOTH,
                                    "onWriteRequestDataRequestSP. commands=" + aCommands
                                            + ", categories=" + aCategories + ", length="
                                            + aLength + ", aUnit=" + aUnit);
                            aListener.onSendConvoyData(true);
                        }

                        @Override
                        public void run() {
                            // Runs only when no Data Request SP write arrived within 5 s of End
                            // Transaction.
                            Log.w(Log.Tag.BLUETOOTH, "Timeout from write request Data Request SP.");
                            mServiceHandler.removeCallbacks(this);
                            removeListener(this);
                            aListener.onSendConvoyData(false);
                        }
                    };
                    // Registered before the indication so a fast reply from the peer is not
                    // missed.
                    addListener(callback);
                    // The watch has 5 seconds from End Transaction to write Data Request SP
                    // before the send is reported as failed. The timeout is posted before the
                    // indication so that an early reply can always cancel it.
                    mServiceHandler.postDelayed(callback,
                            WAIT_TIME_WRITE_REQUEST_DATA_REQUEST_SP);
                    if (!indicateDataRequestSP(WFS_DRSP_COMMANDS_END_TRANSACTION, aCategories, fLength, 0)) {
                        Log.w(Log.Tag.BLUETOOTH, "Failed to indicate Data Request SP.");
                        // Undoes the timeout and the listener so the failure is not reported a
                        // second time by the timeout.
                        mServiceHandler.removeCallbacks(callback);
                        removeListener(callback);
                        aListener.onSendConvoyData(false);
                        return;
                    }
                }
            }
        }, 300);
    }

}
