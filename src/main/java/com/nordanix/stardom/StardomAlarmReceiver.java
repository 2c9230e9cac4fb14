/*
 * Receives the expansion downloader's alarm broadcasts and asks the library to start
 * StardomDownloaderService, which it does only if a download is still required.
 */
package com.nordanix.stardom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class StardomAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("DOWNLOAD", "AlarmReceiver onReceive()");
        try {
            // A NameNotFoundException is only printed, so that alarm is dropped without starting
            // the service.
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent,
                    StardomDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
