/*
 * Runs playlist load, expand and save requests one at a time on a background worker, reporting
 * each outcome as a broadcast. Each step records a status both in a field and in private shared
 * preferences, so other components can poll it through the static helpers. Load keeps a stored
 * playlist only if it is young enough. Expand builds a new playlist from four string-array
 * resources plus the current playlist's metadata, and can then save it. The working playlist lives
 * in a static field shared with callers, and cancel requests set flags that the worker checks
 * after each step.
 */
package com.bribera.topringtonenokiajadul;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio227696_PlaylistManager extends IntentService {

	/* package */ static final String PREFS_NAME = "com.bribera.topringtonenokiajadul.Audio227696.PlaylistManager";
	/* package */ static final String PREFS_STATUS = "STATUS";
	
	public static final String ACTION_LOAD = "com.bribera.topringtonenokiajadul.Audio227696.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.bribera.topringtonenokiajadul.Audio227696.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.bribera.topringtonenokiajadul.Audio227696.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.bribera.topringtonenokiajadul.Audio227696.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.bribera.topringtonenokiajadul.Audio227696.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.bribera.topringtonenokiajadul.Audio227696.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bribera.topringtonenokiajadul.Audio227696.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bribera.topringtonenokiajadul.Audio227696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.bribera.topringtonenokiajadul.Audio227696.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because the worker thread in onHandleIntent writes these while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only in onStartCommand and not reset in this class, so it stays true for the rest of
	 * this service instance's life.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/* The in-memory loaded or expanded-in-place Playlist object */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise the stored name goes to valueOf,
	 * which throws IllegalArgumentException for a name that is not a constant. For example, a
	 * stored "EXPANDING" makes isExpanding true.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio227696_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audio227696_PlaylistManager.PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(Audio227696_PlaylistManager.PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio227696_PlaylistManager() {
		super("Audio227696_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// cancel any load, save or expand that is still running
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before reading extras so pollers see LOADING at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// The service-wide cancel flag is checked first, then the loader's own state,
					// then an expander left over from an earlier expand on this instance.
					if (!cancelled) {
						if (playlistStore != null && playlistStore.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} else if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} else if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Status here is what loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader failed without
							// throwing.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the shared static playlist; without one the request ends as
				// ERROR_EXPANDING with no filename or id.
				Playlist playlist = currentPlaylist;
				Playlist expanded = null;
				if (playlist != null) {
					final String id = playlist.id;
					// A missing extra leaves id 0, which is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio227696_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] audioFiles = null;
								String[] audioTitles = null;
								String[] audioDescriptions = null;
								String[] audioTrackTypes = null;
								audioFiles = resources.getStringArray(filesResId);
								audioTitles = resources.getStringArray(titlesResId);
								audioDescriptions = resources.getStringArray(descrsResId);
								audioTrackTypes = resources.getStringArray(typesResId);
								// Copies the remaining metadata so the built playlist keeps the
								// source playlist's root URL, description, genre, author and
								// source.
								expander.rootUrl = playlist.rootUrl;
								expander.description = playlist.description;
								expander.genre = playlist.genre;
								expander.author = playlist.author;
								expander.source = playlist.source;
								expanded = expander.expand(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
							}
						}
					}
					// A cancel arriving through onStartCommand during expand shows up here as a
					// cancelled expander.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting so receivers calling getCurrentPlaylist
							// see the expanded playlist.
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast. Status then moves to SAVING and ends
						// as SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; with no current playlist or no filename it ends
				// as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The new loader is kept in a field so onStartCommand and onDestroy can cancel it. now is
	 * taken before loading, so load time does not add to the age. Example: maxAge 86,400,000 and a
	 * timestamp 90,000,000 ms old give STALE and a null result. A maxAge of 0 or less skips the
	 * age check, and a timestamp in the future counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					long age = now - playlistStore.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Success broadcasts SAVED and returns early; a null playlist, an empty filename or an
	 * IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the given playlist so save writes it. While status is SAVING,
			// onDestroy does not cancel it.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated first so broadcasts from this instance read it. commit writes
	 * synchronously, so getStatus in other components sees the new value before the next step
	 * runs.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Always carries the current status name. The filename and playlist id are added only when not
	 * null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach work already
	 * running on the worker. The cancel intent still goes to super, and onHandleIntent later
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf(); // Tell the system it's safe to stop this service, if
						// necessary.
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
