package com.bribera.topringtonenokiajadul;

final class Audio227711$18 implements Runnable {
	final Audio227711 outer;
	final AudioItem item;

	Audio227711$18(Audio227711 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);

		Audio227711.access$5100(outer);

		// Unlike the callback variant, access$5300 runs here before the fields are filled and
		// before trackInfoLoaded is set.
		Audio227711
				.access$5300(outer);

		outer.trackTitle = item.title;
		// This path has no track info, so all metadata except title and path is blank.
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackYear = "";
		outer.trackPath = item.path;
		Audio227711
				.access$4900(outer);
		
		outer.trackInfoLoaded = true;

		outer.showDialog(2);

	}

}
