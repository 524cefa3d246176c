/*
 * Part of the watch stand-in (a device, not rebuilt here): Robolectric's BluetoothGatt shadow with
 * the reads, writes and descriptor writes of a connection to a StandInWatch handed to that watch.
 * Connections to any other device behave as in Robolectric's own shadow.
 */
package standin.watch;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class StandInWatchGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt mRealGatt;

    @Implementation
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return watch() != null || super.setCharacteristicNotification(characteristic, enable);
    }

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        StandInWatch watch = watch();
        return watch == null ? super.writeCharacteristic(characteristic) : watch.write(mRealGatt, characteristic);
    }

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        StandInWatch watch = watch();
        return watch != null && watch.read(mRealGatt, characteristic);
    }

    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        StandInWatch watch = watch();
        return watch == null ? super.writeDescriptor(descriptor) : watch.writeDescriptor(mRealGatt, descriptor);
    }

    private StandInWatch watch() {
        return StandInWatch.of(mRealGatt.getDevice());
    }
}
