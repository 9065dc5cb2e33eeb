package com.bribera.topringtonenokiajadul;

final class Audio227693$18
    implements Runnable
{

	final Audio227693 owner;

	final com.bribera.topringtonenokiajadul.AudioItem item;


	Audio227693$18(Audio227693 activity, com.bribera.topringtonenokiajadul.AudioItem audioitem1)
    {
        owner = activity;
        item = audioitem1;
    }

    @Override
    public final void run()
    {
        // Same result as onTrackInfo with no track info, except that access$5300 runs before the
        // fields are filled.
        owner.removeDialog(3);
        Audio227693.access$5100(owner);
        Audio227693.access$5300(owner);
        owner.trackTitle = item.title;
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.comment = "";
        owner.duration = item.duration;
        Audio227693.access$4900(owner);
        owner.loaded = true;
        owner.showDialog(2);
    }
    
}
