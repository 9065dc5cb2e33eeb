/*
 * Takes track info for one item and fills the activity's info fields, using the item's title as
 * infoName and its path as infoFileName. It then updates the UI, marks the info ready and opens
 * dialog 2.
 */
package com.bribera.topringtonenokiajadul;

final class Audio227689TrackInfoCallback
    implements TrackInfoCallback
{
    final Audio227689 audio;
    final AudioItem item;

    Audio227689TrackInfoCallback(Audio227689 activity, AudioItem audioitem)
    {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.getMetadataRetriever();
        audio.infoName = item.title;
        // Null info blanks the title, artist and album fields.
        if (trackInfo != null)
        {
            audio.infoTitle = trackInfo.title;
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
        } else
        {
            audio.infoTitle = "";
            audio.infoArtist = "";
            audio.infoAlbum = "";
        }
        audio.infoExtra = "";
        audio.infoFileName = item.path;
        audio.updateUI();
        audio.trackInfoReady = true;
        audio.cacheContextMenuInfo();
        audio.showDialog(2);
    }
}
