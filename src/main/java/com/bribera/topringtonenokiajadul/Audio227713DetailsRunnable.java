/*
 * Runnable for one item that removes dialog 3, resets and refreshes the screen's track state,
 * fills the info fields from the item alone and then shows dialog 2.
 */
package com.bribera.topringtonenokiajadul;

final class Audio227713DetailsRunnable implements Runnable {
    final Audio227713 audio;

    final AudioItem item;

    Audio227713DetailsRunnable(final Audio227713 audio, final AudioItem ai) {
        this.audio = audio;
        this.item = ai;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio227713.resetTrackState(audio);
        Audio227713.refreshTrackList(audio);

        audio.infoTitle = item.title;
        // Blanked rather than left as they were, so no tags from an earlier track remain.
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoFileName = item.path;
        Audio227713.updateTrackFields(audio);
        audio.trackInfoLoaded = true;

        audio.showDialog(2);
    }
}
