/*
 * Reads an 8-bit bottom-up BMP map from the app's assets and turns it into a MapData grid with one
 * byte code per pixel, adding paddingTop blank rows above and below the image. loadMapModelData
 * wraps the context in a DefaultMapModelLoader and calls its load. That method parses the BMP
 * header with readInt32, copies each pixel row through getMark into top-down order, and sets the
 * origin to the middle column and a Mercator-derived row. Any IOException ends the load with a
 * null result.
 */
package com.dradania.casiomap;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

class MapModelLoader {

    private static final String MAP_IMG_FILE = "tz_world_per25.bmp";

    private static final String TAG = "WorldMapView";

    private static final double DEG2RAD = Math.PI / 180.0;

    /**
     * Returns null when the asset cannot be opened or its header is too short, so callers must
     * check the result.
     */
    public static MapData loadMapModelData(Context ctx, int paddingTop) {
        DefaultMapModelLoader impl = new DefaultMapModelLoader(ctx);
        return impl.load(paddingTop);
    }

    private interface MapModelLoaderImpl {

        MapData load(int paddingTop);

    }

    private static class DefaultMapModelLoader implements MapModelLoaderImpl {

        private static final int NORTH_LIMIT_DEG = 75;
        private static final double NORTH_LIMIT_RAD = NORTH_LIMIT_DEG * DEG2RAD;

        private final Context mContext;

        public DefaultMapModelLoader(Context ctx) {
            mContext = ctx;
        }

        @Override
        public MapData load(int paddingTop) {

            // BMPファイルヘッダの情報
            int dataFilePos;        // データまでのオフセット
            int bmpWidth = 0;       // [px]
            int bmpHeight = 0;      // [px]

            InputStream is = null;
            try {
                // BMPファイルのデコード
                is = mContext.getAssets().open(MAP_IMG_FILE);
                // The BMP file header puts a 2-byte signature, a 4-byte file size and 4 reserved
                // bytes before the pixel-data offset, so skipping 10 bytes lands on that offset
                // field.
                is.skip(10);
                // データまでのオフセットを取得
                dataFilePos = readInt32(is);
                // Skips the 4-byte info-header size field, so width and height follow as the next
                // two little-endian 32-bit values.
                is.skip(4);
                // 画像の幅/高さをロード
                bmpWidth = readInt32(is);
                bmpHeight = readInt32(is);
                // 北限のY座標(メルカトル図法)
                int northLimitY = paddingTop + (int) (bmpWidth / (Math.PI * 2) * (Math.log(Math.tan(Math.PI / 4 + NORTH_LIMIT_RAD / 2))));

                // Skips the remaining 28 bytes of the 40-byte info header, which hold planes, bit
                // count, compression and the other fields.
                is.skip(28);
                // Skips from the end of the 14-byte file header and 40-byte info header to the
                // pixel data, passing over the colour table. For example, an offset of 1078 skips
                // 1024 bytes. A 40-byte info header is assumed.
                is.skip(dataFilePos - 14 - 40);

                Log.d(TAG, "load bitmap");
                Log.d(TAG, "  size: " + bmpWidth + " x " + bmpHeight);

                MapData newMapModel = new MapData(bmpWidth, bmpHeight + paddingTop * 2);
                // One byte per pixel per row, which matches 8-bit indexed pixel data.
                byte buf[] = new byte[bmpWidth];
                // BMPは1行分のデータを4バイト境界に繰り上げる
                int rowPadding = (4 - (bmpWidth % 4)) % 4;

                for (int y = 0; y < bmpHeight + paddingTop * 2; y++) {
                    // BMPの画像データは上下反転
                    int index = (bmpHeight + paddingTop * 2 - 1 - y) * bmpWidth;
                    // The first and last paddingTop iterations read nothing from the stream and
                    // write zero rows, which gives equal blank bands at the top and bottom of the
                    // grid.
                    if (y < paddingTop || y >= bmpHeight + paddingTop) {
                        Arrays.fill(newMapModel.mMap, index, index + bmpWidth, (byte) 0);
                        continue;
                    }
                    is.read(buf, 0, bmpWidth);
                    // Each stored row is padded to a multiple of 4 bytes, so rowPadding = (4 −
                    // width % 4) % 4. A width of 1023 skips 1 byte and a width of 1024 skips none.
                    is.skip(rowPadding);
                    for (int x = 0; x < bmpWidth; x++) {
                        newMapModel.mMap[index + x] = getMark(buf[x]);
                    }
                }

                newMapModel.mOriginX = bmpWidth / 2;
                // northLimitY is the Mercator distance from latitude 0 to NORTH_LIMIT_DEG, taking
                // bmpWidth as the full 2π circumference, plus paddingTop. For width 1024: tan(45°
                // + 37.5°) ≈ 7.596, ln ≈ 2.028, and 1024 / 2π × 2.028 ≈ 330.5, truncated to 330.
                newMapModel.mOriginY = northLimitY;

                return newMapModel;

            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "failed to load map file");
                return null;
            } finally {
                // Runs on both the success and failure paths. A failure to close is ignored, so it
                // cannot replace the result.
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    // nop
                }
            }
        }

        /**
         * Reads a little-endian 32-bit int, so bytes 0x36, 0x04, 0x00, 0x00 give 0x436 = 1078.
         * Throws IOException when fewer than 4 bytes are reported available, and load turns that
         * into a null result.
         */
        private static int readInt32(InputStream is) throws IOException {
            if (is.available() < 4) {
                throw new IOException("data not found");
            }
            byte[] buf = new byte[4];
            is.read(buf, 0, 4);
            return (buf[0] & 0xff) + ((buf[1] & 0xff) << 8)
                    + ((buf[2] & 0xff) << 16) + ((buf[3] & 0xff) << 24);
        }

        /**
         * Maps a fixed set of raw pixel byte values to nonzero codes, and any byte not listed, 0
         * included, yields 0. Java bytes are signed, so pixel values above 127 appear here as
         * negative cases.
         */
        private static byte getMark(byte oceanID) {

            switch (oceanID) {

            case -4:
                return 12;
            case -8:
                return 11;
            case -12:
                return 10;
            case -16:
                return 9;
            case -20:
                return 8;
            case -24:
                return 7;
            case -28:
                return 6;
            case -32:
                return 5;
            case -36:
                return 4;
            case -40:
                return 3;
            case -44:
                return 2;
            case -48:
                return 1;
            case 4:
                return 13;
            case 8:
                return 14;
            case 12:
                return 15;
            case 16:
                return 16;
            case 20:
                return 17;
            case 24:
                return 18;
            case 28:
                return 19;
            case 32:
                return 20;
            case 36:
                return 21;
            case 40:
                return 22;
            case 44:
                return 23;
            case 48:
                return 24;
            case 52:
                return 25;
            case 56:
                return 26;
            case 60:
                return 27;
            case -14:
                return 30;
            case -18:
                return 29;
            case -38:
                return 28;
            case 18:
                return 31;
            case 22:
                return 32;
            case 26:
                return 33;
            case 27:
                return 34;
            case 30:
                return 35;
            case 39:
                return 36;
            case 42:
                return 37;
            case 46:
                return 38;
            case 50:
                return 39;
            case 54:
                return 40;
            case 55:
                return 41;
            case 38:
                return 42;
            default:
                return 0;
            }
        }
    }
}
