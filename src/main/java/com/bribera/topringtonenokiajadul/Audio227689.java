/*
 * Connects the shared audio screen to its loaded playlist and creates one download, track-info,
 * fallback and failure object per item. The download callback stores errorMessage for codes -3 and
 * -1, and onGetTrackComplete passes it to playResult. Both track-info paths take infoName from the
 * item's title and infoFileName from its path, then call updateUI, set trackInfoReady and open
 * dialog 2.
 */
package com.bribera.topringtonenokiajadul;

import android.media.MediaMetadataRetriever;

/**
 * Audio screen of the Audio227689 playlist.
 */
public class Audio227689 extends AudioActivity {

	String errorMessage;
	String infoName, infoTitle, infoArtist, infoAlbum, infoExtra, infoFileName;
	boolean trackInfoReady;
	/** The info text as it was when the track's context menu was last used. */
	String contextMenuInfo;

	public Audio227689() {
		super(Audio227689_PlaylistManager.class, "com.bribera");
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio227689_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setManagerPlaylist(final Playlist playlist) {
		Audio227689_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	Fetcher.ResultListener newFetchListener(final AudioItem item) {
		return new Audio227689DownloadCallback(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(final AudioItem item) {
		return new Audio227689TrackInfoCallback(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(final AudioItem item) {
		return new Audio227689DetailsRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoFailure() {
		return new Audio227689ErrorRunnable(this);
	}

	void onGetTrackComplete(final AudioItem item, final FetchResult result) {
		playResult(item, result, errorMessage);
	}

	/** The retriever that read the last track's tags. */
	MediaMetadataRetriever getMetadataRetriever() {
		return metadataRetriever;
	}

	void updateUI() {
		showInfo(infoName, infoTitle, infoArtist, infoAlbum, infoExtra, infoFileName);
	}

	void cacheContextMenuInfo() {
		// The track-info callback copies infoText after updateUI, but the details fallback copies
		// it before any field is set, so the two paths capture it at different points.
		contextMenuInfo = infoText;
	}
}
