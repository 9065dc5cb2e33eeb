/*
 * Receives track info for one item and copies it, along with the item's own title and description,
 * into the activity's info fields. It then refreshes the display and opens dialog 2.
 */
package com.bribera.topringtonenokiajadul;

final class Audio227650TrackInfoCallback implements TrackInfoCallback {
	
	// The Audio227650 audio player activity
	final Audio227650 audio;
	
	// The selected audio item
	final AudioItem item;
	
	// Constructor
	Audio227650TrackInfoCallback(final Audio227650 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	// When the media-player's track info is loaded
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		
		audio.removeDialog(3);
		audio.resetTrackState();
		audio.infoTitle = item.title;
		// A null result still leads to dialog 2, with artist, album and genre blank.
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;

		audio.updateTrackDisplay();
		audio.trackInfoReady = true;
		audio.notifyTrackChanged();
		audio.showDialog(2);
	}
}
