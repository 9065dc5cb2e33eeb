/*
 * Passes one item's fetch result to the activity's handleDownloadResult, and stores an error
 * message in downloadMessage when the code is -3 or -1.
 */
package com.bribera.topringtonenokiajadul;

final class Audio227702DownloadCallback implements Fetcher.ResultListener {

	/**
	 * Both fields are set once, in the constructor.
	 */
	private final Audio227702 audio;
	private final AudioItem item;
	
	Audio227702DownloadCallback(Audio227702 activity, AudioItem info) {
		audio = activity;
		item = info;
	}
	
	@Override
	public final void onResult(FetchResult result) {
		audio.handleDownloadResult(item, result);
	}
	
	@Override
	public final void onError(String message, int code) {
		// Only these status codes keep their message
		switch(code) {
			case -3:
			case -1:
				audio.downloadMessage = message;
				break;
			default:
				break;
		}
	}
	
}
