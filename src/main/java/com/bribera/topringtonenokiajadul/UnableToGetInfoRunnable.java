/*
 * Closes dialog 3 on the Audio227696 screen and shows a long toast saying the track info could not
 * be fetched.
 */
package com.bribera.topringtonenokiajadul;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable
{
  final Audio227696 audio;

  UnableToGetInfoRunnable(final Audio227696 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);

    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
