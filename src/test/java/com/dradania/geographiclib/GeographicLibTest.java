/*
 * Builds small binary greyscale grid files in a temporary folder and checks
 * GeographicLib.getGeoidHeight against them: exact heights on grid points, interpolation between
 * points, wrap-around across longitude 0, samples read as unsigned 16-bit values, and NaN when no
 * height can be given. writeGrid writes a text header carrying the offset and scale, then the
 * samples as 16-bit values row by row. Each test then queries only through the public static
 * method.
 */
package com.dradania.geographiclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeographicLibTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * A 90-degree grid: 4 columns (lon 0, 90, 180, 270) by 3 rows (lat 90, 0, -90); height of a
     * sample = -10 + 0.5 * sample.
     */
    private File writeGrid(String aMagic, int[][] aSamples) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The size line is columns then rows, taken from the first row's length, so GRID gives "4
        // 3"; 65535 is the largest sample value.
        bytes.write((aMagic + "\n# Description test grid\n# Offset -10\n# Scale 0.5\n"
                + aSamples[0].length + " " + aSamples.length + "\n65535\n").getBytes(StandardCharsets.US_ASCII));
        // DataOutputStream writes each short high byte first and keeps only its low 16 bits, so
        // 50000 is stored as 0xC350.
        DataOutputStream data = new DataOutputStream(bytes);
        for (int[] row : aSamples) {
            for (int sample : row) {
                data.writeShort(sample);
            }
        }
        File file = mFolder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes.toByteArray());
        }
        return file;
    }

    /**
     * Rows run from lat 90 down to -90 and columns from lon 0 to 270.
     */
    private static final int[][] GRID = {
            {20, 20, 20, 20},
            {40, 60, 50000, 100},
            {0, 0, 0, 0},
    };

    @Test
    public void interpolatesBetweenGridPointsAndAcrossLongitudeZero() throws IOException {
        File file = writeGrid("P5", GRID);
        // on grid points: -10 + 0.5 * sample
        assertEquals(10.0, GeographicLib.getGeoidHeight(file, 0, 0), 1e-9);
        // Lat 0, lon 180 is row 1, column 2: -10 + 0.5 * 50000 = 24990.
        assertEquals(24990.0, GeographicLib.getGeoidHeight(file, 0, 180), 1e-9);
        // The lat -90 row is all zeros, so every longitude there gives -10.
        assertEquals(-10.0, GeographicLib.getGeoidHeight(file, -90, 45), 1e-9);
        // lat 45, lon 45: mean of samples 20, 20, 40, 60 = 35 -> 7.5
        assertEquals(7.5, GeographicLib.getGeoidHeight(file, 45, 45), 1e-9);
        // lon 315 (= -45) lies between column 270 (100) and column 0 (40): 70 -> 25
        assertEquals(25.0, GeographicLib.getGeoidHeight(file, 0, -45), 1e-9);
        // 315 and -45 name the same longitude, so both calls must agree.
        assertEquals(25.0, GeographicLib.getGeoidHeight(file, 0, 315), 1e-9);
        // a sample above 32767 is unsigned
        assertEquals(0.5 * (-10 + 0.5 * 60) + 0.5 * (-10 + 0.5 * 50000),
                GeographicLib.getGeoidHeight(file, 0, 135), 1e-9);
    }

    @Test
    public void isNaNWhenItCannotTell() throws IOException {
        assertTrue(Double.isNaN(GeographicLib.getGeoidHeight(new File(mFolder.getRoot(), "missing.pgm"), 0, 0)));
        // Same samples as above, but with the header P2 in place of P5.
        assertTrue(Double.isNaN(GeographicLib.getGeoidHeight(writeGrid("P2", GRID), 0, 0)));
        // Latitude 91 lies beyond the grid's range of 90 to -90.
        assertTrue(Double.isNaN(GeographicLib.getGeoidHeight(writeGrid("P5", GRID), 91, 0)));
    }
}
