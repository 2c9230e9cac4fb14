/*
 * Talks to Google Play's billing service through the connection kept in Blammo.billingservice.
 * onCreate binds it and onDestroy unbinds it, and every call goes through service(), which is null
 * until the connection arrives. makePurchase opens Play's purchase screen or records a failed or
 * cancelled state under Blammo.ITEM_MANAGEMENT_LOCK. restorePurchases pages through owned items,
 * queues each as a pending transaction and consumes it. Exceptions, including those from calls
 * made before the connection, are caught rather than thrown.
 */
package com.nordanix.blammo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Google Play in-app billing (version 3) backend. The purchase screen's result comes back to
 * Blammo.onActivityResult with request code 1001.
 */
public class GoogleIAP implements IAP
{
	private static final String TAG = "GoogleIAP";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int PURCHASE_REQUEST_CODE = 1001;

	public void onCreate()
	{
		Blammo.billingservice = new BillingService();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		bind.setPackage("com.android.vending");
		// BIND_AUTO_CREATE starts Play's service if needed, but mService is set only later in
		// onServiceConnected, so calls right after onCreate see a null service.
		Blammo.instance.bindService(bind, Blammo.billingservice, Context.BIND_AUTO_CREATE);
	}

	public void onStart()
	{
	}

	public void onResume()
	{
	}

	public void onDestroy()
	{
		if (Blammo.billingservice != null)
		{
			Blammo.instance.unbindService(Blammo.billingservice);
			// Clearing the field makes service() return null, so later calls fail into their catch
			// or null checks instead of using an unbound connection.
			Blammo.billingservice = null;
		}
	}

	private static IInAppBillingService service()
	{
		return Blammo.billingservice == null ? null : Blammo.billingservice.mService;
	}

	public boolean isBillingSupported()
	{
		try
		{
			// A null service answers false without asking Play.
			return service() != null && service().isBillingSupported(API_VERSION,
					Blammo.instance.getPackageName(), ITEM_TYPE_INAPP) == BILLING_RESPONSE_RESULT_OK;
		}
		catch (Exception e)
		{
			Log.e(TAG, "isBillingSupported failed", e);
			return false;
		}
	}

	/**
	 * Starts Play's purchase screen for the sku. A refusal sets m_purchasingState, so that iapTick
	 * dismisses the wait.
	 */
	public boolean makePurchase(String sku, int developerPayload)
	{
		// Stays -1 when getBuyIntent throws, including on a null service, which leads to the
		// failed state rather than cancelled.
		int response = -1;
		try
		{
			Bundle buyIntentBundle = service().getBuyIntent(API_VERSION, Blammo.instance.getPackageName(),
					sku, ITEM_TYPE_INAPP, Integer.toString(developerPayload));
			response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK)
			{
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				Blammo.instance.startIntentSenderForResult(pendingIntent.getIntentSender(),
						PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
				return true;
			}
			Log.i(TAG, "purchase of " + sku + " refused: " + response);
		}
		catch (Exception e)
		{
			Log.e(TAG, "purchase of " + sku + " failed", e);
		}
		// Only response 1, user cancelled, gives the cancelled state; any other refusal or an
		// exception gives failed.
		synchronized (Blammo.ITEM_MANAGEMENT_LOCK)
		{
			Blammo.m_purchasingState = (response == BILLING_RESPONSE_RESULT_USER_CANCELED)
					? Blammo.PURCHASING_STATE_PURCHASE_USER_CANCELLED
					: Blammo.PURCHASING_STATE_PURCHASE_FAILED;
		}
		return false;
	}

	public void consumePurchase(String purchaseToken)
	{
		try
		{
			int response = service().consumePurchase(API_VERSION, Blammo.instance.getPackageName(), purchaseToken);
			Log.d(TAG, "consumePurchase " + purchaseToken + ": " + response);
		}
		catch (Exception e)
		{
			Log.e(TAG, "consumePurchase failed", e);
		}
	}

	/**
	 * Adds each owned item as a pending transaction ("<token> <sku>") and consumes it.
	 */
	public void restorePurchases()
	{
		if (service() == null)
		{
			Log.i(TAG, "restorePurchases: billing service not connected");
			return;
		}
		try
		{
			String continuationToken = null;
			// Play returns owned items in pages: a non-null INAPP_CONTINUATION_TOKEN asks for the
			// next page, and a null one ends the loop.
			do
			{
				Bundle owned = service().getPurchases(API_VERSION, Blammo.instance.getPackageName(),
						ITEM_TYPE_INAPP, continuationToken);
				// A non-OK page ends the restore without logging, and items from earlier pages
				// stay queued.
				if (owned.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK)
					return;
				ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				for (String purchaseData : purchases)
				{
					// A malformed entry throws here, and the catch below stops the rest of this
					// page and any later ones.
					JSONObject jo = new JSONObject(purchaseData);
					String purchaseToken = jo.getString("purchaseToken");
					// The space-joined form matches IAPSingleItem, which takes the text after the
					// last space as the sku; "tok1 gold_pack" gives gold_pack.
					Blammo.addPendingTransaction(purchaseToken + " " + jo.getString("productId"));
					// Consuming right after queueing lets the item be bought again; a failed
					// consume is only logged, and the item stays queued.
					consumePurchase(purchaseToken);
				}
				continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (continuationToken != null);
		}
		catch (Exception e)
		{
			Log.e(TAG, "restorePurchases failed", e);
		}
	}
}
