package com.bribera.topringtonenokiajadul;

final class Audio227711DetailsRunnable implements Runnable {
	final Audio227711 outer;
	final AudioItem item;

	Audio227711DetailsRunnable(Audio227711 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);

		Audio227711.resetTrackState(outer);

		// Unlike the callback variant, refreshTrackList runs here before the fields are filled and
		// before trackInfoLoaded is set.
		Audio227711
				.refreshTrackList(outer);

		outer.trackTitle = item.title;
		// This path has no track info, so all metadata except title and path is blank.
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackYear = "";
		outer.trackPath = item.path;
		Audio227711
				.updateTrackFields(outer);
		
		outer.trackInfoLoaded = true;

		outer.showDialog(2);

	}

}
