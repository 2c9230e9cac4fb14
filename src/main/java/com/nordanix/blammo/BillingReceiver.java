package com.nordanix.blammo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the game's QUERY_PURCHASED_ITEMS broadcast and restores the owned purchases through the
 * market's backend.
 */
public class BillingReceiver extends BroadcastReceiver
{
	public static final String ACTION_QUERY_PURCHASED_ITEMS = "com.android.vending.billing.QUERY_PURCHASED_ITEMS";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("BillingReceiver", "onReceive " + intent.getAction());
		// Without a running game there is no backend to ask.
		if (ACTION_QUERY_PURCHASED_ITEMS.equals(intent.getAction()) && Blammo.iapInstance != null)
			Blammo.restorePurchases();
	}
}
