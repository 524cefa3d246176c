package com.dradania.casiolib.application;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.format.DateFormat;

import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

/**
 * Watch data manager.
 * 
 */
public class WatchDataManager {

    private static final String NAME_DATE_FORMAT     = "yyyyMMdd_HHmm";
    private static final String CSV_SEPARATOR        = ",";

    public enum WatchDataType {
        SPLIT(0,              "split_"),
        EXERCISE(1,           "exercise_"),
        LogAndPointMemory(2,  null),
        COURSE(3,             null),
        CEP(4,                null),
        SPLIT_SINGLE(5,       "split_single_"),
        EXERCISE_QW5594(6,    "exercise_qw5594_"),
        ALTITUDE(7,           "altitude_"),
        /**
         * LAP_SINGLE uses the same prefix as SPLIT_SINGLE, so files of both types share one name
         * sequence and count against each other's names.
         */
        LAP_SINGLE(8,         "split_single_");

        private final int    value;
        private final String namePrefix;

        private WatchDataType(final int value, String namePrefix) {
            this.value = value;
            this.namePrefix = namePrefix;
        }

        public int getValue() {
            return this.value;
        }

        String getNamePrefix() {
            return this.namePrefix;
        }

        /**
         * Unknown values fall back to SPLIT rather than failing, so a stored value with no
         * matching type reads back as SPLIT.
         */
        public static WatchDataType getInstanceFromValue(int value) {
            for (WatchDataType t : values()) {
                if (t.getValue() == value) {
                    return t;
                }
            }
            return SPLIT;
        }
    }

    // Watch data manager does not instantiate
    private WatchDataManager() {
    }

    /**
     * Load from file data.
     * 
     * @param path
     *            Path of text watch data.
     * @return If it succeeds in reading, it returns watch data.
     */
    public static byte[] loadFromFilePath(String path) {
        byte[] data = new byte[0];
        byte[] result = null;
        File target = new File(path);
        FileReader input = null;
        try {
            try {
                input = FileReader.createFromFile(target);
                String readText = null;
                while ((readText = input.readLine()) != null) {
                    // An empty line splits to one empty token, which Integer.decode rejects. Such
                    // lines are therefore logged and skipped.
                    String[] dataStr = readText.split(CSV_SEPARATOR);
                    try {
                        if (0 < dataStr.length) {
                            // The whole line is decoded into a separate array before being
                            // appended. If any token fails, the line is dropped entirely rather
                            // than partly added.
                            byte[] byteDataStr = new byte[dataStr.length];
                            for (int i = 0; i < byteDataStr.length; i++) {
                                // Integer.decode accepts the "0x" form written by outputTextData
                                // as well as decimal, "#" and leading-zero octal tokens. byteValue
                                // keeps only the low 8 bits, so "0xFF" and "255" both give -1.
                                byteDataStr[i] = Integer.decode(dataStr[i]).byteValue();
                            }
                            int offset = data.length;
                            data = Arrays.copyOf(data, data.length + byteDataStr.length);
                            System.arraycopy(byteDataStr, 0, data, offset, byteDataStr.length);
                        }
                    } catch (NumberFormatException e) {
                        Log.w(Log.Tag.OTHER, "Unknown value:" + readText, e);
                    }
                }
            } catch (IOException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
                // An I/O failure returns null. A readable file with no valid lines returns an
                // empty array, not null.
                return result;
            }
            result = data;
        } finally {
            if (input != null) {
                input.close();
            }
        }
        return result;
    }

