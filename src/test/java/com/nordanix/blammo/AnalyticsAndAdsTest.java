/*
 * Robolectric tests of the analytics session and the banner ad. The first test reads the lines
 * GluFlurry logs under the FlurryAgent tag to check that events and errors are sent only between
 * init or resume and pause. The second shows the Tapjoy banner, checks its placement and size,
 * then hides it.
 */
package com.nordanix.blammo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapjoy.TapjoyConnect;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAndAdsTest
{
	private static String lastFlurryLine()
	{
		List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("FlurryAgent");
		// Throws when nothing has been logged under the tag yet.
		return lines.get(lines.size() - 1).msg;
	}

	@Test
	public void analyticsSendsEventsOnlyWhileItsSessionIsOpen() throws Exception
	{
		Host.startGame();
		// destroy first, so init opens a new session whatever earlier tests left open; with the
		// Amazon market the logged key differs from the one GameTest sees.
		GluFlurry.destroy();
		GluFlurry.init(Blammo.instance, Blammo.MARKET_TYPE_AMAZON);
		assertEquals("session started with key FLURRY_LIVE_KEY_1_PLACEHOLDER", lastFlurryLine());
		// logEvent answers 1 when the event was sent, and the regex below lets other entries come
		// before string and long.
		assertEquals(1, GluFlurry.logEvent("LEVEL_UP", 5, "forest"));
		assertTrue(lastFlurryLine().matches("event LEVEL_UP \\{.*string=forest, long=5\\}"));
		GluFlurry.logEvent(GluFlurry.EVENT_NATIVE_START);
		assertEquals("event EVENT_NATIVE_START {DEVICE_ROOTED=false, string=, long=0}", lastFlurryLine());

		GluFlurry.pause();
		assertEquals("session ended", lastFlurryLine());
		// While paused, logEvent answers 0 and reportError logs nothing, so the last line is still
		// the session end.
		assertEquals(0, GluFlurry.logEvent("WHILE_PAUSED", 1, null));
		GluFlurry.reportError("E1", new IOException("disk"));
		assertEquals("session ended", lastFlurryLine());

		GluFlurry.resume();
		assertEquals("session started with key FLURRY_LIVE_KEY_1_PLACEHOLDER", lastFlurryLine());
		GluFlurry.reportError("E1", new IOException("disk"));
		assertEquals("error E1: java.io.IOException: disk (java.io.IOException: disk)", lastFlurryLine());
	}

	@Test
	public void bannerIsShownScaledAtTheBottomAndHiddenForANewOne() throws Exception
	{
		Blammo game = Host.startGame().get();
		View banner = TapjoyConnect.getTapjoyConnectInstance().getBannerAdView();
		assertEquals("Ad", ((TextView) banner).getText().toString());
		game.showTapjoyBannerView();
		// The banner change is checked only after the main looper runs, since show and hide take
		// effect there.
		shadowOf(Looper.getMainLooper()).idle();

		LinearLayout bottom = (LinearLayout) banner.getParent();
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, bottom.getGravity());
		assertEquals(480, banner.getLayoutParams().width);
		assertEquals(75, banner.getLayoutParams().height);
		assertTrue(bottom.getParent() != null);

		game.hideTapjoyBannerView();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, banner.getParent());
		// Hiding also leaves Tapjoy holding a different banner view for the next show.
		assertTrue(TapjoyConnect.getTapjoyConnectInstance().getBannerAdView() != banner);
	}
}
