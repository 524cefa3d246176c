/*
 * Hosts the inflated stopwatch graph layout, keeps its seven scale labels in step with the graph
 * view's scale times, fades the drawn output with a vertical gradient and plays an entry
 * animation. initView connects the graph view's update callback to the labels. onSizeChanged
 * rebuilds a one-pixel-wide gradient bitmap, which dispatchDraw applies to everything the children
 * draw. startAnimation fades this layout in while animating properties on the graph view, and the
 * gradient bitmap is freed on detach and on each resize.
 */
package com.dradania.casiostopwatchgraph;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * スプリットタイムグラフ 最上位レイアウト
 *
 */
public class CasioStopwatchGraphLayout extends CasioStopwatchGraphLayoutBase {

    private static final String TAG = "CasioStopwatchGraphLayout";

    private static final long VERTICAL_SCALE_MIN_TIME = 1500; // 縦軸の目盛り最小値

    // グラフの背景をグラデーション処理する用のBitmap
    private Bitmap mGradationBitmap = null;
    // グラデーション処理用のPaint
    private Paint mPorterDuffPaint = new Paint();

    // グラフView
    private CasioStopwatchGraphView mStopwatchGraphView;

    /**
     * コンストラクタ
     *
     * @param context
     */
    public CasioStopwatchGraphLayout(Context context) {
        super(context);
        initView(context);
    }

    /**
     * コンストラクタ
     *
     * @param context
     * @param attrs
     */
    public CasioStopwatchGraphLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * コンストラクタ
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public CasioStopwatchGraphLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // MotionEventを分割しない
        setMotionEventSplittingEnabled(false);

