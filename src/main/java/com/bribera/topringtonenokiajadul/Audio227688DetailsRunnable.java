package com.bribera.topringtonenokiajadul;

final class Audio227688DetailsRunnable implements Runnable {
   final Audio227688 outer;
   final AudioItem item;

    Audio227688DetailsRunnable(Audio227688 audio, AudioItem item) {
    	outer = audio;
      this.item = item;
    }

    @Override
    public final void run() {
      // Same outcome as a null trackInfo, except refreshTrackList runs before the fields are set
      // rather than after.
      outer.removeDialog(3);
      Audio227688.resetTrackState(outer);
      Audio227688.refreshTrackList(outer);
      outer.currentTitle = item.title;
      outer.currentArtist = "";
      outer.currentAlbum = "";
      outer.currentGenre = "";
      outer.currentComment = "";
      outer.currentUrl = item.path;
      Audio227688.updateTrackFields(outer);
      outer.trackInfoShown = true;
      outer.showDialog(2);
    }
}
