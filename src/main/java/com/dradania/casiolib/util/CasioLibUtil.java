/*
 * Static helpers shared across the watch library, grouped around a few jobs: UTF-8 byte handling
 * and hex text, AES encryption keyed by the device's Secure ANDROID_ID, contact lookups that turn
 * address-book names into text the watch can show, notification and foreground-service setup, and
 * file, CSV, ZIP and MD5 utilities. Text for the watch goes through convertToDisplayString, which
 * first remaps code points through SPECIAL_CODE_POINT_MAP and then keeps only those inside the
 * range table chosen by DeviceType, writing SUBSTITUTE_CHAR for the rest; the contact-name methods
 * then reject results made only of that character. Many boolean and timing checks pick Bluetooth
 * pairing and connection behaviour from Build.BRAND, Build.MODEL and SDK_INT. The nested
 * DeviceType enum maps watch model names to a model index and answers feature questions by
 * comparing those indexes. The only shared state is the static tables, which are filled once by
 * static initializers and only read afterwards.
 */
package com.dradania.casiolib.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.dradania.casiolib.R;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.ConvoyDataReceiveServer;
import com.dradania.casiolib.gts.TimeCorrectInfo;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cannot be instantiated because the constructor is private; every member is static or a nested
 * type.
 */
@SuppressWarnings("WeakerAccess, unused")
public final class CasioLibUtil {
    /**
     * Divisor used by toMileFromKilometer; for example 10 km / 1.609344 gives about 6.2137.
     */
    private static final float KILOMETER_AT_ONE_MILE = 1.609344f;

    /**
     * データを置き換える代替文字<br>
     * 半角の換字（SUB）をセットする。<br>
     */
    public static final char SUBSTITUTE_CHAR = (char) 0x1A;

    /**
     * A bare algorithm name, so Cipher.getInstance falls back to the provider's default mode and
     * padding for AES, and both encrypt and decrypt must resolve to that same default.
     */
    private static final String ENCRYPTION_ALGORITHM = "AES";

    /**
     * Used by startForeground when isInvisible is true; that method cancels this notification
     * straight after the service enters the foreground.
     */
    private static final int INVISIBLE_FOREGROUND_NOTIFICATION_ID = 997;
    /**
     * Notification IDs passed to notifyMessage and cancelNotifyMessage; a later notify with the
     * same ID replaces the earlier notification.
     */
    public static final int FOREGROUND_NOTIFICATION_ID = 999;
    public static final int CLOUD_DST_UPDATED_NOTIFICATION_ID = 2;
    public static final int WATCH_DST_UPDATED_NOTIFICATION_ID = 3;
    public static final int BATTERY_CHARGE_NOTIFICATION_ID = 4;
    public static final int AIR_DATA_NOTIFICATION_ID = 5;
    public static final int CANNOT_CONNECT_BACKGROUND_NOTIFICATION_ID = 6;
    public static final int OTHER_NOTIFICATION_ID = 998;
    public static final int APP_NOTIFICATION_ID = 100;
    /**
     * notifyMessage adds the default notification sound only when it is called with this exact ID.
     */
    public static final int APP_NOTIFICATION_WITH_RINGTONE_ID = 101;

    /**
     * Channel IDs that createNotificationChannels registers on Oreo and later; the
     * NotificationCompat builders refer to them by these strings, so the two must stay in step.
     */
    public static final String FOREGROUND_NOTIFICATION_CHANNEL_ID = "foreground";
    public static final String MESSAGE_NOTIFICATION_CHANNEL_ID = "message";

    /**
     * Raw API levels, compared directly with Build.VERSION.SDK_INT in the version checks below.
     */
    private static final int VERSION_CODE_KITKAT = 19;
    private static final int VERSION_CODE_LOLLIPOP = 21;
    private static final int VERSION_CODE_LOLLIPOP_5_1 = 22;
    private static final int VERSION_CODE_MARSHMALLOW = 23;
    private static final int VERSION_CODE_NOUGAT = 24;
    private static final int VERSION_CODE_OREO = 26;
    private static final int VERSION_CODE_PIE = 28;

    /**
     * Upper bound on the number of tasks that isRunningActivity asks ActivityManager for.
     */
    private static final int CHECK_RUNNING_SERVICES_MAX_SIZE = 300;

    /**
     * Milliseconds returned by getWaitTimeForPairing; the short value applies only to models in
     * SHORT_WAIT_FOR_PAIRING_MODELS.
     */
    private static final long OVERLAY_WAIT_TIME = 15000;
    private static final long OVERLAY_WAIT_TIME_SHORT = 10000;

    /**
     * Milliseconds returned by getWaitTimeForRewriteSettingForBLE; the short value applies only to
     * KYV35 on API 22 or later.
     */
    private static final long REWRITE_SETTING_FOR_BLE_WAIT_TIME = 12000;
    private static final long REWRITE_SETTING_FOR_BLE_WAIT_TIME_SHORT = 5000;

    /**
     * Exact Build.MODEL strings that get their own branches in the pairing, refresh and wait-time
     * checks.
     */
    private static final String MODEL_NAME_KYV35 = "KYV35";
    private static final String MODEL_NAME_SHV32 = "SHV32";

    /**
     * Empty, so the loop in isNeedCallReconnectApi never matches and that method returns false for
     * every brand.
     */
    private static final String[] CALL_RECONNECT_API_BRANDS = new String[]{};

    /**
     * Package name mapped to a readable label; isSamsung probes these packages on KDDI and SBM
     * branded phones, and the label only appears in its log lines.
     */
    private static final Map<String, String> SAMSUNG_APPS = new HashMap<>();

    static {
        SAMSUNG_APPS.put("com.vlingo.midas", "S Voice");
        SAMSUNG_APPS.put("com.sec.android.app.shealth", "S Health");
        SAMSUNG_APPS.put("com.sec.android.app.samsungapps", "GALAXY Apps");
    }

    /**
     * Empty, so isShortWaitForPairing returns false and getWaitTimeForPairing falls back to the
     * long wait whenever a wait applies.
     */
    private static final String[] SHORT_WAIT_FOR_PAIRING_MODELS = new String[]{};

    /**
     * Exact Build.MODEL values for which isPairingOnConnect returns true, provided the device type
     * is non-null and not a no-pairing type.
     */
    private static final String[] PAIRING_ON_CONNECT_MODELS = new String[]{
            "SH-02H", "503SH", "502SH", "SHV33", "SHV34", "SHV35",
            "Nexus 5X"
    };

    /**
     * Exact Build.MODEL values for which isCallPairingOnConnect returns true on API 19 or later.
     */
    private static final String[] CALL_PAIRING_ON_CONNECT_MODELS = new String[]{
            "KYY24", "SH-04F", "SH-06F", "304SH", "SHL25",
            "SH-02H", "503SH", "502SH", "SHV33", "SHV34", "SHV35",
            "Nexus 5X"
    };

    /**
     * Exact Build.MODEL values for which isLargePhoneFinderVolume returns true.
     */
    private static final String[] LARGE_PHONE_FINDER_VOLUME_MODELS = new String[]{
            "SH-04F", "SH-06F", "304SH", "SHL25"
    };

    /**
     * Models for which getWaitTimeForRewriteSettingForBLE returns 0, but only after the Samsung
     * and KYV35 checks have not already decided.
     */
    private static final String[] NO_WAIT_TIME_FOR_REWRITE_SBLE_MODELS = new String[]{
            "SH-03G", "SH-04G", "403SH", "404SH", "SH-02H", "503SH", "502SH",
            MODEL_NAME_SHV32, "SHV33", "SHV34", "SHV35"
    };

    /**
     * Empty, so the non-Samsung path of isCallConnectionPriorityOnConnect never finds a match and
     * returns false.
     */
    private static final String[] CALL_CONNECTION_PRIORITY_ON_CONNECT_MODELS
            = new String[]{};

    /**
     * Default order of five button functions for G-SHOCK types. getDefaultWatchButtonFunctions
     * returns this same array instance, so a caller that writes into it changes the default for
     * every later caller.
     */
    private static final WatchInfo.ButtonFunction[] DEFAULT_GSHOCK_WATCH_BUTTON_FUNCTIONS
            = new WatchInfo.ButtonFunction[]{
            WatchInfo.ButtonFunction.NEXT, WatchInfo.ButtonFunction.PLAY_PAUSE, WatchInfo.ButtonFunction.BACK,
            WatchInfo.ButtonFunction.VOLUME_PLUS, WatchInfo.ButtonFunction.VOLUME_MINUS
    };

    /**
     * Default button order for non-G-SHOCK types; it is also returned by reference and shared in
     * the same way as the G-SHOCK array.
     */
    private static final WatchInfo.ButtonFunction[] DEFAULT_CASIO_WATCH_BUTTON_FUNCTIONS
            = new WatchInfo.ButtonFunction[]{
            WatchInfo.ButtonFunction.BACK, WatchInfo.ButtonFunction.VOLUME_PLUS, WatchInfo.ButtonFunction.NEXT,
            WatchInfo.ButtonFunction.VOLUME_MINUS, WatchInfo.ButtonFunction.PLAY_PAUSE
    };

    /**
     * Each row is an inclusive [start, end] code point range the watch can show. It is used for
     * every device type except GMIX_GBA_400. The first row lets SUBSTITUTE_CHAR pass through
     * unchanged.
     */
    private static final int[][] DISPLAY_CODE_POINT_RANGE_GSHOCK = new int[][]{
            {(int) SUBSTITUTE_CHAR, (int) SUBSTITUTE_CHAR},
            {0x20, 0x7E},
            {0xA1, 0xFF},
            {0x152, 0x153},
            {0x160, 0x161},
            {0x178, 0x178},
            {0x17D, 0x17E},
            {0x20AC, 0x20AC},
            {0x3041, 0x308D},
            {0x308F, 0x308F},
            {0x3092, 0x3093},
            {0x30A1, 0x30ED},
            {0x30EF, 0x30EF},
            {0x30F2, 0x30F4},
            {0x30FC, 0x30FC},
            {0xFF61, 0xFF9F}
    };

    /**
     * Keyed by range start with the range end as value. SparseIntArray keeps its keys sorted, so
     * keyAt walks the ranges in ascending order. Each range needs its own start, because a second
     * row with the same start would overwrite the first row's end.
     */
    private static final SparseIntArray DISPLAY_CODE_POINT_RANGE_MAP = new SparseIntArray();

    static {
        // Copies the two-column table into the lookup map once, at class load.
        for (int i = 0; i < DISPLAY_CODE_POINT_RANGE_GSHOCK.length; i++) {
            DISPLAY_CODE_POINT_RANGE_MAP.put(DISPLAY_CODE_POINT_RANGE_GSHOCK[i][0],
                    DISPLAY_CODE_POINT_RANGE_GSHOCK[i][1]);
        }
    }

    /**
     * Each row maps a source code point to the code point sent in its place. For example, 0xFF21
     * becomes 0x41 and 0x3000 becomes 0x20. This map is checked before any range table, for every
     * device type.
     */
    private static final int[][] SPECIAL_CODE_POINT_GSHOCK = new int[][]{
            {0x3000, 0x20},
            {0x3001, 0x2C},
            {0x3002, 0x2E},
            {0x3008, 0x3C},
            {0x3009, 0x3E},
            {0x300A, 0xAB},
            {0x300B, 0xBB},
            {0x300C, 0xFF62},
            {0x300D, 0xFF63},
            {0x301C, 0x7E},
            {0x3099, 0xFF9E},
            {0x309A, 0xFF9F},
            {0x309B, 0xFF9E},
            {0x309C, 0xFF9F},
            {0x30FB, 0xFF65},
            {0xFF01, 0x21},
            {0xFF02, 0x22},
            {0xFF03, 0x23},
            {0xFF04, 0x24},
            {0xFF05, 0x25},
            {0xFF06, 0x26},
            {0xFF07, 0x27},
            {0xFF08, 0x28},
            {0xFF09, 0x29},
            {0xFF0A, 0x2A},
            {0xFF0B, 0x2B},
            {0xFF0C, 0x2C},
            {0xFF0D, 0x2D},
            {0xFF0E, 0x2E},
            {0xFF0F, 0x2F},
            {0xFF10, 0x30},
            {0xFF11, 0x31},
            {0xFF12, 0x32},
            {0xFF13, 0x33},
            {0xFF14, 0x34},
            {0xFF15, 0x35},
            {0xFF16, 0x36},
            {0xFF17, 0x37},
            {0xFF18, 0x38},
            {0xFF19, 0x39},
            {0xFF1A, 0x3A},
            {0xFF1B, 0x3B},
            {0xFF1C, 0x3C},
            {0xFF1D, 0x3D},
            {0xFF1E, 0x3E},
            {0xFF1F, 0x3F},
            {0xFF20, 0x40},
            {0xFF21, 0x41},
            {0xFF22, 0x42},
            {0xFF23, 0x43},
            {0xFF24, 0x44},
            {0xFF25, 0x45},
            {0xFF26, 0x46},
            {0xFF27, 0x47},
            {0xFF28, 0x48},
            {0xFF29, 0x49},
            {0xFF2A, 0x4A},
            {0xFF2B, 0x4B},
            {0xFF2C, 0x4C},
            {0xFF2D, 0x4D},
            {0xFF2E, 0x4E},
            {0xFF2F, 0x4F},
            {0xFF30, 0x50},
            {0xFF31, 0x51},
            {0xFF32, 0x52},
            {0xFF33, 0x53},
            {0xFF34, 0x54},
            {0xFF35, 0x55},
            {0xFF36, 0x56},
            {0xFF37, 0x57},
            {0xFF38, 0x58},
            {0xFF39, 0x59},
            {0xFF3A, 0x5A},
            {0xFF3B, 0x5B},
            {0xFF3C, 0x5C},
            {0xFF3D, 0x5D},
            {0xFF3E, 0x5E},
            {0xFF3F, 0x5F},
            {0xFF40, 0x60},
            {0xFF41, 0x61},
            {0xFF42, 0x62},
            {0xFF43, 0x63},
            {0xFF44, 0x64},
            {0xFF45, 0x65},
            {0xFF46, 0x66},
            {0xFF47, 0x67},
            {0xFF48, 0x68},
            {0xFF49, 0x69},
            {0xFF4A, 0x6A},
            {0xFF4B, 0x6B},
            {0xFF4C, 0x6C},
            {0xFF4D, 0x6D},
            {0xFF4E, 0x6E},
            {0xFF4F, 0x6F},
            {0xFF50, 0x70},
            {0xFF51, 0x71},
            {0xFF52, 0x72},
            {0xFF53, 0x73},
            {0xFF54, 0x74},
            {0xFF55, 0x75},
            {0xFF56, 0x76},
            {0xFF57, 0x77},
            {0xFF58, 0x78},
            {0xFF59, 0x79},
            {0xFF5A, 0x7A},
            {0xFF5B, 0x7B},
            {0xFF5C, 0x7C},
            {0xFF5D, 0x7D},
            {0xFF5E, 0x7E},
            {0xFFE0, 0xA2},
            {0xFFE1, 0xA3},
            {0xFFE2, 0xAC},
            {0xFFE3, 0xAF},
            {0xFFE4, 0xA6},
            {0xFFE5, 0xA5}
    };

