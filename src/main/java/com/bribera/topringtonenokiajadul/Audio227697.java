/*
 * Ties the Audio227697 playlist to AudioActivity through Audio227697_PlaylistManager and builds
 * the callbacks for each item's download and track info. The callbacks fill the six track fields
 * and infoLoaded. They then use the static helpers here to clear the flag, push the fields to
 * showInfo and refresh the list.
 */
package com.bribera.topringtonenokiajadul;

/**
 * Audio screen of the Audio227697 playlist.
 */
public class Audio227697 extends AudioActivity {

	/**
	 * Audio227697DownloadCallback stores this for codes -3 and -1. It is handed to playResult with
	 * every later fetch result and is never cleared in the shown code.
	 */
	String errorMessage;
	String trackName, trackTitle, trackArtist, trackAlbum, trackNotes, trackDetail;
	boolean infoLoaded;

	public Audio227697() {
		super(Audio227697_PlaylistManager.class, "com.sampleapps");
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio227697_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(final Playlist playlist) {
		Audio227697_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Fetcher.ResultListener newFetchListener(final AudioItem item) {
		return new Audio227697DownloadCallback(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(final AudioItem item) {
		return new Audio227697TrackInfoCallback(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(final AudioItem item) {
		return new Audio227697DetailsRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoFailure() {
		return new Audio227697ErrorRunnable(this);
	}

	static void onFetchResult(final Audio227697 audio, final AudioItem item, final FetchResult result) {
		audio.playResult(item, result, audio.errorMessage);
	}

	static void resetTrackState(final Audio227697 audio) {
		audio.infoLoaded = false;
	}

	static void applyTrackFields(final Audio227697 audio) {
		// The fields go to showInfo in declared order, with trackName, which the callbacks take
		// from the item title, first.
		audio.showInfo(audio.trackName, audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackNotes, audio.trackDetail);
	}

	static void refreshTrackView(final Audio227697 audio) {
		audio.refreshList();
	}
}
