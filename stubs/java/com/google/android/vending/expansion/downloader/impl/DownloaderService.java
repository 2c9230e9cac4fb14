/* Stand-in for the APK expansion downloader library (not served by any registry here): only what the game uses. */
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The download service. Started, it sets its alarm (so the download goes on if the process dies)
 * and asks the licence server where this version's expansion files are, with the subclass's key
 * and salt; a refusal ends in STATE_FAILED_UNLICENSED and nothing is downloaded. Its state is kept
 * per version code, and every state and progress goes to the connected screens.
 */
public abstract class DownloaderService extends Service
{
	private static final String TAG = "DownloaderService";
	public static final String EXTRA_PENDING_INTENT = "EPI";
	private static final String PREFS = "com.google.android.vending.expansion.downloader";
	private static final long ALARM_DELAY_MS = 60 * 1000;

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	private final List<IDownloaderClient> clients = new ArrayList<IDownloaderClient>();
	private final DownloadProgressInfo progress = new DownloadProgressInfo(0, 0);
	private int state = IDownloaderClient.STATE_IDLE;

	public class LocalBinder extends Binder
	{
		public DownloaderService getService()
		{
			return DownloaderService.this;
		}
	}

	private static String stateKey(Context context) throws NameNotFoundException
	{
		return "state." + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	}

	/** The last state of this version's download. */
	public static int getStoredState(Context context) throws NameNotFoundException
	{
		return context.getSharedPreferences(PREFS, 0).getInt(stateKey(context), IDownloaderClient.STATE_IDLE);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		try
		{
			setAlarm(intent == null ? null : (PendingIntent) intent.getParcelableExtra(EXTRA_PENDING_INTENT));
			setState(IDownloaderClient.STATE_FETCHING_URL);
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			if (!LicenseServer.allowAccess(getPackageName(), versionCode, getPublicKey(), getSALT()))
				setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
		}
		catch (NameNotFoundException e)
		{
			Log.e(TAG, "package not found", e);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private void setAlarm(PendingIntent notificationClient)
	{
		Intent alarm = new Intent().setComponent(new ComponentName(getPackageName(), getAlarmReceiverClassName()));
		alarm.putExtra(EXTRA_PENDING_INTENT, notificationClient);
		AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_DELAY_MS,
				PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	private void setState(int newState) throws NameNotFoundException
	{
		state = newState;
		getSharedPreferences(PREFS, 0).edit().putInt(stateKey(this), newState).commit();
		for (IDownloaderClient client : new ArrayList<IDownloaderClient>(clients))
			client.onDownloadStateChanged(newState);
	}

	public void addClient(IDownloaderClient client)
	{
		clients.add(client);
		client.onDownloadStateChanged(state);
		client.onDownloadProgress(progress);
	}

	public void removeClient(IDownloaderClient client)
	{
		clients.remove(client);
	}
}
