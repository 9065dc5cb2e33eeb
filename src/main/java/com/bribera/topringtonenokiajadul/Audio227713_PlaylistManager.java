/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports outcomes as broadcasts, and records each status change in private shared preferences. A
 * load reads a named file through Playlist.PlaylistLoader, rejects it when older than a maximum
 * age, and on success stores it in the static currentPlaylist. An expand merges four string-array
 * resources into currentPlaylist through Playlist.PlaylistExpander and can save the result. A save
 * writes currentPlaylist to a file, so expand and save need an earlier successful load or
 * setCurrentPlaylist. A CANCEL intent is handled in onStartCommand before queueing, so it can
 * reach work already running on the worker thread.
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
 * An IntentService subclass for loading, expanding and saving the playlist
 * on a separate handler thread.
 */
public class Audio227713_PlaylistManager extends IntentService {
    /**
     * Actions dispatched by onHandleIntent; CANCEL is also intercepted on the main thread in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.sampleapps.topringtonenokiajadul.Audio227713.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.sampleapps.topringtonenokiajadul.Audio227713.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.sampleapps.topringtonenokiajadul.Audio227713.PlaylistManager.action.SAVE";
        /**
         * Resource ids of the four string arrays merged by an expand; each defaults to 0 when the
         * extra is missing.
         */
        private static final String EXTRA_FILES_RES_ID = "com.sampleapps.topringtonenokiajadul.PlaylistManager.extra.FILES_RES_ID";
        private static final String EXTRA_TITLES_RES_ID = "com.sampleapps.topringtonenokiajadul.PlaylistManager.extra.TITLES_RES_ID";
        private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampleapps.topringtonenokiajadul.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampleapps.topringtonenokiajadul.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String ACTION_CANCEL = "com.sampleapps.topringtonenokiajadul.Audio227713.PlaylistManager.action.CANCEL";

    /**
     * Filename read by load, by save and by expand-then-save, and echoed back in the result
     * broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.sampleapps.topringtonenokiajadul.PlaylistManager.extra.FILENAME";
        /**
         * Maximum playlist age for a load, defaulting to one day; zero or a negative value turns
         * the age check off.
         */
        private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampleapps.topringtonenokiajadul.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries the status enum name on NOT_LOADED and ERROR broadcasts so receivers can tell
     * failures apart.
     */
    private static final String EXTRA_STATUS = "com.sampleapps.topringtonenokiajadul.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampleapps.topringtonenokiajadul.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.sampleapps.topringtonenokiajadul.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preferences file whose "STATUS" key holds the enum name written by setStatus and read by
     * getStatus.
     */
    private static final String SHARED_PREFS = "com.sampleapps.topringtonenokiajadul.Audio227713.PlaylistManager";

