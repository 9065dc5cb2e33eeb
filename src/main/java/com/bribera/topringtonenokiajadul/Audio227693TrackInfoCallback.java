/*
 * Copies one item's track info into the activity, taking the title and duration from the item and
 * artist, album and genre from the info. It then updates the fields, sets loaded, refreshes the
 * list and opens dialog 2.
 */
package com.bribera.topringtonenokiajadul;

final class Audio227693TrackInfoCallback implements TrackInfoCallback 
{
	
	final Audio227693 owner;

	final AudioItem item;


	Audio227693TrackInfoCallback(Audio227693 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
        owner.removeDialog(3);
        Audio227693.resetTrackState(owner);
        owner.trackTitle = item.title;
        // Null info leaves the three tag fields blank.
        if(trackInfo != null)
        {
            owner.artist = trackInfo.artist;
            owner.album = trackInfo.album;
            owner.genre = trackInfo.genre;
        } else
        {
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
        }
        owner.comment = "";
        owner.duration = item.duration;
        Audio227693.updateTrackFields(owner);
        owner.loaded = true;
        Audio227693.refreshTrackList(owner);
        owner.showDialog(2);
	}
}
