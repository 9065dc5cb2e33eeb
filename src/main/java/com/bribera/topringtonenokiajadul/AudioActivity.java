/*
 * Base screen for audio lists. On create it registers for its playlist manager's broadcasts and
 * starts and binds AudioCacheService. Once the interstitial callback runs, it asks the manager to
 * load the playlist file named after the screen. A missing playlist is seeded with the root URL
 * and expanded from resource arrays; a loaded or expanded one refills the list. A tap hands the
 * item to the shared Fetcher with a listener from the subclass. A long-press shows dialog 3 and
 * reads tags on a worker thread that posts back to the main looper. Subclasses supply the playlist
 * storage and every callback.
 */
package com.bribera.topringtonenokiajadul;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What every audio screen shares: the list of its playlist's tracks, loaded through the screen's
 * own playlist manager; a tap fetches a track into the audio cache and plays it, a long-press
 * shows its tags (dialog 2) after a progress dialog (dialog 3).
 */
abstract class AudioActivity extends Activity implements ServiceConnection,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * IntentService that gets the LOAD and EXPAND intents; its answers are per screen because
	 * managerAction includes screenName.
	 */
	private final Class<? extends IntentService> managerClass;
	/**
	 * Always ends in ".topringtonenokiajadul.", so managerAction and managerExtra can append
	 * straight after it.
	 */
	private final String managerPrefix;
	/**
	 * Main-looper handler: readTrackInfo's worker thread posts its callbacks here, and onDestroy
	 * drops every pending post.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * One fetcher per screen; fetch cancels the previous fetch, so only the latest tap is
	 * followed.
	 */
	final Fetcher fetcher = new Fetcher(this);
	/**
	 * Null until onServiceConnected and again after a disconnect; readTrackInfo checks for that.
	 */
	AudioCacheService cacheService;
	/**
	 * Assigned the retriever in use by readTrackInfo's worker thread.
	 */
	MediaMetadataRetriever metadataRetriever;
	/** What dialog 2 shows. */
	String infoText = "";
	ListView trackList;
	private TrackAdapter adapter;

	/**
	 * Registered without a handler, so onReceive runs on the main thread and can touch the
	 * adapter.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			onPlaylistBroadcast(intent.getAction());
		}
	};

	/**
	 * @param managerPrefix the start of the manager's action and extra strings, as in
	 * "com.example" for "com.example.topringtonenokiajadul.PlaylistManager.extra.FILENAME"
	 */
	AudioActivity(final Class<? extends IntentService> managerClass, final String managerPrefix) {
		this.managerClass = managerClass;
		// Example: prefix "com.example" becomes "com.example.topringtonenokiajadul.", which gives
		// the FILENAME extra key shown above.
		this.managerPrefix = managerPrefix + ".topringtonenokiajadul.";
	}

	/** The manager's current playlist. */
	abstract Playlist getManagerPlaylist();

	/**
	 * Called by onPlaylistBroadcast with a fresh seed playlist just before EXPAND is requested.
	 */
	abstract void setManagerPlaylist(Playlist playlist);

	/**
	 * Made anew for each tap and handed to fetcher.fetch together with the tapped item.
	 */
	abstract Fetcher.ResultListener newFetchListener(AudioItem item);

	/**
	 * Made per long-press; it runs on the main thread with the tags read from the cached file.
	 */
	abstract TrackInfoCallback newTrackInfoCallback(AudioItem item);

	/** Shows the item's own data when its tags can't be read. */
	abstract Runnable newTrackInfoFallback(AudioItem item);

	/**
	 * Posted when reading the file throws an IOException or a runtime exception.
	 */
	abstract Runnable newTrackInfoFailure();

	/**
	 * Names the playlist file, the cache file and the per-screen broadcast actions; a subclass may
	 * override it.
	 */
	String screenName() {
		return getClass().getSimpleName();
	}

	/**
	 * Example: prefix "com.example", a screen named Foo, kind "action" and name "LOAD" give
	 * "com.example.topringtonenokiajadul.Foo.PlaylistManager.action.LOAD".
	 */
	private String managerAction(final String kind, final String name) {
		return managerPrefix + screenName() + ".PlaylistManager." + kind + "." + name;
	}

	/**
	 * Unlike actions, extra keys carry no screen name, so every screen uses the same keys.
	 */
	private String managerExtra(final String name) {
		return managerPrefix + "PlaylistManager.extra." + name;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio);
		adapter = new TrackAdapter(this);
		trackList = findViewById(R.id.tracks);
		trackList.setAdapter(adapter);
		trackList.setOnItemClickListener(this);
		trackList.setOnItemLongClickListener(this);

		// Listens for the three answers to LOAD and EXPAND under this screen's own action names.
		final IntentFilter filter = new IntentFilter();
		for (final String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED"}) {
			filter.addAction(managerAction("broadcast", name));
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(playlistReceiver, filter);

		// The same intent starts the service, so it outlives the binding, and binds to it;
		// cacheService stays null until onServiceConnected.
		final Intent cacheIntent = new Intent(this, AudioCacheService.class).setAction(AudioCacheService.ACTION_START);
		startService(cacheIntent);
		bindService(cacheIntent, this, Context.BIND_AUTO_CREATE);
		// The playlist is requested only from the Runnable handed to InterstitialController.show,
		// not directly here.
		InterstitialController.show(this, new Runnable() {
			@Override
			public void run() {
				loadPlaylist();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Cancelling first also unregisters the fetcher's receiver when a fetch is running.
		fetcher.cancel();
		// Drops posted track-info callbacks so none of them runs against a destroyed screen.
		handler.removeCallbacksAndMessages(null);
		unregisterReceiver(playlistReceiver);
		unbindService(this);
		super.onDestroy();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onServiceConnected(final ComponentName name, final IBinder binder) {
		// The binder must be a ServiceBinder wrapping AudioCacheService, or the cast throws.
		cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
		fetcher.service = cacheService;
		// Each screen keeps its own cache file, screenName plus "_cache.dat".
		cacheService.selectRingtone(screenName() + "_cache.dat");
	}

	@Override
	public void onServiceDisconnected(final ComponentName name) {
		// Later taps then fail at once with code -3, and long-presses fall back to the item's own
		// data.
		cacheService = null;
		fetcher.service = null;
	}

	/**
	 * Example: a screen named Foo loads and saves Foo.playlist.
	 */
	private String playlistFile() {
		return screenName() + ".playlist";
	}

	final void loadPlaylist() {
		startService(new Intent(this, managerClass).setAction(managerAction("action", "LOAD"))
				.putExtra(managerExtra("FILENAME"), playlistFile()));
	}

	private void onPlaylistBroadcast(final String action) {
		// NOT_LOADED: a playlist is built from the screen name, title and root URL, then the
		// manager is asked to expand it from the four arrays and save it; its answer comes back as
		// another broadcast.
		if (action.endsWith(".PLAYLIST_NOT_LOADED")) {
			final Playlist seed = new Playlist(screenName(), getTitle().toString());
			seed.rootUrl = getString(R.string.audio_root_url);
			setManagerPlaylist(seed);
			startService(new Intent(this, managerClass).setAction(managerAction("action", "EXPAND"))
					.putExtra(managerExtra("FILES_RES_ID"), R.array.audio_files)
					.putExtra(managerExtra("TITLES_RES_ID"), R.array.audio_titles)
					.putExtra(managerExtra("DESCRIPTIONS_RES_ID"), R.array.audio_descriptions)
					.putExtra(managerExtra("TRACK_TYPES_RES_ID"), R.array.audio_track_types)
					.putExtra(managerExtra("FILENAME"), playlistFile())
					.putExtra(managerExtra("SAVE_AFTER_EXPANDING"), true));
		} else if (getManagerPlaylist() != null) {
			// LOADED and EXPANDED both refill the adapter from the manager's current playlist;
			// nothing changes while it is null.
			adapter.clear();
			adapter.addAll(getManagerPlaylist().tracks);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.more_apps);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The item id is not checked, so any menu item opens the market intent.
		new Market172640().runIntent(this);
		return true;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		final AudioItem item = adapter.getItem(position);
		// A new tap replaces any fetch in progress; the outcome reaches the subclass's listener.
		fetcher.fetch(item, newFetchListener(item));
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Dialog 3 stays up until a posted helper removes it.
		showDialog(3);
		readTrackInfo(adapter.getItem(position));
		// Returning true consumes the long-press, so no click follows it.
		return true;
	}

	/**
	 * Reads the cached track's tags and duration (onto the item) off the main thread and posts them
	 * to the screen's helpers.
	 */
	private void readTrackInfo(final AudioItem item) {
		// Tags are read only from a file already downloaded; with no bound service or no download,
		// file is null and the fallback is posted.
		final String file = cacheService != null && cacheService.isDownloaded(item.path) ? cacheService.getFilePath(item.path) : null;
		// The helpers are made on the main thread before the worker starts; the worker only posts
		// them.
		final TrackInfoCallback callback = newTrackInfoCallback(item);
		final Runnable fallback = newTrackInfoFallback(item);
		final Runnable failure = newTrackInfoFailure();
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (file == null) {
					handler.post(fallback);
					return;
				}
				try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
					metadataRetriever = retriever;
					retriever.setDataSource(file);
					final TrackInfo info = new TrackInfo(
							retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
							retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
							retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
							retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE),
							retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
					// The duration comes back as milliseconds in a string, e.g. "183000", and is
					// written onto the item from the worker thread.
					final String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					if (duration != null) {
						// A non-numeric value throws NumberFormatException, a RuntimeException, so
						// failure is posted instead of the tags.
						item.duration = Long.parseLong(duration);
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onTrackInfo(info);
						}
					});
				} catch (final IOException | RuntimeException e) {
					handler.post(failure);
				}
			}
		}).start();
	}

	/** Plays the fetched file, or shows the message that the screen's listener kept. */
	final void playResult(final AudioItem item, final FetchResult result, final String keptMessage) {
		// A null file path means the fetch failed, so the listener's kept message is shown
		// instead.
		if (result.filePath != null) {
			// The item travels as a Parcelable with its local file, and AudioService plays that
			// file.
			startService(new Intent(this, AudioService.class).setAction(AudioService.ACTION_PLAY)
					.putExtra(AudioService.EXTRA_CURRENT_ITEM, (Parcelable) item).putExtra(AudioService.EXTRA_FILE, result.filePath));
		} else {
			Toast.makeText(this, keptMessage, Toast.LENGTH_LONG).show();
		}
	}

	final void pausePlayback() {
		// AudioService ignores PAUSE unless it is playing.
		startService(new Intent(this, AudioService.class).setAction(AudioService.ACTION_PAUSE));
	}

	final void refreshList() {
		// Redraws the rows after fields of an item change in place.
		adapter.notifyDataSetChanged();
	}

	/** Sets what dialog 2 shows: the fields that are not empty, one a line. */
	final void showInfo(final String... fields) {
		// Example: showInfo("Song", "", null, "Rock") gives "Song\nRock".
		final List<String> lines = new ArrayList<String>();
		for (final String field : fields) {
			if (field != null && field.length() > 0) {
				lines.add(field);
			}
		}
		infoText = TextUtils.join("\n", lines);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Created only the first time; later showings reuse it, and onPrepareDialog sets the
		// current text.
		if (id == 2) {
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText)
					.setPositiveButton(android.R.string.ok, null).create();
		} else if (id == 3) {
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		// Needed on every showing, because onCreateDialog read infoText only once.
		if (id == 2) {
			((AlertDialog) dialog).setMessage(infoText);
		}
		super.onPrepareDialog(id, dialog);
	}

	/** A track's title over its description. */
	private static final class TrackAdapter extends ArrayAdapter<AudioItem> {

		TrackAdapter(final Context context) {
			// The base adapter fills text1 from toString; getView then overwrites it with the
			// title and fills text2.
			super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			final View view = super.getView(position, convertView, parent);
			((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).title);
			((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).description);
			return view;
		}
	}
}
