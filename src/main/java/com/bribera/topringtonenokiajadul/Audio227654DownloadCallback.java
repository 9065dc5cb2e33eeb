/*
 * Sends each fetch result for its one item to the activity's static handleDownloadResult. On error
 * it records the message that the next playResult call receives.
 */
package com.bribera.topringtonenokiajadul;

final class Audio227654DownloadCallback implements Fetcher.ResultListener {
   final Audio227654 outer;
   final AudioItem item;

   Audio227654DownloadCallback(Audio227654 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onResult(FetchResult result) {
      Audio227654.handleDownloadResult(this.outer, this.item, result);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 keep the message in errorMessage; every other code is ignored.
      switch(code) {
      case -3:
      case -1:
         // Control then falls into the empty default, so nothing else runs after the store.
         this.outer.errorMessage = message;
      default:
      }
   }
}
