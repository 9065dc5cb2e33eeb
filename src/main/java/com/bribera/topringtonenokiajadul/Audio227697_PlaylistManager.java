/*
 * An IntentService that loads, expands and saves the app's playlist on a worker thread, keeps the
 * result in a static field shared with callers, and reports each outcome by broadcast. The action
 * of each Intent selects expand, save, load or cancel, and onHandleIntent runs these requests one
 * at a time. The cancel action is caught earlier, in onStartCommand, so it can flag the task that
 * is already running. Progress is recorded by setStatus both in a volatile field and in
 * SharedPreferences, so the static helpers can read the last status from any context. Expanding
 * needs a current playlist set beforehand through setCurrentPlaylist, and saving writes whatever
 * playlist is current.
 */
package com.bribera.topringtonenokiajadul;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio227697_PlaylistManager extends IntentService {
		
	/**
	 * Set by onStartCommand on the main thread and read by the worker thread in onHandleIntent;
	 * volatile makes the write visible across the two threads. Nothing resets it, so once set it
	 * stays true for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Both tasks are kept so onStartCommand and onDestroy can cancel the work in progress;
	 * savePlaylist also reuses loadTask for writing.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile PlaylistStatus status;
	/**
	 * Static, so it is shared with callers in the same process; unlike status it is not persisted.
	 */
	private static Playlist currentPlaylist;
	
	public Audio227697_PlaylistManager() {
		super("Audio227697_PlaylistManager");
		// Only the in-memory field starts as UNKNOWN; the stored preference keeps its old value
		// until the first setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the value last written by setStatus from preferences rather than from the instance
	 * field, so no service reference is needed. It returns UNKNOWN when the key is absent, and
	 * valueOf throws if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				"com.sampleapps.topringtonenokiajadul.Audio227697.PlaylistManager", 
				0);
		if(settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					settings.getString("STATUS", 
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
		
			if("com.sampleapps.topringtonenokiajadul.Audio227697.PlaylistManager.action.EXPAND".equals(action)) {
				
				// Set first, so getStatus reports EXPANDING while the work runs.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist playlistToExpand = getCurrentPlaylist();
				String playlistId = null;
				
				if(playlistToExpand != null) {
					
					playlistId = playlistToExpand.id;
					
					// Get the resources for the string arrays that we want to expand
					int stringArrayResIdForFiles = intent.getIntExtra("com.sampleapps.topringtonenokiajadul.PlaylistManager.extra.FILES_RES_ID", 0);
					int stringArrayResIdForTitles = intent.getIntExtra("com.sampleapps.topringtonenokiajadul.PlaylistManager.extra.TITLES_RES_ID", 0);
					int stringArrayResIdForDescriptions = intent.getIntExtra("com.sampleapps.topringtonenokiajadul.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int stringArrayResIdForTrackTypes = intent.getIntExtra("com.sampleapps.topringtonenokiajadul.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					boolean BOOL = false;
					
					// Whether to save the playlist after it is expanded
					String filename = intent.getStringExtra("com.sampleapps.topringtonenokiajadul.PlaylistManager.extra.FILENAME");
					// getStringExtra returns null when the extra is absent, and "".equals(null) is
					// false, so a missing filename still reads the save flag. savePlaylist later
					// rejects a null name and reports ERROR_SAVING.
					if(!"".equals(filename)) {
						BOOL = intent.getBooleanExtra(
								"com.sampleapps.topringtonenokiajadul.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					}
					
					// A cancel that arrived before this point skips the expansion entirely.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if(playlistToExpand != null) {
						
						Resources res = getResources();
						
						if(res != null) {
							
							expandTask = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							
							if(expandTask != null) {
								
								// Get the String arrays
								String[] files = res.getStringArray(stringArrayResIdForFiles);
								String[] titles = res.getStringArray(stringArrayResIdForTitles);
								String[] descriptions = res.getStringArray(stringArrayResIdForDescriptions);
								String[] trackTypes = res.getStringArray(stringArrayResIdForTrackTypes);

								expandTask.rootUrl = playlistToExpand.rootUrl;
								expandTask.title = playlistToExpand.title;
								expandTask.author = playlistToExpand.author;
								expandTask.description = playlistToExpand.description;
								expandTask.version = playlistToExpand.version;

								// expand takes the four parallel arrays, and build produces the
								// finished playlist.
								playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation during expansion takes priority over any result. Otherwise a
					// null playlist counts as a failure and is reported with the id of the
					// playlist that was to be expanded.
					if(expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.sampleapps.topringtonenokiajadul.Audio227697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast goes out, so
							// receivers that call getCurrentPlaylist see the expanded one.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.sampleapps.topringtonenokiajadul.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING, and from there to SAVED or ERROR_SAVING.
						if(BOOL) {// Save the expanded playlist
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist to expand, the error broadcast carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.sampleapps.topringtonenokiajadul.Audio227697.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.sampleapps.topringtonenokiajadul.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if("com.sampleapps.topringtonenokiajadul.Audio227697.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			} else if("com.sampleapps.topringtonenokiajadul.Audio227697.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.sampleapps.topringtonenokiajadul.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				long MAX_AGE = intent.getLongExtra("com.sampleapps.topringtonenokiajadul.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, MAX_AGE);
					// Checks every cancel signal, including an expandTask left over from an
					// earlier request on this instance.
					if(cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.sampleapps.topringtonenokiajadul.Audio227697.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);

							// Pass the name of the file the playlist was loaded from
							broadcastIntent.putExtra("com.sampleapps.topringtonenokiajadul.PlaylistManager.extra.FILENAME", filename);
							
							sendBroadcast(broadcastIntent);
						}
					} else {
						// A null playlist without cancellation leaves the status at NOT_FOUND,
						// STALE or ERROR_LOADING, or at LOADING when the loader was cancelled or
						// failed. That status name is sent so receivers can tell these cases
						// apart.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.sampleapps.topringtonenokiajadul.Audio227697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.sampleapps.topringtonenokiajadul.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.sampleapps.topringtonenokiajadul.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The time is sampled before loading, so age is measured from the start of the request. For
	 * example, with MAX_AGE at 86,400,000 and a timestamp 90,000,000 ms old, diff exceeds MAX_AGE,
	 * so the status is STALE and null is returned. A MAX_AGE of zero or less accepts any age,
	 * while a timestamp in the future gives a negative diff and is treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long MAX_AGE) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if(loadTask != null) {
			try {
				long systemTime = System.currentTimeMillis();
				loadTask.load(this, filename);
				// A cancelled or failed load returns null and sets no status here.
				boolean isCancelled = loadTask.isCancelled() || loadTask.isFailed();
				if(!isCancelled) {
					
					// Only use a cached playlist that is not stale.
					long diff = systemTime - loadTask.timestamp;
					if(MAX_AGE <= 0 || (diff >= 0 && diff <= MAX_AGE)) {
						playlist = loadTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException FNFE) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException IOE) {
				IOE.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect even
	 * while onHandleIntent is busy with an earlier request. The cancel intent itself is still
	 * queued, and does nothing there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if("com.sampleapps.topringtonenokiajadul.Audio227697.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expandTask != null) {
					expandTask.cancel();
				}
				// Asks the service to stop; onDestroy then cancels any task that is still running
				// or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING, loadTask holds the save in progress, so it is left alone;
		// the expander is cancelled in either case.
		if(status != PlaylistStatus.SAVING){
			if(loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Writes through a PlaylistLoader that wraps the playlist, replacing loadTask. A null
	 * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING and
	 * an error broadcast, while success returns early after PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			loadTask = new Playlist.PlaylistLoader(playlist);
			
			if(loadTask == null) {
				return;
			}
			try {
				loadTask.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.sampleapps.topringtonenokiajadul.Audio227697.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.sampleapps.topringtonenokiajadul.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException IOE) {
				IOE.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
				"com.sampleapps.topringtonenokiajadul.Audio227697.PlaylistManager", 
				0);
		
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		} 
		
	}
	
	/**
	 * Sends the current status name with an optional filename and playlist id. Each extra is
	 * omitted when its value is null, so receivers must check for it.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.sampleapps.topringtonenokiajadul.Audio227697.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.sampleapps.topringtonenokiajadul.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			broadcastIntent.putExtra("com.sampleapps.topringtonenokiajadul.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra("com.sampleapps.topringtonenokiajadul.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
}
