/*
 * Draws a dot-matrix world map on a SurfaceView from Choreographer frame callbacks, and lets the
 * user drag, fling, pinch-zoom and tap city markers. Calls such as drag, moveTo, moveToAnimate,
 * setMapScale and selectCity mostly record requests in fields. doFrame then runs executeMainLoop,
 * which takes those requests, scrolls or rebuilds an off-screen window bitmap that is larger than
 * the screen by a buffer strip on every side, and redraws the visible part with markers and names.
 * startMapView loads the map data on a background thread, and rendering begins only when
 * startIfReady finds the surface sized, the view resumed and both map data and cities present.
 * Requests made before the map starts are kept in the mInitial fields and replayed on start, and
 * cancelFrame keeps the scale so that a restart restores it.
 */
package com.dradania.casiomap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SizeF;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A city map view.
 */
public class WorldMapView extends SurfaceView implements Choreographer.FrameCallback {

    private static final String TAG = "WorldMapView";
    private static final boolean PRINT_DEBUG_LOG = false;
    private static final boolean USE_DEBUG_COLOR = false;

    /**
     * Displaying frame-per-second(FPS) or not.
     * For debug.
     */
    private static final boolean PRINT_FPS = false;
    /**
     * Frame per second
     */
    private static final int FPS = 30;
    /**
     * Minimum frame per second
     */
    private static final int MIN_FPS = 10;
    /**
     * Frame duration for 30FPS(millisecond)
     */
    private static final int FRAME_DURATION_MS = 1000 / FPS;
    /**
     * Maximum frame duration(millisecond)
     */
    private static final int MIN_FRAME_DURATION_MS = 1000 / MIN_FPS;
    /**
     * Maximum number of skipped frame
     */
    private static final int FRAME_SKIP_LIMIT = 4;
    /**
     * Duration(milli second) for measure FPS.
     */
    private static final int FPS_MEASURE_DURATION = 3000;
    /**
     * Size of each buffer space. It corresponds to the maximum delta by drag or animation.
     */
    private static final int DOT_BUFFER_COUNT = 30;
    /**
     * Displaying zoom ratio to logcat or not.
     * For debug.
     */
    private static final boolean PRINT_ZOOM_RATIO = false;
    /** Color is undecided */
    private static final int EMPTY_TIMEZONE = -1;
    /** Minimum movement in pixel before a touch move is treated as a drag. */
    private static final float DRAG_THRESHOLD = 5f;

    /**
     * View parameters.
     */
    public static class ViewParams {
        /** Color of the map background. */
        public int mBackgroundColor;
        /** Color of the dot representing sea. */
        public int mDotSeaColor;
        /** Color of the dot representing ground. */
        public int mDotGroundColor;
        /** Color of the dot representing time zone. */
        public int mDotTzColor;
        /** Color of the dot representing city. */
        public int mDotCityColor;
        /** Size of the single dot. */
        public float mDotSize;
        /** Stroke width of the single dot. */
        public float mDotInnerSide;
        /** Clickable area of city marker. */
        public float mTapArea;
        /** Color of city name letter. */
        public int mCityNameColor;
        /** Typeface of city name. The font style cannot be applied. */
        public Typeface mCityNameTypeface;
        /** Text size of city name. */
        public float mCityNameTextSize;
        /** Margin between the city name and the city marker. */
        public float mCityNameMargin;
        /** The Typeface of selected city name. */
        public Typeface mSelectedCityNameTypeface;
        /** Text size of selected city name. */
        public float mSelectedCityNameTextSize = -1;
        /** The margin between the text of the selected city name and the highlight or icon base. */
        public float mSelectedCityNameMargin;

        /** Margin between the text of the unfocused city name and the icon base.*/
        public float mUnfocusedCityNameMargin;

        /** Margin between the text of the point name and the icon base.*/
        public float mPointNameMargin;

        /** Minimum interval of two tap operations. (ms)*/
        public int mTapInterval;

        /** The shape of the city name's base */
        public CityNameBaseType mCityNameBaseType = CityNameBaseType.None;
        /** Color to fill underneath the city name. */
        public int mCityNameBaseColor;
        /** Color to fill underneath the selected city name. */
        public int mSelectedCityNameBaseColor;
        /** The text color of the selected city. */
        public int mSelectedCityNameColor;

        /**
         * The right margin added between the point city icon and the text.
         */
        public float mPointNameIconRightMargin;

        /**
         * Color to draw the bounds of the city name base.
         */
        public int mCityNameBaseBorderColor;

        /**
         * The color to draw the bounds of the city selected name base.
         */
        public int mSelectedCityNameBaseBorderColor;

        /**
         * Constructor.
         */
        public ViewParams() {

        }

        /**
         * Constructor.
         * @param p original params
         */
        public ViewParams(final ViewParams p) {
            // Copies each field from p, so the view owns its own instance and later changes to the
            // caller's object do not reach it; both typefaces are re-created with normal style
            // rather than shared.
            mBackgroundColor = p.mBackgroundColor;
            mDotSeaColor = p.mDotSeaColor;
            mDotGroundColor = p.mDotGroundColor;
            mDotTzColor = p.mDotTzColor;
            mDotCityColor = p.mDotCityColor;
            mDotSize = p.mDotSize;
            mDotInnerSide = p.mDotInnerSide;
            mTapArea = p.mTapArea;
            mCityNameColor = p.mCityNameColor;
            //Typeface.create() cannot apply style.
            mCityNameTypeface = Typeface.create(p.mCityNameTypeface, Typeface.NORMAL);
            mCityNameTextSize = p.mCityNameTextSize;
            mCityNameMargin = p.mCityNameMargin;
            //Typeface.create() cannot apply style.
            mSelectedCityNameTypeface = Typeface.create(p.mSelectedCityNameTypeface, Typeface.NORMAL);
            mSelectedCityNameTextSize = p.mSelectedCityNameTextSize;
            // A non-positive selected text size, such as the field's default of -1, falls back to
            // the normal city name size, so a params object that never set it still draws selected
            // names at a usable size.
            if (mSelectedCityNameTextSize <= 0) {
                mSelectedCityNameTextSize = mCityNameTextSize;
            }
            mSelectedCityNameMargin = p.mSelectedCityNameMargin;
            mUnfocusedCityNameMargin = p.mUnfocusedCityNameMargin;
            mPointNameMargin = p.mPointNameMargin;
            mTapInterval = p.mTapInterval;
            mCityNameBaseColor = p.mCityNameBaseColor;
            mSelectedCityNameBaseColor = p.mSelectedCityNameBaseColor;
            mSelectedCityNameColor = p.mSelectedCityNameColor;
            mPointNameIconRightMargin = p.mPointNameIconRightMargin;

            mCityNameBaseBorderColor = p.mCityNameBaseBorderColor;
            mSelectedCityNameBaseBorderColor = p.mSelectedCityNameBaseBorderColor;

            mCityNameBaseType = p.mCityNameBaseType;
        }
    }

    /**
     * Shape drawn under a city name; with None, setViewParams may still switch a drawer to Rhombus
     * when the matching base color has a non-zero alpha byte.
     */
    public enum CityNameBaseType{
        None,
        Rhombus,
        RoundRect
    }

    /** Default view param */
    public static final ViewParams OCEANUS_VIEW_PARAMS;

    /**
     * Text size for mDebugPaint, which init configures.
     */
    private static final float TEXT_SIZE_DEBUG_INFO = 30f;

    static {
        // Default parameters, used until setViewParams is called; fields not set here keep Java
        // defaults, so both name text sizes stay 0 and -1 here because only the copy constructor
        // applies the fallback for the selected size.
        OCEANUS_VIEW_PARAMS = new ViewParams();
        OCEANUS_VIEW_PARAMS.mBackgroundColor = Color.BLACK;
        OCEANUS_VIEW_PARAMS.mDotSize = 1.25f;
        OCEANUS_VIEW_PARAMS.mDotInnerSide = 0.75f;
        OCEANUS_VIEW_PARAMS.mDotGroundColor = Color.rgb(87, 100, 118);
        OCEANUS_VIEW_PARAMS.mDotTzColor = Color.rgb(0, 140, 212);
        OCEANUS_VIEW_PARAMS.mDotSeaColor = Color.BLACK;
        OCEANUS_VIEW_PARAMS.mDotCityColor = Color.WHITE;
        OCEANUS_VIEW_PARAMS.mTapArea = 22f;
        OCEANUS_VIEW_PARAMS.mCityNameColor = Color.WHITE;
        OCEANUS_VIEW_PARAMS.mCityNameTypeface = Typeface.defaultFromStyle(Typeface.NORMAL);
        OCEANUS_VIEW_PARAMS.mCityNameMargin = 2.5f;
        OCEANUS_VIEW_PARAMS.mSelectedCityNameTypeface = Typeface.defaultFromStyle(Typeface.NORMAL);
        OCEANUS_VIEW_PARAMS.mSelectedCityNameMargin = 2.5f;
        OCEANUS_VIEW_PARAMS.mUnfocusedCityNameMargin = 2.5f;

        // onTouchEvent discards every event that arrives within this many milliseconds of the last
        // accepted tap.
        OCEANUS_VIEW_PARAMS.mTapInterval = 400;

        OCEANUS_VIEW_PARAMS.mCityNameBaseColor = Color.TRANSPARENT;
        OCEANUS_VIEW_PARAMS.mSelectedCityNameBaseColor = Color.TRANSPARENT;
        OCEANUS_VIEW_PARAMS.mSelectedCityNameColor = Color.WHITE;
    }

    /**
     * Sentinel compared by identity: cancelCitySelection queues it as mNewSelectedCity, and
     * executeMainLoop turns it into a null selection instead of selecting it.
     */
    private static final CityInfo CANCEL_SELECTION_CITY = new CityInfo(
            CityInfo.CityType.WT_CITY, -2, null, 0, new CityInfo.LatLng(0,0), 0);

    /** View params **/
    private ViewParams mViewParams = OCEANUS_VIEW_PARAMS;

    /** Choreographer to perform rendering in synchronization with VSync */
    private Choreographer mChoreographer;

    /** A surface holder of this view */
    private SurfaceHolder mHolder;
    /** Detector of gesture */
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * Receives every touch event only so that its listener can turn fling velocity into drag
     * velocity; its other callbacks do nothing.
     */
    private GestureDetector mDragVelocityDetector;
    /** This view is touchable or not */
    private boolean mIsTouchable;

    /** Data needed by map model */
    private MapData mMapData;
    /**
     * Set by the loader thread in startMapView and required, with mMapData, before startIfReady
     * can build the model.
     */
    private List<CityInfo> mCities;

    /** Size of screen in pixel */
    private int mScreenWidth;
    private int mScreenHeight;

    /** Size of the window bitmap in pixel, including the buffer space */
    private int mWindowWidth;
    /**
     * Window size is the screen rounded down to whole dots plus mDotBufferSize on each side,
     * computed in startIfReady.
     */
    private int mWindowHeight;

    /** Map model */
    private MapModel mModel;
    /** Handler of main thread */
    private Handler mHandler;
    /** Size of the buffer space in pixel */
    private int mDotBufferSize;
    /** Coordinates of the dots in window */
    private float[] mDotPoints;
    /** Paint object for dot rendering */
    private Paint mDotPaint;
    /** Paint object for clearing window */
    private Paint mClippingPaint;
    private Paint mDebugPaint;
    /** This view is started or not */
    private boolean mIsStarted;
    /** Surface of this view is ready or not */
    private volatile boolean mIsSurfaceReady;
    /** this view is resumed or not */
    private volatile boolean mIsResumed;

    /**
     * Set while saveScreen renders into its own bitmap; executeMainLoop does not force a surface
     * redraw while it is true.
     */
    private volatile boolean mIsSavingScreen;

    /** Detects drag gesture */
    private float mDragStartX = -1;
    private float mDragStartY = -1;
    /**
     * Becomes true once a move passes DRAG_THRESHOLD; it suppresses the tap on ACTION_UP and is
     * cleared by the next ACTION_DOWN or when a pinch takes over.
     */
    private boolean mIsDragging;

    /**
     * Keeps running averages of loop and drawing times that executeMainLoop uses to decide whether
     * to redraw or skip a frame; it is cleared on each start.
     */
    private RenderingStatistics mRenderingStatistics = new RenderingStatistics();

    /** Current display information */
    private final PointF mWindowPos = new PointF();
    /**
     * Pending scale, clamped to 1..50 by setScaleImpl; -1 means none is pending, and
     * executeMainLoop takes it together with mWindowScaleChanged.
     */
    private float mNewWindowScale = -1;

    // Padding area
    /** Two Bitmap objects used for drag. */
    private final Bitmap[] mWindowBmps = new Bitmap[2];
    /** Two Canvas objects corresponding to the Bitmap object. */
    private final Canvas[] mWindowCanvases = new Canvas[2];
    /** Indices of Bitmap and Canvas currently using. */
    private int mCurrentWindow = 0;
    /** Bound of the window drawn in current screen. */
    private final RectF mWindowRect = new RectF();
    /** Scaling parameter */
    private ScaleParams mScaleParams;

    /**
     * Marker for an unselected WT_CITY while other cities are visible.
     */
    private Bitmap mUnfocusedCityMarker;

    /**
     * drawImpl uses this value directly as the side, in canvas pixels, of the square the marker is
     * drawn into.
     */
    private float mUnfocusedCityMarkerSize;

    /**
     * Used for every name while other cities are visible; drawImpl restyles it for each city,
     * switching between the selected and the normal colors, typeface and size.
     */
    private WorldMapCityNameDrawer mUnfocusedCityNameDrawer;

