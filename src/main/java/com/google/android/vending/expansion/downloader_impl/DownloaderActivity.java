/*
 * Decides at launch whether the game can start. When the main expansion file exists and its length
 * equals VersionCheck.mResourceChecksum, it opens the game activity and finishes. Otherwise it
 * asks the download service to start and, if a download is needed, shows a progress screen. On
 * that path onCreate makes a client stub, and onStart and onStop connect and disconnect it. The
 * service then reports through onDownloadStateChanged and onDownloadProgress until the completed
 * state starts the game.
 */
package com.google.android.vending.expansion.downloader_impl;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;
import com.nordanix.blammo.Blammo;
import com.nordanix.stardom.R;
import com.nordanix.stardom.StardomApplication;
import com.nordanix.stardom.StardomDownloaderService;
import com.nordanix.stardom.VersionCheck;

import java.io.File;

/**
 * Starts the game when the main expansion file is there with the size that the properties give;
 * otherwise starts its download and shows the download service's state and progress.
 */
public class DownloaderActivity extends Activity implements IDownloaderClient
{
	private static final String TAG = "DownloaderActivity";

	private IStub mDownloaderClientStub;
	private TextView mStatusText;
	private ProgressBar mProgressBar;
	private TextView mProgressFraction;
	private TextView mProgressPercent;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!expansionFilesDelivered())
		{
			try
			{
				// The download notification reopens this activity through this intent, and
				// CLEAR_TOP reuses a running copy rather than stacking another.
				Intent notifierIntent = new Intent(this, DownloaderActivity.class);
				notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifierIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				// When the service answers that no download is needed, or the package lookup
				// throws, control falls through to startGame without the progress screen.
				if (DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent,
						StardomDownloaderService.class) != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
				{
					setContentView(R.layout.main);
					mStatusText = (TextView) findViewById(R.id.statusText);
					mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
					mProgressFraction = (TextView) findViewById(R.id.progressAsFraction);
					mProgressPercent = (TextView) findViewById(R.id.progressAsPercentage);
					// Only this path creates the stub, so onStart and onStop skip connecting when
					// the game started directly.
					mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, StardomDownloaderService.class);
					return;
				}
			}
			catch (NameNotFoundException e)
			{
				Log.e(TAG, "Cannot find own package", e);
			}
		}
		startGame();
	}

	boolean expansionFilesDelivered()
	{
		// If the package lookup fails, versionCode stays 0 and the file name is built from 0.
		int versionCode = 0;
		try
		{
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch (NameNotFoundException e)
		{
		}
		File main = new File(Blammo.getObbName(this, versionCode));
		// A missing file or any other length counts as not delivered, so a partial file leads to
		// the download path.
		return main.exists() && main.length() == VersionCheck.mResourceChecksum;
	}

	private void startGame()
	{
		startActivity(new Intent(this, StardomApplication.StardomActivity.class));
		// finish removes this screen, so Back from the game does not return to it.
		finish();
	}

	@Override
	protected void onStart()
	{
		if (mDownloaderClientStub != null)
			mDownloaderClientStub.connect(this);
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		if (mDownloaderClientStub != null)
			mDownloaderClientStub.disconnect(this);
		super.onStop();
	}

	public void onDownloadStateChanged(int newState)
	{
		switch (newState)
		{
			case STATE_IDLE:
				mStatusText.setText(R.string.state_idle);
				break;
			case STATE_FETCHING_URL:
				mStatusText.setText(R.string.state_fetching_url);
				break;
			// Completion opens the game and finishes this activity, and onStop then disconnects
			// the stub.
			case STATE_COMPLETED:
				mStatusText.setText(R.string.state_completed);
				startGame();
				break;
			case STATE_FAILED_UNLICENSED:
				mStatusText.setText(R.string.state_failed_unlicensed);
				break;
			default:
				mStatusText.setText(R.string.state_unknown);
		}
	}

	public void onDownloadProgress(DownloadProgressInfo progress)
	{
		// Shifting by 8 divides both byte counts by 256 so they fit an int; a 600 MB total of
		// 629145600 bytes becomes 2457600, and the bar's ratio is unchanged.
		mProgressBar.setMax((int) (progress.mOverallTotal >> 8));
		mProgressBar.setProgress((int) (progress.mOverallProgress >> 8));
		mProgressFraction.setText(String.format("%.2fMB / %.2fMB", progress.mOverallProgress / 1048576.0,
				progress.mOverallTotal / 1048576.0));
		// The long arithmetic multiplies before dividing, so 300 of 600 bytes gives 50. A zero
		// total shows 0% instead of dividing by zero.
		mProgressPercent.setText((progress.mOverallTotal == 0 ? 0 : progress.mOverallProgress * 100 / progress.mOverallTotal) + "%");
	}
}
