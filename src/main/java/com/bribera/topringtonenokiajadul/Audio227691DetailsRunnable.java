/*
 * Fills the activity's track fields from the item alone, with artist, album, genre and comment
 * blank, then updates the view and opens dialog 2.
 */
package com.bribera.topringtonenokiajadul;

final class Audio227691DetailsRunnable implements Runnable {
    final Audio227691 owner;
    final AudioItem item;

    Audio227691DetailsRunnable(Audio227691 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackState();
        // Here refreshTrackDisplay runs before the fields change; the track-info callback runs it
        // after trackInfoShown is set.
        this.owner.refreshTrackDisplay();
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackComment = "";
        this.owner.trackLocation = this.item.path;
        this.owner.updateTrackView();
        this.owner.trackInfoShown = true;
        this.owner.showDialog(2);
    }
}
