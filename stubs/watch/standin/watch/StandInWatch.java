/*
 * Stand-in for the watch (a device, not rebuilt here), on the test class path: a register file
 * behind Robolectric's Bluetooth shadows. Each write is stored, keyed by characteristic and, on
 * the all-features characteristic, by class (the first byte); each read is answered from what is
 * stored; it notifies where the library waits for the watch. It has no watch logic beyond that.
 * Tests run with @Config(shadows = StandInWatchGatt.class).
 */
package standin.watch;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class StandInWatch implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    // All-features models: one service; reads go as [class, option...] to the read request and
    // come back as [class, data...] (or [0xFF, code]) on the all-features characteristic.
    public static final UUID WATCH_FEATURES = casio(0x000D);
    public static final UUID READ_REQUEST = casio(0x002C);
    public static final UUID ALL_FEATURES = casio(0x002D);
    public static final UUID DATA_REQUEST = casio(0x0023);
    public static final UUID CONVOY = casio(0x0024);
    // Older multi-service models: the time request comes on the write-request notification once
    // the command-set notification is on.
    public static final UUID VIRTUAL_SERVER = casio(0x0007);
    public static final UUID WRITE_REQUEST_NOTIFICATION = casio(0x0009);
    public static final UUID COMMAND_SET_NOTIFICATION = casio(0x000A);
    public static final UUID CURRENT_TIME_SERVICE = casio(0x0002);
    public static final UUID CURRENT_TIME = sig(0x2A2B);
    private static final UUID CCC = sig(0x2902);
    private static final byte REFUSED = (byte) 0xFF;
    private static final byte NOT_OK = 6;
    private static final int NOTIFICATION_SIZE = 20;
    private static final int LINK_LOSS = 8;  // GATT_CONN_TIMEOUT
    private static final long CONNECTION_TIME = 100;  // ms from connectGatt to the connection

    private static final Map<String, StandInWatch> WATCHES = new ConcurrentHashMap<>();

    private final BluetoothDevice mDevice;
    private final Map<UUID, UUID[]> mLayout;
    private final Map<UUID, byte[]> mRegisters = new ConcurrentHashMap<>();
    private final Map<Byte, byte[]> mClasses = new ConcurrentHashMap<>();
    private final Map<Byte, byte[]> mConvoy = new ConcurrentHashMap<>();
    private final List<Map.Entry<UUID, byte[]>> mWrites = new CopyOnWriteArrayList<>();
    private final List<Answer> mAnswers = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService mAir = Executors.newSingleThreadScheduledExecutor();
    private final List<BluetoothGatt> mGatts = new CopyOnWriteArrayList<>();
    private final List<BluetoothGatt> mConnected = new CopyOnWriteArrayList<>();
    private volatile boolean mInRange = true;

    private StandInWatch(String address, String name, Map<UUID, UUID[]> layout) {
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        mLayout = layout;
        ShadowBluetoothDevice device = shadowOf(mDevice);
        device.setName(name);
        device.setBondState(BluetoothDevice.BOND_BONDED);
        device.setGattConnectionInterceptor(this);
        WATCHES.put(address, this);
    }

    /** A watch with the all-features service (e.g. OCW-T200), in its state when new. */
    public static StandInWatch allFeatures(String address, String name) {
        Map<UUID, UUID[]> layout = new LinkedHashMap<>();
        layout.put(WATCH_FEATURES, new UUID[] {READ_REQUEST, ALL_FEATURES, DATA_REQUEST, CONVOY});
        StandInWatch watch = new StandInWatch(address, name, layout);
        watch.setClass(0x23, name.getBytes(StandardCharsets.US_ASCII));  // watch name
        // BLE features: byte 7 (class byte not counted) is the kind of connection, 0 = connect.
        watch.setClass(0x10, new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        watch.setClass(0x11, new byte[12]);                                // setting for BLE
        watch.setClass(0x26, new byte[] {0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC});  // module ID
        watch.setClass(0x28, new byte[] {50, 20, 0});                      // battery, temperature, flash
        watch.setClass(0x20, new byte[] {1, 0, 0, 0, 0, 0});               // version information
        watch.setClass(0x1D, new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});  // DST watch state
        watch.setClass(0x24, new byte[12]);                                // location and radio
        watch.setClass(0x1E, new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});  // DST setting
        watch.setConvoy(5, new byte[272]);                                 // analytics data
        return watch;
    }

    /** An older watch with one service a feature (e.g. GB-6900B). */
    public static StandInWatch multiService(String address, String name) {
        Map<UUID, UUID[]> layout = new LinkedHashMap<>();
        layout.put(casio(0x0000), new UUID[] {sig(0x2A46), sig(0x2A44)});   // alert notification
        layout.put(CURRENT_TIME_SERVICE, new UUID[] {CURRENT_TIME, sig(0x2A0F)});
        layout.put(casio(0x0005), new UUID[] {sig(0x2A06)});                // immediate alert
        layout.put(casio(0x0001), new UUID[] {sig(0x2A3F), sig(0x2A41), sig(0x2A40)});  // phone alert status
        layout.put(VIRTUAL_SERVER, new UUID[] {casio(0x0008), WRITE_REQUEST_NOTIFICATION, COMMAND_SET_NOTIFICATION});
        layout.put(WATCH_FEATURES, new UUID[] {casio(0x000E), casio(0x000F), casio(0x001E), casio(0x0017)});
        layout.put(sig(0x1802), new UUID[] {sig(0x2A06)});                  // immediate alert
        layout.put(sig(0x1803), new UUID[] {sig(0x2A06)});                  // link loss
        layout.put(casio(0x001A), new UUID[] {casio(0x001B), casio(0x001C)});  // more alert
        layout.put(sig(0x1804), new UUID[] {sig(0x2A07)});                  // Tx power
        StandInWatch watch = new StandInWatch(address, name, layout);
        watch.set(casio(0x000E), new byte[8]);                              // BLE features
        watch.set(casio(0x000F), new byte[12]);                             // setting for BLE
        watch.set(casio(0x0017), new byte[] {0});                           // DST flag
        watch.set(sig(0x2A07), new byte[] {0});                             // Tx power level
        return watch;
    }

    static StandInWatch of(BluetoothDevice device) {
        return WATCHES.get(device.getAddress());
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /** What the watch advertises, as a scan hands it on. */
    public ScanResult advertisement() {
        byte[] name = mDevice.getName().getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[name.length + 2];
        record[0] = (byte) (name.length + 1);
        record[1] = 0x09;  // complete local name
        System.arraycopy(name, 0, record, 2, name.length);
        return new ScanResult(mDevice, ScanRecord.parseFromBytes(record), -50, 0L);
    }

    public void set(UUID characteristic, byte[] value) {
        mRegisters.put(characteristic, value);
    }

    public byte[] get(UUID characteristic) {
        return mRegisters.get(characteristic);
    }

    /** Stores the data of an all-features class (without the class byte). */
    public void setClass(int aClass, byte[] data) {
        mClasses.put((byte) aClass, data);
    }

    /** The data of an all-features class, or null when the watch has none. */
    public byte[] getClass(int aClass) {
        return mClasses.get((byte) aClass);
    }

    /** Drops a class, so that reading it is refused. */
    public void refuse(int aClass) {
        mClasses.remove((byte) aClass);
    }

    /** Stores the data the watch sends for a data request of this category. */
    public void setConvoy(int category, byte[] data) {
        mConvoy.put((byte) category, data);
    }

    /**
     * The watch answers each write to this characteristic that starts with these bytes with this
     * notification on the same service, in place of its own answer to that write.
     */
    public void answer(UUID written, byte[] start, UUID notified, byte[] notification) {
        mAnswers.add(new Answer(written, start, notified, notification));
    }

    /** Every value written to this characteristic, in order; on the all-features characteristic with its class byte. */
    public List<byte[]> writes(UUID characteristic) {
        List<byte[]> writes = new ArrayList<>();
        for (Map.Entry<UUID, byte[]> write : mWrites) {
            if (write.getKey().equals(characteristic)) {
                writes.add(write.getValue());
            }
        }
        return writes;
    }

    /** The watch goes out of range (its links are lost) or comes back (the newest pending connection is made). */
    public void setInRange(boolean inRange) {
        mInRange = inRange;
        BluetoothGatt pending = null;
        for (BluetoothGatt gatt : mGatts) {
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            if (shadow.isClosed()) {
                continue;
            }
            if (!inRange && mConnected.remove(gatt)) {
                mAir.execute(() -> shadow.getGattCallback().onConnectionStateChange(gatt, LINK_LOSS, BluetoothProfile.STATE_DISCONNECTED));
            } else if (inRange && !mConnected.contains(gatt)) {
                pending = gatt;
            }
        }
        if (pending != null) {
            BluetoothGatt gatt = pending;
            mAir.schedule(() -> connect(gatt), CONNECTION_TIME, TimeUnit.MILLISECONDS);
        }
    }

    /** The watch sends a notification over its newest open link. */
    public void notify(UUID service, UUID characteristic, byte[] value) {
        BluetoothGatt link = null;
        for (BluetoothGatt gatt : mConnected) {
            if (!((ShadowBluetoothGatt) Shadow.extract(gatt)).isClosed()) {
                link = gatt;
            }
        }
        notify(link, service, characteristic, value);
    }

    private void notify(BluetoothGatt gatt, UUID service, UUID characteristic, byte[] value) {
        mAir.execute(() -> callback(gatt).onCharacteristicChanged(gatt, copy(service, characteristic, value)));
    }

    /**
     * The watch, as a client of the phone's GATT server, writes a characteristic of it (a write
     * request); gives the phone's answer, or null when it sent none.
     */
    public byte[] writeToPhone(BluetoothGattServer server, UUID service, UUID characteristic, byte[] value) {
        ShadowBluetoothGattServer shadow = Shadow.extract(server);
        int answers = shadow.getResponses().size();
        shadow.notifyOnCharacteristicWriteRequest(mDevice, answers, server.getService(service).getCharacteristic(characteristic),
                false, true, 0, value);
        List<byte[]> responses = shadow.getResponses();
        return responses.size() > answers ? responses.get(responses.size() - 1) : null;
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        mGatts.add(gatt);
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        for (Map.Entry<UUID, UUID[]> entry : mLayout.entrySet()) {
            BluetoothGattService service = new BluetoothGattService(entry.getKey(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (UUID uuid : entry.getValue()) {
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                characteristic.addDescriptor(new BluetoothGattDescriptor(CCC,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(characteristic);
            }
            shadow.addDiscoverableService(service);
        }
        if (mInRange) {
            mAir.schedule(() -> connect(gatt), CONNECTION_TIME, TimeUnit.MILLISECONDS);
        }
    }

    private void connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        if (!mInRange || shadow.isClosed()) {
            return;
        }
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        if (!manager.getConnectedDevices(BluetoothProfile.GATT).contains(mDevice)) {
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, mDevice);
        }
        mConnected.add(gatt);
        shadow.notifyConnection(mDevice.getAddress());
    }

    // ---- called by StandInWatchGatt on the library's GATT calls ----

    boolean write(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        value = Arrays.copyOf(value, value.length);
        UUID uuid = characteristic.getUuid();
        mWrites.add(new AbstractMap.SimpleImmutableEntry<>(uuid, value));
        if (ALL_FEATURES.equals(uuid) && value.length > 0) {
            mClasses.put(value[0], Arrays.copyOfRange(value, 1, value.length));
        } else {
            mRegisters.put(uuid, value);
        }
        callback(gatt).onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        UUID service = characteristic.getService().getUuid();
        boolean answered = false;
        for (Answer answer : mAnswers) {
            if (answer.mWritten.equals(uuid) && value.length >= answer.mStart.length
                    && Arrays.equals(Arrays.copyOf(value, answer.mStart.length), answer.mStart)) {
                notify(gatt, service, answer.mNotified, answer.mNotification);
                answered = true;
            }
        }
        if (answered) {
            return true;
        }
        if (READ_REQUEST.equals(uuid) && value.length > 0) {
            byte[] data = mClasses.get(value[0]);
            notify(gatt, service, ALL_FEATURES, data == null ? new byte[] {REFUSED, NOT_OK} : concat(value[0], data));
        } else if (DATA_REQUEST.equals(uuid) && value.length > 1 && value[0] == 0) {
            // Start: the watch announces the length of the data of that category, then sends it.
            byte[] data = mConvoy.getOrDefault(value[1], new byte[0]);
            notify(gatt, service, DATA_REQUEST, new byte[] {0, value[1], (byte) data.length, (byte) (data.length >> 8), (byte) (data.length >> 16)});
            for (int i = 0; i < data.length; i += NOTIFICATION_SIZE) {
                notify(gatt, service, CONVOY, Arrays.copyOfRange(data, i, Math.min(data.length, i + NOTIFICATION_SIZE)));
            }
        }
        return true;
    }

    boolean read(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = mRegisters.get(characteristic.getUuid());
        callback(gatt).onCharacteristicRead(gatt, copy(characteristic.getService().getUuid(), characteristic.getUuid(), value),
                value == null ? BluetoothGatt.GATT_READ_NOT_PERMITTED : BluetoothGatt.GATT_SUCCESS);
        return true;
    }

    boolean writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        callback(gatt).onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        if (COMMAND_SET_NOTIFICATION.equals(characteristic.getUuid())
                && !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
            notify(gatt, VIRTUAL_SERVER, WRITE_REQUEST_NOTIFICATION, new byte[] {2, 1});  // time request
        }
        return true;
    }

    private static android.bluetooth.BluetoothGattCallback callback(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        return shadow.getGattCallback();
    }

    /** A characteristic object of its own for each answer, so that the library's shared one keeps its value. */
    private static BluetoothGattCharacteristic copy(UUID service, UUID uuid, byte[] value) {
        BluetoothGattService copyService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, 0, 0);
        copyService.addCharacteristic(characteristic);
        characteristic.setValue(value);
        return characteristic;
    }

    private static byte[] concat(byte first, byte[] rest) {
        byte[] bytes = new byte[rest.length + 1];
        bytes[0] = first;
        System.arraycopy(rest, 0, bytes, 1, rest.length);
        return bytes;
    }

    private static final class Answer {
        final UUID mWritten;
        final byte[] mStart;
        final UUID mNotified;
        final byte[] mNotification;

        Answer(UUID written, byte[] start, UUID notified, byte[] notification) {
            mWritten = written;
            mStart = start;
            mNotified = notified;
            mNotification = notification;
        }
    }

    private static UUID casio(int id) {
        return UUID.fromString(String.format("26eb%04x-b012-49a8-b1f8-394fb2032b0f", id));
    }

    private static UUID sig(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }
}
