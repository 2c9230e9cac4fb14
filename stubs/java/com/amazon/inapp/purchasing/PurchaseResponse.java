/* Stand-in for Amazon's in-app purchasing SDK (not served by any registry here): only what AmazonIAP uses. */
package com.amazon.inapp.purchasing;

public final class PurchaseResponse
{
	public enum PurchaseRequestStatus { SUCCESSFUL, FAILED }

	private final PurchaseRequestStatus status;
	private final Receipt receipt;

	PurchaseResponse(PurchaseRequestStatus status, Receipt receipt)
	{
		this.status = status;
		this.receipt = receipt;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus()
	{
		return status;
	}

	/** Null unless the purchase succeeded. */
	public Receipt getReceipt()
	{
		return receipt;
	}
}
