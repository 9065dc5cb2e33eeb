/*
 * Copies track info for one item into the activity, with the item's title as trackName and its
 * description as trackDetail. It then applies the fields, sets infoLoaded, refreshes the view and
 * opens dialog 2.
 */
package com.bribera.topringtonenokiajadul;

final class Audio227697TrackInfoCallback implements TrackInfoCallback {
	final Audio227697 audio;
	final AudioItem item;

	Audio227697TrackInfoCallback(final Audio227697 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.audio.removeDialog(3);
		Audio227697.resetTrackState(this.audio);
		this.audio.trackName = this.item.title;
		// Null info blanks trackTitle, trackArtist and trackAlbum.
		if (info != null) {
			this.audio.trackTitle = info.title;
			this.audio.trackArtist = info.artist;
			this.audio.trackAlbum = info.album;
		} else {
			this.audio.trackTitle = "";
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
		}
		this.audio.trackNotes = "";
		this.audio.trackDetail = this.item.description;
		Audio227697.applyTrackFields(this.audio);
		this.audio.infoLoaded = true;
		Audio227697.refreshTrackView(this.audio);
		this.audio.showDialog(2);
	}
}
