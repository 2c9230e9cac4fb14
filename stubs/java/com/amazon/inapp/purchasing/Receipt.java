/* Stand-in for Amazon's in-app purchasing SDK (not served by any registry here): only what AmazonIAP uses. */
package com.amazon.inapp.purchasing;

public final class Receipt
{
	private final String sku;
	private final String purchaseToken;

	Receipt(String sku, String purchaseToken)
	{
		this.sku = sku;
		this.purchaseToken = purchaseToken;
	}

	public String getSku()
	{
		return sku;
	}

	public String getPurchaseToken()
	{
		return purchaseToken;
	}
}
