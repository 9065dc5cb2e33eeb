/*
 * Runs when track info can't be read: it closes dialog 3 and shows a long toast saying the info
 * was unavailable.
 */
package com.bribera.topringtonenokiajadul;

import android.widget.Toast;

final class Audio227689ErrorRunnable
    implements Runnable
{
    final Audio227689 audio;

    Audio227689ErrorRunnable(Audio227689 activity)
    {
        audio = activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
