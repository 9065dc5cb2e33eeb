package com.bribera.topringtonenokiajadul;

final class Audio227693DetailsRunnable
    implements Runnable
{

	final Audio227693 owner;

	final AudioItem item;


	Audio227693DetailsRunnable(Audio227693 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same result as onTrackInfo with no track info, except that refreshTrackList runs before
        // the fields are filled.
        owner.removeDialog(3);
        Audio227693.resetTrackState(owner);
        Audio227693.refreshTrackList(owner);
        owner.trackTitle = item.title;
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.comment = "";
        owner.duration = item.duration;
        Audio227693.updateTrackFields(owner);
        owner.loaded = true;
        owner.showDialog(2);
    }
    
}
