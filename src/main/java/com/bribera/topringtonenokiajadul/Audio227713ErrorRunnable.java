/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.bribera.topringtonenokiajadul;

import android.widget.Toast;

final class Audio227713ErrorRunnable implements Runnable {
    final Audio227713 audio;

    Audio227713ErrorRunnable(final Audio227713 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
