/*
 * Runs playlist work on a background worker thread: it loads a playlist from a file, expands the
 * loaded playlist with per-track data from string-array resources, and saves it, reporting each
 * outcome by broadcast Intents whose extras carry the filename, playlist id or status name. The
 * current playlist is kept in a static field that other classes read through getLoadedPlaylist().
 * Each step records a PlaylistStatus both in a volatile field and in a private SharedPreferences
 * file, so the static getStatus(), isLoading(), isExpanding() and isSaving() can answer without a
 * service instance. An EXPAND request needs a playlist already placed by an earlier LOAD or
 * EXPAND. CANCEL is acted on at once in onStartCommand() on the main thread, which sets flags and
 * loader or expander state that the worker checks after loading or expanding.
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

// Service responsible for loading, expanding and saving Audio227688 playlists.
// All work is done in the IntentService worker thread, to prevent blocking the UI thread,
// and all requests are delivered through Intents and their Extras.
public class Audio227688_PlaylistManager extends IntentService
{
    // Playlist loaded by onHandleIntent() and made available to other classes.
    private static Playlist loadedPlaylist;

    /**
     * The loader used by the latest load or save, replaced on each one; volatile because
     * onStartCommand() and onDestroy() set its state from the main thread while the worker uses
     * it.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * The expander created by the latest EXPAND, kept in a field so that a CANCEL on the main
     * thread can reach it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, in onStartCommand(); after that, LOAD and EXPAND handled by this
     * instance report a cancellation.
     */
    private volatile boolean cancelled;                 // to signal loading cancellation

    // Keeps track of current status of this service, i.e. what it's doing now.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    // Names the worker thread.  We use Extras to pass values.
    public Audio227688_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super( "Audio227688_PlaylistManager" );
    }

    // Returns the presumed currently loaded playlist.
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    // returns the current playlist's status
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // Stays UNKNOWN when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences
            = context.getSharedPreferences(
                    "com.example.topringtonenokiajadul.Audio227688.PlaylistManager", MODE_PRIVATE );

        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                // The stored string is always written by setStatus() as an enum name(), so
                // valueOf() turns it back into the same constant.
                status = PlaylistStatus.valueOf(
                        sharedPreferences.getString( "STATUS",
                                PlaylistStatus.UNKNOWN.name() ) );
                // returns PlaylistStatus.UNKNOWN if "STATUS" not found
            }
        }

        return status;
    } // getStatus()

    /**
     * Returns null unless the load finishes without being cancelled or failing and the file is
     * fresh enough. For example, with a maximum age of 86,400,000 ms (one day) and a timestamp
     * 90,000,000 ms old, the age exceeds the limit, so the status becomes STALE and null is
     * returned. A timestamp in the future (negative age) also counts as stale, and a maximum age
     * of zero or less turns the age check off. If the loader reports a cancel or failure without
     * an exception, no status is set here, and the earlier LOADING remains.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeInMillisecs)
    {
        Playlist playlist = null;

        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before load() so that time spent reading does not count toward
                // the playlist's age.
                final long nowInMillisecs = System.currentTimeMillis();

                storage.load(this, filename);

                if (!storage.isCancelled() && !storage.isFailed()) {
                    final long playlistAgeInMillisecs = (nowInMillisecs - storage.timestamp);
                    if (maxPlaylistAgeInMillisecs > 0
                        && (playlistAgeInMillisecs < 0 || playlistAgeInMillisecs > maxPlaylistAgeInMillisecs))
                    {
                        setStatus( PlaylistStatus.STALE );
                    }
                    else  {
                        // Only a fresh playlist is handed back; a stale one is read but discarded.
                        playlist = storage.getPlaylist(this);
                        setStatus( PlaylistStatus.FRESH );
                    }
                }
            }
            catch (final FileNotFoundException e) { setStatus( PlaylistStatus.NOT_FOUND ); }
            catch (final IOException e)
            {
                // Any other read error becomes ERROR_LOADING; a missing file is reported
                // separately as NOT_FOUND.
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return playlist;
    } // loadPlaylist()

    // set the currently loaded playlist in this instance so that it
    // is available to other classes
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    } // setLoadedPlaylist()

    /**
     * On success, sets SAVED and broadcasts PLAYLIST_SAVED with the filename, and the early return
     * skips the error tail. A null playlist, a null or empty filename, or an IOException all end
     * in ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus( PlaylistStatus.SAVING );

            // The new loader replaces storage, so a CANCEL that arrives during the save targets
            // this save. onDestroy() does not cancel it while the status is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED );

                Intent intent = new Intent();
                intent.setAction( "com.example.topringtonenokiajadul.Audio227688.PlaylistManager.broadcast.PLAYLIST_SAVED" );
                intent.addCategory( Intent.CATEGORY_DEFAULT );
                intent.putExtra( "com.example.topringtonenokiajadul.PlaylistManager.extra.FILENAME", filename );
                sendBroadcast( intent );

                return;
            }
            catch (final IOException e) { e.printStackTrace(); }
        }

        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    } // savePlaylist()

    // record the playlist's loading status both internally and to SharedPreferences
    // so that it remains current across instances
    private void setStatus(PlaylistStatus newStatus)
    {
        // The status is written before each broadcast in this class, so a receiver that calls
        // getStatus() sees the outcome it was told about.
        status = newStatus;

        final SharedPreferences sharedPreferences
            = this.getSharedPreferences(
                    "com.example.topringtonenokiajadul.Audio227688.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString( "STATUS", status.name() );
                // commit() writes synchronously, which is acceptable because this runs on the
                // worker thread and guarantees the value is stored before the broadcast goes out.
                editor.commit();
            }
        }
    } // setStatus()

    /**
     * Carries the current status name so receivers can tell which step failed or was cancelled.
     * The filename and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction( "com.example.topringtonenokiajadul.Audio227688.PlaylistManager.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.example.topringtonenokiajadul.PlaylistManager.extra.STATUS", status.name() );
        if (filename != null)
            intent.putExtra( "com.example.topringtonenokiajadul.PlaylistManager.extra.FILENAME", filename );
        if (playlistId != null)
            intent.putExtra( "com.example.topringtonenokiajadul.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        sendBroadcast( intent );
    } // broadcastError()

    // returns true if currently expanding the playlist
    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus( context ) == PlaylistStatus.EXPANDING);
    } // isExpanding()

    // returns true if currently loading the playlist
    static boolean isLoading(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus( context );
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    // returns true if currently saving the playlist
    static boolean isSaving(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus( context );
        // True while SAVING and also while EXPANDING.
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    } // isSaving()

    @Override  // from Service
    public void onCreate()
    {
        super.onCreate();
    }

    @Override  // from Service
    public void onDestroy()
    {
        // A save in progress is left to finish; otherwise a running or pending loader is stopped
        // by setting its state directly.
        if (status != PlaylistStatus.SAVING) {  // don't cancel while saving
            if (storage != null && (storage.isRunning() || storage.isPending()) )
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // A running or pending expansion is always cancelled.
        if (expander != null && (expander.isRunning() || expander.isPending()) )
            expander.cancel();

        super.onDestroy();
    }

    @Override  // from IntentService
    protected void onHandleIntent(Intent intent)
    {
        // Called on the worker thread for one queued Intent at a time, in arrival order; an
        // unknown action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.topringtonenokiajadul.Audio227688.PlaylistManager.action.LOAD".equals( action )) {
                // LOADING is stored first, so other components see it for the whole load.
                setStatus( PlaylistStatus.LOADING );

                final String playlistFilename
                    = intent.getStringExtra( "com.example.topringtonenokiajadul.PlaylistManager.extra.FILENAME" );

                // The default maximum age is one day.
                final long maxPlaylistAgeInMillisecs
                    = intent.getLongExtra( "com.example.topringtonenokiajadul.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS );

                // A null or empty filename fails at once with ERROR_LOADING, without touching
                // storage.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( playlistFilename, null );
                }
                else {
                    final Playlist playlist = loadPlaylist( playlistFilename, maxPlaylistAgeInMillisecs );
                    // The cancel check comes before the result check, so a cancel during the load
                    // reports CANCELLED_LOADING even if a playlist was returned.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( playlistFilename, null );
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( "com.example.topringtonenokiajadul.Audio227688.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // The static playlist is set before the broadcast so receivers can
                            // call getLoadedPlaylist() at once.
                            Audio227688_PlaylistManager.setLoadedPlaylist( playlist );
                            broadcastIntent.putExtra( "com.example.topringtonenokiajadul.PlaylistManager.extra.FILENAME", playlistFilename );
                            sendBroadcast( broadcastIntent );
                        }
                    }
                    else {
                        // The status extra tells the cause: STALE, NOT_FOUND or ERROR_LOADING, or
                        // still LOADING when the loader failed or was cancelled without an
                        // exception.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( "com.example.topringtonenokiajadul.Audio227688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        broadcastIntent.putExtra( "com.example.topringtonenokiajadul.PlaylistManager.extra.STATUS", status.name() );
                        broadcastIntent.putExtra( "com.example.topringtonenokiajadul.PlaylistManager.extra.FILENAME", playlistFilename );
                        sendBroadcast( broadcastIntent );
                    }
                }
            }
            else if ("com.example.topringtonenokiajadul.Audio227688.PlaylistManager.action.EXPAND".equals( action )) {
                setStatus( PlaylistStatus.EXPANDING );

                // Reads the shared static playlist, so a successful LOAD or earlier EXPAND must
                // come first; otherwise the request ends in ERROR_EXPANDING.
                final Playlist playlist = loadedPlaylist;
                final String playlistId;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each resource id names a string array that supplies one per-track column;
                    // the four arrays are passed to expand() in this order.
                    int filesResId = intent.getIntExtra( "com.example.topringtonenokiajadul.PlaylistManager.extra.FILES_RES_ID", 0 );
                    int titlesResId = intent.getIntExtra( "com.example.topringtonenokiajadul.PlaylistManager.extra.TITLES_RES_ID", 0 );
                    int descriptionsResId = intent.getIntExtra( "com.example.topringtonenokiajadul.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                    int trackTypesResId = intent.getIntExtra( "com.example.topringtonenokiajadul.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );

                    final String playlistFilename = intent.getStringExtra( "com.example.topringtonenokiajadul.PlaylistManager.extra.FILENAME" );
                    // An empty filename turns saving off. A null filename still reads the flag,
                    // and savePlaylist() then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding
                        = "".equals( playlistFilename )
                            ? false
                            :
                            intent.getBooleanExtra( "com.example.topringtonenokiajadul.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

                    String[] assetFiles, titles, descriptions, trackTypes;
                    Playlist expandedPlaylist = null;

                    // A CANCEL already received stops the expansion before any resources are read.
                    if (cancelled) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlist.id );
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Assigned to the field before expansion so that onStartCommand() or
                            // onDestroy() can cancel it midway.
                            expander = new Playlist.PlaylistExpander( playlist.id, playlist.title);
                            if (expander != null) {
                                assetFiles = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);

                                // Playlist-level fields are copied from the current playlist, so
                                // the expanded playlist keeps them while its tracks come from the
                                // arrays.
                                expander.rootUrl = playlist.rootUrl;
                                expander.description = playlist.description;
                                expander.source = playlist.source;
                                expander.category = playlist.category;
                                expander.version = playlist.version;

                                expandedPlaylist = expander.expand( assetFiles, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }

                    // The expander's cancel flag is checked first, so an expansion cancelled
                    // midway reports CANCELLED_EXPANDING even if it produced a playlist.
                    if (expander != null && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    else if (expandedPlaylist != null) {
                        setStatus( PlaylistStatus.EXPANDED );

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( "com.example.topringtonenokiajadul.Audio227688.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // The expanded playlist replaces the shared one before the broadcast,
                            // so later SAVE or EXPAND requests use it.
                            Audio227688_PlaylistManager.setLoadedPlaylist( expandedPlaylist );
                            broadcastIntent.putExtra( "com.example.topringtonenokiajadul.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
                            sendBroadcast( broadcastIntent );
                        }

                        // The save runs after PLAYLIST_EXPANDED has been sent, so receivers get
                        // that broadcast before PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist( expandedPlaylist, playlistFilename );
                        }
                    }
                    else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                }
                else {
                    // There is no playlist to expand, so the error broadcast has neither a
                    // filename nor an id.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            } // expand mode
            else if ("com.example.topringtonenokiajadul.Audio227688.PlaylistManager.action.SAVE".equals( action )) {
                // SAVING is stored here and again inside savePlaylist(); a missing playlist or
                // filename then ends in ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );

                final String playlistFilename = intent.getStringExtra( "com.example.topringtonenokiajadul.PlaylistManager.extra.FILENAME" );

                savePlaylist( loadedPlaylist, playlistFilename );
            }
            else if ("com.example.topringtonenokiajadul.Audio227688.PlaylistManager.action.CANCEL".equals( action )) {
                // cancelling is handled in onStartCommand()
            }
        }
    } // onHandleIntent()

    /**
     * Runs on the main thread for each start request before it is queued, so CANCEL takes effect
     * on work already in progress instead of waiting behind it.
     */
    @Override // from Service
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.example.topringtonenokiajadul.Audio227688.PlaylistManager.action.CANCEL".equals( action )) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy() cancelling any loader or
                // expander still running or pending.
                stopSelf();
            }

        }
        // The superclass queues the Intent for onHandleIntent(); a CANCEL is queued as well and
        // does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

} // class Audio227688_PlaylistManager
