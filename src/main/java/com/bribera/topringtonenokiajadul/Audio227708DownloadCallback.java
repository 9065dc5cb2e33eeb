package com.bribera.topringtonenokiajadul;

final class Audio227708DownloadCallback implements Fetcher.ResultListener {
	final Audio227708 owner;
	final AudioItem item;
	
	Audio227708DownloadCallback(Audio227708 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(final FetchResult result) {
		Audio227708.handleDownloadResult(owner, item, result);
	}

	@Override
	public final void onError(final String progressStage,
							  final int progressValue) {
		// Only stages reported with -3 or -1 update the progress message; other values are
		// ignored.
		switch (progressValue) {
			case -3:
				owner.progressMessage = progressStage;
				break;
			case -1:
				owner.progressMessage = progressStage;
				break;
			default:
				break;
		}
	}
}
