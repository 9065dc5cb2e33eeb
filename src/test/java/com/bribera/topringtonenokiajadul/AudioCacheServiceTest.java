/*
 * Tests AudioCacheService under Robolectric against a local TestHttpServer. setUp starts one
 * service per test. Each job the service hands off shows up as a started-service intent, which
 * runStarted takes and runs to the end on this thread; the cancel test instead uses a
 * ServiceController so the download stays in progress. Results are checked through the service's
 * own queries and the broadcasts that the shadow application records.
 */
package com.bribera.topringtonenokiajadul;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.bribera.topringtonenokiajadul.CacheItem.CacheStatus;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	static final byte[] AUDIO = "ID3 not really an mp3, but audio all the same".getBytes(StandardCharsets.UTF_8);

	private Application app;
	private TestHttpServer server;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The page path answers with an HTML content type and the missing path with a null body,
		// the two answers that anHtmlAnswerOrA404IsAnError expects to end in ERROR; the held path
		// is the one that cancelDownloadStopsAHeldDownload releases through server.release.
		server = new TestHttpServer()
				.serve("/tone.mp3", "audio/mpeg", AUDIO)
				.serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.UTF_8))
				.serve("/missing.mp3", "audio/mpeg", null)
				.serve("/held.mp3", "audio/mpeg", AUDIO);
		service = startCacheService();
	}

	@After
	public void tearDown() {
		server.close();
	}

	private AudioCacheService startCacheService() {
		// Delivers ACTION_START with flags 0 and start id 1, as Android delivers a first start
		// command; savedCacheLoadsInANewService calls this again to get a second instance.
		return Robolectric.buildService(AudioCacheService.class, new Intent(AudioCacheService.ACTION_START))
				.create().startCommand(0, 1).get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the service that was started last, as Android would, on this thread. */
	static Intent runStarted(final Application app, final Class<? extends IntentService> type) throws Exception {
		// getNextStartedService takes the intent off the shadow's queue, so repeated calls walk
		// through the starts in turn; the class check fails when the queued start is for another
		// service.
		final Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		final IntentService started = Robolectric.buildService(type, intent).create().get();
		// onHandleIntent is protected, so it is looked up on the subclass, which must declare it,
		// and made accessible; invoking it directly runs the whole job on this thread.
		final Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(started, intent);
		idle();
		return intent;
	}

	private List<String> broadcastsSince(final int before) {
		final List<String> actions = new ArrayList<String>();
		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (final Intent intent : sent.subList(before, sent.size())) {
			if (intent.getAction().startsWith("com.bribera.topringtonenokiajadul.AudioCache.broadcast.")) {
				// 55 is the length of the prefix checked above (4 + 8 + 22 + 11 + 10 characters),
				// so an action made of that prefix plus DOWNLOADED yields DOWNLOADED.
				actions.add(intent.getAction().substring(55));
			}
		}
		return actions;
	}

	private Intent last(final String name) {
		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Walks backwards so the newest match wins when an action was sent more than once; callers
		// pass a longer suffix such as AudioCache.broadcast.ERROR to narrow what endsWith accepts.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (sent.get(i).getAction().endsWith(name)) {
				return sent.get(i);
			}
		}
		throw new AssertionError("no broadcast " + name);
	}

	private void download(final String uri) throws Exception {
		// Start id 2 follows the 1 used by setUp; runStarted then runs the FileDownloader job the
		// service started.
		service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 2);
		runStarted(app, FileDownloader.class);
	}

	@Test
	public void downloadCachesTheServedFile() throws Exception {
		final String uri = server.url("/tone.mp3");
		final int before = shadowOf(app).getBroadcastIntents().size();
		download(uri);
		assertTrue(broadcastsSince(before).containsAll(List.of("DOWNLOADING", "DOWNLOADED")));
		assertTrue(broadcastsSince(before).indexOf("DOWNLOADING") < broadcastsSince(before).indexOf("DOWNLOADED"));
		assertTrue(service.isDownloaded(uri));
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
		assertEquals(service.getFilePath(uri), last("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertTrue(service.getFilePath(uri).startsWith(service.getCacheDirectory()));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
		assertFalse(new File(service.getTempPath(uri)).exists());

		final int requests = server.requests.get();
		final int again = shadowOf(app).getBroadcastIntents().size();
		// A second request for a cached URI must start no FileDownloader and send no request: it
		// only broadcasts STATUS_CHANGE then ALREADY_IN_CACHE and leaves the status READY.
		assertTrue(service.startDownload(uri, false, false));
		idle();
		assertEquals(List.of("STATUS_CHANGE", "ALREADY_IN_CACHE"), broadcastsSince(again));
		assertEquals(CacheStatus.READY, service.getStatus(uri));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(requests, server.requests.get());
	}

	@Test
	public void anHtmlAnswerOrA404IsAnError() throws Exception {
		// Both answers must end in ERROR, with a message and the URI in the ERROR broadcast, and
		// leave neither the cached nor the temporary file behind.
		for (final String path : new String[] {"/page.mp3", "/missing.mp3"}) {
			final String uri = server.url(path);
			download(uri);
			assertEquals(CacheStatus.ERROR, service.getStatus(uri));
			assertFalse(service.isDownloaded(uri));
			assertTrue(last("AudioCache.broadcast.ERROR").hasExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
			assertEquals(uri, last("AudioCache.broadcast.ERROR").getStringExtra(AudioCacheService.EXTRA_FILE));
			assertFalse(new File(service.getFilePath(uri)).exists());
			assertFalse(new File(service.getTempPath(uri)).exists());
		}
	}

	@Test
	public void cancelDownloadStopsAHeldDownload() throws Exception {
		final String uri = server.url("/held.mp3");
		assertTrue(service.startDownload(uri, false, false));
		final Intent download = shadowOf(app).getNextStartedService();
		// FileDownloader runs through its controller here instead of runStarted, so the held
		// request does not block this thread; each loop polls at most 200 times, 20 ms apart
		// (about four seconds), idling the main looper each time.
		final ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
		downloader.startCommand(0, 1);
		for (int i = 0; i < 200 && service.getStatus(uri) != CacheStatus.DOWNLOADING; i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(CacheStatus.DOWNLOADING, service.getStatus(uri));

		service.cancelDownload(uri);
		// cancelDownload starts FileDownloader again with ACTION_CANCEL; only delivering that
		// intent to the same controller, with start id 2, lets it reach the running download.
		final Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
		downloader.withIntent(cancel).startCommand(0, 2);
		// a request that the cancel could not stop gets its answer, which must not be kept
		server.release.countDown();
		for (int i = 0; i < 200 && service.getStatus(uri) != CacheStatus.CANCELLED; i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(CacheStatus.CANCELLED, service.getStatus(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertFalse(new File(service.getTempPath(uri)).exists());

		// the worker is still there for the next download
		final String next = server.url("/tone.mp3");
		assertTrue(service.startDownload(next, false, false));
		// Start id 3 on the same controller shows that one FileDownloader instance goes on serving
		// after a cancel.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
		for (int i = 0; i < 200 && !service.isDownloaded(next); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(service.isDownloaded(next));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		final String uri = server.url("/tone.mp3");
		download(uri);
		final String path = service.getFilePath(uri);
		service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 3);
		// Deletion ends asynchronously, so this polls until the file is gone and the status is
		// READY again.
		for (int i = 0; i < 200 && new File(path).exists() || !service.getStatus(uri).equals(CacheStatus.READY); i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(path, last("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(new File(path).exists());
		assertFalse(service.isDownloaded(uri));
	}

	@Test
	public void savedCacheLoadsInANewService() throws Exception {
		final String uri = server.url("/tone.mp3");
		download(uri);
		service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "a.dat"), 0, 3);
		runStarted(app, AudioCacheSaver.class);
		assertEquals("a.dat", last("AudioCache.broadcast.SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));

		final AudioCacheService fresh = startCacheService();
		// A new instance knows nothing of the earlier download until ACTION_LOAD_CACHE reads
		// a.dat; after that it reports the same path as the first instance.
		assertFalse(fresh.isDownloaded(uri));
		fresh.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "a.dat"), 0, 2);
		runStarted(app, AudioCacheLoader.class);
		assertTrue(fresh.isDownloaded(uri));
		assertEquals(service.getFilePath(uri), fresh.getFilePath(uri));
	}

	@Test
	public void selectRingtoneSavesTheFirstCacheThenLoadsTheSecond() throws Exception {
		service.selectRingtone("first.dat");
		assertEquals("first.dat", runStarted(app, AudioCacheLoader.class).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		final String uri = server.url("/tone.mp3");
		download(uri);

		// Switching saves the current file before loading the new one, and that order is checked
		// because runStarted checks each intent's class; the second cache does not hold the tone.
		service.selectRingtone("second.dat");
		assertEquals("first.dat", runStarted(app, AudioCacheSaver.class).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertEquals("second.dat", runStarted(app, AudioCacheLoader.class).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertEquals("second.dat", last("AudioCache.broadcast.LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertFalse(service.isDownloaded(uri));

		service.selectRingtone("first.dat");
		runStarted(app, AudioCacheSaver.class);
		runStarted(app, AudioCacheLoader.class);
		assertTrue(service.isDownloaded(uri));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aBoundClientStartsADownload() throws Exception {
		// onBind returns a ServiceBinder whose getService gives back this same instance; the cast
		// is unchecked, hence the suppression.
		final AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
		final String uri = server.url("/tone.mp3");
		assertTrue(bound.startDownload(uri, false, true));
		final Intent request = runStarted(app, FileDownloader.class);
		assertEquals("audio/*", request.getStringExtra(FileDownloader.EXTRA_ACCEPT_HEADER));
		assertTrue(last("AudioCache.broadcast.DOWNLOADED").getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		assertTrue(bound.isDownloaded(uri));
	}
}
