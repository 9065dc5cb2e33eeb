/*
 * Applies a TrackInfo result for one item to Audio227687: title and path come from the item,
 * artist, album and genre come from the result, and comment is cleared.
 */
package com.bribera.topringtonenokiajadul;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
  final AudioItem mItem;
  final Audio227687 audio;
  
  TrackInfoLoadedCallback(Audio227687 audio, AudioItem item) {
    this.audio = audio;
    mItem = item;
  }
  
  @Override
  public void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.stopTrackInfoFetch();
        audio.trackTitle = mItem.title;
        // With a null result the three fields become empty strings, the same values AudioRetryTask
        // sets.
        if (trackInfo != null) {
          audio.trackArtist = trackInfo.artist;
          audio.trackAlbum = trackInfo.album;
          audio.trackGenre = trackInfo.genre;
        } else {
          // Hmm. We're not getting any track info for the current track.
          
          audio.trackArtist = "";
          audio.trackAlbum = "";
          audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.trackPath = mItem.path;
        audio.updateTrackInfo();
        audio.trackInfoReady = true;
        // Controls are refreshed after the fields and trackInfoReady are set, whereas
        // AudioRetryTask refreshes them before.
        audio.refreshControls();
        
        audio.showDialog(2);
  }
}
