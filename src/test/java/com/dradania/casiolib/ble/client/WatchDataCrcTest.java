package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import jp.co.casio.crc.CalcCrcApi;
import sun.misc.Unsafe;

/**
 * The CRC-16 that frames data blocks to and from the watch, through WatchDataWriter's framing and
 * WatchDataForLogReceiver's check.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchDataCrcTest {

    private static Object invoke(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /**
     * The writer sends the payload bit-inverted and appends the CRC of the bytes sent, low byte
     * first: inverted bytes "123456789" carry the CRC-16/CCITT-FALSE check value 0x29B1.
     */
    @Test
    public void writerAppendsTheCrcOfTheSentBytesLowByteFirst() throws Exception {
        byte[] sent = "123456789".getBytes(StandardCharsets.US_ASCII);
        byte[] payload = new byte[sent.length];
        for (int i = 0; i < sent.length; i++) {
            payload[i] = (byte) ~sent[i];
        }
        Class<?> type = Class.forName("com.dradania.casiolib.ble.client.WatchDataWriter$WriteData");
        Constructor<?> constructor = type.getDeclaredConstructor(byte[].class);
        constructor.setAccessible(true);
        Object writeData = constructor.newInstance((Object) payload);
        invoke(writeData, "setCurrentParameter", new Class<?>[]{int.class, long.class, long.class}, 247, 1024L, 0L);
        invoke(writeData, "onStartTransaction", new Class<?>[0]);
        byte[] chunk = (byte[]) invoke(writeData, "getWriteDataInMtu", new Class<?>[0]);

        byte[] expected = new byte[]{'1', '2', '3', '4', '5', '6', '7', '8', '9', (byte) 0xB1, 0x29};
        assertArrayEquals(expected, chunk);
    }

    /**
     * The receiver restores the bit-inverted unit of 0x100 bytes and checks the CRC of the restored
     * data (low byte first) before it keeps the data; one flipped bit fails the check.
     */
    @Test
    public void receiverKeepsAUnitWhoseCrcMatchesAndRejectsAFlippedByte() throws Exception {
        byte[] data = new byte[0x100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        int crc = CalcCrcApi.crc(data.length, data);
        byte[] unit = new byte[data.length + 2];
        for (int i = 0; i < data.length; i++) {
            unit[i] = (byte) ~data[i];
        }
        unit[data.length] = (byte) crc;
        unit[data.length + 1] = (byte) (crc >>> 8);

        Object good = newReceiveData(data.length);
        assertTrue((Boolean) invoke(good, "onReceive", new Class<?>[]{byte[].class}, (Object) unit.clone()));
        assertArrayEquals(data, (byte[]) invoke(good, "getAllData", new Class<?>[0]));

        unit[10] ^= 0x01;
        Object bad = newReceiveData(data.length);
        assertFalse((Boolean) invoke(bad, "onReceive", new Class<?>[]{byte[].class}, (Object) unit));
    }

    /**
     * ReceiveData(int) is an inner class; its outer receiver is only needed for progress, which
     * stays silent with no total set, so a bare outer instance does.
     */
    private static Object newReceiveData(int size) throws Exception {
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object outer = ((Unsafe) theUnsafe.get(null)).allocateInstance(WatchDataForLogReceiver.class);
        Class<?> type = Class.forName("com.dradania.casiolib.ble.client.WatchDataForLogReceiver$ReceiveData");
        Constructor<?> constructor = type.getDeclaredConstructor(WatchDataForLogReceiver.class, int.class);
        constructor.setAccessible(true);
        return constructor.newInstance(outer, size);
    }
}
