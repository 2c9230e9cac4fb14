/*
 * Tests the expansion-file step under Robolectric: DownloaderActivity and
 * StardomDownloaderService. Before each test, external storage is mounted and the expected file
 * size VersionCheck.mResourceChecksum is set to 4096. A file of exactly that size lets the
 * activity start the game at once. Otherwise the activity starts the download service, which
 * runDownloadService creates, starts and makes bindable by hand, and the tests read the screen's
 * status and the alarm the service schedules.
 */
package com.nordanix.stardom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader_impl.DownloaderActivity;
import com.nordanix.blammo.Blammo;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void mountedStorageAndShippedSize()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The obb file below is given exactly this length.
		VersionCheck.mResourceChecksum = 4096;
		shadowOf(app).clearStartedServices(); // the application's start of the notification service
	}

	/** Android's part after startService: creates the service, starts it and answers binds with it. */
	private StardomDownloaderService runDownloadService()
	{
		// Takes the start recorded by DownloaderActivity, so this must run after the activity's
		// create.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(StardomDownloaderService.class.getName(), start.getComponent().getClassName());
		StardomDownloaderService service = Robolectric.buildService(StardomDownloaderService.class, start)
				.create().startCommand(0, 1).get();
		// Binds to StardomDownloaderService from now on receive this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, StardomDownloaderService.class), service.onBind(start));
		return service;
	}

	@Test
	public void expansionFileWithItsSizeStartsTheGame() throws Exception
	{
		File obb = new File(Blammo.getObbName(app, 3220));
		obb.getParentFile().mkdirs();
		try (RandomAccessFile file = new RandomAccessFile(obb, "rw"))
		{
			// Gives the file the expected length of 4096 bytes.
			file.setLength(4096);
		}
		DownloaderActivity screen = Robolectric.buildActivity(DownloaderActivity.class).create().get();
		assertEquals(StardomApplication.StardomActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		// With the file in place, no download service is started.
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	@Test
	public void missingExpansionFileIsDownloadedUntilTheLicenceIsRefused()
	{
		// Only create here; the service is made before start so the activity's bind finds it.
		ActivityController<DownloaderActivity> controller = Robolectric.buildActivity(DownloaderActivity.class).create();
		runDownloadService();
		DownloaderActivity screen = controller.start().resume().visible().get();
		// Idling runs the queued main-thread work, through which the service's state reaches the
		// views.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.state_failed_unlicensed),
				((TextView) screen.findViewById(R.id.statusText)).getText().toString());
		// Nothing has been downloaded, so progress shows 0%.
		assertEquals("0%", ((TextView) screen.findViewById(R.id.progressAsPercentage)).getText().toString());
		// The game is not started.
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void theServiceAlarmStartsTheDownloadAgainWhileItIsRequired() throws Exception
	{
		Robolectric.buildActivity(DownloaderActivity.class).create();
		runDownloadService();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Fires the alarm the service scheduled, as AlarmManager would.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// The alarm starts the download service again.
		assertEquals(StardomDownloaderService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
