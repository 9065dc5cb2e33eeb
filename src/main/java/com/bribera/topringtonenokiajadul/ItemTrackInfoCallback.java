package com.bribera.topringtonenokiajadul;

/**
 * Fills in the track details for one item once its info arrives. A null trackInfo clears artist,
 * album and year so values from an earlier track don't carry over.
 */
final class ItemTrackInfoCallback implements TrackInfoCallback
{
  final Audio227696 audio;
  final AudioItem item;

  ItemTrackInfoCallback(final Audio227696 audio, final AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    audio.removeDialog(3);

    audio.resetPlayer();

    audio.trackTitle = item.title;
    if (trackInfo != null)
    {
    	audio.trackArtist = trackInfo.artist;
    	audio.trackAlbum = trackInfo.album;
    	audio.trackYear = trackInfo.year;
    }
    else
    {
    	audio.trackArtist = ""; audio.trackAlbum = ""; audio.trackYear = "";
    }
    audio.trackGenre = "";
    audio.trackDescription = item.description;

    audio.updateTrackInfo();
    audio.downloadCompleted = true;

    audio.preparePlayer();
    audio.showDialog(2);
  }
}
