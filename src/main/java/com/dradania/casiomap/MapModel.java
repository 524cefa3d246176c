/*
 * Turns the MapData grid into display data. It converts latitude and longitude to Mercator pixel
 * coordinates and back, resamples a window of the grid that wraps horizontally into a three-value
 * buffer, and finds the offset mark under a touch point. It also keeps mCities, an array of city
 * pins with precomputed pixel positions. The constructor builds that array through setCityList;
 * addCities and removeCities each rebuild a sorted list and replace it with a new array.
 * mSelectedTZ, set through setTimezone, picks which mark code getMap paints as focused; the
 * conversion and rendering methods read mMapData directly, so they need a non-null MapData.
 */
package com.dradania.casiomap;

import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Mercator図法の世界地図を画素単位で描画する情報を提供するクラス
 *
 * <h2>1. Mercator図法で表示される世界地図データを保持する</h2>
 * <li>Mercator図法の地上座標系および逆変換をサポート </li>
 *
 * <h2>2. 都市(観光地)、現在地の表示用のピンマークを配置する</h2>
 *
 */
public class MapModel {

    private static final String TAG = "WorldMapView";
    /** デバッグログ出力フラグ */
    private static final boolean PRINT_DEBUG_LOG = true;

    private static final double DEG2RAD = Math.PI / 180;

    // 選択された都市のタイムゾーン
    private int mSelectedTZ = MapData.MARK_TZ_N7;
    // 世界地図
    private final MapData mMapData;

    /**
     * 世界地図を構築する
     * @param mapData 世界地図データ
     * @param city 都市
     */
    public MapModel(MapData mapData, List<CityInfo> city) {
        // Must be assigned before setCityList, which converts each city's coordinates using this
        // map's size and origin.
        mMapData = mapData;
        setCityList(city);
        // setCityList leaves mCities in input order; this sort gives the order that addCities and
        // removeCities also restore after each change.
        Arrays.sort(mCities, CityLocation.LOCATION_BASED_COMPARATOR);
    }

    /*
     * 引数の都市・現在地情報を元に、原点からの座標は画素数で与えられるものとする
     */

    int addCities(List<CityInfo> city) {
        // An empty list leaves mCities untouched and returns 0.
        if (city.size() > 0) {
            ArrayList<CityLocation> newCandidates = new ArrayList<CityLocation>();
            for (int i = 0; i < mCities.length; i++) {
                newCandidates.add(CityLocation.createInstance(mCities[i]));
            }

            // Sorted by the coordinate comparator so that binarySearch below can find an entry
            // matching a new city.
            Collections.sort(newCandidates, CityLocation.CITY_COORD_BASED_COMPARATOR);
            for (int i = 0; i < city.size(); i++) {
                final CityInfo cityLoc = city.get(i);
                // Only numbers 1..8999 are added here, a narrower range than setCityList accepts;
                // rejected cities still count in the return value.
                if (cityLoc.getCityNo() > 0 && cityLoc.getCityNo() < 9000) {
                    CityLocation cityLocation = new CityLocation(cityLoc);
                    convertLocationToCoord(cityLoc, cityLocation.mCoord);

                    int index = Collections.binarySearch(newCandidates, cityLocation,
                            CityLocation.CITY_COORD_BASED_COMPARATOR);
                    // A match under the coordinate comparator is removed so the new entry takes
                    // its slot.
                    if (index >= 0) {
                        newCandidates.remove(index);
                    }

                    // On a miss, binarySearch returned -(insertion point) - 1, so -3 becomes slot
                    // 2 and the list stays sorted for the next city.
                    newCandidates.add(index >= 0 ? index : -(index + 1), cityLocation);
                    if (PRINT_DEBUG_LOG) {
                        Log.d(TAG, "[Worldtime MapModel] added city");
                        Log.d(TAG, "  name: " + cityLocation.mCity.getCityName());
                        Log.d(TAG, "  Loc: " + cityLocation.mCity.getLatLng().latitude + ", "
                                + cityLocation.mCity.getLatLng().longitude);
                        Log.d(TAG, "  Loc in model: " + cityLocation.mCoord.x + ", "
                                + cityLocation.mCoord.y);
                        Log.d(TAG, "  timezone: " + cityLocation.mCity.getTimeZone());
                        Log.d(TAG, "  timezoneStr: " + cityLocation.mCity.getTimeZoneString());
                        Log.d(TAG, "  profileNo: " + cityLocation.mCity.getCityNo());
                        Log.d(TAG, "  group: " + cityLocation.mCity.getGroup());
                    }
                }

            }

            Collections.sort(newCandidates, CityLocation.LOCATION_BASED_COMPARATOR);
            mCities = newCandidates.toArray(new CityLocation[newCandidates.size()]);

        }
        // Returns the size of the input list, not the number of entries added or replaced.
        return city.size();
    }

