/*
 * Passes fetch results for one AudioItem on to Audio227687, and on an error stores the message in
 * statusMessage only for response codes -3 and -1; other codes are ignored.
 */
package com.bribera.topringtonenokiajadul;

final class AudioFetchListener implements Fetcher.ResultListener {
  final AudioItem item;
  final Audio227687 audio;
  
  AudioFetchListener(Audio227687 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  /** {@inheritDoc} */
  @Override
  public void onResult(FetchResult result) {
    audio.onFetchResult(item, result);
  }

  /** {@inheritDoc} */
  @Override
  public void onError(String errorMessage, int responseCode) {
    switch (responseCode) {
      case -3:
      case -1:
          audio.statusMessage = errorMessage;
        break;
      default:
        break;
    }
  }
}
