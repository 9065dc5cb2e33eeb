package com.bribera.topringtonenokiajadul;

import android.widget.Toast;

final class Audio227689$19
    implements Runnable
{
    final Audio227689 this$0;

    Audio227689$19(Audio227689 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is closed before the toast, so it does not stay up after the failure.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