    /**
     * Returns how many entries left mCities, or 0 when nothing matched or the list is empty.
     */
    int removeCities(List<CityInfo> city) {
        int result = 0;
        if (city.size() > 0) {
            ArrayList<CityLocation> newCandidates = new ArrayList<CityLocation>();
            for (int i = 0; i < mCities.length; i++) {
                newCandidates.add(mCities[i]);
            }
            Collections.sort(newCandidates, CityLocation.CITY_COORD_BASED_COMPARATOR);
            for (int i = 0; i < city.size(); i++) {
                final CityInfo cityLoc = city.get(i);
                // Unlike addCities, no number filter is applied and no pixel position is computed;
                // matching relies on CITY_COORD_BASED_COMPARATOR alone.
                CityLocation cityLocation = new CityLocation(cityLoc);

                int index = Collections.binarySearch(newCandidates, cityLocation,
                        CityLocation.CITY_COORD_BASED_COMPARATOR);
                if (index >= 0) {
                    newCandidates.remove(index);
                    if (PRINT_DEBUG_LOG) {
                        Log.d(TAG, "[Worldtime MapModel] removed city");
                        Log.d(TAG, "  name: " + cityLocation.mCity.getCityName());
                        Log.d(TAG, "  Loc: " + cityLocation.mCity.getLatLng().latitude + ", "
                                + cityLocation.mCity.getLatLng().longitude);
                        Log.d(TAG, "  Loc in model: " + cityLocation.mCoord.x + ", "
                                + cityLocation.mCoord.y);
                        Log.d(TAG, "  timezone: " + cityLocation.mCity.getTimeZoneString());
                        Log.d(TAG, "  profileNo: " + cityLocation.mCity.getCityNo());
                        Log.d(TAG, "  group: " + cityLocation.mCity.getGroup());
                    }
                }

            }
            int numCityBefore = mCities.length;
            // mCities is rebuilt only when something was removed, so a call with no matches keeps
            // the same array instance.
            if (newCandidates.size() != mCities.length) {
                Collections.sort(newCandidates, CityLocation.LOCATION_BASED_COMPARATOR);
                mCities = newCandidates.toArray(new CityLocation[newCandidates.size()]);
                result = numCityBefore - mCities.length;
            }


        }
        return result;
    }

    /**
     * 地図サイズの幅を取得する。
     *
     * @return 地図サイズの幅
     */
    public int getWidth() {
        return mMapData != null ? mMapData.mWidth : 0;
    }

    /**
     * 地図サイズの高さを取得する。
     *
     * @return 地図サイズの高さ
     */
    public int getHeight() {
        return mMapData != null ? mMapData.mHeight : 0;
    }

    // 強調表示する表示タイムゾーンの設定
    public void setTimezone(int timezone) {
        // getMap compares this value against raw grid marks; a code that matches no cell leaves
        // nothing focused.
        mSelectedTZ = timezone;
    }

    // 表示タイムゾーンの取得
    public int getTimezone() {
        return mSelectedTZ;
    }