    /**
     * Marker for the selected city while other cities are visible.
     */
    private Bitmap mCityMarker;
    private float mCityMarkerSize;
    /**
     * Marker for the selected city when other cities are hidden.
     */
    private Bitmap mSelectedCityMarker;
    private float mSelectedCityMarkerSize;
    /**
     * Large drawer, used only for the selected city's name when other cities are hidden; it is
     * styled only in init and setViewParams.
     */
    private WorldMapCityNameDrawer mCityNameDrawer;

    /**
     * Marker for MY_POINT entries, whose names use mPointNameMargin and the point name icon.
     */
    private Bitmap mPointMarker;
    private float mPointMarkerSize;

    /**
     * Marker for CURRENT_LOCATION entries, whose names are drawn with no margin.
     */
    private Bitmap mCurrentLocationMarker;
    private float mCurrentLocationMarkerSize;

    private Bitmap mPointNameIcon = null;
    /**
     * Set together with the icon; it becomes a zero size when the icon is null, so drawCityName
     * always receives a size object.
     */
    private SizeF mPointNameIconSize;

    /** City selected by user. */
    private CityInfo mSelectedCity = null;
    /**
     * Selection queued by onClick or cancelCitySelection and applied at the start of the next
     * executeMainLoop; while it is non-null, onClick does not report a tap on empty map.
     */
    private CityInfo mNewSelectedCity = null;
    /**
     * Set by setCityVisible together with mNewOtherCitiesVisible; the loop rebuilds the window
     * only when the value actually differs from mOtherCitiesVisible.
     */
    private boolean mCitiyVisibilityChanged;
    private boolean mNewOtherCitiesVisible;
    /** Flag for the view state of cities */
    private boolean mOtherCitiesVisible = true;

    /** A new time zone. */
    private int mReservedTimezone = EMPTY_TIMEZONE;
    /** Travel values */
    private volatile float mDx;
    /**
     * Pending pixel movement summed by drag since the last frame; dragWindows negates it, so a
     * positive dx moves the visible rect left and the map content follows the finger to the right.
     */
    private volatile float mDy;
    /** Velocity values  */
    private volatile float mVelX;
    /**
     * Fling velocity in pixels per second; when no direct delta is pending, the loop turns it into
     * a per-frame step and decays it.
     */
    private volatile float mVelY;

    /** Coordinate of the selected city in map in pixel. */
    private volatile PointF
            mSelectedCityCoord = new PointF(-1, -1);
    /** Coordinate of the last moved position in map in pixel. */
    private volatile PointF
            mLastMovedCoord = new PointF(-1, -1);

    // Animation
    /**
     * True when animating is moved.
     */
    private volatile boolean mIsAnimating;

    /**
     * Start point of animation.
     */
    private PointF mAnimStartPoint;

    /**
     * End point of animation.
     */
    private PointF mAnimEndPoint;

    /**
     * Timezone number of starting animation.
     */
    private int mAnimStartTimezone;

    /**
     * Timezone number of finishing animation.
     */
    private int mAnimEndTimezone;

    /**
     * Duration of animation.(ms)
     */
    private long mAnimDuration;

    /**
     * Time of starting animation.
     */
    private long mAnimStartTime;

    /**
     * Starts at mAnimStartPoint and is offset by each clamped step actually applied, so each frame
     * moves only by the remaining difference from the eased target.
     */
    private PointF mLastAnimatedPoint;

    private boolean mWindowScaleChanged;
    /**
     * True between onScaleBegin and onScaleEnd; onTouchEvent skips drag handling while it is set.
     */
    private boolean mIsScaling;
    /**
     * When false, remapWindow paints time-zone dots in the ground color.
     */
    private volatile boolean mHighlightTimezone = true;

    // Flags and conditions for move

    private volatile boolean mIsMoved;
    /**
     * Target of the pending moveTo, used when executeMainLoop sees mIsMoved; the vertical offset
     * places the target that many screen pixels below the screen center.
     */
    private volatile double mNewLat;
    private volatile double mNewLon;
    private volatile float mNewVertOffset;

    // Listeners
    private OnMapStartListener mOnMapStartListener;
    private OnMapCancelListener mOnMapCancelListener;
    private OnMapFinishListener mOnMapFinishListener;
    /**
     * Gets drag and scale phases synchronously from the touch path, while taps arrive later
     * through notifyMapTouched on the handler.
     */
    private OnMapGestureEventListener mOnMapGestureEventListener;

    /** Last FPS for debug */
    private int mLastFps10 = -1;

    /**
     * Cities whose markers are drawn, with coordinates relative to the visible screen; entries are
     * inserted at binarySearch positions by CITY_COORD_BASED_COMPARATOR. The copy-on-write list
     * lets onClick, drawImpl and dragWindows iterate over it while entries are removed.
     */
    private final List<CityLocation> mInScreenCities = new CopyOnWriteArrayList<>();

    /**
     * The mInitial fields hold requests made while the map is not started, and startIfReady
     * replays them: a city given by number, tag and zone or by lat/lon, a plain position, and the
     * scale.
     */
    private boolean mIsInitialCitySpecified;
    private boolean mIsInitialPosSpecified;
    /**
     * -1 marks a city requested by lat/lon; a request by number instead sets mInitialCityLat/Lon
     * to Double.MAX_VALUE.
     */
    private int mInitialCityProfileNo;
    private String mInitialCityTag;
    private int mInitialCityTimezone;
    private double mInitialCityLat;
    private double mInitialCityLon;
    private double mInitialPosLat;
    private double mInitialPosLon;
    private float mInitialVOffset;
    private CityInfo mInitialCity;
    /**
     * Scale to apply at the next start; cancelFrame and every applied scale change store the
     * current scale here, so a pause and resume keeps the zoom.
     */
    private float mInitialScale;

    /**
     * elapsedRealtime of the last accepted tap; onTouchEvent drops every event for mTapInterval
     * after it.
     */
    private volatile long mLastTapped;

    public WorldMapView(final Context context) {
        super(context);
        init(context);
    }

    public WorldMapView(final Context context,
                        final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WorldMapView(final Context context,
                        final AttributeSet attrs,
                        final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Called by every constructor. It registers the surface callback that drives startIfReady and
     * styles both name drawers from the current params. The Handler is created here with no Looper
     * argument, so construction needs a thread that has a Looper.
     */
    private void init(final Context context) {
        mChoreographer = Choreographer.getInstance();
        setClickable(true);
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), mScaleGestureListener);
        mDragVelocityDetector = new GestureDetector(getContext(), mDragVelocityListener);
        mHandler = new Handler();

        mHolder = getHolder();
        mHolder.addCallback(mSrufaceCallback);

        mDotPaint = new Paint();
        // This color is never seen, because remapWindow sets the dot color before each drawPoints
        // call.
        mDotPaint.setColor(Color.RED);
        mDotPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        mClippingPaint = new Paint();
        mClippingPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        mUnfocusedCityNameDrawer = new WorldMapCityNameDrawer(WorldMapCityNameDrawer.DrawerType.NORMAL);
        mUnfocusedCityNameDrawer.setTextColor(mViewParams.mCityNameColor);
        mUnfocusedCityNameDrawer.setTypeface(mViewParams.mCityNameTypeface);
        mUnfocusedCityNameDrawer.setTextSize(mViewParams.mCityNameTextSize);
        mUnfocusedCityNameDrawer.setBaseColor(mViewParams.mCityNameBaseColor);

        mCityNameDrawer = new WorldMapCityNameDrawer(WorldMapCityNameDrawer.DrawerType.LARGE);
        mCityNameDrawer.setTextColor(mViewParams.mSelectedCityNameColor);
        mCityNameDrawer.setTypeface(mViewParams.mSelectedCityNameTypeface);
        mCityNameDrawer.setTextSize(mViewParams.mSelectedCityNameTextSize);
        mCityNameDrawer.setBaseColor(mViewParams.mSelectedCityNameBaseColor);

        mDebugPaint = new Paint();
        mDebugPaint.setColor(Color.YELLOW);
        mDebugPaint.setAntiAlias(true);
        mDebugPaint.setTextSize(TEXT_SIZE_DEBUG_INFO);

        mIsTouchable = true;
    }

    /**
     * Add cities to map.
     *
     * @param cities City list for adding
     */
    public synchronized void addCities(final List<CityInfo> cities) {
        // Without a model nothing is stored here, so cities passed before the first start are not
        // added by this call; once started, a positive count from the model triggers a full
        // rebuild at the current zone so that the new markers appear.
        if (mModel != null) {
            final int addedCityCount = mModel.addCities(cities);
            if (mIsStarted && addedCityCount > 0) {
                final int nowTz = mModel.getTimezone();

                remapWholeWindow(nowTz);
            }
        }
    }

    /**
     * Remove cities from map.
     *
     * @param cities City list for removing
     */
    public synchronized void removeCities(final List<CityInfo> cities) {
        if (mModel != null) {
            // Mirror of addCities: a full rebuild happens only when the model reports at least one
            // removal.
            final int removedCityCount = mModel.removeCities(cities);
            if (mIsStarted && removedCityCount > 0) {
                final int nowTz = mModel.getTimezone();

                remapWholeWindow(nowTz);
            }
        }
    }

    /**
     * This view is paused.
     */
    public void onPause() {
        // If the map never started, the cancel listener is called directly on this thread; in all
        // cases cancelFrame stops the loop and keeps the scale, and mIsResumed false keeps doFrame
        // and startIfReady from running the map until onResume.
        mIsResumed = false;
        if (!mIsStarted) {
            final OnMapCancelListener l = mOnMapCancelListener;
            if (l != null) {
                l.onMapCancel();
            }
        }
        cancelFrame();
    }

    /**
     * This view is resumed.
     */
    public void onResume() {
        // Resuming may complete the last condition that startIfReady waits for.
        mIsResumed = true;
        startIfReady();
    }

    public void destroyMapView() {
        // Stops frames and releases the model and both window bitmaps, so the next startIfReady
        // builds everything again from mMapData, which is kept. Markers are dropped only if the
        // view is not resumed, and the finish listener is notified later through the handler.
        mChoreographer.removeFrameCallback(this);

        mModel = null;
        for (int i = 0; i < mWindowBmps.length; i++) {
            if (mWindowBmps[i] != null) {
                mWindowBmps[i].recycle();
                mWindowBmps[i] = null;
            }
        }

        mIsStarted = false;
        mIsSavingScreen = false;
        mNewSelectedCity = null;

        if (!mIsResumed) {
            mCityMarker = null;
            mSelectedCityMarker = null;
            mUnfocusedCityMarker = null;
            mPointNameIcon = null;
        }
        notifyMapFinish();
    }

    /**
     * Returns the live instance rather than a copy; changing it does not restyle the name drawers,
     * which only setViewParams does.
     */
    public ViewParams getViewParams() {
        return mViewParams;
    }

    /**
     * Set a city marker.
     *
     * @param marker    the marker bitmap
     * @param sizeInDip the marker size (dip)
     */
    public void setMarker(final Bitmap marker, final float sizeInDip) {
        mCityMarker = marker;
        mCityMarkerSize = sizeInDip;
    }

    public Bitmap getMarker() {
        return mCityMarker;
    }

    /**
     * Set a marker for selected city.
     *
     * @param marker    the marker bitmap
     * @param sizeInDip the marker size (dip)
     */
    public void setSelectedMarker(final Bitmap marker, final float sizeInDip) {
        mSelectedCityMarker = marker;
        mSelectedCityMarkerSize = sizeInDip;
    }

    public void setUnfocusedCityMarker(final Bitmap marker, final float sizeInDip) {
        mUnfocusedCityMarker = marker;
        mUnfocusedCityMarkerSize = sizeInDip;
    }

    public void setPointMarker(final Bitmap marker, final float sizeInDip) {
        mPointMarker = marker;
        mPointMarkerSize = sizeInDip;
    }

    public Bitmap getPointMarker() {
        return mPointMarker;
    }

    public void setCurrentLocationMarker(final Bitmap marker, final float sizeInDip) {
        mCurrentLocationMarker = marker;
        mCurrentLocationMarkerSize = sizeInDip;
    }

    public Bitmap getCurrentLocationMarker() {
        return mCurrentLocationMarker;
    }

    public Bitmap getPointCityNameIcon() {
        return mPointNameIcon;
    }

    /**
     * A null icon stores a zero size, so drawImpl always passes a non-null size to drawCityName.
     */
    public void setPointNameIcon(final Bitmap bmp, final float widthInDip, final float heightInDip){
        mPointNameIcon = bmp;
        if (mPointNameIcon != null){
            mPointNameIconSize = new SizeF(widthInDip, heightInDip);
        }
        else{
            mPointNameIconSize = new SizeF(0, 0);
        }
    }

