/*
 * Copies track info for one item into the activity's track fields, with the title and path taken
 * from the item and the year always blank. It then updates the fields and opens dialog 2.
 */
package com.bribera.topringtonenokiajadul;

final class Audio227711TrackInfoCallback implements TrackInfoCallback {
	final Audio227711 outer;
	final AudioItem item;

	Audio227711TrackInfoCallback(Audio227711 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		outer.removeDialog(3);

		Audio227711.resetTrackState(outer);

		outer.trackTitle = item.title;
		// Null info gives blank artist, album and genre.
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackYear = "";
		outer.trackPath = item.path;
		Audio227711
				.updateTrackFields(outer);
		
		// This flag is set before refreshTrackList runs and before dialog 2 opens.
		outer.trackInfoLoaded = true;

		Audio227711.refreshTrackList(outer);

		outer.showDialog(2);

	}
}
