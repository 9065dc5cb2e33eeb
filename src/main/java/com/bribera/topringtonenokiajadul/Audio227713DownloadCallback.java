package com.bribera.topringtonenokiajadul;

/**
 * Listener bound to one item. A loaded result is passed to handleDownloadResult together with that item.
 */
final class Audio227713DownloadCallback implements Fetcher.ResultListener {
    final Audio227713 audio;
    final AudioItem item;

    Audio227713DownloadCallback(final Audio227713 audio227713, final AudioItem ai) {
        this.audio = audio227713;
        this.item = ai;
    }

    @Override
    public final void onResult(final FetchResult fr) {
        Audio227713.handleDownloadResult(audio, item, fr);
    }

    @Override
    public final void onError(final String message, final int code) {
        // only these error codes keep the message
        switch (code) {
            // Any other code is ignored and leaves errorMessage unchanged.
            case -3:
            case -1:
                audio.errorMessage = message;
                return;
        }
    }
}
