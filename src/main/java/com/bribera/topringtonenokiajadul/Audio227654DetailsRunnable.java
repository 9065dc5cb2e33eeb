package com.bribera.topringtonenokiajadul;

final class Audio227654DetailsRunnable implements Runnable {
   final Audio227654 outer;
   final AudioItem item;

   Audio227654DetailsRunnable (Audio227654 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      // These are the same steps as the track-info callback with every tag blank, but
      // refreshTrackList runs here before the fields are filled.
      this.outer.removeDialog(3);
      Audio227654.resetTrackState(this.outer);
      Audio227654.refreshTrackList(this.outer);
      this.outer.trackTitle = this.item.title;
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackYear = "";
      this.outer.trackComment = "";
      this.outer.trackPath = this.item.path;
      Audio227654.updateTrackFields(this.outer);
      this.outer.showingTagDialog = true;
      this.outer.showDialog(2);
   }
}