    /**
     * 地図上のX軸座標を原始位置からの変化量をもとにMercator図法座標系のX座標に変換する。
     * <li> 地図の端を超える場合は、端を超える分を反対側に合わせて補正した座標を返す </li>
     *
     * @param x 原始位置のX座標
     * @param dx 原始位置からの変化量
     * @return 変化後のX座標
     */
    public float getX(float x, float dx) {
        // Wraps horizontally: with width 1000, x = 990 and dx = 30 give 20, and x = 10 and dx =
        // -30 give 980; a negative sum gets one width added.
        float nx = x + dx;

        // 原点ずれ補正後に剰余計算(X軸にマイナス方向も含むため)
        float plainNx;
        if (nx < 0) {
            plainNx = nx + mMapData.mWidth;
        } else if (nx >= mMapData.mWidth) {
            plainNx = nx % mMapData.mWidth;
        } else {
            plainNx = nx;
        }

        return plainNx;
    }

     /**
     * 原始位置のY座標に変化量を加えたY座標を返す
     *
     * @param y 原始位置のY座標
     * @param dy 原始位置からの変化量
     * @param originY 原点から赤道までの距離(dot)
     *
     * @return 変化後のY座標
     */
    public float getY(float y, float dy, float originY) {
        // The result is y + dy, with no vertical wrap or clamp.
        float newY = y + dy;

        return newY;
    }

