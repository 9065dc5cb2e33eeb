/*
 * IntentService that downloads one request at a time on its worker thread. It opens an HTTP
 * connection to FROM_URI, checks for status 200 and an allowed content type, streams the body into
 * TO_PATH plus ".part", then renames that file onto TO_PATH. It broadcasts DOWNLOADING, then
 * DOWNLOADED, ERROR or CANCELLED, each echoing the request's uri, path and autoplay flag. A CANCEL
 * is handled in onStartCommand on the main thread, so it takes effect at once; the volatile fields
 * carry it to the worker, which checks the flag at each step.
 */
package com.bribera.topringtonenokiajadul;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI with an HTTP GET into a temporary file, then moves it to TO_PATH. Its CANCEL
 * action, taken in onStartCommand, stops the running download of that uri.
 */
public class FileDownloader extends IntentService {

	static final String ACTION_CANCEL = "com.bribera.topringtonenokiajadul.FileDownloader.action.CANCEL";
	static final String BROADCAST_PREFIX = "com.bribera.topringtonenokiajadul.FileDownloader.broadcast.";
	static final String EXTRA_ACCEPT_HEADER = "com.bribera.topringtonenokiajadul.extra.ACCEPT_HEADER";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.bribera.topringtonenokiajadul.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Uri of the request in progress, null between requests.
	 */
	private volatile String runningUri;
	private volatile HttpURLConnection connection;
	/**
	 * Reset at the start of each request; CANCEL sets it from the main thread.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Example: /x/a.mp3 is downloaded first into /x/a.mp3.part.
	 */
	static String tempPath(final String path) {
		return path + ".part";
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			final HttpURLConnection running = connection;
			// Compared with the running uri, so a CANCEL for any other uri changes nothing.
			if (fromUri != null && fromUri.equals(runningUri)) {
				cancelled = true;
				if (running != null) {
					// Disconnecting from this thread makes the worker's blocked connect or read
					// throw, which the catch reports as CANCELLED.
					running.disconnect();
				}
			}
		}
		// The CANCEL intent still goes into the queue, where onHandleIntent drops it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		final File temp = new File(tempPath(toPath));
		// Cleared first, so a cancel aimed at an earlier download does not stop this one.
		cancelled = false;
		runningUri = fromUri;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			// Sent before the request is made, so ERROR or CANCELLED can still follow it.
			broadcast("DOWNLOADING", intent, null);
			final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			connection.connect();
			// a cancel that came before the connection stood could not disconnect it
			if (cancelled) {
				throw new IOException("cancelled");
			}
			final int code = connection.getResponseCode();
			// a cancel just before the request was sent could not stop it
			if (cancelled) {
				throw new IOException("cancelled");
			}
			if (code != HttpURLConnection.HTTP_OK) {
				// Example: a 404 becomes an IOException such as "HTTP 404 Not Found", broadcast as
				// ERROR with that message.
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			final String type = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			// Only the part before any ";" is compared, so "text/html; charset=utf-8" is checked
			// as "text/html".
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
				throw new IOException("Unacceptable content type " + type);
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				final byte[] buffer = new byte[8192];
				// The loop also stops on cancel, and the check after it discards the partial file.
				for (int n; (n = in.read(buffer)) != -1 && !cancelled;) {
					out.write(buffer, 0, n);
				}
			}
			if (cancelled) {
				throw new IOException("cancelled");
			}
			// A failed rename is reported as ERROR, and the catch removes the partial file.
			if (!temp.renameTo(new File(toPath))) {
				throw new IOException("Unable to move the download to " + toPath);
			}
			broadcast("DOWNLOADED", intent, null);
		} catch (final IOException | RuntimeException e) {
			// a cancel's disconnect can also leave the connection without its client mid-request
			temp.delete();
			// The flag decides the name, so any failure after a cancel is reported as CANCELLED.
			broadcast(cancelled ? "CANCELLED" : "ERROR", intent, e.getMessage());
		} finally {
			// The shared fields are cleared, so a late CANCEL finds no running uri or connection.
			if (connection != null) {
				connection.disconnect();
			}
			connection = null;
			runningUri = null;
		}
	}

	private void broadcast(final String name, final Intent request, final String errorMessage) {
		final Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(AudioCacheService.INTENT_FILTER_CATEGORY);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// Autoplay defaults to false when the request lacks it.
		intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		if (errorMessage != null) {
			intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
		}
		sendBroadcast(intent);
	}
}
