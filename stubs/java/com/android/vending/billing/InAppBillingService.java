/*
 * Purchase data holds only productId, purchaseToken and developerPayload, with an empty signature,
 * where Play adds order, package, time and state fields and signs it.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's billing service, which answers IInAppBillingService. It answers
 * unpaid: a buy intent is refused as user-cancelled unless markPaid named the sku, and only the
 * items that addOwned set, or a paid buy, are owned. Only a test's own call marks a sku.
 */
public class InAppBillingService extends Service
{
	private static final String TAG = "InAppBillingService";
	private static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_BILLING_UNAVAILABLE = 3,
			RESULT_ITEM_NOT_OWNED = 8;

	private static final Set<String> paidSkus = new HashSet<String>();
	/** Owned purchases by token, in the order they were made. */
	private static final Map<String, String> ownedSkus = new LinkedHashMap<String, String>();

	public static synchronized void markPaid(String sku)
	{
		paidSkus.add(sku);
	}

	/** Returns the new purchase's token. */
	public static synchronized String addOwned(String sku)
	{
		String token = UUID.randomUUID().toString();
		ownedSkus.put(token, sku);
		return token;
	}

	private static String purchaseData(String sku, String token, String developerPayload)
	{
		try
		{
			return new JSONObject().put("productId", sku).put("purchaseToken", token)
					.put("developerPayload", developerPayload).toString();
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub()
	{
		public int isBillingSupported(int apiVersion, String packageName, String type)
		{
			return (apiVersion >= 3 && "inapp".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload)
		{
			Bundle answer = new Bundle();
			synchronized (InAppBillingService.class)
			{
				// An unpaid buy gets RESULT_USER_CANCELED here, with no BUY_INTENT; Play returns
				// the intent and reports the cancel in the activity result.
				if (!paidSkus.contains(sku))
				{
					Log.i(TAG, "buy " + sku + ": user cancelled");
					answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
					return answer;
				}
				// A sku that is already owned is bought again under a new token, where Play
				// answers ITEM_ALREADY_OWNED.
				String token = addOwned(sku);
				Log.i(TAG, "buy " + sku + ": paid, token " + token);
				// What the purchase screen hands back to the caller's onActivityResult.
				Intent result = new Intent("com.android.vending.billing.PURCHASE")
						.putExtra("RESPONSE_CODE", RESULT_OK)
						.putExtra("INAPP_PURCHASE_DATA", purchaseData(sku, token, developerPayload))
						.putExtra("INAPP_DATA_SIGNATURE", "");
				answer.putInt("RESPONSE_CODE", RESULT_OK);
				answer.putParcelable("BUY_INTENT",
						PendingIntent.getActivity(InAppBillingService.this, 0, result, PendingIntent.FLAG_UPDATE_CURRENT));
			}
			return answer;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(),
					signatures = new ArrayList<String>();
			synchronized (InAppBillingService.class)
			{
				for (Map.Entry<String, String> owned : ownedSkus.entrySet())
				{
					skus.add(owned.getValue());
					data.add(purchaseData(owned.getValue(), owned.getKey(), ""));
					signatures.add("");
				}
			}
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", RESULT_OK);
			answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return answer;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
		{
			synchronized (InAppBillingService.class)
			{
				String sku = ownedSkus.remove(purchaseToken);
				Log.i(TAG, "consume " + purchaseToken + ": " + (sku == null ? "not owned" : sku));
				return sku == null ? RESULT_ITEM_NOT_OWNED : RESULT_OK;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
}
