/*
 * Fills the activity's info fields from the item alone, leaving every tag blank, then updates the
 * UI and opens dialog 2.
 */
package com.bribera.topringtonenokiajadul;

final class Audio227689DetailsRunnable
    implements Runnable
{
    final Audio227689 audio;
    final AudioItem item;

    Audio227689DetailsRunnable(Audio227689 activity, AudioItem audioitem)
    {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.getMetadataRetriever();
        // Here cacheContextMenuInfo runs before the fields are filled; the track-info callback
        // calls it afterwards.
        audio.cacheContextMenuInfo();
        audio.infoName = item.title;
        audio.infoTitle = "";
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoExtra = "";
        audio.infoFileName = item.path;
        audio.updateUI();
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
