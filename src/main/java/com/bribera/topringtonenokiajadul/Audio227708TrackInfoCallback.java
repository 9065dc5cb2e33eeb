/*
 * Fills the activity's selected title, file name and tag fields for one item from its track info.
 * It then updates the fields, sets trackInfoReady, refreshes the list and opens dialog 2.
 */
package com.bribera.topringtonenokiajadul;

final class Audio227708TrackInfoCallback implements TrackInfoCallback {
	final Audio227708 owner;
	final AudioItem item;
	
	Audio227708TrackInfoCallback(Audio227708 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {

		owner.removeDialog(3);
		Audio227708.resetTrackState(owner);

		owner.selectedTitle = item.title;
		// When info is null, artist, album and genre are blank.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackGenre = trackInfo.genre;
		}
		else {
		    owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.selectedFileName = item.path;
		Audio227708.updateTrackFields(owner);
		owner.trackInfoReady = true;
		
		Audio227708.refreshTrackList(owner);

		owner.showDialog(2);
	}
}
