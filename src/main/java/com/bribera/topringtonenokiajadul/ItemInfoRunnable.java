/*
 * Shows one item on the Audio227696 screen without track details: closes dialog 3, readies the
 * player, fills in the track fields, flags the download as complete, then opens dialog 2.
 */
package com.bribera.topringtonenokiajadul;

final class ItemInfoRunnable implements Runnable
{
  final Audio227696 audio;
  final AudioItem item;

  ItemInfoRunnable(final Audio227696 audio, final AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);

    // The player is reset before it is prepared, so it starts again for this item.
    audio.resetPlayer();
    audio.preparePlayer();

    // No track info available: only title and description are known.
    audio.trackTitle = item.title;
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackYear = "";
    audio.trackGenre = "";
    audio.trackDescription = item.description;

    audio.updateTrackInfo();
    audio.downloadCompleted = true;

    audio.showDialog(2);
  }
}
