/*
 * Base for interstitial helpers that runs a caller's pending action at a point in the ad's
 * lifecycle chosen by the subclass's getState, and reports the end of a round to
 * InterstitialController. A caller hands the action to show; the subclass then reports the outcome
 * through onFinished or onFailed. The static fields are shared by every helper: one broadcast
 * receiver, managed by the static register and unregister methods, copies the current audio item
 * into currentItem when a Paused state arrives while awaitingCurrentItem is set.
 */
package com.bribera.topringtonenokiajadul;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static boolean isHelperActive;
    static AudioItem currentItem;
    static boolean awaitingCurrentItem;
    static Context appContext;
    private static AudioServiceReceiver stateReceiver;

    /**
     * Registers at most one receiver; later calls do nothing until unregisterStateReceiver clears
     * the field.
     */
    static void registerStateReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bribera.topringtonenokiajadul.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new InterstitialHelperBase.AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    boolean enabled = true;
    private Runnable pendingAction;

    /**
     * BEFORE_SHOW runs the action before showFor is tried, AFTER_SHOW runs it right after a
     * successful show, and a false from showFor runs it at once for any timing.
     */
    public final boolean show(Activity activity, Runnable pendingAction) {
        this.pendingAction = pendingAction;
        if (getState() == ActionTiming.BEFORE_SHOW) {
            runPendingAction();
            InterstitialController.onInterstitialDone();
        }
        boolean showed = showFor(activity);
        if (!showed || getState() == ActionTiming.AFTER_SHOW) {
            runPendingAction();
            InterstitialController.onInterstitialDone();
        }
        return showed;
    }

    /**
     * ON_FINISH_OR_FAIL runs the action here and in onFailed, while plain ON_FINISH runs it only
     * here; both paths call onInterstitialDone whatever the timing.
     */
    protected final void onFinished() {
        if (getState() == ActionTiming.ON_FINISH
            || getState() == ActionTiming.ON_FINISH_OR_FAIL) {
            runPendingAction();
        }
        InterstitialController.onInterstitialDone();
    }

    protected final void onFailed() {
        if (getState() == ActionTiming.ON_FINISH_OR_FAIL) {
            runPendingAction();
        }
        InterstitialController.onInterstitialDone();
    }

    protected void onDismissed() {
    }

    /**
     * Clearing after the run means each stored action runs at most once, even when several paths
     * reach this method.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getState();

    protected abstract void load();

    protected abstract boolean isLoaded();

    protected abstract boolean isAvailableFor(Activity activity);

    protected abstract boolean showFor(Activity activity);

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent == null || !"com.bribera.topringtonenokiajadul.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                return;
            }

            final String stateName = intent.getStringExtra("com.bribera.topringtonenokiajadul.extra.STATE");
            // A missing extra (null) or an unknown state name is no state: nothing to do.
            final AudioService.State state;
            try {
                state = AudioService.State.valueOf(stateName);
            } catch (NullPointerException | IllegalArgumentException e) {
                return;
            }
            switch (state) {
                case Paused:
                    // One-shot capture: clearing the flag makes later Paused broadcasts leave
                    // currentItem alone until the flag is set again.
                    if (awaitingCurrentItem) {
                        currentItem = intent.getParcelableExtra("com.bribera.topringtonenokiajadul.extra.CURRENT_ITEM");
                        awaitingCurrentItem = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
