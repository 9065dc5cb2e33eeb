/*
 * Connects the Audio227707 playlist to AudioActivity through Audio227707_PlaylistManager and
 * builds the per-item download and track info callbacks. It also adds helpers on the base class
 * handler. One drops every pending message and callback, and another disables the track list and
 * re-enables it 500 ms later.
 */
package com.bribera.topringtonenokiajadul;

/**
 * Audio screen of the Audio227707 playlist.
 */
public class Audio227707 extends AudioActivity {

	String errorMessage;
	String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
	boolean infoReady;

	public Audio227707() {
		super(Audio227707_PlaylistManager.class, "com.exampledev");
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio227707_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(final Playlist playlist) {
		Audio227707_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Fetcher.ResultListener newFetchListener(final AudioItem item) {
		return new ItemLoadListener(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(final AudioItem item) {
		return new ItemInfoCallback(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(final AudioItem item) {
		return new ItemFallbackRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoFailure() {
		return new TrackInfoErrorRunnable(this);
	}

	void handleFetchResult(final AudioItem item, final FetchResult result) {
		playResult(item, result, errorMessage);
	}

	void cancelHandlers() {
		// Passing null removes every callback and message on handler. This includes a pending
		// ListEnabler, after which the list stays disabled until something else enables it.
		handler.removeCallbacksAndMessages(null);
	}

	void displayInfo() {
		showInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
	}

	/** Keeps the track list from taking taps for half a second. */
	void delayEnablingButtons() {
		trackList.setEnabled(false);
		// The 500 is in milliseconds. ListEnabler runs on the looper that handler is bound to.
		handler.postDelayed(new ListEnabler(), 500);
	}

	/** Lets the track list take taps again. */
	private final class ListEnabler implements Runnable {
		@Override
		public void run() {
			trackList.setEnabled(true);
		}
	}
}
