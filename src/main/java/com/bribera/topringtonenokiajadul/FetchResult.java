package com.bribera.topringtonenokiajadul;

/**
 * The outcome of a fetch: the local file of the track, null when it could not be had.
 */
final class FetchResult {

	final String filePath;

	FetchResult(final String filePath) {
		this.filePath = filePath;
	}
}