    /**
     * Broadcast actions sent with CATEGORY_DEFAULT to report the outcome of each request.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.sampleapps.topringtonenokiajadul.Audio227713.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.sampleapps.topringtonenokiajadul.Audio227713.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        private static final String ACTION_PLAYLIST_NOT_LOADED = "com.sampleapps.topringtonenokiajadul.Audio227713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.sampleapps.topringtonenokiajadul.Audio227713.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.sampleapps.topringtonenokiajadul.Audio227713.PlaylistManager.broadcast.ERROR";

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and not reset anywhere in this class, so every later load or expand handled by
     * this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load and each save, and held in a field so CANCEL and onDestroy can reach
     * the loader or expander in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so the playlist outlives a single service instance; set by a successful load or
     * expand and read as the input of expand and save.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    public Audio227713_PlaylistManager() {
        // Names the worker thread on which onHandleIntent runs.
        super("Audio227713_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only CANCEL can bypass queuing
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread, so the flag is seen by onHandleIntent even while it is busy
            // with an earlier request.
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Requests shutdown, which leads to onDestroy cancelling anything still pending or
            // running.
            stopSelf();
        }

        // The CANCEL intent is still queued and reaches the empty CANCEL branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, so a save that uses it is not flagged
        // as cancelled during shutdown.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This is a long-running operation
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist saved more than one day ago counts as stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                // A null or empty filename ends the request at once with ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return; // =================================================================================================================>
                }

                // Checked after loadPlaylist returns, so a cancel from any source wins over a
                // playlist that did load.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { // cancelled by the service, the loader or the expander
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent intentPlaylistLoaded = new Intent();
                        intentPlaylistLoaded.setAction(ACTION_PLAYLIST_LOADED);
                        intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers can read it through
                        // getCurrentPlaylist; the status stays FRESH as set by loadPlaylist.
                        currentPlaylist = playlist;
                        intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(intentPlaylistLoaded);
                    }
                }
                else {
                    // Reached when the file was stale, missing or unreadable; the status is STALE,
                    // NOT_FOUND or ERROR_LOADING, or still LOADING when the loader reported
                    // failure without throwing.
                    Intent intentPlaylistNotLoaded = new Intent();
                    intentPlaylistNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);

                    sendBroadcast(intentPlaylistNotLoaded);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // A local snapshot, so a concurrent setCurrentPlaylist cannot change the input
                // partway through expanding.
                Playlist playlistToBeExpanded = currentPlaylist;
                String playlistId = null;

                if (playlistToBeExpanded != null) {
                    playlistId = playlistToBeExpanded.id;

                    // All four ids must name string arrays, because getStringArray throws
                    // Resources.NotFoundException for an invalid id such as the default 0.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the flag is set, and savePlaylist then
                    // rejects it, ending with ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel that arrived while queued
                    // costs no work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToBeExpanded.id);
                        return;
                    }
                    else if (playlistToBeExpanded != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Kept in the field rather than a local so a CANCEL arriving during
                            // expand can reach it.
                            expander = new Playlist.PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.title);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] types = resources.getStringArray(trackTypesResourceId);

                                // copy tracks from playlist being expanded, which might already contain some tracks
                                expander.rootUrl = playlistToBeExpanded.rootUrl;
                                // These assignments share the current playlist's arrays rather
                                // than copying them, so the expanded playlist builds on tracks
                                // that are already present.
                                expander.trackFiles = playlistToBeExpanded.trackFiles;
                                expander.trackDescriptions = playlistToBeExpanded.trackDescriptions;
                                expander.trackTitles = playlistToBeExpanded.trackTitles;
                                expander.trackTypes = playlistToBeExpanded.trackTypes;

                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Cancellation takes precedence even when build produced a playlist, which is
                    // then discarded.
                    if (expander != null && expander.isCancelled()) { // the expander has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent intentPlaylistExpanded = new Intent();
                            intentPlaylistExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
                            intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the previous one for later expand and
                            // save requests.
                            currentPlaylist = playlist;
                            intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            sendBroadcast(intentPlaylistExpanded);
                        }

                        // Saving happens after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist, playlistId is still null, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null currentPlaylist makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is already handled in onStartCommand.
            }
        }
    }

    /**
     * commit writes synchronously on the worker thread, so a later getStatus from another
     * component sees the new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; valueOf accepts only enum names such as those
     * written by setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String strValue = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            value = PlaylistStatus.valueOf(strValue);
        }
        return value;
    }

    /**
     * Returns the playlist only when it loaded without cancel or failure and is fresh; every other
     * outcome returns null with a status explaining why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the load, so age is measured from the start of the request.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // a cancelled or failed load yields no playlist
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // calculate "age" of playlist (how long ago it was retrieved)
                    long age = now - loader.timestamp;
                    // Example with the default maxAge of 86,400,000 ms: a timestamp 90,000,000 ms
                    // before now gives age > maxAge, so the playlist is STALE. A timestamp in the
                    // future gives a negative age and is also STALE, unless maxAge <= 0.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        // playlist is stale (older than maxAge)
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; a missing file is reported
                // as NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a new loader, replacing the loader field, and reports SAVED or
     * ERROR_SAVING with a broadcast either way.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                success = true;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Failure covers a null playlist, a null or empty filename, and an IOException from save.
        if (success) {
            setStatus(PlaylistStatus.SAVED);

            Intent intentPlaylistSaved = new Intent();
            intentPlaylistSaved.setAction(ACTION_PLAYLIST_SAVED);
            intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
            intentPlaylistSaved.putExtra(EXTRA_FILENAME, filename);

            sendBroadcast(intentPlaylistSaved);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * These read the persisted status, so the result can come from a service instance that has
     * already stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status name is always attached; filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentError = new Intent();
        intentError.setAction(ACTION_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        intentError.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intentError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intentError);
    }
}
