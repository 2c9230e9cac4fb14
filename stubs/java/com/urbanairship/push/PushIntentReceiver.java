/* Stand-in for the Urban Airship push SDK (not served by any registry here): it only logs what it is told. */
package com.urbanairship.push;

import android.util.Log;

public class PushIntentReceiver
{
	private static final String TAG = "PushIntentReceiver";

	public static void initPush(int marketType)
	{
		Log.i(TAG, "push set up for market type " + marketType);
	}

	public static void setEnabledDisabled()
	{
		Log.i(TAG, "push receiver enabled");
	}
}
