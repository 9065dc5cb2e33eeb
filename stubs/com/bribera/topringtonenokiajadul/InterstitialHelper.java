/*
 * Stand-in for the interstitial-ad helper: an ad network is not rebuilt here. It is always loaded
 * and shows nothing; like a shown ad it finishes a moment after showFor returns, on the main thread,
 * so that the audio it paused is captured before the action that waits for it runs.
 */
package com.bribera.topringtonenokiajadul;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

class InterstitialHelper extends InterstitialHelperBase {

    /** How long the ad that is not shown stays up, in milliseconds. */
    static final long SHOW_MILLIS = 500;

    @Override
    protected int getState() {
        return ActionTiming.ON_FINISH;
    }

    @Override
    protected void load() {
    }

    @Override
    protected boolean isLoaded() {
        return true;
    }

    @Override
    protected boolean isAvailableFor(Activity activity) {
        return true;
    }

    @Override
    protected boolean showFor(Activity activity) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                onFinished();
            }
        }, SHOW_MILLIS);
        return true;
    }
}
