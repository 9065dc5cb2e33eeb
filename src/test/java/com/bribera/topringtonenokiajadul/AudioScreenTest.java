/*
 * Runs each audio screen under Robolectric as Android would start it, with a local TestHttpServer
 * serving the tracks and one AudioCacheService instance that is both bound and started. Each test
 * writes or leaves out the saved playlist file, opens the screen, and then drains: it runs each
 * started service and advances the main looper until nothing new is started. Results are read from
 * the list adapter, the recorded broadcasts, dialogs and toasts, with media info and tags
 * registered on the shadow media player and metadata retriever.
 */
package com.bribera.topringtonenokiajadul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Each audio screen, started as Android starts it, with its services run as Android would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		final List<Object[]> list = new ArrayList<Object[]>();
		// Each of these 16 names becomes a class name by prefixing Audio, and the {0} pattern
		// names each run after it; every test below runs once per screen.
		for (final String screen : new String[] {"227650", "227654", "227655", "227684", "227687", "227688", "227689",
				"227691", "227693", "227696", "227697", "227702", "227707", "227708", "227711", "227713"}) {
			list.add(new Object[] {"Audio" + screen});
		}
		return list;
	}

	private final Class<? extends AudioActivity> screen;
	private Application app;
	private TestHttpServer server;
	private AudioCacheService cache;
	/**
	 * Services that are not IntentService subclasses are kept here by class, so every later start
	 * reaches the same instance and its state; setUp puts AudioCacheService in, so started intents
	 * reach the same instance that is bound.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private int startId;

	public AudioScreenTest(final String name) throws ClassNotFoundException {
		this.screen = Class.forName("com.bribera.topringtonenokiajadul." + name).asSubclass(AudioActivity.class);
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new TestHttpServer().serve("/tone.mp3", "audio/mpeg", AudioCacheServiceTest.AUDIO).serve("/missing.mp3", "audio/mpeg", null);
		final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		cache = controller.get();
		running.put(AudioCacheService.class, controller);
		// Registers the cache's binder, so an activity's bindService for AudioCacheService
		// connects to this same cache instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	@After
	public void tearDown() {
		server.close();
	}

	/** Runs every service that was started, then the main thread for a second, until none is left. */
	private void drain() throws Exception {
		// A service run here can start more services, and so can work posted to the main looper,
		// so the loop repeats; peekNextStartedService looks without taking, and idleFor also runs
		// delayed tasks that fall within the second.
		do {
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		} while (shadowOf(app).peekNextStartedService() != null);
	}

	private void runStartedServices() throws Exception {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// IntentService jobs get a fresh instance and run synchronously through
			// onHandleIntent; other services get onStartCommand on their kept controller with an
			// increasing start id.
			if (IntentService.class.isAssignableFrom(type)) {
				final Service service = Robolectric.buildService(type, intent).create().get();
				final Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				running.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).withIntent(intent).startCommand(0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void savePlaylist() throws Exception {
		final Playlist playlist = new Playlist(screen.getSimpleName(), screen.getSimpleName());
		playlist.tracks.add(new AudioItem("Tone", "A served tone", server.url("/tone.mp3"), 1000));
		playlist.tracks.add(new AudioItem("Missing", "Not on the server", server.url("/missing.mp3"), 1000));
		// Writes the save time and then the playlist to the screen's .playlist file, which the
		// screen shows on open; one track is served and the other has no body on the server.
		new Playlist.PlaylistLoader(playlist).save(app, screen.getSimpleName() + ".playlist");
	}

	private ListView open() throws Exception {
		// setup takes the activity through create, start and resume; draining then lets its
		// services finish, so the list is filled before it is returned.
		final AudioActivity activity = Robolectric.buildActivity(screen).setup().get();
		drain();
		return activity.findViewById(R.id.tracks);
	}

	private static List<String> titles(final ListView list) {
		final List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((AudioItem) list.getAdapter().getItem(i)).title);
		}
		return titles;
	}

	/** Taps the first track and returns the path that the cache keeps it at. */
	private String tapTone(final ListView list) throws Exception {
		// The media info is registered for the path where the cache stores the download, with a
		// 60000 ms duration and no preparation delay, so the shadow player can prepare the file
		// that the tap plays.
		final String path = cache.createPath(server.url("/tone.mp3"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
		list.performItemClick(null, 0, 0);
		drain();
		return path;
	}

	private Intent lastStateChange() {
		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (AudioService.BROADCAST_STATE_CHANGED.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		throw new AssertionError("AudioService broadcast nothing");
	}

	/** Long-presses a track and waits for what the screen shows then: a dialog or a toast. */
	private void longPress(final ListView list, final int position) throws Exception {
		// The listener is called directly; a ProgressDialog must show at once, and the loop then
		// polls at most 300 times, 10 ms apart, until another dialog replaces it or a toast
		// appears.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		for (int i = 0; i < 300 && ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowToast.shownToastCount() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String infoDialogMessage() {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// ProgressDialog extends AlertDialog, so it is ruled out to be sure the info dialog has
		// replaced it.
		assertTrue(dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing());
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	@Test
	public void listShowsTheSavedPlaylistsTracks() throws Exception {
		savePlaylist();
		assertEquals(List.of("Tone", "Missing"), titles(open()));
	}

	@Test
	public void listWithoutSavedPlaylistShowsTheExpandedArrays() throws Exception {
		// Without a saved file, the screen builds its two tracks from its own arrays and saves the
		// result as the playlist file.
		assertEquals(List.of("Nokia Tune", "Nokia Classic"), titles(open()));
		assertTrue(app.getFileStreamPath(screen.getSimpleName() + ".playlist").exists());
	}

	@Test
	public void tapPlaysTheTrack() throws Exception {
		savePlaylist();
		tapTone(open());
		final Intent state = lastStateChange();
		assertEquals("Playing", state.getStringExtra(AudioService.EXTRA_STATE));
		assertEquals(server.url("/tone.mp3"), ((AudioItem) state.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM)).path);
	}

	@Test
	public void tapOnAMissingTrackShowsTheKeptMessage() throws Exception {
		savePlaylist();
		open().performItemClick(null, 1, 1);
		drain();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("404"));
	}

	@Test
	public void longPressOnACachedTrackShowsItsTags() throws Exception {
		savePlaylist();
		final ListView list = open();
		final String path = tapTone(list);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nokia");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Classic Tones");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
		longPress(list, 0);
		final String message = infoDialogMessage();
		assertTrue(message, message.contains("Nokia") && message.contains("Classic Tones") && message.contains("Tone"));
		// The tag duration of 61000 ms replaces the item's saved 1000 ms; 61 seconds reads as
		// 01:01, which only Audio227693's dialog shows.
		assertEquals(61000, ((AudioItem) list.getAdapter().getItem(0)).duration);
		assertEquals(screen == Audio227693.class, message.contains("01:01"));
	}

	@Test
	public void longPressOnAnUncachedTrackShowsTheItemsOwnData() throws Exception {
		longPress(open(), 1);
		final String message = infoDialogMessage();
		// the expanded tracks' duration is not known, so no duration line
		assertTrue(message, message.contains("Nokia Classic") && !message.contains("00:00"));
	}

	@Test
	public void theScreensReceiversTakeTheCategoryOfWhatTheyWaitFor() throws Exception {
		savePlaylist();
		open().performItemClick(null, 0, 0);
		// The filters are taken after the tap and before the drain, so they belong to the
		// receivers the screen registered; each broadcast whose action a filter accepts must also
		// pass the full match, categories included, where a negative result means no match.
		final List<IntentFilter> filters = new ArrayList<IntentFilter>();
		for (final ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			filters.add(wrapper.getIntentFilter());
		}
		drain();
		final List<String> taken = new ArrayList<String>();
		for (final Intent sent : shadowOf(app).getBroadcastIntents()) {
			for (final IntentFilter filter : filters) {
				if (filter.matchAction(sent.getAction())) {
					assertTrue(sent.toString(), filter.match(app.getContentResolver(), sent, false, "test") >= 0);
					// Keeps the part of the action after its last dot, for example DOWNLOADED.
					taken.add(sent.getAction().substring(sent.getAction().lastIndexOf('.') + 1));
				}
			}
		}
		assertTrue(taken.toString(), taken.containsAll(List.of("PLAYLIST_LOADED", "DOWNLOADED")));
	}

	@Test
	public void aTrackPausedByTheNextScreensInterstitialPlaysAgain() throws Exception {
		savePlaylist();
		tapTone(open());
		// Counting from here, opening the screen a second time must send exactly two state changes
		// for the tone already playing: Paused, then Playing.
		final int before = shadowOf(app).getBroadcastIntents().size();
		assertEquals(List.of("Tone", "Missing"), titles(open()));
		final List<String> states = new ArrayList<String>();
		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (final Intent intent : sent.subList(before, sent.size())) {
			if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
				states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
			}
		}
		assertEquals(List.of("Paused", "Playing"), states);
	}

	@Test
	public void aFailingReadShowsAToast() throws Exception {
		savePlaylist();
		final ListView list = open();
		final String path = tapTone(list);
		// Makes the metadata retriever throw for the cached file, so the long press ends in the
		// unable_to_get_track_info toast instead of the info dialog.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
		longPress(list, 0);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
