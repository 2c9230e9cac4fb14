/*
 * Sets up process-wide state at startup. It loads key/value properties from a raw resource into a
 * shared static table and picks the market type from them. It then starts the offline notification
 * service and push setup with that market type. The static instance and property table stay null
 * until onCreate runs, and instance is cleared again on terminate.
 */
package com.nordanix.stardom;

import android.app.Application;
import android.util.Log;

import com.nordanix.blammo.Blammo;
import com.nordanix.blammo.OfflineNotificationManager;
import com.urbanairship.push.PushIntentReceiver;

import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * This class extends the Application class and represents the Stardom application.
 * 
 */
public class StardomApplication extends Application {
	
    /*
     * These static members will be setup at the creation of the Application.
     */
	public static StardomApplication instance = null;
	/**
	 * Stays empty, but not null, if reading the resource throws, since the exception is only
	 * logged.
	 */
	public static Hashtable<String, String> m_properties = null;

	@Override
	public void onCreate() {
		instance = this;
		Log.i("StardomApplication", "StardomApplication.onCreate()");
		m_properties = new Hashtable<String, String>();
        InputStreamReader fr = new InputStreamReader(getResources().openRawResource(R.raw.properties));
        
        try { 
        	Blammo.readProperties(m_properties, fr);
        } catch (Exception e) { 
            Log.e("StardomApp.onCreate()", "Exception reading from properties.dat");
        }
        
        // A missing key, or any value other than exactly "amazon" (the match is case-sensitive),
        // falls back to the Google market type.
        String market = m_properties.get("Glu-Market-Type");
        // Marketplace: 1 for Amazon, otherwise 0
        if (market != null && market.equals("amazon"))
        	Blammo.m_marketType = Blammo.MARKET_TYPE_AMAZON;
        else
        	Blammo.m_marketType = Blammo.MARKET_TYPE_GOOGLE;
        
        // Both service calls come after m_marketType is set, and push setup receives that value
        // directly.
        OfflineNotificationManager.loadONMService(this);
        
        PushIntentReceiver.initPush(Blammo.m_marketType);
		super.onCreate();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.i("StardomApplication", "StardomApplication.onLowMemory() called");
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.i("StardomApplication", "StardomApplication.onTerminate() called");
		instance = null;
	}
	
	public static class StardomActivity extends Stardom{}
}
