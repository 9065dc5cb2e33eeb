package com.bribera.topringtonenokiajadul;

/**
 * Audio screen of the Audio227654 playlist.
 */
public class Audio227654 extends AudioActivity {

	String errorMessage;
	String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath;
	boolean showingTagDialog;

	public Audio227654() {
		super(Audio227654_PlaylistManager.class, "com.bribera");
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio227654_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(final Playlist playlist) {
		Audio227654_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Fetcher.ResultListener newFetchListener(final AudioItem item) {
		return new Audio227654$16(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(final AudioItem item) {
		return new Audio227654$17(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(final AudioItem item) {
		return new Audio227654$18(this, item);
	}

	@Override
	Runnable newTrackInfoFailure() {
		return new Audio227654$19(this);
	}

	static void access$3100(final Audio227654 audio, final AudioItem item, final FetchResult result) {
		audio.playResult(item, result, audio.errorMessage);
	}

	/** Resets the track state before new info comes in. */
	static void access$5100(final Audio227654 audio) {
		audio.showingTagDialog = false;
	}

	/** Shows the track fields in the info dialog. */
	static void access$4900(final Audio227654 audio) {
		audio.showInfo(audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackYear, audio.trackComment, audio.trackPath);
	}

	/** Refreshes the track list. */
	static void access$5300(final Audio227654 audio) {
		audio.refreshList();
	}
}
