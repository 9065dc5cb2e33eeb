/*
 * Connects the Audio227711 playlist to AudioActivity through the getPlaylist and setPlaylist
 * methods of Audio227711_PlaylistManager. It builds the download and track info callbacks for an
 * item. Those callbacks fill the six track fields and trackInfoLoaded. They then use the static
 * helpers here to clear the flag, send the fields to showInfo and refresh the list.
 */
package com.bribera.topringtonenokiajadul;

/**
 * Audio screen of the Audio227711 playlist.
 */
public class Audio227711 extends AudioActivity {

	/**
	 * Audio227711DownloadCallback sets this only for codes -3 and -1. handleDownloadResult passes
	 * it to playResult, so an older message stays until a new one replaces it.
	 */
	String downloadErrorMessage;
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackYear, trackPath;
	boolean trackInfoLoaded;

	public Audio227711() {
		super(Audio227711_PlaylistManager.class, "com.bribera");
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio227711_PlaylistManager.getPlaylist();
	}

	@Override
	void setManagerPlaylist(final Playlist playlist) {
		Audio227711_PlaylistManager.setPlaylist(playlist);
	}

	@Override
	Fetcher.ResultListener newFetchListener(final AudioItem item) {
		return new Audio227711DownloadCallback(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(final AudioItem item) {
		return new Audio227711TrackInfoCallback(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(final AudioItem item) {
		return new Audio227711DetailsRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoFailure() {
		return new Audio227711ErrorRunnable(this);
	}

	static void handleDownloadResult(final Audio227711 audio, final AudioItem item, final FetchResult result) {
		audio.playResult(item, result, audio.downloadErrorMessage);
	}

	/** Resets the track state before new info comes in. */
	static void resetTrackState(final Audio227711 audio) {
		audio.trackInfoLoaded = false;
	}

	/** Shows the track fields in the info dialog. */
	static void updateTrackFields(final Audio227711 audio) {
		audio.showInfo(audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackGenre, audio.trackYear, audio.trackPath);
	}

	/** Refreshes the track list. */
	static void refreshTrackList(final Audio227711 audio) {
		audio.refreshList();
	}
}
