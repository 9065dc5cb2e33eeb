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

/**
 * Loads, expands and saves playlists in the background.
 */
public class Audio227689_PlaylistManager extends IntentService {
	/**
	 * ACTION_CANCEL is acted on in onStartCommand as soon as it arrives, not queued behind the
	 * work running in onHandleIntent.
	 */
	public static final String ACTION_CANCEL = "com.bribera.topringtonenokiajadul.Audio227689.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.bribera.topringtonenokiajadul.Audio227689.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.bribera.topringtonenokiajadul.Audio227689.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.bribera.topringtonenokiajadul.Audio227689.PlaylistManager.action.SAVE";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String BROADCAST_ERROR = "com.bribera.topringtonenokiajadul.Audio227689.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bribera.topringtonenokiajadul.Audio227689.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.bribera.topringtonenokiajadul.Audio227689.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bribera.topringtonenokiajadul.Audio227689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.bribera.topringtonenokiajadul.Audio227689.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Status is kept in SharedPreferences so the static checks below can read it from any context,
	 * even when no service instance is running.
	 */
	private static final String PREFS_NAME = "com.bribera.topringtonenokiajadul.Audio227689.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

    /**
     * The playlist that has been loaded or expanded.
     */
    private static Playlist loadedPlaylist;

    /**
	 * The loader used to load and save the playlist.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The playlist expander.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The current status of playlist loading, expansion, and saving.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Whether cancellation of the current processing has been requested. If during loading
	 * or expanding, the playlist is discarded.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Gets the static {@code loadedPlaylist} field.
	 */
	static Playlist getLoadedPlaylist() {
		// Shared across instances. LOAD and EXPAND set it, and EXPAND and SAVE read it, so one
		// intent's result feeds the next.
		return loadedPlaylist;
	}

	/**
	 * Gets whether the playlist expander is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the stored status, not the instance field, so this reflects the last setStatus
		// call even after the service has stopped.
		return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Gets whether the playlist loader is currently loading a playlist or the playlist
	 * expander is currently expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gets whether the playlist saver is currently saving a playlist or the playlist
	 * expander is currently expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates an instance of {@code Audio227689_PlaylistManager}.
	 */
	public Audio227689_PlaylistManager() {
		super("Audio227689_PlaylistManager");
	}
	
	/**
	 * Loads the playlist from {@code filename} and stores the resulting status. A playlist
	 * older than a positive {@code maxAge} is rejected as stale.
	 * 
	 * @return The new playlist, or null if none was loaded
	 * @param filename the name of the file in which the playlist is stored.
	 * @param maxAge the maximum age in milliseconds, or zero or less for no limit
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the load.
				long time = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or stopped load returns null without setting a status;
				// onHandleIntent decides how to report it.
				if (loader.isCancelled() || loader.isFailed()) {
					playlist = null;
				} else {
					// For example, with maxAge 86400000 and a loadTime 90000000 ms before time,
					// age is 90000000 and the playlist is STALE. A negative age, meaning a
					// loadTime in the future, is also STALE.
					long age = time - loader.timestamp;
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException because it is a
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Gets the current playlist status from {@code PlaylistManager}'s {@code SharedPreferences}.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				// The stored name must match a PlaylistStatus constant, or valueOf throws
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Sets the static {@code loadedPlaylist} field.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Saves the given playlist to the file with the given name.
	 * 
	 * @param playlist the playlist to save
	 * @param filename the name of the file in which to save the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename gives ERROR_SAVING and an error broadcast, and nothing is
		// written.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets the current playlist status both in this instance and in {@code PlaylistManager}'s
	 * {@code SharedPreferences}.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads this.status.
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so a receiver that calls getStoredStatus after the
				// broadcast that follows sees the new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends a broadcast reporting an error or cancellation together with the current status.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus before this, since the status sent is the current one.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While SAVING, a normal stop leaves the loader running so the save can finish. Only
		// ACTION_CANCEL, in onStartCommand, stops a save.
		if (status != PlaylistStatus.SAVING) {
			// stop saving only when canceled
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Checked before the null test, so a cancelled load is reported as
					// CANCELLED_LOADING and not as NOT_LOADED.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only when a playlist actually loaded; any failure keeps the
							// previous one.
							Audio227689_PlaylistManager.loadedPlaylist = loadedPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(broadcast);
						}
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever an earlier LOAD or EXPAND left. With none, the
				// result is ERROR_EXPANDING.
				final Playlist seedPlaylist = Audio227689_PlaylistManager.loadedPlaylist;
				if (seedPlaylist != null) {
					// The id is kept so the error broadcasts below can still name the seed.
					final String seedPlaylistId = seedPlaylist.id;
					// All four resource ids must be supplied; getStringArray throws
					// Resources.NotFoundException for id 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test. savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfter = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, seedPlaylist.id);
						return;
					} else if (seedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(seedPlaylist.id, seedPlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.rootUrl = seedPlaylist.rootUrl;
								expander.creator = seedPlaylist.creator;
								expander.info = seedPlaylist.info;
								expander.annotation = seedPlaylist.annotation;
								expander.image = seedPlaylist.image;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked first, so a cancelled expansion reports CANCELLED_EXPANDING even if
					// a playlist came back.
					if (((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, seedPlaylistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, seedPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// This replaces the seed, so a later SAVE writes the expanded
							// playlist.
							Audio227689_PlaylistManager.loadedPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.sendBroadcast(broadcast);
						}
						// The save runs only after EXPANDED is stored and broadcast. The status
						// then moves on to SAVING, then SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever loadedPlaylist currently holds; if it is null, the result is
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio227689_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// onStartCommand handles cancelling
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy on the worker thread,
		// which is why these fields are volatile. The cancel intent is still passed to super and
		// queued, where onHandleIntent ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
