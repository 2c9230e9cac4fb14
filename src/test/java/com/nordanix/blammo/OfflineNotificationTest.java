/*
 * Tests the offline notification service under Robolectric through its static event entry point.
 * It checks which notifications are kept in the file onm, which are posted to the notification
 * manager, and how the enabled setting starts and stops the service. Each test begins from the
 * reset that freshProcess makes, creates the service as Android would after startService, drives
 * it with event calls, and reads results back by parsing onm or the shadow notification manager.
 * The manager's static instance, Blammo.instance and Blammo.m_appPaused are shared state that a
 * test sets before the events whose outcome depends on them.
 */
package com.nordanix.blammo;

import static com.nordanix.blammo.OfflineNotificationManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.nordanix.stardom.StardomApplication;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineNotificationTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * onm is located from the parent folder of the setting file, so freshProcess can delete both
	 * before each test.
	 */
	private final File onm = new File(new File(getONMEnabledFilename()).getParentFile(), "onm");
	private OfflineNotificationManager service;

	/** A fresh process: no service, no saved notifications or setting, the game closed. */
	@Before
	public void freshProcess()
	{
		// stopService unloads again after each test, so every test starts and ends with no loaded
		// service.
		unloadONMService();
		onm.delete();
		new File(getONMEnabledFilename()).delete();
		// Clears earlier startService records, so peekNextStartedService and getNextStartedService
		// see only the starts the current test causes.
		shadowOf(app).clearStartedServices();
		// Null here means the game is closed; tests that need the game open put a built activity
		// here.
		Blammo.instance = null;
	}

	@After
	public void stopService()
	{
		unloadONMService();
	}

	/** Android's part after startService: creates the service. */
	private OfflineNotificationManager createService()
	{
		// create() runs onCreate; the result is kept in service so tests can call
		// processNotificationQueue and check isStoppedBySelf on it.
		return service = Robolectric.buildService(OfflineNotificationManager.class).create().get();
	}

	/**
	 * Passes straight to notificationEvent; as the asserts below show, the int answer is 1 when an
	 * add, remove or status query succeeds and 0 when it does not.
	 */
	private static int event(int e, long displayAt, long displayUntil, String message, String payload)
	{
		return notificationEvent(e, displayAt, displayUntil, message, payload);
	}

	/** The notifications kept in the file onm, as "message/payload". */
	private List<String> stored() throws Exception
	{
		List<String> kept = new ArrayList<String>();
		try (FileInputStream in = new FileInputStream(onm))
		{
			// Each record in onm is two longs, which are not compared here, followed by the
			// message and payload strings; reading stops when no bytes remain.
			while (in.available() > 0)
			{
				readLong(in);
				readLong(in);
				// Java evaluates the operands left to right, so the message is read before the
				// payload.
				kept.add(readString(in) + "/" + readString(in));
			}
		}
		return kept;
	}

	private List<Notification> posted()
	{
		// Lists every notification posted during the current test.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void notificationsAreScheduledKeptAndRemoved() throws Exception
	{
		createService();
		// 3600000 ms is one hour ahead, so this notification is not yet due.
		long at = System.currentTimeMillis() + 3600000;
		assertEquals(1, event(NOTIFICATION_EVENT_ADD_NOTIFICATION, at, 0, "Raid is ready", "raid"));
		// Adding an identical notification again answers 0, and so does an add with a null
		// message.
		assertEquals(0, event(NOTIFICATION_EVENT_ADD_NOTIFICATION, at, 0, "Raid is ready", "raid"));
		assertEquals(0, event(NOTIFICATION_EVENT_ADD_NOTIFICATION, at, 0, null, "raid"));
		// With the FROM_NOW kinds, displayAt is taken as an offset from now, here 60000 ms.
		assertEquals(1, event(NOTIFICATION_EVENT_ADD_NOTIFICATION_DISPLAY_FROM_NOW, 60000, 0, "Energy full", "energy"));
		// Neither of these two unique adds is kept: the first repeats a stored message and the
		// second a stored payload, as the assert on stored() shows.
		event(NOTIFICATION_EVENT_ADD_NOTIFICATION_DISPLAY_UNIQUE_FROM_NOW, 1000, 0, "Energy full", "other");
		event(NOTIFICATION_EVENT_ADD_NOTIFICATION_DISPLAY_UNIQUE_FROM_NOW, 1000, 0, "Other text", "energy");
		event(NOTIFICATION_EVENT_ADD_NOTIFICATION_DISPLAY_UNIQUE_FROM_NOW, 1000, 0, "Crops grown", "farm");
		event(NOTIFICATION_EVENT_ADD_NOTIFICATION_DISPLAY_UNIQUE_FROM_NOW, 1000, 0, "Daily reward", ""); // kept as null
		// Records are stored in the order they were added.
		assertEquals(Arrays.asList("Raid is ready/raid", "Energy full/energy", "Crops grown/farm", "Daily reward/null"), stored());

		// Unloading and then creating the service again shows that the list survives through onm.
		unloadONMService();
		createService(); // loads the file back
		// The first removal answers 1; once the record is gone, the same removal answers 0.
		assertEquals(1, event(NOTIFICATION_EVENT_REMOVE_NOTIFICATION, at, 0, "Raid is ready", "raid"));
		assertEquals(0, event(NOTIFICATION_EVENT_REMOVE_NOTIFICATION, at, 0, "Raid is ready", "raid"));
		// Removes every stored notification whose payload is "energy", here just one.
		event(NOTIFICATION_EVENT_REMOVE_NOTIFICATIONS_WITH_THIS_PAYLOAD, 0, 0, null, "energy");
		assertEquals(Arrays.asList("Crops grown/farm", "Daily reward/null"), stored());
		// REMOVE_ALL answers 1 while something is stored and 0 on an empty list.
		assertEquals(1, event(NOTIFICATION_EVENT_REMOVE_ALL_NOTIFICATIONS, 0, 0, null, null));
		assertEquals(0, event(NOTIFICATION_EVENT_REMOVE_ALL_NOTIFICATIONS, 0, 0, null, null));
		assertEquals(0, stored().size());
	}

	@Test
	public void dueNotificationsArePostedOnlyWhileTheGameIsClosedOrPaused() throws Exception
	{
		createService();
		// A zero offset makes the notification due at once.
		event(NOTIFICATION_EVENT_ADD_NOTIFICATION_DISPLAY_FROM_NOW, 0, 0, "Energy full", "energy");
		// Given the current time, the queue posts what is due; Blammo.instance is null, so the
		// game counts as closed.
		service.processNotificationQueue(System.currentTimeMillis());
		Notification shown = posted().get(0);
		assertEquals("Stardom", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Energy full", shown.extras.getString(Notification.EXTRA_TEXT));
		// The payload is carried as the ticker text.
		assertEquals("energy", shown.tickerText);
		// Tapping the notification opens StardomActivity through its contentIntent.
		assertEquals(StardomApplication.StardomActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		// A posted notification leaves its payload for the game; HAS_PAYLOAD reports it until
		// CLEAR_PAYLOAD.
		assertEquals(1, event(NOTIFICATION_EVENT_HAS_PAYLOAD, 0, 0, null, null));
		event(NOTIFICATION_EVENT_CLEAR_PAYLOAD, 0, 0, null, null);
		assertEquals(0, event(NOTIFICATION_EVENT_HAS_PAYLOAD, 0, 0, null, null));

		// A built but unstarted activity is enough for the game to count as open.
		Blammo.instance = Robolectric.buildActivity(Activity.class).get();
		Blammo.m_appPaused = false; // the game in front: dropped, its payload kept
		event(NOTIFICATION_EVENT_ADD_NOTIFICATION_DISPLAY_FROM_NOW, 0, 0, "Crops grown", "farm");
		service.processNotificationQueue(System.currentTimeMillis());
		// Still only one notification is posted, yet the next line shows the payload of the
		// dropped one is kept.
		assertEquals(1, posted().size());
		assertEquals(1, event(NOTIFICATION_EVENT_HAS_PAYLOAD, 0, 0, null, null));
		event(NOTIFICATION_EVENT_CLEAR_PAYLOAD, 0, 0, null, null);

		// One second ago, used for both displayAt and displayUntil.
		long past = System.currentTimeMillis() - 1000;
		event(NOTIFICATION_EVENT_ADD_NOTIFICATION, past, past, "Too late", "late"); // expired: removed unsent
		// A paused game counts like a closed one, so due notifications are posted again.
		Blammo.m_appPaused = true;
		event(NOTIFICATION_EVENT_ADD_NOTIFICATION_DISPLAY_FROM_NOW, 0, 0, "Raid is ready", "raid");
		service.processNotificationQueue(System.currentTimeMillis()); // one pass removes both neighbours
		List<String> texts = new ArrayList<String>();
		for (Notification n : posted())
			texts.add(n.extras.getString(Notification.EXTRA_TEXT));
		// Sorted so the check does not rely on the order in which the notifications are listed.
		Collections.sort(texts);
		// "Energy full" comes from the first pass; "Too late" is absent.
		assertEquals(Arrays.asList("Energy full", "Raid is ready"), texts);
		// After the pass, nothing is left in onm.
		assertEquals(0, stored().size());
	}

	@Test
	public void instantNotificationIsPostedAtOnceWithId123()
	{
		createService();
		// A null message is refused with 0, and nothing is posted.
		assertEquals(0, event(NOTIFICATION_EVENT_INSTANT_NOTIFICATION, 0, 0, null, "gift"));
		assertEquals(1, event(NOTIFICATION_EVENT_INSTANT_NOTIFICATION, 0, 0, "A gift is waiting", "gift"));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted at once under id 123, with no call to
		// processNotificationQueue.
		assertEquals("A gift is waiting", shadowOf(manager).getNotification(123).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void theSettingIsKeptAndStartsOrStopsTheService() throws Exception
	{
		// The game counts as open while SET_ENABLED runs.
		Blammo.instance = Robolectric.buildActivity(Activity.class).get();
		// A one-element array lets the lambda on the other thread hand back its answer.
		final int[] answer = { -1 };
		// SET_ENABLED waits for the service that it starts, as the engine's thread would.
		Thread engine = new Thread(() -> answer[0] = event(NOTIFICATION_EVENT_SET_ENABLED, 0, 0, null, null));
		engine.start();
		// The engine thread blocks until the service exists; once its start is recorded, creating
		// the service here lets SET_ENABLED return.
		Host.await(() -> shadowOf(app).peekNextStartedService() != null);
		createService();
		// The 10-second limit keeps a stuck wait from blocking the run; the asserts then fail
		// instead.
		engine.join(10000);
		// SET_ENABLED itself answers 0, while the setting it turned on is read back through
		// getONMEnabled and GET_ENABLED_STATUS.
		assertEquals(0, answer[0]);
		assertTrue(getONMEnabled());
		assertEquals(1, event(NOTIFICATION_EVENT_GET_ENABLED_STATUS, 0, 0, null, null));

		handleGameLetDestroy(); // notifications on: the service stays
		// It is the same object created above.
		assertTrue(instance == service);

		// A toggle broadcast with false turns the setting off; the wait covers the service
		// stopping itself and clearing instance.
		app.sendBroadcast(new Intent(INTENT_ACTION_ONM_TOGGLED).putExtra(INTENT_PARAM_TOGGLED, false));
		Host.await(() -> instance == null);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(getONMEnabled());

		// A new service reads the setting as off.
		createService();
		assertEquals(0, event(NOTIFICATION_EVENT_GET_ENABLED_STATUS, 0, 0, null, null));
		handleGameLetDestroy(); // notifications off: the game's quit stops the service
		assertEquals(null, instance);
		assertTrue(shadowOf(service).isStoppedBySelf());

		// The game closed and the service stopped: the toggle returns at once and starts the service.
		Blammo.instance = null;
		// Clears the earlier starts, so the wait below sees only the start this broadcast causes.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(INTENT_ACTION_ONM_TOGGLED).putExtra(INTENT_PARAM_TOGGLED, true));
		Host.await(() -> shadowOf(app).peekNextStartedService() != null);
		createService();
		// Waits until the first int in the setting file reads 1, which shows the setting was
		// written as on.
		Host.await(() -> {
			try (FileInputStream in = new FileInputStream(getONMEnabledFilename()))
			{
				return readInt(in) == 1;
			}
		});
		// The new service stays loaded and has not stopped itself.
		assertTrue(instance == service);
		assertFalse(shadowOf(service).isStoppedBySelf());
	}
}
