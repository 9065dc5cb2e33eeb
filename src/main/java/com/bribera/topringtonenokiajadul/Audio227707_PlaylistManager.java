/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and keeps the
 * result in a static field that package code reads through getCurrentPlaylist. Each step writes
 * its status name to private SharedPreferences through setStatus, so the static helpers can report
 * progress to any component holding a context. Each outcome goes out as a broadcast carrying the
 * filename, playlist id or status. EXPAND works on whatever currentPlaylist holds, so a successful
 * LOAD or a setCurrentPlaylist call must come first, and SAVE writes currentPlaylist the same way.
 * CANCEL is acted on in onStartCommand on the main thread, because intents queued for
 * onHandleIntent wait behind the one already running.
 */
package com.bribera.topringtonenokiajadul;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.bribera.topringtonenokiajadul.Playlist.PlaylistExpander;
import com.bribera.topringtonenokiajadul.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio227707_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance of the service and kept for the life of the process, so the
	 * playlist outlives the service that loaded it; only successful LOAD and EXPAND, or
	 * setCurrentPlaylist, replace it.
	 */
	private static Playlist currentPlaylist = null;
	
	/* package */ static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status was ever stored. setStatus only stores enum names, so
		// valueOf finds a matching constant.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.exampledev.topringtonenokiajadul.Audio227707.PlaylistManager",
															   MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
															PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/* package */ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/* package */ static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/* package */ static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads the persisted value, so after the process dies mid-work this reports whatever
		// status was last committed.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/* package */ static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/* package */ static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * In-memory copy of the last status; broadcastError reads this, not the preferences. The
	 * volatile fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader storage;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by CANCEL; once true, any later LOAD on this instance ends as CANCELLED_LOADING and
	 * any later EXPAND as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	public Audio227707_PlaylistManager() {
		super("Audio227707_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so the file is finished; only a pending or running load is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
			storage.state = PlaylistLoader.LoaderState.CANCELLED;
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
			if ("com.exampledev.topringtonenokiajadul.Audio227707.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				
				final String filename
					= intent.getStringExtra("com.exampledev.topringtonenokiajadul.PlaylistManager.extra.FILENAME");
				// Defaults to one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				final long maxAgeMillisecs
					= intent.getLongExtra("com.exampledev.topringtonenokiajadul.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Checked after loading, so a CANCEL that arrives mid-load discards even a
				// successfully read playlist.
				if (cancelled ||
					(storage != null && storage.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
	
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.exampledev.topringtonenokiajadul.Audio227707.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before sending so receivers calling getCurrentPlaylist see the
						// new playlist; the status stays FRESH as set in loadPlaylist.
						currentPlaylist = playlist;
						broadcast.putExtra("com.exampledev.topringtonenokiajadul.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
				else {
					Intent broadcast = new Intent();
					broadcast.setAction("com.exampledev.topringtonenokiajadul.Audio227707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
					// or still LOADING when the loader reports failure without throwing.
					broadcast.putExtra("com.exampledev.topringtonenokiajadul.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.exampledev.topringtonenokiajadul.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
	
			} else if ("com.exampledev.topringtonenokiajadul.Audio227707.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				boolean saveAfterExpanding = false;
				
				// Reads the static field once so the metadata, id and expansion all come from the
				// same playlist.
				Playlist old = currentPlaylist;
				if (old != null) {
				    
					final String old_id = old.id;
					
					// The four resource ids must be supplied; the default 0 is not a valid
					// resource id, so getStringArray would throw.
					final int filesResId
						= intent.getIntExtra("com.exampledev.topringtonenokiajadul.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId
						= intent.getIntExtra("com.exampledev.topringtonenokiajadul.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId
						= intent.getIntExtra("com.exampledev.topringtonenokiajadul.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId
						= intent.getIntExtra("com.exampledev.topringtonenokiajadul.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String filename
						= intent.getStringExtra("com.exampledev.topringtonenokiajadul.PlaylistManager.extra.FILENAME");
					// Saving needs a non-empty filename and the extra set to true. A null filename
					// passes this check, but savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = true;
					if ("".equals(filename)) saveAfterExpanding = false;
					saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra("com.exampledev.topringtonenokiajadul.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					final Playlist aPlaylist = old;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, old.id);
						return;
					}
					else if (aPlaylist != null) {
					    
						final Resources resources = getResources();
						
						if (resources != null) {
		    
							// Kept in a field so onStartCommand and onDestroy can cancel it; the
							// expanded playlist keeps the old id and metadata.
							expander = new PlaylistExpander(aPlaylist.id, aPlaylist.title);
							
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
		    
								expander.rootUrl = aPlaylist.rootUrl;
								expander.description = aPlaylist.description;
								expander.icon = aPlaylist.icon;
								
								expander.author = aPlaylist.author;
								expander.language = aPlaylist.language;
								
			                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// If no expander was made, playlist is still null and the result is
					// ERROR_EXPANDING.
					if (expander == null || !expander.isCancelled()) {
					    
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
			
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.exampledev.topringtonenokiajadul.Audio227707.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra("com.exampledev.topringtonenokiajadul.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(broadcast);
							}
							
							if (saveAfterExpanding) {
								// Runs after the EXPANDED broadcast, so the stored status ends as
								// SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
							
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, old_id);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, old_id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ("com.exampledev.topringtonenokiajadul.Audio227707.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename
					= intent.getStringExtra("com.exampledev.topringtonenokiajadul.PlaylistManager.extra.FILENAME");
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.exampledev.topringtonenokiajadul.Audio227707.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		storage = new PlaylistLoader();
		if (storage != null) {
			try {
				// Captured before loading so the time spent reading the file is not counted in the
				// age.
				final long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.isFailed()) {
					final long age = now - storage.timestamp;
					// A non-positive max age accepts any timestamp. Example: timestamp 1,000, now
					// 3,000, so age 2,000 is FRESH when the max is 5,000 and STALE when it is
					// 1,000. A timestamp in the future gives a negative age, which is STALE.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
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

	private void savePlaylist(Playlist playlist, String filename) {
		// Invalid input falls through to the ERROR_SAVING broadcast at the end.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.exampledev.topringtonenokiajadul.Audio227707.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.exampledev.topringtonenokiajadul.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				// Leaves before the error steps below, which only run when the guard fails or save
				// throws.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field is set first so a following broadcastError reports this status. commit writes
		// synchronously, so readStatus in other components sees it at once.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.exampledev.topringtonenokiajadul.Audio227707.PlaylistManager",
														MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status, plus the filename and playlist id only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.exampledev.topringtonenokiajadul.Audio227707.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.exampledev.topringtonenokiajadul.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.exampledev.topringtonenokiajadul.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.exampledev.topringtonenokiajadul.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.exampledev.topringtonenokiajadul.Audio227707.PlaylistManager.action.CANCEL".equals(action)) {
				// Sets the flags directly because onHandleIntent may be busy with another intent.
				// The CANCEL intent is still passed to super and reaches onHandleIntent, which
				// does nothing with it.
				cancelled = true;
				if (storage != null) {
					storage.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
