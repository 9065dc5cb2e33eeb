/*
 * Fills the Audio227687 track fields from only the item's title and path, with artist, album,
 * genre and comment cleared, then marks track info ready and replaces dialog 3 with dialog 2.
 */
package com.bribera.topringtonenokiajadul;

final class AudioRetryTask implements Runnable {
  final AudioItem mItem;
  final Audio227687 audio;
  
  AudioRetryTask(Audio227687 audio, AudioItem item) {
    this.audio = audio;
    mItem = item;
  }
  
  @Override
  public void run() {
        audio.removeDialog(3);
        audio.stopTrackInfoFetch();
        audio.refreshControls();
        audio.trackTitle = mItem.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackPath = mItem.path;
        audio.updateTrackInfo();
        audio.trackInfoReady = true;
        audio.showDialog(2);
  }
}