    /**
     * Set view parameters.
     *
     * @param params the view parameters
     */
    public void setViewParams(final ViewParams params) {
        // Copies params, then restyles both drawers. With base type None, a base color whose alpha
        // byte is non-zero switches the drawer to a rhombus with a border of that same color,
        // while a transparent one leaves the drawer's earlier base type as it was; any other type
        // is applied with its own border color.
        mViewParams = new ViewParams(params);

        mCityNameDrawer.setTextColor(mViewParams.mSelectedCityNameColor);
        mCityNameDrawer.setTypeface(mViewParams.mSelectedCityNameTypeface);
        mCityNameDrawer.setTextSize(mViewParams.mSelectedCityNameTextSize);
        mCityNameDrawer.setBaseColor(mViewParams.mSelectedCityNameBaseColor);

        if (mViewParams.mCityNameBaseType == CityNameBaseType.None){
            // For example, Color.TRANSPARENT has alpha 0 and fails this test, while 0x80FF0000 has
            // alpha 0x80 and passes it.
            if ((mViewParams.mSelectedCityNameBaseColor  & 0xff000000) != 0 ){
                mCityNameDrawer.setBaseType(
                        CityNameBaseType.Rhombus);
                mCityNameDrawer.setBorderColor(mViewParams.mSelectedCityNameBaseColor);
            }
        }
        else {
            mCityNameDrawer.setBaseType(mViewParams.mCityNameBaseType);
            mCityNameDrawer.setBorderColor(mViewParams.mSelectedCityNameBaseBorderColor);
        }

        mUnfocusedCityNameDrawer.setTextColor(mViewParams.mCityNameColor);
        mUnfocusedCityNameDrawer.setTypeface(mViewParams.mCityNameTypeface);
        mUnfocusedCityNameDrawer.setTextSize(mViewParams.mCityNameTextSize);
        mUnfocusedCityNameDrawer.setBaseColor(mViewParams.mCityNameBaseColor);
        if (mViewParams.mCityNameBaseType == CityNameBaseType.None){
            if ((mViewParams.mCityNameBaseColor  & 0xff000000) != 0 ){
                mUnfocusedCityNameDrawer.setBaseType(CityNameBaseType.Rhombus);
                mUnfocusedCityNameDrawer.setBorderColor(mViewParams.mCityNameBaseColor);
            }
        }
        else {
            mUnfocusedCityNameDrawer.setBaseType(mViewParams.mCityNameBaseType);
            mUnfocusedCityNameDrawer.setBorderColor(mViewParams.mCityNameBaseBorderColor);
        }

    }

