/*
 * Main-thread callback for one item that removes dialog 3, fills the screen's info fields and
 * shows dialog 2. Title and file name always come from the item. Artist, album and genre come from
 * the tags that were read, or are left empty when null is passed.
 */
package com.bribera.topringtonenokiajadul;

final class Audio227713TrackInfoCallback implements TrackInfoCallback {
    final Audio227713 audio;

    final AudioItem item;

    Audio227713TrackInfoCallback(final Audio227713 audio, final AudioItem ai) {
        this.audio = audio;
        this.item = ai;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        audio.removeDialog(3);
        Audio227713.resetTrackState(audio);
        audio.infoTitle = item.title;
        if (ti != null) {
            audio.infoArtist = ti.artist;
            audio.infoAlbum = ti.album;
            audio.infoGenre = ti.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        // The comment field is blanked whether or not tags were read.
        audio.infoComment = "";
        audio.infoFileName = item.path;
        Audio227713.updateTrackFields(audio);
        // Set before dialog 2 is shown.
        audio.trackInfoLoaded = true;
        Audio227713.refreshTrackList(audio);

        audio.showDialog(2);
    }
}
