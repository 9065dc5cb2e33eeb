package com.bribera.topringtonenokiajadul;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves the current
 * {@link Playlist} in the background. The current {@link PlaylistStatus} is
 * kept in shared preferences, and the results of each action are reported
 * through broadcasts:
 * <ul>
 * <li>[broadcast] PLAYLIST_LOADED - sent when a playlist has been loaded from
 * file; the Playlist can be retrieved using
 * {@link #getCurrentPlaylist getCurrentPlaylist()};</li>
 * <li>[broadcast] PLAYLIST_NOT_LOADED - sent when a playlist file could not be
 * loaded or is older than the given maximum age;</li>
 * <li>[broadcast] PLAYLIST_EXPANDED - sent when the current playlist has been
 * expanded; the expanded Playlist becomes the current one;</li>
 * <li>[broadcast] PLAYLIST_SAVED - sent when the current playlist has been
 * saved to file;</li>
 * <li>[broadcast] ERROR - sent when an action failed or was cancelled, with
 * the current status attached.</li>
 * </ul>
 * <p>
 * The actions handled are LOAD, EXPAND, SAVE and CANCEL; CANCEL stops any
 * running load or expansion and stops the service.
 */
public class Audio227687_PlaylistManager extends IntentService {

	// //////////////////////////////////////////////////////////
	// MEMBER VARIABLES
	// //////////////////////////////////////////////////////////
	// the Playlist instance managed by the playlist manager
	private static Playlist currentPlaylist = null;

	// Playlist components
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Reassigned by every load and save, so CANCEL and onDestroy act on the loader that ran last.
	 * It is volatile because those callbacks run on the main thread while onHandleIntent runs on
	 * the worker thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	/**
	 * Created for each EXPAND and kept afterwards. A later LOAD still checks its cancelled state
	 * when deciding whether to report a cancellation.
	 */
	private volatile Playlist.PlaylistExpander expander;

	// set once a CANCEL action has been received
	private volatile boolean cancelled = false;


	// //////////////////////////////////////////////////////////
	// CONSTRUCTOR(S)
	// //////////////////////////////////////////////////////////
	public Audio227687_PlaylistManager() { // Used to name the worker thread, important only for debugging
		super("Audio227687_PlaylistManager");
	}


	// //////////////////////////////////////////////////////////
	// STATIC (MEMBER) METHODS
	// //////////////////////////////////////////////////////////

	/**
	 * Returns the currently-loaded Playlist.
	 * @return The currently loaded Playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the status stored in the shared preferences rather than from a
	 * PlaylistManager instance.
	 * @param context The context whose saved status will be read.
	 * @return The stored status, or UNKNOWN if none has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		PlaylistStatus status = defaultStatus;

		// Read and return the status
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
		String statusName = PlaylistStatus.UNKNOWN.name();
		// The preferences outlive the service, so if the process dies mid-action, callers keep
		// reading the last persisted status, such as LOADING.
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			statusName = prefs.getString(STATUS_KEY, statusName);
			// valueOf throws IllegalArgumentException for a name that is no longer a
			// PlaylistStatus constant. Renaming a constant therefore breaks statuses already
			// stored.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Stores the playlist to be retrieved from Activity instances.
	 * @param playlist The Playlist to manage.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns whether the PlaylistManager is currently expanding a Playlist.
	 * @param context The caller's context.
	 * @return True if the stored status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether the PlaylistManager is currently loading or expanding a
	 * Playlist.
	 * @param context The caller's context.
	 * @return True if the stored status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether the PlaylistManager is currently saving or expanding a
	 * Playlist.
	 * @param context The caller's context.
	 * @return True if the stored status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING);
	}


	// //////////////////////////////////////////////////////////
	// OVERRIDDEN METHODS
	// //////////////////////////////////////////////////////////
	@Override
	public void onCreate() {
		super.onCreate();
	}

	// Make sure to stop the load and expansion workers with the service
	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the save is not cancelled. The expander
		// below is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isPending() || 
					store.isRunning()) {

					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || 
				expander.isPending()) {

				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent may be null when the system restarts the service; nothing is done then.
		if (intent != null) {
			final String action = intent.getAction();

			// Handle loading an existing Playlist from file
			if (ACTION_LOAD.equals(action)) {
				// Status becomes LOADING before the filename is checked, so an empty filename goes
				// from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit; 0 or less accepts any age.
				final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !("".equals(filename))) {
					// Execute the playlist loading task
					final Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);

					// Report a cancellation of the service, the loader or the
					// expander
					if (cancelled || 
						(store != null && store.isCancelled()) || 
						(expander != null && expander.isCancelled())) {

						// Checked after loadPlaylist returns, so a cancel arriving during the load
						// discards a successful result. It also overwrites the FRESH or STALE
						// status set there.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast a message that the playlist has loaded,
							// in case an Activity is listening
							final Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sendBroadcast so a receiver calling getCurrentPlaylist()
							// gets the new playlist.
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						// Broadcast a message that the playlist has not loaded,
						// in case an Activity is listening
						final Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						// It is still LOADING if the loader reported an error without throwing.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			// Handle expanding the current playlist from the string array resources
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// This local shadows the static field. It is read once, so this expansion works on
				// one playlist even if another is set meanwhile.
				Playlist currentPlaylist = getCurrentPlaylist();
				String currentPlaylistID = null;
				int audioFileResId = 0;
				int audioFileTitlesResId = 0;
				int audioFileDescriptionsResId = 0;
				int trackTypesResId = 0;
				boolean savePlaylist = false;
				if (currentPlaylist != null) {
					currentPlaylistID = currentPlaylist.id;

					// All four resource IDs must be supplied. With the default 0, getStringArray
					// throws Resources.NotFoundException.
					audioFileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, DEFAULT_RESOURCE_ID);
					audioFileTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, DEFAULT_RESOURCE_ID);
					audioFileDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, DEFAULT_RESOURCE_ID);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, DEFAULT_RESOURCE_ID);
					final String filenameExtra = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not exactly "". A null filename
					// still enables it, and savePlaylist then reports ERROR_SAVING.
					savePlaylist = "".equals(filenameExtra) ? false : intent.getBooleanExtra(
																		EXTRA_SAVE_AFTER_EXPANDING, false);
					// cancelled is never reset in this instance, so every later EXPAND or LOAD
					// here also reports cancellation.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Replaces any previous expander so CANCEL and onDestroy reach
								// this expansion.
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(audioFileResId);
									String[] titles = resources.getStringArray(audioFileTitlesResId);
									String[] descriptions = resources.getStringArray(audioFileDescriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									// Expand the given playlist with the given
									// parameters and obtain the resultant
									// playlist
									expander.rootUrl = currentPlaylist.rootUrl;
									expander.description = currentPlaylist.description;
									expander.items = currentPlaylist.items;
									expander.categories = currentPlaylist.categories;
									expander.metadata = currentPlaylist.metadata;
									expandedPlaylist = expander.expand(files, 
											titles, 
											descriptions,
											trackTypes).build();
								}
							}
						}
					}

					// If the expansion was cancelled, send an error broadcast
					if (expander != null && expander.isCancelled()) {
						// Checked after expand() returns, so a cancel during expansion discards
						// any built playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Broadcast a message that the playlist has been expanded
						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, as for LOAD.
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}

						// Optionally store the expanded playlist under the
						// given filename
						if (savePlaylist) {
							// Runs after the EXPANDED broadcast. savePlaylist then moves the
							// status on to SAVING, and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filenameExtra);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistID);
					}
				} else {
					// Reached when no playlist is loaded, or the last load returned null. The
					// error then carries no ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 

			// Handle saving the current playlist to the given file
			else if (ACTION_SAVE.equals(action)) {
				// From here onDestroy leaves the loader alone.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} 

			// Cancellation is handled in onStartCommand()
			else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}

	// Handle cancellation right away instead of queueing it for the worker thread
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Set the cancelled variable to prevent future load and expand actions
				cancelled = true;

				// Cancel the load and expansion workers, if applicable
				if (store != null) {
					// Unlike onDestroy, this cancels the loader even during a save.
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stop running now
				stopSelf();
			}
		}
		// CANCEL is still passed on and queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}


	// //////////////////////////////////////////////////////////
	// PRIVATE METHODS
	// //////////////////////////////////////////////////////////

	/**
	 * Helper method that builds a Playlist from the given file. null is
	 * returned if the load was cancelled or failed, if the file does not exist,
	 * if an IOException occurs or if the file is older than the given age.
	 * @param filename The file from which the playlist should be loaded.
	 * @param maxAgeInMilliseconds The age after which the playlist is
	 * considered stale; zero or less disables the check.
	 * @return The loaded Playlist, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;

		// Replaces the shared loader so CANCEL and onDestroy reach this load.
		store = new Playlist.PlaylistLoader();

		if (store != null) {
			try {
				// Taken before load(), so the time spent loading is not counted in the file's age.
				long currentTime = System.currentTimeMillis();
				store.load(this, filename);

				// Check for cancellation or failure while loading
				if (store.isCancelled() ||
					(store.isFailed())) {

					return playlist;
				}

				// Check for file that is too old
				long timestamp = store.timestamp;
				// Example: with a limit of 86400000 and a file stamped 90000000 ms ago, the offset
				// exceeds the limit and the status is STALE. A timestamp in the future gives a
				// negative offset, which is also STALE.
				final long offset = currentTime - timestamp;
				if (maxAgeInMilliseconds <= 0
						|| (offset >= 0 && offset <= maxAgeInMilliseconds)) {

					// FRESH is set only after getPlaylist returns without throwing.
					playlist = store.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so this catch must stay before the
				// general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Helper method that saves the given Playlist to the given file and
	 * broadcasts PLAYLIST_SAVED on success; otherwise the status is set to
	 * ERROR_SAVING and an error is broadcast.
	 * @param playlist The Playlist to save.
	 * @param filename The name of the file where the Playlist should be saved.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null and empty filenames are both rejected. A null filename is left out of the error
		// broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Notify client that the playlist could *not* be saved
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist to save and becomes the loader that CANCEL and onDestroy see.
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);	// Send back the filename
					final Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					// Skips the error report below, which is reached only when save() threw.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Helper method that records the given PlaylistStatus in memory and in the
	 * shared preferences file PREFS_FILE_NAME.
	 * @param newStatus The new (current) PlaylistStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Store the status in memory
		status = newStatus;

		// Persist the status to file
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				// commit() writes synchronously, so readStatus elsewhere sees the new status once
				// setStatus returns. Its boolean result is ignored.
				editor.commit();
			}
		}
	}

	/**
	 * Helper method that broadcasts an error together with the current
	 * playlist status, and the filename and playlist ID if non-null.
	 * @param filename The name of the file that caused the error; null if a
	 * file was not specified.
	 * @param playlistId The ID of the playlist that caused the error; null if
	 * a playlist was not specified.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_SOURCE_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Send back the current playlist status
		intent.putExtra(EXTRA_STATUS, status.name());
		// Extras are left out when null, so receivers must cope with their absence.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}


	// CONSTANTS /////////////////////////////////////////////////
	// Actions
	private static final String ACTION_LOAD = 
			"com.exampledev.topringtonenokiajadul.Audio227687.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = 
			"com.exampledev.topringtonenokiajadul.Audio227687.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = 
			"com.exampledev.topringtonenokiajadul.Audio227687.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = 
			"com.exampledev.topringtonenokiajadul.Audio227687.PlaylistManager.action.CANCEL";

	// Intent extras
	private static final String
			EXTRA_STATUS = "com.exampledev.topringtonenokiajadul.PlaylistManager.extra.STATUS",
			EXTRA_FILENAME = "com.exampledev.topringtonenokiajadul.PlaylistManager.extra.FILENAME",
			EXTRA_FILES_RES_ID = "com.exampledev.topringtonenokiajadul.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.exampledev.topringtonenokiajadul.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.exampledev.topringtonenokiajadul.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.exampledev.topringtonenokiajadul.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_PLAYLIST_ID = "com.exampledev.topringtonenokiajadul.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_MAX_AGE_MILLISECS = "com.exampledev.topringtonenokiajadul.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_SAVE_AFTER_EXPANDING = "com.exampledev.topringtonenokiajadul.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast(ed) actions
	private static final String
			// Load, save and expansion status actions
			PLAYLIST_LOADED_BROADCAST_ACTION = 
						"com.exampledev.topringtonenokiajadul.Audio227687.PlaylistManager.broadcast.PLAYLIST_LOADED",

			PLAYLIST_NOT_LOADED_BROADCAST_ACTION = 
						"com.exampledev.topringtonenokiajadul.Audio227687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",

			PLAYLIST_SAVED_BROADCAST_ACTION = 
						"com.exampledev.topringtonenokiajadul.Audio227687.PlaylistManager.broadcast.PLAYLIST_SAVED",

			PLAYLIST_EXPANDED_BROADCAST_ACTION = 
						"com.exampledev.topringtonenokiajadul.Audio227687.PlaylistManager.broadcast.PLAYLIST_EXPANDED",

			// Error and cancellation broadcast
			ERROR_SOURCE_ACTION = 
						"com.exampledev.topringtonenokiajadul.Audio227687.PlaylistManager.broadcast.ERROR",

			// Preferences key under which the current PlaylistStatus is stored
			STATUS_KEY = "STATUS",

			// Shared preferences file holding the status
			PREFS_FILE_NAME = "com.exampledev.topringtonenokiajadul.Audio227687.PlaylistManager";

	// Resource IDs
	private static final int DEFAULT_RESOURCE_ID = 0;

	// Defaults
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
}
