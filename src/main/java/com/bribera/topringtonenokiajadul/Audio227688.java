package com.bribera.topringtonenokiajadul;

/**
 * Audio screen of the Audio227688 playlist.
 */
public class Audio227688 extends AudioActivity {

	String lastErrorMessage;
	String currentTitle, currentArtist, currentAlbum, currentGenre, currentComment, currentUrl;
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
		return new Audio227688$16(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(final AudioItem item) {
		return new Audio227688$17(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(final AudioItem item) {
		return new Audio227688$18(this, item);
	}

	@Override
	Runnable newTrackInfoFailure() {
		return new Audio227688$19(this);
	}

	static void access$3100(final Audio227688 audio, final AudioItem item, final FetchResult result) {
		audio.playResult(item, result, audio.lastErrorMessage);
	}

	/** Resets the track state before new info comes in. */
	static void access$5100(final Audio227688 audio) {
		audio.trackInfoShown = false;
	}

	/** Shows the track fields in the info dialog. */
	static void access$4900(final Audio227688 audio) {
		audio.showInfo(audio.currentTitle, audio.currentArtist, audio.currentAlbum, audio.currentGenre, audio.currentComment, audio.currentUrl);
	}

	/** Refreshes the track list. */
	static void access$5300(final Audio227688 audio) {
		audio.refreshList();
	}
}
