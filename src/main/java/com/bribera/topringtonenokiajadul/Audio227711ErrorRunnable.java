/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.bribera.topringtonenokiajadul;

import android.widget.Toast;

final class Audio227711ErrorRunnable implements Runnable {
	final Audio227711 outer;

	Audio227711ErrorRunnable(Audio227711 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();

	}

}