    /**
     * 指定領域の地図を生成する
     * @param left 左上のX座標
     * @param top 左上のY座標
     * @param left_end 切り出す領域の幅
     * @param top_end 切り出す領域の高さ
     * @param buf 画像データ（出力）
     * @param r 出力の幅
     * @param b 出力の高さ
     * @param locations 都市（訪問地）の位置情報（出力）
     * @param count マーク種別ごとの画素数（出力）
     */
    public void getMap(float left, float top, float left_end, float top_end, byte[] buf, float r, float b, Map<CityInfo, Point> locations, int[] count) {

        // The start column is clamped to 0..width; left_end is the source span in grid columns,
        // clamped the same way, so at most one full map width is shown.
        float left_start = Math.min(mMapData.mWidth, Math.max(0, left));
        left_end = Math.min(mMapData.mWidth, Math.max(0, left_end));

        // Source pixels per output pixel: 2000 grid columns into r = 500 gives dleft = 4.
        float dleft = (float)left_end / r;
        float dtop = (float)top_end / b;

        // Cells left unwritten by the early return below stay MARK_UNKNOWN; count needs at least
        // three slots, for sea, ground and focused.
        Arrays.fill(buf, MapData.MARK_UNKNOWN);
        Arrays.fill(count, 0);

        float xPos;
        float yPos;

        for (int row = 0; row < (int) b; row++) {
            yPos = top + row * dtop;
            int offset = (int) (row * r);
            for (int col = 0; col < (int) r; col++) {

                xPos = left_start + col * dleft;

                byte mark = MapData.MARK_SEA;
                // Samples the centre of each output cell's source span and wraps past the right
                // edge: with width 3600, xPos 3598 and dleft 4, the column is (3598 + 2) % 3600 =
                // 0.
                int srcXPos = ((int) xPos + (int) (dleft / 2)) % mMapData.mWidth;

                // Rows at or below the bottom of the map read as sea; rows above the top give a
                // negative pos, which the check below also leaves as sea.
                if ((int) yPos < mMapData.mHeight) {

                    int pos = (((int) yPos + (int) (dtop / 2)) * mMapData.mWidth) + srcXPos;

                    if (pos >= 0 && mMapData.mMap.length > pos)
                        mark = (byte) mMapData.mMap[pos];

                } else {
                    mark = MapData.MARK_SEA;
                }

                byte mark2 = MapData.MARK_UNKNOWN;
                // Collapses grid marks into three output values: the selected offset becomes
                // MARK_FOCUSED, sea stays sea, and any other mark becomes MARK_GROUND.
                if (mark == mSelectedTZ) {
                    mark2 = MapData.MARK_FOCUSED;
                } else if (mark == MapData.MARK_SEA) {
                    mark2 = MapData.MARK_SEA;
                } else {
                    mark2 = MapData.MARK_GROUND;
                }

                // Ends the whole call if the write would land exactly at buf.length, after logging
                // the position; the city placement below is then skipped.
                if (buf.length == offset + col) {
                    Log.w(TAG, "[Worldtime MapModel] illegal index: "
                            + col + "/" + r + " " + row + "/" + b);
                    return;
                }
                buf[offset + col] = mark2;

                // マーク種別ごとの画素数をカウント
                switch (mark2) {

                    // mark2 is always one of these three values, so the counts add up to the
                    // pixels written.
                    case MapData.MARK_SEA:
                        count[0]++;
                        break;
                    case MapData.MARK_GROUND:
                        count[1]++;
                        break;
                    case MapData.MARK_FOCUSED:
                        count[2]++;
                        break;
                }
            }
        }

        if (locations != null) {
            locations.clear();
            // Right edge of the window after wrapping; when it is below left_start, the window
            // crosses the map seam.
            float right = (left_start + left_end) % mMapData.mWidth;
            for (int i = 0; i < mCities.length; i++) {
                CityLocation loc = mCities[i];
                // A window as wide as the map contains every column, so the x test passes for any
                // city.
                boolean result = left_end >= mMapData.mWidth;
                float cityPos_x = loc.mCoord.x;
                // 表示の都市が地図プレビューの範囲に存在するかのチェックと範囲内での位置サーチ。
                if (left_start <= right) {
                    if ((left_start <= cityPos_x) && (cityPos_x <= right)) {
                        result = true;
                    }
                } else {
                    // Seam case: with width 1000, left_start 900 and left_end 300, right is 200,
                    // so x in 900..1000 or 0..200 counts as inside.
                    if ((left_start <= cityPos_x) && (cityPos_x <= mMapData.mWidth)) {
                        result = true;
                    } else if ((0 <= cityPos_x) && (cityPos_x <= right)) {
                        result = true;
                    }
                }

                if (result) {
                    float cityPos_y = loc.mCoord.y;
                    // y is not wrapped; a city must lie within source rows top..top + top_end.
                    if (top <= cityPos_y && cityPos_y <= top + top_end) {
                        Point p = new Point();
                        // フリック／ドラッグ中に都市Noマークを表示するための補正。
                        float xx = loc.mCoord.x;
                        xx -= left_start;
                        // A city past the seam sits left of left_start in grid terms, and adding
                        // one width puts it to the right: x 50 with left_start 900 becomes 150
                        // before division by dleft.
                        if (xx < 0) {
                            xx += mMapData.mWidth;
                        }
                        p.x = (int) (xx / dleft);

                        p.y = (int) ((loc.mCoord.y - top) / dtop);

                        // Keyed by CityInfo, whose equals ignores the tag and matches coordinates
                        // at truncated precision, so two equal entries share one key and the last
                        // point placed wins.
                        locations.put(loc.mCity, p);
                    }
                }
            }
        }
    }

    /**
     * 都市（世界都市）を検索する。
     *
     * @param key_city_No チェック対象の都市（世界都市） No
     * @param key_city_Name チェック対象の都市（世界都市）名
     * @param key_timezone_byte チェック対象のタイムゾーン
     * @return 検索結果一致した場合検索条件のWTCity、一致しない場合はnull
     */
    public CityInfo getCity(int key_city_No, String key_city_Name, int key_timezone_byte) {
        // Passes the current pin array to CityUtils.findSameNameWTCity and returns its result
        // unchanged.
        CityInfo result = CityUtils.findSameNameWTCity(mCities, key_city_No, key_city_Name, key_timezone_byte);
        return result;
    }

