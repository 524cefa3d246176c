package com.dradania.casiolib.ble.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.os.Handler;
import android.os.Looper;

import com.dradania.casiolib.ble.common.BleConstants.GattUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.List;

/**
 * The server-side base as WatchFeaturesService uses it: registration on the GATT server,
 * responses, and requests left to the next service.
 */
@RunWith(RobolectricTestRunner.class)
public class GattServiceBaseTest {

    @Test
    public void registeredServiceAnswersItsRequestsAndLeavesOthers() {
        BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        BluetoothGattServer server = manager.openGattServer(RuntimeEnvironment.getApplication(),
                new BluetoothGattServerCallback() { });
        BluetoothDevice device = manager.getAdapter().getRemoteDevice("00:11:22:33:44:55");
        WatchFeaturesService service = new WatchFeaturesService(server, null, new Handler(Looper.getMainLooper()));

        service.requestRegisterService();
        assertNotNull(server.getService(GattUuid.CASIO_WATCH_FEATURES_SERVICE.getUuid()));

        // A CCC write is stored and a later read is answered with it through sendResponse.
        assertTrue(service.onDescriptorWriteRequest(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_CONVOY,
                GattUuid.CCC, device, 1, false, 0, new byte[] { 0x01, 0x00 }));
        assertTrue(service.onDescriptorReadRequest(GattUuid.CASIO_WATCH_FEATURES_SERVICE, GattUuid.CASIO_CONVOY,
                GattUuid.CCC, device, 2));
        List<byte[]> responses = ((ShadowBluetoothGattServer) Shadow.extract(server)).getResponses();
        assertArrayEquals(new byte[] { 0x01, 0x00 }, responses.get(responses.size() - 1));

        // A characteristic read the service does not override stays unhandled, so
        // GattServerService answers it as not supported.
        assertFalse(service.onCharacteristicReadRequest(GattUuid.CASIO_WATCH_FEATURES_SERVICE,
                GattUuid.CASIO_DATA_REQUEST_SP, device, 3));
    }
}
