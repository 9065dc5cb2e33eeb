package com.bribera.topringtonenokiajadul;

final class Audio227711$17 implements TrackInfoCallback {
	final Audio227711 outer;
	final AudioItem item;

	Audio227711$17(Audio227711 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// Dialog 3 is removed before dialog 2 is shown at the end.
		outer.removeDialog(3);

		Audio227711.access$5100(outer);

		outer.trackTitle = item.title;
		// If trackInfo is null, artist, album and genre become empty strings. The year is always
		// cleared.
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
				.access$4900(outer);
		
		// This flag is set before access$5300 runs and before dialog 2 opens.
		outer.trackInfoLoaded = true;

		Audio227711.access$5300(outer);

		outer.showDialog(2);

	}
}
