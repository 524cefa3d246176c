package com.dradania.casiolib.application;

import android.content.Context;

import com.dradania.casiolib.phonefinder.PhoneFinderSoundPlayer;
import com.dradania.casiolib.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Phone finder ("Find Me"): the watch asks the phone to make itself found.<br>
 * Showing plays the preset sound in a loop until Find Me is hidden, and tells the listeners,
 * which show the alert on the screen.
 */
public class FindMeHandler {

    /**
     * Told when Find Me is shown or hidden.
     */
    public interface IFindMeStateListener {
        /**
         * @param aShowing true when Find Me was shown, false when it was hidden
         */
        void onChangedFindMeState(boolean aShowing);
    }

    private final Context mContext;
    private final String mPresetSoundFileName;
    private final PhoneFinderSoundPlayer mSoundPlayer;
    private final List<IFindMeStateListener> mListeners = new CopyOnWriteArrayList<IFindMeStateListener>();
    private boolean mShowing = false;

    /**
     * Must be created on a thread with a Looper (the sound player's handler binds to it).
     *
     * @param aContext             the context
     * @param aPresetSoundFileName the asset name of the sound to play
     */
    public FindMeHandler(Context aContext, String aPresetSoundFileName) {
        mContext = aContext;
        mPresetSoundFileName = aPresetSoundFileName;
        mSoundPlayer = new PhoneFinderSoundPlayer(aContext, aContext.getAssets());
    }

    public void addListener(IFindMeStateListener aListener) {
        if (!mListeners.contains(aListener)) {
            mListeners.add(aListener);
        }
    }

    public void removeListener(IFindMeStateListener aListener) {
        mListeners.remove(aListener);
    }

    /**
     * Shows Find Me. A second call while it is shown only starts the sound if it is asked for and
     * not playing.
     *
     * @param useAlarm true to play the preset sound until {@link #hideFindMe()}
     */
    public void showFindMe(boolean useAlarm) {
        Log.d(Log.Tag.USER, "showFindMe() useAlarm=" + useAlarm + ", showing=" + mShowing);
        final boolean changed;
        synchronized (this) {
            if (useAlarm && !mSoundPlayer.isPlaying()) {
                boolean played = mSoundPlayer.playSound(mContext, mPresetSoundFileName, -1);
                Log.d(Log.Tag.USER, "showFindMe() play " + mPresetSoundFileName + " result=" + played);
            }
            changed = !mShowing;
            mShowing = true;
        }
        if (changed) {
            notifyOnChangedFindMeState(true);
        }
    }

    /**
     * Hides Find Me: stops the sound (restoring the music volume) and tells the listeners if it
     * was shown.
     */
    public void hideFindMe() {
        Log.d(Log.Tag.USER, "hideFindMe() showing=" + mShowing);
        final boolean changed;
        synchronized (this) {
            mSoundPlayer.reset(mContext);
            changed = mShowing;
            mShowing = false;
        }
        if (changed) {
            notifyOnChangedFindMeState(false);
        }
    }

    private void notifyOnChangedFindMeState(boolean aShowing) {
        for (IFindMeStateListener listener : mListeners) {
            listener.onChangedFindMeState(aShowing);
        }
    }
}
