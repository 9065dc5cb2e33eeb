package com.bribera.topringtonenokiajadul;

/**
 * Fallback that shows dialog 2 from the item's title and description alone, leaving every other
 * field empty.
 */
final class Audio227650DetailsRunnable implements Runnable {
	
	// The Audio227650 audio player activity
	final Audio227650 audio;
	
	// The selected audio item
	final AudioItem item;
	
	// Constructor
	Audio227650DetailsRunnable(final Audio227650 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	// Display the track info using only the audio item's own data
	@Override
	public void run() {
		
		audio.removeDialog(3);
		audio.resetTrackState();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;

		audio.updateTrackDisplay();
		// The ready flag and the change notice come only after every info field is filled, as in
		// the callback path.
		audio.trackInfoReady = true;
		audio.notifyTrackChanged();
		audio.showDialog(2);
	}
}
