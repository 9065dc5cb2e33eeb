package com.bribera.topringtonenokiajadul;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save requests one at a time on its worker thread.
 * Cancel requests are handled in onStartCommand on the main thread. The status is mirrored into
 * shared preferences so other components can query it through the static helpers.
 */
public class Audio227650_PlaylistManager extends IntentService {

	/**
	 * These are volatile because onStartCommand and onDestroy read and cancel them on the main
	 * thread while onHandleIntent runs on the worker.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelRequested;
	/**
	 * Static, so it outlives this service instance. It is replaced only after a successful load or
	 * expand, and save and expand both read it.
	 */
	private static Playlist currentPlaylist;
	
	// Getter
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Creates the service with a named worker thread.
	 */
	public Audio227650_PlaylistManager() {
		super(Audio227650_PlaylistManager.class.getSimpleName());
	}
	
	// Static method to read playlist manager status using context wrapper object
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		
		// Have the status enum class constant
		PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
		
		// Get a shared preferences file for this playlist manager
		final SharedPreferences prefs =
				cw.getSharedPreferences(
						"com.example.topringtonenokiajadul.Audio227650.PlaylistManager",
						Context.MODE_PRIVATE
				);
		
		// Try to read the status value
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored string must name a PlaylistStatus constant, because valueOf throws for
			// any other name. The file name must match the one used in setStatus.
			retStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return retStatus;
	}
	
	// Status query utility methods using context wrapper objects
	static boolean isLoading(final ContextWrapper cw)  {
        final PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading here and also as saving in isSaving, because an expand may
		// finish with a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(final ContextWrapper cw)  {
        final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(final ContextWrapper cw)  {
        final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	// Static setters
	static void setCurrentPlaylist(final Playlist playlist) { currentPlaylist = playlist; }

	// Called before the first call to onStartCommand
	@Override
	public void onCreate() {
		super.onCreate();
	}

	// Called when service is no longer used and is being destroyed
	@Override
	public void onDestroy() {
	    
	    // Cancel any unfinished loading unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
		    // The loader is left alone while saving, since savePlaylist reuses this field for the
		    // save. The expander is always cancelled.
		    if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	// Handles the load, expand and save requests on the worker thread
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {

				// .............................................................
				// Set a flag in the shared preferences file that we are loading
				// .............................................................
				setStatus(PlaylistStatus.LOADING);
				
				// .............................................................
				// Attempt to load and parse the specified playlist; the result
				// is broadcast as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
				// .............................................................
				final String filename = intent.getStringExtra(com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.EXTRA_PLAYLIST_FILENAME);
				// The default maximum age is 24 h = 86,400,000 ms, which fits in an int before
				// widening.
				final long maxAgeMilliSecs = intent.getLongExtra(com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.EXTRA_PLAYLIST_MAXAGE_MILLISECS, (long) 24*60*60*1000);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist savedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					
					// ---------------------------------------------------------
					// Copy the volatile cancellation flag
					// ---------------------------------------------------------
					boolean cancelLoadingRequestedLocal = cancelRequested;
					
					// ---------------------------------------------------------
					// Is the loading / parsing of playlist cancelled?
					// ---------------------------------------------------------
					if (cancelLoadingRequestedLocal
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						// Cancellation is checked after the load returns. A cancelled load
						// therefore reports CANCELLED_LOADING even if a playlist came back, and
						// currentPlaylist is kept.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					
					// ---------------------------------------------------------
					// Was the playlist loaded successfully or had an error?
					// ---------------------------------------------------------
					else if (savedPlaylist != null) {
						
						// .....................................................
						// Notify calling context by broadcasting a message that
						// the playlist was loaded successfully
						// .....................................................
						if (savedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers calling
							// getCurrentPlaylist see the new playlist. The status stays FRESH, as
							// set in loadPlaylist.
							com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.currentPlaylist = savedPlaylist;
							broadcastIntent.putExtra(com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					
					// ---------------------------------------------------------
					// Has an error occurred, so notify calling context by
					// broadcasting a failure report
					// ---------------------------------------------------------
					else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader reported an error
						// without throwing.
						broadcastIntent.putExtra(com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.EXTRA_PLAYLIST_STATUS, status.name());
						broadcastIntent.putExtra(com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			// =================================================================
			// Expand the current playlist from string-array resources
			// =================================================================
			else if (com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) {
				
				// .............................................................
				// Set a flag in the shared preferences file that we are expanding
				// .............................................................
				setStatus(PlaylistStatus.EXPANDING);
				
				// .............................................................
				// Attempt to expand the currently loaded playlist; the result
				// is broadcast as PLAYLIST_EXPANDED or as an error
				// .............................................................
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					Playlist expandedPlaylist = null;
					final String playlistId = sourcePlaylist.id;
					// Each resource id must name a string array, because getStringArray throws for
					// the default 0.
					final int filesResId = intent.getIntExtra(com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.EXTRA_PLAYLIST_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.EXTRA_PLAYLIST_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResIds = intent.getIntExtra(com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.EXTRA_PLAYLIST_TRACKTYPES_RES_ID, 0);
					final String filenameToSave = intent.getStringExtra(com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.EXTRA_PLAYLIST_FILENAME);
					// "".equals(null) is false, so a missing filename still honours the save flag.
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					final boolean saveAfterExpanding = 
							!("".equals(filenameToSave))
							? intent.getBooleanExtra(com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false)
							: false;
					
					// ---------------------------------------------------------
					// Is the expansion of playlist cancelled?
					// ---------------------------------------------------------
					if (cancelRequested) {
						// The flag is checked only before expanding. A cancel that arrives during
						// build is caught by the isCancelled check below.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					
					// ---------------------------------------------------------
					// Expand the currently loaded playlist into a multimedia
					// library
					// ---------------------------------------------------------
					else if (sourcePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {
								final String[] playlistFiles = resources.getStringArray(filesResId);
								final String[] playlistTitles = resources.getStringArray(titlesResId);
								final String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
								final String[] playlistTrackTypes = resources.getStringArray(trackTypesResIds);
								final Playlist.PlaylistExpander expander = playlistExpander;
								// The expander takes its root URL and per-track defaults from the
								// source playlist.
								expander.rootUrl = sourcePlaylist.rootUrl;
								expander.defTrackDuration = sourcePlaylist.defTrackDuration;
								expander.defTrackType = sourcePlaylist.defTrackType;
								expander.defTrackBitRate = sourcePlaylist.defTrackBitRate;
								expandedPlaylist = expander
										.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes)
										.build();
							}
						}
					}
					
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// This uses the id captured from the source, since currentPlaylist is only
						// replaced on success.
						broadcastError(null, playlistId);
					}
					
					else if (expandedPlaylist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						// .........................................................
						// Notify calling context by broadcasting a message that
						// the playlist was expanded successfully
						// .........................................................
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist becomes the expanded playlist before the broadcast
							// is sent.
							com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						
						// .........................................................
						// If requested then save the expanded playlist
						// .........................................................
						if (saveAfterExpanding) {
							// The save moves the status from EXPANDED through SAVING to SAVED or
							// ERROR_SAVING, after the expand broadcast has already gone out.
							savePlaylist(expandedPlaylist, filenameToSave);
						}
					}
					
					// ---------------------------------------------------------
					// Has an error occurred, so notify calling context by
					// broadcasting a failure report
					// ---------------------------------------------------------
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			// =================================================================
			// Save the current playlist (which may be already expanded)
			// =================================================================
			else if (com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action)) {
				
				// .............................................................
				// Set a flag in the shared preferences file that we are saving
				// .............................................................
				setStatus(PlaylistStatus.SAVING);
				
				// .............................................................
				// Save the currently active playlist
				// .............................................................
				final String filename = intent.getStringExtra(com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.EXTRA_PLAYLIST_FILENAME);
				// This saves whatever currentPlaylist holds; a null playlist leads to an
				// ERROR_SAVING broadcast.
				savePlaylist(com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.currentPlaylist, filename);
			}
			
			// =================================================================
			// Cancel any loading or saving operations
			// =================================================================
			else if (com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.ACTION_CANCEL.equals(action)) {
				
				// Nothing to do here, cancelling is handled in onStartCommand
			}
		}
	}

	// Called every time a client starts the service by calling startService
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Setting the flag here, on the main thread, lets the running worker job see it
				// without waiting for this intent's turn in the queue.
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
	// Utility method to load a playlist from a given file
	private Playlist loadPlaylist(final String pathname, final long maxAgeMilliSecs) {
		
		Playlist loadedPlaylist = null;
		
		// Create a new playlist loader
		playlistLoader = new com.bribera.topringtonenokiajadul.Playlist.PlaylistLoader();

		// Attempt to parse the given filename
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// started.
				final long nowMilliSecs = System.currentTimeMillis();
				playlistLoader.load(this, pathname);
				
				// Skip a cancelled or failed load
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					
					// Reject the playlist if it is older than the maximum age
					final long ageMilliSecs = (nowMilliSecs - playlistLoader.timestamp);
					// A maximum age of zero or less turns off the check. A timestamp in the future
					// counts as stale. For example, with a maximum of 86,400,000, a file
					// 90,000,000 ms old sets STALE and returns null.
					if (maxAgeMilliSecs > 0 &&
							(ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				
			} catch (final FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e2) {
				e2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	// Utility method to save a playlist to a given file
	private void savePlaylist(final Playlist playlist, final String pathname) {
		
		// Save the given playlist
		if (playlist != null && pathname != null && !"".equals(pathname)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any loader left from an earlier load; onDestroy's SAVING check keeps
			// it from being cancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, pathname);
				setStatus(PlaylistStatus.SAVED);
				
				// .........................................................
				// Notify calling context that the playlist was saved
				// .........................................................
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.EXTRA_PLAYLIST_FILENAME, pathname);
				sendBroadcast(broadcastIntent);
				return;
			}
			catch (final IOException e1) {
				e1.printStackTrace();
			}
		}
		
		// Notify error saving
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(pathname, null);
	}

	// Utility method to set the status and store it in the shared preferences
	private void setStatus(final PlaylistStatus newStatus) {
		// The field is set first because the broadcasts read it. commit writes synchronously, so
		// readStatus sees the new value once this method returns.
		status = newStatus;
		
		// Get a shared preferences file for this playlist manager
		final SharedPreferences prefs =
				getSharedPreferences(
						"com.example.topringtonenokiajadul.Audio227650.PlaylistManager",
						Context.MODE_PRIVATE
				);
		
		// Write the status value
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit(); 
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name()).commit();
			}
		}

	}
	
	// Utility method to broadcast error
    private void broadcastError(final String filename, final String  playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.ACTION_BROADCAST_ERROR_GENERIC);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is the name of the last status that was set.
        broadcastIntent.putExtra(com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(com.bribera.topringtonenokiajadul.Audio227650_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

	// Broadcast actions
	static final String ACTION_BROADCAST_ERROR_GENERIC  		= "com.example.topringtonenokiajadul.Audio227650.PlaylistManager.broadcast.ERROR";
	
	static final String ACTION_BROADCAST_PLAYLIST_LOADED  		= "com.example.topringtonenokiajadul.Audio227650.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED	= "com.example.topringtonenokiajadul.Audio227650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED  	= "com.example.topringtonenokiajadul.Audio227650.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED			= "com.example.topringtonenokiajadul.Audio227650.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Action
	static final String ACTION_CANCEL  = "com.example.topringtonenokiajadul.Audio227650.PlaylistManager.action.CANCEL";
	/**
	 * Clients must send exactly these action strings, and only load, expand, save and cancel are
	 * handled.
	 */
	static final String ACTION_LOAD_PLAYLIST  = "com.example.topringtonenokiajadul.Audio227650.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND_PLAYLIST = "com.example.topringtonenokiajadul.Audio227650.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE_PLAYLIST = "com.example.topringtonenokiajadul.Audio227650.PlaylistManager.action.SAVE";
	
	// Intent extras
	static final String EXTRA_PLAYLIST_STATUS  = "com.example.topringtonenokiajadul.PlaylistManager.extra.STATUS";
	/** The playlist file name. */
	static final String EXTRA_PLAYLIST_FILENAME  = "com.example.topringtonenokiajadul.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = "com.example.topringtonenokiajadul.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID  = "com.example.topringtonenokiajadul.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_FILES_RES_ID  = "com.example.topringtonenokiajadul.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_PLAYLIST_TITLES_RES_ID  = "com.example.topringtonenokiajadul.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID  = "com.example.topringtonenokiajadul.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_PLAYLIST_TRACKTYPES_RES_ID  = "com.example.topringtonenokiajadul.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_MAXAGE_MILLISECS  = "com.example.topringtonenokiajadul.PlaylistManager.extra.MAX_AGE_MILLISECS";
}
