/*
 * Handles a failed track-info lookup: it closes dialog 3, then shows a long toast with the
 * unable-to-get-track-info text.
 */
package com.bribera.topringtonenokiajadul;

import android.widget.Toast;

final class Audio227688ErrorRunnable implements Runnable {
    final Audio227688 outer;
	
    Audio227688ErrorRunnable(Audio227688 audio) {
    	outer = audio;
    }

    @Override
    public final void run() {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
