package com.bribera.topringtonenokiajadul;

import android.widget.Toast;

/**
 * Failure path: it closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audio227650ErrorRunnable implements Runnable {
	
	// The Audio227650 audio player activity
	final Audio227650 audio;
	
	// Constructor
	Audio227650ErrorRunnable(final Audio227650 audio) {
		this.audio = audio;
	}

	// Close the dialog and report that the track info could not be read
	@Override
	public final void run() {
		audio.removeDialog(3);
		final Toast errorToast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		errorToast.show();
	}
}