    /**
     * It stores watch data in external storage and makes it visible to the
     * media scanner. (Text data)
     * 
     * @param context
     *            Context.
     * @param rawData
     *            Watch data.
     * @param device
     *            Device type.
     * @param dataType
     *            Data type.
     * @return Text watch data save name.
     */
    public static String saveNewTextData(Context context, byte[] rawData, CasioLibUtil.DeviceType device, WatchDataType dataType) {
        byte[] data = rawData;
        if (rawData == null) {
            data = new byte[0];
        }
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        CasioLibConfig config = CasioLib.getInstance().getConfig();
        // Without an output directory name nothing is written or recorded, and null is returned.
        if (config.mWatchDataOutputDirName == null) {
            return null;
        }
        // The first candidate has no counter. The next ones are <prefix><yyyyMMdd_HHmm>_2.txt, _3
        // and so on, until a name is absent from the database list.
        int count = 1;
        // Names are checked only against the database rows read once here, not against files on
        // disk.
        List<String> allNameList = dbHelper.getWatchDataNameList();
        while (true) {
            final StringBuilder nameBuf = new StringBuilder().append(dataType.getNamePrefix());
            nameBuf.append(DateFormat.format(NAME_DATE_FORMAT, TimeCorrectInfo.getCommonCalendar()).toString());
            if (count == 1) {
                nameBuf.append(".txt");
            } else {
                nameBuf.append("_").append(String.valueOf(count)).append(".txt");
            }
            String name = nameBuf.toString();
            if (allNameList.contains(name) == false) {
                Log.d(Log.Tag.OTHER, "WatchDataManager saveNewTextData() name=" + name);
                WatchDataInfo info = new WatchDataInfo(name);
                File sdCardDir = Environment.getExternalStorageDirectory();
                File targetDir = new File(new File(sdCardDir, "casiolib"), config.mWatchDataOutputDirName);
                if (targetDir.exists() == false) {
                    // mkdirs also creates "casiolib" under external storage when it is missing.
                    if (targetDir.mkdirs() == false) {
                        Log.w(Log.Tag.OTHER, "filed make directory. directory=" + targetDir);
                        return null;
                    }
                }
                File target = new File(targetDir, name);
                // The database row is written only after the file is written. A failed write
                // leaves no row, and the next call may reuse the same name.
                if (outputTextData(context, target, data) == false) {
                    Log.w(Log.Tag.OTHER, "filed output data. file=" + target);
                    return null;
                }
                info.setFilePath(target.getAbsolutePath());
                info.setDeviceType(device);
                info.setDataType(dataType);
                dbHelper.insertOrUpdateWatchDataInfo(info);
                return name;
            } else {
                count++;
            }
        }
    }

