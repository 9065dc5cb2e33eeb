package com.bribera.topringtonenokiajadul;

import android.widget.Toast;

/**
 * {@link Runnable} that displays an error
 * that occurred when attempting to obtain track info.
 */
final class TrackInfoErrorRunnable implements Runnable {

	/** Audio227707 activity that posted this {@link Runnable}. */
	Audio227707 outer;

	/** Constructor. */
	TrackInfoErrorRunnable(Audio227707 act) {
		outer = act;
	}

	/** Runs the actual action; i.e., display the error message. */
	@Override
	public final void run() {
		// Removes dialog 3 and shows only a toast. No info dialog is shown and infoReady is left
		// unchanged.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
