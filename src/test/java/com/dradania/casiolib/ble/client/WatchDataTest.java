package com.dradania.casiolib.ble.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.database.Cursor;
import android.os.Environment;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibFreshStart;
import com.dradania.casiolib.application.LaptimeInfo;
import com.dradania.casiolib.application.WatchDataManager;
import com.dradania.casiolib.application.WatchDataManager.WatchDataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.casio.crc.CalcCrcApi;
import standin.watch.StandInWatch;
import standin.watch.StandInWatchGatt;

/**
 * Data read from a connected watch into the database, from the start against the watch stand-in:
 * a lap record that the app asks for over ConvoyDataReceiveServer, and the logs that
 * WatchDataForLogReceiver reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInWatchGatt.class)
public class WatchDataTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    private static Cursor query(String sql) {
        return CasioLib.getInstance().getDBHelper().getReadableDatabase().rawQuery(sql, null);
    }

    @Test
    public void aLapRecordIsARowOfLaptimeUnlessItsSplitsGoBack() throws Exception {
        WatchAppHost host = new WatchAppHost();
        StandInWatch watch = host.connect(StandInWatch.allFeatures(ADDRESS, "CASIO OCW-T200"));
        // 2024-05-01 10:20, splits 0:01:05.50 and 0:02:10.00; a lap is 400 (the STW setting, BCD).
        watch.setConvoy(0, new byte[] {0x24, 0x05, 0x01, 0x10, 0x20, 2, 0, 0x00, 0x01, 0x05, 0x50, 0x00, 0x02, 0x10, 0x00});
        watch.setClass(0x1C, new byte[] {0x00, 0x04, 0x00});
        // The watch ends the transfer that the library ends.
        watch.answer(StandInWatch.DATA_REQUEST, new byte[] {4, 0}, StandInWatch.DATA_REQUEST, new byte[] {4, 0});
        final List<Boolean> saved = new CopyOnWriteArrayList<>();
        ConvoyDataReceiveServer server = host.mService.getConvoyDataReceiveServer();
        server.addListener(new ConvoyDataReceiveServer.OnStateChangedListener() {
            @Override
            public void onFinishLaptimeDataTrans(LaptimeInfo data, boolean saveDB) {
                saved.add(data != null && saveDB);
            }
        });

        server.startDataTransfer(ConvoyDataReceiveServer.DataType.LAPTIME, ConvoyDataReceiveServer.TimeOutType.ABORT);
        host.await(() -> saved.size() == 1);
        try (Cursor row = query("SELECT device_type, split_times, length FROM laptime")) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals("OCW_T200", row.getString(0));
            assertEquals("[65500,130000]", row.getString(1));
            assertEquals(400, row.getInt(2));
        }

        // The same splits the other way round.
        watch.setConvoy(0, new byte[] {0x24, 0x05, 0x01, 0x10, 0x20, 2, 0, 0x00, 0x02, 0x10, 0x00, 0x00, 0x01, 0x05, 0x50});
        server.startDataTransfer(ConvoyDataReceiveServer.DataType.LAPTIME, ConvoyDataReceiveServer.TimeOutType.ABORT);
        host.await(() -> saved.size() == 2);
        assertEquals(Arrays.asList(true, false), saved);
        try (Cursor rows = query("SELECT * FROM laptime")) {
            assertEquals(1, rows.getCount());
        }
    }

    /** Air data of kind 5 as the watch sends it: 256 bit-inverted bytes from offset, then the CRC of the bytes. */
    private static byte[] unit(byte[] data, int offset) {
        byte[] bytes = Arrays.copyOfRange(data, offset, offset + 256);
        int crc = CalcCrcApi.crc(bytes.length, bytes);
        byte[] unit = new byte[1 + bytes.length + 2];
        unit[0] = 5;
        for (int i = 0; i < bytes.length; i++) {
            unit[1 + i] = (byte) ~bytes[i];
        }
        unit[unit.length - 2] = (byte) crc;
        unit[unit.length - 1] = (byte) (crc >> 8);
        return unit;
    }

    @Test
    public void theLogHeaderAndTheChosenLogAreReadIntoTheDatabase() throws Exception {
        WatchAppHost host = new WatchAppHost();
        StandInWatch watch = StandInWatch.allFeatures(ADDRESS, "CASIO GPR-B1000");
        watch.setClass(0x1F, new byte[19]);  // city names
        watch.setClass(0x2F, new byte[16]);  // setting for sensor
        host.connect(watch);
        // The header (0x2000 bytes): log 1 only, 2 records of 32 bytes from 2024-05-01 10:20:30;
        // no point memory.
        byte[] header = new byte[0x2000];
        Arrays.fill(header, (byte) 0xFF);
        header[0] = (byte) 0xFE;
        System.arraycopy(new byte[] {2, 0, 0, 0, 32, 0, (byte) 0xE8, 0x07, 5, 1, 10, 20, 30}, 0, header, 0x40, 13);
        // The records, one minute apart, from 35.5 N 139.5 E.
        byte[] log = new byte[256];
        ByteBuffer records = ByteBuffer.wrap(log).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 2; i++) {
            records.put((byte) 0).putShort((short) 2024).put(new byte[] {5, 1, 10, (byte) (20 + i), 30})
                    .putDouble(35.5 + i).putDouble(139.5).putFloat(100f).putShort((short) 1013).putShort((short) 20);
        }
        // The watch's side: its start state (ready) to the library's, its connection parameter to
        // each of the library's, its current parameter (one 4096-byte sector) to each request for
        // it; category 14 starts as any data request does, the header (category 15) and the log
        // (category 16) are each started, sent and confirmed.
        watch.answer(StandInWatch.CONVOY, new byte[] {0}, StandInWatch.CONVOY, new byte[] {0, 0, 0});
        watch.answer(StandInWatch.CONVOY, new byte[] {4}, StandInWatch.CONVOY, new byte[] {4, 1, 24, 0, 24, 0, 0, 0, 0x58, 2});
        watch.answer(StandInWatch.CONVOY, new byte[] {2}, StandInWatch.CONVOY, new byte[] {2, (byte) 247, 0, 0x10, 0, 0, 0, 0, 0, 0, 0});
        watch.answer(StandInWatch.DATA_REQUEST, new byte[] {0, 15}, StandInWatch.DATA_REQUEST, new byte[] {0, 15});
        for (int offset = 0; offset < header.length; offset += 256) {
            watch.answer(StandInWatch.DATA_REQUEST, new byte[] {0, 15}, StandInWatch.CONVOY, unit(header, offset));
        }
        watch.answer(StandInWatch.DATA_REQUEST, new byte[] {0, 15}, StandInWatch.DATA_REQUEST, new byte[] {9, 15});
        watch.answer(StandInWatch.DATA_REQUEST, new byte[] {0, 16}, StandInWatch.DATA_REQUEST, new byte[] {0, 16});
        watch.answer(StandInWatch.DATA_REQUEST, new byte[] {0, 16}, StandInWatch.CONVOY, unit(log, 0));
        watch.answer(StandInWatch.DATA_REQUEST, new byte[] {0, 16}, StandInWatch.DATA_REQUEST, new byte[] {7, 16});
        watch.answer(StandInWatch.DATA_REQUEST, new byte[] {0, 16}, StandInWatch.DATA_REQUEST, new byte[] {9, 16});
        // The app takes the transfer and chooses the log of the header.
        final List<Double> latitudes = new CopyOnWriteArrayList<>();
        host.mService.addWatchDataUserInterface(new GattClientService.WatchDataUserInterfaceBase() {
            @Override
            public void onWatchDataTransmitAsked(BluetoothDevice device, WatchDataType type) {
                host.mService.notifyWatchDataTransmitAskResult(device, type, true);
            }

            @Override
            public void onLogHeaderDataReceived(BluetoothDevice device, List<LogHeaderDataInfo> headers) {
                host.mService.notifySelectLogHeaderAndTransmit(device, Collections.singletonList(headers.get(0).mDate));
            }

            @Override
            public void onLogAndPointMemoryDataReceived(BluetoothDevice device, List<LogDataInfo> logs, List<PointMemoryDataInfo> points) {
                for (LogDataInfo record : logs) {
                    latitudes.add(record.mLatitude);
                }
            }
        });

        final List<Boolean> finished = new CopyOnWriteArrayList<>();
        new WatchDataForLogReceiver(host.mService, watch.getDevice(), finished::add).loadLogAndPointMemory();
        host.await(() -> !finished.isEmpty());
        assertEquals(Collections.singletonList(true), finished);
        assertEquals(Arrays.asList(35.5, 36.5), latitudes);
        try (Cursor rows = query("SELECT name, data FROM watch_data ORDER BY _id")) {
            assertEquals(2, rows.getCount());
            rows.moveToFirst();
            assertTrue(rows.getString(0), rows.getString(0).endsWith("_header_success.bin"));
            assertArrayEquals(header, rows.getBlob(1));
            rows.moveToNext();
            assertTrue(rows.getString(0), rows.getString(0).endsWith("_data1_success.bin"));
            assertArrayEquals(Arrays.copyOf(log, 64), rows.getBlob(1));
        }
    }

    /** A file left from an earlier failed save, with no row in the database, gives way to the new data. */
    @Test
    public void aLeftoverFileOfTheChosenNameIsReplaced() throws Exception {
        CasioLibFreshStart.init(RuntimeEnvironment.getApplication());
        File dir = new File(new File(Environment.getExternalStorageDirectory(), "casiolib"),
                CasioLib.getInstance().getConfig().mWatchDataOutputDirName);
        dir.mkdirs();
        Files.write(new File(dir, "log_a.bin").toPath(), new byte[] {9, 9});

        String name = WatchDataManager.saveNewBinaryData(RuntimeEnvironment.getApplication(), new byte[] {1, 2, 3},
                null, WatchDataType.LogAndPointMemory, "log", "_a");
        assertEquals("log_a.bin", name);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(dir, name).toPath()));
    }
}