    public CityInfo getCity(double latitude, double longitude) {
        CityInfo result = null;
        CityInfo.LatLng latLng = new CityInfo.LatLng(latitude, longitude);

        // Linear scan in mCities order; returns the first city whose coordinates match at
        // CityInfo.compareCoordinates precision, or null if none match.
        for (CityLocation c : mCities) {
            if (CityInfo.compareCoordinates(c.mCity.getLatLng(), latLng) == 0) {
                result = c.mCity;
                break;
            }
        }

        return result;
    }

    /**
     * 保持している都市情報の一覧を返す。
     *
     * @return 保持している都市情報の一覧
     */
    public CityInfo[] getCities() {
        // The array is new, but its elements are the same CityInfo objects the pins hold.
        CityInfo[] result = new CityInfo[mCities.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = mCities[i].mCity;
        }
        return result;
    }

    // 選択した指の座標より地図のタイムゾーンを求める（クリッピングは縦のみ実行）
    public byte getTimezone(float pos_x, float pos_top_y, float pos_bottom_y) {
        byte mark = MapData.MARK_UNKNOWN;
        // pos_x is used as given, so it must already be a column in 0..width-1.
        if (pos_top_y < 0) {
            pos_top_y = 0;
        }
        if (pos_bottom_y >= mMapData.mHeight) {
            pos_bottom_y = mMapData.mHeight - 1;
        }
        if (pos_top_y > pos_bottom_y) {
            pos_top_y = pos_bottom_y;
        }
        // Searches outward from the middle row, below then above: top 100 and bottom 110 give num
        // 5 and pos_y 105, so rows 105, 105, 106, 104, 107, 103, 108, 102, 109 and 101 are
        // checked.
        int num = (int) ((pos_bottom_y - pos_top_y) / 2);
        int pos_y = (int) ((pos_bottom_y + pos_top_y) / 2);
        for (int i = 0; i < num; i++) {
            mark = mMapData.mMap[(pos_y + i) * mMapData.mWidth + (int) pos_x];
            if (mark != MapData.MARK_SEA) {
                return mark;
            }
            mark = mMapData.mMap[(pos_y - i) * mMapData.mWidth + (int) pos_x];
            if (mark != MapData.MARK_SEA) {
                return mark;
            }
        }
        // A span under 2 rows runs no iteration and returns MARK_UNKNOWN here; a span that is all
        // sea falls through and also returns MARK_UNKNOWN.
        if (mark != MapData.MARK_SEA) {
            return mark;
        }
        return MapData.MARK_UNKNOWN;
    }

    /**
     * 緯度・経度値から世界地図の画素座標に変換する
     *
     * @param latitude 緯度
     * @param longitude 経度
     * @param point 都市の地図の座標
     */
    public void convertLocationToCoord(double latitude, double longitude, PointF point) {
        // X軸座標系の変換
        int coord_x = mMapData.mOriginX + (int)(mMapData.mWidth / 360.0F * longitude);
        // 経度が地図の端を超えている場合の処理
        if (coord_x >= mMapData.mWidth) {
            // Longitude is scaled at width/360 pixels per degree, truncated, and shifted by
            // mOriginX: with width 3600 and mOriginX 1800, 139.69 gives 1396 + 1800 = 3196 and
            // -170 gives 100. Sums past either edge are wrapped here.
            coord_x = coord_x % mMapData.mWidth;
        } else if (coord_x < 0) {
            coord_x = coord_x + mMapData.mWidth;
        }
        // Y軸座標系のゆがみ補正
        double y = latitude / 2 + 45;

        // Mercator y is ln(tan(45° + lat/2)); the degrees are halved and shifted above, then
        // turned into radians here.
        y = y * DEG2RAD;

        // At a latitude of 90 or more the angle would reach or pass tan's pole, so it is capped at
        // π/2.
        if (y >= Math.PI / 2) {
            y = Math.PI / 2;
        }
        // Uses the same pixels per radian as the x axis, so the projection keeps its proportions.
        // With width 3600, coeff is about 573; latitude 0 gives ln(1) = 0 and lands on mOriginY,
        // while latitude 45 lands about 505 pixels above it, since north is smaller y.
        double coeff = (double)mMapData.mWidth / (Math.PI * 2);
        int calc_y = mMapData.mOriginY - (int)(coeff * Math.log(Math.tan(y)));

        point.set(coord_x, calc_y);
    }

