package com.bribera.topringtonenokiajadul;

/**
 * {@link TrackInfoCallback} that displays
 * the currently playing item's info on the screen.
 */
final class ItemInfoCallback implements TrackInfoCallback {

	/** Audio227707 activity that registered this callback. */
	Audio227707 outer;

	/** Currently playing audio item. */
	AudioItem item;

	ItemInfoCallback(Audio227707 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);

		outer.cancelHandlers();

		outer.infoTitle = item.title;
		// A null trackInfo gives empty strings rather than nulls, so displayInfo never sees null
		// for these fields.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;

		outer.displayInfo();

		// Set after displayInfo and before showDialog(2).
		outer.infoReady = true;
		outer.delayEnablingButtons();
		outer.showDialog(2);
	}
}
