/*
 * An IntentService that loads, saves and expands a playlist kept in one static slot, reporting
 * each outcome through broadcast intents and through a status name persisted in private
 * SharedPreferences. LOAD, SAVE and EXPAND intents are queued and handled one at a time on the
 * worker thread in onHandleIntent. A CANCEL intent is caught earlier, in onStartCommand on the
 * main thread, where it flags the running loader or expander. Static getters let other components
 * read the status from preferences and the playlist from the static field. SAVE and EXPAND act on
 * whatever playlist a previous LOAD or setCurrentPlaylist left there, so one of those must come
 * first.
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

public class Audio227708_PlaylistManager extends IntentService {
	//**************************************************************************************
	// Static data.
	//**************************************************************************************
	private static Playlist s_currentPlaylist = null;

	//**************************************************************************************
	// Member data.
	//**************************************************************************************
	private volatile Playlist.PlaylistLoader m_loader = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch the loader
	 * and expander that onHandleIntent creates on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander m_expander = null;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast read it for their STATUS extra.
	 */
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never cleared in this class, so once it is set, every later LOAD or EXPAND
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean m_cancelled = false;
	
	//**************************************************************************************
	// Static methods of Audio227708_PlaylistManager.
	//**************************************************************************************

	static Playlist getCurrentPlaylist() {
		return (s_currentPlaylist);
	}

	/**
	 * Reads the status that setStatus persisted, so callers outside the service can query it. It
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.example.topringtonenokiajadul.Audio227708.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((sharedPrefs != null) && (sharedPrefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return (status);
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		if (getStatus(context) == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return (expanding);
	}

	/**
	 * EXPANDING counts as both loading and saving, so during an expansion isLoading and isSaving
	 * both return true, while isExpanding matches EXPANDING alone.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean loading = false;
		PlaylistStatus status = getStatus(context);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			loading = true;
		}
		return (loading);
	}

	static boolean isSaving(ContextWrapper context) {
		boolean saving = false;
		PlaylistStatus status = getStatus(context);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			saving = true;
		}
		return (saving);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		s_currentPlaylist = playlist;
	}
	
	//**************************************************************************************
	// Member methods of Audio227708_PlaylistManager.
	//**************************************************************************************

	private Playlist loadPlaylist(String inputFilename, long maxAgeMillisecs) {
		// Returns a playlist only when the loader finishes uncancelled and unfailed and the data
		// is young enough. A stale, missing, failed or cancelled load returns null; after a cancel
		// or a failure without an exception, the status stays as the caller set it.
		Playlist playlist = null;
		
		m_loader = new Playlist.PlaylistLoader();
		if (m_loader != null) {
			try {
				long startTimeMillisecs = System.currentTimeMillis();
				m_loader.load(this, inputFilename);
				if ((!m_loader.isCancelled()) && (!m_loader.isFailed())) {
					// Age is measured from a time taken before the load, so the load's own
					// duration is not counted. Example: with the one-day default of 86,400,000 ms
					// and a timestamp two hours old, the age is 7,200,000 ms, so the result is
					// FRESH. A future timestamp gives a negative age and STALE, unless
					// maxAgeMillisecs is zero or less, which turns the age check off.
					long playlistAgeMillisecs = startTimeMillisecs - m_loader.timestamp;
					if ((maxAgeMillisecs <= 0) ||
							((playlistAgeMillisecs >= 0) && (playlistAgeMillisecs <= maxAgeMillisecs))) {
						playlist = m_loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (java.io.FileNotFoundException e_fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (playlist);
	}

	private void savePlaylist(Playlist playlist, String outputFilename) {
		// A null playlist, or a null or empty filename, skips writing and goes straight to
		// ERROR_SAVING plus an error broadcast.
		if ((playlist != null) && (outputFilename != null) && (!"".equals(outputFilename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing m_loader while the status is SAVING means onDestroy will not mark this
			// save as cancelled.
			m_loader = new Playlist.PlaylistLoader(playlist);
			if (m_loader != null) {
				try {
					m_loader.save(this, outputFilename);
					setStatus(PlaylistStatus.SAVED);
					
					// Saving succeeded. Broadcast an Intent to let others know the playlist was saved
					Intent playlistSavedBroadcastIntent = new Intent();
					playlistSavedBroadcastIntent.setAction("com.example.topringtonenokiajadul.Audio227708.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSavedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedBroadcastIntent.putExtra("com.example.topringtonenokiajadul.PlaylistManager.extra.FILENAME",
							outputFilename);
					// Sent only after SAVED is committed, so a receiver that calls getStatus sees
					// SAVED.
					sendBroadcast(playlistSavedBroadcastIntent);
				} catch (java.io.IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(outputFilename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFilename, null);
		}
	}

	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows
	 * it; this is why callers set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		m_status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.example.topringtonenokiajadul.Audio227708.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from m_status, so setStatus must run before this call for the
	 * broadcast to carry the right error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction("com.example.topringtonenokiajadul.Audio227708.PlaylistManager.broadcast.ERROR");
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcastIntent.putExtra("com.example.topringtonenokiajadul.PlaylistManager.extra.STATUS", m_status.name());
		if (filename != null) {
			errorBroadcastIntent.putExtra("com.example.topringtonenokiajadul.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorBroadcastIntent.putExtra("com.example.topringtonenokiajadul.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorBroadcastIntent);
	}
	
	//**************************************************************************************
	// Common Service methods of Audio227708_PlaylistManager.
	//**************************************************************************************

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
		// would wait behind the current job. The CANCEL intent is still passed to super and
		// queued, but onHandleIntent ignores it.
		if ((intent != null) && ("com.example.topringtonenokiajadul.Audio227708.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			m_cancelled = true;
	    	if (m_loader != null) {
	    		m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
	    	if (m_expander != null) {
	    		m_expander.cancel();
	    	}
			stopSelf();
		}
	    return(super.onStartCommand(intent, flags, startId));
	}
	
	@Override
	public void onDestroy() {
    	// If we are not saving the playlist data, and the loader is active, stop execution
    	if (m_status != PlaylistStatus.SAVING) {
	    	if ((m_loader != null) && ((m_loader.isPending()) || (m_loader.isRunning()))) {
	    		m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	// The expander is cancelled whatever the status, while the loader is left alone during a
    	// save.
    	if ((m_expander != null) && ((m_expander.isPending()) || (m_expander.isRunning()))) {
    		m_expander.cancel();
    	}
		super.onDestroy();
	}
	
	//**************************************************************************************
	// Service methods of Audio227708_PlaylistManager.
	//**************************************************************************************

	public Audio227708_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Audio227708_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time, so the three actions never overlap each
		// other.
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.example.topringtonenokiajadul.Audio227708.PlaylistManager.action.LOAD".equals(action)) {
				//**************************************************************************
				// Load.
				//**************************************************************************
				setStatus(PlaylistStatus.LOADING);
				final String inputFilename = intent.getStringExtra("com.example.topringtonenokiajadul.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day.
				long maxAgeMillisecs = intent.getLongExtra("com.example.topringtonenokiajadul.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						DateUtils.DAY_IN_MILLIS);

				// An absent or empty filename fails at once with ERROR_LOADING, without touching
				// the loader.
				if ((inputFilename == null) || ("".equals(inputFilename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(inputFilename, null);
				} else {
					Playlist playlist = loadPlaylist(inputFilename, maxAgeMillisecs);
					// Any cancellation flag wins over the load result: a playlist loaded before
					// the cancel is dropped and the static slot is left unchanged.
					if ((m_cancelled) || ((m_loader != null) && (m_loader.isCancelled())) || 
							((m_expander != null) && (m_expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(inputFilename, null);
					} else {
						// Broadcast an Intent to let others know the playlist loaded (or failed to load)
						Intent playlistLoadBroadcastIntent = null;
						if (playlist != null) {
							if (playlist != null) {
								playlistLoadBroadcastIntent = new Intent();
								playlistLoadBroadcastIntent.setAction("com.example.topringtonenokiajadul.Audio227708.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistLoadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static slot is updated before the broadcast, so receivers
								// can call getCurrentPlaylist straight away.
								s_currentPlaylist = playlist;
								playlistLoadBroadcastIntent.putExtra("com.example.topringtonenokiajadul.PlaylistManager.extra.FILENAME",
										inputFilename);
								sendBroadcast(playlistLoadBroadcastIntent);
							}
						} else {
							playlistLoadBroadcastIntent = new Intent();
							playlistLoadBroadcastIntent.setAction("com.example.topringtonenokiajadul.Audio227708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistLoadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader reported failure
							// without throwing.
							playlistLoadBroadcastIntent.putExtra("com.example.topringtonenokiajadul.PlaylistManager.extra.STATUS",
									m_status.name());
							playlistLoadBroadcastIntent.putExtra("com.example.topringtonenokiajadul.PlaylistManager.extra.FILENAME",
									inputFilename);
							sendBroadcast(playlistLoadBroadcastIntent);
						}
					}
				}
			} else if ("com.example.topringtonenokiajadul.Audio227708.PlaylistManager.action.SAVE".equals(action)) {
				//**************************************************************************
				// Save.
				//**************************************************************************
				setStatus(PlaylistStatus.SAVING);
				final String outputFilename = intent.getStringExtra("com.example.topringtonenokiajadul.PlaylistManager.extra.FILENAME");
				// Saves the static playlist; if nothing has been loaded or set yet, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(s_currentPlaylist, outputFilename);
			} else if ("com.example.topringtonenokiajadul.Audio227708.PlaylistManager.action.EXPAND".equals(action)) {
				//**************************************************************************
				// Expand.
				//**************************************************************************
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist thisPlaylist = s_currentPlaylist;
				String thisPlaylistId = null;
				if (thisPlaylist != null) {
					thisPlaylistId = thisPlaylist.id;
					boolean savePlaylistData = false;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResourceId =
							intent.getIntExtra("com.example.topringtonenokiajadul.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId =
							intent.getIntExtra("com.example.topringtonenokiajadul.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId =
							intent.getIntExtra("com.example.topringtonenokiajadul.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeResourceId =
							intent.getIntExtra("com.example.topringtonenokiajadul.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String outputFilename = intent.getStringExtra("com.example.topringtonenokiajadul.PlaylistManager.extra.FILENAME");
					// The save-after-expanding flag is read only when the filename is not empty;
					// savePlaylist still rejects a null filename later.
					if (!"".equals(outputFilename)) {
						savePlaylistData = 
								intent.getBooleanExtra("com.example.topringtonenokiajadul.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// A cancel that arrived before expansion started ends the job here with
					// CANCELLED_EXPANDING and the playlist id.
					if (m_cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thisPlaylist.id);
						return;
					} else if (thisPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							m_expander = 
									new Playlist.PlaylistExpander(thisPlaylist.id, thisPlaylist.title);
							if (m_expander != null) {
								String[] filenames = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypeResourceId);
								// The expander receives the current playlist's metadata, so the
								// built playlist keeps its root URL, description, date, creator
								// and notes, with tracks taken from the four string arrays.
								m_expander.rootUrl = thisPlaylist.rootUrl;
								m_expander.description = thisPlaylist.description;
								m_expander.date = thisPlaylist.date;
								m_expander.creator = thisPlaylist.creator;
								m_expander.notes = thisPlaylist.notes;
								playlist = m_expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancellation during expansion outranks a built playlist, so a result
					// finished after the cancel is discarded.
					if ((m_expander != null) && (m_expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thisPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Broadcast this Intent to let others know the playlist expanded properly
						Intent playlistExpandedBroadcastIntent = null;
						if (playlist != null) {
							playlistExpandedBroadcastIntent = new Intent();
							playlistExpandedBroadcastIntent.setAction("com.example.topringtonenokiajadul.Audio227708.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static one before the broadcast,
							// so receivers that look it up by id find the new version.
							s_currentPlaylist = playlist;
							playlistExpandedBroadcastIntent.putExtra("com.example.topringtonenokiajadul.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							sendBroadcast(playlistExpandedBroadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, and savePlaylist overwrites
						// the status with SAVING and then SAVED or ERROR_SAVING, so EXPANDED is
						// not the final stored status.
						if (savePlaylistData) {
							savePlaylist(playlist, outputFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, thisPlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries a null playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, thisPlaylistId);
				}
			} else if ("com.example.topringtonenokiajadul.Audio227708.PlaylistManager.action.CANCEL".equals(action)) {
				//**************************************************************************
				// Cancel: handled in onStartCommand.
				//**************************************************************************
			}	
		}
	}
}
