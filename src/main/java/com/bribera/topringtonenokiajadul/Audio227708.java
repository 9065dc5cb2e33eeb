/*
 * Connects the Audio227708 playlist to AudioActivity through Audio227708_PlaylistManager and
 * builds the download and track info callbacks for an item. The callbacks write the selection
 * fields and trackInfoReady directly. They then use the static helpers here to clear the flag,
 * send the six fields to showInfo and refresh the list.
 */
package com.bribera.topringtonenokiajadul;

/**
 * Audio screen of the Audio227708 playlist.
 */
public class Audio227708 extends AudioActivity {

	/**
	 * Audio227708DownloadCallback writes this for codes -3 and -1. It is passed to playResult with
	 * each later fetch result and is never cleared here.
	 */
	String errorMessage;
	String selectedTitle, trackArtist, trackAlbum, trackGenre, trackComment, selectedFileName;
	boolean trackInfoReady;

	public Audio227708() {
		super(Audio227708_PlaylistManager.class, "com.example");
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio227708_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(final Playlist playlist) {
		Audio227708_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Fetcher.ResultListener newFetchListener(final AudioItem item) {
		return new Audio227708DownloadCallback(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(final AudioItem item) {
		return new Audio227708TrackInfoCallback(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(final AudioItem item) {
		return new Audio227708DetailsRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoFailure() {
		return new Audio227708ErrorRunnable(this);
	}

	static void handleDownloadResult(final Audio227708 audio, final AudioItem item, final FetchResult result) {
		audio.playResult(item, result, audio.errorMessage);
	}

	/** Resets the track state before new info comes in. */
	static void resetTrackState(final Audio227708 audio) {
		audio.trackInfoReady = false;
	}

	/** Shows the track fields in the info dialog. */
	static void updateTrackFields(final Audio227708 audio) {
		// selectedFileName, which the callbacks set from item.path, is the last argument.
		audio.showInfo(audio.selectedTitle, audio.trackArtist, audio.trackAlbum, audio.trackGenre, audio.trackComment, audio.selectedFileName);
	}

	/** Refreshes the track list. */
	static void refreshTrackList(final Audio227708 audio) {
		audio.refreshList();
	}
}
