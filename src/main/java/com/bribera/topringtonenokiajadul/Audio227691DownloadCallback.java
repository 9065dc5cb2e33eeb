/*
 * Routes the outcome of one item's fetch to its activity: a result goes to onTrackFetched with
 * that item.
 */
package com.bribera.topringtonenokiajadul;

final class Audio227691DownloadCallback implements Fetcher.ResultListener {
    final Audio227691 owner;
    final AudioItem item;

    Audio227691DownloadCallback(Audio227691 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final FetchResult result) {
        this.owner.onTrackFetched(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Codes -3 and -1 store the message in fetchErrorMessage; every other code returns without
        // changing it.
        switch (code) {
            case -3:
            case -1:
                this.owner.fetchErrorMessage = message;
                return;
            default:
                return;
        }
    }
}
