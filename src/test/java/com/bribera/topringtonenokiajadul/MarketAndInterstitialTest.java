/*
 * Checks where the market links of Market172640 and a screen's options menu lead, and when
 * InterstitialController runs the action it is given, including the audio it pauses and resumes
 * around an interstitial. Tests swap the static MarketHelper.targetStore and
 * InterstitialController.helper, and tearDown puts the defaults back. The interstitial tests
 * record one ordered list of events, taken from the action, from TestInterstitial and from whether
 * the audio-state receiver is still registered.
 */
package com.bribera.topringtonenokiajadul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MarketAndInterstitialTest {

	private static final String SUBLINK = "details?id=com.bribera.topringtonenokiajadul";

	private Application app;
	private Activity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Market172640.runIntent starts its activities from this activity, so nextViewed reads
		// them from this activity's shadow.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Both fields are static and outlive one test, so each test leaves the defaults for the
		// next.
		MarketHelper.targetStore = MarketHelper.GOOGLE_PLAY;
		InterstitialController.helper = new InterstitialHelper();
	}

	private Uri nextViewed() {
		// If nothing was started this is null and the next line throws, so a link that did not
		// open fails the test.
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getData();
	}

	/** Lets only the given links be opened. */
	private void appsFor(final String... links) {
		// With this set, the shadow only starts intents that something resolves. A call with no
		// links therefore lets nothing open.
		shadowOf(app).checkActivities(true);
		for (final String link : links) {
			final ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = "viewer";
			info.activityInfo.name = "Viewer";
			// The resolve matches only a VIEW intent for exactly this URI. The package and name
			// are arbitrary.
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
		}
	}

	@Test
	public void theOptionsMenuOpensThisAppInGooglePlay() throws Exception {
		final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// A bind to AudioCacheService from the screen receives the binder of a service created
		// here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		final Audio227650 screen = Robolectric.buildActivity(Audio227650.class).setup().get();
		shadowOf(screen).clickMenuItem(1);
		assertEquals(Uri.parse("market://" + SUBLINK), shadowOf(screen).getNextStartedActivity().getData());
		// the interstitial ends, so that no test after this one finds its state receiver set
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
	}

	@Test
	public void withoutAMarketAppTheWebLinkOpens() {
		appsFor("http://play.google.com/store/apps/" + SUBLINK);
		new Market172640().runIntent(activity);
		assertEquals(Uri.parse("http://play.google.com/store/apps/" + SUBLINK), nextViewed());
	}

	@Test
	public void theAmazonStoreOpensTheAppIdOrTellsTheUser() {
		MarketHelper.targetStore = MarketHelper.AMAZON;
		new Market172640().runIntent(activity);
		assertEquals(Uri.parse("amzn://apps/android?p=com.bribera.topringtonenokiajadul"), nextViewed());
		// A developer link gives an empty name rather than an app id.
		assertEquals("", MarketHelper.getAmazonAppName("developer?id=Bribera"));

		// Nothing resolves now, so neither link opens and the user gets the toast.
		appsFor();
		new Market172640().runIntent(activity);
		assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
		// With only the web link resolvable, the second attempt falls back to it.
		appsFor("http://www.amazon.com/gp/mas/dl/android?p=com.bribera.topringtonenokiajadul");
		new Market172640().runIntent(activity);
		assertEquals(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.bribera.topringtonenokiajadul"), nextViewed());
	}

	/** An interstitial whose timing the test sets and whose end the test calls. */
	private static final class TestInterstitial extends InterstitialHelperBase {
		/**
		 * An ActionTiming value, returned by getState, that picks the moment the pending action
		 * runs.
		 */
		final int timing;
		/**
		 * What showFor reports. With ON_FINISH and false, the action runs at once, because nothing
		 * will finish.
		 */
		final boolean shows;
		/**
		 * The same list that run's action lambda writes to, so everything lands in one sequence.
		 */
		final List<String> events;

		TestInterstitial(final int timing, final boolean shows, final List<String> events) {
			this.timing = timing;
			this.shows = shows;
			this.events = events;
		}

		@Override
		protected int getState() {
			return timing;
		}

		@Override
		protected void load() {
		}

		/**
		 * Always loaded and available, so every show in these tests reaches showFor.
		 */
		@Override
		protected boolean isLoaded() {
			return true;
		}

		@Override
		protected boolean isAvailableFor(final Activity activity) {
			return true;
		}

		@Override
		protected boolean showFor(final Activity activity) {
			events.add("shown");
			return shows;
		}

		/**
		 * onFinished runs before the record, so an action that it triggers appears before
		 * "finished".
		 */
		void finish() {
			onFinished();
			events.add("finished");
		}

		void fail() {
			onFailed();
			events.add("failed");
		}
	}

	/**
	 * A registered receiver whose wrapper's text names AudioServiceReceiver shows that the
	 * controller is still waiting for the interstitial to end.
	 */
	private boolean stateReceiverRegistered() {
		for (final Object wrapper : shadowOf(app).getRegisteredReceivers()) {
			if (wrapper.toString().contains("AudioServiceReceiver")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Trace for ON_FINISH, shown and finishing: show adds "shown" and the receiver stays, giving
	 * "showing". Then finish runs the action and adds "finished", and the receiver is gone, giving
	 * "done".
	 */
	private List<String> run(final int timing, final boolean shows, final boolean finishes) {
		final List<String> events = new ArrayList<String>();
		final TestInterstitial interstitial = new TestInterstitial(timing, shows, events);
		InterstitialController.helper = interstitial;
		InterstitialController.show(activity, () -> events.add("action"));
		events.add(stateReceiverRegistered() ? "showing" : "done");
		if (finishes) {
			interstitial.finish();
		} else {
			interstitial.fail();
		}
		events.add(stateReceiverRegistered() ? "showing" : "done");
		return events;
	}

	@Test
	public void thePendingActionRunsOnceAtItsMoment() {
		// BEFORE_SHOW and AFTER_SHOW place the action around showFor. ON_FINISH runs it at once
		// when nothing is shown, never when the ad fails, while ON_FINISH_OR_FAIL runs it on
		// failure too.
		assertEquals(List.of("action", "shown", "done", "finished", "done"), run(ActionTiming.BEFORE_SHOW, true, true));
		assertEquals(List.of("shown", "action", "done", "finished", "done"), run(ActionTiming.AFTER_SHOW, true, true));
		assertEquals(List.of("shown", "action", "done", "failed", "done"), run(ActionTiming.ON_FINISH, false, false));
		assertEquals(List.of("shown", "showing", "action", "finished", "done"), run(ActionTiming.ON_FINISH, true, true));
		assertEquals(List.of("shown", "showing", "failed", "done"), run(ActionTiming.ON_FINISH, true, false));
		assertEquals(List.of("shown", "showing", "action", "failed", "done"), run(ActionTiming.ON_FINISH_OR_FAIL, true, false));
	}

	@Test
	public void theItemPausedForTheInterstitialPlaysAgain() {
		final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		final AudioItem item = new AudioItem("Tone", "A tone", "http://127.0.0.1/tone.mp3", 1000);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/tmp/tone.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The media info for the file lets the shadow player prepare it. Without it, the play
		// command would not reach a playing state.
		audio.withIntent(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_CURRENT_ITEM, (Parcelable) item)
				.putExtra(AudioService.EXTRA_FILE, "/tmp/tone.mp3")).startCommand(0, 1);

		final List<String> events = new ArrayList<String>();
		final TestInterstitial interstitial = new TestInterstitial(ActionTiming.ON_FINISH, true, events);
		InterstitialController.helper = interstitial;
		// An ON_FINISH interstitial first asks AudioService to pause, which the next lines check.
		InterstitialController.show(activity, () -> events.add("action"));
		final Intent pause = shadowOf(app).getNextStartedService();
		assertEquals(AudioService.ACTION_PAUSE, pause.getAction());
		audio.withIntent(pause).startCommand(0, 2);
		// Idling delivers the service's Paused broadcast to the controller's receiver, which
		// captures the current item.
		shadowOf(Looper.getMainLooper()).idle();
		// False means the paused item was captured and nothing more is awaited.
		assertFalse(InterstitialHelperBase.awaitingCurrentItem);
		// a state broadcast without a state, or with a name that is no state, is passed over
		app.sendBroadcast(new Intent(AudioService.BROADCAST_STATE_CHANGED));
		app.sendBroadcast(new Intent(AudioService.BROADCAST_STATE_CHANGED).putExtra(AudioService.EXTRA_STATE, "Seeking"));
		shadowOf(Looper.getMainLooper()).idle();
		// a later Paused broadcast does not replace the captured item
		app.sendBroadcast(new Intent(AudioService.BROADCAST_STATE_CHANGED).putExtra(AudioService.EXTRA_STATE, "Paused")
				.putExtra(AudioService.EXTRA_CURRENT_ITEM, (Parcelable) new AudioItem("Other", "", "http://127.0.0.1/other.mp3", 0)));
		// The Other item must be ignored, or the resume below would play the wrong path.
		shadowOf(Looper.getMainLooper()).idle();

		// Finishing sends the resume request and runs the pending action.
		interstitial.finish();
		final Intent resume = shadowOf(app).getNextStartedService();
		audio.withIntent(resume).startCommand(0, 3);
		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		final Intent last = sent.get(sent.size() - 1);
		assertEquals("Playing", last.getStringExtra(AudioService.EXTRA_STATE));
		// The resumed item is the one paused for the interstitial, not the one from the later
		// broadcast.
		assertEquals(item.path, ((AudioItem) last.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM)).path);
		assertEquals(List.of("shown", "action", "finished"), events);
		// After the interstitial ends, its state receiver is unregistered.
		assertTrue(!stateReceiverRegistered());
	}
}
