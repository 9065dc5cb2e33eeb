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
 * Loads, expands and saves playlists, and broadcasts the outcome of each task.
 * <br/><br/>
 * 
 * The current status is stored in shared preferences so that it can be queried
 * with {@link #getStatus(ContextWrapper)} and the related helpers.
 */
public class Audio227693_PlaylistManager extends IntentService
{
	/**
	 * The action used when loading a playlist. This is associated with
	 * an intent that an activity or service sends to this intent service
	 * for processing. 
	 */
	public static final String ACTION_LOAD_PLAYLIST = "com.bribera.topringtonenokiajadul.Audio227693.PlaylistManager.action.LOAD";
	
	/**
	 * The action used when saving a playlist. This is associated with
	 * an intent that an activity or service sends to this intent service
	 * for processing. 
	 */
	public static final String ACTION_SAVE_PLAYLIST = "com.bribera.topringtonenokiajadul.Audio227693.PlaylistManager.action.SAVE";
	
	/**
	 * The action used when expanding a playlist. This is associated with
	 * an intent that an activity or service sends to this intent service
	 * for processing.
	 */
	public static final String ACTION_EXPAND_PLAYLIST = "com.bribera.topringtonenokiajadul.Audio227693.PlaylistManager.action.EXPAND";
	
	/**
	 * The action used when cancelling a task. This is associated with
	 * an intent that an activity or service sends to this intent service
	 * for processing.
	 */
	public static final String ACTION_CANCEL = "com.bribera.topringtonenokiajadul.Audio227693.PlaylistManager.action.CANCEL";
	
	/**
	 * The extra that represents the maximum acceptable data age. This is one of
	 * the extras associated with an intent that an activity or service sends to 
	 * this intent service for processing. If the playlist's data age is
	 * greater than this, the manager reports a status of STALE.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.MAX_AGE_MILLISECS";	// long
	
	/**
	 * The extra that represents the filename the playlist is loaded from or saved to.
	 * This is one of the extras associated with an intent that an activity or service
	 * sends to this intent service for processing, and of the broadcasts it sends.
	 */
	public static final String EXTRA_FILENAME = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILENAME";	// String
	
	/**
	 * The extra that represents the ID or identifier of the playlist being expanded. This is one of
	 * the extras associated with the broadcasts this intent service sends.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.PLAYLIST_ID";	// String

	/**
	 * The extra that represents the status of the manager. This is one of the
	 * extras associated with an intent.
	 */
	public static final String EXTRA_STATUS = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.STATUS";	// String
	
	/**
	 * The extra that stores the resource ID of the array of track files
	 * for the track titles, descriptions, and track types contained in other resource IDs.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILES_RES_ID";	// int
	
	/**
	 * The extra that represents the resource ID of the array of the track-title strings.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.TITLES_RES_ID";	// int
	
	/**
	 * The extra that represents the resource ID of the array of track-description strings.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	// int
	
	/**
	 * The extra that represents the resource ID of the array of track-type strings.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.TRACK_TYPES_RES_ID";	// int
	
	/**
	 * The extra to set to true if a playlist should be saved after expanding it.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bribera.topringtonenokiajadul.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The action that is broadcasted when the playlist manager finishes expanding
	 * a playlist. The extra associated with such broadcasts is 
	 * {@link #EXTRA_PLAYLIST_ID}. 
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = "com.bribera.topringtonenokiajadul.Audio227693.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * The action that is broadcasted when the playlist manager encounters an error.
	 * The extras associated with such broadcasts are {@link #EXTRA_STATUS} and, when
	 * known, {@link #EXTRA_PLAYLIST_ID} and {@link #EXTRA_FILENAME}.
	 */
	public static final String ACTION_ERROR = "com.bribera.topringtonenokiajadul.Audio227693.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The action that is broadcasted when the playlist manager loads a playlist.
	 * Clients of this manager can learn which playlist got loaded by looking
	 * for the extra inside such broadcasts, which is {@link #EXTRA_FILENAME}. The 
	 * {@link #getCurrentPlaylist() current playlist} is the playlist
	 * which was loaded.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.bribera.topringtonenokiajadul.Audio227693.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * The action that is broadcasted when the playlist manager fails to load a playlist.
	 * Clients of this manager can learn which playlist was attempted to be loaded by looking
	 * for extras inside such broadcasts, which are {@link #EXTRA_STATUS} and 
	 * {@link #EXTRA_FILENAME}.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.bribera.topringtonenokiajadul.Audio227693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * The action that is broadcasted when the playlist manager saves a playlist.
	 * Clients of this manager can learn which playlist got saved by looking for
	 * the extra inside such broadcasts, which is {@link #EXTRA_FILENAME}.
	 */
	public static final String ACTION_PLAYLIST_SAVED = "com.bribera.topringtonenokiajadul.Audio227693.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Status is kept in this private preferences file so the static helpers can read it from any
	 * context, not only from the running service instance.
	 */
	private static final String PREFS_NAME = "com.bribera.topringtonenokiajadul.Audio227693.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * In-memory copy of the last status set, which is the value the broadcasts carry. Fields are
	 * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL command on the main thread and checked by the worker thread before and after
	 * a task's main step.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the loaded or expanded playlist outlives this service instance, which stops once
	 * its queue is empty. Expand and save both start from whatever this holds.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates a new instance.
	 */
	public Audio227693_PlaylistManager()
	{
		// The name given here is used for the worker thread that runs onHandleIntent.
		super("Audio227693_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the stored data is fresh, and null otherwise. A stale, missing
	 * or unreadable file sets STALE, NOT_FOUND or ERROR_LOADING. A cancelled or failed store
	 * returns early and leaves the status unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		
		// Each load replaces the store field, so onDestroy and a CANCEL command act on the task
		// now running.
		store = new Playlist.PlaylistLoader();
		
		if (store != null)
		{
			try
			{
				// Taken before the load, so the time the load itself takes doesn't count toward
				// the data age.
				final long now = System.currentTimeMillis();
				
				// Load persisted playlist from data store first.
				store.load(this, filename);
				if (store.isCancelled() || store.isFailed())
					return null;
				
				// Check for data freshness.
				final long dataAge = now - store.timestamp;
				// A max age of zero or less turns the check off. A negative age means the stored
				// timestamp is in the future, and that counts as stale. With the default
				// 86,400,000 ms, data saved 25 hours ago has an age of 90,000,000 ms and is STALE.
				if (maxAgeMillis > 0 && (dataAge < 0 || dataAge > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					// Stale data is never read, so the caller gets null and broadcasts
					// PLAYLIST_NOT_LOADED with STALE.
					playlist = store.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (final FileNotFoundException e)
			{
				// This catch must come before the IOException one, since FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it still reports the last task after the service has stopped.
	 * Returns UNKNOWN if nothing was ever stored.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			// The stored string must match a PlaylistStatus constant name. Otherwise valueOf
			// throws IllegalArgumentException, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Broadcasts PLAYLIST_SAVED on success. A null playlist, a null or empty filename, or an
	 * IOException ends in ERROR_SAVING and an ACTION_ERROR broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store == null)
				return;
			
			try
			{
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast playlist-saved event.
				final Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// Returning here skips the shared error path below, which both bad arguments and a
				// failed save reach.
				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// Error handling.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first and then persisted with commit, which writes before returning. A
	 * getStatus call right after therefore sees the new value.
	 */
	private void setStatus(final PlaylistStatus st)
	{
		status = st;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, st.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistID)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status field, so callers must set the error status before calling
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

		sendBroadcast(intent);
	}
	
	static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Stop a running store task unless it is saving.
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending()))
		{
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 is 86,400,000, which fits in an int. A longer default
				// written as an int product could overflow before it is widened to long.
				final long maxDataAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);	
					// Default to 24 hours (a day) for data age tolerance.
				
				if (filename != null && !"".equals(filename))
				{
					final Playlist loadedPlaylist = loadPlaylist(filename, maxDataAgeMillis);
					// Checked again after the load because a CANCEL can arrive on the main thread
					// while loadPlaylist runs. A cancelled load reports CANCELLED_LOADING instead
					// of its result.
					if (!cancelled && (store == null || !store.isCancelled()) &&
						(expander == null || !expander.isCancelled()))
					{
						if (loadedPlaylist != null)
						{	
							if (loadedPlaylist != null)
							{
								// Broadcast the completed playlist.
								final Intent successIntent = new Intent();
								successIntent.setAction(ACTION_PLAYLIST_LOADED);
								successIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast, so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = loadedPlaylist;
								successIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(successIntent);
							}
						}
						else
						{	// Broadcast the not-loaded playlist event.
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the store reported failure.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notLoadedIntent);
						}
					}
					else
					{	// Loading was cancelled: don't broadcast the loaded playlist.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{	// Error handling.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{	
				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the static field, so the whole expand works on one playlist even if
				// setCurrentPlaylist replaces it meanwhile.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null)
				{
					final String currentPlaylistID = originalPlaylist.id;
					
					boolean saveAfterExpanding = false;
					Playlist expandedPlaylist = null;
					
					// A missing extra gives 0. getStringArray throws Resources.NotFoundException
					// for an ID it cannot resolve.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving after the expand, whatever the extra
					// says.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else
					{
					    // Expand the specified ringtone resources.
						final Resources resources = getResources();
						if (resources != null)
						{
							// The expander copies the original's ID, name and metadata. Only the
							// tracks come from the resource arrays.
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title); 
							if (expander != null)
							{
								// Set expander parameters.
								expander.rootUrl = originalPlaylist.rootUrl;
								expander.author = originalPlaylist.author;
								expander.version = originalPlaylist.version;
								expander.description = originalPlaylist.description;
								expander.created = originalPlaylist.created;
								
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);
								
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancelled expander wins over any result, so a cancelled expand never
					// replaces the current playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistID);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Broadcast playlist-expanded event.
						if (expandedPlaylist != null)
						{
							// Broadcast the completed playlist.
							final Intent successIntent = new Intent();
							successIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							successIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(successIntent);
						}
						
						// Save after expanding?
						if (saveAfterExpanding)
						{
							// The save runs after the expanded broadcast, so the status goes
							// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{	// Error handling.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistID);
					}
				}
				else
				{	// No playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a null or empty filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	/**
	 * CANCEL is handled here on the main thread because the worker runs queued intents one at a
	 * time. A queued CANCEL would only run after the task it is meant to stop. The intent is still
	 * passed to super, and onHandleIntent has no branch for it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Check if the user wants to cancel any pending expand or load commands.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Cancel any pending expand or load tasks.
			cancelled = true;
			if (store != null)
			{
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels a running store or expander
			// task again.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


}
