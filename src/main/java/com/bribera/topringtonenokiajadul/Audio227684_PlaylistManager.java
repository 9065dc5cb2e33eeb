/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reports each outcome by broadcast, and mirrors a PlaylistStatus into SharedPreferences so any
 * component can read it through the static getters. A loaded or expanded playlist is kept in a
 * static field shared by the whole process, so expand and save act on whatever an earlier load or
 * expand left there. Cancel requests arrive through onStartCommand on the main thread: they set a
 * flag and cancel the live loader or expander, and onHandleIntent checks for this when each step
 * returns.
 */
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
 * Loads, expands and saves playlists
 *
 */
public class Audio227684_PlaylistManager extends IntentService {

	// Intent actions
    private static final String ACTION_LOAD = 
    		"com.bribera.topringtonenokiajadul.Audio227684.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = 
    		"com.bribera.topringtonenokiajadul.Audio227684.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = 
    		"com.bribera.topringtonenokiajadul.Audio227684.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = 
    		"com.bribera.topringtonenokiajadul.Audio227684.PlaylistManager.action.CANCEL";

    // Extras
    public static final String EXTRA_FILENAME = 
    		"com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = 
    		"com.bribera.topringtonenokiajadul.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = 
    		"com.bribera.topringtonenokiajadul.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
    		"com.bribera.topringtonenokiajadul.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = 
			"com.bribera.topringtonenokiajadul.PlaylistManager.extra.STATUS";
	// Resource IDs of the string arrays used for expanding
	private static final String EXTRA_FILES_RES_ID = 
			"com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.bribera.topringtonenokiajadul.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.bribera.topringtonenokiajadul.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.bribera.topringtonenokiajadul.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_SAVED = 
    		"com.bribera.topringtonenokiajadul.Audio227684.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = 
    		"com.bribera.topringtonenokiajadul.Audio227684.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
    		"com.bribera.topringtonenokiajadul.Audio227684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
    		"com.bribera.topringtonenokiajadul.Audio227684.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = 
    		"com.bribera.topringtonenokiajadul.Audio227684.PlaylistManager.broadcast.ERROR";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader store;
	/**
	 * Static so the playlist outlives this service instance; a later instance handling expand or
	 * save reads the playlist that an earlier load left here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Updated only by setStatus, which also persists it; broadcastError and the not-loaded
	 * broadcast report this in-memory copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so every load or expand that this instance
	 * handles afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio227684_PlaylistManager() {
		// The name passed to super names the IntentService worker thread.
		super("Audio227684_PlaylistManager");
	}

	/**
	 * Our private "current playlist"
	 * @return the current Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * Loads a playlist from the given name
     * 
     * @param filename
     * @param mMaxAgeMillisecs
     * @return the loaded Playlist or null if not loaded
     */
    private Playlist loadPlaylist(String filename, long mMaxAgeMillisecs) {
    	// Stays null unless the load succeeds and passes the age check, so the caller treats null
    	// as "not loaded" and reads the reason from status.
    	Playlist playlist = null;
		long ts;
		long diff;

		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
		        // The time is taken before loading, so age is measured from when the request
		        // started and not from when the read finished.
		        ts = System.currentTimeMillis();
		        store.load(this, filename);
		        // If the load was cancelled or failed without throwing, status keeps the caller's
		        // LOADING value and null is returned.
		        if (!store.isCancelled() && !store.isFailed()) {
					diff = ts - store.timestamp;
					
					// A max age of zero or less turns the age check off. A negative diff means a
					// stored timestamp in the future, which counts as stale. Example: max age
					// 86,400,000 with a timestamp 90,000,000 ms old gives STALE and a null result.
					if ((mMaxAgeMillisecs <= 0) || ((diff >= 0) && (diff <= mMaxAgeMillisecs))) {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnf) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

    	return playlist;
    }
    
    /**
     * Reads the manager status saved in shared preferences
     * 
     * @param context
     * @return the current Status of the playlist manager
     */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	// Must use the same preferences file and key that setStatus writes.
    	SharedPreferences settings = context.getSharedPreferences(
    			"com.bribera.topringtonenokiajadul.Audio227684.PlaylistManager", 
    			ContextWrapper.MODE_PRIVATE);
    	if ((settings != null) && settings.contains("STATUS")) {
    		// valueOf throws for a string that is not a constant name; setStatus writes only
    		// name() values, so values stored by this class parse.
    		status = PlaylistStatus.valueOf(settings.getString(
    				"STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
	}

	/**
     * Replaces the current playlist
     * 
     * @param playlist
     */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    
    /**
     * Saves a playlist with the given name
     * 
     * @param playlist
     * @param name
     */
    private void savePlaylist(Playlist playlist, String name) {
    	// A null playlist or a null or empty name skips saving and reports ERROR_SAVING with the
    	// filename, if any.
    	if ((playlist != null) && (name != null) && !"".equals(name)) {
			setStatus(PlaylistStatus.SAVING);
    		// Replacing store while status is SAVING means onDestroy leaves this save running
    		// instead of cancelling it.
    		store = new Playlist.PlaylistLoader(playlist);
    	} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(name, null);
			return;
    	}
		if (store == null) {
			return;
		}
		try {
			store.save(this, name);
			// Status becomes SAVED before the broadcast, so a receiver that calls getStatus sees
			// the final value.
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// This literal matches EXTRA_FILENAME, so receivers read it with that constant.
			broadcastIntent.putExtra(
					"com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILENAME", name);
			sendBroadcast(broadcastIntent);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(name, null);
		}
    }
    
    /**
     * Saves status of current playlist in shared preferences
     * 
     * @param newStatus
     */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first so a later broadcastError reports the new value; commit() writes
		// synchronously, so the stored status is current before the next step runs.
		status = newStatus;
    	SharedPreferences settings = getSharedPreferences(
    			"com.bribera.topringtonenokiajadul.Audio227684.PlaylistManager", 
    			ContextWrapper.MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
    	}
	}

	/**
	 * Broadcasts an error with the current status.
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		// The status extra comes from the field, so each caller runs setStatus with the failure
		// status before calling this.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Filename and playlist id are added only when non-null, so receivers must allow either
		// extra to be absent.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns true if the saved status is an expansion status
	 * 
	 * @param context
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so it works without a running service instance.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the saved status is a loading or expansion status
	 * 
	 * @param context
	 * @return
	 */
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING counts as loading here as well.
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns true if the saved status is a saving or expansion status
	 * 
	 * @param context
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		// EXPANDING also counts, since an expand can end with a save in the same request.
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING));
	}

	@Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// Cancel a pending or running load unless saving
		if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isPending() || store.isRunning())) {
			// Setting the state marks the loader cancelled; loadPlaylist and onHandleIntent check
			// isCancelled when load returns.
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled even during a save.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
    }
    
    /**
     * @param intent with action {@link #ACTION_LOAD} to load playlist filename 
     * content or action {@link #ACTION_EXPAND} or {@link #ACTION_SAVE} to expand or 
     * save the last loaded playlist and send broadcast when complete
     * or action {@link #ACTION_CANCEL} to cancel
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	
        // Runs on the worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
    		Playlist playlist = null;
            if (ACTION_LOAD.equals(action)) {
            	// Handle loading
            	setStatus(PlaylistStatus.LOADING);
            	// A missing filename gives null; it and the empty string are rejected below with
            	// ERROR_LOADING.
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                		DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        			return;
                }
                
                // Cancellation is checked only after the load returns.
                playlist = loadPlaylist(filename, maxAgeMillisecs);
    			// An expander left cancelled by an earlier expand in this instance also makes this
    			// load report cancelled.
    			if (cancelled || 
    					((store != null) && store.isCancelled()) || 
    					((expander != null) && expander.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    				
    				return;
    			}
    			if (playlist != null) {
    				if (playlist != null) {
			            // Send broadcast, playlist loaded
			            Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // The static playlist is replaced before the broadcast, so receivers
			            // calling getCurrentPlaylist get the new one.
			            setCurrentPlaylist(playlist);
			            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			            sendBroadcast(broadcastIntent);
    				}
    			} else {
		            // Send broadcast, not loaded
		            Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            // The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or
		            // LOADING when the loader failed without throwing.
		            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		            sendBroadcast(broadcastIntent);
    			}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Make a copy of the current playlist reference and check params
            	// to ensure any subsequent changes are ignored. 
            	playlist = getCurrentPlaylist();
            	
        		String mPlaylistId = null;
        		boolean save;
                String filename = null;
                
        		// Expanding needs an earlier successful load or expand; without one the request
        		// ends with ERROR_EXPANDING.
        		if (playlist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
        		mPlaylistId = playlist.id;
                // Each resource id defaults to 0 when its extra is missing.
                int sourcesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty check, so with the flag set save is true and
                // savePlaylist then reports ERROR_SAVING; an empty filename disables saving.
                save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
    			// A cancel that came before this point stops the request before any resources are
    			// read.
    			if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlist.id);
    				playlist = null;
    				return;
    				
				} else if ((playlist != null)) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field so a cancel request or onDestroy can reach this
						// expander while expand runs.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] sources = res.getStringArray(sourcesResourceId);
							String[] titles = res.getStringArray(titlesResourceId);
							String[] descriptions = res.getStringArray(descriptionsResourceId);
							String[] trackTypes = res.getStringArray(trackTypesResourceId);
							// The expander starts from the current playlist's root URL, tracks and
							// defaults; expand takes the four resource arrays and build() gives
							// the playlist that replaces the local reference.
							expander.rootUrl = playlist.rootUrl;
							expander.tracks = playlist.tracks;
							expander.defaultTitle = playlist.defaultTitle;
							expander.defaultDescription = playlist.defaultDescription;
							expander.defaultTrackType = playlist.defaultTrackType;
							playlist = expander.expand(sources, 
									titles, 
									descriptions, 
									trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
				// A cancelled expansion is reported as cancelled even if build returned a
				// playlist, and the static playlist is left unchanged.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, mPlaylistId);
					
				} else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
				            // Send broadcast, playlist expanded
				            Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // Replaced before the broadcast, for the same reason as after a load.
				            setCurrentPlaylist(playlist);
				            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				            sendBroadcast(broadcastIntent);
						}
						// Saving runs in the same request, so status moves from EXPANDED to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, mPlaylistId);
					}
				}
				
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Uses whatever the static playlist holds when this intent is handled, so a save
            	// queued after an expand writes the expanded result.
            	savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Cancel any running load or expansion.
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() with no start id stops the service even with intents still queued;
			// onDestroy then runs its own cancellation.
			stopSelf();
        }
      // The cancel intent is still queued through super, and onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
	}

}
