package com.bribera.topringtonenokiajadul;

import android.widget.Toast;

final class Audio227697$19 implements Runnable {
	final Audio227697 audio;

	Audio227697$19(final Audio227697 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// The duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
