/*
 * Closes dialog 3 and opens details dialog 2, filled only from the item's title and path, with
 * artist, album, year and comment left empty.
 */
package com.bribera.topringtonenokiajadul;

/**
 * Shows the track-details dialog with only the item's own metadata.
 */
final class Audio227684DetailsRunnable implements Runnable {
	final Audio227684 audio;

	final AudioItem item;

	Audio227684DetailsRunnable(Audio227684 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio227684.resetTrackState(audio);
		Audio227684.prepareTrackDialog(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackComment = "";
		audio.trackFileName = item.path;
		Audio227684.updateTrackFields(audio);
		// The ready flag is set only after all the fields are filled, just before showDialog.
		audio.trackInfoReady = true;
		audio.showDialog(2);
	}
}
