/*
 * Forwards a fetch result for one item to Audio227697.onFetchResult. For error codes -3 and -1 it
 * keeps the message on the screen, so later playResult calls receive it.
 */
package com.bribera.topringtonenokiajadul;

final class Audio227697DownloadCallback implements Fetcher.ResultListener {
	final Audio227697 audio;
	final AudioItem item;

	Audio227697DownloadCallback(final Audio227697 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final FetchResult result) {
		Audio227697.onFetchResult(this.audio, this.item, result);
	}

	@Override
	public final void onError(final String message, final int error) {
		// Only codes -3 and -1 record the message; all other errors are ignored.
		switch (error) {
		case -3:
		case -1:
			this.audio.errorMessage = message;
			break;
		default:
			break;
		}
	}
}
