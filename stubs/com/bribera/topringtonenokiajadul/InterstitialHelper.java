/*
 * Stand-in for the interstitial-ad helper: an ad network is not rebuilt here. It is always loaded,
 * shows nothing and finishes at once, so the action that waits for it runs straight away.
 */
package com.bribera.topringtonenokiajadul;

import android.app.Activity;

class InterstitialHelper extends InterstitialHelperBase {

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
        onFinished();
        return true;
    }
}
