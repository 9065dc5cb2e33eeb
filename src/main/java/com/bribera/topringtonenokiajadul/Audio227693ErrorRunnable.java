/*
 * Handles a failed track info lookup by closing dialog 3 and showing a long toast. Every track
 * field and the loaded flag stay as they were.
 */
package com.bribera.topringtonenokiajadul;

import android.widget.Toast;

final class Audio227693ErrorRunnable
    implements Runnable
{

	final Audio227693 owner;

    Audio227693ErrorRunnable(Audio227693 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