        // Inflated without a root, so the layout's own root params are ignored and MATCH_PARENT
        // params are supplied in addView instead.
        View graphLayout = LayoutInflater.from(context).inflate(R.layout.casio_stopwatch_graph, null);
        addView(graphLayout, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The layout must contain a CasioStopwatchGraphView with id graph_view, because any other
        // view type fails the cast.
        mStopwatchGraphView = (CasioStopwatchGraphView) graphLayout.findViewById(R.id.graph_view);
        mStopwatchGraphView.setVerticalScaleMinTime(VERTICAL_SCALE_MIN_TIME);

        final TextView[] scaleTextView = new TextView[]{
                (TextView) graphLayout.findViewById(R.id.text_scale_1),
                (TextView) graphLayout.findViewById(R.id.text_scale_2),
                (TextView) graphLayout.findViewById(R.id.text_scale_3),
                (TextView) graphLayout.findViewById(R.id.text_scale_4),
                (TextView) graphLayout.findViewById(R.id.text_scale_5),
                (TextView) graphLayout.findViewById(R.id.text_scale_6),
                (TextView) graphLayout.findViewById(R.id.text_scale_7)};

        // Only graph updates are handled here, and scroll callbacks are ignored.
        mStopwatchGraphView.setStopwatchGraphViewListener(new CasioStopwatchGraphView.ICasioStopwatchGraphViewListener() {

            @Override
            public void onScroll(float distanceX, boolean availableTouch, boolean finishScroll) {
            }

            @Override
            public void onUpdateGraph() {
                // Fills labels in order and stops at whichever array is shorter.
                long[] scaleTime = mStopwatchGraphView.getScaleTimes();
                for (int n = 0; n < scaleTextView.length; n++) {
                    if (n >= scaleTime.length) {
                        break;
                    }
                    TextView textView = scaleTextView[n];
                    // A negative scale time hides its label with INVISIBLE, which keeps the
                    // label's layout space, and resets its text to the zero time string.
                    if (scaleTime[n] < 0) {
                        textView.setVisibility(View.INVISIBLE);
                        textView.setText(CasioStopwatchGraphUtils.getTimeString(0));

                    } else {
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(CasioStopwatchGraphUtils.getTimeString(scaleTime[n]));
                    }
                }
                // After 10 ms, each label is given its current text again.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (int n = 0; n < scaleTextView.length; n++) {
                            if (n >= scaleTextView.length) {
                                break;
                            }
                            TextView textView = scaleTextView[n];
                            textView.setText(textView.getText());
                        }
                    }
                }, 10);
            }
        });
    }

    /**
     * グラフViewを取得
     *
     * @return
     */
    @Override
    public CasioStopwatchGraphView getStopwatchGraphView() {
        return mStopwatchGraphView;
    }

    /*
     * サイズ変更されたときにグラデーション処理用のBitmapを更新する
     *
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The gradient is rebuilt on every size change so its height always equals the view's
        // height.
        super.onSizeChanged(w, h, oldw, oldh);

        // グラデーション用Bitmap
        resetGradationBitmap(h);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // After detaching, the bitmap stays null until onSizeChanged runs again, and dispatchDraw
        // skips the gradient pass until then.
        releaseBitmap();
    }

    /**
     * グラフ背景のグラデーションBitmapをセットする
     *
     * @param height 高さ(px)
     */
    private void resetGradationBitmap(int height) {
        // Frees any previous bitmap first, and a zero or negative height leaves none.
        releaseBitmap();
        if (height <= 0) {
            return;
        }

        // One pixel wide is enough because the gradient varies only vertically, and dispatchDraw
        // stretches it to the canvas width.
        mGradationBitmap = Bitmap.createBitmap(1, height, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        // Runs from fully transparent at the top to opaque white at the bottom.
        LinearGradient linearGrad = new LinearGradient(0, 0, 0, mGradationBitmap.getHeight(), 0x00000000, 0xFFFFFFFF, Shader.TileMode.CLAMP);
        paint.setShader(linearGrad);
        Canvas canvas = new Canvas(mGradationBitmap);
        canvas.drawRect(0, 0, mGradationBitmap.getWidth(), mGradationBitmap.getHeight(), paint);
    }

    /**
     * グラデーションBitmapを破棄する
     */
    private void releaseBitmap() {
        if (mGradationBitmap != null) {
            mGradationBitmap.recycle();
            mGradationBitmap = null;
        }
    }

    // onDraw()ではなくdispatchDraw()をオーバーライド(グラフ上に表示される文字等もグラデーション処理したいため)
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw into an offscreen layer, so the clear pass that follows touches only their
        // pixels, text included, and not what lies beneath this view. The layer is composited with
        // mPorterDuffPaint, so that Paint's xfermode must be null again before the next frame.
        int size = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), mPorterDuffPaint, Canvas.ALL_SAVE_FLAG);

        super.dispatchDraw(canvas);

        // Skipped when the view has zero height or the bitmap has been released.
        if (mGradationBitmap != null) {
            // Graphics2D.CLEARと同じ効果
            mPorterDuffPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            Rect src = new Rect(0, 0, mGradationBitmap.getWidth(), mGradationBitmap.getHeight());
            RectF dst = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
            // Draws the gradient stretched over the whole layer in CLEAR mode.
            canvas.drawBitmap(mGradationBitmap, src, dst, mPorterDuffPaint);
            // Reset so the next saveLayer does not composite the layer in CLEAR mode.
            mPorterDuffPaint.setXfermode(null);
        }

        // Restoring composites the layer onto the view's canvas.
        canvas.restoreToCount(size);
    }

    /**
     * Holds the running entry animation so a new startAnimation can cancel it. It is cleared when
     * the set ends, and Android also reports an end after a cancel.
     */
    private Animator mCurrentAnimator = null;

    /**
     * 表示時アニメーションを実行します
     */
    public void startAnimation() {
        // Cancelling the previous set first stops two entry animations from driving the same
        // properties at once.
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }

        List<Animator> animators = new ArrayList<>();

        // フェード
        {
            // This fade of the whole layout runs at the same time as the graph view's animations.
            final ObjectAnimatorBuilder builder = new ObjectAnimatorBuilder(this);
            builder.addFadeInAnimation(0, 400, ObjectAnimatorBuilder.Easing.LINEAR);
            animators.add(builder.build());
        }

        // グラフやフラグ
        {
            final ObjectAnimatorBuilder builder = new ObjectAnimatorBuilder(mStopwatchGraphView);
            // グラフの点
            builder.addFloatAnimation(0, 0, ObjectAnimatorBuilder.Easing.EASE_OUT, "graphDisplayRate", 0f, 0);
            // graphDisplayRate is animated from 0 to 1, after a first entry whose start and end
            // values are both 0.
            builder.addFloatAnimation(200, 1000, ObjectAnimatorBuilder.Easing.EASE_OUT, "graphDisplayRate", 0f, 1f);

            // 最速ラップのフラグ
            builder.addFloatAnimation(0, 0, ObjectAnimatorBuilder.Easing.LINEAR, "fastestFlagAlpha", 0f, 0);
            // The flag's alpha goes from 0 to 1, also after a 0-to-0 first entry.
            builder.addFloatAnimation(800, 300, ObjectAnimatorBuilder.Easing.LINEAR, "fastestFlagAlpha", 0, 1f);
            // The flag's translate starts at the negated dimension and ends at 0, with the same
            // timing arguments as its alpha.
            float fFlagTransY = getResources().getDimensionPixelSize(R.dimen.sw_graph_fastest_flag_anim_diff) * -1;
            builder.addFloatAnimation(800, 300, ObjectAnimatorBuilder.Easing.LINEAR, "fastestFlagTranslateY", fFlagTransY, 0);

            animators.add(builder.build());
        }

        AnimatorSet set = new AnimatorSet();
        // Animators from both builders start together as one set.
        set.playTogether(animators);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Lap-point animation state on the graph view is reset as the set begins.
                mStopwatchGraphView.resetLapPointAnimation();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mCurrentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        set.start();

        // Stored so a later call can cancel this set.
        mCurrentAnimator = set;
    }
}
