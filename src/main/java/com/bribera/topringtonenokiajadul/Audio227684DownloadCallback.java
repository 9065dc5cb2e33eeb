package com.bribera.topringtonenokiajadul;

/**
 * Forwards one item's download result to Audio227684 and keeps the message for error codes; all
 * other codes are ignored.
 */
final class Audio227684DownloadCallback implements Fetcher.ResultListener {
	final Audio227684 audio;

	final AudioItem item;

	Audio227684DownloadCallback(Audio227684 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(FetchResult result) {
		Audio227684.handleDownloadResult(audio,item,result);
	}

	@Override
	public final void onError(String message, int code) {
		// -3 and -1 are error codes; keep their message.
		switch (code) {
		case -3:
		case -1:
			audio.errorMessage = message;
			break;
		}
	}
}
