/*
 * Removes dialog 3 from audio and shows a long toast saying that the track info could not be
 * obtained.
 */
package com.bribera.topringtonenokiajadul;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
  final Audio227687 audio;
  
  TrackInfoErrorToast(Audio227687 audio) {
    this.audio = audio;
  }
  
  @Override
  public void run() {

    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
