/*
 * Tests RemoteCasioCurrentTimeService against a Robolectric BluetoothGatt shadow that answers each
 * characteristic write at once. The setup freezes the corrected time and the zone, and offers the
 * Casio current-time service with two writable characteristics. It routes the write callback to
 * both the wrapper and the service, so each write's bytes and each listener answer end up in
 * blocking queues. The tests poll these queues in order, with a timeout, so a write or answer that
 * never comes gives null and fails the assertion instead of hanging.
 */
package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.os.SystemClock;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The bytes the Casio Current Time service writes for a fixed corrected time and home city,
 * captured at the BluetoothGatt layer, and the answers that come back to its listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteCasioCurrentTimeServiceTest {

    /** 2024-03-31 01:30:00.500 UTC, a Sunday, half an hour after Berlin went to summer time. */
    private static final long INSTANT = 1711848600500L;

    private final BlockingQueue<byte[]> mWritten = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> mAnswers = new LinkedBlockingQueue<>();
    /**
     * Read inside the callback created before they are assigned; no write happens until setUp has
     * set both.
     */
    private BluetoothGattWrapper mWrapper;
    private RemoteCasioCurrentTimeService mService;
    /**
     * Captured when the test instance is made, so tearDown can restore the zone a test changed.
     */
    private final TimeZone mZone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // Corrected time from NTP, frozen with Robolectric's clock; the phone is in Berlin.
        TimeCorrectInfo info = TimeCorrectInfo.getInstance();
        // The NTP time is anchored at the current elapsed time; since Robolectric's clock does not
        // move by itself, the corrected now stays at INSTANT.
        info.setNtpTimeAndReference(INSTANT, SystemClock.elapsedRealtime());
        info.setOSTimeOffsetByNTP(0, SystemClock.elapsedRealtime());
        // With Berlin on CEST (UTC+2) at that instant, 01:30 UTC is 03:30 local.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));

        BluetoothDevice device = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class)
                .getAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(device);
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        // The watch answers each write at once; this callback dispatches the answer the way
        // GattClientService does.
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Copied, so a later write to the same characteristic cannot change the bytes
                // already recorded.
                mWritten.add(c.getValue().clone());
                mWrapper.onCharacteristicWrite(c);
                // The shadow's status is passed through unchanged, which is the 0 that appears in
                // the answers.
                mService.onCharacteristicWrite(GattUuid.getGattUuidFromUuid(c.getService().getUuid()),
                        GattUuid.getGattUuidFromUuid(c.getUuid()), status, c.getValue());
            }
        });
        BluetoothGattService service = new BluetoothGattService(
                GattUuid.CASIO_CURRENT_TIME_SERVICE.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Both write properties are set, because the tests write with both the default and the
        // no-response type.
        for (GattUuid uuid : new GattUuid[] { GattUuid.CURRENT_TIME, GattUuid.LOCAL_TIME_INFORMATION }) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid.getUuid(),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        // Discovery makes the service and its characteristics findable on the gatt before the
        // wrapper is built on it.
        shadowGatt.addDiscoverableService(service);
        gatt.discoverServices();

        mWrapper = BluetoothGattWrapper.newInstance(gatt);
        mService = new RemoteCasioCurrentTimeService(mWrapper, CasioLibUtil.DeviceType.GPW_2000,
                RuntimeEnvironment.getApplication());
        mService.addListener(new RemoteCasioCurrentTimeService.IRemoteCasioCurrentTimeServiceListener() {
            @Override
            public void onWriteCurrentTime(int status, boolean needRetryReconnect) {
                mAnswers.add("CT " + status + " " + needRetryReconnect);
            }

            @Override
            public void onWriteLocalTimeInformation(int status) {
                mAnswers.add("LTI " + status);
            }
        });
    }

    @After
    public void tearDown() {
        mWrapper.close();
        // TimeCorrectInfo is a singleton, so its NTP state would otherwise carry into the next
        // test.
        TimeCorrectInfo.getInstance().reset(false);
        TimeZone.setDefault(mZone);
    }

    @Test
    public void currentTimeIsTheHomeCityWallTimeInTheDstModeAsked() throws Exception {
        // AUTO follows the city's summer time: 03:30:00.500 CEST.
        mService.writeCurrentTime((byte) 1, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // The bytes follow the Bluetooth current-time layout. 0xE8 0x07 is 2024, least significant
        // byte first. Then come March 31 and 03:30:00. Day of week 7 is Sunday. The fraction byte
        // is 500 ms × 256 / 1000 = 128. The last byte is the 1 passed as the first argument.
        assertArrayEquals(new byte[] { (byte) 0xE8, 0x07, 3, 31, 3, 30, 0, 7, (byte) 128, 1 },
                mWritten.poll(5, TimeUnit.SECONDS));
        // Status 0 from the write, with needRetryReconnect reported as true.
        assertEquals("CT 0 true", mAnswers.poll(5, TimeUnit.SECONDS));

        // A watch held on standard time gets 02:30.
        mService.writeCurrentTime((byte) 0, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
                RemoteCasioCurrentTimeService.CurrentTimeType.DST_OFF);
        // DST_OFF keeps Berlin on standard time, UTC+1, so 01:30 UTC gives 02:30. The last byte
        // now carries the 0 passed in.
        assertArrayEquals(new byte[] { (byte) 0xE8, 0x07, 3, 31, 2, 30, 0, 7, (byte) 128, 0 },
                mWritten.poll(5, TimeUnit.SECONDS));
        assertEquals("CT 0 true", mAnswers.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void localTimeInformationGivesZoneAndDstInQuarterHours() throws Exception {
        mService.writeLocalTimeInformation();
        // Berlin's standard offset of +1 h is 4 quarter hours, and its DST of +1 h is another 4.
        assertArrayEquals(new byte[] { 4, 4 }, mWritten.poll(5, TimeUnit.SECONDS));
        assertEquals("LTI 0", mAnswers.poll(5, TimeUnit.SECONDS));
    }
}
