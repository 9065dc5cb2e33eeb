/*
 * Copies track info for one item into the activity's current fields, using the item's title and
 * path. It then updates the fields, marks the info shown, refreshes the list and opens dialog 2.
 */
package com.bribera.topringtonenokiajadul;

final class Audio227688TrackInfoCallback implements TrackInfoCallback {
   final Audio227688 outer;
   final AudioItem item;
	
   Audio227688TrackInfoCallback(Audio227688 audio, AudioItem item) {
    outer = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    outer.removeDialog(3);
    Audio227688.resetTrackState(outer);
    outer.currentTitle = item.title;
    // Null info leaves artist, album and genre blank.
    if (trackInfo != null) {
      outer.currentArtist = trackInfo.artist;
      outer.currentAlbum = trackInfo.album;
      outer.currentGenre = trackInfo.genre;
    } else {
      outer.currentArtist = "";
      outer.currentAlbum = "";
      outer.currentGenre = "";
    }
    outer.currentComment = "";
    outer.currentUrl = item.path;
    Audio227688.updateTrackFields(outer);
    outer.trackInfoShown = true;
    Audio227688.refreshTrackList(outer);
    outer.showDialog(2);
  }
}
