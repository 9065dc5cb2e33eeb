/*
 * Connects the shared audio screen to its playlist manager and creates the per-item listeners that
 * send results back to this activity. The download callback stores lastErrorMessage, and
 * handleDownloadResult later passes it to playResult. The track-info callback and its fallback
 * clear trackInfoReady, fill the six info fields, call updateTrackDisplay, set the flag and then
 * call notifyTrackChanged.
 */
package com.bribera.topringtonenokiajadul;

/**
 * Audio screen of the Audio227650 playlist.
 */
public class Audio227650 extends AudioActivity {

	/**
	 * Only the download callback writes this, for error ids -3 and -1, so it can still hold an
	 * earlier message.
	 */
	String lastErrorMessage;
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
	boolean trackInfoReady;

	public Audio227650() {
		super(Audio227650_PlaylistManager.class, "com.example");
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio227650_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(final Playlist playlist) {
		Audio227650_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Fetcher.ResultListener newFetchListener(final AudioItem item) {
		return new Audio227650DownloadCallback(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(final AudioItem item) {
		return new Audio227650TrackInfoCallback(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(final AudioItem item) {
		return new Audio227650DetailsRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoFailure() {
		return new Audio227650ErrorRunnable(this);
	}

	void handleDownloadResult(final AudioItem item, final FetchResult result) {
		playResult(item, result, lastErrorMessage);
	}

	void resetTrackState() {
		trackInfoReady = false;
	}

	void updateTrackDisplay() {
		showInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
	}

	void notifyTrackChanged() {
		refreshList();
	}
}
