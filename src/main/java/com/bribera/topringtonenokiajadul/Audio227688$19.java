package com.bribera.topringtonenokiajadul;

import android.widget.Toast;

final class Audio227688$19 implements Runnable {
    final Audio227688 outer;
	
    Audio227688$19(Audio227688 audio) {
    	outer = audio;
    }

    @Override
    public final void run() {
      outer.removeDialog(3);
      // Duration 1 equals Toast.LENGTH_LONG.
      Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
