package com.bribera.topringtonenokiajadul;

import android.widget.Toast;

final class Audio227713$19 implements Runnable {
    final Audio227713 audio;

    Audio227713$19(final Audio227713 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
