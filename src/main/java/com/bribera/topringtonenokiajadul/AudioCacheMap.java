/*
 * Map from uri to CacheItem that backs AudioCacheStore. Setters create an item on first use, while
 * getters fall back to a fresh empty item without storing it, so reads never add entries. Only
 * setStatus notifies the listener, and only when the status really changes. The map is parcelled
 * as one Serializable, and the listener does not go with it.
 */
package com.bribera.topringtonenokiajadul;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.bribera.topringtonenokiajadul.CacheItem.CacheStatus;

import java.io.File;
import java.util.HashMap;

/**
 * The audio cache as a map from uri to item, kept in the app's external files. A status change
 * reaches its listener.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Keys are track uris; this is the map that AudioCacheSaver writes and AudioCacheLoader reads.
	 */
	final HashMap<String, CacheItem> items;
	/**
	 * writeToParcel writes items alone, so an unparcelled map has no listener until one is set.
	 */
	private transient CacheStatusListener statusListener;

	AudioCacheMap() {
		this(new HashMap<String, CacheItem>());
	}

	AudioCacheMap(final HashMap<String, CacheItem> items) {
		this.items = items;
	}

	/**
	 * A getter that inserts: every setter uses it, so a write for an unknown uri creates its
	 * record.
	 */
	private CacheItem item(final String path) {
		CacheItem item = items.get(path);
		if (item == null) {
			item = new CacheItem();
			items.put(path, item);
		}
		return item;
	}

	@Override
	public void setStatusListener(final CacheStatusListener statusListener) {
		this.statusListener = statusListener;
	}

	@Override
	public void setProgress(final String path, final int percent) {
		item(path).progress = percent;
	}

	@Override
	public void setProgressAndStatus(final String path, final int percent, final CacheStatus status) {
		setProgress(path, percent);
		setStatus(path, status);
	}

	@Override
	public void setStatus(final String path, final CacheStatus status) {
		final CacheItem item = item(path);
		// Example: setting DOWNLOADING twice notifies once, because the second call finds the same
		// status.
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(path, status);
			}
		}
	}

	@Override
	public void setFilePath(final String path, final String filepath) {
		item(path).filePath = filepath;
	}

	@Override
	public void setAvailable(final String path, final boolean available) {
		item(path).available = available;
	}

	@Override
	public boolean hasItem(final String path) {
		return items.containsKey(path);
	}

	@Override
	public boolean isDownloaded(final String path) {
		// An unknown uri gives false, from the empty item.
		return getCacheItem(path).available;
	}

	@Override
	public CacheStatus getStatus(final String path) {
		return getCacheItem(path).status;
	}

	@Override
	public String getCacheDirectory() {
		// Example: for this package it is <external
		// storage>/Android/data/com.bribera.topringtonenokiajadul/files/audio.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getPath();
	}

	/** A file in the cache directory named after the uri. */
	@Override
	public String createPath(final String path) {
		return new File(getCacheDirectory(), path.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
	}

	@Override
	public String getFilePath(final String path) {
		return getCacheItem(path).filePath;
	}

	@Override
	public String getTempPath(final String path) {
		// Example: a stored file path x.mp3 gives x.mp3.part.
		return FileDownloader.tempPath(getFilePath(path));
	}

	@Override
	public CacheItem getCacheItem(final String path) {
		final CacheItem item = items.get(path);
		// The empty item is not stored, so hasItem stays false for that uri.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The whole map is written as one Serializable, so CacheItem has to stay Serializable.
		dest.writeSerializable(items);
	}

	@SuppressWarnings("unchecked")
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel in) {
			return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};
}
