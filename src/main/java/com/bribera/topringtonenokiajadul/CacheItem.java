package com.bribera.topringtonenokiajadul;

import java.io.Serializable;

/**
 * The cache's record of one audio file: its download status and progress, where it is stored and
 * whether the file is there.
 */
public class CacheItem implements Serializable {

	public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

	CacheStatus status = CacheStatus.NONE;
	int progress;
	String filePath = "";
	boolean available;

	/** An item that is not in the cache. */
	static CacheItem empty() {
		return new CacheItem();
	}
}
