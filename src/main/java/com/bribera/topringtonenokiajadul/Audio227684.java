/*
 * Connects the shared audio screen to its playlist manager and creates per-item listeners through
 * the four factory overrides. Its static helpers take the activity as an argument.
 * handleDownloadResult passes errorMessage to playResult, resetTrackState clears trackInfoReady,
 * prepareTrackDialog drops dialog 2 so it is built again, and updateTrackFields hands the six
 * track fields to showInfo with the file name last.
 */
package com.bribera.topringtonenokiajadul;

/**
 * Audio screen of the Audio227684 playlist.
 */
public class Audio227684 extends AudioActivity {

	/**
	 * handleDownloadResult reads this on every result, not only on failed ones.
	 */
	String errorMessage;
	String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackFileName;
	boolean trackInfoReady;

	public Audio227684() {
		super(Audio227684_PlaylistManager.class, "com.bribera");
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio227684_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(final Playlist playlist) {
		Audio227684_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Fetcher.ResultListener newFetchListener(final AudioItem item) {
		return new Audio227684DownloadCallback(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(final AudioItem item) {
		return new Audio227684TrackInfoCallback(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(final AudioItem item) {
		return new Audio227684DetailsRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoFailure() {
		return new Audio227684ErrorRunnable(this);
	}

	static void handleDownloadResult(final Audio227684 audio, final AudioItem item, final FetchResult result) {
		audio.playResult(item, result, audio.errorMessage);
	}

	static void resetTrackState(final Audio227684 audio) {
		audio.trackInfoReady = false;
	}

	/** Drops the old dialog 2 so that it is built again with the new fields. */
	static void prepareTrackDialog(final Audio227684 audio) {
		audio.removeDialog(2);
	}

	static void updateTrackFields(final Audio227684 audio) {
		audio.showInfo(audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackYear, audio.trackComment, audio.trackFileName);
	}
}
