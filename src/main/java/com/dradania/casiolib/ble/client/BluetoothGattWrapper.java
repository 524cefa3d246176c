/*
 * Serializes GATT reads, writes and RSSI reads so that only one is outstanding at a time. Each
 * request is queued on a single-thread queuing executor whose task closes a shared
 * ConditionVariable, records the kind and target of the wait, hands the real BluetoothGatt call to
 * a second single-thread executor, and then blocks. The wait ends when a matching on... method
 * opens the condition, when the BluetoothGatt call returns false, or after a timeout. The on...
 * methods compare the completed characteristic or descriptor with the recorded one and release the
 * waiting task only on a match. close() opens the condition and shuts down both executors, ending
 * queued work.
 */
package com.dradania.casiolib.ble.client;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.ConditionVariable;

import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * A wrapper class of BluetoothGatt API.
 */
public final class BluetoothGattWrapper {
    /** The timeout of waiting in milliseconds. */
    private static final long WAITING_TIMEOUT = 10000L;
    /** The timeout of application control waiting in milliseconds. */
    private static final long WAITING_TIMEOUT_APP_CONTROL = 20000L;

    /** The type class of waiting for callback. */
    public enum WaitingType {
        /** onCharacteristicRead */
        READ_CHARACTERISTIC,
        /** onCharacteristicWrite */
        WRITE_CHARACTERISTIC,
        /** onDescriptorWrite */
        WRITE_DESCRIPTOR,
        /** onReadRemoteRssi */
        READ_REMOTE_RSSI,
        /** onCharacteristicWrite (application control) */
        WRITE_APP_CONTROL,
    }

    /** The current type of waiting for callback. */
    private volatile WaitingType mWaitingType = null;
    /** The current waiting characteristic. */
    private volatile BluetoothGattCharacteristic mWaitingCharacteristic = null;
    /** The current waiting descriptor. */
    private volatile BluetoothGattDescriptor mWaitingDescriptor = null;
    /** The condition variable. */
    private final ConditionVariable mConditionVariable = new ConditionVariable(true);

    /**
     * The reference of BluetoothGatt object.
     */
    private final BluetoothGatt mBluetoothGatt;

    /**
     * The executor for the queuing.
     */
    private final ExecutorService mQueuingExecutor;

    /**
     * The executor for the call bluetooth API.
     */
    private final ExecutorService mCallBluetoothApiExecutor;

