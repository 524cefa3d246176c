package com.dradania.casiolib.application;

import android.content.Context;
import android.util.SparseIntArray;

import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.IOException;

/**
 * Radio IDs by time zone, for a city the watch knows only by its time zone: the time signal the
 * watch receives there, which also switches its summer time automatically (AutoRep).<br>
 * Read from the asset named by the config's "dst_auto_rep_enable_file". Each line is
 * "time zone in minutes,radio ID", e.g. "540,1".
 */
public final class DstAutoRepEnable {

    /** Radio ID of a time zone the file does not list. */
    private static final int RADIO_ID_NONE = 0;

    private static final int INDEX_TIME_ZONE = 0;
    private static final int INDEX_RADIO_ID = 1;

    /** Time zone (minutes) to radio ID. */
    private final SparseIntArray mRadioIds;

    private DstAutoRepEnable(SparseIntArray aRadioIds) {
        mRadioIds = aRadioIds;
    }

    /**
     * Reads the file named by the config. Without a file (none named, or unreadable) every time
     * zone gets {@link #RADIO_ID_NONE}.
     *
     * @param aContext the context
     * @return the table
     */
    public static DstAutoRepEnable load(Context aContext) {
        final SparseIntArray radioIds = new SparseIntArray();
        final String fileName = CasioLib.getInstance().getConfig().mDstAutoRepEnableFilePath;
        if (fileName == null) {
            Log.d(Log.Tag.OTHER, "DstAutoRepEnable no file.");
            return new DstAutoRepEnable(radioIds);
        }

        FileReader reader = null;
        try {
            reader = FileReader.createFromAssets(aContext, fileName);
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                final String[] values = line.split(",");
                radioIds.put(Integer.parseInt(values[INDEX_TIME_ZONE].trim()),
                        Integer.parseInt(values[INDEX_RADIO_ID].trim()));
            }
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        Log.d(Log.Tag.OTHER, "DstAutoRepEnable loaded " + radioIds.size() + " time zones from " + fileName);
        return new DstAutoRepEnable(radioIds);
    }

    /**
     * @param aTimeZone the time zone in minutes from UTC, without summer time
     * @return the radio ID for the time zone; {@link #RADIO_ID_NONE} when the file does not list it
     */
    public int getRadioId(int aTimeZone) {
        return mRadioIds.get(aTimeZone, RADIO_ID_NONE);
    }
}
