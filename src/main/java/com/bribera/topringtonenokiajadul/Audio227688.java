/*
 * Connects the shared audio screen to the loaded playlist kept by its manager and creates one set
 * of callbacks per item. The download callback stores lastErrorMessage for status -1 or -3, and
 * handleDownloadResult passes it to playResult. The track-info callback and the details fallback
 * both clear trackInfoShown, fill the current fields with currentUrl taken from the item's path,
 * show them, set the flag and open dialog 2. They differ only in when refreshTrackList runs.
 */
package com.bribera.topringtonenokiajadul;

/**
 * Audio screen of the Audio227688 playlist.
 */
public class Audio227688 extends AudioActivity {

	String lastErrorMessage;
	String currentTitle, currentArtist, currentAlbum, currentGenre, currentComment, currentUrl;
	/**
	 * resetTrackState clears this, and it is set true once the fields have been shown.
	 */
	boolean trackInfoShown;

	public Audio227688() {
		super(Audio227688_PlaylistManager.class, "com.example");
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio227688_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setManagerPlaylist(final Playlist playlist) {
		Audio227688_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	Fetcher.ResultListener newFetchListener(final AudioItem item) {
		return new Audio227688DownloadCallback(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(final AudioItem item) {
		return new Audio227688TrackInfoCallback(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(final AudioItem item) {
		return new Audio227688DetailsRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoFailure() {
		return new Audio227688ErrorRunnable(this);
	}

	static void handleDownloadResult(final Audio227688 audio, final AudioItem item, final FetchResult result) {
		audio.playResult(item, result, audio.lastErrorMessage);
	}

	/** Resets the track state before new info comes in. */
	static void resetTrackState(final Audio227688 audio) {
		audio.trackInfoShown = false;
	}

	/** Shows the track fields in the info dialog. */
	static void updateTrackFields(final Audio227688 audio) {
		audio.showInfo(audio.currentTitle, audio.currentArtist, audio.currentAlbum, audio.currentGenre, audio.currentComment, audio.currentUrl);
	}

	/** Refreshes the track list. */
	static void refreshTrackList(final Audio227688 audio) {
		audio.refreshList();
	}
}
