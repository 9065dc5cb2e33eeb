/*
 * Receives track info for one item and pauses playback. It copies artist, album and year from the
 * info, leaving them blank when the info is null, clears lyrics, and takes title and description
 * from the item. It then shows the fields, sets previewRequested and opens dialog 2.
 */
package com.bribera.topringtonenokiajadul;

final class Audio227702TrackInfoCallback implements TrackInfoCallback {

	private final Audio227702 audio;
	private final AudioItem item;

	Audio227702TrackInfoCallback(Audio227702 activity, AudioItem info) {
		audio = activity;
		item = info;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
        audio.stopPlayback();
		audio.trackTitle = item.title;
		if(info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackLyrics = "";
		audio.trackDescription = item.description;
		audio.refreshTrackInfo();
		audio.previewRequested = true;
        audio.resetPlayer();
		audio.showDialog(2);
	}
	
}
