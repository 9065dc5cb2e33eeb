/*
 * Forwards one item's fetch result to the activity's static handleDownloadResult together with
 * that item.
 */
package com.bribera.topringtonenokiajadul;

final class Audio227711DownloadCallback implements Fetcher.ResultListener {
	final Audio227711 outer;
	final AudioItem item;

	Audio227711DownloadCallback(Audio227711 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onResult(FetchResult downloadResult) {

		Audio227711.handleDownloadResult(outer, item, downloadResult);

	}

	@Override
	public final void onError(String errorMessage, int downloadErrorCode) {

		// Only codes -3 and -1 store the message in downloadErrorMessage; other codes are ignored.
		switch (downloadErrorCode) {
		case -3:
		case -1:
			
			outer.downloadErrorMessage = errorMessage;
			break;
		default:
			break;
		}

	}

}
