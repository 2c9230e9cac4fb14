/*
 * Static wrapper around the FlurryAgent analytics library that tracks whether a session is open
 * and gates calls on it. init picks a key by market type and starts a session once, resume reopens
 * it with the remembered market type, and pause or destroy ends it. While no session is open,
 * event and error calls do nothing. Events carry either the shared long and string parameter map
 * or a caller's map converted to strings, and the native start event also gets a rooted-device
 * flag.
 */
package com.nordanix.blammo;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class GluFlurry {
	public static final String TAG = "GluFlurry";
	/**
	 * Shared and reused: each logEvent overwrites the long and string entries, and once
	 * DEVICE_ROOTED is added it stays for later events.
	 */
	public static final Map<String, String> PARAM_MAP = new HashMap<String, String>();
	
	// Flurry stage key
	private static final String FLURRY_STAGE_KEY	       = "FLURRY_STAGE_KEY_PLACEHOLDER";
	// Flurry Live keys, indexed by market type
	private static final String[] FLURRY_LIVE_KEYS = {
			"FLURRY_LIVE_KEY_0_PLACEHOLDER",
			"FLURRY_LIVE_KEY_1_PLACEHOLDER",
	};
		
	/**
	 * Last non-negative market type passed to init, or -1; resume passes it back so the same key
	 * is chosen again.
	 */
	private static int curMarketType;
	
	public static boolean flurry_isInit = false;
	public static final String EVENT_NATIVE_START		   = "EVENT_NATIVE_START";
	public static final String EVENT_APP_START		   	   = "EVENT_JAVA_START";
	public static final String PARAM_LONG 	   	   		   = "long";
	public static final String PARAM_STRING 	   	   	   = "string";
	
	public static final String EVENT_OF_USER_AVOIDED_LOGIN = "EVENT_OPENFEINT_USER_DIDNT_LOGIN";
	public static final String EVENT_OF_LOGIN			   = "EVENT_OPENFEINT_LOGIN";
	public static final String EVENT_OF_LOGOUT 			   = "EVENT_OPENFEINT_EXPLICIT_USER_LOGOUT";
	
	public static void resume() {
		GluFlurry.init(Blammo.instance, curMarketType);
	}
	
	public static void init(Context c, int marketType) {
		// Reset first, so a negative marketType leaves it at -1 and later resumes use the stage
		// key.
		curMarketType=-1;	// pretend we haven't set it yet
		Log.d(TAG, "Flurry init?");
		
		String packageToUse = c.getPackageName();
		String curKey;

		curKey = FLURRY_STAGE_KEY;
		// A non-negative value indexes FLURRY_LIVE_KEYS directly, so a value past the array length
		// throws ArrayIndexOutOfBoundsException.
		if (marketType>-1) {
			curKey = FLURRY_LIVE_KEYS[marketType];
			curMarketType=marketType;	// remember the last market setting
		}
		
		// Calling init while a session is already open only updates curMarketType.
		if (null != curKey && !flurry_isInit) {
			Log.d(TAG, "Yep, enabled! " + curKey + "    package=" + packageToUse);
			FlurryAgent.setLogEnabled(false);
			FlurryAgent.onStartSession(c, curKey);
			flurry_isInit = true;
		}
		else if (!flurry_isInit) {
			Log.d(TAG, "No flurry key for... " + packageToUse);
		}
	}
	
	public static void pause() {
		GluFlurry.destroy();
	}
	
	public static void destroy() {
		Log.d(TAG, "Flurry destroy?");
		
		if (flurry_isInit) {
			Log.d(TAG, "Yep, Flurry destroy!");
			// Ends the session against Blammo.instance rather than the context that was given to
			// init.
			FlurryAgent.onEndSession(Blammo.instance);
			flurry_isInit = false;
		}
	}
	
	public static int logEvent(String event) {
		return logEvent(event, 0, null);
	}
	
	/**
	 * Returns 1 when the event was sent and 0 when no session is open. For example, logEvent(e, 5,
	 * null) sends long "5" and string "".
	 */
	public static int logEvent(String event, long lValue, String sValue) {
		// Log event with long and string parameters
		int ret = 0;
		
		if (flurry_isInit) {
			Log.d(TAG, "Logging Flurry event: " + event + "   long: " + 
					lValue + "   string: " + (sValue==null ? "null" : sValue));
			PARAM_MAP.put(PARAM_LONG, "" + lValue);
			PARAM_MAP.put(PARAM_STRING, (sValue==null ? "" : sValue));
	
			if (EVENT_NATIVE_START.equals(event))
				PARAM_MAP.put("DEVICE_ROOTED", Boolean.toString(Blammo.isRooted()));
	
			FlurryAgent.logEvent(event, PARAM_MAP);
			
			ret = 1;
		}
		
		return ret;
	}

	/**
	 * Keys and values are converted with toString, so a null key or value throws
	 * NullPointerException.
	 */
	public static Map<String, String> makeStringMap(Map parameters) {
		HashMap<String, String> returnMap = new HashMap<String, String>(parameters.size());
		for (Object key : parameters.keySet()) {
			returnMap.put(key.toString(), parameters.get(key).toString());
		}
		return returnMap;
	}

	public static void logEvent(String event, Map parameters) {
		// Log event with passed parameter map
		if (flurry_isInit) {
			Map<String, String> stringMap = makeStringMap(parameters);
			if (EVENT_NATIVE_START.equals(event))
				stringMap.put("DEVICE_ROOTED", Boolean.toString(Blammo.isRooted()));

			FlurryAgent.logEvent(event, stringMap);
		}
	}
	
	public static void reportError(String errorId, Exception ex) {
		// Nothing is reported without a session; with one, ex.toString() is sent for both text
		// arguments.
		if (flurry_isInit)
			FlurryAgent.onError(errorId, ex.toString(), ex.toString());
	}
}
