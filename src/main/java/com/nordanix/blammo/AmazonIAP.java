/*
 * Implements IAP on top of the Amazon in-app purchasing library. onStart registers a fresh
 * observer, and the library later calls onSdkAvailable, which records sandbox mode and marks the
 * class registered. makePurchase forwards requests only after that point. Purchase and restore
 * results arrive later on the observer, which hands each successful receipt to Blammo as a pending
 * transaction string made of the purchase token and the SKU, separated by a space. Registration
 * and sandbox state live in static fields, so all instances share them, and onStart and onDestroy
 * reset them.
 */
package com.nordanix.blammo;

import android.os.Environment;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.nordanix.stardom.StardomApplication;

import java.io.File;

public class AmazonIAP implements IAP
{
	public static String TAG = "AmazonIAP";
	/**
	 * Set true only by onSdkAvailable and cleared by onStart and onDestroy; isBillingSupported
	 * returns it as is.
	 */
	public static boolean m_isRegistered = false;
	private static boolean m_isSandbox = false;
	private AmazonPurchaseObserver m_amazonPurchaseObserver;
	
	public AmazonIAP()
	{
		
	}
	
	public void onCreate()
	{
		log("onCreate()");
	}
	
	public void onStart()
	{
		log("onStart()");
		// Cleared before registering, so purchases are refused until the library reports
		// availability to the new observer.
		m_isRegistered = false;
		m_amazonPurchaseObserver = new AmazonPurchaseObserver();
		try
		{
	        log("calling registerObserver");
	        PurchasingManager.registerObserver(m_amazonPurchaseObserver);
		}
		catch (Exception e)
		{
			log("ERROR");
			e.printStackTrace();
		}
	}
	
	public void onResume()
	{
	}
	
	public void onDestroy()
	{
		log("onDestroy()");
		m_isRegistered = false;
		m_amazonPurchaseObserver = null;
		m_isSandbox = false;
	}
	
	public boolean isBillingSupported()
	{
		return m_isRegistered;
	}
	
	/**
	 * Returns true only when the request was handed to the library; the actual outcome arrives
	 * later in onPurchaseResponse.
	 */
	public boolean makePurchase(String id, int developerPayload)
	{
		boolean beginningPurchase = false;
		log("Initiating purchase. id: " + id);
		
		if (!m_isRegistered)
        {
    		log("Amazon is not registered.");
    		log("Something is not right"); 
        }
		else if (m_isSandbox && !isJSONFilePresent())
		{
			// In sandbox mode a purchase is attempted only when the tester JSON file exists on
			// external storage.
			log("Sandbox without JSON file.");
		}
		else
		{
			try
			{
		        log("About to open dialog for: " + id);
				PurchasingManager.initiatePurchaseRequest(id);
		        beginningPurchase = true;
			}
			catch (Exception ex)
			{
				log("Failed to initiate purchase request: " + ex.getMessage());
			}
        }
		return beginningPurchase;
	}
	
	public void restorePurchases()
	{
		// Requests all purchase updates from the beginning; the observer follows up with the
		// returned offset while more pages remain.
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
	}
	
    private static void log(String msg)
    {
    }
    
    private static boolean isJSONFilePresent()
    {
    	log("isJSONFilePresent()");
    	// The path is a fixed file name at the root of the external storage directory.
    	File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/amazon.sdktester.json");
    	return f.exists();
    }
    
	private class AmazonPurchaseObserver extends BasePurchasingObserver {
    	private Offset off;
    	
    	public AmazonPurchaseObserver() {
    		// The base observer is built with the activity held in StardomActivity.instance.
    		super(StardomApplication.StardomActivity.instance);
    		log("newAPO()");
    	}
    	
    	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
    	}

    	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
    		for (Receipt r: purchaseUpdatesResponse.getReceipts()) {
    			// The status belongs to the whole response, so either every receipt in it is
    			// queued or none is.
    			if (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
    				Blammo.addPendingTransaction(r.getPurchaseToken() + " " + r.getSku());
    			}
    		}
    		// The offset is saved and, while isMore is true, used to request the next page, so
    		// paging repeats until the library reports no more.
    		off = purchaseUpdatesResponse.getOffset();
    		if (purchaseUpdatesResponse.isMore()) {
    			PurchasingManager.initiatePurchaseUpdatesRequest(off);
    		}
    	}
    	
    	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
    		PurchaseResponse.PurchaseRequestStatus prs = purchaseResponse.getPurchaseRequestStatus();
    		log("PurchaseResponse: " + prs);
    		// A successful purchase goes to Blammo's pending queue and a failed one dismisses the
    		// wait indicator; any other status gets no action besides the log call.
    		if (prs == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
    			Receipt r = purchaseResponse.getReceipt();
    			Blammo.addPendingTransaction(r.getPurchaseToken() + " " + r.getSku());
    		} else if (prs == PurchaseResponse.PurchaseRequestStatus.FAILED)
    		{
    			Blammo.dismissPleaseWait();
    		}
    	}
    	
    	public void onSdkAvailable(boolean isSandboxMode) {
    		log("onSdkAvailible() sandbox: " + isSandboxMode);
    		m_isSandbox = isSandboxMode; 
    		// Setting this is what lets makePurchase proceed; a user id request follows at once.
    		m_isRegistered = true;
    		if (isSandboxMode)
    		{
    			log("Release build wants to be used as sandbox....");
    		}
    		PurchasingManager.initiateGetUserIdRequest();
    	}
	}
}
