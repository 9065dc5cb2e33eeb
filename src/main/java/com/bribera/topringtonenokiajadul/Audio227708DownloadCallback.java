/*
 * Carries one item so that a fetch result reaches Audio227708.handleDownloadResult together with
 * it. Messages with codes -3 and -1 are stored as errorMessage for the following playResult calls.
 */
package com.bribera.topringtonenokiajadul;

final class Audio227708DownloadCallback implements Fetcher.ResultListener {
	final Audio227708 owner;
	final AudioItem item;
	
	Audio227708DownloadCallback(Audio227708 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(final FetchResult result) {
		Audio227708.handleDownloadResult(owner, item, result);
	}

	@Override
	public final void onError(final String message, final int code) {
		// Only messages reported with -3 or -1 are kept; other codes are ignored.
		switch (code) {
			case -3:
				owner.errorMessage = message;
				break;
			case -1:
				owner.errorMessage = message;
				break;
			default:
				break;
		}
	}
}
