/*
 * Handles a failed track info lookup by closing dialog 3 and showing a long toast. The track
 * fields and infoLoaded are not touched.
 */
package com.bribera.topringtonenokiajadul;

import android.widget.Toast;

final class Audio227697ErrorRunnable implements Runnable {
	final Audio227697 audio;

	Audio227697ErrorRunnable(final Audio227697 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// Dialog 3 is closed first.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
