package com.bribera.topringtonenokiajadul;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

/**
 * Shows the interstitial before an action: pauses the audio while it shows and plays the paused
 * item again when it is done.
 */
final class InterstitialController {

	/** The ad helper. */
	static InterstitialHelperBase helper = new InterstitialHelper();

	private InterstitialController() {
	}

	static boolean show(final Activity activity, final Runnable pendingAction) {
		InterstitialHelperBase.appContext = activity.getApplicationContext();
		InterstitialHelperBase.registerStateReceiver(InterstitialHelperBase.appContext);
		InterstitialHelperBase.awaitingCurrentItem = true;
		activity.startService(new Intent(activity, AudioService.class).setAction(AudioService.ACTION_PAUSE));
		return helper.show(activity, pendingAction);
	}

	static void onInterstitialDone() {
		InterstitialHelperBase.unregisterStateReceiver(InterstitialHelperBase.appContext);
		final AudioItem item = InterstitialHelperBase.currentItem;
		if (item != null) {
			InterstitialHelperBase.currentItem = null;
			InterstitialHelperBase.appContext.startService(new Intent(InterstitialHelperBase.appContext, AudioService.class)
					.setAction(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_CURRENT_ITEM, (Parcelable) item));
		}
	}
}
