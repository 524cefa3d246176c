package com.dradania.casiostopwatchgraph;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;

import java.util.Arrays;

/**
 * ラップタイムのグラフ
 * <p>
 * Each lap is a point, one lap interval apart from left to right, at the height of its lap time,
 * and the points are joined by a line. The vertical scale has SCALE_COUNT lines spread evenly
 * over the height, the middle one at a round time near the middle of the laps (and of the target
 * time when it is compared). Scale lines below zero are not used and are reported as -1.
 * <p>
 * When the laps are wider than the view the graph scrolls sideways, by touch or by setScroll,
 * unless "show all" squeezes the interval so that every lap fits.
 */
public class CasioStopwatchGraphView extends View {

    /**
     * グラフの状態の通知
     */
    public interface ICasioStopwatchGraphViewListener {
        /**
         * スクロール位置が変わった
         *
         * @param per        スクロール位置(0.0～1.0)
         * @param scrolling  タッチでスクロール中のときtrue（指を離したときfalse）
         * @param scrollList タッチによるスクロールのとき、一覧も合わせてスクロールするためtrue
         */
        void onScroll(float per, boolean scrolling, boolean scrollList);

        /**
         * 目盛りやスクロールの可否が変わった
         */
        void onUpdateGraph();
    }

    /** 縦軸の目盛りの数 */
    public static final int SCALE_COUNT = 7;
    /** 使わない目盛り */
    private static final long SCALE_UNUSED = -1;
    /** Scale steps (msec) are the first of these at or above the needed step, or whole hours. */
    private static final long[] SCALE_STEPS = {
            100, 200, 500, 1000, 2000, 5000, 10000, 15000, 30000,
            60000, 120000, 300000, 600000, 900000, 1800000, 3600000};
    private static final long HOUR = 3600000;
    /** Time (msec) a lap point takes to grow to full size once the line has reached it. */
    private static final long LAP_POINT_ANIM_TIME = 200;
    /** The lap point has not yet been reached since resetLapPointAnimation. */
    private static final long LAP_POINT_NOT_SHOWN = -1;

    private CasioStopwatchGraphData mData = new CasioStopwatchGraphData();
    private CasioStopwatchGraphData.DisplayType mDisplayType = CasioStopwatchGraphData.DisplayType.OFF;
    private ICasioStopwatchGraphViewListener mListener = null;

    // 縦軸
    private long mVerticalScaleMinTime = 1000;
    private long[] mScaleTimes = new long[SCALE_COUNT];
    private long mScaleMiddleTime = 0;
    private long mScaleStep = 1;

    // 横軸
    private boolean mShowAll = false;
    private float mScroll = 0; // 0.0～1.0
    private float mTouchBeforeX = 0;

    // 選択中のラップ（1～、0は選択なし）
    private int mSelectLap = 0;

    // アニメーション
    private float mGraphDisplayRate = 1f;
    private float mFastestFlagAlpha = 1f;
    private float mFastestFlagTranslateY = 0f;
    private long[] mLapPointShownTimes = new long[0];

    // 描画
    private final float mLapInterval;
    private final float mPaddingHorizontal;
    private final float mPointRadius;
    private final float mFlagHeight;
    private final Paint mScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTargetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFlagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mFlagPath = new Path();
    private final int mPointColor;
    private final int mPointHighlightColor;
    private final int mPointSelectedColor;
    private final int mFlagColor;

    public CasioStopwatchGraphView(Context context) {
        this(context, null);
    }

    public CasioStopwatchGraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CasioStopwatchGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Resources res = getResources();
        mLapInterval = res.getDimension(R.dimen.sw_graph_lap_interval);
        mPaddingHorizontal = res.getDimension(R.dimen.sw_graph_padding_horizontal);
        mPointRadius = res.getDimension(R.dimen.sw_graph_point_radius);
        mFlagHeight = res.getDimension(R.dimen.sw_graph_fastest_flag_height);

