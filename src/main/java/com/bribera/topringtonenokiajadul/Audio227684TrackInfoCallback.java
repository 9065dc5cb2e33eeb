/*
 * Fills Audio227684's track fields from the fetched TrackInfo plus the item's title and path, then
 * shows dialog 2.
 */
package com.bribera.topringtonenokiajadul;

final class Audio227684TrackInfoCallback implements TrackInfoCallback {
	final Audio227684 audio;

	final AudioItem item;

	Audio227684TrackInfoCallback(Audio227684 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo data) {
		audio.removeDialog(3);
		Audio227684.resetTrackState(audio);
		audio.trackTitle = item.title;
		// null data means no tag info came back; artist, album and year are then set to empty
		// strings rather than left unchanged.
		if (data!=null) {
			audio.trackArtist = data.artist;
			audio.trackAlbum = data.album;
			audio.trackYear = data.year;
		}
		else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackComment = "";
		audio.trackFileName = item.path;
		Audio227684.updateTrackFields(audio);
		audio.trackInfoReady = true;
		Audio227684.prepareTrackDialog(audio);
		audio.showDialog(2);
	}
}
