/*
 * Holds cumulative split times in milliseconds, a target time and one distance, and derives
 * per-lap figures from them. Lap times are differences of consecutive splits, so splits are
 * expected to be added in increasing order. The fastest lap, speed and highlight checks all build
 * on getLapTime.
 */
package com.dradania.casiostopwatchgraph;

import java.util.ArrayList;
import java.util.List;

/**
 * グラフに表示するデータ
 *
 */
public class CasioStopwatchGraphData {

    // 表示タイプ
    public static enum DisplayType {
        OFF,
        TARGET_TIME, // 目標タイムと比較
        FASTEST_LAP, // ベストラップと比較
    }

    /**
     * Index 0 is the first split, and positions outside the list throw from ArrayList.
     */
    private final List<Long> mSplitTimeList = new ArrayList<>();
    private long mTargetTime = 0; // 目標タイム(msec)
    private long mDistance = 0; // 距離(m)

    /**
     * スプリットタイムを追加します。
     *
     * @param splitTime
     */
    public void addSplitTime(long splitTime) {
        mSplitTimeList.add(splitTime);
    }

    /**
     * 目標タイムを設定
     *
     * @param TargetTime 目標タイム(msec)
     */
    public void setTargetTime(long TargetTime) {
        mTargetTime = TargetTime;
    }

    /**
     * 目標タイムを取得
     *
     * @return 目標タイム(msec)
     */
    public long getTargetTime() {
        return mTargetTime;
    }

    /**
     * 距離を設定
     *
     * @param Distance 距離(m)
     */
    public void setDistance(long Distance) {
        mDistance = Distance;
    }

    /**
     * スプリットタイムの数を取得します。
     *
     * @return スプリットタイムの数
     */
    public int getLapSize() {
        return mSplitTimeList.size();
    }

    /**
     * スプリットタイムを取得します。
     *
     * @param position スプリットタイムのインデックス(0～)
     * @return スプリットタイム(msec)
     */
    public long getSplitTime(final int position) {
        return mSplitTimeList.get(position);
    }

    /**
     * ラップタイムを取得します。
     *
     * @param position スプリットタイムのインデックス(0～)
     * @return ラップタイム(msec)
     */
    public long getLapTime(final int position) {
        // Lap 0 is the first split itself, and later laps subtract the previous split. For
        // example, splits 60000 and 125000 give lap 1 = 65000.
        return position == 0 ? mSplitTimeList.get(position) : mSplitTimeList.get(position)
                - mSplitTimeList.get(position - 1);
    }

    /**
     * ベストラップタイムを取得します。
     *
     * @return ベストラップタイム(msec)
     */
    public long getFastestLapTime() {

        int lapSize = getLapSize();
        // With no splits this returns 0 rather than Long.MAX_VALUE.
        if (lapSize == 0) {
            return 0;
        }

        long fastestLapTime = Long.MAX_VALUE;
        for (int n = 0; n < lapSize; n++) {
            long lapTime = getLapTime(n);
            if (lapTime < fastestLapTime) {
                fastestLapTime = lapTime;
            }
        }
        return fastestLapTime;
    }

    /**
     * ペース(km/hour)を取得
     *
     * @return ペース
     */
    public int getKilloParHour(int index) {
        // Returns -1 when no positive distance is set.
        if (mDistance <= 0) {
            return -1;
        }
        long lapTime = getLapTime(index);
        // Metres per millisecond equals kilometres per second, so multiplying by 3600 gives km/h,
        // truncated. For example, 1000 m in 240000 ms gives 3600000 / 240000 = 15. The same
        // distance is used for every lap, and a zero lap time makes the long division throw
        // ArithmeticException.
        return (int) (mDistance * 60 * 60 / lapTime);
    }

    /**
     * 枠を矩形表示するか
     *
     * @param index
     * @param displayType
     * @return
     */
    public boolean isHighlight(int index, DisplayType displayType) {
        // A lap is flagged only when it is strictly slower than the target, so equal times are not
        // flagged.
        if (displayType == DisplayType.TARGET_TIME) {
            // 目標タイムより遅い
            return getTargetTime() < getLapTime(index);

        } else if (displayType == DisplayType.FASTEST_LAP) {
            // FASTEST_LAP compares each lap with the one just before it, so the first lap is never
            // flagged. OFF and null fall through to false.
            if (index == 0) {
                return false;
            }
            // 直前よりも遅い
            return getLapTime(index - 1) < getLapTime(index);
        }
        return false;
    }
}
