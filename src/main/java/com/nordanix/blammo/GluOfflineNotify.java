package com.nordanix.blammo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Handles OfflineNotificationManager's actions: the game's quit, and the player's toggle of
 * offline notifications.
 */
public class GluOfflineNotify extends BroadcastReceiver
{
	private static final String TAG = "GluOfflineNotify";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		processReceive(context, intent);
	}

	public static void processReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		Log.d(TAG, "processReceive " + action);
		if (OfflineNotificationManager.INTENT_ACTION_GAME_QUIT.equals(action))
		{
			// The service keeps running after the game quits only while the player wants
			// offline notifications.
			if (!OfflineNotificationManager.getONMEnabled())
				OfflineNotificationManager.unloadONMService();
		}
		else if (OfflineNotificationManager.INTENT_ACTION_ONM_TOGGLED.equals(action))
		{
			boolean on = intent.getBooleanExtra(OfflineNotificationManager.INTENT_PARAM_TOGGLED, false);
			final int event = on ? OfflineNotificationManager.NOTIFICATION_EVENT_SET_ENABLED
					: OfflineNotificationManager.NOTIFICATION_EVENT_SET_DISABLED;
			// The service keeps the setting and is created on this (the main) thread, so the event
			// waits for it on a thread of its own, even while the game is closed.
			OfflineNotificationManager.loadONMService(context);
			new Thread()
			{
				public void run()
				{
					while (OfflineNotificationManager.instance == null)
						OfflineNotificationManager.sleep(10);
					OfflineNotificationManager.notificationEvent(event, 0, 0, null, null);
				}
			}.start();
		}
	}
}
