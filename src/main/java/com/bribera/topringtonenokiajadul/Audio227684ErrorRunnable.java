/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info text; the only state
 * it keeps is the activity reference.
 */
package com.bribera.topringtonenokiajadul;

import android.widget.Toast;

/**
 * Dismisses the loading dialog and shows an error.
 */
final class Audio227684ErrorRunnable implements Runnable {
	final Audio227684 audio;

	Audio227684ErrorRunnable(Audio227684 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(
				audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
