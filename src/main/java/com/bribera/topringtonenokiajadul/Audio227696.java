/*
 * Connects the Audio227696 playlist to AudioActivity through Audio227696_PlaylistManager and
 * returns the per-item callbacks for downloads and track info. Its helpers are instance methods
 * that forward to the base class. One passes a fetch result on with the last message, two pause
 * playback, one routes the volume keys to the music stream, and one sends the six track fields to
 * showInfo.
 */
package com.bribera.topringtonenokiajadul;

import android.media.AudioManager;

/**
 * Audio screen of the Audio227696 playlist.
 */
public class Audio227696 extends AudioActivity {

	/**
	 * handleDownloadResult reads this and passes it to playResult unchanged. Nothing in this class
	 * sets or clears it.
	 */
	String lastMessage;
	String trackTitle, trackArtist, trackAlbum, trackYear, trackGenre, trackDescription;
	boolean downloadCompleted;

	public Audio227696() {
		super(Audio227696_PlaylistManager.class, "com.bribera");
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio227696_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(final Playlist playlist) {
		Audio227696_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Fetcher.ResultListener newFetchListener(final AudioItem item) {
		return new ItemDownloadCallback(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(final AudioItem item) {
		return new ItemTrackInfoCallback(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(final AudioItem item) {
		return new ItemInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoFailure() {
		return new UnableToGetInfoRunnable(this);
	}

	void handleDownloadResult(final AudioItem item, final FetchResult result) {
		playResult(item, result, lastMessage);
	}

	void resetPlayer() {
		pausePlayback();
	}

	/** The volume keys control the music that the screen plays. */
	void preparePlayer() {
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	void updateTrackInfo() {
		showInfo(trackTitle, trackArtist, trackAlbum, trackYear, trackGenre, trackDescription);
	}
}
