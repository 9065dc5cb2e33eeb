/*
 * Binds the Audio227693 playlist to the shared AudioActivity screen by reading and writing the
 * current playlist through Audio227693_PlaylistManager. It also builds the per-item callbacks for
 * downloads and track info. Those callbacks write the track fields, duration and loaded flag
 * below. They then call the static helpers here to reset the flag, send the fields to showInfo and
 * refresh the list.
 */
package com.bribera.topringtonenokiajadul;

import android.text.format.DateUtils;

/**
 * Audio screen of the Audio227693 playlist.
 */
public class Audio227693 extends AudioActivity {

	/**
	 * Audio227693DownloadCallback sets this for error codes -3 and -1. handleDownloadResult passes
	 * it to playResult with each later fetch result.
	 */
	String errorMessage;
	String trackTitle, artist, album, genre, comment;
	long duration;
	boolean loaded;

	public Audio227693() {
		super(Audio227693_PlaylistManager.class, "com.bribera");
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio227693_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(final Playlist playlist) {
		Audio227693_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Fetcher.ResultListener newFetchListener(final AudioItem item) {
		return new Audio227693DownloadCallback(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(final AudioItem item) {
		return new Audio227693TrackInfoCallback(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(final AudioItem item) {
		return new Audio227693DetailsRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoFailure() {
		return new Audio227693ErrorRunnable(this);
	}

	static void handleDownloadResult(final Audio227693 audio, final AudioItem item, final FetchResult result) {
		audio.playResult(item, result, audio.errorMessage);
	}

	/** Resets the track state before new info comes in. */
	static void resetTrackState(final Audio227693 audio) {
		audio.loaded = false;
	}

	/** Shows the track fields in the info dialog; an unknown duration (0) shows no line. */
	static void updateTrackFields(final Audio227693 audio) {
		// duration is divided by 1000 before formatting, so it is treated as milliseconds. For
		// example, 125000 becomes 125 seconds, and a zero or negative value passes null.
		audio.showInfo(audio.trackTitle, audio.artist, audio.album, audio.genre, audio.comment,
				audio.duration > 0 ? DateUtils.formatElapsedTime(audio.duration / 1000) : null);
	}

	/** Refreshes the track list. */
	static void refreshTrackList(final Audio227693 audio) {
		audio.refreshList();
	}
}
