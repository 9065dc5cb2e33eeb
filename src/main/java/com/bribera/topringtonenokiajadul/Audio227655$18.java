package com.bribera.topringtonenokiajadul;

final class Audio227655$18 implements Runnable {
   final Audio227655 outer;
   final AudioItem item;

   Audio227655$18 (Audio227655 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      // These are the same steps as the track-info callback with every tag blank, but access$5300
      // runs here before the fields are filled.
      this.outer.removeDialog(3);
      Audio227655.access$5100(this.outer);
      Audio227655.access$5300(this.outer);
      this.outer.trackTitle = this.item.title;
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackYear = "";
      this.outer.trackComment = "";
      this.outer.trackPath = this.item.path;
      Audio227655.access$4900(this.outer);
      this.outer.showingTagDialog = true;
      this.outer.showDialog(2);
   }
}
