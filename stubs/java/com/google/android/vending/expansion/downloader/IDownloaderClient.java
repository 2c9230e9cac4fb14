/* Stand-in for the APK expansion downloader library (not served by any registry here): only what the game uses. */
package com.google.android.vending.expansion.downloader;

/** What a screen hears from the download service once connected. */
public interface IDownloaderClient
{
	int STATE_IDLE = 1;
	int STATE_FETCHING_URL = 2;
	int STATE_COMPLETED = 5;
	int STATE_FAILED_UNLICENSED = 15;

	void onDownloadStateChanged(int newState);

	void onDownloadProgress(DownloadProgressInfo progress);
}
