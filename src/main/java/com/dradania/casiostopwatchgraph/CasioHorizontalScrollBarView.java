/*
 * Draws a horizontal scroll bar: a background colour for the track and a filled handle of fixed
 * width whose position follows a 0-to-1 fraction passed to scroll. onSizeChanged caches the view
 * size, and onDraw maps the fraction onto the track length left over beside the handle.
 */
package com.dradania.casiostopwatchgraph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * 水平方向のスクロールバー
 *
 */
public class CasioHorizontalScrollBarView extends View {

    // レイアウトサイズ
    private float mWidth = 0;
    private float mHeight = 0;
    // ハンドルの幅
    private float mHandleWidth = 0;
    // スクロール具合
    private float mScroll = 0;
    // 描画用Paint
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * コンストラクタ
     *
     * @param context
     */
    public CasioHorizontalScrollBarView(Context context) {
        super(context);
        initView();
    }

    /**
     * コンストラクタ
     *
     * @param context
     * @param attrs
     */
    public CasioHorizontalScrollBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * コンストラクタ
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public CasioHorizontalScrollBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Handle length and both colours are read from resources once, at construction.
        mHandleWidth = getResources().getDimensionPixelSize(R.dimen.sw_graph_scrollbar_handle_length);

        // ハンドルの設定
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.sw_graph_scrollbar_handle));

        // スクロールバーの背景色設定
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.sw_graph_scrollbar_background));
    }

    /*
     * 描画サイズが変わった時に呼ばれます。
     *
     * @see
     * android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // onDraw uses this cached size, which is 0 until the first size change.
        mWidth = w;
        mHeight = h;
    }

    /**
     * スクロールバーの位置を設定します(0.0～1.0)
     *
     * @param horizontalScroll スクロール具合(0.0～1.0)
     */
    public void scroll(float horizontalScroll) {
        // The value is not clamped, so a value outside 0 to 1 places the handle partly or fully
        // beyond the track. postInvalidate allows this call from a non-UI thread.
        mScroll = horizontalScroll;
        postInvalidate();
    }

    /*
     * ビュー描画時に呼ばれます
     *
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Only the track minus the handle is scrolled across, so 1.0 puts the handle flush right.
        // Width 300, handle 40 and scroll 0.5 give sx = 130 and ex = 170.
        float sx = (mWidth - mHandleWidth) * mScroll;
        float ex = sx + mHandleWidth;
        float sy = 0;
        float ey = mHeight;

        // スクロールハンドル描画
        canvas.drawRect(sx, sy, ex, ey, mPaint);
    }
}