        mScalePaint.setStrokeWidth(res.getDimension(R.dimen.sw_graph_scale_line_width));
        mScalePaint.setColor(ContextCompat.getColor(context, R.color.sw_graph_scale_line));
        mTargetPaint.setStrokeWidth(res.getDimension(R.dimen.sw_graph_line_width));
        mTargetPaint.setColor(ContextCompat.getColor(context, R.color.sw_graph_target_line));
        mLinePaint.setStrokeWidth(res.getDimension(R.dimen.sw_graph_line_width));
        mLinePaint.setColor(ContextCompat.getColor(context, R.color.sw_graph_line));
        mSelectPaint.setStrokeWidth(res.getDimension(R.dimen.sw_graph_line_width));
        mSelectPaint.setColor(ContextCompat.getColor(context, R.color.sw_graph_point_selected));
        mPointPaint.setStyle(Paint.Style.FILL);
        mFlagPaint.setStyle(Paint.Style.FILL);
        mPointColor = ContextCompat.getColor(context, R.color.sw_graph_point);
        mPointHighlightColor = ContextCompat.getColor(context, R.color.sw_graph_point_highlight);
        mPointSelectedColor = ContextCompat.getColor(context, R.color.sw_graph_point_selected);
        mFlagColor = ContextCompat.getColor(context, R.color.sw_graph_fastest_flag);

