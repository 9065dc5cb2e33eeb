/*
 * Runs the same load, save, expand and cancel checks against each screen's playlist manager.
 * Because each manager class and its action names are built from a screen id and a prefix, the
 * test reaches them by reflection. Each request is handed straight to onHandleIntent on a created
 * service. The test then checks the broadcasts sent during that call, the static status, and the
 * loading, saving and expanding queries. The manager's static current playlist is cleared before
 * each test, and some tests seed it or clear it again.
 */
package com.bribera.topringtonenokiajadul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

/** Each of the sixteen playlist managers, started as Android starts an IntentService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * The name uses the screen id, so each run is reported by its screen.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		// Screen id and package prefix for each manager. Actions and broadcasts use both, while
		// extras use the prefix alone.
		final String[][] specs = {
			{"227650", "com.example"}, {"227654", "com.bribera"}, {"227655", "com.bribera"},
			{"227684", "com.bribera"}, {"227687", "com.exampledev"}, {"227688", "com.example"},
			{"227689", "com.bribera"}, {"227691", "com.sampledev"}, {"227693", "com.bribera"},
			{"227696", "com.bribera"}, {"227697", "com.sampleapps"}, {"227702", "com.bribera"},
			{"227707", "com.exampledev"}, {"227708", "com.example"}, {"227711", "com.bribera"},
			{"227713", "com.sampleapps"}};
		final List<Object[]> list = new ArrayList<Object[]>();
		for (final String[] spec : specs) {
			// The parameterized runner expects one Object array of constructor arguments per run.
			list.add(new Object[] {spec[0], spec[1]});
		}
		return list;
	}

	private final String screen;
	private final String prefix;
	private Class<?> managerClass;
	private Application app;

	public PlaylistManagerTest(final String screen, final String prefix) {
		this.screen = screen;
		this.prefix = prefix;
	}

	@Before
	public void setUp() throws Exception {
		// Each manager class is named after its screen.
		managerClass = Class.forName("com.bribera.topringtonenokiajadul.Audio" + screen + "_PlaylistManager");
		app = RuntimeEnvironment.getApplication();
		// The static playlist setter, called with null, so no playlist is carried over from an
		// earlier run.
		staticCall(Void.TYPE, Playlist.class, null);
	}

	private String action(final String name) {
		return prefix + ".topringtonenokiajadul.Audio" + screen + ".PlaylistManager.action." + name;
	}

	private String broadcast(final String name) {
		return prefix + ".topringtonenokiajadul.Audio" + screen + ".PlaylistManager.broadcast." + name;
	}

	private String extra(final String name) {
		return prefix + ".topringtonenokiajadul.PlaylistManager.extra." + name;
	}

	/** Calls the manager's static method with that return and parameter type, whatever its name. */
	private Object staticCall(final Class<?> returns, final Class<?> param, final Object arg) throws Exception {
		for (final Method m : managerClass.getDeclaredMethods()) {
			final Class<?>[] params = m.getParameterTypes();
			// The method is matched by return type and exact parameter type, not by name. Each
			// signature used here must therefore fit just one declared method, and a null param
			// means no parameters.
			if (m.getReturnType() == returns && (param == null ? params.length == 0 : params.length == 1 && params[0] == param)) {
				m.setAccessible(true);
				// The receiver is null, so the matched method must be static.
				return param == null ? m.invoke(null) : m.invoke(null, arg);
			}
		}
		throw new AssertionError("no static " + returns + "(" + param + ")");
	}

	private boolean query(final String prefixOfName) throws Exception {
		for (final Method m : managerClass.getDeclaredMethods()) {
			// The first declared method whose name starts with the prefix is called with the
			// application, and its result must be a Boolean.
			if (m.getName().startsWith(prefixOfName)) {
				m.setAccessible(true);
				return (Boolean) m.invoke(null, app);
			}
		}
		throw new AssertionError("no query " + prefixOfName);
	}

	private PlaylistStatus status() throws Exception {
		// The parameter type must be exactly ContextWrapper for the match, and the application is
		// passed as one.
		return (PlaylistStatus) staticCall(PlaylistStatus.class, ContextWrapper.class, app);
	}

	private Playlist current() throws Exception {
		return (Playlist) staticCall(Playlist.class, null, null);
	}

	private IntentService start(final Intent intent) {
		// Only create runs, so no request goes through the service's worker. handle delivers it on
		// the test thread.
		return (IntentService) Robolectric.buildService(managerClass.asSubclass(IntentService.class), intent).create().get();
	}

	private void handle(final IntentService service, final Intent intent) throws Exception {
		final Method m = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
		m.setAccessible(true);
		m.invoke(service, intent);
	}

	/** Runs one request and returns the broadcasts that it sent. */
	private List<Intent> run(final Intent intent) throws Exception {
		return run(start(intent), intent);
	}

	private List<Intent> run(final IntentService service, final Intent intent) throws Exception {
		// Broadcasts from earlier requests in the same test are skipped by counting them first.
		final int before = shadowOf(app).getBroadcastIntents().size();
		handle(service, intent);
		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The sublist is copied so that later broadcasts do not change what the caller received.
		return new ArrayList<Intent>(sent.subList(before, sent.size()));
	}

	private Intent load(final String fileName) {
		return new Intent(action("LOAD")).putExtra(extra("FILENAME"), fileName);
	}

	private void assertStatusQueries(final PlaylistStatus expected) throws Exception {
		// Once a request completes, none of the three busy queries may still be true.
		assertEquals(expected, status());
		assertFalse(query("isLoading"));
		assertFalse(query("isSaving"));
		assertFalse(query("isExpanding"));
	}

	/** Seeds the manager as a screen does and gives the EXPAND that saves to that file. */
	private Intent seededExpand(final String fileName) throws Exception {
		final Playlist seed = new Playlist("Audio" + screen, "Screen " + screen);
		// Track file names from the resource array are joined to this root, for example to give
		// the nokia_tune.mp3 URL under it.
		seed.rootUrl = "http://127.0.0.1:8080/tones/";
		staticCall(Void.TYPE, Playlist.class, seed);
		// The four resource arrays feed the expansion, and SAVE_AFTER_EXPANDING makes the same
		// request write the file.
		return new Intent(action("EXPAND"))
				.putExtra(extra("FILES_RES_ID"), R.array.audio_files)
				.putExtra(extra("TITLES_RES_ID"), R.array.audio_titles)
				.putExtra(extra("DESCRIPTIONS_RES_ID"), R.array.audio_descriptions)
				.putExtra(extra("TRACK_TYPES_RES_ID"), R.array.audio_track_types)
				.putExtra(extra("FILENAME"), fileName)
				.putExtra(extra("SAVE_AFTER_EXPANDING"), true);
	}

	/** Runs one request on a manager that took a CANCEL first, and returns the broadcasts that it sent. */
	private List<Intent> runAfterCancel(final Intent intent) throws Exception {
		// startCommand hands CANCEL to the service as Android would, and the next request then
		// runs on that same instance.
		return run(Robolectric.buildService(managerClass.asSubclass(IntentService.class), new Intent(action("CANCEL")))
				.create().startCommand(0, 1).get(), intent);
	}

	private List<AudioItem> expandAndSave(final String fileName) throws Exception {
		final List<Intent> sent = run(seededExpand(fileName));
		// Expansion is reported before the save, and both come from one request.
		assertEquals(Arrays.asList(broadcast("PLAYLIST_EXPANDED"), broadcast("PLAYLIST_SAVED")),
				Arrays.asList(sent.get(0).getAction(), sent.get(1).getAction()));
		assertEquals("Audio" + screen, sent.get(0).getStringExtra(extra("PLAYLIST_ID")));
		assertEquals(fileName, sent.get(1).getStringExtra(extra("FILENAME")));
		assertStatusQueries(PlaylistStatus.SAVED);
		return current().tracks;
	}

	private static void assertTracks(final List<AudioItem> tracks) {
		// Expected results of expanding the resource arrays under the seeded root.
		final String[] files = {"http://127.0.0.1:8080/tones/nokia_tune.mp3", "http://127.0.0.1:8080/tones/nokia_classic.mp3"};
		final String[] titles = {"Nokia Tune", "Nokia Classic"};
		assertEquals(2, tracks.size());
		for (int i = 0; i < 2; i++) {
			assertEquals(files[i], tracks.get(i).path);
			assertEquals(titles[i], tracks.get(i).title);
		}
		assertEquals("The classic Nokia ringtone", tracks.get(0).description);
	}

	@Test
	public void loadOfMissingFileIsNotFound() throws Exception {
		final List<Intent> sent = run(load("missing.playlist"));
		assertEquals(1, sent.size());
		assertEquals(broadcast("PLAYLIST_NOT_LOADED"), sent.get(0).getAction());
		// A missing file is NOT_LOADED with status NOT_FOUND, not an ERROR broadcast.
		assertEquals("NOT_FOUND", sent.get(0).getStringExtra(extra("STATUS")));
		assertEquals("missing.playlist", sent.get(0).getStringExtra(extra("FILENAME")));
		assertStatusQueries(PlaylistStatus.NOT_FOUND);
	}

	@Test
	public void loadWithEmptyFileNameIsAnError() throws Exception {
		// An empty file name ends in an ERROR broadcast, unlike a missing file.
		final List<Intent> sent = run(load(""));
		assertEquals(broadcast("ERROR"), sent.get(0).getAction());
		assertEquals("ERROR_LOADING", sent.get(0).getStringExtra(extra("STATUS")));
		assertStatusQueries(PlaylistStatus.ERROR_LOADING);
	}

	@Test
	public void expandAndSaveThenLoadGivesTheSameTracks() throws Exception {
		assertTracks(expandAndSave("Audio" + screen + ".playlist"));

		// The in-memory playlist is cleared, so the title and tracks below can only come from the
		// file.
		staticCall(Void.TYPE, Playlist.class, null);
		final List<Intent> sent = run(load("Audio" + screen + ".playlist"));
		assertEquals(broadcast("PLAYLIST_LOADED"), sent.get(0).getAction());
		assertEquals("Audio" + screen + ".playlist", sent.get(0).getStringExtra(extra("FILENAME")));
		assertStatusQueries(PlaylistStatus.FRESH);
		assertEquals("Screen " + screen, current().title);
		assertTracks(current().tracks);
	}

	@Test
	public void loadOlderThanTheMaximumAgeIsStale() throws Exception {
		expandAndSave("old.playlist");
		staticCall(Void.TYPE, Playlist.class, null);
		// Sleeping 20 ms makes the saved file older than the 5 ms maximum age passed next.
		Thread.sleep(20);
		final List<Intent> sent = run(load("old.playlist").putExtra(extra("MAX_AGE_MILLISECS"), 5L));
		assertEquals(broadcast("PLAYLIST_NOT_LOADED"), sent.get(0).getAction());
		assertEquals("STALE", sent.get(0).getStringExtra(extra("STATUS")));
		assertStatusQueries(PlaylistStatus.STALE);
		// A stale file leaves no playlist loaded.
		assertNull(current());
	}

	@Test
	public void loadOfACutFileIsAnError() throws Exception {
		expandAndSave("cut.playlist");
		final Playlist before = current();
		final File file = app.getFileStreamPath("cut.playlist");
		final byte[] data = Files.readAllBytes(file.toPath());
		// Dropping the last 40 bytes leaves a file that cannot be read back.
		Files.write(file.toPath(), Arrays.copyOf(data, data.length - 40));
		final List<Intent> sent = run(load("cut.playlist"));
		assertEquals(broadcast("PLAYLIST_NOT_LOADED"), sent.get(0).getAction());
		assertEquals("ERROR_LOADING", sent.get(0).getStringExtra(extra("STATUS")));
		assertStatusQueries(PlaylistStatus.ERROR_LOADING);
		// A failed load keeps the playlist that was already in memory.
		assertSame(before, current());
	}

	@Test
	public void saveWithoutPlaylistIsAnError() throws Exception {
		// setUp cleared the playlist, so there is nothing to save.
		final List<Intent> sent = run(new Intent(action("SAVE")).putExtra(extra("FILENAME"), "none.playlist"));
		assertEquals(broadcast("ERROR"), sent.get(0).getAction());
		assertEquals("ERROR_SAVING", sent.get(0).getStringExtra(extra("STATUS")));
		assertStatusQueries(PlaylistStatus.ERROR_SAVING);
		// A failed save writes no file.
		assertFalse(app.getFileStreamPath("none.playlist").exists());
	}

	@Test
	public void cancelStopsTheNextLoad() throws Exception {
		expandAndSave("cancel.playlist");
		// The saved file exists, so the error can only come from the earlier CANCEL.
		final Intent sent = runAfterCancel(load("cancel.playlist")).get(0);
		assertEquals(broadcast("ERROR"), sent.getAction());
		assertEquals("CANCELLED_LOADING", sent.getStringExtra(extra("STATUS")));
		assertStatusQueries(PlaylistStatus.CANCELLED_LOADING);
	}

	@Test
	public void cancelStopsTheNextExpandWithOneReport() throws Exception {
		final List<Intent> sent = runAfterCancel(seededExpand("cancelled.playlist"));
		// A single ERROR is sent, with neither an EXPANDED nor a SAVED broadcast.
		assertEquals(1, sent.size());
		assertEquals(broadcast("ERROR"), sent.get(0).getAction());
		assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(extra("STATUS")));
		assertStatusQueries(PlaylistStatus.CANCELLED_EXPANDING);
		// The cancelled expansion never reached its save.
		assertFalse(app.getFileStreamPath("cancelled.playlist").exists());
	}
}
