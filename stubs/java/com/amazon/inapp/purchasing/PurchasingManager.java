/* Stand-in for Amazon's in-app purchasing SDK (not served by any registry here): only what AmazonIAP uses. */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Answers the registered observer on the main thread, as the SDK does. It answers unpaid: a
 * purchase is FAILED unless a test's own markPaid named the sku; then it is SUCCESSFUL with a
 * receipt, and the receipt stays among the purchase updates, served PAGE_SIZE to a page.
 */
public final class PurchasingManager
{
	private static final String TAG = "PurchasingManager";
	static final int PAGE_SIZE = 2;

	private static BasePurchasingObserver observer;
	private static final Set<String> paidSkus = new LinkedHashSet<String>();
	private static final List<Receipt> receipts = new ArrayList<Receipt>();

	private PurchasingManager()
	{
	}

	public static synchronized void markPaid(String sku)
	{
		paidSkus.add(sku);
	}

	public static synchronized void registerObserver(final BasePurchasingObserver purchasingObserver)
	{
		observer = purchasingObserver;
		new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
			purchasingObserver.onSdkAvailable(false);
		}});
	}

	public static synchronized String initiatePurchaseRequest(String sku)
	{
		final BasePurchasingObserver to = observer;
		String requestId = UUID.randomUUID().toString();
		final PurchaseResponse response;
		if (paidSkus.contains(sku))
		{
			Receipt receipt = new Receipt(sku, UUID.randomUUID().toString());
			receipts.add(receipt);
			response = new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, receipt);
		}
		else
		{
			response = new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null);
		}
		Log.i(TAG, "purchase " + sku + ": " + response.getPurchaseRequestStatus());
		new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
			to.onPurchaseResponse(response);
		}});
		return requestId;
	}

	public static synchronized String initiatePurchaseUpdatesRequest(Offset offset)
	{
		final BasePurchasingObserver to = observer;
		int end = Math.min(receipts.size(), offset.index + PAGE_SIZE);
		Set<Receipt> page = new LinkedHashSet<Receipt>(receipts.subList(Math.min(offset.index, end), end));
		Log.i(TAG, "purchase updates from " + offset + ": " + page.size() + " receipts");
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(page, new Offset(end), end < receipts.size());
		new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
			to.onPurchaseUpdatesResponse(response);
		}});
		return UUID.randomUUID().toString();
	}

	public static String initiateGetUserIdRequest()
	{
		return UUID.randomUUID().toString();
	}
}
