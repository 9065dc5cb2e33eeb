/*
 * Fills the activity's track fields from the item alone, naming it by the item's title and leaving
 * title, artist, album and notes blank, then opens dialog 2.
 */
package com.bribera.topringtonenokiajadul;

final class Audio227697DetailsRunnable implements Runnable {
	final Audio227697 audio;
	final AudioItem item;

	Audio227697DetailsRunnable(final Audio227697 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio227697.resetTrackState(this.audio);
		// Here refreshTrackView runs before the fields are set, unlike in the callback.
		Audio227697.refreshTrackView(this.audio);
		this.audio.trackName = this.item.title;
		this.audio.trackTitle = "";
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackNotes = "";
		this.audio.trackDetail = this.item.description;
		Audio227697.applyTrackFields(this.audio);
		this.audio.infoLoaded = true;
		this.audio.showDialog(2);
	}
}
