/*
 * Forwards a fetch result for one audio item to the Audio227696 download handler, and keeps some
 * error messages for it.
 */
package com.bribera.topringtonenokiajadul;

final class ItemDownloadCallback implements Fetcher.ResultListener
{
  final Audio227696 audio;
  final AudioItem item;

  ItemDownloadCallback(final Audio227696 audio, final AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(final FetchResult result)
  {
    audio.handleDownloadResult(this.item, result);
  }

  @Override
  public final void onError(final String message, final int messageType)
  {
    switch (messageType)
    {
      // Only message types -3 and -1 store their message; every other error type is dropped.
      case -3:
      case -1:
        audio.lastMessage = message;
        break;
      default:
        break;
    }
  }
}
