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
 * Asynchronous utility to load, expand and save the playlist.
 */
public class Audio227691_PlaylistManager extends IntentService {
	
	/* -- Constants -- */
	public static final String 	ACTION_LOAD = "com.sampledev.topringtonenokiajadul.Audio227691.PlaylistManager.action.LOAD";
	public static final String 	ACTION_SAVE = "com.sampledev.topringtonenokiajadul.Audio227691.PlaylistManager.action.SAVE";
	public static final String 	ACTION_CANCEL = "com.sampledev.topringtonenokiajadul.Audio227691.PlaylistManager.action.CANCEL";
	public static final String 	ACTION_EXPAND = "com.sampledev.topringtonenokiajadul.Audio227691.PlaylistManager.action.EXPAND";
	// the shared preferences holding the status
	public static final String 	PREFS_NAME = "com.sampledev.topringtonenokiajadul.Audio227691.PlaylistManager";
	public static final String 	BROADCAST_PLAYLIST_LOADED = "com.sampledev.topringtonenokiajadul.Audio227691.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String 	BROADCAST_PLAYLIST_SAVED = "com.sampledev.topringtonenokiajadul.Audio227691.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String 	BROADCAST_PLAYLIST_NOT_LOADED = "com.sampledev.topringtonenokiajadul.Audio227691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String 	BROADCAST_PLAYLIST_EXPANDED = "com.sampledev.topringtonenokiajadul.Audio227691.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String 	BROADCAST_ERROR = "com.sampledev.topringtonenokiajadul.Audio227691.PlaylistManager.broadcast.ERROR";
	//extras
	public static final String 	EXTRA_FILENAME = "com.sampledev.topringtonenokiajadul.PlaylistManager.extra.FILENAME";
	public static final String 	EXTRA_MAX_AGE_MILLISECS = "com.sampledev.topringtonenokiajadul.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String 	EXTRA_STATUS = "com.sampledev.topringtonenokiajadul.PlaylistManager.extra.STATUS";
	public static final String 	EXTRA_PLAYLIST_ID = "com.sampledev.topringtonenokiajadul.PlaylistManager.extra.PLAYLIST_ID";
	public static final String 	EXTRA_FILES_RES_ID 			= "com.sampledev.topringtonenokiajadul.PlaylistManager.extra.FILES_RES_ID";
	public static final String 	EXTRA_TITLES_RES_ID 		= "com.sampledev.topringtonenokiajadul.PlaylistManager.extra.TITLES_RES_ID";
	public static final String 	EXTRA_DESCRIPTIONS_RES_ID 	= "com.sampledev.topringtonenokiajadul.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String 	EXTRA_TRACK_TYPES_RES_ID 	= "com.sampledev.topringtonenokiajadul.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String 	EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.topringtonenokiajadul.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String 	JSP_STATUS = "STATUS";
	
	
	/* -- Private Fields -- */
	static private Playlist currentPlaylist = null;
	/**
	 * Last status written. writeStatus also persists it so readStatus works without this instance,
	 * and broadcastError sends this field, so write it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader storage = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/** this flag starts as false and either jumps to true if cancelled, or stays false, i.e. if not cancelled */
	private volatile boolean cancelled = false;
	
	
	public Audio227691_PlaylistManager() 
	{
		super("Audio227691_PlaylistManager");
	}