    /**
     * The constructor.
     *
     * @param gatt the bluetooth gatt instance.
     */
    private BluetoothGattWrapper(final BluetoothGatt gatt) {
        // captures bluetooth gatt instance.
        mBluetoothGatt = gatt;
        // creates threads.
        mQueuingExecutor = Executors.newSingleThreadExecutor();
        // Two executors are needed because the queuing thread sits in block() while it waits, so
        // the Bluetooth call must run on another thread. Because both executors are
        // single-threaded, requests are issued strictly in the order they were submitted.
        mCallBluetoothApiExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns the instance of this class.
     *
     * @param gatt the bluetooth gatt instance.
     * @return the instance of this class, if gatt is not null.
     */
    public static BluetoothGattWrapper newInstance(final BluetoothGatt gatt) {
        // A null gatt yields null rather than an exception, so callers must check the result.
        return gatt == null ? null : new BluetoothGattWrapper(gatt);
    }

    /**
     * Opening the condition before the shutdown lets a task that is blocked in block() return at
     * once instead of sitting out its timeout.
     */
    public void close() {
        mBluetoothGatt.close();

        // Restore a waiting thread.
        mConditionVariable.open();

        // shutdownNow drops tasks that are still queued, so they never run. From then on, every
        // request method sees isShutdown and returns without queuing anything.
        mQueuingExecutor.shutdownNow();
        mCallBluetoothApiExecutor.shutdownNow();
    }

    /**
     * These pass-through calls go straight to BluetoothGatt on the caller's thread, with no
     * queuing and no waiting.
     */
    public boolean connect() {
        return mBluetoothGatt.connect();
    }

    public void disconnect() {
        mBluetoothGatt.disconnect();
    }

    public BluetoothDevice getDevice() {
        return mBluetoothGatt.getDevice();
    }

    public BluetoothGattService getService(final UUID service) {
        return mBluetoothGatt.getService(service);
    }

    public boolean discoverServices() {
        return mBluetoothGatt.discoverServices();
    }

    /**
     * The method is looked up by name at run time. Any failure, whether the method is missing or
     * cannot be invoked, is only logged and otherwise ignored.
     */
    public void refresh() {
        Log.d(Log.Tag.BLUETOOTH, "call refresh() API.");

        // reflect refresh API.
        try {
            final Method method = BluetoothGatt.class.getMethod("refresh");
            method.invoke(mBluetoothGatt);
        } catch (Exception e) {
            // ignores.
            Log.w(Log.Tag.BLUETOOTH, "not found BluetoothGatt#refresh() method.");
        }
    }

    /**
     * The call needs API level 21 (Lollipop). Below that it returns false without touching the
     * gatt, and the guard is why the lint warning can be suppressed.
     */
    @SuppressLint("NewApi")
    public boolean requestConnectionPriority(final int connectionPriority) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d(Log.Tag.BLUETOOTH, "call requestConnectionPriority() API.");
            return mBluetoothGatt.requestConnectionPriority(connectionPriority);
        }