    /**
     * Start this view with the list of cities within.
     *
     * @param cities City list for map
     */
    public void startMapView(final List<CityInfo> cities) {
        // Start async process for creating map data.
        final Runnable worker = new Runnable() {
            @Override
            public void run() {
                // Map data is loaded once, under the view's monitor, and reused by later starts;
                // the city list is replaced on every call. startIfReady is posted so that start-up
                // continues on the thread of mHandler.
                synchronized (WorldMapView.this) {
                    if (mMapData == null) {
                        mMapData = MapModelLoader.loadMapModelData(getContext(), 0);
                    }
                }

                mCities = cities;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startIfReady();
                    }
                });
            }

        };
        // Each call starts a new thread, named after the class and the current time.
        final String workerName = getClass().getCanonicalName() + "_renderThread_" + System.currentTimeMillis();
        final Thread renderThread = new Thread(worker, workerName);
        renderThread.start();
    }

    public void setOnMapStartListener(final OnMapStartListener listener) {
        mOnMapStartListener = listener;
    }

    public void setOnMapCancelListener(final OnMapCancelListener listener) {
        mOnMapCancelListener = listener;
    }

    public void setOnMapFinishListener(final OnMapFinishListener listener) {
        mOnMapFinishListener = listener;
    }

    public void setTouchable(final boolean touchable) {
        mIsTouchable = touchable;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Before start, touches are not consumed; when touch is disabled, they are consumed and
        // ignored.
        if (!mIsStarted) {
            return false;
        }
        if (!mIsTouchable) {
            return true;
        }

        // Every event within mTapInterval of the last accepted tap is swallowed, moves and ups
        // included, so with 400 ms a drag begun 200 ms after a tap has no effect until the
        // interval passes.
        final long tapTime = SystemClock.elapsedRealtime();
        if (tapTime - mLastTapped < mViewParams.mTapInterval) {
            return true;
        }
        // Each accepted touch turns time-zone highlighting back on without rebuilding; the next
        // remap uses it.
        setHighlightTimezone(true, false);
        // The scale detector runs first, so mIsScaling is up to date before the choice between
        // pinch and drag handling.
        mScaleGestureDetector.onTouchEvent(event);
        mDragVelocityDetector.onTouchEvent(event);
        // During a pinch, drag tracking is reset and any open drag is closed with End, so the
        // pinch does not also pan the map.
        if (mIsScaling) {
            mDragStartX = -1;
            mDragStartY = -1;
            if (mIsDragging) {
                mIsDragging = false;
                OnMapGestureEventListener l = mOnMapGestureEventListener;
                if (l != null) {
                    l.onDragged(GestureEventStatus.End);
                }
            }
        } else {
            switch (event.getAction()) {
                // mIsScaleChanged is reset here, so a plain tap after an earlier pinch still
                // counts as a tap.
                case MotionEvent.ACTION_DOWN:
                    mDragStartX = event.getX();
                    mDragStartY = event.getY();
                    mIsDragging = false;
                    mScaleGestureListener.mIsScaleChanged = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // -1 means there is no start point, as after a pinch that ended mid-gesture;
                    // the first move then records its position and produces a zero delta.
                    if (mDragStartX == -1) {
                        mDragStartX = event.getX();
                        mDragStartY = event.getY();
                    }
                    final float dx = event.getX() - mDragStartX;
                    final float dy = event.getY() - mDragStartY;
                    // Once dragging, each move sends its delta since the previous event and resets
                    // the start, so mDx sums increments until the frame takes them. Before that,
                    // movement must exceed 5 px on one axis; for example dx 3, dy 6 starts a drag
                    // and sends the whole (3, 6).
                    if (mIsDragging) {
                        drag(dx, dy, 0, 0);
                        mDragStartX = event.getX();
                        mDragStartY = event.getY();

                        final OnMapGestureEventListener l = mOnMapGestureEventListener;
                        if (l != null) {
                            l.onDragged(GestureEventStatus.Update);
                        }
                    } else if (Math.abs(dx) > DRAG_THRESHOLD || Math.abs(dy) > DRAG_THRESHOLD) {
                        drag(dx, dy, 0, 0);
                        mDragStartX = event.getX();
                        mDragStartY = event.getY();
                        mIsDragging = true;
                        final OnMapGestureEventListener l = mOnMapGestureEventListener;
                        if (l != null) {
                            l.onDragged(GestureEventStatus.Start);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // An up counts as a tap only if no drag began and no pinch happened since the
                    // down; it also records the time that starts the tap interval.
                    if (!mIsDragging && !mScaleGestureListener.mIsScaleChanged) {
                        mLastTapped = tapTime;
                        onClick(event.getX(), event.getY());
                    }
                    if (mIsDragging) {
                        OnMapGestureEventListener l = mOnMapGestureEventListener;
                        if (l != null) {
                            l.onDragged(GestureEventStatus.End);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    public void setOnMapGestureEventListener(final OnMapGestureEventListener listener) {
        mOnMapGestureEventListener = listener;
    }

    /**
     * Drag this view to the specified direction.
     *
     * @param dx   drag amount to Horizontal(x) direction
     * @param dy   drag amount to Vertical(y) direction
     * @param velX Velocity for Horizontal(x) direction
     * @param velY Velocity for Vertical(y) direction
     */
    public void drag(
            final float dx,
            final float dy,
            final float velX,
            final float velY
    ) {
        // Ignored before start. Deltas add up across calls until executeMainLoop takes them, while
        // velocity replaces the previous value, so a touch drag, which passes zero velocity, stops
        // a running fling.
        if (!mIsStarted) {
            return;
        }
        mDx += dx;
        mDy += dy;
        mVelX = velX;
        mVelY = velY;
    }

    /**
     * Get the map scale. The value shows a ratio of latitude.
     *
     * @return the map scale value
     */
    public float getMapScale() {
        // 0 until the first start creates mScaleParams; after a stop it returns the last scale.
        float r = 0;
        if (mScaleParams != null) {
            r = mScaleParams.getScale();
        }
        return r;
    }

    /**
     * Set the map scale. The value shows a ratio of latitude.
     *
     * @param newValue the new value
     */
    public synchronized void setMapScale(final float newValue) {
        setScaleImpl(newValue);
    }

    /**
     * Clamps to 1..50, so 0.5 becomes 1 and 80 becomes 50. When started, it also stops any fling
     * and leaves the value for the next frame; otherwise it becomes the scale applied at start.
     */
    private void setScaleImpl(final float newValue) {
        if (mIsStarted) {
            mVelX = 0;
            mVelY = 0;
            mWindowScaleChanged = true;
            mNewWindowScale = newValue;
            mNewWindowScale = Math.max(mNewWindowScale, 1.0f);
            mNewWindowScale = Math.min(mNewWindowScale, 50.0f);
        } else {
            mInitialScale = newValue;
            mInitialScale = Math.max(mInitialScale, 1.0f);
            mInitialScale = Math.min(mInitialScale, 50.0f);
        }
    }

    public synchronized void onClick(final float x, final float y) {
        if (!mIsStarted) {
            return;
        }
        setHighlightTimezone(true, false);
        CityInfo cityClicked = null;
        double nearestDist = Double.MAX_VALUE;
        // Picks the nearest non-virtual city whose square of half-side mTapArea holds the point.
        // The square test accepts a hit and the distance only ranks hits: with area 22, a city at
        // (100, 100) and a tap at (120, 115), the tap is inside the square at distance 25.
        for (final CityLocation location : mInScreenCities) {
            if (location.isVirtualCity()) {
                continue;
            }
            final PointF coord = location.mCoord;
            final float matchRadius = mViewParams.mTapArea;
            final RectF matchArea = new RectF(
                    coord.x - matchRadius,
                    coord.y - matchRadius,
                    coord.x + matchRadius,
                    coord.y + matchRadius);
            if (matchArea.contains(x, y)) {
                final double dist = Math.sqrt(Math.pow(x - coord.x, 2.0)
                        + Math.pow(y - coord.y, 2.0));
                if (dist < nearestDist) {
                    nearestDist = dist;
                    cityClicked = location.mCity;
                }
            }
        }

        // A hit stops any fling and queues the city, and the next frame reports it through
        // onTapped. A miss reports a CURRENT_LOCATION CityInfo that carries the tapped lat/lon,
        // unless a selection is still queued.
        if (cityClicked != null) {
            mVelX = 0;
            mVelY = 0;
            mNewSelectedCity = cityClicked;
        } else if (mNewSelectedCity == null) {
            final CityInfo block = new CityInfo(
                    CityInfo.CityType.CURRENT_LOCATION,
                    -1,
                    null,
                    0,
                    getLocationImpl(x, y),
                    -1
            );
            notifyMapTouched(block);
        }
    }

    public CityInfo.LatLng getLocation(final float x, final float y) {
        // Clamps x into 0..getWidth() and y into 0..getHeight() before converting.
        final float left = Math.max(0, x);
        final float top = Math.max(0, y);
        final float right = Math.min(getWidth(), left);
        final float bottom = Math.min(getHeight(), top);
        return getLocationImpl(right, bottom);
    }

    private CityInfo.LatLng getLocationImpl(final float x, final float y) {
        // Model point = window origin, plus the rect's scroll inside the bitmap scaled to the
        // window's model span, plus the point's fraction of the screen times the visible model
        // span. It reads the model and the scale, so it needs a started view.
        final float dotAreaW = DOT_BUFFER_COUNT * mScaleParams.mScaledDotWidth;
        final float dotAreaH = DOT_BUFFER_COUNT * mScaleParams.mScaledDotHeight;
        final float visibleW = mScaleParams.mVisibleScaledModelWidth + dotAreaW * 2;
        final float visibleH = mScaleParams.mScaledModelHeight + dotAreaH * 2;
        float modelX = mWindowPos.x
                + (mWindowRect.left / (float) mWindowWidth) * visibleW
                + (x / (float) mScreenWidth) * mScaleParams.mVisibleScaledModelWidth;
        // Java's % keeps the sign, so for a width of 1000, -10 % 1000 stays -10 and the next step
        // makes it 990; y is not wrapped.
        modelX %= mModel.getWidth();
        if (modelX < 0) {
            modelX += mModel.getWidth();
        }
        final float modelY = mWindowPos.y
                + (mWindowRect.top / (float) mWindowHeight) * visibleH
                + (y / (float) mScreenHeight) * mScaleParams.mScaledModelHeight;
        return mModel.convertCoordToLocation(modelX, modelY);
    }

    /**
     * Get city array.
     *
     * @return CityInfo array or null(If this view is not started.)
     */
    public CityInfo[] getCities() {
        // null when not started; otherwise whatever the model returns.
        CityInfo[] cities = null;
        if (mIsStarted) {
            cities = mModel.getCities();
        }
        return cities;
    }

    MapModel getModel() {
        return mModel;
    }

    /**
     * Set the center of city by ID.
     *
     * @param cityNo  city ID
     * @param vOffset Vertical offset in pixel of the view bottom.
     */
    public void selectCity(final int cityNo, final float vOffset) {
        selectCity(cityNo, null, EMPTY_TIMEZONE, vOffset);
    }

    /**
     * Set the center of city by ID, tag and time zone.
     *
     * @param cityNo   city ID
     * @param cityTag  city tag
     * @param timezone time zone
     * @param vOffset  Vertical offset in pixel of the view bottom.
     */
    public void selectCity(
            final int cityNo,
            final String cityTag,
            final int timezone,
            final float vOffset
    ) {
        // When started, the city is looked up and centered now. Otherwise the request is stored
        // for startIfReady, which replays it by number because cityNo is not -1; a cityNo of -1
        // would be taken as a lat/lon request, and its MAX_VALUE coordinates would then fail the
        // range test and be skipped.
        if (mIsStarted) {
            CityInfo targetCity = mModel.getCity(cityNo, cityTag, timezone);
            selectCityImpl(targetCity, vOffset);
        } else {
            mInitialCityProfileNo = cityNo;
            mInitialCityTag = cityTag;
            mInitialCityTimezone = timezone;
            mInitialCityLat = Double.MAX_VALUE;
            mInitialCityLon = Double.MAX_VALUE;
            mInitialVOffset = vOffset;
            mIsInitialCitySpecified = true;
        }
    }

    /**
     * Set the center of city by latitude and longitude.
     *
     * @param lat     Latitude of a geographical coordinate
     * @param lon     Longitude of a geographical coordinate
     * @param vOffset Vertical offset in pixel of the view bottom.
     */
    public void selectCity(
            final double lat,
            final double lon,
            final float vOffset
    ) {
        // When started, a lat/lon with no matching model city is ignored. Before start, -1 marks
        // the request as lat/lon, and the replay proceeds only when lat < 90 and lon < 180.
        if (mIsStarted) {
            CityInfo targetCity = mModel.getCity(lat, lon);
            if (targetCity != null) {
                selectCityImpl(targetCity, vOffset);
            }
        } else {
            mInitialCityProfileNo = -1;
            mInitialCityLat = lat;
            mInitialCityLon = lon;
            mInitialVOffset = vOffset;
            mIsInitialCitySpecified = true;
        }
    }

    private void selectCityImpl(CityInfo targetCity, final float vOffset) {
        // A null city falls back to the UTC coordinates from Constants and the zone string "0".
        String timeZone = "0";
        double lat = Constants.UTC_LAT_LNG.latitude;
        double lon = Constants.UTC_LAT_LNG.longitude;
        if (targetCity != null) {
            timeZone = targetCity.getTimeZoneString();
            lat = targetCity.getLatLng().latitude;
            lon = targetCity.getLatLng().longitude;
        } else {
            targetCity = null;
        }
        synchronized (this) {
            // The city's zone string is mapped to the zone the next frame will show; an unknown
            // string leaves any earlier reservation in place. The selection is set at once rather
            // than queued, and moveTo queues the centering.
            if (MapData.TIME_ZONE_MAP.containsKey(timeZone)) {
                mReservedTimezone = MapData.TIME_ZONE_MAP.get(timeZone);
            }
            mSelectedCity = targetCity;
            mIsInitialCitySpecified = true;
            mInitialCity = mSelectedCity;
            mInitialVOffset = vOffset;
            moveTo(lat, lon, vOffset);
        }
    }

    /**
     * Cancel the currently selected city.
     */
    public void cancelCitySelection() {
        // Ignored before start; the sentinel is turned into a null selection on the next frame.
        if (mIsStarted) {
            mNewSelectedCity = CANCEL_SELECTION_CITY;
        }
    }

    /**
     * Get the coordinate of the selected city in the map.
     *
     * @return the settings city coordinate(PointF(-1,-1) if no city is
     * selected)
     */
    public PointF getSelectedCityCoord() {
        // Returns the live PointF that remapWindow overwrites on every call: window-bitmap
        // coordinates minus mDotBufferSize, or (-1, -1) when the selected city was not drawn in
        // the last remapped region.
        return mSelectedCityCoord;
    }

    /**
     * Live PointF giving the screen point where the last move or animation target should appear,
     * corrected for clamping at the model's top and bottom edges.
     */
    public PointF getLastMovedCoord() {
        return mLastMovedCoord;
    }

    /**
     * Move this view to the location specified by latitude / longitude.
     *
     * @param lat        new latitude
     * @param lon        new longitude
     * @param vertOffset new Vertical offset in pixel of the view bottom
     */
    public synchronized void moveTo(
            final double lat,
            final double lon,
            final float vertOffset
    ) {
        // Only records the target; executeMainLoop applies it on the next frame, and a second call
        // before then replaces the first.
        mNewLat = lat;
        mNewLon = lon;
        mNewVertOffset = vertOffset;
        mIsMoved = true;
    }

    public synchronized void moveToAnimate(final double lat, final double lon,
                                           final float vertOffset, final long duration,
                                           final int toCanvasTimezone) {
        // Ignored while an animation runs. The end point is the clamped lat/lon in model
        // coordinates, raised by vertOffset's share of the visible height; for example, a 1000 px
        // screen showing 200 model units and vertOffset 100 gives a rise of 20 units. A start time
        // of -1 tells the loop to start timing on its first animated frame.
        if (mIsStarted) {
            if (!mIsAnimating) {
                mAnimStartPoint = getMapCenterCoords();
                mAnimEndPoint = new PointF();

                double safeLat = lat;
                double safeLon = lon;
                safeLat = Math.max(-90, safeLat);
                safeLat = Math.min(90, safeLat);
                safeLon = Math.max(-180, safeLon);
                safeLon = Math.min(180, safeLon);

                mModel.convertLocationToCoord(safeLat, safeLon, mAnimEndPoint);

                float vertOffsetRatio = vertOffset / mScreenHeight;
                mAnimEndPoint.offset(0, -(mScaleParams.mScaledModelHeight * vertOffsetRatio));

                mAnimStartTimezone = mModel.getTimezone();
                // toCanvasTimezone is turned into a string and back through MapData; the result is
                // the zone shown when the animation ends.
                mAnimEndTimezone = MapData.getTimezone(
                        MapData.getTimezoneString(toCanvasTimezone));
                mNewVertOffset = vertOffset;
                mAnimDuration = duration;

                mAnimStartTime = -1;
                mIsAnimating = true;
            }
        } else {
            // Before start, the animation becomes a plain move with the end zone reserved, which
            // startIfReady does not replay as a position because mIsInitialPosSpecified is not set
            // here.
            mIsMoved = true;
            mNewLat = lat;
            mNewLon = lon;
            mNewVertOffset = vertOffset;
            mReservedTimezone = MapData.getTimezone(
                    MapData.getTimezoneString(toCanvasTimezone));
        }
    }

    /**
     * City name and Marker is Visible or not
     *
     * @param value visible
     */
    public void setCityVisible(final boolean value) {
        // Applied by the next frame, and only if the value differs from the current one.
        mNewOtherCitiesVisible = value;
        mCitiyVisibilityChanged = true;
    }

    /**
     * City name and Marker is Visible or not
     *
     * @return boolean visible
     */
    public boolean isOtherCitiesVisible() {
        return mOtherCitiesVisible;
    }

    public boolean isHighlightTimezone() {
        return mHighlightTimezone;
    }

    /**
     * Without forceUpdate, only the flag changes and takes effect at the next remap. With it, the
     * window is rebuilt now at the reserved zone, or at the current one if none is reserved, and
     * that zone stays reserved for the next frame.
     */
    public void setHighlightTimezone(final boolean value, final boolean forceUpdate) {
        mHighlightTimezone = value;
        if (mIsStarted && forceUpdate) {
            if (mReservedTimezone == EMPTY_TIMEZONE) {
                mReservedTimezone = mModel.getTimezone();
            }
            remapWholeWindow(mReservedTimezone);
        }
    }

    /**
     * Forcibly highlight the given time zone.
     *
     * @param tz time zone to highlight
     */
    public void highlightTimezone(int tz) {
        // Rebuilds at once at tz when started; before start only the flag is set.
        mHighlightTimezone = true;
        if (mIsStarted) {
            remapWholeWindow(tz);
        }
    }

    /**
     * Save the image of current view.
     *
     * @param filename An output file name.
     * @return true if success to save
     */
    public boolean saveScreen(final String filename) {
        // Renders the view into an ARGB_4444 bitmap of the view's size and writes it as PNG,
        // deleting any existing file first. Returns false if opening the file or compressing
        // throws, or if compress returns false.
        final File file = new File(filename);
        if (file.exists()) {
            file.delete();
        }
        final int w = getWidth();
        final int h = getHeight();
        final Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);

        boolean result = false;
        FileOutputStream fos = null;

        if (bmp != null) {
            final Canvas canvas = new Canvas(bmp);
            // Rendering holds the view's monitor, so synchronized requests wait, and
            // mIsSavingScreen keeps the frame loop from forcing its own redraw while it is set.
            synchronized (this) {
                mIsSavingScreen = true;
                canvas.drawColor(mViewParams.mBackgroundColor);
                drawImpl(canvas);

                drawDebugInfo(canvas);
                mIsSavingScreen = false;
            }

            try {
                fos = new FileOutputStream(file);
                result = bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                        // no-op
                    }
                }
            }
            bmp.recycle();
        }
        return result;
    }

    private void notifyMapTouched(final CityInfo selectedCity) {
        // Posted to the handler so that the listener runs on the handler's thread, whether the tap
        // came from onClick or from the frame loop.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnMapGestureEventListener != null) {
                    mOnMapGestureEventListener.onTapped(selectedCity);
                }
            }
        });
    }

    private void notifyMapStart(final boolean started) {
        // started true goes to the start listener and false to the cancel listener; both are read
        // when the post runs, not when it is made.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (started) {
                    if (mOnMapStartListener != null) {
                        mOnMapStartListener.onMapStart();
                    }
                } else {
                    if (mOnMapCancelListener != null) {
                        mOnMapCancelListener.onMapCancel();
                    }
                }
            }
        });
    }

    private void notifyMapFinish() {
        // The finish listener runs before a garbage collection is requested, both inside the
        // posted task.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnMapFinishListener != null) {
                    mOnMapFinishListener.onMapFinish();
                }
                System.gc();
            }
        });
    }

    /**
     * Paint this view if the data needed to paint are ready.
     * May be called by main thread.
     */
    private synchronized void startIfReady() {
        // Needs the surface sized, the view resumed, map data and cities loaded, and the map not
        // yet started; surface changes, onResume and the loader each call this. The first start,
        // or any start after destroyMapView, builds the model, bitmaps and scale; a restart after
        // a pause keeps them. Both paths replay the saved scale and then a pending city, a
        // position or a plain rebuild, and post the first frame.
        if (mIsSurfaceReady && mIsResumed
                && mMapData != null && mCities != null && !mIsStarted) {
            // Init map model
            if (mModel == null) {
                // The buffer is 30 dots; with the default dot size of 1.25 that is (int) 37.5 = 37
                // px.
                mDotBufferSize = (int) (DOT_BUFFER_COUNT * mViewParams.mDotSize);
                // The cast truncates, so the default inner side of 0.75 gives a stroke width of 0.
                mDotPaint.setStrokeWidth((int) mViewParams.mDotInnerSide);

                // Init surface
                setBackgroundColor(Color.TRANSPARENT);
                // Clears the surface to the background before any map data is drawn.
                redraw(false);

                mModel = new MapModel(mMapData, mCities);

                // Init buffer space
                final int dotNumW = (int) (mScreenWidth / mViewParams.mDotSize);
                final int dotNumH = (int) (mScreenHeight / mViewParams.mDotSize);
                mWindowWidth = (int) (mViewParams.mDotSize * dotNumW) + mDotBufferSize * 2;
                mWindowHeight = (int) (mViewParams.mDotSize * dotNumH) + mDotBufferSize * 2;
                // Two floats (x, y) per window pixel; remapWindow writes one point per dot into
                // it.
                mDotPoints = new float[mWindowWidth * mWindowHeight * 2];

                // Two window bitmaps; each scroll copies the current one into the other, shifted
                // by one buffer strip, and flips mCurrentWindow.
                for (int i = 0; i < mWindowBmps.length; i++) {
                    mWindowBmps[i] = Bitmap.createBitmap(
                            mWindowWidth, mWindowHeight,
                            Bitmap.Config.RGB_565
                    );
                    mWindowCanvases[i] = new Canvas(mWindowBmps[i]);
                }

                // Init window position
                mWindowPos.x = 0;
                mWindowPos.y = 0;
                // The visible rect starts inset by one buffer on every side, so a move of up to
                // mDotBufferSize in any direction stays inside the bitmap.
                mWindowRect.set(mDotBufferSize, mDotBufferSize,
                        mDotBufferSize + mScreenWidth, mDotBufferSize + mScreenHeight);

                mScaleParams = new ScaleParams(mModel, mScreenWidth, mScreenHeight,
                        mViewParams.mDotSize);
                // Set before the replay, because selectCity and moveTo check it to act now instead
                // of storing the request again.
                mIsStarted = true;
                if (mInitialScale > 0) {
                    mScaleParams.setScale(mInitialScale);
                }
                if (mIsInitialCitySpecified) {
                    mIsInitialCitySpecified = false;
                    if (mInitialCityProfileNo != -1) {
                        selectCity(mInitialCityProfileNo, mInitialCityTag,
                                mInitialCityTimezone, mInitialVOffset);
                    } else {
                        if (mInitialCityLat < 90 && mInitialCityLon < 180) {
                            selectCity(mInitialCityLat, mInitialCityLon,
                                    mInitialVOffset);
                        }
                    }
                } else if (mIsInitialPosSpecified) {
                    mIsInitialPosSpecified = false;
                    moveTo(mInitialPosLat, mInitialPosLon,
                            mInitialVOffset);
                } else {
                    // With no pending request, rebuilds at the reserved zone, or at the zone under
                    // the window when it is EMPTY_TIMEZONE.
                    remapWholeWindow(mReservedTimezone);
                }
                notifyMapStart(mIsStarted);
            } else {
                // Restart path: mScaleParams and the bitmaps come from the earlier start, so only
                // the saved scale and the pending requests are applied.
                mIsStarted = true;
                if (mInitialScale > 0) {
                    mScaleParams.setScale(mInitialScale);
                }
                if (mIsInitialCitySpecified) {
                    mIsInitialCitySpecified = false;
                    if (mInitialCityProfileNo != -1) {
                        selectCity(mInitialCityProfileNo, mInitialCityTag,
                                mInitialCityTimezone, mInitialVOffset);
                    } else {
                        if (mInitialCityLat < 90 && mInitialCityLon < 180) {
                            selectCity(mInitialCityLat, mInitialCityLon,
                                    mInitialVOffset);
                        }
                    }
                } else if (mIsInitialPosSpecified) {
                    mIsInitialPosSpecified = false;
                    moveTo(mInitialPosLat, mInitialPosLon,
                            mInitialVOffset);
                } else {
                    remapWholeWindow(mReservedTimezone);
                }
            }

            final RenderingStatistics stat = mRenderingStatistics;
            stat.clear();

            // Starts the frame loop; doFrame re-posts itself from here on.
            mChoreographer.postFrameCallback(this);
        }
        else{
            System.gc();
        }
    }

    @Override
    public void doFrame(final long frameTimeNanos) {
        // Re-posts itself while the view is resumed, the surface is ready and the view is visible;
        // otherwise cancelFrame marks the map not started, so only a later startIfReady restarts
        // it.
        if (mIsResumed && mIsSurfaceReady && getVisibility() == VISIBLE) {
            executeMainLoop();

            mChoreographer.postFrameCallback(this);
        } else {
            cancelFrame();
        }
    }

    private void cancelFrame() {
        // Clearing the request flags drops anything not yet replayed; the current scale is kept in
        // mInitialScale for the next start.
        mChoreographer.removeFrameCallback(this);
        mIsStarted = false;
        mIsInitialCitySpecified = false;
        mIsInitialPosSpecified = false;
        if (mScaleParams != null) {
            mInitialScale = mScaleParams.mScale;
        }
    }



    private void executeMainLoop() {
        // Each frame runs in this order: take pending requests, apply a queued selection, apply a
        // visibility change, apply the scale, apply a move, turn fling velocity into a step,
        // advance the animation, scroll by the summed delta, then redraw as the frame-skip
        // statistics allow. Later steps see what earlier ones set; for example, a scale change
        // zeroes mDx and mDy before the scroll step.
        final long start = SystemClock.elapsedRealtime();

        int timezoneToBeReserved;
        boolean isMoved;
        boolean isScaleChanged;
        float scale;
        // Take over the reserved requests inside the synchronized block
        synchronized (this) {
            // The reserved zone is cleared when taken, so it applies only to this frame's
            // rebuilds; EMPTY_TIMEZONE lets each rebuild read the zone under the window.
            timezoneToBeReserved = mReservedTimezone;
            mReservedTimezone = EMPTY_TIMEZONE;

            isMoved = mIsMoved;
            mIsMoved = false;
            isScaleChanged = mWindowScaleChanged;
            mWindowScaleChanged = false;
            scale = mNewWindowScale;
            mNewWindowScale = -1;
        }
        // When the selection leaves a city whose group is above the visible group for this scale,
        // a rebuild at the same scale is forced, so the old city, which was drawn only because it
        // was selected, disappears.
        if (mNewSelectedCity != null) {
            CityInfo nowCity = mSelectedCity;
            mSelectedCity = mNewSelectedCity;
            mIsInitialCitySpecified = true;
            mInitialCity = mSelectedCity;
            if (mInitialCity == CANCEL_SELECTION_CITY) {
                mIsInitialCitySpecified = false;
                mSelectedCity = null;
            }
            mNewSelectedCity = null;
            if (nowCity != null && nowCity != mSelectedCity) {
                if (nowCity.getGroup() > mScaleParams.mVisibleCityGroup
                        && !isScaleChanged) {
                    isScaleChanged = true;
                    scale = mScaleParams.mScale;
                }
            }
            // Only a real selection is reported; a cancellation sends nothing.
            if (mSelectedCity != null) {
                notifyMapTouched(mSelectedCity);
            }
        }
        if (mCitiyVisibilityChanged) {
            mCitiyVisibilityChanged = false;
            // A real change forces a rebuild at the unchanged scale and pins the current zone, so
            // the rebuild does not switch zones.
            if (mOtherCitiesVisible != mNewOtherCitiesVisible) {
                mOtherCitiesVisible = mNewOtherCitiesVisible;
                if (!isScaleChanged) {
                    scale = mScaleParams.mScale;
                    isScaleChanged = true;
                }
                // Reserve the current time zone
                if (timezoneToBeReserved == EMPTY_TIMEZONE) {
                    timezoneToBeReserved = mModel.getTimezone();
                }
            }
        }
        if (isScaleChanged) {
            // Pending drag is discarded and the new scale is stored for restarts. The change in
            // visible span is then passed to the model's getX/getY to place the new origin; for
            // example, zooming from 1 to 2 on a model 1000 high shrinks the span from 1000 to 500,
            // so dy is 500.
            synchronized (this) {
                mDx = 0;
                mDy = 0;
                final float before_visibleWidth = mScaleParams.mVisibleScaledModelWidth;
                final float before_visibleHeight = mScaleParams.mScaledModelHeight;
                mScaleParams.setScale(scale);
                mNewWindowScale = -1;
                mInitialScale = mScaleParams.mScale;
                final float dx = before_visibleWidth
                        - mScaleParams.mVisibleScaledModelWidth;
                final float dy = before_visibleHeight
                        - mScaleParams.mScaledModelHeight;
                setWindowPos(
                        mModel.getX(mWindowPos.x, dx),
                        mModel.getY(mWindowPos.y, dy, mScaleParams.mScaledModelHeight));
                remapWholeWindow(timezoneToBeReserved);
            }

        }
        // Stops all motion and keeps the target as the position to replay on restart, clamping lat
        // to ±90 and lon to ±180.
        if (isMoved) {
            mVelX = 0;
            mVelY = 0;
            mDx = 0;
            mDy = 0;

            double lat = mNewLat;
            double lon = mNewLon;
            final float vertOffset = mNewVertOffset;

            mInitialVOffset = mNewVertOffset;
            mInitialPosLat = mNewLat;
            mInitialPosLon = mNewLon;
            mIsInitialPosSpecified = true;

            mNewLat = 0;
            mNewLon = 0;
            mNewVertOffset = 0;

            lat = Math.max(-90, lat);
            lat = Math.min(90, lat);
            lon = Math.max(-180, lon);
            lon = Math.min(180, lon);

            final PointF downScreenCoord = new PointF();
            mModel.convertLocationToCoord(lat, lon, downScreenCoord);

            // Origin = target minus one buffer strip minus half the visible span; for example,
            // target y 500, strip 6 and span 200 give 394, and vertOffset 100 on a 1000 px screen
            // lowers it by 20 more to 374.
            float windowPosX = downScreenCoord.x - (DOT_BUFFER_COUNT * mScaleParams.mScaledDotWidth)
                    - mScaleParams.mVisibleScaledModelWidth / 2 + 0;
            float windowPosY = downScreenCoord.y - (DOT_BUFFER_COUNT * mScaleParams.mScaledDotHeight)
                    - mScaleParams.mScaledModelHeight / 2;
            windowPosY -= vertOffset / mScreenHeight * mScaleParams.mScaledModelHeight;

            final PointF windowPos = new PointF(windowPosX, windowPosY);

            setWindowPos(windowPos.x, windowPos.y);

            // Puts the rect back at its rest inset to match the freshly computed origin before the
            // full rebuild.
            mWindowRect.offsetTo(mDotBufferSize, mDotBufferSize);

            remapWholeWindow(timezoneToBeReserved);

            // Correct the moved coordinate by the difference between the real map center
            // and the requested one (the window position may have been clamped).
            final float dotAreaH = DOT_BUFFER_COUNT * mScaleParams.mScaledDotHeight;
            final float pos = getMapCenterCoords().y;
            // The model-y gap between the actual and the requested center, divided by the model
            // height and multiplied by the scale, equals gap divided by mScaledModelHeight,
            // because setScale makes that height model height / scale; multiplying by the screen
            // height gives pixels.
            final float c = (pos - (windowPos.y + (mScaleParams.mScaledModelHeight / 2 + dotAreaH)))
                    / mModel.getHeight() * mScaleParams.getScale();
            final float x = mScreenHeight * c;

            // x is the screen center; y is the center plus vertOffset, minus the correction, so at
            // the model's top edge, where the window cannot scroll further, the target is reported
            // higher on the screen.
            mLastMovedCoord.set(mScreenWidth / 2f, mScreenHeight / 2f + vertOffset - x);
        }
        // A fling is used only when no direct delta is pending. Each frame moves by velocity /
        // (1000 / 33) ≈ velocity / 30.3, so 3000 px/s moves about 99 px before dragWindows clamps
        // it to one buffer; velocity then decays by 0.85 and an axis stops below 5 px/s.
        if (mDx == 0 && mDy == 0 && (mVelX != 0 || mVelY != 0)) {
            mDx = mVelX / (1000f / FRAME_DURATION_MS);
            mDy = mVelY / (1000f / FRAME_DURATION_MS);
            mVelX *= 0.85f;
            mVelY *= 0.85f;
            float threshold = 5f;
            if (Math.abs(mVelX) < threshold) {
                mVelX = 0;
            }
            if (Math.abs(mVelY) < threshold) {
                mVelY = 0;
            }
        }

        if (mIsAnimating) {
            final long animUpdatedTime = SystemClock.elapsedRealtime();
            // First animated frame: timing starts now. mWindowPos is moved to the end briefly,
            // only to read the clamped center and set mLastMovedCoord, and is then restored so
            // that the map scrolls there over the following frames.
            if (mAnimStartTime < 0) {
                mAnimStartTime = animUpdatedTime;
                float windowPosX = mAnimStartPoint.x;
                float windowPosY = mAnimStartPoint.y;
                mLastAnimatedPoint = new PointF(windowPosX, windowPosY);

                // Temporarily move mWindowPos to the animation end
                windowPosX = mAnimEndPoint.x - (DOT_BUFFER_COUNT * mScaleParams.mScaledDotWidth)
                        - mScaleParams.mVisibleScaledModelWidth / 2 + 0;
                windowPosY = mAnimEndPoint.y - (DOT_BUFFER_COUNT * mScaleParams.mScaledDotHeight)
                        - mScaleParams.mScaledModelHeight / 2;

                final PointF animeEndWindowPos = new PointF(windowPosX, windowPosY);
                final PointF nowWindowPos = new PointF(mWindowPos.x, mWindowPos.y);

                setWindowPos(animeEndWindowPos.x, animeEndWindowPos.y);

                // Get the map center here and compute the correction of the moved coordinate
                final float pos = getMapCenterCoords().y;
                final float c = (pos - (animeEndWindowPos.y + (mScaleParams.mScaledModelHeight / 2
                        + DOT_BUFFER_COUNT * mScaleParams.mScaledDotHeight)))
                        / mModel.getHeight() * mScaleParams.getScale();
                final float x = mScreenHeight * c;

                mLastMovedCoord.set(mScreenWidth / 2f, mScreenHeight / 2f + mNewVertOffset - x);

                // Restore mWindowPos
                mWindowPos.set(nowWindowPos);
            }

            // A duration of 0 or less gives f = 1 at once, so the animation finishes on its first
            // frame.
            float f = 1;
            if (mAnimDuration > 0) {
                f = Math.min(1, (animUpdatedTime - mAnimStartTime) * 1f / mAnimDuration);
            }

            if (f < 1) {
                float dx = mAnimEndPoint.x - mAnimStartPoint.x;
                // Takes the shorter way around the wrapping x axis: with width 1000, start 900 and
                // end 100, dx -800 becomes 1000 - 900 + 100 = 200; start 100 and end 900 give
                // -200.
                if (Math.abs(dx) > mModel.getWidth() / 2) {
                    if (dx > 0) {
                        // start => 0 and mWidth => end
                        dx = mAnimStartPoint.x + (mModel.getWidth() - mAnimEndPoint.x);
                        dx *= -1;
                    } else {
                        // end => 0 and mWidth => start
                        dx = mModel.getWidth() - mAnimStartPoint.x + mAnimEndPoint.x;
                    }
                }
                // Model deltas become screen pixels through screen size over visible span; the
                // eased fraction gives the total distance so far, and the step is its difference
                // from mLastAnimatedPoint, clamped to one buffer.
                float wx = dx * (mScreenWidth / mScaleParams.mVisibleScaledModelWidth);
                float wy = (mAnimEndPoint.y - mAnimStartPoint.y) * (mScreenHeight / mScaleParams.mScaledModelHeight);
                f = calcAnimateValue(f);
                wx *= f;
                wy *= f;
                float x = mAnimStartPoint.x + wx - mLastAnimatedPoint.x;
                if (x > mDotBufferSize) {
                    x = mDotBufferSize;
                } else if (x < -mDotBufferSize) {
                    x = -mDotBufferSize;
                }
                float y = mAnimStartPoint.y + wy - mLastAnimatedPoint.y;
                if (y > mDotBufferSize) {
                    y = mDotBufferSize;
                } else if (y < -mDotBufferSize) {
                    y = -mDotBufferSize;
                }

                // Negated because dragWindows negates again; velocities are cleared so that a
                // fling does not add to the animation.
                mDx = -x;
                mDy = -y;
                mVelX = 0;
                mVelY = 0;
                mLastAnimatedPoint.offset(x, y);
            } else {
                // Final frame: if start and end differ, the map jumps to the exact end with a full
                // rebuild at the end zone, which also makes up any distance lost to clamped steps;
                // if they coincide, it rebuilds only to switch zone.
                float dx = mAnimStartPoint.x - mAnimEndPoint.x;
                float dy = mAnimStartPoint.y - mAnimEndPoint.y;
                if (dx * dx + dy * dy > Float.MIN_NORMAL) {
                    float windowPosX = mAnimEndPoint.x - (DOT_BUFFER_COUNT * mScaleParams.mScaledDotWidth)
                            - mScaleParams.mVisibleScaledModelWidth / 2 + 0;
                    float windowPosY = mAnimEndPoint.y - (DOT_BUFFER_COUNT * mScaleParams.mScaledDotHeight)
                            - mScaleParams.mScaledModelHeight / 2;

                    final PointF windowPos = new PointF(windowPosX, windowPosY);
                    setWindowPos(windowPos.x, windowPos.y);

                    mWindowRect.offsetTo(mDotBufferSize, mDotBufferSize);

                    remapWholeWindow(mAnimEndTimezone);
                } else {
                    if (mAnimEndTimezone != mModel.getTimezone()) {
                        remapWholeWindow(mAnimEndTimezone);
                    }
                }

                mDx = 0;
                mDy = 0;
                mVelX = 0;
                mVelY = 0;
                mNewVertOffset = 0;

                mIsAnimating = false;
                mAnimStartTime = -1;
            }
        }

        if (mDx != 0 || mDy != 0) {
            // The summed delta is taken and cleared before scrolling, so drags arriving during
            // dragWindows count toward the next frame.
            final float moveX = mDx;
            final float moveY = mDy;
            mDx = 0;
            mDy = 0;

            dragWindows(moveX, moveY, timezoneToBeReserved);
        }

        // Update rendering statistics
        final long loopEnd = SystemClock.elapsedRealtime();
        final long elapsedTimeMS = loopEnd - start;

        final RenderingStatistics stat = mRenderingStatistics;
        // Redraws when processing time plus the mean drawing time fits in 100 ms: 20 ms with a 70
        // ms mean draws, 40 ms does not. Otherwise the skip counter grows, and after 5 skipped
        // frames in a row the sixth is drawn; while a screen is being saved, nothing is forced and
        // nothing is counted.
        stat.addProcessingTime(elapsedTimeMS);
        boolean redrawForced = false;
        if (mIsSavingScreen) {
            // Never force to redraw.
        } else if (MIN_FRAME_DURATION_MS - elapsedTimeMS > stat.getMeanDrawingTime()) {
            // Drawing fits in the minimum frame rate.
            redrawForced = true;
        } else if (stat.getCountSkipDrawing() > FRAME_SKIP_LIMIT) {
            // FPS would be minimum.
            redrawForced = true;
        } else {
            stat.addCountSkipDrawing();
        }
        if (redrawForced) {
            redraw(true);
            stat.resetSkipDrawing();
            // Only forced redraws are timed, measured from loopEnd, so the mean drawing time
            // excludes the loop's own work.
            final long redrawTime = SystemClock.elapsedRealtime() - loopEnd;
            stat.addDrawingTime(redrawTime);
        }
    }

    private PointF getMapCenterCoords() {
        // (-1, -1) when not started. Otherwise: origin plus one buffer strip plus the rect's
        // offset from its rest position, then half the visible span added through the model's
        // getX/getY.
        PointF centerPos = new PointF(-1, -1);
        if (mIsStarted) {
            float modelX = mWindowPos.x + DOT_BUFFER_COUNT * mScaleParams.mScaledDotWidth
                    + (mWindowRect.left - mDotBufferSize);
            float modelY = mWindowPos.y + DOT_BUFFER_COUNT * mScaleParams.mScaledDotHeight
                    + (mWindowRect.top - mDotBufferSize);
            modelX = mModel.getX(modelX, mScaleParams.mVisibleScaledModelWidth / 2f);
            modelY = mModel.getY(modelY, mScaleParams.mScaledModelHeight / 2f, 0);
            centerPos.set(modelX, modelY);
        }
        return centerPos;
    }


    private void dragWindows(
            final float dx,
            final float dy,
            int reservedTimezone
    ) {
        // Moves the visible rect inside the window bitmap by the negated delta, at most one buffer
        // per axis per frame; for example, a delta of 120 px with a 37 px buffer moves 37 px and
        // the rest is lost.
        float moveX = dx * -1;
        float moveY = dy * -1;

        // Buffer Margin
        if (moveX > mDotBufferSize) {
            moveX = mDotBufferSize;
        } else if (moveX < -mDotBufferSize) {
            moveX = -mDotBufferSize;
        }

        if (moveY > mDotBufferSize) {
            moveY = mDotBufferSize;
        } else if (moveY < -mDotBufferSize) {
            moveY = -mDotBufferSize;
        }

        final float topAfterMove = mWindowRect.top + moveY;
        final float bottomAfterMove = mWindowRect.bottom + moveY;

        final float bufHeight = DOT_BUFFER_COUNT * mScaleParams.mScaledDotHeight;

        // Moving up: at the model top, the rect may not go above its rest inset; below the top,
        // remapWindow scrolls in a new strip.
        if (moveY < 0) {
            if (mWindowPos.y <= 0) {
                // Stop up-scroll at top
                if (topAfterMove <= mDotBufferSize) {
                    moveY = 0;
                }
            } else {
                final int comp = (Float.compare(topAfterMove, 0));
            }
        } else {
            // Moving down is stopped when the window already reaches the model's bottom and the
            // rect would reach the bottom inset; a zero move also passes through here with no
            // effect.
            final float windowVisibleHeight = mScaleParams.mScaledModelHeight
                    + bufHeight * 2;
            if (mWindowPos.y + windowVisibleHeight >= mModel.getHeight()
                    && bottomAfterMove >= mWindowHeight - mDotBufferSize) {
                // Stop down-scroll at bottom
                moveY = 0;
            }
        }

        mWindowRect.offset(moveX, moveY);

        // Update positions of cities.
        final RectF acceptRegion = new RectF(
                -mDotBufferSize * 2,
                -mDotBufferSize * 2,
                mScreenWidth + mDotBufferSize * 2,
                mScreenHeight + mDotBufferSize * 2
        );

        // City positions move opposite to the rect so they stay screen-relative; entries more than
        // two buffers outside the screen are dropped, which the copy-on-write list allows during
        // the loop.
        for (final CityLocation location : mInScreenCities) {
            location.mCoord.offset(-moveX, -moveY);
            if (!acceptRegion.contains(location.mCoord.x, location.mCoord.y)) {
                // Exclude from pool.
                mInScreenCities.remove(location);
            }
        }
        // Update timezone.
        synchronized (this) {
            remapWindow();
            final float dotWidth = DOT_BUFFER_COUNT * mScaleParams.mScaledDotWidth;

            // Model x at the screen center and the model-y range of the visible area, used to ask
            // the model which zone lies under it.
            final float drawingCenterX = mWindowPos.x + ((mScaleParams.mVisibleScaledModelWidth / 2) + dotWidth)
                    + (mWindowRect.left / mWindowRect.width()) * mScaleParams.mVisibleScaledModelWidth - dotWidth;
            final float leftCenter = mModel.getX(drawingCenterX, 0);
            final float top = mModel.getY(mWindowPos.y, bufHeight, 0);
            final float topEnd = mModel.getY(mWindowPos.y, mScaleParams.mScaledModelHeight + bufHeight, 0);

            final int nowTimezone = mModel.getTimezone(leftCenter, top, topEnd);

            // When the zone under the center differs from the model's, a full rebuild switches it,
            // preferring a zone reserved this frame.
            if (nowTimezone != mModel.getTimezone()) {
                if (reservedTimezone != EMPTY_TIMEZONE) {
                    remapWholeWindow(reservedTimezone);
                } else {
                    remapWholeWindow(nowTimezone);
                }
            }
        }
    }

    /**
     * When the rect has left the bitmap on a side, the scroll helpers shift the content by one
     * buffer strip and render only the newly exposed strip; a diagonal exit scrolls x and then y,
     * into alternating bitmaps. Cities found in the new strips are made screen-relative and then
     * inserted or updated in mInScreenCities.
     */
    private void remapWindow() {
        List<CityLocation> nowInScreenCities = new ArrayList<>();
        if (mWindowRect.left < 0) {
            // Scrolling in the y direction at the same time
            if (mWindowRect.top < 0) {
                // The y scroll runs after the x scroll and shifts the whole bitmap down by one
                // buffer, so cities from the x strip are moved down by the same buffer to match.
                List<CityLocation> xCities = new ArrayList<>();
                scrollLeft(xCities);

                scrollUp(nowInScreenCities);

                // Merge
                List<CityLocation> result = nowInScreenCities;
                for (CityLocation xCity : xCities) {
                    xCity.mCoord.offset(0, mDotBufferSize);
                    result.add(xCity);
                }

            } else if (mWindowRect.bottom > mWindowHeight) {
                // Scrolling in the y direction at the same time
                List<CityLocation> xCities = new ArrayList<>();
                scrollLeft(xCities);
                scrollDown(nowInScreenCities);
                // Merge
                List<CityLocation> result = nowInScreenCities;
                for (CityLocation xCity : xCities) {
                    xCity.mCoord.offset(0, -mDotBufferSize);
                    result.add(xCity);
                }
            } else {
                scrollLeft(nowInScreenCities);
            }

        } else if (mWindowRect.right > mWindowWidth) {
            // Scrolling in the y direction at the same time
            if (mWindowRect.top <= 0) {
                List<CityLocation> xCities = new ArrayList<>();
                scrollRight(xCities);

                scrollUp(nowInScreenCities);

                // Merge
                List<CityLocation> result = nowInScreenCities;
                for (CityLocation xCity : xCities) {
                    xCity.mCoord.offset(0, mDotBufferSize);
                    result.add(xCity);
                }

            } else if (mWindowRect.bottom > mWindowHeight) {
                // Scrolling in the y direction at the same time
                List<CityLocation> xCities = new ArrayList<>();
                scrollRight(xCities);

                scrollDown(nowInScreenCities);

                // Merge
                List<CityLocation> result = nowInScreenCities;
                for (CityLocation xCity : xCities) {
                    xCity.mCoord.offset(0, -mDotBufferSize);
                    result.add(xCity);
                }
            } else {
                scrollRight(nowInScreenCities);
            }
        } else if (mWindowRect.top < 0) {
            // At the model top no strip is rendered; the rect is clamped to the bitmap's top edge
            // instead.
            if (mWindowPos.y > 0) {
                scrollUp(nowInScreenCities);
            } else {
                float x = mWindowRect.left;
                mWindowRect.offsetTo(x, 0);
            }
        } else if (mWindowRect.bottom >= mWindowHeight) {
            float dotAreaH = DOT_BUFFER_COUNT * mScaleParams.mScaledDotHeight;
            float windowVisibleHeight = mScaleParams.mScaledModelHeight
                    + dotAreaH * 2;

            // Past the model bottom no strip is rendered; the rect is pinned so that its bottom
            // meets the bitmap's bottom edge.
            if ((mWindowPos.y + windowVisibleHeight) < mModel.getHeight()) {
                scrollDown(nowInScreenCities);
            } else {
                float x = mWindowRect.left;
                mWindowRect.offsetTo(x, mWindowHeight - mScreenHeight);
            }
        }

        // Strip coordinates are window-bitmap coordinates, so the rect origin is subtracted before
        // merging. A miss from binarySearch returns -(insertion point) - 1, so incrementing and
        // negating gives the insertion point; for example, -3 becomes 2.
        if (nowInScreenCities.size() > 0) {
            for (CityLocation location : nowInScreenCities) {
                PointF coord = location.mCoord;
                coord.offset(-mWindowRect.left, -mWindowRect.top);
                int index = Collections.binarySearch(mInScreenCities, location,
                        CityLocation.CITY_COORD_BASED_COMPARATOR);
                if (index >= 0) {
                    PointF org = mInScreenCities.get(index).mCoord;
                    org.set(coord.x, coord.y);
                } else {
                    index++;
                    mInScreenCities.add(-index, location);
                }
            }
        }
    }

    private void scrollLeft(List<CityLocation> cities) {
        // Switches to the other bitmap, copies the old content shifted right by one buffer, moves
        // the origin left by one strip in model units, renders the new left strip and moves the
        // rect right by one buffer so the visible content does not jump.
        final Bitmap beforeBmp = mWindowBmps[mCurrentWindow];
        mCurrentWindow = (mCurrentWindow + 1) % 2;
        final Canvas canvas = mWindowCanvases[mCurrentWindow];
        int bw = mWindowWidth - mDotBufferSize;
        int bh = mWindowHeight;
        Rect srcRect = new Rect(0, 0, bw, bh);
        Rect destRect = new Rect(mDotBufferSize, 0, mWindowWidth, mWindowHeight);
        canvas.drawBitmap(beforeBmp, srcRect, destRect, null);

        float dotAreaW = DOT_BUFFER_COUNT * mScaleParams.mScaledDotWidth;
        float dotAreaH = DOT_BUFFER_COUNT * mScaleParams.mScaledDotHeight;

        RectF addingRegion = new RectF(0, 0, mDotBufferSize, mWindowHeight);
        setWindowPos(mWindowPos.x - dotAreaW, mWindowPos.y);
        remapWindow(canvas, addingRegion, mWindowPos.x, mWindowPos.y, dotAreaW,
                mScaleParams.mScaledModelHeight + dotAreaH * 2,
                Color.BLUE, cities);
        mWindowRect.offset(mDotBufferSize, 0);
    }

    private void scrollRight(List<CityLocation> cities) {
        // Mirror of scrollLeft: content shifts left and the new strip on the right is rendered one
        // visible span plus one strip past the new origin.
        final Bitmap beforeBmp = mWindowBmps[mCurrentWindow];
        mCurrentWindow = (mCurrentWindow + 1) % 2;
        final Canvas canvas = mWindowCanvases[mCurrentWindow];
        final Rect srcRect = new Rect(mDotBufferSize, 0, mWindowWidth, mWindowHeight);
        final Rect destRect = new Rect(0, 0, mWindowWidth - mDotBufferSize, mWindowHeight);
        canvas.drawBitmap(beforeBmp, srcRect, destRect, null);

        float dotAreaW = DOT_BUFFER_COUNT * mScaleParams.mScaledDotWidth;
        float dotAreaH = DOT_BUFFER_COUNT * mScaleParams.mScaledDotHeight;

        RectF addingRegion = new RectF(mWindowWidth - mDotBufferSize, 0,
                mWindowWidth, mWindowHeight);

        setWindowPos(mWindowPos.x + dotAreaW, mWindowPos.y);
        remapWindow(canvas, addingRegion, mWindowPos.x + mScaleParams.mVisibleScaledModelWidth + dotAreaW,
                mWindowPos.y,
                dotAreaW,
                mScaleParams.mScaledModelHeight + dotAreaH * 2,
                Color.BLUE, cities);
        mWindowRect.offset(-mDotBufferSize, 0);

    }

    private void scrollUp(List<CityLocation> cities) {
        // Content shifts down by one buffer, and the new top strip is rendered at the new origin,
        // one strip higher in model units.
        final Bitmap beforeBmp = mWindowBmps[mCurrentWindow];
        mCurrentWindow = (mCurrentWindow + 1) % 2;
        final Canvas canvas = mWindowCanvases[mCurrentWindow];
        final Rect srcRect = new Rect(0, 0, mWindowWidth, mWindowHeight - mDotBufferSize);
        final Rect destRect = new Rect(0, mDotBufferSize, mWindowWidth, mWindowHeight);
        canvas.drawBitmap(beforeBmp, srcRect, destRect, null);

        final float dotAreaW = DOT_BUFFER_COUNT * mScaleParams.mScaledDotWidth;
        final float dotAreaH = DOT_BUFFER_COUNT * mScaleParams.mScaledDotHeight;

        final RectF addingRegion = new RectF(0, 0, mWindowWidth, mDotBufferSize);
        setWindowPos(mWindowPos.x, mWindowPos.y - dotAreaH);
        remapWindow(canvas, addingRegion, mWindowPos.x, mWindowPos.y,
                mScaleParams.mVisibleScaledModelWidth + dotAreaW * 2, dotAreaH, Color.YELLOW, cities);
        mWindowRect.offset(0, mDotBufferSize);
    }

    private void scrollDown(List<CityLocation> cities) {
        // Content shifts up, and the new bottom strip is rendered one visible height plus one
        // strip below the new origin.
        final Bitmap beforeBmp = mWindowBmps[mCurrentWindow];
        mCurrentWindow = (mCurrentWindow + 1) % 2;
        final Canvas canvas = mWindowCanvases[mCurrentWindow];
        final Rect srcRect = new Rect(0, mDotBufferSize, mWindowWidth, mWindowHeight);
        final Rect destRect = new Rect(0, 0, mWindowWidth, mWindowHeight - mDotBufferSize);
        canvas.drawBitmap(beforeBmp, srcRect, destRect, null);

        float dotAreaW = DOT_BUFFER_COUNT * mScaleParams.mScaledDotWidth;
        float dotAreaH = DOT_BUFFER_COUNT * mScaleParams.mScaledDotHeight;

        RectF addingRegion = new RectF(0, mWindowHeight - mDotBufferSize,
                mWindowWidth, mWindowHeight);

        setWindowPos(mWindowPos.x, mWindowPos.y + dotAreaH);
        remapWindow(canvas, addingRegion, mWindowPos.x,
                mWindowPos.y + mScaleParams.mScaledModelHeight + dotAreaH,
                mScaleParams.mVisibleScaledModelWidth + dotAreaW * 2, dotAreaH, Color.YELLOW, cities);
        mWindowRect.offset(0, -mDotBufferSize);
    }

    /**
     * Set the TopLeft Coordinate of the drawing window
     */
    private void setWindowPos(float x, float y) {
        // y is clamped so that the window reaches at most one buffer strip past the model's top or
        // bottom. x is wrapped into the map width: with width 1000, -10 becomes 990 and 1010
        // becomes 10.
        final float dotAreaH = DOT_BUFFER_COUNT * mScaleParams.mScaledDotHeight;

        if (y < -dotAreaH) {
            y = -dotAreaH;
        } else if (y > mModel.getHeight() - (mScaleParams.mScaledModelHeight + dotAreaH)) {
            y = mModel.getHeight() - (mScaleParams.mScaledModelHeight + dotAreaH);
        }
        mWindowPos.y = y;
        if (x < 0) {
            x += mMapData.mWidth;
        } else if (x >= mMapData.mWidth) {
            x = x % mMapData.mWidth;
        }
        mWindowPos.x = x;
    }

    private void remapWholeWindow(int requestTimezone) {
        // Clears the city list and renders the whole window bitmap at the current origin. With
        // EMPTY_TIMEZONE, the zone is read from the model at the window's horizontal center;
        // otherwise the requested one is used. During an animation, any zone other than the start
        // zone becomes the end zone, so zones crossed on the way are not shown.
        mInScreenCities.clear();
        final RectF mapRegion = new RectF(0, 0, mWindowWidth, mWindowHeight);
        final float dotAreaW = DOT_BUFFER_COUNT * mScaleParams.mScaledDotWidth;
        final float dotAreaH = DOT_BUFFER_COUNT * mScaleParams.mScaledDotHeight;
        setWindowPos(mWindowPos.x, mWindowPos.y);

        byte mapTimezone;
        if (requestTimezone == EMPTY_TIMEZONE) {
            final PointF lastPos = new PointF(
                    mModel.getX(mWindowPos.x, mScaleParams.mVisibleScaledModelWidth / 2 + dotAreaW),
                    mModel.getY(mWindowPos.y, mScaleParams.mScaledModelHeight + dotAreaH * 2, 0));
            mapTimezone = mModel.getTimezone(lastPos.x, mWindowPos.y, lastPos.y);
        } else {
            mapTimezone = (byte) requestTimezone;
        }
        if (mapTimezone != mModel.getTimezone()) {
            if (mIsAnimating) {
                if (mapTimezone == mAnimStartTimezone) {
                    mModel.setTimezone(mapTimezone);
                } else {
                    mModel.setTimezone(mAnimEndTimezone);
                }
            } else {
                mModel.setTimezone(mapTimezone);
            }
        }
        float visibleW = mScaleParams.mVisibleScaledModelWidth + dotAreaW * 2;
        float visibleH = mScaleParams.mScaledModelHeight + dotAreaH * 2;
        List<CityLocation> result = new ArrayList<>();
        // Renders into the current bitmap without flipping, then makes the found cities
        // screen-relative and inserts them at their binarySearch positions.
        remapWindow(mWindowCanvases[mCurrentWindow], mapRegion, mWindowPos.x, mWindowPos.y,
                visibleW, visibleH, Color.RED, result);
        PointF coord;
        int index;
        for (CityLocation location : result) {
            coord = location.mCoord;
            coord.offset(-mWindowRect.left, -mWindowRect.top);
            index = Collections.binarySearch(mInScreenCities, location,
                    CityLocation.CITY_COORD_BASED_COMPARATOR);
            if (index >= 0) {
                PointF org = mInScreenCities.get(index).mCoord;
                org.set(coord.x, coord.y);
            } else {
                index++;
                mInScreenCities.add(-index, location);
            }
        }
    }

    private void remapWindow(
            final Canvas canvas,
            final RectF winRect,
            final float modelPosX,
            final float modelPosY,
            final float modelW,
            final float modelH,
            final int seaColor,
            List<CityLocation> chackedCities
    ) {
        // The model fills one id per dot of the region. Dot centers are collected into mDotPoints
        // in three contiguous blocks, sea, ground and zone, and each block is drawn with one
        // drawPoints call; cities the model reports are drawn as dots and, when a list is given,
        // returned with window coordinates.
        float dotNumW = winRect.width() / mViewParams.mDotSize;
        float dotNumH = winRect.height() / mViewParams.mDotSize;
        byte[] ids = new byte[(int) (dotNumW * dotNumH)];
        LinkedHashMap<CityInfo, Point> inScreenCities = null;
        if (chackedCities != null) {
            inScreenCities = new LinkedHashMap<>();
            chackedCities.clear();
        }
        int[] retValues = new int[3];
        mModel.getMap(modelPosX, modelPosY, modelW, modelH,
                ids, dotNumW, dotNumH, inScreenCities, retValues);

        // Points are stored as sea, ground and time zone dots in this order.
        int countSea = 0;
        // retValues[0] and [1] give the sea and ground dot counts, which set where each block
        // starts: 10 sea and 5 ground dots put ground points at index 20 and zone points at 30.
        int countGround = retValues[0] * 2;
        int countTz = countGround + retValues[1] * 2;

        canvas.save();
        mClippingPaint.setColor(mViewParams.mBackgroundColor);
        // The region is first filled with the background, so content left in this bitmap from
        // earlier frames does not show through.
        canvas.drawRect(winRect, mClippingPaint);

        int id;
        for (int y = 0; y < (int) dotNumH; y++) {
            int idx = (int) (y * dotNumW);
            for (int x = 0; x < (int) dotNumW; x++) {
                id = ids[idx + x];
                // Ids other than 0, 100 and 101 produce no point and leave the background showing.
                if (id == 0) {
                    mDotPoints[countSea++] = winRect.left + x * mViewParams.mDotSize
                            + mViewParams.mDotSize / 2.0f;
                    mDotPoints[countSea++] = winRect.top + y * mViewParams.mDotSize
                            + mViewParams.mDotSize / 2.0f;
                } else if (id == 100) {
                    mDotPoints[countGround++] = (winRect.left + x * mViewParams.mDotSize
                            + mViewParams.mDotSize / 2.0f);
                    mDotPoints[countGround++] = (winRect.top + y * mViewParams.mDotSize
                            + mViewParams.mDotSize / 2.0f);
                } else if (id == 101) {
                    mDotPoints[countTz++] = (winRect.left + x * mViewParams.mDotSize
                            + mViewParams.mDotSize / 2.0f);
                    mDotPoints[countTz++] = (winRect.top + y * mViewParams.mDotSize
                            + mViewParams.mDotSize / 2.0f);
                }
            }
        }
        // Sea
        if (countSea > 0) {
            mDotPaint.setColor(mViewParams.mDotSeaColor);
            canvas.drawPoints(mDotPoints, 0, countSea, mDotPaint);
        }

        // Ground
        if (countGround - countSea > 0) {
            mDotPaint.setColor(mViewParams.mDotGroundColor);
            canvas.drawPoints(mDotPoints, countSea, countGround - countSea,
                    mDotPaint);
        }

        // time Zone
        if (countTz - countGround > 0) {
            // With highlighting off, zone dots take the ground color and cannot be told apart from
            // land.
            if (mHighlightTimezone) {
                mDotPaint.setColor(mViewParams.mDotTzColor);
            } else {
                mDotPaint.setColor(mViewParams.mDotGroundColor);
            }
            canvas.drawPoints(mDotPoints, countGround, countTz - countGround,
                    mDotPaint);
        }
        PointF selectedCityCoord = new PointF(-1, -1);
        if (inScreenCities != null && inScreenCities.size() > 0) {
            int index = 0;
            float cx;
            float cy;
            final float[] cityBlockPoints = new float[inScreenCities.size() * 2];
            for (Map.Entry<CityInfo, Point> entity : inScreenCities.entrySet()) {
                CityInfo city = entity.getKey();
                boolean needDraw;

                // Cities numbered 9000 or above are never drawn
                if (city.getCityNo() < 9000) {
                    // The selected city is always drawn; other cities are drawn only if their
                    // group is within the visible group for the scale and other cities are
                    // visible.
                    if (city == mSelectedCity) {
                        needDraw = true;
                    } else if (city.getGroup() <= mScaleParams.mVisibleCityGroup) {
                        needDraw = mOtherCitiesVisible;
                    } else {
                        needDraw = false;
                    }
                } else {
                    needDraw = false;
                }

                if (needDraw) {
                    final Point coord = entity.getValue();
                    cx = winRect.left + coord.x * mViewParams.mDotSize
                            + mViewParams.mDotSize / 2.0f;
                    cy = winRect.top + coord.y * mViewParams.mDotSize
                            + mViewParams.mDotSize / 2.0f;
                    cityBlockPoints[index++] = cx;
                    cityBlockPoints[index++] = cy;

                    if (chackedCities != null) {
                        CityLocation inScreen = new CityLocation(city);
                        inScreen.mCoord.set(cx, cy);
                        chackedCities.add(inScreen);
                    }
                    if (city == mSelectedCity) {
                        // Stored minus the buffer, that is, relative to the rect's rest position
                        // and not to its current scroll.
                        selectedCityCoord.set(cx - mDotBufferSize, cy - mDotBufferSize);
                    }
                }
            }
            if (index > 0) {
                mDotPaint.setColor(mViewParams.mDotCityColor);
                canvas.drawPoints(cityBlockPoints, 0, index, mDotPaint);
            }
        }
        // Written on every call, so a strip render that misses the selected city resets it to (-1,
        // -1).
        mSelectedCityCoord.set(selectedCityCoord);
        canvas.restore();
    }

    /**
     * Clears the surface canvas to the background and, with data, draws the map and markers;
     * lockCanvas returns null when no surface is available, and then nothing is drawn.
     */
    private synchronized void redraw(final boolean withData) {
        if (mHolder != null) {
            final Canvas canvas = mHolder.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(mViewParams.mBackgroundColor);
                if (withData) {
                    drawImpl(canvas);
                    drawDebugInfo(canvas);
                }
                mHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    private void drawImpl(final Canvas canvas) {
        // Copies the screen-sized part of the current bitmap at the rounded rect position, then
        // draws a marker and name for each non-virtual city. With other cities visible, every name
        // uses mUnfocusedCityNameDrawer, restyled for each city; otherwise only the selected city
        // is drawn, with the large drawer.
        final int winStartX = Math.round(mWindowRect.left);
        final int winStartY = Math.round(mWindowRect.top);

        final Rect portion = new Rect(
                winStartX,
                winStartY,
                winStartX + mScreenWidth,
                winStartY + mScreenHeight
        );
        final Rect destRect = new Rect(0, 0, mScreenWidth, mScreenHeight);
        canvas.drawBitmap(mWindowBmps[mCurrentWindow], portion, destRect, null);

        for (final CityLocation location : mInScreenCities) {
            if (location.isVirtualCity()) {
                continue;
            }

            Bitmap maker = null;
            float size = 0;
            float nameMargin = 0;
            WorldMapCityNameDrawer nameDrawer = null;
            final String cityName = location.mCity.getCityName();
            if (mOtherCitiesVisible) {
                nameDrawer = mUnfocusedCityNameDrawer;
                if (location.mCity == mSelectedCity) {
                    maker = mCityMarker;
                    size = mCityMarkerSize;
                    nameMargin = mViewParams.mCityNameMargin;

                    nameDrawer.setBaseColor(mViewParams.mSelectedCityNameBaseColor);
                    nameDrawer.setTypeface(mViewParams.mSelectedCityNameTypeface);
                    nameDrawer.setTextColor(mViewParams.mSelectedCityNameColor);
                    nameDrawer.setTextSize(mViewParams.mSelectedCityNameTextSize);

                } else {
                    // CURRENT_LOCATION keeps a name margin of 0, so its name is placed at the
                    // marker center; types not listed get no marker.
                    switch (location.mCity.getCityType()) {
                        case MY_POINT:
                            maker = mPointMarker;
                            size = mPointMarkerSize;
                            nameMargin = mViewParams.mPointNameMargin;
                            break;
                        case WT_CITY:
                            maker = mUnfocusedCityMarker;
                            size = mUnfocusedCityMarkerSize;
                            nameMargin = mViewParams.mUnfocusedCityNameMargin;
                            break;
                        case CURRENT_LOCATION:
                            maker = mCurrentLocationMarker;
                            size = mCurrentLocationMarkerSize;
                    }
                    nameDrawer.setBaseColor(mViewParams.mCityNameBaseColor);
                    nameDrawer.setTypeface(mViewParams.mCityNameTypeface);
                    nameDrawer.setTextColor(mViewParams.mCityNameColor);
                    nameDrawer.setTextSize(mViewParams.mCityNameTextSize);
                }
            } else if (location.mCity == mSelectedCity) {
                nameDrawer = mCityNameDrawer;
                maker = mSelectedCityMarker;
                size = mSelectedCityMarkerSize;
                nameMargin = mViewParams.mSelectedCityNameMargin;
            }

            final float baseX = location.mCoord.x;
            final float baseY = location.mCoord.y;
            // The marker is scaled into a square of side size centered on the city.
            if (maker != null) {
                canvas.drawBitmap(maker, null,
                        new RectF(baseX - (size / 2), baseY - (size / 2),
                                baseX + (size / 2), baseY + (size / 2)),
                        null);
            }

            if (nameDrawer != null) {
                if (!TextUtils.isEmpty(cityName)) {
                    // MY_POINT names are drawn with the point name icon and its right margin.
                    if (location.mCity.getCityType() == CityInfo.CityType.MY_POINT){
                        nameDrawer.drawCityName(canvas, cityName, baseX, baseY - nameMargin,
                            mPointNameIcon, mPointNameIconSize,
                        mViewParams.mPointNameIconRightMargin);
                    }
                    else{
                        nameDrawer.drawCityName(canvas, cityName, baseX, baseY - nameMargin);
                    }
                }
            }
        }
    }


    /**
     * Calculate a suitable animation value.
     *
     * @param t Value in 0.0 to 1.0.
     * @return Animation value in 0.0 to 1.0.
     */
    private static float calcAnimateValue(final float t) {
        // Smoothstep 3t² - 2t³, which starts and ends slowly: t = 0.25 gives 0.15625 and t = 0.5
        // gives 0.5.
        if (t < 0f) {
            return 0f;
        } else if (1f <= t) {
            return 1f;
        }
        return t * t * (3.0f - 2.0f * t);
    }

    private void drawDebugInfo(final Canvas canvas) {
    }

    public CityInfo getCity(int cityNo) {
        return null;
    }

    /* Listener */
    public enum GestureEventStatus {
        /** The gesture starts. */
        Start,
        /** The gesture continues. */
        Update,
        /** The gesture ends. */
        End
    }

    /** Listener of gesture events on the map */
    public interface OnMapGestureEventListener {
        /**
         * Called directly from the scale detector with Start and End; newScale is the gesture's
         * running product before setScaleImpl clamps it.
         */
        void onScaled(final GestureEventStatus eventState, final float newScale);

        /**
         * Called directly from onTouchEvent with Start on the first move past the threshold,
         * Update on later moves, and End on up or when a pinch begins.
         */
        void onDragged(final GestureEventStatus eventState);

        /**
         * Posted through the handler with the selected city, or with a CURRENT_LOCATION CityInfo
         * holding the tapped lat/lon for a tap on empty map.
         */
        void onTapped(final CityInfo city);
    }

    /**
     * Listener of the map starting.
     */
    public interface OnMapStartListener {
        /**
         * The map is started.
         */
        void onMapStart();
    }

    /**
     * Listener of the map canceled.
     */
    public interface OnMapCancelListener {
        /**
         * The map is canceled.
         */
        void onMapCancel();
    }

    /**
     * Listener of the map finishing.
     */
    public interface OnMapFinishListener {
        /**
         * The map is finished.
         */
        void onMapFinish();
    }

    /** Surface callback for surface status */
    private final SurfaceHolder.Callback mSrufaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(final SurfaceHolder holder, final int format, final int width,
                                   final int height) {
            // Records the size that startIfReady uses when it builds the window, then tries to
            // start.
            mScreenWidth = width;
            mScreenHeight = height;
            mIsSurfaceReady = true;
            startIfReady();
        }

        @Override
        public void surfaceDestroyed(final SurfaceHolder holder) {
            // Marks the surface as gone before stopping the loop, so a startIfReady running now
            // does not restart it.
            mIsSurfaceReady = false;

            cancelFrame();
        }

        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
        }

    };

    /**
     * onTouchEvent reads and resets this listener's mIsScaleChanged to tell taps from pinches.
     */
    private final MapScaleGestureListener mScaleGestureListener =
            new MapScaleGestureListener();

    /** Detector of scale gesture for the map. */
    private class MapScaleGestureListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /** The current drawing scale. */
        float mScale = 1.0f;
        /** Scale is changed */
        boolean mIsScaleChanged = false;

        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            // Multiplies the running gesture scale by each incremental factor; the product itself
            // is not clamped, and setScaleImpl clamps only the value it stores.
            mScale *= detector.getScaleFactor();
            setScaleImpl(mScale);
            return true;
        }

        @Override
        public boolean onScaleBegin(final ScaleGestureDetector detector) {
            // The gesture starts from the map's current scale, so a new pinch continues from where
            // the last one ended.
            mIsScaling = true;
            mIsScaleChanged = true;
            mScale = mScaleParams.mScale * detector.getScaleFactor();
            setScaleImpl(mScale);
            final OnMapGestureEventListener l = mOnMapGestureEventListener;
            if (l != null) {
                l.onScaled(GestureEventStatus.Start, mScale);
            }
            return true;
        }

        @Override
        public void onScaleEnd(final ScaleGestureDetector detector) {
            mIsScaling = false;
            final OnMapGestureEventListener l = mOnMapGestureEventListener;
            if (l != null) {
                l.onScaled(GestureEventStatus.End, mScale);
            }
        }

    }

    private final GestureDetector.OnGestureListener mDragVelocityListener =
            new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(final MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2,
                               final float velocityX,
                               final float velocityY) {
            // Turns fling velocity into a velocity-only drag; onTouchEvent ignores the detector's
            // return value, so returning false has no effect there.
            drag(0, 0, velocityX, velocityY);
            return false;
        }

        @Override
        public void onLongPress(final MotionEvent e) {
        }

        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2,
                                final float distanceX, final float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(final MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            return false;
        }
    };

    /**
     * Rendering statistics.
     *
     * Keeps some time data.
     */
    private static class RenderingStatistics {

        /**
         * Ring buffers of the last 30 samples with running sums, so each mean is one division;
         * once a buffer is full, each add subtracts the value it overwrites, so after 31 samples
         * the oldest is gone and the mean divides by 30.
         */
        private static final int NUM_DATA = 30;

        private long[] mProcessingTimes = new long[NUM_DATA];
        private long[] mDrawingTimes = new long[NUM_DATA];

        private int mProcessingTimeHead = 0;
        private int mCountProcessingTime = 0;
        private int mDrawingTimeHead = 0;
        private int mCountDrawingTime = 0;

        private long mSumProcessingTime = 0;
        private long mSumDrawingTime = 0;

        private int mCountSkipDrawing = 0;


        public void clear() {
            mProcessingTimeHead = 0;
            mCountProcessingTime = 0;
            mDrawingTimeHead = 0;
            mCountDrawingTime = 0;
            mSumProcessingTime = 0;
            mSumDrawingTime = 0;
            mCountSkipDrawing = 0;
        }

        public void addProcessingTime(final long elapsedTimeMS) {
            if (mCountProcessingTime < NUM_DATA) {
                mCountProcessingTime++;
            } else {
                mSumProcessingTime -= mProcessingTimes[mProcessingTimeHead];
            }
            mSumProcessingTime += elapsedTimeMS;
            mProcessingTimes[mProcessingTimeHead] = elapsedTimeMS;
            mProcessingTimeHead = (mProcessingTimeHead + 1) % NUM_DATA;
        }

        public void addDrawingTime(final long elapsedTimeMS) {
            if (mCountDrawingTime < NUM_DATA) {
                mCountDrawingTime++;
            } else {
                mSumDrawingTime -= mDrawingTimes[mDrawingTimeHead];
            }
            mSumDrawingTime += elapsedTimeMS;
            mDrawingTimes[mDrawingTimeHead] = elapsedTimeMS;
            mDrawingTimeHead = (mDrawingTimeHead + 1) % NUM_DATA;
        }

        public long getMeanProcessingTime() {
            long meanProcessingTime = 0;
            if (mCountProcessingTime > 0) {
                // Integer division: a sum of 100 over 30 samples gives 3.
                meanProcessingTime = mSumProcessingTime / mCountProcessingTime;
            }
            return meanProcessingTime;
        }

        public long getMeanDrawingTime() {
            long meanDrawingTime = 0;
            if (mCountDrawingTime > 0) {
                meanDrawingTime = mSumDrawingTime / mCountDrawingTime;
            }
            return meanDrawingTime;
        }

        /**
         * Counts frames skipped in a row; executeMainLoop forces a redraw once it exceeds
         * FRAME_SKIP_LIMIT and then resets it.
         */
        public int getCountSkipDrawing() {
            return mCountSkipDrawing;
        }

        public void addCountSkipDrawing() {
            mCountSkipDrawing += 1;
        }

        public void resetSkipDrawing() {
            mCountSkipDrawing = 0;
        }

    }

    /**
     * Scale parameters.
     */
    private static class ScaleParams {

        private float mScale;
        private final MapModel mModel;
        private final int mScreenWidth;
        private final int mScreenHeight;
        public float mVisibleScaledModelWidth;
        public float mScaledModelHeight;
        private float mScaledDotWidth;
        private float mScaledDotHeight;
        private final float mDotSize;
        /**
         * Index into Constants.VISIBLE_CITY_ZOOMS; unselected cities with a group above it are not
         * drawn.
         */
        private int mVisibleCityGroup;

        /**
         * Constructor.
         * The scale ratio is initialized to 1.0.
         *
         * @param model   the map model
         * @param width   the screen width
         * @param height  the screen height
         * @param dotSize the display dot size
         */
        public ScaleParams(final MapModel model, final int width, final int height, final float dotSize) {
            mModel = model;
            mScreenWidth = width;
            mScreenHeight = height;
            mDotSize = dotSize;

            setScale(1.0f);
        }

        /**
         * Set a scale.
         *
         * @param scale the scale ratio
         */
        public void setScale(final float scale) {
            // Visible model height is model height / scale, and width follows the screen's dot
            // aspect ratio; each scaled dot is one dot's share of the visible span. For example,
            // height 1000 at scale 2 gives 500, and an 864 x 1536 dot screen gives a width of
            // 281.25.
            mScale = scale;
            final int dotNumW = (int) (mScreenWidth / mDotSize);
            final int dotNumH = (int) (mScreenHeight / mDotSize);
            final float aspect = dotNumW * 1f / dotNumH;
            mScaledModelHeight = mModel.getHeight() / mScale;
            mVisibleScaledModelWidth = mScaledModelHeight * aspect;
            mScaledDotWidth = (mDotSize * 1.0f / mScreenWidth) * mVisibleScaledModelWidth;
            mScaledDotHeight = (mDotSize * 1.0f / mScreenHeight) * mScaledModelHeight;

            // The group becomes the index before the first threshold above the scale; with
            // thresholds 1, 3 and 8, scale 4 gives group 1. If no threshold is above the scale,
            // the previous value stays, and if the first one is above it, the group is -1.
            for (int i = 0; i < Constants.VISIBLE_CITY_ZOOMS.length; i++) {
                if (Constants.VISIBLE_CITY_ZOOMS[i] > mScale) {
                    mVisibleCityGroup = i - 1;
                    break;
                }
            }
        }

        /**
         * Get the current scale values.
         *
         * @return the scale ratio
         */
        public float getScale() {
            return mScale;
        }

    }

}
