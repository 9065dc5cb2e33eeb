/*
 * Keeps a map of downloaded audio items in memory and coordinates the worker services that
 * download files and load or save that map, passing their results on as broadcasts. Clients drive
 * it with start intents (load, save, download, delete), or call its store methods, which forward
 * to the current cache object when there is one. Three nested receivers take results from the
 * downloader, saver and loader, and act on a result only when it names the request this service
 * last sent. Switching cache files saves the current file first and loads the new one once that
 * save ends. onDestroy saves the loaded file and drops the cache.
 */
package com.bribera.topringtonenokiajadul;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.bribera.topringtonenokiajadul.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Service for caching location of downloaded audio files.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
	
	/**
	 * Handles results from the loader service. A result counts only when its file name equals
	 * loadingFileName, so replies to an older or unknown request are ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.bribera.topringtonenokiajadul.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String loadedFileName = intent.getStringExtra(EXTRA_FILENAME);
				if (loadedFileName != null && loadedFileName.equals(loadingFileName)) {
					AudioCacheService.this.loadedFileName = loadedFileName;
					// The loaded map replaces the whole cache object, so the status listener that
					// onCreate set on the previous map has to be attached again to this one below.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.bribera.topringtonenokiajadul.extra.AUDIO_CACHE");
					// A load that finishes a queued switch clears the pending name, so the saver
					// receiver does not start the same load again.
					if (loadedFileName.equals(pendingFileName)) {
						pendingFileName = "";
					}
					cache.setStatusListener(new AudioCacheStore.CacheStatusListener() {

						@Override
						public void onStatusChanged(final String path, final CacheItem.CacheStatus status) {
							// broadcast the change (for any UI to change) and
							// notify any status listener
							broadcastStatus(path, status);

							if (statusListener != null) {
								statusListener.onStatusChanged(path, status);
							}
						}

					});

					broadcastLoaded(loadedFileName);

					// Clearing the name matters because loadCache refuses any name equal to
					// loadingFileName; otherwise this file could never be reloaded.
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.bribera.topringtonenokiajadul.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String canceledFileName = intent.getStringExtra(EXTRA_FILENAME);
				if (canceledFileName != null && canceledFileName.equals(loadingFileName)) {
					broadcastCancelled(canceledFileName);

					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.bribera.topringtonenokiajadul.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String errorFileName = intent.getStringExtra(EXTRA_FILENAME);
				if (errorFileName != null && errorFileName.equals(loadingFileName)) {
					broadcastError();

					loading = false;
					loadingFileName = "";
				}
			}
		}
		
	}
	
	/**
	 * Handles results from the saver service, matched against savingFileName. Whether the save
	 * succeeded, was cancelled or failed, a pending file queued by selectRingtone is loaded
	 * afterwards, so a switch does not wait on the save forever.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.bribera.topringtonenokiajadul.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String savedFileName = intent.getStringExtra(EXTRA_FILENAME);
				if (savedFileName != null && savedFileName.equals(savingFileName)) {
					broadcastSaved(savedFileName);

					saving = false;
					savingFileName = "";

					// Example: with file A loaded, selectRingtone(B) sets pending to B and saves
					// A; when SAVED for A arrives here, loadCache(B) runs.
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						// Cleared even when loadCache declined the name, for instance because B
						// was already loading, so the queued request is dropped rather than
						// retried.
						pendingFileName = "";
					}
				}
			}
			else if ("com.bribera.topringtonenokiajadul.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String canceledFileName = intent.getStringExtra(EXTRA_FILENAME);
				if (canceledFileName != null && canceledFileName.equals(savingFileName)) {
					broadcastCancelled(canceledFileName);

					saving = false;
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.bribera.topringtonenokiajadul.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String errorFileName = intent.getStringExtra(EXTRA_FILENAME);
				if (errorFileName != null && errorFileName.equals(savingFileName)) {
					broadcastError();

					saving = false;
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
		
	}

	/**
	 * Turns downloader broadcasts into cache statuses, but only for URIs the cache already holds.
	 * Each setStatus reaches the cache's listener, which sends the STATUS_CHANGE broadcast.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.bribera.topringtonenokiajadul.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.bribera.topringtonenokiajadul.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					// Availability is set first, so the item is already marked available by the
					// time the DOWNLOADED status is recorded.
					cache.setAvailable(fromUri, true);
					cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					// Carries through the autoplay flag that startDownload put on the request, so
					// listeners of the DOWNLOADED broadcast know whether to play.
					final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					broadcastDownloaded(fromUri, toPath, autoplay);
				}
			} else if ("com.bribera.topringtonenokiajadul.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					// Cancel and error only change the status here; the listener's STATUS_CHANGE
					// broadcast is what reports them.
					cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
				}
			} else if ("com.bribera.topringtonenokiajadul.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
					final String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					// A missing or empty message falls back to the generic error broadcast, whose
					// file extra is empty.
					if (error != null && error.length() > 0) {
						broadcastError(fromUri, error);
					} else {
						broadcastError();
					}
				}
			}
		}

	}

	/**
	 * Actions understood by onStartCommand; START and SET_ITEM are accepted but do nothing there.
	 */
	public static final String ACTION_START = "com.bribera.topringtonenokiajadul.AudioCache.action.START";
	public static final String ACTION_DOWNLOAD = "com.bribera.topringtonenokiajadul.AudioCache.action.DOWNLOAD";
	public static final String ACTION_LOAD_CACHE = "com.bribera.topringtonenokiajadul.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE = "com.bribera.topringtonenokiajadul.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_SET_ITEM = "com.bribera.topringtonenokiajadul.AudioCache.action.SET_ITEM";
	public static final String ACTION_DELETE = "com.bribera.topringtonenokiajadul.AudioCache.action.DELETE";

	/**
	 * Extras of download requests; FROM_URI is also the key of each cache item.
	 */
	public static final String EXTRA_FROM_URI = "com.bribera.topringtonenokiajadul.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.bribera.topringtonenokiajadul.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = "com.bribera.topringtonenokiajadul.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.bribera.topringtonenokiajadul.extra.AUTOPLAY";

	/**
	 * Actions of the broadcasts this service sends, each with INTENT_FILTER_CATEGORY added.
	 */
	public static final String BROADCAST_DOWNLOADED = "com.bribera.topringtonenokiajadul.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "com.bribera.topringtonenokiajadul.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_ERROR = "com.bribera.topringtonenokiajadul.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_STATUS_CHANGE = "com.bribera.topringtonenokiajadul.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.bribera.topringtonenokiajadul.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DELETED = "com.bribera.topringtonenokiajadul.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_LOADED = "com.bribera.topringtonenokiajadul.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = "com.bribera.topringtonenokiajadul.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.bribera.topringtonenokiajadul.AudioCache.broadcast.CANCELLED";

	public static final String EXTRA_FILE = "com.bribera.topringtonenokiajadul.extra.FILE";
	public static final String EXTRA_STATUS = "com.bribera.topringtonenokiajadul.extra.STATUS";
	public static final String EXTRA_ERROR_MESSAGE = "com.bribera.topringtonenokiajadul.extra.ERROR_MESSAGE";
	/**
	 * Names the cache file in loader and saver requests and replies, and in LOADED, SAVED and
	 * CANCELLED broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.bribera.topringtonenokiajadul.extra.FILENAME";
	
	/**
	 * Used when a load or save intent carries no file name or an empty one.
	 */
	private static final String DEFAULT_CACHE_FILENAME = "com.bribera.topringtonenokiajadul_cache.dat";
	
	/**
	 * Added to every outgoing broadcast and to each receiver filter registered in onCreate, so
	 * both sides carry the same category.
	 */
	public static final String INTENT_FILTER_CATEGORY = Intent.CATEGORY_DEFAULT;
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * File name of the cache that is currently loaded. It stays empty until the first load
	 * completes, and onDestroy saves the cache to it.
	 */
	private String loadedFileName = "";
	/**
	 * File to load once the running save ends; empty means no switch is queued.
	 */
	private String pendingFileName = "";
	
	/**
	 * Set when a request goes to the loader or saver, and cleared when its result arrives or in
	 * onCreate and onDestroy. The names are null until onCreate sets them to empty.
	 */
	private boolean loading, saving;
	private String loadingFileName, savingFileName;

	private final Handler handler = new Handler();

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	/**
	 * Sends the current map to the saver service as a parcelable extra. Ignored for an empty name,
	 * with no cache, or when that same file is already being saved. Saving a different file while
	 * a save is running replaces savingFileName, so only the newer save's result will be matched.
	 */
	private final void saveCache(final String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			// The cast holds because each assignment of cache in this class stores an
			// AudioCacheMap, and null is ruled out above.
			intent.putExtra("com.bribera.topringtonenokiajadul.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			intent.putExtra(EXTRA_FILENAME, filename);
			saving = true;
			savingFileName = filename;
			startService(intent);
		}
	}
	
	/**
	 * Asks the loader service to read the named file; the map comes back later through
	 * AudioCacheLoaderReceiver. The cache is not sent, but it must be present, so no load starts
	 * after onDestroy has set it to null.
	 */
	final void loadCache(final String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName)) {
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loading = true;
			loadingFileName = filename;
			startService(intent);
			if (filename.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	/**
	 * The single outside listener; each call to setStatusListener replaces it, and null means
	 * none.
	 */
	private CacheStatusListener statusListener;
    /**
     * Replaced by each loaded map and set to null in onDestroy, which is why every store method
     * below checks for null first.
     */
    private AudioCacheStore cache = new AudioCacheMap();

	@Override
	public final void setStatusListener(final CacheStatusListener statusListener) {
		this.statusListener = statusListener;
	}
	
	@Override
	public final void setProgress(final String path, final int percent) {
		if (cache != null) {
			cache.setProgress(path, percent);
		}	
	}
	
	@Override
	public final void setProgressAndStatus(final String path, final int percent, final CacheStatus status) {
		if (cache != null) {
			cache.setProgressAndStatus(path, percent, status);
		}	
	}

	@Override
	public final void setStatus(final String path, final CacheStatus status) {
		if (cache != null) {
			cache.setStatus(path, status);
		}	
	}
	
	@Override
	public final void setFilePath(final String path, final String filepath) {
		if (cache != null) {
			cache.setFilePath(path, filepath);
		}	
	}
	
	@Override
	public final void setAvailable(final String path, final boolean available) {
		if (cache != null) {
			cache.setAvailable(path, available);
		}	
	}

	/**
	 * With no cache, queries answer with neutral values: false, CacheStatus.NONE, an empty string
	 * or CacheItem.empty().
	 */
	@Override
	public final boolean hasItem(final String path) {
		return (cache != null) ? cache.hasItem(path) : false;
	}

	@Override
	public final boolean isDownloaded(final String path) {
		return (cache != null) ? cache.isDownloaded(path) : false;
	}

	@Override
	public final CacheStatus getStatus(final String path) {
		return (cache != null) ? cache.getStatus(path) : CacheStatus.NONE;
	}

	@Override
	public final String getCacheDirectory() {
		return (cache != null) ? cache.getCacheDirectory() : "";
	}

	@Override
	public final String createPath(final String path) {
		return (cache != null) ? cache.createPath(path) : "";
	}

	@Override
	public final String getFilePath(final String path) {
		return (cache != null) ? cache.getFilePath(path) : "";
	}

	@Override
	public final String getTempPath(final String path) {
		return (cache != null) ? cache.getTempPath(path) : "";
	}
	
	@Override
	public final CacheItem getCacheItem(final String path) {
		return (cache != null) ? cache.getCacheItem(path) : CacheItem.empty();
	}

	@Override
	public boolean onUnbind(final Intent intent) {
	    // Returning true makes the framework call onRebind, not onBind, when clients bind again
	    // after all have unbound.
	    return true;
	}
	
	@Override
	public void onCreate() {
		
		// A null cache, or one equal to AudioCacheMap.EMPTY, is replaced with a new map before the
		// listener is attached.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		
		// Passes each status change on as a STATUS_CHANGE broadcast and to statusListener.
		cache.setStatusListener(new AudioCacheStore.CacheStatusListener() {

			@Override
			public void onStatusChanged(final String path, final CacheItem.CacheStatus status) {
				// broadcast the change (for any UI to change) and notify any status listener
				broadcastStatus(path, status);

				if (statusListener != null) {
					statusListener.onStatusChanged(path, status);
				}
			}

		});

		// Each receiver is registered only when its field is null, so a second onCreate on the
		// same instance does not register twice.
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.bribera.topringtonenokiajadul.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.bribera.topringtonenokiajadul.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.bribera.topringtonenokiajadul.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.bribera.topringtonenokiajadul.FileDownloader.broadcast.ERROR");
			filter.addCategory(INTENT_FILTER_CATEGORY);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		
		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.bribera.topringtonenokiajadul.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.bribera.topringtonenokiajadul.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.bribera.topringtonenokiajadul.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(INTENT_FILTER_CATEGORY);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// Resets saving state together with registration, so no stale name blocks the
				// first saveCache.
				saving = false;
				savingFileName = "";
			}
		}
		
		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.bribera.topringtonenokiajadul.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.bribera.topringtonenokiajadul.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.bribera.topringtonenokiajadul.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(INTENT_FILTER_CATEGORY);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	/**
	 * On API 33 (TIRAMISU) and later the receiver is registered with RECEIVER_NOT_EXPORTED, so
	 * broadcasts from other apps do not reach it; older versions have no such flag.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Unregisters the receivers before the cache is dropped, so no result can arrive after that.
	 * The save is then sent after the saver receiver is gone, so its result is not handled here.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// Clearing savingFileName first matters: if the loaded file were the one being saved,
			// saveCache would otherwise refuse it.
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// Must run before cache is set to null, since saveCache needs a cache. If no file was ever
		// loaded, the name is empty and nothing is saved.
		saveCache(loadedFileName);
		if (cache != null) {
			// Detaches the listener so that later status changes on the map no longer reach this
			// service.
			cache.setStatusListener(null);
		}
		cache = null;
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent.getAction();
		
		if (action.equals(ACTION_START)) {
			// nothing to do
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) {
				filename = DEFAULT_CACHE_FILENAME;
			}
			saveCache(filename);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) {
				filename = DEFAULT_CACHE_FILENAME;
			}
			loadCache(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
			// nothing to do
		} else if (action.equals(ACTION_DOWNLOAD)) {
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

			// The boolean result is ignored here; callers learn the outcome from the broadcasts.
			startDownload(fromUri, overwrite, autoplay);
		} else if (action.equals(ACTION_DELETE)) {
			deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
		}
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// unless new start intents are pending.
		return START_NOT_STICKY;
	}
	
	/**
	 * Switches the active cache file. The first selection loads at once. A different name is
	 * queued in pendingFileName while the current file is saved, and the saver receiver loads it
	 * afterwards. Selecting the loaded name again cancels any queued switch, and an empty name
	 * does nothing.
	 */
	public final void selectRingtone(final String fileName) {
		if (fileName.length() > 0) {
			if (loadedFileName == null || loadedFileName.length() == 0) {
				loadCache(fileName);
			} else if (!fileName.equals(loadedFileName)) {
				// save the current cache first, the pending one is loaded afterwards
				pendingFileName = fileName;
				saveCache(loadedFileName);
			} else {
				pendingFileName = "";
			}
		}
	}

    // returns true if the item is already cached or its download was started
	public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoplay) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// item legit
			if (!overwrite && cache.isDownloaded(fromUri)) {
				final String toPath = cache.getFilePath(fromUri);
				if (new File(toPath).exists()) {
					// READY rather than DOWNLOADED marks an item served from the cache without a
					// new download.
					cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(fromUri, toPath, autoplay);
					return true;
				}
			}

			// proceed to download
			if (NetworkChecker.isAvailable()) {
				// QUEUED is set before the downloader starts, and the stored path is written first
				// so that getFilePath below returns the newly created path.
				cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
				(new File(cache.getCacheDirectory())).mkdirs();
				cache.setFilePath(fromUri, cache.createPath(fromUri));
				// start download
				final Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
				intent.putExtra("com.bribera.topringtonenokiajadul.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// The downloader always gets overwrite false, whatever the caller asked; the
				// caller's flag only decides whether an existing cached file is reused above.
				intent.putExtra(EXTRA_OVERWRITE, false);
				final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.bribera.topringtonenokiajadul.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends a cancel request only for an item whose status is DOWNLOADING; queued items and all
	 * others are left unchanged. The downloader's CANCELLED broadcast, if it sends one, is handled
	 * by FileDownloaderReceiver.
	 */
	public final void cancelDownload(final String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			final CacheStatus status = cache.getStatus(fromUri);
			if (status != CacheStatus.QUEUED) {
				if (status == CacheStatus.DOWNLOADING) {
					// request cancellation
					final Intent intent = new Intent("com.bribera.topringtonenokiajadul.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra(EXTRA_FROM_URI, fromUri);
					startService(intent);
				}
			}
		}
	}
	
	/**
	 * Returns false unless the item is marked downloaded. A true result means the deletion started
	 * or the entry was reset; an empty stored path changes nothing yet still returns true.
	 */
	public final boolean deleteItem(final String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() == 0 || cache.isDownloaded(fromUri) == false) {
			return false;
		}
		
		final String filepath = cache.getFilePath(fromUri);
		if (filepath != null && filepath.length() > 0) {
			if (new File(filepath).exists()) {
				//deleting
				(new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
	
					@Override
					public final void onResult(final boolean success) {
						if (success) {
							// onDestroy may have dropped the cache while the file was being deleted
							if (cache != null) {
								cache.setAvailable(fromUri, false);
								cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
							}
							broadcastDeleted(fromUri, filepath);
						} else {
							// The error text comes from a string resource with the file path
							// filled in.
							broadcastError(fromUri, getString(R.string.unable_to_delete_file, filepath));
						}
					}
	
				})).execute(filepath);
			} else {
				// The file is already gone, so the entry is reset at once and no DELETED broadcast
				// is sent.
				cache.setAvailable(fromUri, false);
				cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
			}
		}
		
		return true;
	}
	
	/**
	 * Sends an implicit broadcast with the shared category; FROM_URI names the item, and TO_PATH
	 * is its file in the cache.
	 */
	final void broadcastAlreadyInCache(final String fromUri, final String toPath, final boolean autoplay) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(INTENT_FILTER_CATEGORY);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}
	
	final void broadcastDownloading(final String fromUri, final String toPath) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(INTENT_FILTER_CATEGORY);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoplay) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(INTENT_FILTER_CATEGORY);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}
	
	final void broadcastLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(INTENT_FILTER_CATEGORY);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
	
	final void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(INTENT_FILTER_CATEGORY);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
	
	final void broadcastError(final String file) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(INTENT_FILTER_CATEGORY);
		intent.putExtra(EXTRA_FILE, file);
		sendBroadcast(intent);
	}
	
	final void broadcastError(final String file, final String errorMessage) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(INTENT_FILTER_CATEGORY);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, file);
		sendBroadcast(intent);
	}
	
	/**
	 * The three broadcastError forms differ only in their extras: the file alone, the file with a
	 * message, or an empty file name.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(INTENT_FILTER_CATEGORY);
		intent.putExtra(EXTRA_FILE, "");
		sendBroadcast(intent);
	}
	
	final void broadcastStatus(final String filename, final CacheItem.CacheStatus status) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(INTENT_FILTER_CATEGORY);
		// The status travels as its enum name, in a plain string extra.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, filename);
		sendBroadcast(intent);
	}
	
	/**
	 * Sent for loader and saver cancellations, naming the cache file through EXTRA_FILENAME.
	 */
	final void broadcastCancelled(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(INTENT_FILTER_CATEGORY);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
	
	/**
	 * Puts the deleted file's path under EXTRA_TO_PATH, the same key the download broadcasts use.
	 */
	private final void broadcastDeleted(final String fromUri, final String filepath) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(INTENT_FILTER_CATEGORY);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, filepath);
		sendBroadcast(intent);
	}
	
}