    /**
     * SparseIntArray.get returns 0 for a missing key, and no row maps to 0, so
     * convertToDisplayString treats 0 as meaning there is no special mapping.
     */
    private static final SparseIntArray SPECIAL_CODE_POINT_MAP = new SparseIntArray();

    static {
        for (int i = 0; i < SPECIAL_CODE_POINT_GSHOCK.length; i++) {
            SPECIAL_CODE_POINT_MAP.put(SPECIAL_CODE_POINT_GSHOCK[i][0],
                    SPECIAL_CODE_POINT_GSHOCK[i][1]);
        }
    }

    /**
     * Range table for GMIX_GBA_400 in the same [start, end] form. The special map still runs
     * first, so a code point that has a special mapping is rewritten before this table is
     * consulted.
     */
    private static final int[][] DISPLAY_CODE_POINT_RANGE_GMIX = new int[][]{
            {(int) SUBSTITUTE_CHAR, (int) SUBSTITUTE_CHAR},
            {0x20, 0x7E},//20半角記号-大文字小文字
            {0xA5, 0xA6},//A5 半角¥,A6 半角|
            {0xAB, 0xAD},
            {0xAF, 0xB1},
            {0xB4, 0xB4},
            {0xB7, 0xB8},
            {0xBB, 0xBB},
            {0x3000, 0x3002},
            {0x3008, 0x300D},
            {0x301C, 0x301C},
            {0x3041, 0x308D},
            {0x308F, 0x308F},
            {0x3092, 0x3093},
            {0x3099, 0x309C},
            {0x30A1, 0x30ED},
            {0x30EF, 0x30EF},
            {0x30F2, 0x30F4},
            {0x30FB, 0x30FC},
            {0xFF01, 0xFF5E},
            {0xFF61, 0xFF9F},
            {0xFFE2, 0xFFE5},
    };

    /**
     * Built exactly like DISPLAY_CODE_POINT_RANGE_MAP, but from the GMIX table.
     */
    private static final SparseIntArray DISPLAY_CODE_POINT_RANGE_GMIX_MAP = new SparseIntArray();

    static {
        for (int i = 0; i < DISPLAY_CODE_POINT_RANGE_GMIX.length; i++) {
            DISPLAY_CODE_POINT_RANGE_GMIX_MAP.put(DISPLAY_CODE_POINT_RANGE_GMIX[i][0],
                    DISPLAY_CODE_POINT_RANGE_GMIX[i][1]);
        }
    }

    private CasioLibUtil() {
    }

    /**
     * @param context the context
     * @return the BluetoothAdapter
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager bluetoothManager
                = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    /**
     * The key is the id's bytes in the platform default charset, so the key length equals that
     * byte count. AES accepts only 16, 24 or 32 byte keys, and cipher.init throws
     * InvalidKeyException for any other length.
     */
    private static byte[] runCryptographic(Context context, byte[] srcData,
                                           int cryptMode, String androidId)
            throws GeneralSecurityException {
        SecretKeySpec keySpec = new SecretKeySpec(androidId.getBytes(), ENCRYPTION_ALGORITHM);
        Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
        cipher.init(cryptMode, keySpec);
        return cipher.doFinal(srcData);
    }

    private static byte[] runCryptographic(Context context, byte[] srcData, int cryptMode)
            throws GeneralSecurityException {
        // Because the key comes from ANDROID_ID, decryption works only where the same id is
        // returned as at encryption time.
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        try {
            // The raw id is tried first; an id of 16 single-byte characters already gives a valid
            // 16-byte key.
            return runCryptographic(context, srcData, cryptMode, androidId);
        } catch (InvalidKeyException e) {
            // Retries only when the id is not exactly 16 characters. It prefixes sixteen '0'
            // characters and keeps the last 16. For example, a 15-character id becomes "0"
            // followed by the id, and a 20-character id is cut to its last 16 characters.
            if (androidId != null && androidId.length() != 16) {
                StringBuilder paddingId = new StringBuilder();
                for (int i = 0; i < 16; i++) {
                    paddingId.append("0");
                }
                paddingId.append(androidId);
                String targetId = paddingId.substring(paddingId.length() - 16);
                return runCryptographic(context, srcData, cryptMode, targetId);
            }
            // Rethrows the original exception when the id is already 16 characters long, because
            // padding would not change it.
            throw e;
        }
    }

    /**
     * @param context the context
     * @param srcData plain text
     * @return crypt text
     * @throws GeneralSecurityException if the algorithm is not available in the environment.
     */
    public static byte[] encrypt(Context context, byte[] srcData) throws GeneralSecurityException {
        // Encrypts with a key taken from this device's ANDROID_ID; the result can only be read
        // back by decrypt where that id is the same.
        return runCryptographic(context, srcData, Cipher.ENCRYPT_MODE);
    }

    /**
     * @param context the context
     * @param srcData crypt text
     * @return plain text
     * @throws GeneralSecurityException if the algorithm is not available in the environment.
     */
    public static byte[] decrypt(Context context, byte[] srcData) throws GeneralSecurityException {
        // Must see the same ANDROID_ID, and therefore the same key derivation and retry, as the
        // encrypt call that produced srcData.
        return runCryptographic(context, srcData, Cipher.DECRYPT_MODE);
    }

