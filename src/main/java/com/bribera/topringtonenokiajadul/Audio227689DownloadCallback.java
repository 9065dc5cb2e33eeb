package com.bribera.topringtonenokiajadul;

/**
 * Routes fetch results for the AudioItem captured at creation back to the activity.
 */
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
    public final void onError(String filename, int player)
    {
        // Only player codes -3 and -1 record the failing filename on the activity. All other codes
        // are ignored.
        switch (player) {
        case -3:
        case -1:
            audio.failedFilename = filename;
            break;
        default:
            break;
        }
    }
}
