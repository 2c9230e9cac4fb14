/* Stand-in for the APK expansion downloader library (not served by any registry here): only what the game uses. */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.IBinder;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller
{
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;

	/**
	 * Starts the download service unless this version's download has completed; the pending intent
	 * is the screen that shows the download.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) throws NameNotFoundException
	{
		if (DownloaderService.getStoredState(context) == IDownloaderClient.STATE_COMPLETED)
			return NO_DOWNLOAD_REQUIRED;
		Intent start = new Intent(context, serviceClass);
		start.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
		context.startService(start);
		return DOWNLOAD_REQUIRED;
	}

	/** The form for the service's alarm, whose intent carries the screen's pending intent. */
	public static int startDownloadServiceIfRequired(Context context, Intent alarm, Class<?> serviceClass)
			throws NameNotFoundException
	{
		return startDownloadServiceIfRequired(context,
				(PendingIntent) alarm.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT), serviceClass);
	}

	/** A connection that, once bound, hands the client every state and progress of the service. */
	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass)
	{
		return new IStub()
		{
			private DownloaderService service;
			private final ServiceConnection connection = new ServiceConnection()
			{
				public void onServiceConnected(ComponentName name, IBinder binder)
				{
					if (binder instanceof DownloaderService.LocalBinder)
					{
						service = ((DownloaderService.LocalBinder) binder).getService();
						service.addClient(client);
					}
				}

				public void onServiceDisconnected(ComponentName name)
				{
					service = null;
				}
			};

			public void connect(Context context)
			{
				context.bindService(new Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE);
			}

			public void disconnect(Context context)
			{
				if (service != null)
					service.removeClient(client);
				service = null;
				context.unbindService(connection);
			}
		};
	}
}
