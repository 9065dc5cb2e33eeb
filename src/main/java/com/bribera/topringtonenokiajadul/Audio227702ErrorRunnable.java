/*
 * On a failed info lookup, closes dialog 3 and shows a long toast. The track fields and
 * previewRequested stay as they were.
 */
package com.bribera.topringtonenokiajadul;

import android.widget.Toast;

final class Audio227702ErrorRunnable implements Runnable {

	private final Audio227702 audio;
	
	Audio227702ErrorRunnable(Audio227702 activity) {
		audio = activity;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
