package com.bribera.topringtonenokiajadul;

/**
 * Routes fetch results for the AudioItem captured at creation back to the activity.
 */
final class Audio227689$16
    implements Fetcher.ResultListener
{
    final Audio227689 this$0;
    final AudioItem item;

    Audio227689$16(Audio227689 activity, AudioItem audioitem)
    {
        this$0 = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(FetchResult result)
    {
        this$0.onGetTrackComplete(item, result);
    }

    @Override
    public final void onError(String filename, int player)
    {
        // Only player codes -3 and -1 record the failing filename on the activity. All other codes
        // are ignored.
        switch (player) {
        case -3:
        case -1:
            this$0.failedFilename = filename;
            break;
        default:
            break;
        }
    }
}
