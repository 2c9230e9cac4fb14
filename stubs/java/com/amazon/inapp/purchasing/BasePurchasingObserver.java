/* Stand-in for Amazon's in-app purchasing SDK (not served by any registry here): only what AmazonIAP uses. */
package com.amazon.inapp.purchasing;

import android.content.Context;

/** Receives the SDK's answers on the main thread; each callback does nothing until overridden. */
public class BasePurchasingObserver
{
	public BasePurchasingObserver(Context context)
	{
	}

	public void onSdkAvailable(boolean isSandboxMode)
	{
	}

	public void onItemDataResponse(ItemDataResponse itemDataResponse)
	{
	}

	public void onPurchaseResponse(PurchaseResponse purchaseResponse)
	{
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse)
	{
	}
}
