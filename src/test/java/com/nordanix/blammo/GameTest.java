/*
 * Robolectric tests of the running game. Each test starts the game through Host.startGame, which
 * waits for the signature check to finish the activity, then drives it as Android would. They
 * cover startup of billing, analytics and ads; touches turned into queued engine events and handed
 * over on the next frame; key routing; and focus pause and resume, with the interrupt count kept
 * across starts. They also cover music playback and its completion report, and the wake lock.
 * Engine calls are checked through the lines Host.printed captures.
 */
package com.nordanix.blammo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import com.nordanix.blammo.BlammoRenderer.BlammoTouchEvent;
import com.nordanix.blammo.BlammoRenderer.BlammoTouchEventType;
import com.nordanix.stardom.StardomApplication.StardomActivity;
import com.tapjoy.TapjoyConnect;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameTest
{
	private static BlammoOpenGLES20SurfaceView view(Blammo game)
	{
		// The game's GL view is found by id 4242, the same id Host.renderer uses.
		return (BlammoOpenGLES20SurfaceView) game.findViewById(4242);
	}

	private static boolean logged(String tag, String start)
	{
		// True when any message under the tag starts with the prefix; order and later text are
		// ignored.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.startsWith(start))
				return true;
		return false;
	}

	@Test
	public void gameStartSetsUpItsPartsThenTheSignatureCheckClosesIt() throws Exception
	{
		GluFlurry.destroy(); // a fresh process: no analytics session open
		Blammo game = Host.startGame().get();
		assertTrue(Blammo.iapInstance instanceof GoogleIAP);
		// mService is set only once the bind is answered, which Host.startGame arranges before
		// building the activity.
		assertTrue(Blammo.billingservice.mService != null);
		assertEquals("LOCAL-2.1.8", Blammo.BUILD_TAG);
		assertTrue(logged("FlurryAgent", "session started with key FLURRY_LIVE_KEY_0_PLACEHOLDER"));
		assertTrue(logged("FlurryAgent", "event EVENT_JAVA_START"));
		assertTrue(logged("FlurryAgent", "event EVENT_NATIVE_START {DEVICE_ROOTED=false"));
		assertTrue(logged("PlayHaven", "session opened with token YOUR_PLAYHAVEN_GOOGLE_TOKEN"));
		assertTrue(TapjoyConnect.getTapjoyConnectInstance().getBannerAdView() != null);
		assertTrue(view(game) != null);
		// The first broadcast sent is the purchase query, and BillingReceiver's log shows it
		// received that action.
		Intent query = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(BillingReceiver.ACTION_QUERY_PURCHASED_ITEMS, query.getAction());
		assertTrue(logged("BillingReceiver", "onReceive " + BillingReceiver.ACTION_QUERY_PURCHASED_ITEMS));
		// The signature check shows this toast and sets goingToDie as it closes the game.
		assertEquals("Not a genuine copy... Closing", ShadowToast.getTextOfLatestToast());
		assertTrue(Blammo.goingToDie);
	}

	private static MotionEvent touch(int action, long downTime, long eventTime, float x, float y)
	{
		// One pointer at (x, y) with no meta state; downTime and eventTime give the press duration
		// the tap rule reads.
		return MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
	}

	private static MotionEvent twoFingers(int action, float secondX)
	{
		PointerProperties[] ids = { new PointerProperties(), new PointerProperties() };
		PointerCoords[] at = { new PointerCoords(), new PointerCoords() };
		ids[0].id = 0;
		ids[1].id = 1;
		at[0].x = 10;
		at[0].y = 20;
		at[1].x = secondX;
		at[1].y = 40;
		// Two pointers with ids 0 and 1, the first at (10, 20) and the second at (secondX, 40);
		// the action may carry a pointer index in its upper bits.
		return MotionEvent.obtain(0, 50, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesAreQueuedByTheirRulesAndTheNextFrameHandsThemToTheEngine() throws Exception
	{
		Blammo game = Host.startGame().get();
		BlammoOpenGLES20SurfaceView view = view(game);
		final BlammoRenderer renderer = Host.renderer(game);

		assertTrue(view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1000, 1000, 100, 100)));
		assertTrue(view.onTouchEvent(touch(MotionEvent.ACTION_UP, 1000, 1250, 110, 110))); // quick, in place
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 2000, 2000, 100, 100));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, 2000, 2100, 110, 120)); // a swipe
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 3000, 3000, 100, 100));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, 3000, 3301, 100, 100)); // a slow press
		view.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 30));
		view.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 31));
		view.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 32));

		// There are nine events: three down and up pairs, then a move, a second-finger down and a
		// second-finger up. An up after 250 ms and 10 px each way counts one tap. After 100 ms but
		// 20 px down it is a swipe with 0, and after 301 ms without moving it is 0.
		assertEquals(9, renderer.numPendingTouchEvents);
		BlammoTouchEvent[] queued = renderer.pendingTouchEvents;
		assertEquals(BlammoTouchEventType.kBlammoTouchEvent_Down, queued[0].type);
		assertEquals(BlammoTouchEventType.kBlammoTouchEvent_Up, queued[1].type);
		assertEquals(1, queued[1].tapCount);
		assertEquals(0, queued[3].tapCount);
		assertEquals(0, queued[5].tapCount);
		assertEquals(BlammoTouchEventType.kBlammoTouchEvent_Move, queued[6].type);
		assertEquals(2, queued[6].numPoints);
		assertEquals(30f, queued[6].x[1], 0f);
		assertEquals(1, queued[6].id[1]);
		// A pointer down or up keeps the changed pointer's index from the action and puts that
		// pointer first in x, y and id.
		assertEquals(BlammoTouchEventType.kBlammoTouchEvent_Down, queued[7].type);
		assertEquals(1, queued[7].index);
		assertEquals(31f, queued[7].x[0], 0f); // where the second finger went down
		assertEquals(BlammoTouchEventType.kBlammoTouchEvent_Up, queued[8].type);
		assertEquals(1, queued[8].id[0]);

		// Drawing one frame by hand hands every queued event to the engine in queue order, empties
		// the queue, then renders.
		String engine = Host.printed(() -> {
			renderer.onDrawFrame(null);
			return null;
		});
		assertEquals(0, renderer.numPendingTouchEvents);
		assertTrue(engine.contains("engine: touch(down, index 0, taps 0, #0(100,100))\nengine: touch(up, index 0, taps 1,"));
		assertTrue(engine.contains("engine: touch(move, index 0, taps 0, #0(10,20) #1(30,40))"));
		assertTrue(engine.endsWith("engine: render()\n"));

		// The queue accepts 64 events; the next one is refused with false and not counted.
		for (int i = 0; i < BlammoRenderer.kMaxPendingTouchEvents; i++)
			assertTrue(view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 4000, 4000 + i, i, i)));
		assertFalse(view.onTouchEvent(touch(MotionEvent.ACTION_UP, 4000, 4100, 0, 0)));
		assertEquals(BlammoRenderer.kMaxPendingTouchEvents, renderer.numPendingTouchEvents);
	}

	@Test
	public void keysReachTheEngineAndItsAnswerComesBack() throws Exception
	{
		// Android gives the shown window focus, so that keys reach its focused view.
		final BlammoOpenGLES20SurfaceView view = view(Host.startGame().windowFocusChanged(true).get());
		final KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		String engine = Host.printed(() -> {
			// Through the window, as Android hands a key on: the pre-IME step, then onKeyDown.
			view.getViewRootImpl().dispatchInputEvent(back);
			shadowOf(Looper.getMainLooper()).idle();
			return null;
		});
		// Key code 4 is KEYCODE_BACK and action 0 is ACTION_DOWN. The engine declines the pre-IME
		// step, so the key goes on to onKeyDown, which it takes.
		assertEquals("engine: keyPreIme(4, action 0) -> false\nengine: keyDown(4) -> true\n", engine);
		assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, back));
	}

	@Test
	public void focusPausesAndResumesAndInterruptsAreKeptForTheNextStart() throws Exception
	{
		ActivityController<StardomActivity> controller = Host.startGame();
		final Blammo game = controller.get();
		String engine = Host.printed(() -> {
			// Losing focus pauses the engine and closes the analytics session, and regaining focus
			// resumes both.
			game.onWindowFocusChanged(false);
			assertFalse(GluFlurry.flurry_isInit);
			game.onWindowFocusChanged(true);
			assertTrue(GluFlurry.flurry_isInit);
			return null;
		});
		assertEquals("engine: pause()\nengine: resume()\n", engine);

		int before = Blammo.interruptsOccurred;
		// Pausing and stopping counts one more interrupt and saves the count under FA in the
		// Tapjoy preferences.
		controller.pause().stop();
		assertEquals(before + 1, game.getSharedPreferences("Tapjoy", 0).getInt("FA", -1));
		// Clearing the in-memory count shows that the next start reads it back from the
		// preferences.
		Blammo.interruptsOccurred = 0;
		Host.startGame();
		assertEquals(before + 1, Blammo.interruptsOccurred);
	}

	@Test
	public void musicAskedBeforeItIsPreparedPlaysOnceReadyAndReportsItsEnd() throws Exception
	{
		Blammo game = Host.startGame().get();
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Each player gets a 60 s track that takes 10 ms to prepare, so the looper's clock must
		// advance before playback begins.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
		Sound track = new Sound("music/title.ogg", 1, Host.renderer(game), game);
		// The handle the engine receives on completion is the value set here, 77.
		track.setPointer(77);
		// Asking to play with looping before preparation only records the request; playback begins
		// once the player is ready.
		track.startPlay(true);
		MediaPlayer player = players.get(0);
		assertFalse(player.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());

		String engine = Host.printed(() -> {
			shadowOf(player).invokeCompletionListener();
			return null;
		});
		// Completion releases the player, leaving it in END, and reports the track's handle to the
		// engine.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertEquals("engine: trackPlaybackComplete(77)\n", engine);

		// Each replay after completion sets up a new player from the asset and closes the asset's
		// descriptor: open files grow by no more than the host's own handle on the package a replay.
		int open = new File("/proc/self/fd").list().length;
		for (int replay = 1; replay <= 3; replay++)
		{
			// Each replay creates a new player, which the create listener adds to players at the
			// replay's index.
			track.startPlay(false);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
			shadowOf(players.get(replay)).invokeCompletionListener();
		}
		assertTrue(new File("/proc/self/fd").list().length - open <= 3);
	}

	@Test
	public void wakeLockIsTakenOnceAndLetGo() throws Exception
	{
		Blammo game = Host.startGame().get();
		game.acquireWakeLock();
		android.os.PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// A second acquire reuses the held lock instead of taking another, and one release lets it
		// go.
		game.acquireWakeLock();
		assertTrue(lock == ShadowPowerManager.getLatestWakeLock() && lock.isHeld());
		game.releaseWakeLock();
		assertFalse(lock.isHeld());
	}
}
