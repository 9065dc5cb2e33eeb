package com.bribera.topringtonenokiajadul;

final class Audio227688$18 implements Runnable {
   final Audio227688 outer;
   final AudioItem item;

    Audio227688$18(Audio227688 audio, AudioItem item) {
    	outer = audio;
      this.item = item;
    }

    @Override
    public final void run() {
      // Same outcome as a null trackInfo, except access$5300 runs before the fields are set rather
      // than after.
      outer.removeDialog(3);
      Audio227688.access$5100(outer);
      Audio227688.access$5300(outer);
      outer.currentTitle = item.title;
      outer.currentArtist = "";
      outer.currentAlbum = "";
      outer.currentGenre = "";
      outer.currentComment = "";
      outer.currentUrl = item.path;
      Audio227688.access$4900(outer);
      outer.trackInfoShown = true;
      outer.showDialog(2);
    }
}
