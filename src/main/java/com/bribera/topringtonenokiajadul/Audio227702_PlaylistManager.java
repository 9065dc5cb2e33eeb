/*
 * Runs playlist work on the IntentService worker thread: loading from a file, expanding from
 * string-array resources, and saving. It keeps the current playlist in a static field and persists
 * its status in private shared preferences, so other components can check progress through the
 * static helpers without a service instance. A load stores the playlist it reads as the shared
 * one. An expand builds a new playlist from the shared one and replaces it, and a save writes the
 * shared one. A cancel request arrives on the main thread through onStartCommand and sets flags
 * and loader or expander states that the worker checks afterwards. Each outcome is announced by a
 * broadcast, and every failure or cancellation uses BROADCAST_ERROR carrying the current status
 * name.
 */
package com.bribera.topringtonenokiajadul;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio227702_PlaylistManager extends IntentService {

	/**
	 * Preferences file whose STATUS key is written by setStatus and read by readStatus, so status
	 * outlives the service instance.
	 */
	private static final String PLAYLIST_PREFERENCES = "com.bribera.topringtonenokiajadul.Audio227702.PlaylistManager";
	private static final String STATUS = "STATUS";

	/** Broadcast sent when the playlist has been loaded. */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.bribera.topringtonenokiajadul.Audio227702.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast sent when the playlist could not be loaded. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bribera.topringtonenokiajadul.Audio227702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast sent when the playlist has been expanded. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.bribera.topringtonenokiajadul.Audio227702.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Broadcast sent when the playlist has been saved. */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.bribera.topringtonenokiajadul.Audio227702.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Broadcast sent on an error or a cancellation. */
	private static final String BROADCAST_ERROR = "com.bribera.topringtonenokiajadul.Audio227702.PlaylistManager.broadcast.ERROR";

	/**
	 * Actions LOAD, EXPAND and SAVE are dispatched in onHandleIntent; CANCEL is acted on in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.bribera.topringtonenokiajadul.Audio227702.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.bribera.topringtonenokiajadul.Audio227702.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.bribera.topringtonenokiajadul.Audio227702.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.bribera.topringtonenokiajadul.Audio227702.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys read from request intents and written into outgoing broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** The status of this playlist manager service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** The loader object used to read and save the playlist. */
	private volatile Playlist.PlaylistLoader loader;

	/** The expander object used to expand the playlist. */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set on the main thread by ACTION_CANCEL and read by the worker thread. No shown code clears
	 * it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/** The shared, current playlist. */
	private static Playlist sharedPlaylist;

	public Audio227702_PlaylistManager() {
		// The name passed to super names the IntentService worker thread.
		super("Audio227702_PlaylistManager");
	}

	/**
	 * Returns the current playlist;
	 * @return The current playlist
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Returns the status of the playlist manager.
	 * @param context A context wrapper
	 * @return The playlist manager status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when the preferences or the key are absent. valueOf throws
		// IllegalArgumentException if the stored text is not an enum constant name.
		PlaylistStatus pmStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PLAYLIST_PREFERENCES,
				Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(STATUS)) {
				String s = sp.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				pmStatus = PlaylistStatus.valueOf(s);
			}
		}

		return pmStatus;
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated before the preference write. Because commit writes synchronously,
		// readers of readStatus see the new value before any broadcast that follows.
		status = newStatus;
		SharedPreferences sp = this.getSharedPreferences(PLAYLIST_PREFERENCES,
				Context.MODE_PRIVATE);
		if (sp != null) {
			Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns true if the playlist is being loaded or expanded.
	 * @param context A context wrapper
	 * @return True if the playlist is being loaded or expanded; false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads the persisted status rather than the instance field, so it works from any
		// ContextWrapper.
		PlaylistStatus pmStatus = readStatus(context);
		return (pmStatus == PlaylistStatus.LOADING
				|| pmStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus pmStatus = readStatus(context);
		return (pmStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus pmStatus = readStatus(context);
		return (pmStatus == PlaylistStatus.SAVING ||
				pmStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Puts status.name() as it stands at call time, so callers set the failure status before
	 * calling this. The filename and id extras are added only when they are non-null.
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
	 * Returns null unless the load succeeds and is fresh enough. Example: maxAgeMillisecs
	 * 86,400,000 with a timestamp 25 hours old gives an age of 90,000,000, which sets STALE and
	 * returns null. A maxAgeMillisecs of 0 or below skips the age test.
	 */
	private Playlist loadPlaylist(String playlistFilename,
			long maxAgeMillisecs) {
		Playlist pl = null;

		// Stored in the field so onDestroy and ACTION_CANCEL can mark it cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is captured before loading, so the time spent loading does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);

				// A cancelled or failed load returns null and leaves the status unchanged,
				// normally LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					// do nothing
				} else {
					long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0L &&
							(age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch comes before the IOException catch because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	private void savePlaylist(Playlist pl, String playlistFilename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if (pl != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load loader. onDestroy leaves it uncancelled while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME,
						playlistFilename);
				sendBroadcast(intent);
				// The early return keeps a successful save out of the error path below, which runs
				// only on rejected input or an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Loaders are only marked cancelled outside the SAVING status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread while the worker may be busy. The worker notices the flags
			// only at its next check.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// super queues every intent, CANCEL included, for onHandleIntent, where CANCEL matches no
		// branch.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60*60*1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is tested before the null result, so a cancelled load reports
					// CANCELLED_LOADING as an error rather than PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl == null) {
						// The status extra tells receivers why: NOT_FOUND, STALE, ERROR_LOADING,
						// or still LOADING after a failed or cancelled loader.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
					} else {
						if (pl != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast so receivers can
							// read it at once. The status stays FRESH.
							setSharedPlaylist(pl);
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = getSharedPlaylist();
				String playlistId = null;
				if (pl != null) {
					playlistId = pl.id;

					// Each id must name a string-array resource. Missing extras default to 0,
					// which getStringArray cannot resolve.
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
							intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename is excluded here. A missing, null filename still
					// passes, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							(!"".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expanded = null;
					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else {
						if (pl != null) {
							Resources resources = getResources();
							if (resources != null) {
								String files[] = null;
								String titles[] = null;
								String descriptions[] = null;
								String trackTypes[] = null;

								// The new expander takes the shared playlist's id and title and
								// copies its metadata below. It is kept in the field so a cancel
								// can reach it mid-expansion.
								expander = new Playlist.PlaylistExpander(pl.id, pl.title);
								if (expander != null) {
									files =
											resources.getStringArray(filesResId);
									titles =
											resources.getStringArray(titlesResId);
									descriptions =
											resources.getStringArray(descriptionsResId);
									trackTypes =
											resources.getStringArray(trackTypesResId);
									expander.rootUrl = pl.rootUrl;
									expander.description = pl.description;
									expander.category = pl.category;
									expander.version = pl.version;
									expander.defaultTrackType = pl.defaultTrackType;
									expanded = expander.expand(files, titles, descriptions,
											trackTypes).build();
								}
							}
						}
					}

					// A cancelled expander wins over any result it produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the EXPANDED broadcast, and
							// any save follows it, so receivers get EXPANDED before SAVED or an
							// error.
							setSharedPlaylist(expanded);
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(i);
						}

						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no shared playlist there is nothing to expand, so the error carries a
					// null id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here and again inside savePlaylist. A null shared playlist leads to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist pl = getSharedPlaylist();
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, saveFilename);
			}
		}
	}

}
