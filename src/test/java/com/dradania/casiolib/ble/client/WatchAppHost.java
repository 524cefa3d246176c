package com.dradania.casiolib.ble.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;

import com.dradania.casiolib.application.CasioLibFreshStart;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.common.IOnConnectionStateChangeListener;
import com.dradania.casiolib.ble.server.GattServerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.watch.StandInWatch;

/**
 * What Robolectric lacks as the app's host around {@link GattClientService}: the service that
 * {@code MainApplication} started, due alarms of its scheduled tasks fired, scan results handed
 * to the registered scan callback, and the app's {@code connect(device)} on the advertise event,
 * as the managed side calls it.
 */
final class WatchAppHost implements IOnConnectionStateChangeListener {
    final Application mApp = RuntimeEnvironment.getApplication();
    final GattClientService mService;
    final List<ConnectionStateChangeArgs> mStates = new CopyOnWriteArrayList<>();

    WatchAppHost() throws Exception {
        CasioLibFreshStart.init(mApp);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The phone has been up for a while: the library measures its windows from boot.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        Intent started;
        do {
            started = shadowOf(mApp).getNextStartedService();
        } while (!GattClientService.class.getName().equals(started.getComponent().getClassName()));
        mService = Robolectric.buildService(GattClientService.class, started).create().startCommand(0, 1).get();
        mService.addOnConnectionStateChangeListener(this);
    }

    /** Fires the scheduled task of this type, as its alarm does when due. */
    void fire(String type) {
        await(() -> mService.hasTask(type));
        mService.onStartCommand(new Intent().setType(type), 0, 0);
    }

    /** The phone's GATT server that the service has open, or null. */
    BluetoothGattServer phoneServer() throws ReflectiveOperationException {
        Field server = GattServerService.class.getDeclaredField("mBluetoothGattServer");
        server.setAccessible(true);
        return (BluetoothGattServer) server.get(mService.getGattServerService());
    }

    /** The watches advertise to the running scan. */
    void advertise(StandInWatch... watches) {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // The service's scan thread starts and stops scans while this reads them, and the shadow
        // keeps them unsynchronised: a read that meets a change is read again.
        AtomicReference<Set<ScanCallback>> running = new AtomicReference<>();
        await(() -> {
            try {
                running.set(scanner.getScanCallbacks());
            } catch (ConcurrentModificationException e) {
                return false;
            }
            return !running.get().isEmpty();
        });
        for (ScanCallback callback : running.get()) {
            for (StandInWatch watch : watches) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, watch.advertisement());
            }
        }
    }

    /** Scans and connects the watch as a new user does; gives it back once it is connected. */
    StandInWatch connect(StandInWatch watch) {
        mService.startScan();
        fire("private/scan");
        advertise(watch);
        awaitState(GattClientService.ConnectionState.CONNECTED);
        return watch;
    }

    /** Lets time pass as it does on the machine, running the main looper, until the condition holds. */
    void await(BooleanSupplier condition) {
        // The machine's own clock: Robolectric's stands still until it is moved.
        RuntimeMXBean machine = ManagementFactory.getRuntimeMXBean();
        long start = machine.getUptime();
        long passed = 0;
        while (passed < 40_000) {
            long now = machine.getUptime() - start;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - passed)));
            passed = Math.max(passed + 1, now);
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Waits for the next change to this connection state. */
    ConnectionStateChangeArgs awaitState(GattClientService.ConnectionState state) {
        int seen = mStates.size();
        await(() -> mStates.size() > seen && mStates.get(mStates.size() - 1).mConnectionState == state);
        return mStates.get(mStates.size() - 1);
    }

    @Override
    public void onChangedAdvertiseState(WatchInfo watch) {
        if (watch.isAdvertising()) {
            mService.connect(watch.getDevice());
        }
    }

    @Override
    public void onBluetoothStateChange(int state) {
    }

    @Override
    public void onConnectionStateChange(ConnectionStateChangeArgs args) {
        mStates.add(args);
    }
}
