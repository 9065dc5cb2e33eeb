/*
 * Handles track info for one item: it clears the activity's track state and fills its fields from
 * the info and the item. It then updates the view, marks the info shown, refreshes the display and
 * opens dialog 2.
 */
package com.bribera.topringtonenokiajadul;

final class Audio227691TrackInfoCallback implements TrackInfoCallback {
    final Audio227691 owner;
    final AudioItem item;

    Audio227691TrackInfoCallback(Audio227691 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.resetTrackState();
        this.owner.trackTitle = this.item.title;
        // Null info yields blank artist, album and genre, but the dialog still opens.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackGenre = trackInfo.genre;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
        }
        this.owner.trackComment = "";
        this.owner.trackLocation = this.item.path;
        this.owner.updateTrackView();
        this.owner.trackInfoShown = true;
        this.owner.refreshTrackDisplay();
        this.owner.showDialog(2);
    }
}
