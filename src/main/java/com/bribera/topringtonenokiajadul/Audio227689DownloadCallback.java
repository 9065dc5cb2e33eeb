/*
 * Ties one fetch to the item it was started for. A result is passed with that item to the
 * activity's onGetTrackComplete, and an error message may be stored in errorMessage.
 */
package com.bribera.topringtonenokiajadul;

final class Audio227689DownloadCallback
    implements Fetcher.ResultListener
{
    final Audio227689 audio;
    final AudioItem item;

    Audio227689DownloadCallback(Audio227689 activity, AudioItem audioitem)
    {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(FetchResult result)
    {
        audio.onGetTrackComplete(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep the message on the activity. All other codes are ignored.
        switch (code) {
        case -3:
        case -1:
            // A later -3 or -1 error overwrites the earlier message.
            audio.errorMessage = message;
            break;
        default:
            break;
        }
    }
}
