/*
 * Connects the shared audio screen to its playlist manager and creates one download, track-info,
 * fallback and failure object per request. The helpers are static and take the activity as an
 * argument. The per-item callbacks call them in this order: resetTrackState clears
 * showingTagDialog, the fields are filled, updateTrackFields shows them, and the flag is set true
 * before dialog 2 opens.
 */
package com.bribera.topringtonenokiajadul;

/**
 * Audio screen of the Audio227655 playlist.
 */
public class Audio227655 extends AudioActivity {

	/**
	 * Only the download callback writes this, for codes -3 and -1, and handleDownloadResult passes
	 * it to playResult with every result.
	 */
	String errorMessage;
	String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath;
	boolean showingTagDialog;

	public Audio227655() {
		super(Audio227655_PlaylistManager.class, "com.bribera");
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio227655_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(final Playlist playlist) {
		Audio227655_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Fetcher.ResultListener newFetchListener(final AudioItem item) {
		return new Audio227655DownloadCallback(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(final AudioItem item) {
		return new Audio227655TrackInfoCallback(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(final AudioItem item) {
		return new Audio227655DetailsRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoFailure() {
		return new Audio227655ErrorRunnable(this);
	}

	static void handleDownloadResult(final Audio227655 audio, final AudioItem item, final FetchResult result) {
		audio.playResult(item, result, audio.errorMessage);
	}

	/** Resets the track state before new info comes in. */
	static void resetTrackState(final Audio227655 audio) {
		audio.showingTagDialog = false;
	}

	/** Shows the track fields in the info dialog. */
	static void updateTrackFields(final Audio227655 audio) {
		audio.showInfo(audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackYear, audio.trackComment, audio.trackPath);
	}

	/** Refreshes the track list. */
	static void refreshTrackList(final Audio227655 audio) {
		audio.refreshList();
	}
}
