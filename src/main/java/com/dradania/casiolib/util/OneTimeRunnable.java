package com.dradania.casiolib.util;

/**
 * A Runnable whose task runs only on the first run(). Later calls do nothing, so the same
 * instance may be handed to more than one trigger (e.g. two alarms for one wakeup).
 */
public abstract class OneTimeRunnable implements Runnable {

    private boolean mDone = false;

    @Override
    public final void run() {
        synchronized (this) {
            if (mDone) {
                return;
            }
            mDone = true;
        }
        runTask();
    }

    /**
     * The task, run at most once.
     */
    public abstract void runTask();
}
