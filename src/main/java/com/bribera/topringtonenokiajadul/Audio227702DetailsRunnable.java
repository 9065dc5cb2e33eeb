/*
 * Handles an item shown without looked-up info. It closes dialog 3, pauses playback, and fills the
 * title and description from the item while blanking artist, album, year and lyrics. It then shows
 * the fields, sets previewRequested and opens dialog 2.
 */
package com.bribera.topringtonenokiajadul;

final class Audio227702DetailsRunnable implements Runnable {

	private final Audio227702 audio;
	private final AudioItem item;

	Audio227702DetailsRunnable(Audio227702 activity, AudioItem info) {
		audio = activity;
		item = info;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
        audio.stopPlayback();
        audio.resetPlayer();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackLyrics = "";
		audio.trackDescription = item.description;
		audio.refreshTrackInfo();
		audio.previewRequested = true;
		audio.showDialog(2);
	}
	
}