        updateScale();
    }

    public void setStopwatchGraphViewListener(ICasioStopwatchGraphViewListener listener) {
        mListener = listener;
    }

    /**
     * 表示するデータを設定。選択は解除する。
     *
     * @param data データ
     */
    public void setStopwatchData(CasioStopwatchGraphData data) {
        mData = data;
        mSelectLap = 0;
        // New points are shown at full size; resetLapPointAnimation makes them grow again.
        mLapPointShownTimes = new long[data.getLapSize()];
        updateGraph();
    }

    /**
     * 比較の表示タイプを設定
     *
     * @param displayType 表示タイプ
     */
    public void setDisplayType(CasioStopwatchGraphData.DisplayType displayType) {
        mDisplayType = displayType;
        updateGraph();
    }

    /**
     * 縦軸の目盛りの間隔の最小値を設定
     *
     * @param time 最小値(msec)
     */
    public void setVerticalScaleMinTime(long time) {
        mVerticalScaleMinTime = time;
        updateGraph();
    }

    /**
     * 目盛りの時間を上から順に取得
     *
     * @return SCALE_COUNT個の時間(msec)、使わない目盛りは負
     */
    public long[] getScaleTimes() {
        return Arrays.copyOf(mScaleTimes, mScaleTimes.length);
    }

    /**
     * 全ラップを表示するか設定
     *
     * @param showAll 全ラップを幅に収めるときtrue
     */
    public void setShowAll(boolean showAll) {
        mShowAll = showAll;
        updateGraph();
    }

    public boolean isShowAll() {
        return mShowAll;
    }

    /**
     * @return 横にスクロールできるときtrue
     */
    public boolean isEnableScroll() {
        return getMaxScrollPx() > 0;
    }

    /**
     * スクロール位置を設定（一覧のスクロールに合わせる）
     * <p>
     * The listener is not told: only scrolls by touch on the graph are reported, so a scroll that
     * the list drives does not come back to it.
     *
     * @param per スクロール位置(0.0～1.0)
     */
    public void setScroll(float per) {
        mScroll = Math.max(0f, Math.min(1f, per));
        invalidate();
    }

    /**
     * ラップを選択
     *
     * @param lap ラップ番号(1～)、0で選択なし
     */
    public void setSelectLap(int lap) {
        mSelectLap = lap;
        invalidate();
    }

    /**
     * グラフの表示割合(0.0～1.0)。左から順にこの割合までのラップを表示する。
     */
    public void setGraphDisplayRate(float rate) {
        mGraphDisplayRate = rate;
        invalidate();
    }

    /**
     * 最速ラップのフラグの透明度(0.0～1.0)
     */
    public void setFastestFlagAlpha(float alpha) {
        mFastestFlagAlpha = alpha;
        invalidate();
    }

    /**
     * 最速ラップのフラグの縦方向のずれ(px)
     */
    public void setFastestFlagTranslateY(float translateY) {
        mFastestFlagTranslateY = translateY;
        invalidate();
    }

    /**
     * ラップの点を、線が届いたときに大きくなるように戻す
     */
    public void resetLapPointAnimation() {
        Arrays.fill(mLapPointShownTimes, LAP_POINT_NOT_SHOWN);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Whether the laps fit depends on the width.
        notifyUpdateGraph();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        notifyUpdateGraph();
    }

    private void updateGraph() {
        updateScale();
        invalidate();
        // Listeners use the view's handler, so they hear of changes only while it is attached;
        // onAttachedToWindow tells them of the rest.
        if (isAttachedToWindow()) {
            notifyUpdateGraph();
        }
    }

    private void notifyUpdateGraph() {
        if (mListener != null) {
            mListener.onUpdateGraph();
        }
    }

    /**
     * 縦軸の目盛りを計算
     */
    private void updateScale() {
        int lapSize = mData.getLapSize();
        if (lapSize == 0) {
            Arrays.fill(mScaleTimes, SCALE_UNUSED);
            mScaleMiddleTime = 0;
            mScaleStep = 1;
            return;
        }
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (int n = 0; n < lapSize; n++) {
            long lapTime = mData.getLapTime(n);
            min = Math.min(min, lapTime);
            max = Math.max(max, lapTime);
        }
        if (mDisplayType == CasioStopwatchGraphData.DisplayType.TARGET_TIME) {
            min = Math.min(min, mData.getTargetTime());
            max = Math.max(max, mData.getTargetTime());
        }
        // Rounding the middle to a step moves it by up to half a step, so the lines either side
        // of it (SCALE_COUNT / 2 steps each way) still cover the range when it is at most
        // (SCALE_COUNT - 2) steps.
        mScaleStep = getScaleStep(Math.max(mVerticalScaleMinTime, (max - min + SCALE_COUNT - 3) / (SCALE_COUNT - 2)));
        mScaleMiddleTime = Math.round((max + min) / 2.0 / mScaleStep) * mScaleStep;
        for (int i = 0; i < SCALE_COUNT; i++) {
            long time = mScaleMiddleTime + (SCALE_COUNT / 2 - i) * mScaleStep;
            mScaleTimes[i] = (time < 0) ? SCALE_UNUSED : time;
        }
    }

    private static long getScaleStep(long time) {
        for (long step : SCALE_STEPS) {
            if (step >= time) {
                return step;
            }
        }
        return (time + HOUR - 1) / HOUR * HOUR;
    }

    private float getScaleLineY(int index) {
        return (index + 0.5f) * getHeight() / SCALE_COUNT;
    }

    private float getTimeY(long time) {
        return getScaleLineY(SCALE_COUNT / 2)
                - (float) (time - mScaleMiddleTime) / mScaleStep * getHeight() / SCALE_COUNT;
    }

    private float getLapIntervalPx() {
        int lapSize = mData.getLapSize();
        if (mShowAll && lapSize > 1) {
            return Math.min(mLapInterval, (getWidth() - mPaddingHorizontal * 2) / (lapSize - 1));
        }
        return mLapInterval;
    }

    private float getMaxScrollPx() {
        int lapSize = mData.getLapSize();
        if (mShowAll || lapSize < 2 || getWidth() == 0) {
            return 0;
        }
        return Math.max(0f, mPaddingHorizontal * 2 + (lapSize - 1) * getLapIntervalPx() - getWidth());
    }

    private float getLapX(int index) {
        return mPaddingHorizontal + index * getLapIntervalPx() - mScroll * getMaxScrollPx();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float maxScrollPx = getMaxScrollPx();
        if (maxScrollPx <= 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mTouchBeforeX = event.getX();
                // The graph scrolls sideways, so a parent must not take the drag.
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Dragging left shows later laps.
                float scrollPx = mScroll * maxScrollPx + (mTouchBeforeX - event.getX());
                mTouchBeforeX = event.getX();
                mScroll = Math.max(0f, Math.min(1f, scrollPx / maxScrollPx));
                invalidate();
                if (mListener != null) {
                    mListener.onScroll(mScroll, true, true);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) {
                    mListener.onScroll(mScroll, false, true);
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();

        // 目盛り
        for (int i = 0; i < SCALE_COUNT; i++) {
            if (mScaleTimes[i] >= 0) {
                float y = getScaleLineY(i);
                canvas.drawLine(0, y, width, y, mScalePaint);
            }
        }

        int lapSize = mData.getLapSize();
        if (lapSize == 0) {
            return;
        }

        // 目標タイム
        if (mDisplayType == CasioStopwatchGraphData.DisplayType.TARGET_TIME) {
            float y = getTimeY(mData.getTargetTime());
            canvas.drawLine(0, y, width, y, mTargetPaint);
        }

        // 選択中のラップ
        if (mSelectLap > 0 && mSelectLap <= lapSize) {
            float x = getLapX(mSelectLap - 1);
            canvas.drawLine(x, 0, x, getHeight(), mSelectPaint);
        }

        // Laps up to index "reach" are shown; the line to the next one is drawn part way.
        float reach = mGraphDisplayRate * (lapSize - 1);
        for (int n = 0; n + 1 < lapSize && n < reach; n++) {
            float x0 = getLapX(n);
            float y0 = getTimeY(mData.getLapTime(n));
            float x1 = getLapX(n + 1);
            float y1 = getTimeY(mData.getLapTime(n + 1));
            float t = Math.min(1f, reach - n);
            canvas.drawLine(x0, y0, x0 + (x1 - x0) * t, y0 + (y1 - y0) * t, mLinePaint);
        }

        // 点とフラグ
        if (mGraphDisplayRate <= 0) {
            return;
        }
        long now = AnimationUtils.currentAnimationTimeMillis();
        boolean animating = false;
        long fastestLapTime = mData.getFastestLapTime();
        for (int n = 0; n < lapSize && n <= reach; n++) {
            if (n < mLapPointShownTimes.length && mLapPointShownTimes[n] == LAP_POINT_NOT_SHOWN) {
                mLapPointShownTimes[n] = now;
            }
            long shownTime = (n < mLapPointShownTimes.length) ? mLapPointShownTimes[n] : 0;
            float grow = Math.min(1f, (float) (now - shownTime) / LAP_POINT_ANIM_TIME);
            animating |= (grow < 1f);

            float x = getLapX(n);
            float y = getTimeY(mData.getLapTime(n));
            if (n == mSelectLap - 1) {
                mPointPaint.setColor(mPointSelectedColor);
            } else if (mData.isHighlight(n, mDisplayType)) {
                mPointPaint.setColor(mPointHighlightColor);
            } else {
                mPointPaint.setColor(mPointColor);
            }
            canvas.drawCircle(x, y, mPointRadius * grow, mPointPaint);

            if (mData.getLapTime(n) == fastestLapTime) {
                drawFastestFlag(canvas, x, y - mPointRadius + mFastestFlagTranslateY);
            }
        }
        if (animating) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * 最速ラップのフラグ（竿と三角の旗）を描く
     *
     * @param x      竿の位置
     * @param bottom 竿の下端
     */
    private void drawFastestFlag(Canvas canvas, float x, float bottom) {
        float top = bottom - mFlagHeight;
        float poleWidth = mFlagHeight / 10;
        mFlagPaint.setColor(mFlagColor);
        mFlagPaint.setAlpha(Math.round(255 * Math.max(0f, Math.min(1f, mFastestFlagAlpha))));
        canvas.drawRect(x - poleWidth / 2, top, x + poleWidth / 2, bottom, mFlagPaint);
        mFlagPath.reset();
        mFlagPath.moveTo(x, top);
        mFlagPath.lineTo(x + mFlagHeight * 0.6f, top + mFlagHeight * 0.25f);
        mFlagPath.lineTo(x, top + mFlagHeight * 0.5f);
        mFlagPath.close();
        canvas.drawPath(mFlagPath, mFlagPaint);
    }
}
