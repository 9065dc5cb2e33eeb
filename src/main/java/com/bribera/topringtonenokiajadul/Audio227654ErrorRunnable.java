package com.bribera.topringtonenokiajadul;

import android.widget.Toast;

final class Audio227654ErrorRunnable implements Runnable {
   final Audio227654 outer;

   Audio227654ErrorRunnable (Audio227654 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // Reports the failed track-info lookup with a long toast.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