    /**
     * It outputs data of argument in the file of argument.
     * 
     * @param context
     *            Context.
     * @param target
     *            Destination file.
     * @param data
     *            Output value.
     * @return Judgment result.
     */
    private static boolean outputTextData(Context context, File target, byte[] data) {
        BufferedWriter wr = null;
        try {
            try {
                // The file is opened for overwrite. An existing file with this name, not listed in
                // the database, has its old content replaced by the new data.
                wr = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(target, false), "UTF-8"));
                StringBuilder buf = new StringBuilder();
                for (int i = 0; i < data.length; i++) {
                    // Every 20 bytes the pending line is written, so 45 bytes produce lines of 20,
                    // 20 and 5 values. This is the comma-separated hex form loadFromFilePath reads
                    // back.
                    if ((i != 0) && ((i % 20) == 0)) {
                        wr.write(buf.toString());
                        wr.newLine();
                        buf.setLength(0);
                    }
                    if (buf.length() == 0) {
                        // %02X on a byte prints it unsigned, so (byte)-1 is written as 0xFF.
                        buf.append(String.format("0x%02X", data[i]));
                    } else {
                        buf.append(String.format(",0x%02X", data[i]));
                    }
                }
                // Empty data writes nothing, but the file is still created and scanned.
                if (buf.length() > 0) {
                    wr.write(buf.toString());
                    wr.newLine();
                }
                wr.flush();
            } catch (Exception e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
                // Any failure returns false, and the file may be left partly written. The media
                // scan runs only after a successful write and close.
                return false;
            }
        } finally {
            if (wr != null) {
                try {
                    wr.close();
                } catch (IOException e) {
                    // Ignore.
                }
            }
        }
        MediaScannerConnection.scanFile(context.getApplicationContext(),
                                        new String[] {target.getAbsolutePath()},
                                        new String[] {"text/plain"}, null);
        return true;
    }

    /**
     * It stores watch data in external storage and makes it visible to the
     * media scanner. (Binary data)
     * 
     * @param context
     *            Context.
     * @param rawData
     *            Watch data.
     * @param device
     *            Device type.
     * @param dataType
     *            Data type.
     * @param prefix
     *            Prefix.
     * @param suffix
     *            Suffix.
     * @return Binary watch data save name.
     */
    public static String saveNewBinaryData(Context context, byte[] rawData, CasioLibUtil.DeviceType device, WatchDataType dataType, String prefix, String suffix) {
        byte[] data = rawData;
        if (rawData == null) {
            data = new byte[0];
        }
        CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
        CasioLibConfig config = CasioLib.getInstance().getConfig();
        if (config.mWatchDataOutputDirName == null) {
            return null;
        }
        // Count 0 gives prefix + suffix + ".bin". Later tries put the counter between them, so
        // prefix "a" and suffix "_b" give "a_b.bin", then "a_1_b.bin", "a_2_b.bin".
        int count = 0;
        List<String> allNameList = dbHelper.getWatchDataNameList();
        while (true) {
            String name = null;
            if (count == 0) {
                name = prefix + suffix + ".bin";
            } else {
                name = prefix + "_" + String.valueOf(count) + suffix + ".bin";
            }
            if (allNameList.contains(name) == false) {
                Log.d(Log.Tag.OTHER, "WatchDataManager saveNewBinaryData() name=" + name);
                WatchDataInfo info = new WatchDataInfo(name);
                // Unlike saveNewTextData, the binary path also keeps the raw bytes on the record
                // passed to the database helper.
                info.setData(data);
                File sdCardDir = Environment.getExternalStorageDirectory();
                File targetDir = new File(new File(sdCardDir, "casiolib"), config.mWatchDataOutputDirName);
                if (targetDir.exists() == false) {
                    if (targetDir.mkdirs() == false) {
                        Log.w(Log.Tag.OTHER, "filed make directory. directory=" + targetDir);
                        return null;
                    }
                }
                File target = new File(targetDir, name);
                if (outputBinaryData(context, target, data) == false) {
                    Log.w(Log.Tag.OTHER, "filed output data. file=" + target);
                    return null;
                }
                info.setFilePath(target.getAbsolutePath());
                info.setDeviceType(device);
                info.setDataType(dataType);
                dbHelper.insertOrUpdateWatchDataInfo(info);
                return name;
            } else {
                count++;
            }
        }
    }

    /**
     * It outputs Binary format data of argument in the file of argument.
     * 
     * @param context
     *            Context.
     * @param target
     *            Destination file.
     * @param data
     *            Output value.
     * @return Judgment result.
     */
    private static boolean outputBinaryData(Context context, File target, byte[] data) {
        FileOutputStream wr = null;
        try {
            // The file is opened for overwrite and written as raw bytes. An empty array creates an
            // empty file.
            wr = new FileOutputStream(target, false);
            wr.write(data);
            wr.flush();
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
            return false;
        } finally {
            if (wr != null) {
                try {
                    wr.close();
                } catch (IOException e) {
                    // Ignore.
                }
            }
        }
        MediaScannerConnection.scanFile(context.getApplicationContext(),
                                        new String[] {target.getAbsolutePath()},
                                        new String[] {"application/octet-stream"}, null);
        return true;
    }

    /**
     * Watch data information.
     * 
     */
    public static class WatchDataInfo {

        private final String            mName;
        private String                  mFilePath;
        private CasioLibUtil.DeviceType mDeviceType;
        private WatchDataType           mDataType;
        private byte[]                  mData;

        /**
         * WatchDataInfo constructor.
         * 
         * @param name
         *            Name.
         */
        public WatchDataInfo(String name) {
            this.mName = name;
        }

        /**
         * It acquires a name.
         * 
         * @return Name.
         */
        public String getName() {
            return this.mName;
        }

        /**
         * It acquires a file path.
         * 
         * @return File path.
         */
        public String getFilePath() {
            return this.mFilePath;
        }

        /**
         * It sets a file path.
         * 
         * @param filePath
         *            File path.
         */
        public void setFilePath(String filePath) {
            this.mFilePath = filePath;
        }

        /**
         * It sets data.
         * 
         * @param data
         *            Data.
         */
        public void setData(byte[] data) {
            // Stores the caller's array itself, so later changes to that array show through.
            this.mData = data;
        }

        /**
         * It acquires data.
         * 
         * @return Data.
         */
        public byte[] getData() {
            byte[] result = null;
            if (mData != null) {
                // Returns a copy, so callers cannot change the stored bytes. Returns null when no
                // data was set.
                result = Arrays.copyOf(mData, mData.length);
            }
            return result;
        }

        /**
         * Get device type.
         * 
         * @return Device type.
         */
        public CasioLibUtil.DeviceType getDeviceType() {
            return this.mDeviceType;
        }

        /**
         * Set device type.
         * 
         * @param device
         *            Device type.
         */
        public void setDeviceType(CasioLibUtil.DeviceType device) {
            this.mDeviceType = device;
        }

        /**
         * Get data type.
         * 
         * @return Data type.
         */
        public WatchDataType getDataType() {
            return this.mDataType;
        }

        /**
         * Set data type.
         * 
         * @param dataType
         *            Data type.
         */
        public void setDataType(WatchDataType dataType) {
            this.mDataType = dataType;
        }
    }
}
