/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist from string-array resources, and saving it. onHandleIntent dispatches on
 * the action, and each step records a PlaylistStatus through setStatus into shared preferences, so
 * other components can poll it through readStatus and its helpers. Results go out as broadcasts. A
 * loaded or expanded playlist becomes the static current playlist, which EXPAND and SAVE then
 * read. CANCEL is acted on in onStartCommand on the main thread, which flags cancellation and
 * cancels whatever loader or expander the worker is using.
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

public class Audio227654_PlaylistManager extends IntentService {
   /**
    * Written by onStartCommand on the main thread and read by the worker thread, hence volatile;
    * nothing here ever resets it to false for the life of this instance.
    */
   private volatile boolean cancelled;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Holds the most recent loader and expander so that onStartCommand and onDestroy can cancel
    * work the worker thread is still doing.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
    * getCurrentPlaylist; LOAD and EXPAND replace it only on success.
    */
   private static Playlist currentPlaylist;

   public Audio227654_PlaylistManager() {
      super("Audio227654_PlaylistManager");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         String fileName;
         if("com.bribera.topringtonenokiajadul.Audio227654.PlaylistManager.action.LOAD".equals(action)) {
            boolean wasCancelled = false;
            Playlist playlist = null;
            // Set before the extras are read, so isLoading reports true for the whole LOAD.
            this.setStatus(PlaylistStatus.LOADING);
            fileName = intent.getStringExtra("com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILENAME");
            // The default maximum age is one day; a value of zero or less turns off the age check
            // in loadPlaylist.
            long maxAge = intent.getLongExtra("com.bribera.topringtonenokiajadul.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A missing or empty file name skips loading entirely and is reported as
            // ERROR_LOADING.
            if(fileName != null && !"".equals(fileName)) {
               playlist = this.loadPlaylist(fileName, maxAge);
               // Cancellation is checked only after loading returns; && binds tighter than ||, so
               // each of the three sources is tested on its own. The expander may be one left over
               // from an earlier EXPAND.
               wasCancelled = this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled();
               if(wasCancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               } else if(playlist != null) {
                  if(playlist != null) {
                     intent = new Intent();
                     intent.setAction("com.bribera.topringtonenokiajadul.Audio227654.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     intent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The static playlist is replaced before the broadcast, so a receiver calling
                     // getCurrentPlaylist sees the new one; the status stays FRESH as loadPlaylist
                     // set it.
                     currentPlaylist = playlist;
                     intent.putExtra("com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILENAME", fileName);
                     this.sendBroadcast(intent);
                  }
               } else {
                  intent = new Intent();
                  intent.setAction("com.bribera.topringtonenokiajadul.Audio227654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  intent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                  // ERROR_LOADING, or still LOADING if the loader reported failure.
                  intent.putExtra("com.bribera.topringtonenokiajadul.PlaylistManager.extra.STATUS", this.status.name());
                  intent.putExtra("com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILENAME", fileName);
                  this.sendBroadcast(intent);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         } else {
            if("com.bribera.topringtonenokiajadul.Audio227654.PlaylistManager.action.EXPAND".equals(action)) {
               boolean savePlaylist = false;
               Playlist playlist = null;
               this.setStatus(PlaylistStatus.EXPANDING);
               // A local snapshot, so a concurrent setCurrentPlaylist cannot swap the playlist
               // partway through expansion.
               Playlist current = currentPlaylist;
               if(current != null) {
                  String playlistId = current.id;
                  // Each of the four ids defaults to 0 when absent and is passed as is to
                  // getStringArray.
                  int filesResId = intent.getIntExtra("com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = intent.getIntExtra("com.bribera.topringtonenokiajadul.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descriptionsResId = intent.getIntExtra("com.bribera.topringtonenokiajadul.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int trackTypesResId = intent.getIntExtra("com.bribera.topringtonenokiajadul.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  fileName = intent.getStringExtra("com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILENAME");
                  // A null file name passes this test; savePlaylist then rejects it with
                  // ERROR_SAVING.
                  if(!"".equals(fileName) && intent.getBooleanExtra("com.bribera.topringtonenokiajadul.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                     savePlaylist = true;
                  }

                  // Cancellation is checked before any resource arrays are read.
                  if(this.cancelled) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, current.id);
                     return;
                  } else if(current != null) {
                     Resources resources = this.getResources();
                     if(resources != null) {
                        String[] files = null;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] trackTypes = null;
                        // The expander gets the current id and title. Root URL, dates, source and
                        // version are then copied across before expand runs, so the expanded
                        // playlist keeps the current playlist's identity.
                        this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                        if(this.expander != null) {
                           files = resources.getStringArray(filesResId);
                           titles = resources.getStringArray(titlesResId);
                           descriptions = resources.getStringArray(descriptionsResId);
                           trackTypes = resources.getStringArray(trackTypesResId);
                           this.expander.rootUrl = current.rootUrl;
                           this.expander.dateAdded = current.dateAdded;
                           this.expander.source = current.source;
                           this.expander.dateModified = current.dateModified;
                           this.expander.version = current.version;
                           playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                     }
                  }

                  // Expander cancellation takes precedence over a built result.
                  if(this.expander != null && this.expander.isCancelled()) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, playlistId);
                  } else if(playlist != null) {
                     this.setStatus(PlaylistStatus.EXPANDED);
                     if(playlist != null) {
                        intent = new Intent();
                        intent.setAction("com.bribera.topringtonenokiajadul.Audio227654.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intent.putExtra("com.bribera.topringtonenokiajadul.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.sendBroadcast(intent);
                     }

                     // Saving happens after the EXPANDED broadcast, so savePlaylist moves the
                     // status on to SAVING and then to SAVED or ERROR_SAVING.
                     if(savePlaylist) {
                        this.savePlaylist(playlist, fileName);
                     }
                  } else {
                     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                     this.broadcastError(null, playlistId);
                  }
               } else {
                  // With no current playlist there is nothing to expand, so the error carries
                  // neither a file name nor an id.
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, null);
               }
            } else if("com.bribera.topringtonenokiajadul.Audio227654.PlaylistManager.action.SAVE".equals(action)) {
               this.setStatus(PlaylistStatus.SAVING);
               fileName = intent.getStringExtra("com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILENAME");
               // Saves whatever playlist is current; a null playlist or missing name ends as
               // ERROR_SAVING.
               this.savePlaylist(currentPlaylist, fileName);
            } else if("com.bribera.topringtonenokiajadul.Audio227654.PlaylistManager.action.CANCEL".equals(action)) {
               // cancellation is handled in onStartCommand
               ;
            }
         }
      }

   }

   /**
    * Validates its inputs, then writes through a new loader that wraps the playlist, broadcasting
    * PLAYLIST_SAVED or an error.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist == null || fileName == null || "".equals(fileName)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(fileName, null);
      } else {
         this.setStatus(PlaylistStatus.SAVING);
         // Replacing the loader field lets onDestroy see it; onDestroy leaves it running while the
         // status is SAVING.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader != null) {
            try {
               this.loader.save(this, fileName);
               this.setStatus(PlaylistStatus.SAVED);
               Intent broadcast = new Intent();
               broadcast.setAction("com.bribera.topringtonenokiajadul.Audio227654.PlaylistManager.broadcast.PLAYLIST_SAVED");
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               broadcast.putExtra("com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILENAME", fileName);
               this.sendBroadcast(broadcast);
            } catch (IOException e) {
               // A failed write is logged and reported, and never rethrown to the worker thread.
               e.printStackTrace();
               this.setStatus(PlaylistStatus.ERROR_SAVING);
               this.broadcastError(fileName, null);
            }
         }
      }

   }

   /**
    * Returns the playlist only when the file loads and is fresh enough; otherwise it returns null
    * and the status records why.
    */
   private Playlist loadPlaylist(String fileName, long maxAge) {
      Playlist ret = null;
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         try {
            // Taken before load, so the time spent loading does not count toward the file's age.
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            // A cancelled or failed load returns null without changing the status.
            if(this.loader.isCancelled() || this.loader.isFailed()) {
               return ret;
            }

            long age = now - this.loader.timestamp;
            // With maxAge of one day (86,400,000 ms), a file stamped 90,000,000 ms ago gets age
            // 90,000,000, which exceeds maxAge, so the result is STALE and null. A timestamp in
            // the future gives a negative age and is also STALE.
            if(maxAge <= 0L || age >= 0L && age <= maxAge) {
               ret = this.loader.getPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
            } else {
               this.setStatus(PlaylistStatus.STALE);
            }
         } catch (FileNotFoundException ex) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return ret;
   }

   private void setStatus(PlaylistStatus status) {
      this.status = status;
      // commit writes synchronously, so another component calling readStatus right after sees the
      // new value.
      SharedPreferences prefs = this.getSharedPreferences("com.bribera.topringtonenokiajadul.Audio227654.PlaylistManager", MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }

   }

   /**
    * Returns UNKNOWN until a status has been stored; stored names always come from status.name(),
    * so valueOf accepts them.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
      PlaylistStatus ret = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = contextWrapper.getSharedPreferences("com.bribera.topringtonenokiajadul.Audio227654.PlaylistManager", MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return ret;
   }

   static boolean isExpanding(ContextWrapper contextWrapper) {
      return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoading(ContextWrapper contextWrapper) {
      boolean ret = false;
      PlaylistStatus status = readStatus(contextWrapper);
      // EXPANDING counts as loading as well as saving, since an EXPAND may end in a save.
      if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
         ret = true;
      }

      return ret;
   }

   static boolean isSaving(ContextWrapper contextWrapper) {
      boolean ret = false;
      PlaylistStatus status = readStatus(contextWrapper);
      if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
         ret = true;
      }

      return ret;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.bribera.topringtonenokiajadul.Audio227654.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The STATUS extra carries the status set just before the call. The file name and playlist
      // id are added only when known, so receivers must allow for either to be absent.
      intent.putExtra("com.bribera.topringtonenokiajadul.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.bribera.topringtonenokiajadul.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.bribera.topringtonenokiajadul.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.sendBroadcast(intent);
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      // The loader is left alone while saving so that a write in progress is not interrupted; a
      // pending or running expander is always cancelled.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread before the intent is queued, so cancellation reaches work in
      // progress instead of waiting behind it. The intent is still handed to super.onStartCommand,
      // which queues it like any other.
      if(intent != null && "com.bribera.topringtonenokiajadul.Audio227654.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
