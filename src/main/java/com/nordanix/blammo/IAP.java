package com.nordanix.blammo;

/**
 * An in-app purchase backend of one market; Blammo keeps the one for m_marketType in iapInstance
 * and hands it the game activity's lifecycle.
 */
public interface IAP
{
	public void onCreate();

	public void onStart();

	public void onResume();

	public void onDestroy();

	public boolean isBillingSupported();

	/**
	 * Returns true when the request was sent; the outcome arrives later.
	 */
	public boolean makePurchase(String sku, int developerPayload);

	public void restorePurchases();
}
