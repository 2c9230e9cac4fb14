/* Stand-in for Amazon's in-app purchasing SDK (not served by any registry here): only what AmazonIAP uses. */
package com.amazon.inapp.purchasing;

import java.util.Set;

/** One page of the user's receipts; isMore tells whether another page follows from getOffset. */
public final class PurchaseUpdatesResponse
{
	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

	private final Set<Receipt> receipts;
	private final Offset offset;
	private final boolean more;

	PurchaseUpdatesResponse(Set<Receipt> receipts, Offset offset, boolean more)
	{
		this.receipts = receipts;
		this.offset = offset;
		this.more = more;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus()
	{
		return PurchaseUpdatesRequestStatus.SUCCESSFUL;
	}

	public Set<Receipt> getReceipts()
	{
		return receipts;
	}

	public Offset getOffset()
	{
		return offset;
	}

	public boolean isMore()
	{
		return more;
	}
}
