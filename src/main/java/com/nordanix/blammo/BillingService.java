package com.nordanix.blammo;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

/**
 * The connection to Google Play's billing service; GoogleIAP binds it and keeps it in
 * Blammo.billingservice.
 */
public class BillingService implements ServiceConnection
{
	private static final String TAG = "BillingService";

	/** Null until Play's service is connected. */
	public IInAppBillingService mService;

	public void onServiceConnected(ComponentName name, IBinder service)
	{
		Log.d(TAG, "billing service connected: " + name);
		mService = IInAppBillingService.Stub.asInterface(service);
	}

	public void onServiceDisconnected(ComponentName name)
	{
		Log.d(TAG, "billing service disconnected");
		mService = null;
	}
}