	/**
	 * Gets the Current Playlist (possibly <code>null</code>) and represents either the loaded value
	 * or the one just 'expanded'. 
	 * @return the current Playlist; may be <code>null</code>
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * sets the Current Playlist.
	 * @param newPlaylist the playlist to set on this PlaylistManager; may be <code>null</code>
	 */
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * The field is set before the preferences lookup, so broadcasts carry the new status even if
	 * preferences are unavailable. commit() is synchronous, so readStatus sees the value once this
	 * returns.
	 */
	private void writeStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings == null) return;
		
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) return;
		
		editor.putString(JSP_STATUS, newStatus.name());
		
		editor.commit();
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored. valueOf throws if the stored string is not a
	 * PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((settings != null) && settings.contains(JSP_STATUS))
		{
			String sv = settings.getString(JSP_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(sv);
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
		
	}
	
	/**
	 * Reads the persisted status rather than the field, so any context can check it without a
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * The loader is used for saving too, so it is left alone while SAVING and a save can complete.
	 * The expander is cancelled regardless of status.
	 */
	@Override
	public void onDestroy() 
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (storage != null)
			{
				if (storage.isRunning() || storage.isPending())
				{
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time.
	 * 
	 * @param intent the value passed to startService(Intent); may be null.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) 
		{
			writeStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A missing or empty name fails before any loader is created, so storage still refers
			// to whatever an earlier intent left there.
			if ((filename == null) || "".equals(filename))
			{
				writeStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A maxAge of zero or less turns off the age check. The default 86400000 ms is 24 × 60
			// × 60 × 1000.
			Playlist result = load_playlist(filename, maxAge);
			// only announce what we have actually loaded IF it was not cancelled
			if ((!cancelled) && ((storage == null) || !storage.isCancelled()) && ((expander == null) || !expander.isCancelled()))
			{
				/**
				 * the value of {@code result} will be {@code null} if an error was encountered,
				 * the playlist was stale or no playlist file was found
				 */
				if (result == null) // playlist cannot be loaded
				{
					// EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING from
					// load_playlist, or still LOADING when the loader failed without throwing.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				}
				else // announce the playlist is loaded
				{
					if (result != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so receivers calling getCurrentPlaylist get this
						// playlist. Status stays FRESH as written by load_playlist.
						setCurrentPlaylist(result);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);

					}	
				}
			}
			// loading was cancelled
			else
			{
				// A cancelled load is reported through BROADCAST_ERROR, not PLAYLIST_NOT_LOADED,
				// and any loaded result is discarded.
				writeStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action)) 
		{
			writeStatus(PlaylistStatus.EXPANDING);
			// Local copy of the static, so a setCurrentPlaylist from another thread cannot swap
			// the playlist mid-expansion.
			Playlist current = currentPlaylist;
			if (current == null)
			{
				writeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			/**
			 * the filename could be 'null' by design! if saving is not required
			 * after expanding!
			 */ 
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final boolean save = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist result = null;
			// Set from onStartCommand, so a CANCEL that arrives before this point skips building
			// the expander.
			if (cancelled)
			{
				writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			}
			// the guard clause guarantees currentPlaylist will not be null
			else if (current != null)
			{
				final Resources r = getResources();
				if (r != null)
				{
					expander = new Playlist.PlaylistExpander(current.id, current.title);
					if (expander != null)
					{
						String[] files			= r.getStringArray(filesResId);
						String[] titles			= r.getStringArray(titlesResId);
						String[] descriptions	= r.getStringArray(descriptionsResId);
						String[] trackTypes		= r.getStringArray(trackTypesResId);
						expander.rootUrl = current.rootUrl;
						expander.description = current.description;
						expander.author = current.author;
						expander.category = current.category;
						expander.language = current.language;
						result = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Cancellation is checked before the result, so a cancelled expansion reports
			// CANCELLED_EXPANDING even if it produced a playlist.
			if (((expander != null) && (expander.isCancelled())))
			{
				//expanding was cancelled;
				writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
			}
			// the expansion has failed
			else if (result == null)
			{
				writeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, current.id);
			}
			else
			{
				// EXPANDED is written before any save; savePlaylist then moves the status on to
				// SAVING and SAVED or ERROR_SAVING.
				writeStatus(PlaylistStatus.EXPANDED);
				if (result != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(result);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
					sendBroadcast(broadcast);
				}
				if (save)
				{
					savePlaylist(result, filename);
				}
			}			
		}
		else if (ACTION_SAVE.equals(action)) 
		{
			// Written before validation; savePlaylist replaces it with ERROR_SAVING if there is no
			// playlist or filename.
			writeStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever is current now, whether it was loaded or expanded.
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand()
		}
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
	 * before storage is replaced. Only IOException is caught; other exceptions propagate.
	 */
	private void savePlaylist(Playlist saved, String filename)
	{
		if ((saved == null) || (filename == null) || ("".equals(filename)))
		{
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// next save the playlist
		writeStatus(PlaylistStatus.SAVING);
		// Replaces storage so cancel in onStartCommand targets this save's loader.
		storage =  new Playlist.PlaylistLoader(saved);
		if (storage == null) return;
		
		try 
		{
			storage.save(this, filename);
			// SAVED is written only after save returns without throwing.
			writeStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcast);
			 
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must check for each
	 * extra.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	/**
	 * loads the playlist from the given file unless it is older than maxAge
	 * @param filename the file to load from
	 * @param maxAge the maximum age in milliseconds; not checked if not positive
	 * @return the loaded playlist; <code>null</code> if it could not be loaded or is stale
	 */
	private Playlist load_playlist(String filename, long maxAge)
	{
		Playlist result = null;
		
		storage = new Playlist.PlaylistLoader();
		if (storage != null)
		{
			try 
			{
				// Taken before loading, so time spent reading the file does not add to the age.
				final long now = System.currentTimeMillis();
				storage.load(this, filename);
				// proceed only if loading was neither cancelled nor failed
				if (!storage.isCancelled() && !storage.isFailed())
				{
					// Age of the stored playlist. With maxAge 86400000, a timestamp 90000000 ms
					// before now is stale; a timestamp after now (negative age) is also stale.
					final long age = now - storage.timestamp;
					if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
					{
						writeStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only a fresh playlist is returned. A cancelled or failed load returns
						// null and leaves the status at LOADING.
						result = storage.getPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
					}
				}
			} 
			catch (FileNotFoundException e) 
			{
				// Must come before the IOException catch, since FileNotFoundException is a
				// subclass; it lets receivers tell a missing file apart.
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * IntentService runs onHandleIntent one intent at a time, so CANCEL is handled here on the
	 * main thread to reach the work in progress. The intent is still queued by super, and does
	 * nothing there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{	// cancelled 
				cancelled = true;
				if (storage != null)
				{
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		 
		return super.onStartCommand(intent, flags, startId);
    }
}