    private void convertLocationToCoord(CityInfo c, PointF point) {
        convertLocationToCoord(c.getLatLng().latitude, c.getLatLng().longitude, point);
    }
    /**
     * 世界地図の画素座標から該当の緯度・経度値に変換する
     *
     * @param coord_x X画面座標
     * @param coord_y Y画面座標
     * @return 緯度経度を示す座標指定クラス
     */
    CityInfo.LatLng convertCoordToLocation(float coord_x, float coord_y) {
        double latitude = 0;
        double longitude = 0;

        // Points outside the grid return (0, 0) after an info log, not an error.
        if (coord_x < 0 || coord_x >= mMapData.mWidth
            || coord_y < 0 || coord_y >= mMapData.mHeight) {
            Log.i(TAG, "convertCoordToLocation: illegal argument(x=" + coord_x + ", y=" + coord_y + ")");
            return new CityInfo.LatLng(latitude, longitude);
        }

        // Y軸座標系の変換
        latitude = mMapData.mOriginY - coord_y;
        double radian = (double)mMapData.mWidth / (Math.PI * 2);
        double temp = latitude / radian;
        // Inverts the forward formula: t = (mOriginY - y) / (width / 2π), and latitude is
        // 2·atan(e^t) in degrees minus 90, written as atan(e^t)·360/π - 90.
        latitude = Math.atan(Math.exp(temp)) * 360.0 / Math.PI - 90.0;

        // X軸座標系の変換
        longitude = coord_x / mMapData.mWidth - 0.5;
        // Longitude is measured from the horizontal centre of the grid, not from mOriginX: with
        // width 3600, x 2700 gives (0.75 - 0.5) · 360 = 90.
        longitude = 2 * longitude * 180;

        return new CityInfo.LatLng(latitude, longitude);
    }

    /**
     * 地図上の一覧表示都市を設定する。
     *
     * @param city 都市リスト
     */
    private void setCityList(List<CityInfo> city) {

        List<CityLocation> candidates = new ArrayList<CityLocation>();
        for (CityInfo c : city) {
            // Number 0 and numbers above 9999 are skipped; negative numbers are kept.
            if (c.getCityNo() != 0) {
                if (c.getCityNo() > 9999) {
                    continue;
                }
                CityLocation cityLocation = new CityLocation(c);
                convertLocationToCoord(c, cityLocation.mCoord);

                candidates.add(cityLocation);
                if (PRINT_DEBUG_LOG) {
                    Log.d(TAG, "[Worldtime MapModel] added city");
                    Log.d(TAG, "  name: " + cityLocation.mCity.getCityName());
                    Log.d(TAG, "  Loc: " + cityLocation.mCity.getLatLng().latitude + ", "
                            + cityLocation.mCity.getLatLng().longitude);
                    Log.d(TAG, "  Loc in model: " + cityLocation.mCoord.x + ", "
                            + cityLocation.mCoord.y);
                    Log.d(TAG, "  timezone: " + cityLocation.mCity.getTimeZone());
                    Log.d(TAG, "  timezoneStr: " + cityLocation.mCity.getTimeZoneString());
                    Log.d(TAG, "  profileNo: " + cityLocation.mCity.getCityNo());
                    Log.d(TAG, "  group: " + cityLocation.mCity.getGroup());
                }
            }
        }

        // Replaces the pin array in input order; the constructor sorts it afterwards.
        mCities = candidates.toArray(new CityLocation[candidates.size()]);
    }

    /** 都市（観光地）の世界地図上マーク（座標込み） */
    private CityLocation[] mCities;
}
