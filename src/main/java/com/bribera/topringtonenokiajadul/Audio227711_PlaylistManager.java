/*
 * Runs playlist load, expand and save jobs as an IntentService, taking each request from an Intent
 * action and reporting results with broadcast Intents. onHandleIntent sends LOAD, EXPAND and SAVE
 * to loadPlaylist, expand and savePlaylist on the worker thread. onStartCommand acts on CANCEL at
 * once on the main thread, flagging the service and cancelling the running loader or expander. The
 * static currentPlaylist carries data between jobs: a load or expand stores its result there and a
 * later expand or save reads it, so a LOAD or setPlaylist must come before EXPAND or SAVE. Every
 * stage goes through setStatus into shared preferences, so the static status queries can read it
 * from any context.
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

public class Audio227711_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and the static accessors, and kept for as long as the process lives
     * even after the service is destroyed, so a playlist loaded by one run can be expanded or
     * saved by a later one.
     */
    private static Playlist currentPlaylist;

    /**
     * Held in a field rather than a local so onStartCommand and onDestroy on the main thread can
     * mark a running load cancelled; savePlaylist reuses it for the saving loader.
     */
    private volatile Playlist.PlaylistLoader fileManager;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last setStatus value; the ERROR and PLAYLIST_NOT_LOADED broadcasts
     * report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so once set, every later LOAD or
     * EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio227711_PlaylistManager() {
        super("Audio227711_PlaylistManager");
    }

    /**
     * Reads the persisted value rather than the field, so callers outside a running service get
     * the last stage any instance recorded; with nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper
                .getSharedPreferences(
                        "com.bribera.topringtonenokiajadul.Audio227711.PlaylistManager",
                        Context.MODE_PRIVATE
                );

        if ((sharedPreferences != null)
                && sharedPreferences.contains("STATUS")
        ) {
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }

        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving because an EXPAND request with the save extra goes on to call
     * savePlaylist.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // While saving, fileManager is the loader built by savePlaylist, so it is not marked
        // cancelled; only a loader still loading is.
        if (status != PlaylistStatus.SAVING) {
            if (
                    (fileManager != null)
                            && (
                            fileManager.isRunning()
                                    || fileManager.isPending()
                    )
            ) {
                fileManager.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (
                (expander != null)
                        && (
                        expander.isRunning()
                                || expander.isPending()
                )
        ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread one intent at a time, so a LOAD, EXPAND and SAVE
        // queued in that order see each other's results through currentPlaylist.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.bribera.topringtonenokiajadul.Audio227711.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(
                                "com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILENAME"
                        );

                // The default maximum age is one day (86,400,000 ms); a value of zero or less
                // turns off the staleness check in loadPlaylist.
                final long maxAgeInMilliSecs = intent.getLongExtra(
                        "com.bribera.topringtonenokiajadul.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS
                );

                // A null or empty filename never reaches the loader and is reported as
                // ERROR_LOADING; when it is null the error broadcast has no FILENAME extra.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);

                    // Cancellation wins over the result: a CANCEL seen during the load, or a
                    // cancelled loader or expander, turns even a loaded playlist into
                    // CANCELLED_LOADING.
                    if (!cancelled
                            && ((fileManager == null) || !fileManager.isCancelled())
                            && ((expander == null) || !expander.isCancelled())
                    ) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(
                                    "com.bribera.topringtonenokiajadul.Audio227711.PlaylistManager.broadcast.PLAYLIST_LOADED"
                            );
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT
                            );
                            // Stored before the broadcast so a receiver calling getPlaylist sees
                            // the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    "com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILENAME",
                                    filename
                            );
                            sendBroadcast(broadcastIntent);
                        } else {
                            // A null result without cancellation carries the status loadPlaylist
                            // left: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
                            // loader reported failure without throwing.
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(
                                    "com.bribera.topringtonenokiajadul.Audio227711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                            );
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT
                            );
                            broadcastIntent.putExtra(
                                    "com.bribera.topringtonenokiajadul.PlaylistManager.extra.STATUS",
                                    status.name()
                            );
                            broadcastIntent.putExtra(
                                    "com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILENAME",
                                    filename
                            );
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.bribera.topringtonenokiajadul.Audio227711.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so the expansion and the ids in its broadcasts all use one
                // playlist, even if setPlaylist replaces the static field meanwhile.
                final Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand != null) {
                    final String id = playlistToExpand.id;

                    final int filesId =
                            intent.getIntExtra(
                                    "com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILES_RES_ID",
                                    0
                            );
                    final int titlesId =
                            intent.getIntExtra(
                                    "com.bribera.topringtonenokiajadul.PlaylistManager.extra.TITLES_RES_ID",
                                    0
                            );
                    final int descriptionsId =
                            intent.getIntExtra(
                                    "com.bribera.topringtonenokiajadul.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0
                            );
                    final int trackTypesId =
                            intent.getIntExtra(
                                    "com.bribera.topringtonenokiajadul.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0
                            );
                    final String filename =
                            intent.getStringExtra(
                                    "com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILENAME"
                            );
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING after the expansion has already been broadcast.
                    final boolean save = (
                            !"".equals(filename)
                                    && intent.getBooleanExtra(
                                    "com.bribera.topringtonenokiajadul.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false
                            )
                    );

                    Playlist playlist = null;

                    // A CANCEL already seen skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        playlist = expand(playlistToExpand, filesId, titlesId, descriptionsId, trackTypesId);
                    }

                    // After the expansion only the expander's own cancelled state is checked, and
                    // it outranks a non-null result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            currentPlaylist = playlist;

                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(
                                    "com.bribera.topringtonenokiajadul.Audio227711.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            );
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT
                            );
                            broadcastIntent.putExtra(
                                    "com.bribera.topringtonenokiajadul.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id
                            );
                            sendBroadcast(broadcastIntent);
                        }

                        // Saving follows the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an ERROR.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.bribera.topringtonenokiajadul.Audio227711.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the last load, expand or setPlaylist left; with none,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlistToSave = currentPlaylist;
                final String filename =
                        intent.getStringExtra(
                                "com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILENAME"
                        );

                savePlaylist(playlistToSave, filename);
            } else if ("com.bribera.topringtonenokiajadul.Audio227711.PlaylistManager.action.CANCEL".equals(action)) {
                //do nothing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while a long
        // job is still running on the worker thread instead of after it.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.bribera.topringtonenokiajadul.Audio227711.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (fileManager != null) {
                    fileManager.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // CANCEL is passed to the superclass like every other intent; onHandleIntent takes no
        // action for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        Playlist playlist = null;

        fileManager = new Playlist.PlaylistLoader();

        if (fileManager != null) {
            try {
                // Read before the load so the time spent loading does not count toward the file's
                // age.
                final long currentTimeInMilliSecs = System.currentTimeMillis();

                fileManager.load(this, filename);

                if (!fileManager.isCancelled() && !fileManager.isFailed()) {
                    // Example: with the default one-day limit, a file stamped 25 hours ago has an
                    // age of 90,000,000 ms, above 86,400,000, so it is STALE and no playlist is
                    // returned. A timestamp ahead of the clock gives a negative age and is also
                    // STALE.
                    final long ageInMilliSecs = (currentTimeInMilliSecs - fileManager.timestamp);

                    if (
                            (maxAgeInMilliSecs > 0)
                                    && (
                                    (ageInMilliSecs < 0)
                                            || (ageInMilliSecs > maxAgeInMilliSecs)
                            )
                    ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileManager.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Builds a new playlist from four parallel string-array resources. The id, title, root URL,
     * description, author, artwork and notes are carried over from the source playlist. Returns null when there
     * is no playlist or no resources.
     */
    private Playlist expand(Playlist playlist, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
        Resources resources = getResources();

        if (
                (playlist != null)
                && (resources != null)
        ) {
            // Kept in a field so a CANCEL or onDestroy can cancel it while expand runs.
            expander = new Playlist.PlaylistExpander(
                    playlist.id,
                    playlist.title
            );

            if (expander != null) {
                // The resource ids come from the EXPAND intent extras, and the four arrays are
                // handed to the expander together in one call.
                String id[] = resources.getStringArray(filesId);
                String title[] = resources.getStringArray(titlesId);
                String description[] = resources.getStringArray(descriptionsId);
                String trackType[] = resources.getStringArray(trackTypesId);

                expander.rootUrl = playlist.rootUrl;
                expander.description = playlist.description;
                expander.author = playlist.author;
                expander.artwork = playlist.artwork;
                expander.notes = playlist.notes;
                return expander.expand(id, title, description, trackType)
                        .build();
            }
        }

        return null;
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        // The field is updated first so broadcasts built right after this call carry the new
        // status.
        status = playlistStatus;

        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.bribera.topringtonenokiajadul.Audio227711.PlaylistManager",
                Context.MODE_PRIVATE
        );

        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences
                    .edit();

            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(
                        "STATUS",
                        playlistStatus.name()
                );
                // commit writes synchronously; every caller runs on the worker thread, so the wait
                // never falls on the main thread, and getStatus sees the new value once this
                // returns.
                sharedPreferencesEditor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Every path other than a completed save falls through to ERROR_SAVING: a null playlist, a
        // null or empty filename, or an IOException from the save.
        if (
                (playlist != null)
                && (filename != null)
                && !"".equals(filename)
        ) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces fileManager, so from here onDestroy sees SAVING and leaves this loader
            // alone, while a CANCEL in onStartCommand still marks it cancelled.
            fileManager = new Playlist.PlaylistLoader(playlist);

            if (fileManager == null) {
                return;
            }

            try {
                fileManager.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(
                        "com.bribera.topringtonenokiajadul.Audio227711.PlaylistManager.broadcast.PLAYLIST_SAVED"
                );
                broadcastIntent.addCategory(
                        Intent.CATEGORY_DEFAULT
                );
                broadcastIntent.putExtra(
                        "com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILENAME",
                        filename
                );
                sendBroadcast(broadcastIntent);

                // Returns so the error reporting below runs only on failure.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Every error broadcast carries the current status name, so receivers can tell cancellation, a
     * missing file and a failed save apart; the filename and playlist id are added only when
     * known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(
                "com.bribera.topringtonenokiajadul.Audio227711.PlaylistManager.broadcast.ERROR"
        );
        broadcastIntent.addCategory(
                Intent.CATEGORY_DEFAULT
        );
        broadcastIntent.putExtra(
                "com.bribera.topringtonenokiajadul.PlaylistManager.extra.STATUS",
                status.name()
        );

        if (filename != null) {
            broadcastIntent.putExtra(
                    "com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILENAME",
                    filename
            );
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(
                    "com.bribera.topringtonenokiajadul.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId
            );
        }

        sendBroadcast(broadcastIntent);
    }
}
