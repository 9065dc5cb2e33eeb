package com.bribera.topringtonenokiajadul;

/**
 * Fetch listener bound to one audio item; it forwards results to the activity.
 */
final class Audio227650DownloadCallback implements Fetcher.ResultListener {
	
	// The Audio227650 audio player activity
	final Audio227650 audio;
	
	// The selected audio item
	final AudioItem item;
	
	// Constructor
	Audio227650DownloadCallback(final Audio227650 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	// Pass the fetch result on to the activity
	@Override
	public final void onResult(final FetchResult result) {
		audio.handleDownloadResult(item, result);
	}

	// Keep the message reported with status -3 or -1
	@Override
	public final void onError(final String message, final int id) {
		// Only ids -3 and -1 store the message. Any other id leaves the previous lastErrorMessage
		// as it was.
		switch (id) {
			case -3:
			case -1:
				{
					audio.lastErrorMessage = message;
					break;
				}
			default:
				{
					break;
				}
		}
	}
}
