/*
 * BroadcastReceiver that follows one download at a time. fetch cancels any earlier fetch, records
 * the uri and listener, registers for the cache service's DOWNLOADED, ALREADY_IN_CACHE and ERROR
 * broadcasts and asks the service to start. A matching broadcast ends the fetch through finish,
 * which unregisters first and then calls the listener: onError with the message and code when
 * there is a message, then onResult every time, with a null file path on failure.
 */
package com.bribera.topringtonenokiajadul;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Fetches a track into the audio cache through the bound AudioCacheService and reports the local
 * file to its listener.
 */
final class Fetcher extends BroadcastReceiver {

	interface ResultListener {
		void onResult(FetchResult result);

		/** code -1: the download failed; -3: the cache service refused it. */
		void onError(String message, int code);
	}

	private final Context context;
	/**
	 * Set by the screen on service connect and cleared on disconnect; while it is null, fetch
	 * fails at once with -3.
	 */
	AudioCacheService service;
	/**
	 * Non-null exactly while the receiver is registered; cancel uses it to tell whether a fetch is
	 * running.
	 */
	private String uri;
	private ResultListener listener;

	Fetcher(final Context context) {
		this.context = context;
	}

	void fetch(final AudioItem item, final ResultListener resultListener) {
		cancel();
		uri = item.path;
		listener = resultListener;
		final IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
		filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		filter.addAction(AudioCacheService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		context.registerReceiver(this, filter);
		if (service == null || !service.startDownload(uri, false, true)) {
			finish(null, context.getString(R.string.unable_to_download), -3);
		}
	}

	/** Stops the running fetch, if any. */
	void cancel() {
		if (uri != null) {
			if (service != null) {
				service.cancelDownload(uri);
			}
			stop();
		}
	}

	@Override
	public void onReceive(final Context receiverContext, final Intent intent) {
		if (AudioCacheService.BROADCAST_ERROR.equals(intent.getAction())) {
			final String file = intent.getStringExtra(AudioCacheService.EXTRA_FILE);
			// An ERROR for this uri, or one whose file extra is empty, ends the fetch; errors for
			// other uris are ignored.
			if (uri.equals(file) || "".equals(file)) {
				final String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
				finish(null, message != null ? message : context.getString(R.string.unable_to_download), -1);
			}
		} else if (uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
			// A success broadcast for another uri is ignored; the local file comes from its
			// TO_PATH extra.
			finish(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH), null, 0);
		}
	}

	private void finish(final String filePath, final String message, final int code) {
		// Kept in a local first, because stop clears the field.
		final ResultListener resultListener = listener;
		stop();
		if (message != null) {
			resultListener.onError(message, code);
		}
		resultListener.onResult(new FetchResult(filePath));
	}

	private void stop() {
		context.unregisterReceiver(this);
		uri = null;
		listener = null;
	}
}
