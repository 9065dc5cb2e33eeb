/*
 * Closes dialog 3, then shows a long toast, using the activity as context, reporting that the
 * track info could not be read.
 */
package com.bribera.topringtonenokiajadul;

import android.widget.Toast;

final class Audio227691ErrorRunnable implements Runnable {
    final Audio227691 owner;

    Audio227691ErrorRunnable(Audio227691 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
