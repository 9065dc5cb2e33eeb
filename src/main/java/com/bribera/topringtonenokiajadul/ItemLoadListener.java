package com.bribera.topringtonenokiajadul;

/**
 * {@link Fetcher.ResultListener} that hands the fetch result for an
 * audio item to the {@link Audio227707} activity.
 */
final class ItemLoadListener implements Fetcher.ResultListener {

	/** Audio227707 activity that registered this listener. */
	Audio227707 outer;

	/** Currently playing audio item. */
	AudioItem item;

	/**
	 * Binds the result to the item that was requested, not to whatever is playing when it arrives.
	 */
	ItemLoadListener(Audio227707 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(FetchResult fr) {
		outer.handleFetchResult(item, fr);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -1 and -3 store the message on the activity; other codes are ignored.
		switch (code) {
		case -1:
		case -3:
			outer.errorMessage = message;
			break;
		default:
			break;
		}
	}

}
