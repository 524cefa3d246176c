package com.dradania.casiostopwatchgraph;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * スプリットタイムグラフのレイアウトの基底クラス
 * <p>
 * Holds the data and the display settings that both layouts share, and hands the data and the
 * display type on to the graph view that the subclass supplies.
 */
public abstract class CasioStopwatchGraphLayoutBase extends RelativeLayout {

    // 表示するデータ（未設定の間は空）
    private CasioStopwatchGraphData mStopwatchData = new CasioStopwatchGraphData();
    // 比較の表示タイプ
    private CasioStopwatchGraphData.DisplayType mDisplayType = CasioStopwatchGraphData.DisplayType.OFF;
    // 時間の桁を増やして表示するか
    private boolean mIsLongDigitsEnabled = false;
    // ラップタイムに代えてスプリットタイムを表示するか
    private boolean mShowSplit = false;

    public CasioStopwatchGraphLayoutBase(Context context) {
        super(context);
    }

    public CasioStopwatchGraphLayoutBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CasioStopwatchGraphLayoutBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * グラフViewを取得
     *
     * @return グラフView
     */
    public abstract CasioStopwatchGraphView getStopwatchGraphView();

    /**
     * 表示するデータを設定
     *
     * @param stopwatchData データ
     */
    public void setStopwatchData(CasioStopwatchGraphData stopwatchData) {
        mStopwatchData = stopwatchData;
        getStopwatchGraphView().setStopwatchData(stopwatchData);
    }

    /**
     * 表示するデータを取得
     *
     * @return データ
     */
    public CasioStopwatchGraphData getStopwatchData() {
        return mStopwatchData;
    }

    /**
     * 比較の表示タイプを設定
     *
     * @param displayType 表示タイプ
     */
    public void setDisplayType(CasioStopwatchGraphData.DisplayType displayType) {
        mDisplayType = displayType;
        getStopwatchGraphView().setDisplayType(displayType);
    }

    /**
     * 比較の表示タイプを取得
     *
     * @return 表示タイプ
     */
    public CasioStopwatchGraphData.DisplayType getDisplayType() {
        return mDisplayType;
    }

    /**
     * 時間の桁を増やして表示するかを設定
     *
     * @param isLongDigitsEnabled 桁を増やすときtrue
     */
    public void setIsLongDigitsEnabled(boolean isLongDigitsEnabled) {
        mIsLongDigitsEnabled = isLongDigitsEnabled;
    }

    /**
     * 時間の桁を増やして表示するか
     *
     * @return 桁を増やすときtrue
     */
    public boolean isLongDigitsEnabled() {
        return mIsLongDigitsEnabled;
    }

    /**
     * スプリットタイムを表示するかを設定。グラフは常にラップタイムを表示する。
     *
     * @param showSplit スプリットタイムを表示するときtrue
     */
    public void setShowSplit(boolean showSplit) {
        mShowSplit = showSplit;
    }
}
