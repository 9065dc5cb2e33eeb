/*
 * Connects the shared audio screen to its playlist manager and creates per-item listener objects
 * through the factory overrides. The details fallback calls the helpers in this order:
 * resetTrackState clears trackInfoShown, refreshTrackDisplay reloads the list, the six track
 * fields are filled, updateTrackView shows them, and the flag is set true before dialog 2 opens.
 */
package com.bribera.topringtonenokiajadul;

/**
 * Audio screen of the Audio227691 playlist.
 */
public class Audio227691 extends AudioActivity {

	/**
	 * onTrackFetched passes this to playResult with every fetched result.
	 */
	String fetchErrorMessage;
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation;
	boolean trackInfoShown;

	public Audio227691() {
		super(Audio227691_PlaylistManager.class, "com.sampledev");
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio227691_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(final Playlist playlist) {
		Audio227691_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Fetcher.ResultListener newFetchListener(final AudioItem item) {
		return new Audio227691DownloadCallback(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(final AudioItem item) {
		return new Audio227691TrackInfoCallback(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(final AudioItem item) {
		return new Audio227691DetailsRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoFailure() {
		return new Audio227691ErrorRunnable(this);
	}

	void onTrackFetched(final AudioItem item, final FetchResult result) {
		playResult(item, result, fetchErrorMessage);
	}

	void resetTrackState() {
		trackInfoShown = false;
	}

	void updateTrackView() {
		showInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation);
	}

	void refreshTrackDisplay() {
		refreshList();
	}
}
