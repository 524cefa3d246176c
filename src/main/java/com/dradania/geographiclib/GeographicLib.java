package com.dradania.geographiclib;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * ジオイド高を求めるクラス.
 * <p>
 * The geoid grid is read from a file in the PGM format of GeographicLib's geoid data sets
 * (for example egm96-5.pgm or egm2008-1.pgm):
 * <pre>
 * P5
 * # Offset -108
 * # Scale 0.003
 * 4320 2161
 * 65535
 * &lt;width * height big-endian 16-bit samples&gt;
 * </pre>
 * Row 0 lies at latitude 90N and the last row at 90S; column 0 lies at longitude 0 and the columns
 * go east round the globe (width * resolution = 360 degrees, (height - 1) * resolution = 180
 * degrees). The geoid height of a sample is Offset + Scale * sample, in metres.
 */
public final class GeographicLib {

    /** PGM magic number (binary grey map). */
    private static final String PGM_MAGIC = "P5";
    /** Comment keyword of the offset of the samples. */
    private static final String KEY_OFFSET = "Offset";
    /** Comment keyword of the scale of the samples. */
    private static final String KEY_SCALE = "Scale";
    /** The largest sample value: the samples are 16-bit. */
    private static final int MAX_VALUE = 65535;

    private GeographicLib() {
    }

    /**
     * ジオイド高を取得する.
     * The height is interpolated bilinearly between the four grid points around the position.
     *
     * @param egmFile ジオイドデータファイル (PGM)
     * @param lat 緯度 (-90 to 90)
     * @param lon 経度 (any value; taken modulo 360)
     * @return ジオイド高 (m). NaN when the file can't be read, isn't a geoid grid or the position
     *         is out of range.
     */
    public static double getGeoidHeight(File egmFile, double lat, double lon) {
        if (egmFile == null || !(-90 <= lat && lat <= 90) || Double.isNaN(lon) || Double.isInfinite(lon)) {
            return Double.NaN;
        }
        try (RandomAccessFile file = new RandomAccessFile(egmFile, "r")) {
            final Header header = Header.read(file);
            if (header == null || header.mWidth < 2 || header.mHeight < 2
                    || file.length() < header.mDataOffset + 2L * header.mWidth * header.mHeight) {
                return Double.NaN;
            }
            // Grid coordinates: x east from longitude 0, y south from latitude 90.
            double x = (lon % 360 + 360) % 360 * header.mWidth / 360.0;
            double y = (90 - lat) * (header.mHeight - 1) / 180.0;
            int ix = (int) Math.floor(x);
            int iy = (int) Math.floor(y);
            if (ix >= header.mWidth) {
                ix = 0;
                x = 0;
            }
            // The south pole row has no row below it: interpolate in the row above it.
            if (iy >= header.mHeight - 1) {
                iy = header.mHeight - 2;
            }
            final double fx = x - ix;
            final double fy = y - iy;
            final int ix1 = (ix + 1) % header.mWidth;  // wraps round at 360 degrees
            final double v00 = header.sample(file, ix, iy);
            final double v10 = header.sample(file, ix1, iy);
            final double v01 = header.sample(file, ix, iy + 1);
            final double v11 = header.sample(file, ix1, iy + 1);
            final double v = (1 - fy) * ((1 - fx) * v00 + fx * v10) + fy * ((1 - fx) * v01 + fx * v11);
            return header.mOffset + header.mScale * v;
        } catch (IOException | NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** The PGM header of a geoid grid file. */
    private static final class Header {
        private double mOffset = Double.NaN;
        private double mScale = Double.NaN;
        private int mWidth;
        private int mHeight;
        private long mDataOffset;

        /**
         * Reads the header: magic, comments (with Offset and Scale), width, height and maximum
         * value, then one whitespace character before the samples.
         *
         * @return the header, or null when the file is not a 16-bit PGM with Offset and Scale
         */
        static Header read(RandomAccessFile aFile) throws IOException {
            final Header header = new Header();
            if (!PGM_MAGIC.equals(header.nextToken(aFile))) {
                return null;
            }
            header.mWidth = Integer.parseInt(header.nextToken(aFile));
            header.mHeight = Integer.parseInt(header.nextToken(aFile));
            final int maxValue = Integer.parseInt(header.nextToken(aFile));
            // nextToken() consumed the single whitespace character after the maximum value.
            header.mDataOffset = aFile.getFilePointer();
            if (maxValue != MAX_VALUE || Double.isNaN(header.mOffset) || Double.isNaN(header.mScale)) {
                return null;
            }
            return header;
        }

        /** Reads the next token, taking Offset and Scale from any comment lines on the way. */
        private String nextToken(RandomAccessFile aFile) throws IOException {
            final StringBuilder token = new StringBuilder();
            int c;
            while ((c = aFile.read()) >= 0) {
                if (c == '#') {
                    readComment(aFile);
                } else if (Character.isWhitespace(c)) {
                    if (token.length() > 0) {
                        break;
                    }
                } else {
                    token.append((char) c);
                }
            }
            return token.toString();
        }

        private void readComment(RandomAccessFile aFile) throws IOException {
            final String line = aFile.readLine();
            if (line == null) {
                return;
            }
            final String[] words = line.trim().split("\\s+");
            if (words.length >= 2) {
                if (KEY_OFFSET.equals(words[0])) {
                    mOffset = Double.parseDouble(words[1]);
                } else if (KEY_SCALE.equals(words[0])) {
                    mScale = Double.parseDouble(words[1]);
                }
            }
        }

        /** The raw sample at column x, row y. */
        double sample(RandomAccessFile aFile, int x, int y) throws IOException {
            aFile.seek(mDataOffset + 2L * ((long) y * mWidth + x));
            return aFile.readUnsignedShort();
        }
    }
}
