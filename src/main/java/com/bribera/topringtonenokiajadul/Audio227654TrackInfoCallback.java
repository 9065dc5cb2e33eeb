/*
 * Receives track info for one item and fills the activity's track fields from it and from the
 * item's title and path. It then marks the tag dialog as showing, refreshes the list and opens
 * dialog 2.
 */
package com.bribera.topringtonenokiajadul;

final class Audio227654TrackInfoCallback implements TrackInfoCallback {
   final Audio227654 outer;
   final AudioItem item;

   Audio227654TrackInfoCallback(Audio227654 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      Audio227654.resetTrackState(this.outer);
      this.outer.trackTitle = this.item.title;
      // With null info the three tag fields are blank, so the dialog still opens.
      if(trackInfo != null) {
         this.outer.trackArtist = trackInfo.artist;
         this.outer.trackAlbum = trackInfo.album;
         this.outer.trackYear = trackInfo.year;
      } else {
         this.outer.trackArtist = "";
         this.outer.trackAlbum = "";
         this.outer.trackYear = "";
      }

      this.outer.trackComment = "";
      this.outer.trackPath = this.item.path;
      Audio227654.updateTrackFields(this.outer);
      this.outer.showingTagDialog = true;
      // In this path refreshTrackList runs after the fields and the flag are set.
      Audio227654.refreshTrackList(this.outer);
      this.outer.showDialog(2);
   }
}
