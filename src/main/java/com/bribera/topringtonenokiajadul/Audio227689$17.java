package com.bribera.topringtonenokiajadul;

final class Audio227689$17
    implements TrackInfoCallback
{
    final Audio227689 this$0;
    final AudioItem item;

    Audio227689$17(Audio227689 activity, AudioItem audioitem)
    {
        this$0 = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the collected details.
        this$0.removeDialog(3);
        this$0.getMetadataRetriever();
        this$0.infoName = item.title;
        if (trackInfo != null)
        {
            this$0.infoTitle = trackInfo.title;
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
        } else
        {
            // A null result blanks these fields, so values left over from a previously shown item
            // are not displayed.
            this$0.infoTitle = "";
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
        }
        this$0.infoExtra = "";
        this$0.infoFileName = item.path;
        this$0.updateUI();
        // Set only after the fields are filled and the UI updated.
        this$0.trackInfoReady = true;
        this$0.cacheContextMenuInfo();
        this$0.showDialog(2);
    }
}
