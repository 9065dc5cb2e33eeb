/*
 * Connects the Audio227713 playlist to AudioActivity through Audio227713_PlaylistManager and
 * returns the Audio227713 callbacks for an item's download and track info. The static helpers take
 * the screen as an argument. They clear trackInfoLoaded, send the six info fields to showInfo in
 * declared order, and refresh the list.
 */
package com.bribera.topringtonenokiajadul;

/**
 * Audio screen of the Audio227713 playlist.
 */
public class Audio227713 extends AudioActivity {

	/**
	 * handleDownloadResult passes this to playResult with every fetch result. Nothing in this
	 * class sets or clears it.
	 */
	String errorMessage;
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFileName;
	boolean trackInfoLoaded;

	public Audio227713() {
		super(Audio227713_PlaylistManager.class, "com.sampleapps");
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio227713_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(final Playlist playlist) {
		Audio227713_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Fetcher.ResultListener newFetchListener(final AudioItem item) {
		return new Audio227713DownloadCallback(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(final AudioItem item) {
		return new Audio227713TrackInfoCallback(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(final AudioItem item) {
		return new Audio227713DetailsRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoFailure() {
		return new Audio227713ErrorRunnable(this);
	}

	static void handleDownloadResult(final Audio227713 audio, final AudioItem item, final FetchResult result) {
		audio.playResult(item, result, audio.errorMessage);
	}

	/** Resets the track state before new info comes in. */
	static void resetTrackState(final Audio227713 audio) {
		audio.trackInfoLoaded = false;
	}

	/** Shows the track fields in the info dialog. */
	static void updateTrackFields(final Audio227713 audio) {
		// infoFileName is the sixth and last argument given to showInfo.
		audio.showInfo(audio.infoTitle, audio.infoArtist, audio.infoAlbum, audio.infoGenre, audio.infoComment, audio.infoFileName);
	}

	/** Refreshes the track list. */
	static void refreshTrackList(final Audio227713 audio) {
		audio.refreshList();
	}
}
