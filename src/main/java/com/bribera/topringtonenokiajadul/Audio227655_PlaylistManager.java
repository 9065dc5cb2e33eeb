/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast. Each step's status is kept in a field and also
 * written to private SharedPreferences by setStatus, so the static readStatus helpers can answer
 * from any component without binding to the service. The playlist is held in a static field shared
 * by the whole process, and it is replaced after a successful load or expand. A CANCEL intent is
 * handled on the main thread in onStartCommand, which flags the volatile loader and expander that
 * the worker thread is using.
 */
package com.bribera.topringtonenokiajadul;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles loading, expanding and saving of Playlists ({@link Playlist.PlaylistLoader}
 * and {@link Playlist.PlaylistExpander}) and holds the current playlist
 * ({@link Audio227655_PlaylistManager#currentPlaylist}).
 */
public class Audio227655_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance (an IntentService stops once its queue drains),
	 * and later callers reach it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These four fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read or cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only CANCEL sets this, and nothing resets it, so every intent this instance handles after a
	 * cancel takes the cancelled path.
	 */
	private volatile boolean cancelled;

	/**
	 * Gets the current playlist. It is replaced whenever a playlist
	 * has been loaded or expanded.
	 *
	 * @return the current {@code Playlist}
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio227655_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Gets the current {@code Service} status from shared preferences.
	 * @see PlaylistStatus
	 *
	 * @param ctx a Context
	 * @return the current status
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		// Returned when the preferences are missing or hold no STATUS key yet, for example before
		// the service has ever run.
		final PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(
				"com.bribera.topringtonenokiajadul.Audio227655.PlaylistManager", MODE_PRIVATE);
		if (prefs == null || !prefs.contains("STATUS")) {
			return status;
		}
		// The stored string is the enum name written by setStatus, so valueOf maps it back, e.g.
		// "EXPANDING" to EXPANDING.
		return PlaylistStatus.valueOf(prefs.getString(
				"STATUS",
				PlaylistStatus.UNKNOWN.name()));
	}


	/**
	 * Reads the last status written to preferences, so the answer still stands after the service
	 * has stopped.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether the manager is currently loading or expanding a playlist.
	 *
	 * @return whether the manager is loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The name given to super labels the IntentService worker thread.
	 */
	public Audio227655_PlaylistManager() {
		super("Audio227655_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here, not in the queue, because onHandleIntent may be blocked in a
		// load or expand, and the flags set here let that running work stop. super still enqueues
		// the intent, which later reaches the empty CANCEL branch.
		if (intent != null) {
			if ("com.bribera.topringtonenokiajadul.Audio227655.PlaylistManager.action.CANCEL".equals(
					intent.getAction())) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The storage is not stopped while a playlist is being saved.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isPending() || storage.isRunning())) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status is, unlike the storage above.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOADING is only the first status: loadPlaylist then sets FRESH, STALE, NOT_FOUND or
			// ERROR_LOADING.
			if ("com.bribera.topringtonenokiajadul.Audio227655.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILENAME");
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(
						"com.bribera.topringtonenokiajadul.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24 * 60 * 60 * 1000L /*default MAX_AGE: 24 hours*/);
				if (filename != null && !"".equals(filename)) {
					final Playlist p = loadPlaylist(
							filename,
							maxAgeMillis);
					// There are three cancellation sources: the CANCEL flag, the loader's state,
					// and an expander left over from an earlier expand.
					if (!cancelled && (storage == null || !storage.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						// p is null when the file was stale, missing, unreadable, failed or
						// cancelled, so the broadcast carries the status set so far to let
						// receivers tell these apart.
						if (p != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.bribera.topringtonenokiajadul.Audio227655.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is replaced before the broadcast so that receivers
							// calling getCurrentPlaylist see the new playlist.
							currentPlaylist = p;
							loadedIntent.putExtra(
									"com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(loadedIntent);
						} else {
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.bribera.topringtonenokiajadul.Audio227655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(
									"com.bribera.topringtonenokiajadul.PlaylistManager.extra.STATUS",
									status.name());
							notLoadedIntent.putExtra(
									"com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(
								filename,
								null);
					}
				} else {	// null or "" file name
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(
							filename,
							null);
				}
			} else if ("com.bribera.topringtonenokiajadul.Audio227655.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist from an earlier load or expand; without one,
				// ERROR_EXPANDING is broadcast with neither a file name nor an ID.
				final Playlist current = getCurrentPlaylist();
				Playlist p = null;
				final String playlistID;
				boolean toDisk = false;
				if (current != null) {
					playlistID = current.id;
					// The four extras are resource IDs of string arrays, passed to expand in the
					// order files, titles, descriptions, types.
					final int files = intent.getIntExtra(
							"com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILES_RES_ID",
							0);
					final int titles = intent.getIntExtra(
							"com.bribera.topringtonenokiajadul.PlaylistManager.extra.TITLES_RES_ID",
							0);
					final int descriptions = intent.getIntExtra(
							"com.bribera.topringtonenokiajadul.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					final int types = intent.getIntExtra(
							"com.bribera.topringtonenokiajadul.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					final String filename = intent.getStringExtra(
							"com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILENAME");
					// The save flag is read for any name other than "", including null;
					// savePlaylist then rejects a null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						toDisk = intent.getBooleanExtra(
								"com.bribera.topringtonenokiajadul.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(
								null,
								current.id);
						return;
					} else {	// !cancelled
						if (current != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The expander is stored in a field so that CANCEL can stop
								// expand() while it runs. Its metadata is copied from the current
								// playlist so the result keeps that playlist's id, title, root
								// URL, author, genre, description and artwork.
								expander = new Playlist.PlaylistExpander(
										current.id,
										current.title);
								if (expander != null) {
									final String[] fileURLs = resources.getStringArray(files);
									final String[] titlesArray = resources.getStringArray(titles);
									final String[] descriptionsArray = resources.getStringArray(descriptions);
									final String[] typesArray = resources.getStringArray(types);
									expander.rootUrl = current.rootUrl;
									expander.author = current.author;
									expander.genre = current.genre;
									expander.description = current.description;
									expander.artwork = current.artwork;
									p = expander.expand(fileURLs, titlesArray, descriptionsArray, typesArray).build();
								}
							}
						}
					}
					// Cancellation is checked before p, so a cancelled expand is reported as
					// CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(
								null,
								playlistID);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.bribera.topringtonenokiajadul.Audio227655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							expandedIntent.putExtra(
									"com.bribera.topringtonenokiajadul.PlaylistManager.extra.PLAYLIST_ID",
									p.id);
							sendBroadcast(expandedIntent);
						}
						// Saving happens after the EXPANDED broadcast, and it moves the status on
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (toDisk) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(
								null,
								playlistID);
					}
				} else {	// current == null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(
							null,
							null);
				}
			} else if ("com.bribera.topringtonenokiajadul.Audio227655.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
						"com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILENAME");
				// A null current playlist or a null or empty name ends in an ERROR_SAVING
				// broadcast.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if ("com.bribera.topringtonenokiajadul.Audio227655.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Loads a {@link Playlist} file and returns it, but does
	 * not make it the current playlist.
	 *
	 * @param filename path to the {@code Playlist} file
	 * @param maxAgeMillis
	 *            maximum acceptable age, in milliseconds, of the playlist file
	 *            on disk
	 * @return the loaded <code>Playlist</code>, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		// A new loader is made on each call and kept in the field so that onStartCommand and
		// onDestroy can cancel it.
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The time is taken before load, so the time spent loading is not added to the
				// file's age.
				final long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.isFailed()) {
					// Example: with maxAge 86,400,000 and a file written 25 h ago, fileAge is
					// 90,000,000, which is over the limit, so the file is STALE and p stays null.
					// A negative age (timestamp in the future) is also STALE, and maxAgeMillis ≤ 0
					// turns the check off.
					final long fileAge = now - storage.timestamp;
					if (maxAgeMillis > 0
							&& (fileAge < 0 || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	private void savePlaylist(Playlist p, String filename) {
		// A null playlist or a null or empty file name skips this block and reaches the
		// ERROR_SAVING broadcast at the end.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(p);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent updateIntent = new Intent();
				updateIntent.setAction("com.bribera.topringtonenokiajadul.Audio227655.PlaylistManager.broadcast.PLAYLIST_SAVED");
				updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
				updateIntent.putExtra(
						"com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(updateIntent);
				// The return skips the error broadcast below; an IOException from save falls
				// through to it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field and the preference are updated together. commit writes synchronously, so
	 * readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus ps) {
		status = ps;
		final SharedPreferences prefs = getSharedPreferences(
				"com.bribera.topringtonenokiajadul.Audio227655.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						"STATUS",
						ps.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the current field, so callers set the status first; the file
	 * name and ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent updateIntent = new Intent();
		updateIntent.setAction("com.bribera.topringtonenokiajadul.Audio227655.PlaylistManager.broadcast.ERROR");
		updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
		updateIntent.putExtra(
				"com.bribera.topringtonenokiajadul.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			updateIntent.putExtra(
					"com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			updateIntent.putExtra(
					"com.bribera.topringtonenokiajadul.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(updateIntent);
	}
}
