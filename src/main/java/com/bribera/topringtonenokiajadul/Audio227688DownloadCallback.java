/*
 * Links one fetch of an item back to its activity: a result goes to the static
 * handleDownloadResult together with that item.
 */
package com.bribera.topringtonenokiajadul;

final class Audio227688DownloadCallback implements Fetcher.ResultListener {
   final Audio227688 outer;
   final AudioItem item;
	
   Audio227688DownloadCallback(Audio227688 audio, AudioItem item) {
    outer = audio;
    this.item = item;
  }

  @Override
  public final void onResult(FetchResult result) {
    Audio227688.handleDownloadResult(outer, item, result);
  }

  @Override
  public final void onError(String errorMessage, int statusCode) {
    // Only -1 and -3 store the message; any other status leaves lastErrorMessage unchanged.
    switch (statusCode) {
      case -1:
      case -3:
        outer.lastErrorMessage = errorMessage;
        break;
      default:
        break;
    }
  }
}
