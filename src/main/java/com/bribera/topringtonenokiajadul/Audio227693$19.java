package com.bribera.topringtonenokiajadul;

import android.widget.Toast;

final class Audio227693$19
    implements Runnable
{

	final Audio227693 owner;

    Audio227693$19(Audio227693 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