        Log.w(Log.Tag.BLUETOOTH, "cannot call requestConnectionPriority() API. sdk-int=" + Build.VERSION.SDK_INT);
        return false;
    }

    /**
     * Returns as soon as the request is queued and reports nothing to the caller. The value
     * arrives through the GATT callback, and onCharacteristicRead only releases the queue so that
     * the next request can start.
     */
    public void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        try {
            // This check avoids the exception in the normal closed case. The catch below still
            // covers a close() that happens between the check and execute().
            if (mQueuingExecutor.isShutdown()) {
                // called after closing.
                Log.d(Log.Tag.BLUETOOTH, "readCharacteristic() executor is shutdown." +
                        " characteristic=" + characteristic.getUuid());
                return;
            }

            mQueuingExecutor.execute(new Runnable() {
                // Closing the condition and recording the target before the call is issued
                // matters. If the callback arrives before block() is reached, it still finds the
                // right target, and the condition stays open, so the wait returns at once.
                @Override
                public void run() {
                    // Closes the condition until onCharacteristicRead callback.
                    mConditionVariable.close();

                    // The thread waits onCharacteristicRead callback.
                    mWaitingType = WaitingType.READ_CHARACTERISTIC;
                    mWaitingCharacteristic = characteristic;

                    if (mCallBluetoothApiExecutor.isShutdown()) {
                        // called after closing.
                        Log.d(Log.Tag.BLUETOOTH, "readCharacteristic() executor is shutdown." +
                                " characteristic=" + characteristic.getUuid());
                        return;
                    }
                    mCallBluetoothApiExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // NOTE: command executed in other than the UI thread.
                            if (!mBluetoothGatt.readCharacteristic(characteristic)) {
                                // A false return means no callback will ever come. Opening the
                                // condition here ends the wait immediately instead of after the 10
                                // s timeout.
                                Log.w(Log.Tag.BLUETOOTH, "failed to readCharacteristic. UUID=" + characteristic.getUuid());
                                mConditionVariable.open();
                            }
                        }
                    });

                    // Waiting for notification or timeout of onCharacteristicRead callback.
                    if (!mConditionVariable.block(WAITING_TIMEOUT)) {
                        // A timeout is only logged. The queue moves on to the next request.
                        Log.w(Log.Tag.BLUETOOTH, "timeout readCharacteristic. UUID=" + characteristic.getUuid());
                    }
                    // Clearing the type makes a late callback that arrives before the next request
                    // sets its own type be ignored. The recorded characteristic itself is left in
                    // place.
                    mWaitingType = null;
                }
            });
        } catch (RejectedExecutionException e) {
            Log.w(Log.Tag.BLUETOOTH, "catch:", e);
        }
    }

    /**
     * Uses WRITE_CHARACTERISTIC, the only write type that onCharacteristicWrite matches.
     */
    public void writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        // Waiting for onCharacteristicWrite callback.
        writeCharacteristic(characteristic, WaitingType.WRITE_CHARACTERISTIC);
    }

    /**
     * The value is copied on the caller's thread before queuing, so the characteristic must
     * already hold a value. The copy exists because callers may reuse the same characteristic
     * object. For example, if A is set and written, then B is set and written, both copies are
     * kept. Each task restores its own copy with setValue just before its write, so A is sent and
     * then B. For waitingType WRITE_APP_CONTROL, onCharacteristicWrite does not match, so only
     * openWaitingOfType, a false return or the timeout can end the wait.
     */
    public void writeCharacteristic(final BluetoothGattCharacteristic characteristic, final WaitingType waitingType) {
        // caches value.
        final byte[] value = Arrays.copyOf(characteristic.getValue(), characteristic.getValue().length);

        try {
            if (mQueuingExecutor.isShutdown()) {
                // called after closing.
                Log.d(Log.Tag.BLUETOOTH, "writeCharacteristic() executor is shutdown." +
                        " characteristic=" + characteristic.getUuid());
                return;
            }

            mQueuingExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Closes the condition until onCharacteristicWrite callback.
                    mConditionVariable.close();

                    // The thread waits onCharacteristicWrite callback.
                    mWaitingType = waitingType;
                    mWaitingCharacteristic = characteristic;

                    if (mCallBluetoothApiExecutor.isShutdown()) {
                        // called after closing.
                        Log.d(Log.Tag.BLUETOOTH, "writeCharacteristic() executor is shutdown." +
                                " characteristic=" + characteristic.getUuid());
                        return;
                    }
                    mCallBluetoothApiExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // NOTE: command executed in other than the UI thread.
                            characteristic.setValue(value);
                            // Restoring the cached value right before the write undoes any change
                            // a later caller made to the shared characteristic object while this
                            // task was queued.
                            Log.d(Log.Tag.BLUETOOTH, "writeCharacteristic. value=" + Arrays.toString(value));
                            if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
                                Log.w(Log.Tag.BLUETOOTH, "failed to writeCharacteristic. UUID=" + characteristic.getUuid());
                                // Same early release as for reads: a rejected write produces no
                                // callback.
                                mConditionVariable.open();
                            }
                        }
                    });

                    // Waiting for notification or timeout of onCharacteristicWrite callback.
                    final long timeout = waitingType == WaitingType.WRITE_APP_CONTROL
                            ? WAITING_TIMEOUT_APP_CONTROL : WAITING_TIMEOUT;
                    // The timeout is 20000 ms when waitingType is WRITE_APP_CONTROL and 10000 ms
                    // for every other type.
                    if (!mConditionVariable.block(timeout)) {
                        Log.w(Log.Tag.BLUETOOTH, "timeout writeCharacteristic. UUID=" + characteristic.getUuid());
                    }
                    mWaitingType = null;
                }
            });
        } catch (RejectedExecutionException e) {
            Log.w(Log.Tag.BLUETOOTH, "catch:", e);
        }
    }

    /**
     * Follows the same queue-and-wait pattern as writeCharacteristic, including copying the value
     * up front so that later changes to the shared descriptor do not affect this write.
     */
    public void writeDescriptor(final BluetoothGattDescriptor descriptor) {
        // caches value.
        final byte[] value = Arrays.copyOf(descriptor.getValue(), descriptor.getValue().length);

        try {
            if (mQueuingExecutor.isShutdown()) {
                // called after closing.
                Log.d(Log.Tag.BLUETOOTH, "writeDescriptor() executor is shutdown." +
                        " descriptor=" + descriptor.getUuid());
                return;
            }

            mQueuingExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Closes the condition until onDescriptorWrite callback.
                    mConditionVariable.close();

                    // The thread waits onDescriptorWrite callback.
                    mWaitingType = WaitingType.WRITE_DESCRIPTOR;
                    mWaitingDescriptor = descriptor;

                    if (mCallBluetoothApiExecutor.isShutdown()) {
                        // called after closing.
                        Log.d(Log.Tag.BLUETOOTH, "writeDescriptor() executor is shutdown." +
                                " descriptor=" + descriptor.getUuid());
                        return;
                    }
                    mCallBluetoothApiExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // NOTE: command executed in other than the UI thread.
                            // is this descriptor ccc? and call setCharacteristicNotification when changing notification.
                            final UUID descriptorUuid = BleConstants.GattUuid.CCC.getUuid();
                            // Only the client characteristic configuration descriptor triggers
                            // this extra step. All other descriptors are simply written.
                            if (descriptorUuid.equals(descriptor.getUuid())) {
                                // Any value that differs from the disable constant counts as
                                // enable, so the notification and indication values both turn
                                // local delivery on.
                                final boolean enable = !Arrays.equals(BleConstants.DISABLE_NOTIFICATION_VALUE, value);
                                // The local notification setting is changed before the descriptor
                                // write is sent. Its result is only logged, and the write goes
                                // ahead even if it failed.
                                final boolean success = mBluetoothGatt.setCharacteristicNotification(descriptor.getCharacteristic(), enable);
                                Log.d(Log.Tag.BLUETOOTH, "setCharacteristicNotification." +
                                        " success=" + success + ", enable=" + enable);
                            }

                            descriptor.setValue(value);
                            Log.d(Log.Tag.BLUETOOTH, "writeDescriptor. value=" + Arrays.toString(value));
                            if (!mBluetoothGatt.writeDescriptor(descriptor)) {
                                Log.w(Log.Tag.BLUETOOTH, "failed to writeDescriptor. UUID=" + descriptor.getUuid());
                                mConditionVariable.open();
                            }
                        }
                    });

                    // Waiting for notification or timeout of onDescriptorWrite callback.
                    if (!mConditionVariable.block(WAITING_TIMEOUT)) {
                        Log.w(Log.Tag.BLUETOOTH, "timeout writeDescriptor. UUID=" + descriptor.getUuid());
                    }
                    mWaitingType = null;
                }
            });
        } catch (RejectedExecutionException e) {
            Log.w(Log.Tag.BLUETOOTH, "catch:", e);
        }
    }

    /**
     * No target is recorded for this request, so any onReadRemoteRssi call made while this wait is
     * current will release it.
     */
    public void readRemoteRssi() {
        try {
            if (mQueuingExecutor.isShutdown()) {
                // called after closing.
                Log.d(Log.Tag.BLUETOOTH, "readRemoteRssi() executor is shutdown.");
                return;
            }

            mQueuingExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Closes the condition until onReadRemoteRssi callback.
                    mConditionVariable.close();

                    // The thread waits onReadRemoteRssi callback.
                    mWaitingType = WaitingType.READ_REMOTE_RSSI;

                    // The wait type stays READ_REMOTE_RSSI on this path because the task returns
                    // before clearing it.
                    if (mCallBluetoothApiExecutor.isShutdown()) {
                        // called after closing.
                        Log.d(Log.Tag.BLUETOOTH, "readRemoteRssi() executor is shutdown.");
                        return;
                    }
                    mCallBluetoothApiExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // NOTE: command executed in other than the UI thread.
                            if (!mBluetoothGatt.readRemoteRssi()) {
                                Log.w(Log.Tag.BLUETOOTH, "failed to readRemoteRssi.");
                                mConditionVariable.open();
                            }
                        }
                    });

                    // Waiting for notification or timeout of onReadRemoteRssi callback.
                    if (!mConditionVariable.block(WAITING_TIMEOUT)) {
                        Log.w(Log.Tag.BLUETOOTH, "timeout readRemoteRssi.");
                    }
                    mWaitingType = null;
                }
            });
        } catch (RejectedExecutionException e) {
            Log.w(Log.Tag.BLUETOOTH, "catch:", e);
        }
    }

    /**
     * Matching uses the service and characteristic UUIDs, not object identity, so any instance
     * with the same pair releases the wait. mWaitingCharacteristic is always set before the type
     * becomes READ_CHARACTERISTIC, so it is not null here.
     */
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        // restore thread from changed characteristic.
        if (mWaitingType == WaitingType.READ_CHARACTERISTIC) {
            final UUID waitingServiceUuid = mWaitingCharacteristic.getService().getUuid();
            final UUID waitingUuid = mWaitingCharacteristic.getUuid();
            final UUID serviceUuid = characteristic.getService().getUuid();
            final UUID uuid = characteristic.getUuid();
            if (waitingServiceUuid.equals(serviceUuid) && waitingUuid.equals(uuid)) {
                mConditionVariable.open();
            }
        }
    }

    /**
     * Only plain WRITE_CHARACTERISTIC waits are matched here. A WRITE_APP_CONTROL write ignores
     * this callback and waits for openWaitingOfType or its 20 s timeout.
     */
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        // restore thread from changed characteristic.
        if (mWaitingType == WaitingType.WRITE_CHARACTERISTIC) {
            final UUID waitingServiceUuid = mWaitingCharacteristic.getService().getUuid();
            final UUID waitingUuid = mWaitingCharacteristic.getUuid();
            final UUID serviceUuid = characteristic.getService().getUuid();
            final UUID uuid = characteristic.getUuid();
            if (waitingServiceUuid.equals(serviceUuid) && waitingUuid.equals(uuid)) {
                mConditionVariable.open();
            }
        }
    }

    /**
     * A match requires all three UUIDs to agree: service, characteristic and descriptor. This
     * keeps two CCC descriptors, which share a UUID but sit on different characteristics, from
     * releasing each other's write.
     */
    public void onDescriptorWrite(BluetoothGattDescriptor descriptor) {
        // restore thread from changed descriptor.
        if (mWaitingType == WaitingType.WRITE_DESCRIPTOR) {
            final UUID waitingServiceUuid = mWaitingDescriptor.getCharacteristic().getService().getUuid();
            final UUID waitingCharacteristicUuid = mWaitingDescriptor.getCharacteristic().getUuid();
            final UUID waitingUuid = mWaitingDescriptor.getUuid();
            final UUID serviceUuid = descriptor.getCharacteristic().getService().getUuid();
            final UUID characteristicUuid = descriptor.getCharacteristic().getUuid();
            final UUID uuid = descriptor.getUuid();
            if ((waitingServiceUuid.equals(serviceUuid))
                    && (waitingCharacteristicUuid.equals(characteristicUuid))
                    && (waitingUuid.equals(uuid))) {
                mConditionVariable.open();
            }
        }
    }

    /**
     * Delegates to the type-only check because an RSSI read has no target to compare.
     */
    public void onReadRemoteRssi() {
        // restore thread from callback.
        openWaitingOfType(WaitingType.READ_REMOTE_RSSI);
    }

    /**
     * Releases the current wait whenever its type equals the given one, without checking any
     * characteristic or descriptor. It is the only method here that can end a WRITE_APP_CONTROL
     * wait before its timeout.
     */
    public void openWaitingOfType(WaitingType type) {
        if (mWaitingType == type) {
            mConditionVariable.open();
        }
    }
}
