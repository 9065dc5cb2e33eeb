/*
 * Connects the Audio227702 playlist to AudioActivity through the shared playlist accessors of
 * Audio227702_PlaylistManager and builds the download and track info callbacks for an item. Those
 * callbacks fill the six track fields and call refreshTrackInfo to show them. They also set
 * previewRequested and call both pause helpers.
 */
package com.bribera.topringtonenokiajadul;

/**
 * Audio screen of the Audio227702 playlist.
 */
public class Audio227702 extends AudioActivity {

	/**
	 * Audio227702DownloadCallback sets this for codes -3 and -1. It is passed to playResult on
	 * each later result.
	 */
	String downloadMessage;
	String trackTitle, trackArtist, trackAlbum, trackYear, trackLyrics, trackDescription;
	boolean previewRequested;

	public Audio227702() {
		super(Audio227702_PlaylistManager.class, "com.bribera");
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio227702_PlaylistManager.getSharedPlaylist();
	}

	@Override
	void setManagerPlaylist(final Playlist playlist) {
		Audio227702_PlaylistManager.setSharedPlaylist(playlist);
	}

	@Override
	Fetcher.ResultListener newFetchListener(final AudioItem item) {
		return new Audio227702DownloadCallback(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(final AudioItem item) {
		return new Audio227702TrackInfoCallback(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(final AudioItem item) {
		return new Audio227702DetailsRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoFailure() {
		return new Audio227702ErrorRunnable(this);
	}

	void handleDownloadResult(final AudioItem item, final FetchResult result) {
		playResult(item, result, downloadMessage);
	}

	/**
	 * stopPlayback and resetPlayer both call pausePlayback, so each info callback pauses twice.
	 */
	void stopPlayback() {
		pausePlayback();
	}

	void refreshTrackInfo() {
		showInfo(trackTitle, trackArtist, trackAlbum, trackYear, trackLyrics, trackDescription);
	}

	/** Leaves the player paused, so that a preview starts afresh. */
	void resetPlayer() {
		pausePlayback();
	}
}
