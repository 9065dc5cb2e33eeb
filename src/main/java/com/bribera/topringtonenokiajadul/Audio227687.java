/*
 * Connects the shared audio screen to its playlist manager and builds one AudioFetchListener,
 * TrackInfoLoadedCallback, AudioRetryTask and TrackInfoErrorToast per item. Its instance helpers
 * pass work to the base class: onFetchResult hands statusMessage to playResult, updateTrackInfo
 * shows the six track fields, and refreshControls reloads the list.
 */
package com.bribera.topringtonenokiajadul;

/**
 * Audio screen of the Audio227687 playlist.
 */
public class Audio227687 extends AudioActivity {

	String statusMessage;
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath;
	boolean trackInfoReady;

	public Audio227687() {
		super(Audio227687_PlaylistManager.class, "com.exampledev");
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio227687_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(final Playlist playlist) {
		Audio227687_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Fetcher.ResultListener newFetchListener(final AudioItem item) {
		return new AudioFetchListener(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(final AudioItem item) {
		return new TrackInfoLoadedCallback(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(final AudioItem item) {
		return new AudioRetryTask(this, item);
	}

	@Override
	Runnable newTrackInfoFailure() {
		return new TrackInfoErrorToast(this);
	}

	void onFetchResult(final AudioItem item, final FetchResult result) {
		playResult(item, result, statusMessage);
	}

	/** The tags are in: no track info is awaited any more. */
	void stopTrackInfoFetch() {
		// A null token makes the handler drop every pending callback and message it holds, not
		// only the ones queued for track info.
		handler.removeCallbacksAndMessages(null);
	}

	void refreshControls() {
		refreshList();
	}

	void updateTrackInfo() {
		showInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath);
	}
}
