package com.bribera.topringtonenokiajadul;

final class Audio227688$17 implements TrackInfoCallback {
   final Audio227688 outer;
   final AudioItem item;
	
   Audio227688$17(Audio227688 audio, AudioItem item) {
    outer = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    outer.removeDialog(3);
    Audio227688.access$5100(outer);
    outer.currentTitle = item.title;
    // A null trackInfo still shows dialog 2. Artist, album and genre are blanked so values from an
    // earlier track are not kept.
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
    Audio227688.access$4900(outer);
    outer.trackInfoShown = true;
    Audio227688.access$5300(outer);
    outer.showDialog(2);
  }
}