    /**
     * return the bytes.<br>
     * UTF-8で変換します。<br>
     *
     * @param text テキスト
     * @return データの配列
     */
    public static byte[] getBytes(String text) {
        // A null input gives an empty array, so getBytes(null, maxSize) also returns an empty
        // array.
        if (text == null) {
            return new byte[0];
        }
        try {
            // UTF-8 is a charset every Java platform must support, so the catch is not expected to
            // run.
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(Log.Tag.OTHER, "catch exception.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * return the bytes.<br>
     * UTF-8で変換します。<br>
     *
     * @param text    テキスト
     * @param maxSize 最大サイズ
     * @return データの配列
     */
    public static byte[] getBytes(String text, int maxSize) {
        // Encodes the whole text once; the loop below only works out how long a prefix of these
        // bytes to keep.
        byte[] tempBytes = getBytes(text);
        // Fast path: the text already fits, so it is returned untruncated.
        if (tempBytes.length <= maxSize) {
            return tempBytes;
        }
        int size = 0;
        // Advances one code point at a time, so a surrogate pair or a multi-byte sequence is never
        // split, and stops at the first code point that does not fit. For example, "aあb" with
        // maxSize 3 keeps 'a' (1 byte), then stops because adding 'あ' would reach 4 bytes, and
        // returns 1 byte.
        for (int i = 0, next; i < text.length(); i = next) {
            next = text.offsetByCodePoints(i, 1);
            String one = text.substring(i, next);
            byte[] bytes = getBytes(one);
            if ((size + bytes.length) > maxSize) {
                break;
            }
            size += bytes.length;
        }
        // The encodings of the code points add up to the full encoding, so copying the first size
        // bytes of tempBytes gives exactly the counted prefix.
        byte[] sub = new byte[size];
        System.arraycopy(tempBytes, 0, sub, 0, size);
        return sub;
    }

    /**
     * @param bytes data
     * @return the text
     */
    public static String toString(byte[] bytes) {
        try {
            // Truncated arrays from getBytes(text, maxSize) always end on a code point boundary,
            // so decoding them here never produces a partial character.
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(Log.Tag.OTHER, "catch exception.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * @param offset array offset
     * @param array  origin array
     * @return array range from offset of origin array
     */
    public static byte[] getSubByteArray(int offset, byte[] array) {
        // An offset equal to the array length is allowed and yields an empty array; any larger
        // offset throws.
        if (offset > array.length) {
            throw new IllegalArgumentException("offset=" + offset + ", array.length=" + array.length);
        }
        byte[] result = new byte[array.length - offset];
        System.arraycopy(array, offset, result, 0, result.length);
        return result;
    }

    /**
     * return the lowercase text.<br>
     * 文字を英字の小文字に変換します。<br>
     *
     * @param text text
     * @return text
     */
    public static String toLowerCase(String text) {
        // Locale.ENGLISH keeps the result independent of the default locale, which matters for
        // letters such as 'I' under a Turkish locale.
        return text == null ? null : text.toLowerCase(Locale.ENGLISH);
    }

    /**
     * return the uppercase text.<br>
     * 文字を英字の大文字に変換します。<br>
     *
     * @param text text
     * @return text
     */
    public static String toUpperCase(String text) {
        // Uses the same fixed locale as toLowerCase, for the same reason.
        return text == null ? null : text.toUpperCase(Locale.ENGLISH);
    }

    /**
     * return float value.<br>
     * 数値文字列を float に変換します。,(カンマ)が . に置換されます。<br>
     * NumberFormatException は、そのまま飛ばします。<br>
     *
     * @param text text
     * @return float value
     */
    public static float toFloatFrom(String text) {
        // For example, "3,75" becomes "3.75" and then 3.75f.
        return Float.parseFloat(toFloatString(text));
    }

    /**
     * return float text.<br>
     * float で解釈できるように文字列の,(カンマ)が .(ピリオド)に置換されます。<br>
     *
     * @param text text
     * @return changed text
     */
    public static String toFloatString(String text) {
        // Every comma is replaced, so "1,234.5" turns into "1.234.5", which Float.parseFloat then
        // rejects.
        return text == null ? null : text.replace(',', '.');
    }

    /**
     * 16進数(HEX)の文字列に変換します。
     *
     * @param data 数値
     * @return HEX文字列
     */
    public static String toHaxString(byte data) {
        // Formatter treats a negative Byte as unsigned, so (byte) -1 gives "FF" and (byte) 10
        // gives "0A".
        return String.format("%02X", data);
    }

    /**
     * 16進数(HEX)の文字列に変換します。
     *
     * @param array 数値の配列
     * @return HEX文字列
     */
    public static String toHaxString(byte[] array) {
        // A null array gives the text "null", which suits log lines; toHaxStringNoSpace returns ""
        // for null instead.
        if (array == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        for (byte data : array) {
            // A space goes before every byte except the first; for example {0x01, (byte) 0xAB}
            // gives "01 AB", and an empty array gives "".
            if (builder.length() == 0) {
                builder.append(String.format("%02X", data));
            } else {
                builder.append(String.format(" %02X", data));
            }
        }
        return builder.toString();
    }

    /**
     * 16進数(HEX)の文字列に変換します。(スペースなし)
     *
     * @param array 数値の配列
     * @return HEX文字列
     */
    public static String toHaxStringNoSpace(byte[] array) {
        if (array == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte data : array) {
            // No separators, so {0x01, (byte) 0xAB} gives "01AB".
            builder.append(String.format("%02X", data));
        }
        return builder.toString();
    }

    /**
     * @param calendar calendar
     * @return date string
     */
    public static String toString(Calendar calendar) {
        // The formatter takes the calendar's own zone, so the printed fields match that Calendar
        // and not the device default. A new SimpleDateFormat is made on every call because that
        // class is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(calendar.getTimeZone());
        return sdf.format(calendar.getTime());
    }

    /**
     * @param context  the context
     * @param fileName the asset file name
     * @return the data
     */
    public static String getAssetsText(Context context, String fileName) {
        // Any IOException is swallowed, and whatever was read up to that point is returned; if the
        // asset cannot be opened, the result is "".
        StringBuilder buf = new StringBuilder();
        InputStream is = null;
        BufferedReader reader = null;
        try {
            is = context.getAssets().open(fileName);
            // InputStreamReader without a charset decodes with the platform default.
            reader = new BufferedReader(new InputStreamReader(is));
            for (String str; (str = reader.readLine()) != null; ) {
                // readLine strips line terminators, and "\n" is put back after each line, so CRLF
                // files come back with LF endings and a non-empty result always ends in "\n".
                buf.append(str + "\n");
            }
        } catch (IOException ioe) {
            ;
        } finally {
            try {
                // Closing the reader also closes the asset stream it wraps.
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ioe) {
                ;
            }
        }
        return buf.toString();
    }

    /**
     * @param context the context
     * @return the version name.
     */
    public static String getApplicationVersionName(Context context) {
        // Returns null when the package lookup fails.
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * @param context     the context
     * @param packageName package name
     * @return the version code.
     */
    public static int getApplicationVersionCode(Context context, String packageName) {
        // Returns -1 as a marker when packageName is not installed.
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Asks for a single running task, the most recent one, and returns its top activity, or null
     * when the list is empty.
     */
    private static ComponentName getTopActivity(Context context) {
        ActivityManager activityManager
                = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        @SuppressWarnings("deprecation")
        List<ActivityManager.RunningTaskInfo> processList
                = activityManager.getRunningTasks(1);
        if (processList.size() == 0) {
            return null;
        }
        return processList.get(0).topActivity;
    }

    /**
     * @param context the context
     * @return true is top the application otherwise false
     */
    public static boolean isTopMyApplication(Context context) {
        // Compares only the package of the top activity with this app's package.
        ComponentName componentName = getTopActivity(context);
        if (componentName == null) {
            return false;
        }
        return context.getPackageName().equals(componentName.getPackageName());
    }

    /**
     * @param context the context
     * @param cls     the class
     * @return true is top activity otherwise false
     */
    public static boolean isTopActivity(Context context, Class<? extends Activity> cls) {
        ComponentName componentName = getTopActivity(context);
        if (componentName == null) {
            return false;
        }
        // The ComponentName built from context and cls carries this app's package and the class
        // name, and both must match.
        return componentName.equals(new ComponentName(context, cls));
    }

    /**
     * @param context     the context
     * @param packageName the package name
     * @return true is running activity otherwise false
     */
    public static boolean isRunningActivity(Context context, String packageName) {
        // Lists up to CHECK_RUNNING_SERVICES_MAX_SIZE tasks.
        ActivityManager manager
                = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        @SuppressWarnings("deprecation")
        List<ActivityManager.RunningTaskInfo> runningList
                = manager.getRunningTasks(CHECK_RUNNING_SERVICES_MAX_SIZE);

        for (ActivityManager.RunningTaskInfo info : runningList) {
            ComponentName component = info.baseActivity;
            // The first task whose base activity belongs to packageName decides the answer: true
            // when it has running activities, false otherwise. Later tasks of the same package are
            // not looked at.
            if (component != null && packageName.equals(component.getPackageName())) {
                return info.numRunning > 0 ? true : false;
            }
        }
        return false;
    }

    /**
     * @param uri uri
     * @return is uri or not
     */
    public static boolean isUri(String uri) {
        // True when a ':' appears after the first character; "tel:123" gives true, while ":x" and
        // "abc" give false.
        return uri.indexOf(':') > 0;
    }

    /**
     * @param context     the context
     * @param phoneNumber the phone number
     * @return return contact id if phoneNumber is in address book.
     * Otherwise -1 is returns.
     */
    public static long getContactIdFromPhoneNumber(Context context, String phoneNumber) {
        // A null or empty number returns -1 without querying the provider.
        if (TextUtils.isEmpty(phoneNumber)) {
            Log.d(Log.Tag.OTHER, "getContactIdFromPhoneNumber() number is empty. return -1");
            return -1;
        }

        ContentResolver cr = context.getContentResolver();
        String[] phoneLookupProjection = new String[]{
                ContactsContract.Data.CONTACT_ID
        };
        // The selection strips '-' only from the stored number, so the argument must already be
        // without hyphens. A stored "090-1234" matches an argument of "0901234" but not
        // "090-1234".
        String[] phoneLookupSelectionArgs = new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                phoneNumber
        };

        // Stays -1 when nothing matches or when any exception is thrown, including a null cursor
        // failing at moveToFirst.
        long contactId = -1;
        Cursor cursor = null;
        try {
            //登録済みの電話番号から '-' を除いて比較している。
            cursor = cr.query(ContactsContract.Data.CONTENT_URI,
                    phoneLookupProjection,
                    "mimetype=? AND replace(" + ContactsContract.CommonDataKinds.Phone.NUMBER
                            + ",'-','')=?",
                    phoneLookupSelectionArgs, null);
            // Only the first matching row is read; when several contacts share the number, the
            // provider's row order decides which one is returned.
            if (cursor.moveToFirst()) {
                contactId = cursor.getLong(cursor.getColumnIndexOrThrow(
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
            }
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch exception:", e);
        } finally {
            // The cursor is closed in finally, so it is released on success, on a miss and after
            // an exception.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        Log.d(Log.Tag.OTHER, "getContactIdFromPhoneNumber() number="
                + phoneNumber + ", contact-id=" + contactId);
        return contactId;
    }

    /**
     * @param context the context
     * @param address the address
     * @return return contact id if address is in address book.
     * Otherwise -1 is returns.
     */
    public static long getContactIdFromAddress(Context context, String address) {
        // Same flow as the phone lookup, but the address is compared with Email.ADDRESS exactly as
        // given, without stripping any characters.
        if (TextUtils.isEmpty(address)) {
            Log.d(Log.Tag.OTHER, "getContactIdFromAddress() address is empty. return -1");
            return -1;
        }

        ContentResolver cr = context.getContentResolver();
        String[] addressLookupProjection = new String[]{
                ContactsContract.Data.CONTACT_ID
        };
        String[] addressLookupSelectionArgs = new String[]{
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                address
        };

        long contactId = -1;
        Cursor cursor = null;
        try {
            cursor = cr.query(ContactsContract.Data.CONTENT_URI,
                    addressLookupProjection,
                    "mimetype=? AND " + ContactsContract.CommonDataKinds.Email.ADDRESS
                            + "=?",
                    addressLookupSelectionArgs, null);
            // Only the first matching row is used.
            if (cursor.moveToFirst()) {
                contactId = cursor.getLong(cursor.getColumnIndexOrThrow(
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
            }
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch exception:", e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        Log.d(Log.Tag.OTHER, "getContactIdFromAddress() address="
                + address + ", contact-id=" + contactId);
        return contactId;
    }

    /**
     * @param context   the context
     * @param contactId the contact-id
     * @param maxBytes  maximum number of bytes to return
     * @param deviceType the device type
     * @return the contact-name. if contact-name is japanese akana, return akana contact-name.
     * @see #getContactIdFromPhoneNumber(Context, String)
     */
    public static String getDisplayStringFromContactId(Context context,
                                                       long contactId, int maxBytes, DeviceType deviceType) {
        // Returns null when the contact has no structured-name row.
        ContactData contactData = getContactData(context, contactId);
        if (contactData == null) {
            return null;
        }

        // Locale.JAPAN needs both language "ja" and country "JP"; a plain "ja" locale counts as
        // non-Japanese here, unlike in isJapaneseOnLocale.
        boolean isJapanLocale = Locale.JAPAN.equals(context.getResources().getConfiguration().locale);

        String ret = null;
        // In a Japanese locale the phonetic names are tried first. The regular family and given
        // names are used when that attempt gives null, and they are the only attempt in other
        // locales.
        if (isJapanLocale) {
            ret = getDisplayStringFromName(contactData.mPhoneticFamilyName,
                    contactData.mPhoneticGivenName, isJapanLocale, maxBytes, deviceType);
            Log.d(Log.Tag.OTHER, "getDisplayStringFromContactId() isJapanLocale ret=" + ret);
        }
        if (ret == null) {
            ret = getDisplayStringFromName(contactData.mFamilyName, contactData.mGivenName,
                    isJapanLocale, maxBytes, deviceType);
        }

        Log.d(Log.Tag.OTHER, "getDisplayStringFromContactId() App local="
                + context.getResources().getConfiguration().locale
                + ", ret=" + ret);
        return ret;
    }

    /**
     * @param context   the context
     * @param contactId the contact-id
     * @param maxBytes  maximum number of bytes to return
     * @param deviceType the device type
     * @return displayString.A return null if displayString is inCompatibility character.
     */
    public static String getDisplayStringFromContactIdUnSubstitute(Context context,
                                                                   long contactId, int maxBytes, DeviceType deviceType) {
        // Same order of attempts as getDisplayStringFromContactId, but a candidate is dropped when
        // SUBSTITUTE_CHAR appears within its first maxBytes code points.
        ContactData contactData = getContactData(context, contactId);
        if (contactData == null) {
            return null;
        }

        boolean isJapanLocale = Locale.JAPAN.equals(context.getResources().getConfiguration().locale);

        String ret = null;
        if (isJapanLocale) {
            ret = getDisplayStringFromName(contactData.mPhoneticFamilyName,
                    contactData.mPhoneticGivenName, isJapanLocale, maxBytes, deviceType);
            // getIndexOfSubstituteChar returns -1 for a null ret, so a null candidate stays null
            // and the fallback below still runs.
            if (getIndexOfSubstituteChar(ret, maxBytes) >= 0) {
                ret = null;
            }
            Log.d(Log.Tag.OTHER, "getDisplayStringFromContactIdUnSubstitute()"
                    + " isJapanLocale ret=" + ret);
        }
        if (ret == null) {
            ret = getDisplayStringFromName(contactData.mFamilyName, contactData.mGivenName,
                    isJapanLocale, maxBytes, deviceType);
            if (getIndexOfSubstituteChar(ret, maxBytes) >= 0) {
                ret = null;
            }
        }

        Log.d(Log.Tag.OTHER,
                "getDisplayStringFromContactIdUnSubstitute() App local="
                        + context.getResources().getConfiguration().locale
                        + ", ret=" + ret);
        return ret;
    }

    /**
     * Holds the four name columns of one structured-name row; each field may be null if the
     * provider returns no value for it.
     */
    private static class ContactData {
        private String mFamilyName;
        private String mGivenName;
        private String mPhoneticFamilyName;
        private String mPhoneticGivenName;
    }

    /**
     * Reads the structured-name row for a contact id, which is the first step of both
     * display-string methods.
     */
    private static ContactData getContactData(Context context, long contactId) {
        ContentResolver cr = context.getContentResolver();
        String[] nameLookupProjection = new String[]{
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName
                        .PHONETIC_GIVEN_NAME
        };

        String[] nameLookupSelectionArgs = new String[]{
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                String.valueOf(contactId)
        };

        ContactData contactData = null;
        Cursor cursor = null;
        try {
            cursor = cr.query(ContactsContract.Data.CONTENT_URI, nameLookupProjection,
                    "mimetype=? AND " + ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID
                            + "=?",
                    nameLookupSelectionArgs, null);
            // Only the first structured-name row is read, and getColumnIndexOrThrow throws if a
            // column is missing; that exception is caught below.
            if (cursor.moveToFirst()) {
                int familyNameIdx = cursor.getColumnIndexOrThrow(
                        ContactsContract.CommonDataKinds.StructuredName
                                .FAMILY_NAME);
                int givenNameIdx = cursor.getColumnIndexOrThrow(
                        ContactsContract.CommonDataKinds.StructuredName
                                .GIVEN_NAME);
                int phFamilyNameIdx = cursor.getColumnIndexOrThrow(
                        ContactsContract.CommonDataKinds.StructuredName
                                .PHONETIC_FAMILY_NAME);
                int phGivenNameIdx = cursor.getColumnIndexOrThrow(
                        ContactsContract.CommonDataKinds.StructuredName
                                .PHONETIC_GIVEN_NAME);

                // The holder is created only when a row exists, so a null return means no row was
                // found or an exception was caught.
                contactData = new ContactData();
                contactData.mFamilyName = cursor.getString(familyNameIdx);
                contactData.mGivenName = cursor.getString(givenNameIdx);
                contactData.mPhoneticFamilyName = cursor.getString(phFamilyNameIdx);
                contactData.mPhoneticGivenName = cursor.getString(phGivenNameIdx);
                Log.d(Log.Tag.MAIL,
                        "contact-id=" + contactId
                                + ", familyName=" + contactData.mFamilyName
                                + ", givenName=" + contactData.mGivenName
                                + ", phoneticFammilyName=" + contactData.mPhoneticFamilyName
                                + ", phoneticGivenName=" + contactData.mPhoneticGivenName);
            }
        } catch (Exception e) {
            Log.w(Log.Tag.MAIL, "catch exception:", e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return contactData;
    }

    private static String getDisplayStringFromName(String familyName, String givenName,
                                                   boolean isJapanLocale, int maxBytes, DeviceType deviceType) {
        // A name that is null or only whitespace counts as absent.
        boolean isFamilyName = (familyName != null) && (familyName.trim().length() > 0);
        boolean isGivenName = (givenName != null) && (givenName.trim().length() > 0);
        String displayFamilyName = null;
        String displayGivenName = null;
        // Nothing to show when both parts are absent.
        if (!isFamilyName && !isGivenName) {
            return null;
        } else {
            if (isFamilyName) {
                // Converts each present part, replacing every code point the watch cannot show
                // with SUBSTITUTE_CHAR.
                displayFamilyName = convertToDisplayString(familyName, deviceType);
            }
            if (isGivenName) {
                displayGivenName = convertToDisplayString(givenName, deviceType);
            }
            boolean isFamilyNameAllSubstitute
                    = (displayFamilyName == null) ? false : isAllSubstituteChar(displayFamilyName);
            boolean isGivenNameAllSubstitute
                    = (displayGivenName == null) ? false : isAllSubstituteChar(displayGivenName);

            // Gives up when no part contains any character other than SUBSTITUTE_CHAR.
            if ((displayFamilyName == null || isFamilyNameAllSubstitute)
                    && (displayGivenName == null || isGivenNameAllSubstitute)) {
                return null;
            }

            String ret;
            // When only one part exists, that part alone is used before truncation.
            if (displayFamilyName == null) {
                ret = displayGivenName;
            } else if (displayGivenName == null) {
                ret = displayFamilyName;
            } else if (isJapanLocale
                    || isFamilyNameAllSubstitute
                    || isGivenNameAllSubstitute) {
                // Japanese locale, or one part made only of SUB: the parts are joined with no
                // separator, family name first.
                ret = displayFamilyName + displayGivenName;
            } else if ((getBytes(displayFamilyName + ",").length) < maxBytes) {
                // Checks that the joined name without the comma, cut to maxBytes - 1 bytes, is not
                // all SUB; if it is, the name is rejected.
                byte[] subData = getBytes(displayFamilyName + displayGivenName, maxBytes - 1);
                String displayText = toString(subData);
                if (isAllSubstituteChar(displayText)) {
                    return null;
                }
                // The comma form is cut to maxBytes on code point boundaries, so the given name
                // may be shortened. For example, "Smith,Jonathan" with maxBytes 10 becomes
                // "Smith,Jona".
                return toString(getBytes(displayFamilyName + "," + displayGivenName, maxBytes));
            } else {
                // The family name alone is used when family plus comma would already take maxBytes
                // or more.
                ret = displayFamilyName;
            }
            // Truncates to maxBytes and rejects a prefix made only of SUB. An empty prefix, as
            // with maxBytes 0, also counts as all SUB and gives null.
            byte[] tempBytes = getBytes(ret, maxBytes);
            String displayText = toString(tempBytes);
            if (isAllSubstituteChar(displayText)) {
                return null;
            }
            return displayText;
        }
    }

    /**
     * 表示できない文字を代替文字に置き換えた文字列を返します。
     *
     * @param str        対象文字列
     * @param deviceType the device type
     * @return 代替文字に置き換えた文字列
     */
    public static String convertToDisplayString(String str, DeviceType deviceType) {
        // A null input gives an empty string rather than null.
        if (str == null) {
            return new String();
        }

        // The special map is the same for every device type; only the range table depends on the
        // type.
        SparseIntArray specialCodeMap = SPECIAL_CODE_POINT_MAP;
        SparseIntArray codePointRangeMap = DISPLAY_CODE_POINT_RANGE_MAP;
        if (deviceType == DeviceType.GMIX_GBA_400) {
            codePointRangeMap = DISPLAY_CODE_POINT_RANGE_GMIX_MAP;
        }

        int index = 0;
        int count = 0;
        int length = str.length();
        // Sized by code point count, so a surrogate pair takes one slot and the output has exactly
        // as many code points as the input.
        int[] codePoints = new int[str.codePointCount(0, length)];
        int codePoint;
        int resultCodePoint;
        while (index < length) {
            codePoint = str.codePointAt(index);
            // A result of 0 means there is no special mapping, because SparseIntArray returns 0
            // for a missing key.
            resultCodePoint = specialCodeMap.get(codePoint);
            if (resultCodePoint == 0) {
                // The default is SUB, replaced only when an inclusive range contains the code
                // point. For example, 0x3042 falls in 0x3041..0x308D and is kept, while 0x4E00
                // matches no range and becomes 0x1A. 0xE9 is kept by the default table
                // (0xA1..0xFF) but becomes SUB for GMIX_GBA_400.
                resultCodePoint = SUBSTITUTE_CHAR;
                int rangeLength = codePointRangeMap.size();
                for (int i = 0; i < rangeLength; i++) {
                    int start = codePointRangeMap.keyAt(i);
                    int end = codePointRangeMap.valueAt(i);
                    if (start <= codePoint && codePoint <= end) {
                        resultCodePoint = codePoint;
                        break;
                    }
                }
            }
            codePoints[count++] = resultCodePoint;
            index = str.offsetByCodePoints(index, 1);
        }

        // Builds the string from the converted code points.
        return new String(codePoints, 0, codePoints.length);
    }

    /**
     * 半角の換字（SUB）のみで構成されているかを示す値を返します。
     *
     * @param str 対象文字列
     * @return 判定結果(true:換字のみで構成されている、false:換字以外を含む)
     */
    public static boolean isAllSubstituteChar(String str) {
        // Null gives false. An empty string gives true, because no code point fails the test.
        if (str == null) {
            return false;
        }

        int index = 0;
        int length = str.length();
        int codePoint;
        while (index < length) {
            codePoint = str.codePointAt(index);
            if (codePoint != SUBSTITUTE_CHAR) {
                return false;
            }
            index = str.offsetByCodePoints(index, 1);
        }
        return true;
    }

    /**
     * 半角の換字（SUB）が存在する開始位置のインデックスを返します。<br>
     * 換字（SUB）が存在しない場合は-1を返します。<br>
     * @param str 対象文字列
     * @param maxLength 検索する最大文字数
     * @return 換字（SUB）の位置
     */
    public static int getIndexOfSubstituteChar(String str, int maxLength) {
        if (str == null) {
            return -1;
        }

        int length = str.length();
        int index = 0;
        // The loop stops at the first maxLength code points; a SUB after that limit is not
        // reported.
        for (int i = 0; i < length && index < maxLength; i = str.offsetByCodePoints(i, 1)) {
            int codePoint = str.codePointAt(i);
            if (codePoint == SUBSTITUTE_CHAR) {
                return index;
            }
            index++;
        }

        return -1;
    }

    /**
     * @param timeZoneText timeZoneString
     * @return timezone
     */
    public static int getTimeZone(String timeZoneText) {
        // Turns "[+|-]H[:MM]" into minutes from UTC; a leading '+' is stripped before splitting on
        // ':'.
        String timeZoneDenominator = timeZoneText;
        if (timeZoneText.startsWith("+")) {
            timeZoneDenominator = timeZoneText.substring(1);
        }

        int timeZone = 0;
        String[] timeZoneTexts = timeZoneDenominator.split(":");
        if (timeZoneTexts.length > 0) {
            try {
                // For example, "+9:30" gives 9 * 60 + 30 = 570, and "9" gives 540. A part that
                // does not parse is logged and the result stays 0.
                int temp = Integer.parseInt(timeZoneTexts[0]);
                int minute = 0;
                if (timeZoneTexts.length > 1) {
                    minute = Integer.parseInt(timeZoneTexts[1]);
                    // The minutes take the sign of the hours, so "-3:30" gives -180 - 30 = -210
                    // and not -150.
                    if (temp < 0) {
                        minute *= -1;
                    }
                }
                timeZone = temp * 60 + minute;
            } catch (NumberFormatException e) {
                Log.w(Log.Tag.OTHER, "catch:", e);
            }
        }
        return timeZone;
    }

    /**
     * @param timeMills timeMills
     * @return return true of date is today on calendar
     * Otherwise false is returns.
     */
    public static boolean isTodayOnGtsTime(long timeMills) {
        // Both calendars come from TimeCorrectInfo's current calendar, and only year and day of
        // year are compared, in that calendar's zone.
        Calendar date = TimeCorrectInfo.getInstance().currentCalendar();
        date.setTimeInMillis(timeMills);

        Calendar today = TimeCorrectInfo.getInstance().currentCalendar();

        return (date.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))
                && (date.get(Calendar.YEAR) == today.get(Calendar.YEAR));
    }

    /**
     * @param type the device type
     * {@link DeviceType#isUseAllFeatures()} is true return 19.
     * Otherwise return 20.
     */
    public static int getLimitedWatchNameLength(DeviceType type) {
        // Types with isUseAllFeatures (model index 9 or higher) get 19 characters; every other
        // type, and null, gets 20.
        return (type != null && type.isUseAllFeatures()) ? 19 : 20;
    }

    /**
     * @param type the device type
     * 半角文字、長さ制限{@link #getLimitedWatchNameLength(DeviceType)}
     * のフィルタを生成します。<br>
     * 長さ制限は {@link #getLimitedWatchNameLength(DeviceType)} を使用して設定してください。<br>
     */
    public static InputFilter[] getWatchNameInputFilters(DeviceType type) {
        // Filters run in array order, so the character check sees the inserted text before the
        // LengthFilter caps it.
        return new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start,
                                               int end, Spanned dest, int dstart, int dend) {
                        // Returning "" inserts nothing, so a null source or dest blocks the edit.
                        if (source == null || dest == null) {
                            return "";
                        }

                        String keepOriginal = source.toString();
                        for (int i = 0; i < keepOriginal.length(); i++) {
                            char c = keepOriginal.charAt(i);
                            if (c < 0x20 || 0x7e < c) {
                                return "";
                            }
                        }
                        // Returning the source unchanged accepts the edit as typed.
                        return source;
                    }
                },
                new InputFilter.LengthFilter(getLimitedWatchNameLength(type))
        };
    }

    /**
     * @param timeZone timezone
     * @return timeZoneString
     */
    public static String getTimeZone(int timeZone) {
        // Integer division truncates toward zero and the minutes use the absolute value. 570 gives
        // "+9:30", -210 gives "-3:30", and 540 gives "+9".
        int slash = timeZone / 60;
        int modulus = Math.abs(timeZone) % 60;
        if (modulus == 0) {
            return String.format(Locale.ENGLISH, "%+d", slash);
        }
        return String.format(Locale.ENGLISH, "%+d:%02d", slash, modulus);
    }

    /**
     * Android Oreo以上のNotificationChannel情報を作成します。
     *
     * @param context コンテキスト
     */
    @SuppressLint("NewApi")
    public static void createNotificationChannels(Context context) {
        // NotificationChannel を登録
        if (android.os.Build.VERSION.SDK_INT < VERSION_CODE_OREO) {
            // Channels exist only from Oreo on; before that, notifications are posted without one.
            return;
        }
        // Returns without creating channels when NotificationManager is unavailable.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }

        //メッセージ
        CharSequence names = context.getString(R.string.lib_notification_channel_notification);
        // The message channel uses high importance, shows on the lock screen, and has vibration,
        // lights and a badge.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel messageChannel = new NotificationChannel(
                MESSAGE_NOTIFICATION_CHANNEL_ID, names, importance);
        messageChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        messageChannel.enableVibration(true);
        messageChannel.enableLights(true);
        messageChannel.setShowBadge(true);
        manager.createNotificationChannel(messageChannel);

        //バックグラウンド
        CharSequence foreGroundNames = context.getString(R.string.lib_notification_channel_run_background);
        // The foreground-service channel uses low importance, stays private on the lock screen,
        // and has no vibration, lights or badge.
        int foreGroundImportance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel foregroundChannel = new NotificationChannel(
                FOREGROUND_NOTIFICATION_CHANNEL_ID, foreGroundNames, foreGroundImportance);
        foregroundChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        foregroundChannel.enableVibration(false);
        foregroundChannel.enableLights(false);
        foregroundChannel.setShowBadge(false);
        manager.createNotificationChannel(foregroundChannel);
    }

    /**
     * @param context the context
     * @param message the message
     * @param id      notification ID
     */
    @SuppressLint("NewApi")
    public static void notifyMessage(Context context, String message, int id) {
        // Posts a normal notification that clears itself when tapped; only the four-argument form
        // can make an ongoing one.
        notifyMessage(context, message, id, false);
    }

    /**
     * @param context the context
     * @param message the message
     * @param id      notification ID
     * @param isAir   isAir or not
     */
    @SuppressLint("NewApi")
    public static void notifyMessage(Context context, String message, int id, boolean isAir) {
        // Uses the application context so the notification and its PendingIntent do not hold on to
        // a caller's activity.
        Context appCont = context.getApplicationContext();

        // Opens the configured top class. Request code 0 with FLAG_UPDATE_CURRENT means every
        // notification from here and from startForeground shares one PendingIntent, and each call
        // updates it.
        Intent topIntent = new Intent(appCont, CasioLib.getInstance().getConfig().mTopClass);
        PendingIntent contentIntent
                = PendingIntent.getActivity(appCont, 0, topIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int iconId = CasioLib.getInstance().getConfig().mNotificationSmallIconResId;

        String title = appCont.getPackageManager().getApplicationLabel(
                appCont.getApplicationInfo()).toString();

        Notification notification;
        // Before Oreo the builder always sets auto-cancel, so isAir has no effect on this path.
        if (android.os.Build.VERSION.SDK_INT < VERSION_CODE_OREO) {
            Notification.Builder builder = new Notification.Builder(appCont);
            builder.setSmallIcon(iconId).setContentTitle(title).setContentText(message)
                    .setTicker(message)
                    .setContentIntent(contentIntent).setAutoCancel(true);
            // The default sound is added only for APP_NOTIFICATION_WITH_RINGTONE_ID.
            if (id == APP_NOTIFICATION_WITH_RINGTONE_ID) {
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }
            // BigTextStyle lets long messages expand beyond one line.
            notification = new Notification.BigTextStyle(builder).bigText(message).build();

            NotificationManager nm
                    = (NotificationManager) appCont.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(id, notification);
        } else {
            // On Oreo and later the message channel is used, and isAir makes the notification
            // ongoing and not auto-cancelled. Such a notification stays until cancelNotifyMessage
            // is called with the same id.
            android.support.v4.app.NotificationCompat.Builder builder
                    = new android.support.v4.app.NotificationCompat.Builder(appCont,
                    MESSAGE_NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(iconId).setContentTitle(title).setContentText(message)
                    .setTicker(message)
                    .setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle()
                            .setBigContentTitle(title)
                            .bigText(message))
                    .setContentIntent(contentIntent)
                    .setOngoing(isAir)
                    .setAutoCancel(isAir ? false : true);
            if (id == APP_NOTIFICATION_WITH_RINGTONE_ID) {
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }
            android.support.v4.app.NotificationManagerCompat notificationManager
                    = android.support.v4.app.NotificationManagerCompat.from(appCont);
            notificationManager.notify(id, builder.build());
        }
    }

    /**
     * @param context the context
     * @param id      notification ID
     */
    @SuppressLint("NewApi")
    public static void cancelNotifyMessage(Context context, int id) {
        Context appCont = context.getApplicationContext();
        // Cancels through the same kind of manager that notifyMessage used on this API level.
        if (android.os.Build.VERSION.SDK_INT < VERSION_CODE_OREO) {
            NotificationManager nm
                    = (NotificationManager) appCont.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(id);
        } else {
            android.support.v4.app.NotificationManagerCompat notificationManager
                    = android.support.v4.app.NotificationManagerCompat.from(appCont);
            notificationManager.cancel(id);
        }
    }

    /**
     * @return true is current locale is japan
     * Otherwise false is returns.
     */
    public static boolean isJapaneseOnLocale() {
        Locale locale = Locale.getDefault();
        // True for Japanese in Japan or Japanese with no country; Japanese with any other country
        // gives false.
        return Locale.JAPAN.equals(locale) || Locale.JAPANESE.equals(locale);
    }

    /**
     * @param context the context
     * @return return true if samsung devices
     */
    public static boolean isSamsung(Context context) {
        String brand = android.os.Build.BRAND;
        String manufacturer = android.os.Build.MANUFACTURER;
        Log.d(Log.Tag.OTHER, "isSamsung() brand=" + brand
                + ", manufacturer=" + manufacturer);
        // The brand check comes first and needs the exact lowercase "samsung".
        if ("samsung".equals(brand)) {
            return true;
        }

        // On KDDI and SBM branded phones, the first installed package from SAMSUNG_APPS returns
        // true; missing packages are only logged.
        if ("KDDI".equals(brand) || "SBM".equals(brand)) {
            PackageManager pm = context.getPackageManager();
            for (Map.Entry<String, String> entry : SAMSUNG_APPS.entrySet()) {
                try {
                    pm.getApplicationInfo(entry.getKey(), PackageManager.GET_META_DATA);
                    Log.d(Log.Tag.OTHER, "  installed " + entry.getValue());
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.d(Log.Tag.OTHER, "  not installed " + entry.getValue());
                }
            }
        }
        // The last fallback compares the manufacturer without regard to case.
        return "samsung".equalsIgnoreCase(manufacturer);
    }

    /**
     * @return true is android api version greater than or equal to {@link android.os.Build.VERSION_CODES#N}
     * Otherwise false is returns.
     */
    public static boolean isNeedCorrectQualcommBT5_0() {
        final int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedCorrectQualcommBT5_0() sdk_int=" + sdk_int);
        // True on API 24 and later only; no brand or model is checked.
        return (sdk_int >= VERSION_CODE_NOUGAT);
    }

    /**
     * @return true is android device brand is call reconnect api
     * Otherwise false is returns.
     */
    public static boolean isNeedCallReconnectApi() {
        String brand = android.os.Build.BRAND;
        Log.d(Log.Tag.USER, "isNeedCallReconnectApi() brand=" + brand);

        // The brand list is empty, so this loop never matches and the method returns false.
        if (brand != null) {
            for (String name : CALL_RECONNECT_API_BRANDS) {
                if (brand.equals(name)) {
                    Log.d(Log.Tag.USER, "This android device brand is call reconnect api."
                            + " brand=" + brand);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param context the context
     * @return return timeout(ms)
     */
    public static long getWaitTimeForPairing(Context context) {
        // Non-Samsung phones on any API level, and Samsung on API 24 or later, wait 15000 ms, or
        // 10000 ms for short-wait models; Samsung below API 24 waits 0.
        if (isNeedOverlayPairing(context)) {
            return (isShortWaitForPairing() ? OVERLAY_WAIT_TIME_SHORT : OVERLAY_WAIT_TIME);
        }
        return 0;
    }

    private static boolean isNeedOverlayPairing(Context context) {
        final boolean isSamsung = isSamsung(context);
        final int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedOverlayPairing() isSamsung=" + isSamsung
                + ", sdk_int=" + sdk_int);
        // For Samsung the answer depends on API 24 or later; every other maker gets true.
        if (isSamsung) {
            return (sdk_int >= VERSION_CODE_NOUGAT);
        }
        return true;
    }

    private static boolean isShortWaitForPairing() {
        String model = android.os.Build.MODEL;
        Log.d(Log.Tag.USER, "isShortWaitForPairing() model=" + model);

        if (model != null) {
            // The model list is empty, so this always returns false.
            for (String name : SHORT_WAIT_FOR_PAIRING_MODELS) {
                if (model.equals(name)) {
                    Log.d(Log.Tag.USER, "This android device model is need long wait for pairing."
                            + " model=" + model);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param context the context
     * @return return timeout(ms)
     */
    public static long getWaitTimeForRewriteSettingForBLE(Context context) {
        boolean isSamsung = isSamsung(context);
        String model = android.os.Build.MODEL;
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "getWaitTimeForRewriteSettingForBLE() isSamsung=" + isSamsung
                + ", model=" + model + ", sdk_int=" + sdk_int);

        // The Samsung check decides first: 3000 ms on API 24 or later, otherwise 0, whatever the
        // model.
        if (isSamsung) {
            return (sdk_int >= VERSION_CODE_NOUGAT ? 3000 : 0);
        }
        // KYV35 gets 5000 ms only from API 22. Below that it falls through, and since it is not in
        // the no-wait list it gets 12000 ms.
        if (MODEL_NAME_KYV35.equals(model) && sdk_int >= VERSION_CODE_LOLLIPOP_5_1) {
            return REWRITE_SETTING_FOR_BLE_WAIT_TIME_SHORT;
        }
        for (String name : NO_WAIT_TIME_FOR_REWRITE_SBLE_MODELS) {
            if (model.equals(name)) {
                return 0;
            }
        }
        // Every other model waits REWRITE_SETTING_FOR_BLE_WAIT_TIME, that is 12000 ms.
        return REWRITE_SETTING_FOR_BLE_WAIT_TIME;
    }

    /**
     * @param context the context
     * @param type    the device type
     * @return return true is {@link BluetoothDevice#createBond()} on connect
     * otherwise false is returns.
     */
    public static boolean isPairingOnConnect(Context context, DeviceType type) {
        boolean isSamsung = isSamsung(context);
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        String model = android.os.Build.MODEL;
        Log.d(Log.Tag.USER, "isPairingOnConnect()"
                + " deviceType=" + type
                + ", isSamsung=" + isSamsung
                + ", sdk_int=" + sdk_int
                + ", model=" + model);

        // An unknown type is paired.
        if (type == null) {
            return true;
        }
        // Types with model index 7 or higher never pair, whatever the phone.
        if (type.isNoPairing()) {
            return false;
        }
        // Listed models always pair at this point, before any API-level rule.
        for (String name : PAIRING_ON_CONNECT_MODELS) {
            if (model.equals(name)) {
                return true;
            }
        }
        // KYV35 and SHV32 pair on API 23 or later.
        if (MODEL_NAME_KYV35.equals(model) || MODEL_NAME_SHV32.equals(model)) {
            return sdk_int >= VERSION_CODE_MARSHMALLOW;
        }

        // EQB_500 skips pairing on Samsung API 23+ and on other makers API 21+; otherwise it
        // pairs.
        if (type == DeviceType.CASIO_EQB_500) {
            if (isSamsung && sdk_int >= VERSION_CODE_MARSHMALLOW) {
                return false;
            }
            if (!isSamsung && sdk_int >= VERSION_CODE_LOLLIPOP) {
                return false;
            }
        } else {
            // GMIX_GBA_400 on Samsung API 24+ pairs. For example, GMIX on a Samsung phone at API
            // 26 gives true, while GSHOCK_TYPE_B_3KEY on any API 21+ phone falls through to false.
            if (isSamsung && sdk_int >= VERSION_CODE_NOUGAT) {
                if (type == DeviceType.GMIX_GBA_400) {
                    return true;
                }
            }
            if (sdk_int >= VERSION_CODE_LOLLIPOP) {
                return false;
            }
        }
        // Reached only below API 21, or for EQB_500 on Samsung at API 21 or 22.
        return true;
    }

    /**
     * @param context the context
     * @return true is call pairing api on connect
     * Otherwise false is returns.
     */
    public static boolean isCallPairingOnConnect(Context context) {
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        boolean isSamsung = isSamsung(context);
        String model = android.os.Build.MODEL;
        Log.d(Log.Tag.USER, "isCallPairingOnConnect() sdk_int=" + sdk_int
                + ", isSamsung=" + isSamsung + ", model=" + model);
        // Listed models are honoured only from API 19 on.
        if (sdk_int >= VERSION_CODE_KITKAT && model != null) {
            for (String name : CALL_PAIRING_ON_CONNECT_MODELS) {
                if (model.equals(name)) {
                    Log.d(Log.Tag.USER, "This android device model is call pairing api on connect."
                            + " model=" + model);
                    return true;
                }
            }
        }
        // KYV35 and SHV32 return the API 23 test even when the list check above did not apply.
        if (MODEL_NAME_KYV35.equals(model) || MODEL_NAME_SHV32.equals(model)) {
            return (sdk_int >= VERSION_CODE_MARSHMALLOW);
        }
        // Everyone else calls the pairing API only on Samsung with API 24 or later.
        return (isSamsung && sdk_int >= VERSION_CODE_NOUGAT);
    }

    /**
     * @return true is need {@link android.bluetooth.BluetoothGatt#requestConnectionPriority(int)}
     * Otherwise false is returns.
     */
    public static boolean isCallConnectionPriorityOnConnect(Context context, DeviceType type,
                                                            int bondState, boolean isConnectedAfterBtReboot) {
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        boolean isSamsung = isSamsung(context);
        String model = android.os.Build.MODEL;
        Log.d(Log.Tag.USER, "isCallConnectionPriorityOnConnect()"
                + " deviceType=" + type
                + ", bondState=" + bondState
                + ", connectAfterBtReboot=" + isConnectedAfterBtReboot
                + ", sdk_int=" + sdk_int
                + ", isSamsung=" + isSamsung
                + ", model=" + model);
        // Always false below API 21.
        if (sdk_int < VERSION_CODE_LOLLIPOP) {
            return false;
        }
        // Only types whose isRequestConnectionPriorityOnConnect is true can ever get true.
        if (type == null || !type.isRequestConnectionPriorityOnConnect()) {
            return false;
        }
        if (isSamsung) {
            // Samsung asks only for an unbonded device on API 21 to 23.
            return (bondState == BluetoothDevice.BOND_NONE && sdk_int < VERSION_CODE_NOUGAT);
        }

        // The model list is empty, so this branch never returns true and non-Samsung phones get
        // false.
        if (bondState == BluetoothDevice.BOND_NONE || !isConnectedAfterBtReboot) {
            for (String name : CALL_CONNECTION_PRIORITY_ON_CONNECT_MODELS) {
                if (name.equals(model)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return true is call refresh on disconnect
     * Otherwise false is returns.
     */
    public static boolean isCallRefreshOnDisconnect(Context context) {
        boolean isSamsung = isSamsung(context);
        String model = android.os.Build.MODEL;
        int sdk_int = android.os.Build.VERSION.SDK_INT;

        Log.d(Log.Tag.USER, "isCallRefreshOnDisconnect() isSamsung=" + isSamsung
                + ", model=" + model + ", sdk_int=" + sdk_int);

        // Samsung on API 21 or 22 gets a refresh.
        if (isSamsung && (sdk_int >= VERSION_CODE_LOLLIPOP && sdk_int < VERSION_CODE_MARSHMALLOW)) {
            return true;
        }
        // KYV35 gets a refresh on API 22 or later; every other case gets false.
        if (MODEL_NAME_KYV35.equals(model)) {
            return (sdk_int >= VERSION_CODE_LOLLIPOP_5_1);
        }
        return false;
    }

    public static boolean isLargePhoneFinderVolume() {
        String model = android.os.Build.MODEL;
        Log.d(Log.Tag.USER, "isLargePhoneFinderVolume() model=" + model);

        if (model != null) {
            // Exact, case-sensitive match against LARGE_PHONE_FINDER_VOLUME_MODELS.
            for (String name : LARGE_PHONE_FINDER_VOLUME_MODELS) {
                if (model.equals(name)) {
                    Log.d(Log.Tag.USER,
                            "This android device model is large phone finder volume."
                                    + " model=" + model);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return true is enable switch app control
     * Otherwise false is returns.
     */
    public static boolean isEnableSwitchAppControl(Context context) {
        boolean isSamsung = isSamsung(context);
        int sdk_int = android.os.Build.VERSION.SDK_INT;

        Log.d(Log.Tag.USER, "isEnableSwitchAppControl() isSamsung=" + isSamsung
                + ", sdk_int=" + sdk_int);

        // Enabled on every non-Samsung phone, and on Samsung only below API 19.
        return (!isSamsung || sdk_int < VERSION_CODE_KITKAT);
    }

    /**
     * @return true is The random-address device
     * Otherwise false is returns.
     */
    public static boolean isRandomAddress(Context context) {
        boolean isSamsung = isSamsung(context);
        int sdk_int = android.os.Build.VERSION.SDK_INT;

        Log.d(Log.Tag.USER, "isRandomAddress() isSamsung=" + isSamsung
                + ", sdk_int=" + sdk_int);
        // True only for Samsung on API 21 or 22, the same window that isUseLowRssiLevels and
        // isCallRefreshOnDisconnect use for Samsung.
        return (isSamsung && (sdk_int >= VERSION_CODE_LOLLIPOP
                && sdk_int < VERSION_CODE_MARSHMALLOW));
    }

    /**
     * @return true is android api version greater than or equal to {@link android.os.Build.VERSION_CODES#LOLLIPOP}
     * Otherwise false is returns.
     */
    public static boolean isWaitFirstWriteOnBluetoothChanged() {
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isWaitFirstWriteOnBluetoothChanged() sdk_int=" + sdk_int);
        // True on API 21 and later; no maker or model is checked.
        return (sdk_int >= VERSION_CODE_LOLLIPOP);
    }

    /**
     * @return true is android api version greater than or equal to {@link android.os.Build.VERSION_CODES#KITKAT}
     * Otherwise false is returns.
     */
    public static boolean isEnableCallCreateBondApi() {
        // True on API 19 and later.
        return (android.os.Build.VERSION.SDK_INT >= VERSION_CODE_KITKAT);
    }

    /**
     * @param context the context
     * @return true is can call {@link BluetoothDevice#removeBond()}
     * Otherwise false is returns.
     */
    public static boolean isEnableCallRemoveBondApi(Context context) {
        boolean isSamsung = isSamsung(context);
        int sdk_int = android.os.Build.VERSION.SDK_INT;

        Log.d(Log.Tag.USER, "isEnableCallRemoveBondApi() isSamsung=" + isSamsung
                + ", sdk_int=" + sdk_int);
        // The threshold depends on the maker: API 23 for Samsung, API 21 for everyone else.
        return (isSamsung ? (sdk_int >= VERSION_CODE_MARSHMALLOW)
                : (sdk_int >= VERSION_CODE_LOLLIPOP));
    }

    /**
     * KeyCommanderの最初の宛先の書き込み後に待ち時間があるか
     *
     * @param context the context
     * @return true is Samsung and android N or later
     * Otherwise false is returns.
     */
    public static boolean isWaitAfterWritingFirstDestinationOfKeyCommander(Context context) {
        boolean isSamsung = isSamsung(context);
        int sdk_int = android.os.Build.VERSION.SDK_INT;

        Log.d(Log.Tag.USER, "isWaitAfterWritingFirstDestinationOfKeyCommander() isSamsung="
                + isSamsung + ", sdk_int=" + sdk_int);
        // True only for Samsung on API 24 or later.
        return (isSamsung && sdk_int >= VERSION_CODE_NOUGAT);
    }

    /**
     * @param context the context
     * @return true is Samsung and android L
     * Otherwise false is returns.
     */
    public static boolean isUseLowRssiLevels(Context context) {
        boolean isSamsung = isSamsung(context);
        int sdk_int = android.os.Build.VERSION.SDK_INT;

        Log.d(Log.Tag.USER, "isUseLowRssiLevels() isSamsung=" + isSamsung
                + ", sdk_int=" + sdk_int);
        // True only for Samsung on API 21 or 22.
        return (isSamsung && (sdk_int >= VERSION_CODE_LOLLIPOP
                && sdk_int < VERSION_CODE_MARSHMALLOW));
    }

    /**
     * @return true is android N or later
     * Otherwise false is returns.
     */
    public static boolean isUseSettingForBleForDisconnect() {
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isUseSettingForBleForDisconnect() sdk_int=" + sdk_int);
        // True on API 24 and later.
        return (VERSION_CODE_NOUGAT <= sdk_int);
    }

    /**
     * @return true is Location Settings is needed for marshmallow or later otherwise false.
     */
    public static boolean isNeedLocationSettingsForScan() {
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedLocationSettingsForScan() sdk_int=" + sdk_int);
        // True on API 23 and later.
        return (VERSION_CODE_MARSHMALLOW <= sdk_int);
    }

    /**
     * @return 110 on android marshmallow or higher, otherwise 23.
     */
    public static int getMaxMtuSizeForAirData() {
        int sdk_int = android.os.Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "getMaxMtuSizeForAirData() sdk_int=" + sdk_int);
        // 110 on API 23 and later, otherwise 23.
        return (sdk_int >= VERSION_CODE_MARSHMALLOW) ? 110 : 23;
    }

    /**
     * バッファを介したストリームを使用しファイルコピーを行う。
     *
     * @param source      コピー元ファイル
     * @param destination コピー先ファイル
     * @throws IOException
     */
    public static void copyFile(@NonNull File source, @NonNull File destination)
            throws IOException {
        // The result of mkdirs is ignored; if the folder cannot be made, opening the output stream
        // throws FileNotFoundException.
        destination.getParentFile().mkdirs();
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(source);
            // The destination is overwritten, not appended to.
            os = new BufferedOutputStream(new FileOutputStream(destination));
            copyFile(is, os);
        } finally {
            // Both streams are closed in finally, input first. Closing the buffered output flushes
            // it, and an IOException from that flush reaches the caller.
            if (is != null) {
                is.close();
                is = null;
            }
            if (os != null) {
                os.close();
                os = null;
            }
        }
    }

    /**
     * InputStream、OutputStream を指定するファイルコピー。<br>
     * 途中でエラーが発生する場合は読み込み、書き込み先をクローズするのは呼び出し元の責任。<br>
     *
     * @param source コピー元ファイル
     * @param dest   コピー先ファイル
     * @throws IOException
     */
    public static void copyFile(@NonNull InputStream source, @NonNull OutputStream dest)
            throws IOException {
        // Copies in 8192-byte chunks until read returns -1. It neither flushes nor closes either
        // stream, so a buffered destination holds data until the caller flushes or closes it.
        byte[] buffer = new byte[8192];
        while (true) {
            // ストリームの終端では -1 が返却される
            int length = source.read(buffer);
            if (length == -1) {
                break;
            }
            dest.write(buffer, 0, length);
        }
    }

    /**
     * ファイル削除を行う。
     *
     * @param file ファイル
     */
    public static void deleteFile(File file) {
        Log.d(Log.Tag.FILE, "deleteFile() file=" + file);

        // 存在しない場合はキャンセル
        if (!file.exists()) {
            // A missing path is a no-op rather than an error.
            return;
        }

        if (file.isFile()) {
            if (!file.delete()) {
                Log.w(Log.Tag.FILE, "failed delete file. file=" + file);
            }
        } else if (file.isDirectory()) {
            // Children are deleted first, depth-first, because File.delete removes only an empty
            // directory.
            for (File child : file.listFiles()) {
                deleteFile(child);
            }
            // A failed delete is only logged, never thrown, so the caller cannot tell whether it
            // succeeded.
            if (!file.delete()) {
                Log.w(Log.Tag.FILE, "failed delete file. file=" + file);
            }
        }
    }

    /**
     * CSV ファイルを作成
     *
     * @param context   コンテキスト
     * @param file      対象ファイル
     * @param dataList  2次元データ(CSVデータ)
     * @param separator 各データを区切る文字列
     * @return true: 書き込み成功, false: 書き込み失敗
     */
    public static boolean outputCsvFile(Context context, File file, List<List<String>> dataList,
                                        String separator) {
        // Rows are written as UTF-8 text, one line per row, each value joined by separator; any
        // exception makes the method return false.
        boolean result = true;
        BufferedWriter bw = null;
        try {
            // append is false, so an existing file is truncated.
            OutputStream outputStream = new FileOutputStream(file, false);
            OutputStreamWriter streamWriter = new OutputStreamWriter(outputStream, "UTF-8");
            bw = new BufferedWriter(streamWriter);
            for (List<String> data : dataList) {
                StringBuilder builder = new StringBuilder();
                for (String text : data) {
                    if (builder.length() > 0) {
                        builder.append(separator);
                    }
                    // Values are appended exactly as they are; a null value is written as the text
                    // "null".
                    builder.append(text);
                }
                bw.write(builder.toString());
                bw.newLine();
            }
            bw.flush();
            // The modification time comes from TimeCorrectInfo's device clock, not straight from
            // the system clock.
            file.setLastModified(TimeCorrectInfo.getDeviceCurrentTimeMillis());
        } catch (Exception e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
            result = false;
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    //IOExceptionは無視
                }
            }
        }
        // Only a successful write is handed to the media scanner, as text/plain, so it shows up to
        // other apps.
        if (result) {
            MediaScannerConnection.scanFile(context.getApplicationContext(),
                    new String[]{file.getAbsolutePath()}, new String[]{"text/plain"}, null);
        }
        return result;
    }

    /**
     * ファイルの MD5 チェックサムを取得する。
     * @param file 対象ファイル
     * @return MD5 チェックサム
     */
    public static String getMD5CheckSum(File file) {
        MessageDigest md5;
        try {
            // A missing MD5 implementation is logged and returns null.
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.w(Log.Tag.OTHER, "catch: file=" + file, e);
            return null;
        }
        InputStream is;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Log.w(Log.Tag.OTHER, "catch: file=" + file, e);
            return null;
        }
        byte[] buffer = new byte[1024];
        try {
            int size;
            // Reads until read returns -1; with a non-empty buffer a stream does not return 0
            // here.
            while ((size = is.read(buffer)) > 0) {
                md5.update(buffer, 0, size);
            }
            byte[] digest = md5.digest();
            // BigInteger drops leading zero bytes, so the hex is left-padded to 32 characters. For
            // example, a 30-digit value gets two leading '0' characters. The digits are lowercase.
            return String.format("%32s", new BigInteger(1, digest).toString(16)).replace(' ', '0');
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch: file=" + file, e);
        } finally {
            try {
                // The stream is closed in finally, which runs after the return above as well.
                is.close();
            } catch (IOException e) {
                /* 無視 */
            }
        }
        return null;
    }

    /**
     * 与えられた MD5 チェックサム同士が同一かを比較する。
     * @param checkSum1 比較するチェックサム
     * @param checkSum2 比較するチェックサム
     * @return true: 同一, false: 異なる
     */
    public static boolean isEqualsMD5CheckSum(String checkSum1, String checkSum2) {
        // Null on either side gives false.
        if ((checkSum1 == null) || (checkSum2 == null)) {
            return false;
        }
        String target1 = checkSum1.replace(" ", "");
        String target2 = checkSum2.replace(" ", "");
        // Spaces are removed and case is ignored, so "AB CD" and "abcd" compare equal.
        return CasioLibUtil.toLowerCase(target1).equals(CasioLibUtil.toLowerCase(target2));
    }

    /**
     * ファイル名から拡張子を除いたファイル名を取得する。
     * @param name ファイル名
     * @return 拡張子を除いたファイル名
     */
    public static String getNameWithoutExtension(String name) {
        // Cuts at the last dot: "data.zip" gives "data" and "a.b.c" gives "a.b". A name with no
        // dot, or whose only dot is at position 0 such as ".hidden", gives null.
        int dotPos = name.lastIndexOf('.');
        if (dotPos > 0) {
            name = name.substring(0, dotPos);
            return name;
        }
        return null;
    }

    /**
     * ZIP ファイルの解凍を行う。
     * @param zip ZIP ファイル
     * @return 解凍されたフォルダ
     */
    public static File unzipFile(File zip) {
        // The output folder sits next to the zip and is named after it without the extension;
        // without such a name, null is returned.
        String name = getNameWithoutExtension(zip.getName());
        if (name == null) {
            Log.w(Log.Tag.FILE, "can not create folder name. file=" + zip);
            return null;
        } else {
            File folder = new File(zip.getParentFile(), name);
            // Fails when the path exists as a plain file or cannot be created. An existing folder
            // is reused, and files in it are overwritten.
            if ((folder.exists() && !folder.isDirectory()) ||
                    (!folder.exists() && !folder.mkdir())) {
                Log.w(Log.Tag.FILE, "can not create folder. file=" + zip);
                return null;
            }
            ZipInputStream zipInputStream = null;
            BufferedOutputStream bufferedOutputStream = null;
            try {
                // ZIPの解凍
                zipInputStream = new ZipInputStream(new FileInputStream(zip));
                ZipEntry zipEntry;
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    // Only the last path segment of each entry name is kept, so "maps/a.bin" is
                    // written as folder/a.bin, and entries with the same base name overwrite each
                    // other.
                    File newFile = new File(zipEntry.getName());
                    bufferedOutputStream =
                            new BufferedOutputStream(new FileOutputStream(new File(folder, newFile.getName())));
                    byte[] buffer = new byte[1024];
                    int offset;
                    while ((offset = zipInputStream.read(buffer)) != -1) {
                        bufferedOutputStream.write(buffer, 0, offset);
                    }
                    // Each output is closed before the next entry, and the field is cleared so the
                    // finally block does not close it a second time.
                    zipInputStream.closeEntry();
                    bufferedOutputStream.close();
                    bufferedOutputStream = null;
                }
                zipInputStream.close();
                zipInputStream = null;
                // On any exception null is returned and files already written stay on disk.
                return folder;
            } catch (Exception e) {
                Log.w(Log.Tag.FILE, "catch:", e);
                return null;
            } finally {
                // Closes whatever stream is still open after an error; failures on close are
                // ignored.
                try {
                    if (bufferedOutputStream != null) {
                        bufferedOutputStream.close();
                    }
                } catch (IOException e) {
                    /* 無視 */
                }
                try {
                    if (zipInputStream != null) {
                        zipInputStream.close();
                    }
                } catch (IOException e) {
                    /* 無視 */
                }
            }
        }
    }

    /**
     * 通信可能な状態かの判定を行う。
     *
     * @param context コンテキスト
     * @return true: 通信可能な状態,false:通信不可な状態
     */
    public static boolean isEnableNetwork(Context context) {
        ConnectivityManager cm
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // True only when there is an active network that reports itself connected.
        return (info != null && info.isConnected());
    }

    /**
     * バックグラウンドでサービスを起動する。<br>
     *
     * @param context コンテキスト
     * @param intent  サービス起動情報
     */
    @SuppressLint("NewApi")
    public static void startService(Context context, Intent intent) {
        // From Oreo on, startForegroundService is used, and the started service must then call
        // startForeground, for example through the helper below, as the platform requires.
        if (isNeedStartForegroundService()) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * フォアグランドで動作し続ける。<br>
     *
     * @param service サービス
     */
    public static void startForeground(Service service, boolean isInvisible) {
        // Same as the three-argument form with empty content text.
        startForeground(service, "", isInvisible);
    }

    /**
     * フォアグランドで動作し続ける。<br>
     *
     * @param service サービス
     */
    public static void startForeground(Service service, String contextText, boolean isInvisible) {
        Context context = service.getApplicationContext();

        // Invisible starts use the ID that is cancelled at the end of this method; visible starts
        // keep FOREGROUND_NOTIFICATION_ID showing.
        int id = isInvisible ? INVISIBLE_FOREGROUND_NOTIFICATION_ID : FOREGROUND_NOTIFICATION_ID;

        // Uses the same request code and flag as notifyMessage, so the tap intent is shared with
        // those notifications.
        Intent topIntent = new Intent(context, CasioLib.getInstance().getConfig().mTopClass);
        PendingIntent contentIntent
                = PendingIntent.getActivity(context, 0, topIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int iconId = CasioLib.getInstance().getConfig().mNotificationSmallIconResId;

        String title = context.getPackageManager().getApplicationLabel(
                context.getApplicationInfo()).toString();

        Notification notification;
        // Before Oreo, a plain Notification.Builder is used without a channel.
        if (android.os.Build.VERSION.SDK_INT < VERSION_CODE_OREO) {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setSmallIcon(iconId)
                    .setContentTitle(title)
                    .setContentText(contextText)
                    .setContentIntent(contentIntent);
            notification = builder.build();
            service.startForeground(id, notification);
        } else {
            NotificationManager manager
                    = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creates the channels lazily if the foreground channel is missing, so this works even
            // when createNotificationChannels was never called.
            if (manager != null
                    && manager.getNotificationChannel(FOREGROUND_NOTIFICATION_CHANNEL_ID) == null) {
                createNotificationChannels(context);
            }

            NotificationCompat.Builder builder
                    = new NotificationCompat.Builder(context, FOREGROUND_NOTIFICATION_CHANNEL_ID);
            builder.setSmallIcon(iconId)
                    .setContentTitle(title)
                    .setContentText(contextText)
                    .setContentIntent(contentIntent);
            // Clears the ticker so no scrolling text is shown when the service starts.
            builder.setTicker(null);
            notification = builder.build();
            service.startForeground(id, notification);
        }
        // The service stays in the foreground, but its notification is cancelled at once through
        // NotificationManager using the same id.
        if (isInvisible) {
            NotificationManager manager
                    = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(id);
            }
        }
    }

    /**
     * @return Foregroud Service
     * android 8 up : true, foreground other : false
     */
    public static boolean isNeedStartForegroundService() {
        // True from API 26, which is what startService uses to choose startForegroundService.
        return (VERSION_CODE_OREO <= android.os.Build.VERSION.SDK_INT);
    }

    /**
     * @return isNeedConnectToDummyOnConnectAuto
     * android Pie(9) up : true, others : false
     */
    public static boolean isNeedConnectToDummyOnConnectAuto(){
        int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedConnectToDummyOnConnectAuto() sdk_int=" + sdk_int);

        // True from API 28.
        return sdk_int >= VERSION_CODE_PIE;
    }

    /**
     * @return isNeedResetConnectAutoForAutoConnectTime
     * android O(8) up : true, others : false
     */
    public static boolean isNeedResetConnectAutoForAutoConnectTime(){
        int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedResetConnectAutoForAutoConnectTime() sdk_int=" + sdk_int);

        // True from API 26.
        return sdk_int >= VERSION_CODE_OREO;
    }

    /**
     * @return isNeedInvalidForConnectAutoAfterBootCompleted
     * android N(7) up : true, others : false
     */
    public static boolean isNeedInvalidForConnectAutoAfterBootCompleted() {
        int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedInvalidForConnectAutoAfterBootCompleted() sdk_int=" + sdk_int);

        // True from API 24.
        return sdk_int >= VERSION_CODE_NOUGAT;
    }

    /**
     * @return isNeedInvalidForConnectAutoAfterAirPlaneModeChanged
     * android O(8) up : true, others : false
     */
    public static boolean isNeedInvalidForConnectAutoAfterAirPlaneModeChanged(Context context) {
        int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER, "isNeedInvalidForConnectAutoAfterAirPlaneModeChanged() sdk_int=" + sdk_int);

        // True from API 26; context is not used.
        return (sdk_int >= VERSION_CODE_OREO);
    }

    public static boolean isNeedCannotConnectBackgroundNotificationImmediately() {
        int sdk_int = Build.VERSION.SDK_INT;
        Log.d(Log.Tag.USER,
                "isNeedCannotConnectBackgroundNotificationImmediately() sdk_int=" + sdk_int);

        // True from API 28.
        return (sdk_int >= VERSION_CODE_PIE);
    }

    public static boolean isEnableUpdateDstOnPairing(Context context) {
        // Returns false for every context.
        return false;
    }

    /**
     * 距離の単位をkmからmileへ変換する。
     *
     * @param distanceMile km単位の距離
     * @return mile単位の距離
     */
    public static float toMileFromKilometer(float distanceMile) {
        // Divides by KILOMETER_AT_ONE_MILE; 10 gives about 6.2137.
        return distanceMile / KILOMETER_AT_ONE_MILE;
    }

    /**
     * デバイスタイプの種類を表します。<br>
     */
    @SuppressWarnings("unused")
    public enum DeviceType {
        /**
         * The first argument is a model index shared by types with the same feature set; the array
         * lists substrings that getDeviceType looks for in a Bluetooth device name. The order of
         * declaration does not follow the index, for example SHEEN_SHB_200 (8) comes before
         * CASIO_EQB_600 (7), so the index comparisons go by the number, not by position.
         */
        GSHOCK_TYPE_A_2KEY(1, new String[]{"GB-5600A"}),
        GSHOCK_TYPE_A_3KEY(1, new String[]{"GB-6900A"}),
        GSHOCK_TYPE_B_2KEY(2, new String[]{"GB-5600B"}),
        GSHOCK_TYPE_B_3KEY(2, new String[]{"GB-6900B", "GB-X6900B"}),
        /**
         * Also carries a service size of 10, one of only two types with a service size.
         */
        GMIX_GBA_400(3, new String[]{"GBA-400"}, 10),
        CASIO_STB_1000(4, new String[]{"STB-1000"}),
        /**
         * Also carries a service size of 9; every type built with the two-argument constructor
         * gets -1.
         */
        CASIO_EQB_500(5, new String[]{"EQB-500"}, 9),
        CASIO_EQB_510(6, new String[]{"EQB-510"}),
        CASIO_ECB_500(6, new String[]{"ECB-500"}),
        SHEEN_SHB_100(7, new String[]{"SHB-100"}),
        SHEEN_SHB_200(8, new String[]{"SHB-200"}),
        CASIO_EQB_600(7, new String[]{"EQB-600"}),
        CASIO_EQB_700(8, new String[]{"EQB-700"}),
        CASIO_EQB_501(9, new String[]{"EQB-501"}),
        GST_B100(9, new String[]{"GST-B100"}),
        GPW_2000(10, new String[]{"GPW-2000", "GPW-G2000"}),
        MRG_G2000(10, new String[]{"MRG-G2000"}),
        OCW_G2000(10, new String[]{"OCW-G2000"}),
        MODID_TEST_5501(11, new String[]{"MODID TEST 5501"}),
        MRG_B1000(12, new String[]{"MRG-B1000"}),
        LIW_B1000(12, new String[]{"LIW-B1000"}),
        OCW_S4000(12, new String[]{"OCW-S4000"}),
        MTG_B1000(12, new String[]{"MTG-B1000"}),
        OCW_T3000(12, new String[]{"OCW-T3000"}),
        GBA_800(13, new String[]{"GBA-800"}),
        BSA_B100(13, new String[]{"BSA-B100"}),
        GBD_800(13, new String[]{"GBD-800"}),
        GMA_B800(13, new String[]{"GMA-B800"}),
        GPR_B1000(14, new String[]{"GPR-B1000"}),
        GMW_B5000(15, new String[]{"GMW-B5000"}),
        GW_B5600(15, new String[]{"GW-B5600"}),
        GR_B100(16, new String[]{"GR-B100"}),
        ECB_800(16, new String[]{"ECB-800"}),
        ECB_900(16, new String[]{"ECB-900"}),
        GST_B200(16, new String[]{"GST-B200"}),
        GMC_B100(17, new String[]{"GMC-B100"}),
        GG_B100(17, new String[]{"GG-B100"}),
        PRT_B50(17, new String[]{"PRT-B50"}),
        GWR_B1000(18, new String[]{"GWR-B1000"}),
        OCW_T200(18, new String[]{"OCW-T200"}),
        OCW_S5000(19, new String[]{"OCW-S5000"}),
        OCW_B1200(19, new String[]{"OCW-B1200"}),
        EQB_1000(20, new String[]{"EQB-1000"}),
        OCW_B1300(21, new String[]{"OCW-B1300"}),
        OCW_B1400(21, new String[]{"OCW-B1400"});

        private final int mModelIndex;
        private final String[] mContainNames;
        private final int mServiceSize;

        DeviceType(int modelIndex, String[] containName) {
            // A service size of -1 means none was given.
            this(modelIndex, containName, -1);
        }

        DeviceType(int modelIndex, String[] containNames, int serviceSize) {
            mModelIndex = modelIndex;
            mContainNames = containNames;
            mServiceSize = serviceSize;
        }

        /**
         * Inclusive test: true when this index is at most the other's. For example, GMIX_GBA_400
         * (3) isBefore CASIO_STB_1000 (4).
         */
        private boolean isBefore(DeviceType deviceType) {
            return (mModelIndex <= deviceType.mModelIndex);
        }

        /**
         * Inclusive test: true when this index is at least the other's, so isAfter(SHEEN_SHB_100)
         * covers every type with index 7 or higher, including CASIO_EQB_600.
         */
        private boolean isAfter(DeviceType deviceType) {
            return (deviceType.mModelIndex <= mModelIndex);
        }

        private boolean isEqualsModel(DeviceType deviceType) {
            // Matches every type that shares the index. For example, isEqualsModel(MRG_B1000) is
            // true for MRG_B1000, LIW_B1000, OCW_S4000, MTG_B1000 and OCW_T3000.
            return (deviceType.mModelIndex == mModelIndex);
        }

        /**
         * @return サービス数
         */
        public int getServiceSize() {
            // Returns 10 for GMIX_GBA_400, 9 for CASIO_EQB_500 and -1 for every other type.
            return mServiceSize;
        }

        /**
         * @return workからspeedサーバーを使用するか
         */
        public boolean isWorkSpeedServer() {
            return (this == GSHOCK_TYPE_B_2KEY) || (this == GSHOCK_TYPE_B_3KEY);
        }

        /**
         * @return アプリからの操作が可能な端末であるか。<br>
         * true－可能,false－不可能<br>
         */
        public boolean isEnableAppControl() {
            return (this == GSHOCK_TYPE_B_2KEY) || (this == GSHOCK_TYPE_B_3KEY)
                    || (this == GMIX_GBA_400) || (this == CASIO_STB_1000);
        }

        /**
         * @return アラームの設定機能があるか。<br>
         * true：有り、false：無し<br>
         */
        public boolean isEnableAlmSetting() {
            // Mixes exact checks with == and group checks with isEqualsModel. GPW_2000 and
            // MRG_G2000 are named one by one, so OCW_G2000, which shares their index 10, is not
            // included, while index groups 12, 13, 15, 17 and 20 are included whole.
            return (this == CASIO_EQB_500) || (this == CASIO_EQB_510) || (this == CASIO_ECB_500)
                    || (this == CASIO_EQB_501) || (this == GST_B100) || (this == GPW_2000) || (this == MRG_G2000)
                    || isEqualsModel(MRG_B1000) || isEqualsModel(GBA_800) || (this == GPR_B1000)
                    || isEqualsModel(GMW_B5000)|| isEqualsModel(GMC_B100) || (this == GWR_B1000)
                    || isEqualsModel(EQB_1000);
        }

        /**
         * @return タイマーの設定機能があるか。<br>
         * true：有り、false：無し<br>
         */
        public boolean isEnableTmrSetting() {
            // The same mix as isEnableAlmSetting; group 16 (GR_B100, ECB_800, ECB_900, GST_B200)
            // is included whole.
            return (this == CASIO_ECB_500) || (this == GST_B100) || (this == GPW_2000) || (this == MRG_G2000)
                    || isEqualsModel(MRG_B1000) || (this == GPR_B1000) || isEqualsModel(GMW_B5000)
                    || isEqualsModel(GR_B100) || isEqualsModel(GMC_B100) || (this == GWR_B1000);
        }

        /**
         * @return StopWatchの目標時間の設定機能があるか。<br>
         * true：有り、false：無し<br>
         */
        public boolean isEnableStwTargetTimeSetting() {
            // True for index group 13: GBA_800, BSA_B100, GBD_800 and GMA_B800.
            return isEqualsModel(GBA_800);
        }

        /**
         * @return プログラムタイマーの設定機能があるか。<br>
         * true：有り、false：無し<br>
         * (プログラムタイマー設定を持っているか)
         */
        public boolean isEnableProgramTmrSetting() {
            return isEqualsModel(GBA_800);
        }

        /**
         * @return トレーニングの設定機能があるか。<br>
         * true：有り、false：無し<br>
         * (トレーニング設定を持っているか)
         */
        public boolean isEnableExerciseSetting() {
            return isEqualsModel(GBA_800);
        }

        /**
         * @return リマインダーの設定機能があるか。<br>
         * true：有り、false：無し<br>
         */
        public boolean isEnableReminderSetting() {
            // True for index group 15: GMW_B5000 and GW_B5600.
            return isEqualsModel(GMW_B5000);
        }

        public boolean isUse5AlmSetting() {
            // True for ECB_500, GPR_B1000 and index groups 13, 15 and 17.
            return (this == CASIO_ECB_500) || isEqualsModel(GBA_800) || (this == GPR_B1000)
                    || isEqualsModel(GMW_B5000) || isEqualsModel(GMC_B100);
        }

        /**
         * @return 世界時計(5都市)の設定機能があるか。<br>
         * true：有り、false：無し<br>
         */
        public boolean isUseWT5City() {
            return isEqualsModel(GMW_B5000);
        }

        /**
         * @return 国内DSTの地名機能があるか。<br>
         * true：有り、false：無し<br>
         */
        public boolean isUseCityNameOnDstSettings() {
            return (this == CASIO_ECB_500);
        }

        public boolean isUseReadAndWriteCityName() {
            return (this == GPR_B1000) || isEqualsModel(GMW_B5000) || isEqualsModel(GR_B100)
                    || isEqualsModel(GMC_B100);
        }

        public boolean isUseLocationAndRadioInformation() {
            // Whole groups 10, 12, 15, 17, 18, 19, 20 and 21, plus exactly MODID_TEST_5501 and
            // GPR_B1000.
            return isEqualsModel(GPW_2000)
                    || (this == MODID_TEST_5501)
                    || isEqualsModel(MRG_B1000)
                    || (this == GPR_B1000)
                    || isEqualsModel(GMW_B5000)
                    || isEqualsModel(GMC_B100)
                    || isEqualsModel(GWR_B1000)
                    || isEqualsModel(OCW_S5000)
                    || isEqualsModel(EQB_1000)
                    || isEqualsModel(OCW_B1300);
        }

        public boolean isReadLocationAndRadioInformationBeforeWriteDstWatchState() {
            // True only for groups 18 to 21, all of which also pass the first check.
            return isUseLocationAndRadioInformation()
                    && (isEqualsModel(GWR_B1000)
                    || isEqualsModel(OCW_S5000)
                    || isEqualsModel(EQB_1000)
                    || isEqualsModel(OCW_B1300));
        }

        /**
         * @return 緯度経度、Radio情報の取得が高精度のみ可能か。<br>
         */
        public boolean isUseLocationAndRadioInformationOnHighAccuracy() {
            // GPR_B1000 and index group 17.
            return (this == GPR_B1000) || isEqualsModel(GMC_B100);
        }

        //RadioIDを変換
        public boolean isNeedConvertLocationAndRadioInformationRadioIdForHongKongMacau() {
            return isEqualsModel(GPW_2000)
                    || isEqualsModel(MRG_B1000)
                    || isEqualsModel(GMW_B5000);
        }

        //センサー設定を読み取りと書き込みする仕様
        public boolean isUseReadAndWriteSettingForSensor() {
            return (this == GPR_B1000) || isEqualsModel(GMC_B100);
        }

        //ROM更新時に基本設定を読み取りと書き込みする仕様
        public boolean isUseReadAndWriteSettingForBasicOnUpdateROM() {
            // Index groups 13, 15, 16, 17, 18, 19, 20 and 21, plus exactly GPR_B1000.
            return isEqualsModel(GBA_800)
                    || (this == GPR_B1000)
                    || isEqualsModel(GMW_B5000)
                    || isEqualsModel(GR_B100)
                    || isEqualsModel(GMC_B100)
                    || isEqualsModel(GWR_B1000)
                    || isEqualsModel(OCW_S5000)
                    || isEqualsModel(EQB_1000)
                    || isEqualsModel(OCW_B1300);
        }

        //ROM更新時に緯度経度、Radio情報を読み取りと書き込みする仕様
        public boolean isUseReadAndWriteLocationAndRadioInformationOnUpdateROM() {
            return isEqualsModel(GMW_B5000)
                    || isEqualsModel(GWR_B1000)
                    || isEqualsModel(OCW_S5000)
                    || isEqualsModel(EQB_1000)
                    || isEqualsModel(OCW_B1300);
        }

        public boolean isUseDstWatchStateAutoDstRep() {
            return isEqualsModel(MRG_B1000)
                    || isEqualsModel(GWR_B1000)
                    || isEqualsModel(OCW_S5000)
                    || isEqualsModel(EQB_1000)
                    || isEqualsModel(OCW_B1300);
        }

        /**
         * @return パートタイムリンクが利用可能であるか。<br>
         * true：利用可能、false：利用不能<br>
         */
        public boolean isPartTimeLink() {
            // GMIX_GBA_400 (index 3) or any index of 5 and up, so the index 1 and 2 G-SHOCK types
            // and CASIO_STB_1000 (4) get false.
            return (this == GMIX_GBA_400) || isAfter(CASIO_EQB_500);
        }

        /**
         * @return パートタイムリンクのハイパフォーマンスモード可能か。<br>
         * true：利用可能、false：利用不能<br>
         */
        public boolean isEnableHighPerformanceMode() {
            return (this == GMIX_GBA_400);
        }

        /**
         * @return 接続間隔の読み取りが可能か<br>
         * true：可能、false：不可能<br>
         */
        public boolean isUseReadConnectionInterval() {
            // True for index 7 and up.
            return isAfter(SHEEN_SHB_100);
        }

        /**
         * @return 接続間隔の短いのが可能か
         * true：短い間隔、false：長い間隔<br>
         */
        public boolean isUseShortConnectionInterval() {
            return (this == CASIO_EQB_510) || (this == CASIO_ECB_500);
        }

        /**
         * @return Emailをウオッチからトリガーするか。<br>
         * true：トリガーする、false：しない<br>
         */
        public boolean isTriggerEmailCheckFromWatch() {
            return (this == CASIO_EQB_500) || (this == CASIO_EQB_501);
        }

        /**
         * @return CasioA Not W Req Not 変化時に現在時刻を書き込むか<br>
         * true：書き込む、false：書き込まない<br>
         */
        public boolean isWriteCurrentTimeOnChangedCasioANotWReqNot() {
            // True for index 4 and below: the four G-SHOCK types, GMIX_GBA_400 and CASIO_STB_1000.
            return isBefore(CASIO_STB_1000);
        }

        /**
         * @return 延長通信が可能か
         * true：可能、false：不可能<br>
         */
        public boolean enableExtendConnectingServer() {
            // True for index 5 and up.
            return isAfter(CASIO_EQB_500);
        }

        /**
         * @return 延長通信後にSTWの設定するか
         * true：する、false：しない<br>
         */
        public boolean isUseSTWOnExtendConnecting() {
            return (this == CASIO_EQB_500) || (this == CASIO_EQB_510) || (this == CASIO_ECB_500);
        }

        /**
         * @return 日付変わりで針を動かすか
         * true：動かす、false：動かさない<br>
         */
        public boolean isMoveHandOnChangeDay() {
            return (this == CASIO_EQB_500) || (this == CASIO_EQB_510);
        }

        /**
         * @return 接続時に接続間隔を変更するか
         * true：変更する、false：変更しない<br>
         */
        public boolean isRequestConnectionPriorityOnConnect() {
            return (this == GSHOCK_TYPE_B_2KEY) || (this == GSHOCK_TYPE_B_3KEY) || (this == GMIX_GBA_400)
                    || (this == CASIO_EQB_500) || (this == CASIO_EQB_510) || (this == CASIO_ECB_500);
        }

        /**
         * RandomAddress関連の特殊対応が必要な端末か
         *
         * @return 必要の場合はtrue、不要ならfalse
         */
        public boolean isSpecialSupportForRandomAddress() {
            return (this == CASIO_EQB_500);
        }

        /**
         * @return Pairingを行わない機種か
         * true：行わない、false：行う<br>
         */
        public boolean isNoPairing() {
            // True for index 7 and up, which makes isPairingOnConnect return false before any
            // phone model is checked.
            return isAfter(SHEEN_SHB_100);
        }

        /**
         * 制限文字数が20文字未満かどうか<br>
         *
         * @return false: 20文字, true: 20文字未満
         */
        public boolean isLimitedWatchName() {
            // True for index 7 and up, while getLimitedWatchNameLength lowers the length only from
            // index 9 (isUseAllFeatures).
            return isAfter(SHEEN_SHB_100);
        }

        /**
         * @return google Analyticsデータを使用するか。<br>
         * true：使用する、false：使用しない<br>
         */
        public boolean isUseGoogleAnalyticsData() {
            return isAfter(SHEEN_SHB_100);
        }

        public boolean isNeedCurrentTimeDiff() {
            return this == GPR_B1000;
        }

        /**
         * @return BLE設定値の固有設定を使用するか。<br>
         * true：使用する、false：使用しない<br>
         */
        public boolean isUseSpecificateSettingForBLEValue() {
            return isAfter(SHEEN_SHB_100);
        }

        /**
         * @return BLE設定値のMTU要求disable bitを使用するか。<br>
         * true：使用する、false：使用しない<br>
         */
        public boolean isUseDisableMtuReqBitForBLEValue() {
            // True for index 8 and below.
            return isBefore(CASIO_EQB_700);
        }

        /**
         * @return 接続回数、接続時間をカウントアップするか。<br>
         * true：カウントアップする、false：カウントしない<br>
         */
        public boolean isCountUpConnectingPeriodValue() {
            return (this == CASIO_EQB_500) || (this == CASIO_EQB_510) || (this == CASIO_ECB_500);
        }

        /**
         * @return 設定値読み出しで送信電力のデータを短く送信するか。<br>
         * true：短く送信する、false：短く送信しない<br>
         */
        public boolean isUseShortReadTxPower() {
            return (this == SHEEN_SHB_100) || (this == SHEEN_SHB_200)
                    || (this == CASIO_EQB_600) || (this == CASIO_EQB_700);
        }

        /**
         * @return 全機能を使用するか。<br>
         * true：使用する、false：使用しない<br>
         */
        public boolean isUseAllFeatures() {
            // True for index 9 and up; getLimitedWatchNameLength uses it to choose 19 characters.
            return isAfter(CASIO_EQB_501);
        }

        /**
         * @return 旧デフォルトの自動再接続時間を使用するか
         */
        public boolean isLegacyDefaultAutoReconnectTime() {
            // True for index 8 and below.
            return isBefore(CASIO_EQB_700);
        }

        /**
         * @return シリアルを取得するか。<br>
         * true：使用する、false：使用しない<br>
         */
        public boolean isNeedGetSerial() {
            // Exact constants only, so other members of the same index groups (for example
            // LIW_B1000 or MTG_B1000) get false.
            return (this == MRG_G2000)
                    || (this == OCW_G2000)
                    || (this == MRG_B1000)
                    || (this == OCW_S4000)
                    || (this == OCW_T3000)
                    || (this == OCW_T200)
                    || (this == OCW_S5000);
        }

        public boolean isSendAnalyticsForAWS() {
            // Same list as isNeedGetSerial plus MTG_B1000.
            return (this == MRG_G2000)
                    || (this == OCW_G2000)
                    || (this == MRG_B1000)
                    || (this == OCW_S4000)
                    || (this == OCW_T3000)
                    || (this == MTG_B1000)
                    || (this == OCW_T200)
                    || (this == OCW_S5000);
        }

        /**
         * @return 履歴の都市数の最大数
         */
        public int getCityListHistorySize() {
            // 6 cities for index 5 and up, otherwise 5.
            return (isAfter(CASIO_EQB_500) ? 6 : 5);
        }

        /**
         * @return watchのbutton機能の初期値
         */
        public WatchInfo.ButtonFunction[] getDefaultWatchButtonFunctions() {
            // Returns one of two shared static arrays; see the notes on those fields.
            return isGshock() ? DEFAULT_GSHOCK_WATCH_BUTTON_FUNCTIONS
                    : DEFAULT_CASIO_WATCH_BUTTON_FUNCTIONS;
        }

        /**
         * @return Time-adjustmentの回数<br>
         */
        public int getTimeAdjustmentCount() {
            // 4 for index 7 and up, otherwise 1.
            return (isAfter(SHEEN_SHB_100) ? 4 : 1);
        }

        /**
         * @return AirDataの全ファイルを使用するか
         */
        public boolean isUseAirDataAllFile() {
            // True for index 10 and up.
            return isAfter(GPW_2000);
        }

        /**
         * @return 長期暦データを使用するか<br>
         */
        public boolean isUseCEPData() {
            return this == GPR_B1000;
        }

        /**
         * @return GPS機能を持つか<br>
         */
        public boolean hasFeaturesGps() {
            // Index group 10 or exactly GPR_B1000.
            return isEqualsModel(GPW_2000) || (this == GPR_B1000);
        }

        /**
         * @return blefirmを使用するか<br>
         */
        public boolean isUseBleFirmAirData() {
            // Index groups 19 and 20.
            return isEqualsModel(OCW_S5000) || isEqualsModel(EQB_1000);
        }

        /**
         * @return AirDataシーケンスで温度情報のチェックが必要ないか
         */
        public boolean isNoCheckTemperatureOnAirDataSequence() {
            return isEqualsModel(GBA_800);
        }

        /**
         * @return AirDataバージョンのDstIdをチェックしないか
         */
        public boolean isNoCheckAirDataVersionDstId() {
            return isEqualsModel(GBA_800);
        }

        /**
         * @return Googleへ送信するデータタイプ
         */
        public ConvoyDataReceiveServer.DataType getGoogleAnalyticsDataType() {
            // Index 9 and below gives VER_1, and 10 or 11 gives VER_2. After that, 13 and 17 give
            // VER_4, 15 and 16 give VER_5, 20 gives VER_6, and 12, 14, 18, 19 and 21 fall to
            // VER_3. For example, GPR_B1000 (14) gives VER_3.
            if (isBefore(CASIO_EQB_501)) {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_1;
            }

            if (isBefore(MODID_TEST_5501)) {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_2;
            }

            if (isEqualsModel(GBA_800) || isEqualsModel(GMC_B100)) {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_4;
            } else if (isEqualsModel(GMW_B5000) || isEqualsModel(GR_B100)) {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_5;
            } else if (isEqualsModel(EQB_1000)) {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_6;
            } else {
                return ConvoyDataReceiveServer.DataType.GOOGLE_ANALYTICS_VER_3;
            }
        }

        /**
         * @return バッテリーデータが有効か
         */
        public boolean isEnabledBatteryDataOnGoogleAnalytics(byte battery) {
            if (isEqualsModel(MRG_B1000)
                    || isEqualsModel(GWR_B1000)
                    || isEqualsModel(OCW_S5000)
                    || isEqualsModel(OCW_B1300)) {
                // The byte is read unsigned and must lie in 74..174 inclusive; (byte) 0x4A (74)
                // passes and (byte) 0xB0 (176) fails. Types outside the four listed groups always
                // pass.
                int err = (battery & 0xFF);
                return (74 <= err && err <= 174);
            }
            return true;
        }


        public String getDstIdModelNumForAirDataServer() {
            // Every listed group gets the same fixed code; any other type is logged and gets
            // "0000".
            if (isEqualsModel(GPW_2000)
                    || isEqualsModel(MRG_B1000)
                    || isEqualsModel(GBA_800)
                    || (this == GPR_B1000)
                    || isEqualsModel(GMW_B5000)
                    || isEqualsModel(GR_B100)
                    || isEqualsModel(GMC_B100)
                    || isEqualsModel(GWR_B1000)
                    || isEqualsModel(OCW_S5000)
                    || isEqualsModel(EQB_1000)
                    || isEqualsModel(OCW_B1300)) {

                return "5501";
            }
            Log.w(Log.Tag.OTHER, "getDstIdModelNumForAirDataServer() invalid model. this=" + this);
            return "0000";
        }

        public String getWatchSoftModelNumForAirDataServer() {
            // The order matters: GBD_800 shares index 13 with GBA_800, so the group branch
            // excludes it to let the next branch give it its own code. ECB_800, ECB_900 and
            // GST_B200 are likewise matched before the index 16 group branch, so only GR_B100
            // reaches that branch.
            if (isEqualsModel(GPW_2000)) {
                return "5501";
            } else if (isEqualsModel(MRG_B1000)) {
                return "5526";
            } else if (isEqualsModel(GBA_800) && (this != GBD_800)) {
                return "5554";
            } else if (this == GBD_800) {
                return "3464";
            } else if (this == GPR_B1000) {
                return "3452";
            } else if (isEqualsModel(GMW_B5000)) {
                return "3459";
            } else if (this == ECB_800) {
                return "5537";
            } else if ((this == ECB_900) || (this == GST_B200)) {
                return "5582";
            } else if (isEqualsModel(GR_B100)) {
                return "5536";
            } else if (isEqualsModel(GMC_B100)) {
                return "5594";
            } else if (isEqualsModel(GWR_B1000)) {
                return "5588";
            } else if (isEqualsModel(OCW_S5000)) {
                return "5603";
            } else if (isEqualsModel(EQB_1000)) {
                return "5604";
            } else if (isEqualsModel(OCW_B1300)) {
                return "5597";
            }
            Log.w(Log.Tag.OTHER, "getWatchSoftModelNumForAirDataServer()"
                    + " invalid model. this=" + this);
            return "0000";
        }

        public String getMapFileNameForAirDataServer() {
            // GPW_2000's group and GPR_B1000 share one value; any other type is logged and gets
            // "00".
            if (isEqualsModel(GPW_2000) || (this == GPR_B1000)) {
                return "2X";
            } else {
                Log.w(Log.Tag.OTHER, "getMapFileNameForAirDataServer() invalid model. this=" + this);
                return "00";
            }
        }

        public String getMapModelNumForAirDataServer() {
            // GPW_2000's group and GPR_B1000 each have their own code; others get "0000".
            if (isEqualsModel(GPW_2000)) {
                return "5501";
            } else if (this == GPR_B1000) {
                return "3452";
            } else {
                Log.w(Log.Tag.OTHER, "getMapModelNumForAirDataServer() invalid model. this=" + this);
                return "0000";
            }
        }


        public String getGpsLsiNameForAirDataServer() {
            // Same model selection as getMapFileNameForAirDataServer, with "0000a" as the
            // fallback.
            if (isEqualsModel(GPW_2000) || (this == GPR_B1000)) {
                return "5603f";
            } else {
                Log.w(Log.Tag.OTHER, "getGpsLsiNameForAirDataServer() invalid model. this=" + this);
                return "0000a";
            }
        }

        public String getSonyFirmFileNameForAirDataServer() {
            // GPW_2000's group gives "01", GPR_B1000 gives "02", and anything else gives "00".
            if (isEqualsModel(GPW_2000)) {
                return "01";
            } else if (this == GPR_B1000) {
                return "02";
            } else {
                Log.w(Log.Tag.OTHER, "getMapFileNameForAirDataServer() invalid model. this=" + this);
                return "00";
            }
        }

        public String getCasioFirmFileNameForAirDataServer() {
            // Same selection and values as getSonyFirmFileNameForAirDataServer.
            if (isEqualsModel(GPW_2000)) {
                return "01";
            } else if (this == GPR_B1000) {
                return "02";
            } else {
                Log.w(Log.Tag.OTHER, "getMapFileNameForAirDataServer() invalid model. this=" + this);
                return "00";
            }
        }

        public String getBleFirmFolderNameIdForAirDataServer() {
            // Index groups 19 and 20 share one folder id; others get "00-00".
            if (isEqualsModel(OCW_S5000) || isEqualsModel(EQB_1000)) {
                return "14585-01";
            } else {
                Log.w(Log.Tag.OTHER, "getBleFirmFolderNameIdForAirDataServer()"
                        + " invalid model. this=" + this);
                return "00-00";
            }
        }

        public String getBleFirmFileNameIdForAirDataServer() {
            // Same groups as getBleFirmFolderNameIdForAirDataServer, with "00" as the fallback.
            if (isEqualsModel(OCW_S5000) || isEqualsModel(EQB_1000)) {
                return "01";
            } else {
                Log.w(Log.Tag.OTHER, "getBleFirmFileNameIdForAirDataServer()"
                        + " invalid model. this=" + this);
                return "00";
            }
        }

        private boolean isGshock() {
            // Looks only at the first model string. "GST-B100" counts as G-SHOCK, while
            // "MRG-G2000" and "EQB-1000" do not.
            return mContainNames[0].startsWith("G");
        }

        /**
         * 文字列（型式名文字列)からDeviceTypeを取得します。<br>
         *
         * @param value 型式名文字列
         * @return DeviceType
         */
        public static DeviceType getDeviceTypeFromString(String value) {
            // Matches the enum constant name, for example "GBA_800" but not the model string
            // "GBA-800". A null value matches nothing and gives null.
            for (DeviceType deviceType : DeviceType.values()) {
                if (deviceType.toString().equals(value)) {
                    return deviceType;
                }
            }
            return null;
        }

        /**
         * Nameを元に、DeviceTypeを取得します。
         *
         * @param deviceName デバイス名
         * @return DeviceType
         */
        public static DeviceType getDeviceType(String deviceName) {
            // A null name gives null without searching.
            if (deviceName == null) {
                return null;
            }
            for (DeviceType name : DeviceType.values()) {
                for (String containName : name.mContainNames) {
                    // Substring match in declaration order, and the first hit wins, so "CASIO
                    // GW-B5600" gives GW_B5600. If one model string were contained in another, the
                    // type declared earlier would take it.
                    if (deviceName.contains(containName)) {
                        return name;
                    }
                }
            }
            return null;
        }
    }
}
