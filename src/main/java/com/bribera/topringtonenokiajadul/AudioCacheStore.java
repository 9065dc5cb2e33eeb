/*
 * Contract for the audio cache records keyed by track uri: per-uri setters for progress, status,
 * file path and availability, matching getters, and helpers for where a download is stored.
 */
package com.bribera.topringtonenokiajadul;

import com.bribera.topringtonenokiajadul.CacheItem.CacheStatus;

/**
 * The downloaded audio files, each known by its uri.
 */
public interface AudioCacheStore {

	interface CacheStatusListener {
		/**
		 * AudioCacheMap calls it only when a status differs from the stored one.
		 */
		void onStatusChanged(String path, CacheItem.CacheStatus status);
	}

	void setStatusListener(CacheStatusListener statusListener);

	void setProgress(String path, int percent);

	void setProgressAndStatus(String path, int percent, CacheStatus status);

	void setStatus(String path, CacheStatus status);

	void setFilePath(String path, String filepath);

	void setAvailable(String path, boolean available);

	boolean hasItem(String path);

	boolean isDownloaded(String path);

	CacheStatus getStatus(String path);

	String getCacheDirectory();

	String createPath(String path);

	String getFilePath(String path);

	String getTempPath(String path);

	CacheItem getCacheItem(String path);
}
