/*
 * Closes dialog 3 and shows a long toast telling the user the track info could not be read.
 */
package com.bribera.topringtonenokiajadul;

import android.widget.Toast;

final class Audio227708ErrorRunnable implements Runnable {
	final Audio227708 owner;
	
	Audio227708ErrorRunnable(Audio227708 audio) {
		owner = audio;
	}

	@Override
	public final void run() {

		owner.removeDialog(3);

		Toast.makeText(owner,
                R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
