/*
 * Forwards one item's fetch result to the activity's static handleDownloadResult and, on error,
 * records the message for codes -3 and -1 only.
 */
package com.bribera.topringtonenokiajadul;

final class Audio227693DownloadCallback implements Fetcher.ResultListener
{
	
	final Audio227693 owner;

	final AudioItem item;


	Audio227693DownloadCallback(Audio227693 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

	@Override
	public final void onResult(FetchResult fetchResult)
    {
        Audio227693.handleDownloadResult(owner, item, fetchResult);
    }

	@Override
	public final void onError(String message, int code)
	{
        // Both listed codes store the message the same way; the default case returns and leaves
        // errorMessage as it was.
        switch(code)
        {
        default:
            return;

        case -3: 
            owner.errorMessage = message;
            return;

        case -1: 
            owner.errorMessage = message;
            return;
        }
	}
}
