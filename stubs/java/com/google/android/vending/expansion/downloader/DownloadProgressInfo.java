/* Stand-in for the APK expansion downloader library (not served by any registry here): only what the game uses. */
package com.google.android.vending.expansion.downloader;

/** Bytes downloaded so far of all that is to be downloaded. */
public class DownloadProgressInfo
{
	public long mOverallTotal;
	public long mOverallProgress;

	public DownloadProgressInfo(long overallTotal, long overallProgress)
	{
		mOverallTotal = overallTotal;
		mOverallProgress = overallProgress;
	}
}
