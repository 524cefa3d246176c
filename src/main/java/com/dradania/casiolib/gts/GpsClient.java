package com.dradania.casiolib.gts;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Location from the Android {@link LocationManager}: the last known one, or one new fix.
 * <p>Each load asks the providers once and answers its listener exactly once, on the handler
 * given to the constructor.</p>
 */
public class GpsClient {
    /**
     * What the location is for.
     */
    public enum UseType {
        /**
         * Time correction: a GPS fix is waited for, because only it carries the GPS time; a
         * network fix is used only if none comes in time.
         */
        GTS,
        /**
         * Anything else: the first fix from any provider.
         */
        OTHER
    }

    public interface IOnGpsLoadListener {
        /**
         * @param location the location, or null when none could be had.
         */
        void onLoad(Location location);
    }

    /** How long a time-correction load waits for a GPS fix. */
    private static final long TIMEOUT_GTS = TimeUnit.SECONDS.toMillis(60);
    /** How long any other load waits for a fix. */
    private static final long TIMEOUT_OTHER = TimeUnit.SECONDS.toMillis(30);
    /** How long a load for Location and Radio Information waits for a GPS fix. */
    private static final long TIMEOUT_LOCATION_AND_RADIO_INFORMATION = TimeUnit.SECONDS.toMillis(60);

    private final Context mContext;
    private final Handler mHandler;
    private final UseType mUseType;

    /**
     * @param context the context whose LocationManager is asked.
     * @param handler the handler that runs the listeners (the main thread's when null).
     * @param useType what the location is for.
     */
    public GpsClient(@NonNull Context context, @Nullable Handler handler, @NonNull UseType useType) {
        mContext = context;
        mHandler = (handler != null) ? handler : new Handler(Looper.getMainLooper());
        mUseType = useType;
    }

    /**
     * The newest of the locations that the GPS and network providers last had.
     *
     * @return the location, or null without location permission or without any fix yet.
     */
    @Nullable
    public static Location getLastKnownLocation(@NonNull Context context, @NonNull UseType useType) {
        if (!hasPermission(context)) {
            Log.d(Log.Tag.GTS, "GpsClient#getLastKnownLocation(" + useType + ") permission is denied.");
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())) {
                newest = location;
            }
        }
        Log.d(Log.Tag.GTS, "GpsClient#getLastKnownLocation(" + useType + ") location=" + newest);
        return newest;
    }

    /**
     * Asks the enabled GPS and network providers for one new fix.
     *
     * @param listener          gets the fix; or, when none comes in time (or location is off or not
     *                          permitted), {@code lastKnownLocation}.
     * @param lastKnownLocation the location to answer with when no fix comes, may be null.
     */
    public void loadLocation(@NonNull IOnGpsLoadListener listener, @Nullable Location lastKnownLocation) {
        List<String> providers = new ArrayList<>();
        providers.add(LocationManager.GPS_PROVIDER);
        providers.add(LocationManager.NETWORK_PROVIDER);
        long timeout = (mUseType == UseType.GTS) ? TIMEOUT_GTS : TIMEOUT_OTHER;
        new Request(mContext, providers, mUseType == UseType.GTS, timeout, listener, lastKnownLocation).start();
    }

    /**
     * Asks the GPS provider alone for one accurate fix, for the Location and Radio Information
     * of the home time city.
     *
     * @param context  the context whose LocationManager is asked.
     * @param listener gets the fix, or null when none comes in time (or GPS is off or not
     *                 permitted).
     */
    public void loadLocationForLocationAndRadioInformation(@NonNull Context context, @NonNull IOnGpsLoadListener listener) {
        List<String> providers = new ArrayList<>();
        providers.add(LocationManager.GPS_PROVIDER);
        new Request(context, providers, true, TIMEOUT_LOCATION_AND_RADIO_INFORMATION, listener, null).start();
    }

    private static boolean hasPermission(@NonNull Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * One load: registered with the providers until it answers, on a fix, a timeout or the last
     * provider being turned off.
     */
    private class Request implements LocationListener, Runnable {
        private final Context mRequestContext;
        private final LocationManager mLocationManager;
        private final List<String> mProviders;
        private final boolean mWaitForGps;
        private final long mTimeout;
        private final IOnGpsLoadListener mListener;
        @Nullable
        private final Location mFallback;
        /** A network fix kept while a GPS fix is waited for. */
        @Nullable
        private Location mBest;
        private boolean mFinished;

        Request(Context context, List<String> providers, boolean waitForGps, long timeout, IOnGpsLoadListener listener, @Nullable Location fallback) {
            mRequestContext = context;
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            mProviders = providers;
            mWaitForGps = waitForGps;
            mTimeout = timeout;
            mListener = listener;
            mFallback = fallback;
        }

        void start() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!hasPermission(mRequestContext)) {
                        Log.d(Log.Tag.GTS, "GpsClient#load(" + mUseType + ") permission is denied.");
                        finish(mFallback);
                        return;
                    }
                    List<String> enabled = new ArrayList<>();
                    for (String provider : mProviders) {
                        if (mLocationManager.isProviderEnabled(provider)) {
                            enabled.add(provider);
                        }
                    }
                    Log.d(Log.Tag.GTS, "GpsClient#load(" + mUseType + ") providers=" + enabled + ", timeout=" + mTimeout);
                    if (enabled.isEmpty()) {
                        finish(mFallback);
                        return;
                    }
                    // The timeout is posted first, so a request that never delivers still ends.
                    mHandler.postDelayed(Request.this, mTimeout);
                    for (String provider : enabled) {
                        mLocationManager.requestLocationUpdates(provider, 0, 0, Request.this, mHandler.getLooper());
                    }
                }
            });
        }

        private void finish(@Nullable Location location) {
            if (mFinished) {
                return;
            }
            mFinished = true;
            mHandler.removeCallbacks(this);
            mLocationManager.removeUpdates(this);
            Log.d(Log.Tag.GTS, "GpsClient#load(" + mUseType + ") location=" + location);
            mListener.onLoad(location);
        }

        /**
         * Timeout.
         */
        @Override
        public void run() {
            Log.d(Log.Tag.GTS, "GpsClient#load(" + mUseType + ") timeout.");
            finish(mBest != null ? mBest : mFallback);
        }

        @Override
        public void onLocationChanged(Location location) {
            if (!mWaitForGps || LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                finish(location);
            } else {
                mBest = location;
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            for (String requested : mProviders) {
                if (mLocationManager.isProviderEnabled(requested)) {
                    return;
                }
            }
            Log.d(Log.Tag.GTS, "GpsClient#load(" + mUseType + ") providers are disabled.");
            finish(mBest != null ? mBest : mFallback);
        }
    }
}
