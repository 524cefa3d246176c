package com.dradania.casiolib.application;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

import com.dradania.casiolib.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * A receiver that hands its work to a service while holding a partial wake lock, so the device
 * does not sleep between the broadcast and the service's work.<br>
 * {@link #startWakefulService(Context, Intent)} takes the lock and marks the intent with its id;
 * the service calls {@link #completeWakefulIntent(Intent)} with the same intent when its work is
 * done.
 */
public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {

    private static final String EXTRA_WAKE_LOCK_ID = "com.dradania.casiolib.application.wakelockid";
    /** A lock not released by then is released by the system, so a lost intent can't keep the device awake. */
    private static final long WAKE_LOCK_TIMEOUT = TimeUnit.MINUTES.toMillis(1);

    private static final SparseArray<PowerManager.WakeLock> sActiveWakeLocks = new SparseArray<PowerManager.WakeLock>();
    private static int sNextId = 1;

    /**
     * Starts the service of the intent while holding a partial wake lock.
     *
     * @param context the context
     * @param intent  the intent for the service; it gets the extra that names the lock
     * @return what {@link Context#startService(Intent)} returns; null when no service was started
     *         (then no lock is held)
     */
    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (sActiveWakeLocks) {
            final int id = sNextId;
            sNextId++;
            if (sNextId <= 0) {
                sNextId = 1;
            }

            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            final ComponentName component = context.startService(intent);
            if (component == null) {
                return null;
            }

            final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "casiolib:wake:" + component.flattenToShortString());
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(WAKE_LOCK_TIMEOUT);
            sActiveWakeLocks.put(id, wakeLock);
            return component;
        }
    }

    /**
     * Releases the wake lock that {@link #startWakefulService(Context, Intent)} took for the intent.
     *
     * @param intent the intent the service received
     * @return true when a lock was released; false when the intent was not started wakefully or
     *         its lock is already gone
     */
    public static boolean completeWakefulIntent(Intent intent) {
        final int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        synchronized (sActiveWakeLocks) {
            final PowerManager.WakeLock wakeLock = sActiveWakeLocks.get(id);
            if (wakeLock == null) {
                Log.w(Log.Tag.OTHER, "No active wake lock id #" + id);
                return false;
            }
            wakeLock.release();
            sActiveWakeLocks.remove(id);
            return true;
        }
    }
}
