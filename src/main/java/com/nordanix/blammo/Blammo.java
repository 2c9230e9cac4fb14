/*
 * Runs the game's single OpenGL activity and holds the static state and helpers that its purchase,
 * ad, notification and file code share. onCreate picks an IAP backend from m_marketType, works out
 * the expansion file name, logs install or upgrade events once per version, sets up the Tapjoy
 * banner handler and GL view, and starts a background signature check. A purchase enters through
 * addPendingTransaction, which appends it to the in-memory pendingTransactions list and to the
 * encrypted trans.glu file. loadIAPFile rebuilds that list from the file once. iapTick then awards
 * each item through native code and rewrites the file with whatever is still pending. m_marketType
 * must hold one of the two market constants before onCreate runs, because iapInstance is only
 * created for those values and is used right after.
 */
package com.nordanix.blammo;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.nordanix.stardom.R;
import com.nordanix.stardom.StardomApplication;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdSize;
import com.tapjoy.TapjoyLog;
import com.urbanairship.push.PushIntentReceiver;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class Blammo extends Activity {
	// data package locations
	public static String BLPK_FILE_NAME;
	/**
	 * Set in onCreate for both markets; BLPK_SDCARD and EXTERNAL_SAVE_FOLDER below are only
	 * assigned on the non-Google path.
	 */
	public static String BLPK_SAVE_FOLDER;
	public static String BLPK_SDCARD;
	public static String EXTERNAL_SAVE_FOLDER;
	
	// purchasing states
	public static final int PURCHASING_STATE_NONE                           = 0;
	/**
	 * Values held by m_purchasingState; on the Google market iapTick turns FAILED and
	 * USER_CANCELLED back into NONE after dismissing the native please-wait prompt.
	 */
	public static final int PURCHASING_STATE_PURCHASE_SUCCEEDED             = 1;
	public static final int PURCHASING_STATE_PURCHASE_FAILED                = 2;
	public static final int PURCHASING_STATE_PURCHASE_USER_CANCELLED        = 3;
	public static final int PURCHASING_STATE_NOT_IN_REGION                  = 4;	

	/**
	 * Passed unchanged to the surface view constructor in onCreate.
	 */
	public static int mIcon = 0;
	private static String mPayloadContents = null;
    
	/**
	 * Assigned first thing in onCreate and cleared in onDestroy; setBuildTag, getObbName's caller,
	 * isRooted and verifySignature all dereference it, so they need a live activity.
	 */
	public static Activity instance = null;
	private GLSurfaceView mGLView;
	/**
	 * Offset by 3000 or 4000 in onCreate to form the expansion file's version part.
	 */
	public static int FILE_VERSION_CODE = 220;
	public static String URL_VERSION_CODE = "2.1.8";
	
	public boolean downloadComplete;
	
	public void setDownloadComplete(boolean done) {
		downloadComplete = done;
	}
	private static final String EXP_PATH = "/Android/obb/";

	/**
	 * Builds external storage + /Android/obb/<package>/main.<versionCode>.<package>.obb without
	 * checking that the file exists; e.g. versionCode 3220 gives .../main.3220.<package>.obb.
	 * Returns an empty string when storage is not mounted or versionCode is zero or negative.
	 */
	public static String getObbName(Context ctx, int versionCode) { 
		String packageName = ctx.getPackageName(); 
		File root = Environment.getExternalStorageDirectory();
		File expPath = new File(root.toString() + EXP_PATH + packageName);
		String strMainPath = "";
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) { 
			if (versionCode > 0) { 
				strMainPath = expPath + File.separator + "main." + versionCode 
						+ "." + packageName + ".obb"; 
			} 
		} 
		return strMainPath; 
	}
	/** 
	 * Get the filename of main obb file
	 * 
	 * @param ctx 
	 *            Context (ie: an activity context) 
	 * @return the file name, or null if none or more than one was found. 
	 */ 
	static String getMainExpansionFiles(Context ctx) { 
		String packageName = ctx.getPackageName(); 
		File root = Environment.getExternalStorageDirectory();
		File expPath = new File(root.toString() + EXP_PATH + packageName);
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) { 
			// Only names that start with "main" and end with ".obb" count, so patch files in the
			// same folder are ignored.
			File[] files = expPath.listFiles(new FilenameFilter() { 
				public boolean accept(File dir, String name) { 
					return name.startsWith("main") && name.endsWith(".obb"); 
				} 
			}); 
			// listFiles returns null when the folder does not exist or cannot be read.
			if (files == null) {
				return null;
			}
			if (files.length == 1) { 
				return files[0].getName(); 
			} else if (files.length > 1) { 
				expPath.delete();
				return null;
			} 
		} 
		return null; 
	}

	private View bannerView;
	private LinearLayout bannerLayout;

	/**
	 * Uppercases only the last dot-separated segment: "coins.pack1" becomes "coins.PACK1", and a
	 * sku with no dot is uppercased whole. Null gives "". Trailing dots are lost because split
	 * drops trailing empty strings, so "a.b." becomes "a.B".
	 */
	public static String productToUpperCase(String sku)
	{
		if(sku==null)
			return "";

		String parts[] = sku.split("\\.");
		parts[parts.length -1] = parts[parts.length -1].toUpperCase();
		String returnString = parts[0];
		for(int j = 1; j<parts.length; j++)
		{
			returnString +=".";
			returnString += parts[j];
		}

		return returnString;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Set before anything else, since setBuildTag and the getObbName call below read
		// Blammo.instance.
		instance = this; 
		Blammo.goingToDie = false;
		m_appPaused = false;
		Blammo.gameIsShowing = false;
		
		// The crypto and ssl native libraries are loaded before the surface view is created.
		System.loadLibrary("crypto"); 
		System.loadLibrary("ssl"); 

		instance.setVolumeControlStream(AudioManager.STREAM_MUSIC);//makes sure the volume keys change the media volume so our sound volume slider in options works

		WindowManager windowMan = getWindow().getWindowManager();
		Display dis = windowMan.getDefaultDisplay();
		int screenWidth = dis.getWidth();
		int screenHeight = dis.getHeight();

		// With any other m_marketType iapInstance stays null and the onCreate call below throws.
		if(m_marketType == MARKET_TYPE_GOOGLE) {
			iapInstance = new GoogleIAP(); 
		} else if (m_marketType == MARKET_TYPE_AMAZON) {
			iapInstance = new AmazonIAP(); 
		}

		iapInstance.onCreate();
		
		
		// Cleared so onResume or iapTick reloads the pending purchase file for this activity.
		m_IAPfileIsloaded = false;
		setBuildTag();
		
		// True when the longest screen side is at least 1280 pixels: 1280x800 gives 5*1280 = 6400,
		// which passes.
		boolean isXGA = (5 * Math.max(screenWidth, screenHeight) >= 6400);
		BLPK_SAVE_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/com.nordanix.stardom/";
		
		if(m_marketType == MARKET_TYPE_GOOGLE) {
			// On the Google market the choice comes from the package version code instead of the
			// screen: versionCode 4220 picks the 4000-offset file, 3220 the 3000-offset one.
			isXGA = (getVersionCode() > 4000);
			BLPK_FILE_NAME = "main."+(isXGA?(FILE_VERSION_CODE+4000):(FILE_VERSION_CODE+3000))+".com.nordanix.stardom.obb";
			Log.d("OBB","OBB NAME: "+getObbName(Blammo.instance.getApplicationContext(),isXGA?(FILE_VERSION_CODE+4000):(FILE_VERSION_CODE+3000)));			
			
			//delete leftover download files
			try
			{
				// If external storage is unavailable, getExternalFilesDir returns null and the
				// resulting exception ends this cleanup silently.
				String savePath = StardomApplication.instance.getExternalFilesDir(null).getAbsolutePath() + "/";
				if ( savePath != null )
				{
					File f = new File( savePath + "data.blpk" );
					if ( f.exists() ) 
						f.delete();

					f = new File( savePath + "properties.dat" );
					if ( f.exists() ) 
						f.delete();
					
					f = new File( savePath + "dl.dat" );
					if ( f.exists() ) 	
						f.delete();
					
				}
			}
			catch(Exception e)
			{
				
			}
			
		} else {
			EXTERNAL_SAVE_FOLDER = StardomApplication.instance.getExternalFilesDir(null).getAbsolutePath() + "/";
			BLPK_FILE_NAME = "main."+(isXGA?(FILE_VERSION_CODE+4000):(FILE_VERSION_CODE+3000))+".com.nordanix.stardom.obb";
			BLPK_SDCARD = BLPK_SAVE_FOLDER + BLPK_FILE_NAME;			
			
		}

		OfflineNotificationManager.loadONMService(this); 
		// Need to setup proper receiver. This call does this.
		PushIntentReceiver.setEnabledDisabled();

		GluFlurry.init(this, m_marketType);
		GluFlurry.logEvent("EVENT_JAVA_START");

		// Returns "old" once this version's marker exists, so the install or upgrade event below
		// is logged at most once per version code.
		String planType = checkDLFilePlan();
		if(!planType.equalsIgnoreCase("old")) {
			// isFirstLaunch creates its marker file, so only the first call ever returns true.
			boolean firstTime = isFirstLaunch();

			if(firstTime) {
				GluFlurry.logEvent("ANDROID_OBB_FIRST_TIME_INSTALL_SUCCEEDED", getVersionCode(), planType );
			} else {
				GluFlurry.logEvent("ANDROID_OBB_UPGRADE_SUCCEEDED", getVersionCode(), planType );
			}
		}

		if(m_marketType == MARKET_TYPE_GOOGLE) {
			GluPlayHaven.Init(Blammo.instance, "YOUR_PLAYHAVEN_GOOGLE_TOKEN", "YOUR_PLAYHAVEN_GOOGLE_SECRET");
		}
		else if(m_marketType == MARKET_TYPE_AMAZON) {
			GluPlayHaven.Init(Blammo.instance, "YOUR_PLAYHAVEN_AMAZON_TOKEN", "YOUR_PLAYHAVEN_AMAZON_SECRET");
		}
		boolean enableLogging = false;

		TapjoyLog.enableLogging(enableLogging);

		if(m_marketType == MARKET_TYPE_GOOGLE) 
		{
			TapjoyConnect.requestTapjoyConnect(getApplicationContext(), "YOUR_TAPJOY_GOOGLE_APP_ID", "YOUR_TAPJOY_GOOGLE_SECRET_KEY");
			TJ_APP_ID = "YOUR_TAPJOY_GOOGLE_APP_ID";
		} 
		else 
		{
			TapjoyConnect.requestTapjoyConnect(getApplicationContext(), "YOUR_TAPJOY_AMAZON_APP_ID", "YOUR_TAPJOY_AMAZON_SECRET_KEY");
			TJ_APP_ID = "YOUR_TAPJOY_AMAZON_APP_ID";
		}

		// Updates Tap joy banner ad
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// every message refreshes the banner ad
				post(mUpdateResults);
			}
		};
		TapjoyConnect.setHandler(handler);

		// Setting banner ad size
		TapjoyConnect.getTapjoyConnectInstance().setBannerAdSize(TapjoyDisplayAdSize.TJC_AD_BANNERSIZE_640X100);

		if(m_marketType == MARKET_TYPE_GOOGLE) 
		{
			TapjoyConnect.getTapjoyConnectInstance().getDisplayAdWithCurrencyID("YOUR_TAPJOY_GOOGLE_APP_ID");
		} 
		else 
		{
			// SDK Featured app
			TapjoyConnect.getTapjoyConnectInstance().getFeaturedAppWithCurrencyID("YOUR_TAPJOY_AMAZON_APP_ID");
		}

		SharedPreferences prefs = getSharedPreferences(TJ_PREFS, Context.MODE_PRIVATE);
		// Restores the pause counter that onPause increments and onStop saves under the same
		// preferences key.
		interruptsOccurred = prefs.getInt(TJ_FA_RECORD, 0);

		mGLView = new BlammoOpenGLES20SurfaceView(this, mIcon, isXGA);
		
		mGLView.setId(4242);

		setContentView(mGLView);
		//verify signature
		mContext = this;
		// The check runs on its own thread because on failure it sleeps three seconds before
		// finishing; on the UI thread that sleep would also hold back the toast it posts there.
		try
		{
			Thread t;
			t = new Thread() {
				public void run() {
					verifySignature();
				}
			};
			t.start();
		}
		catch(Exception e)
		{

		}
		Intent in = new Intent(this, BillingReceiver.class);
		in.setAction("com.android.vending.billing.QUERY_PURCHASED_ITEMS");
		this.sendBroadcast(in);

	}
	
	/**
	 * Returns true only when the firstrun marker was absent, creating it so later launches return
	 * false. If creating the marker throws, true is still returned, so a failing file system
	 * reports a first launch every time.
	 */
	public boolean isFirstLaunch() {
		try
		{
			File f = new File(StardomApplication.instance.getFilesDir().toString() + "/firstrun");
			if(f.exists())
				return false;
			f.createNewFile();
		} catch(Exception e) {

		}
		return true;
		
	}

	/**
	 * Yields "old" when dl-uploaded-<version> exists or anything throws; otherwise it returns the
	 * first line of dl-<version> (or "a" if that file is missing or empty) and creates the
	 * uploaded marker. With versionCode 3220 and dl-3220 holding "b", the first call returns "b"
	 * and every later one "old".
	 */
	public String checkDLFilePlan() {
		String s = "old";
		String vc = Integer.toString(this.getVersionCode());
		try
		{
			File f = new File(StardomApplication.instance.getFilesDir().toString() + "/dl-uploaded-" + vc);
			if(f.exists() )
				return "old";
			s = "a";
			File f2 = new File(StardomApplication.instance.getFilesDir().toString() + "/dl-" +vc);
			if(f2.exists()) 
			{
				BufferedReader in = new BufferedReader(new FileReader(f2));
				String line = in.readLine();
				if (line != null)
					s = line;
				in.close();
			}
			f.createNewFile();
		} catch(Exception e) {
			s = "old";
		}
		return s;


	}

	public int getVersionCode()
	{
		// Stays 0 when the package lookup fails.
		int ver = 0;

		try
		{
			PackageInfo pinfo;
			pinfo = getPackageManager().getPackageInfo( getPackageName(), 0 );
			ver  = pinfo.versionCode;
		}
		catch(Exception e)
		{
		}

		return ver;
	}

	public String getVersionName()
	{
		String ver = "";

		try
		{
			PackageInfo pinfo;
			pinfo = getPackageManager().getPackageInfo( getPackageName(), 0 );
			ver  = pinfo.versionName;
		}
		catch(Exception e)
		{
		}

		return ver;
	}

	/**
	 * Releases the wake lock
	 */
	public void releaseWakeLock()
	{
		// Nulling the field lets acquireWakeLock create a new lock later.
		if (m_wakeLock != null)
		{
			m_wakeLock.release();
			m_wakeLock = null;
		}
	}

	/**
	 * Acquires the wake lock
	 */
	public void acquireWakeLock()
	{
		// Only one lock is held at a time; a second acquire call while one is held does nothing.
		// SCREEN_BRIGHT keeps the screen on at full brightness.
		if (m_wakeLock == null)
		{
			PowerManager powerManager = (PowerManager) this.getSystemService(Activity.POWER_SERVICE);
			m_wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "GluGame");
			m_wakeLock.acquire();
		}
	}
	private PowerManager.WakeLock m_wakeLock = null;

	@Override
	protected void onStart() 
	{
		super.onStart();
		if(iapInstance != null)
			iapInstance.onStart();
	}

	@Override 
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// The GL view is paused and resumed by window focus here, not by onPause and onResume.
		if(hasFocus)
			this.mGLView.onResume();
		else
			this.mGLView.onPause();
	}

	@Override 
	protected void onPause() 
	{
		// Counts every pause; the total is written to preferences in onStop.
		interruptsOccurred++;
		super.onPause(); 
		m_appPaused = true;
		Log.i("BLAMMO", "GLView onPause OK");
	} 


	@Override 
	protected void onResume() 
	{ 
		if(iapInstance != null)
			iapInstance.onResume();
		// Loads pending purchases on resume unless an earlier load already succeeded.
		if (!m_IAPfileIsloaded) {
			loadIAPFile(false);
		}
		
		m_appPaused = false;
		super.onResume(); 
	} 

	/**
	 * Clears the static state so the next activity instance starts from scratch, including a fresh
	 * load of the purchase file.
	 */
	@Override protected void onDestroy(){
		GluFlurry.destroy();
		iapInstance.onDestroy();
		iapInstance = null;
		USER_APID =  null;
		BUILD_TAG = null;
		instance = null;
		m_IAPfileIsloaded = false;
		OfflineNotificationManager.handleGameLetDestroy();
		super.onDestroy();
	}
	
	
	protected void onStop() {
		SharedPreferences prefs = getSharedPreferences(Blammo.TJ_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(Blammo.TJ_FA_RECORD, Blammo.interruptsOccurred);
		// commit writes the counter synchronously before the activity stops.
		editor.commit();
		super.onStop();
	}

	//------------------------------------STATIC ACCESS SCRAP -----------------------------------//
	//------------------------------------STATIC ACCESS SCRAP -----------------------------------//
	//------------------------------------STATIC ACCESS SCRAP -----------------------------------//
	//------------------------------------STATIC ACCESS SCRAP -----------------------------------//

	public static boolean isBillingSupported() {
		// These wrappers forward to iapInstance and so only work between onCreate and onDestroy.
		return iapInstance.isBillingSupported();
	}

	public static boolean makePurchase(String sku, int developerPayload) {
		return iapInstance.makePurchase(sku, developerPayload);
	}

	public static void restorePurchases() {
		iapInstance.restorePurchases();
	}

	public static String USER_APID = null;
	public static String BUILD_TAG = null; 
	public static final int MARKET_TYPE_GOOGLE = 0, MARKET_TYPE_AMAZON = 1;
	/**
	 * Starts at -1, which matches neither market constant; it must be set before onCreate.
	 */
	public static int m_marketType = -1;
	public static boolean m_IAPfileIsloaded = false;
	public static IAP iapInstance = null;

	public static native void dismissPleaseWait();

	public static void makeFakeTransFile() {
		return;
	}

	/**
	 * Called repeatedly; each tick makes sure the pending list is loaded, clears a failed or
	 * cancelled Google purchase state, then tries to award every pending item.
	 */
	public static void iapTick() {
		final String TAG = "Blammo IAP Tick";
		if(!m_IAPfileIsloaded) {
			Log.d(TAG, "IAP file was not loaded....loading now");
			System.out.println("---- In IAPTick 2");
			loadIAPFile(false);
		}

		if (m_marketType == MARKET_TYPE_GOOGLE) {
			// The lock guards m_purchasingState against the billing code that changes it.
			synchronized (ITEM_MANAGEMENT_LOCK) {
				if (m_purchasingState == PURCHASING_STATE_PURCHASE_FAILED ||
						m_purchasingState == PURCHASING_STATE_PURCHASE_USER_CANCELLED) {
					dismissPleaseWait();
					m_purchasingState = PURCHASING_STATE_NONE;
					System.out.println("---- In IAPTick 3");
				}
			}
		}

		boolean iapStatusChanged = false;
		if (pendingTransactions == null)
			return;
		if(pendingTransactions.isEmpty())
			return;
		
		System.out.println("---- In IAPTick 6");
		int size = pendingTransactions.size();
		// On a successful award the item is removed and both i and size step back, so the loop
		// checks the item that slid into slot i. With three items and the first awarded, size
		// becomes 2 and the next pass checks the former second item. Items whose award returns
		// false stay for a later tick.
		for ( int i = 0 ; i < size ; ++i ) {
			try {
				IAPSingleItem product = pendingTransactions.elementAt(i);
				System.out.println("---- In IAPTick 7");
				if (awardAsyncPurchase(product.getProductIdUppercase())) {
					System.out.println("---- In IAPTick 8");
					iapStatusChanged = true;
					Log.d(TAG, "Successfully awarded " + product.getProductId());
					pendingTransactions.removeElementAt(i--);
					--size;
				}
			}
			catch (Exception e) {
				Log.i(TAG, "Exception occurred");
				e.printStackTrace();
				// An exception stops the loop, leaving that item and the rest pending.
				break;
			}
		}

		System.out.println("---- In IAPTick 9");

		if ( iapStatusChanged ) {
			// Under the same lock as addPendingTransaction and loadIAPFile, all still-pending
			// items are written to temp.glu, which then replaces trans.glu through delete and
			// rename, so awarded items are not read back on the next load.
			synchronized (StardomApplication.instance) {
				DataOutputStream dataOut = getDataOutputStream("temp.glu",false);
				if (dataOut == null)
				{
					Log.i(TAG, "temp file cannot be created");
					return;
				}
				try {
					for (IAPSingleItem productPending : pendingTransactions)
					{
						Log.d(TAG, "Adding " + productPending.getProductId() + " back to file I/O List");
						dataOut.writeUTF(encrypt(productPending.toString()));
					}
					dataOut.close();
				}
				catch (Exception e) {
					Log.d(TAG,"File I/O Exception ");
					e.printStackTrace();
				}

				new File(StardomApplication.instance.getFilesDir()+"/" + IAP_FILENAME).delete();
				new File(StardomApplication.instance.getFilesDir()+"/temp.glu").renameTo(new File(StardomApplication.instance.getFilesDir()+"/" + IAP_FILENAME));

				System.out.println("---- In IAPTick 10");


				// Tells native code awards happened, passing true on the Google market and false
				// otherwise.
				notifyAsyncAwarded(m_marketType == MARKET_TYPE_GOOGLE);
			}
		}
	}

	/**
	 * Opens a file in the app's private files folder; null means the file does not exist, which
	 * loadIAPFile treats as no pending purchases.
	 */
	public static DataInputStream getDataInputStream(String filename) {
		DataInputStream in = null;
		try {
			in = new DataInputStream(StardomApplication.instance.openFileInput(filename));
		} catch(FileNotFoundException e) {
			Log.d(TAG,"cannot open DataInputStream from file: " + filename + " - File not found.");
			in = null;
		}

		return in;
	}

	public static DataOutputStream getDataOutputStream(String filename, boolean append) {
		DataOutputStream out = null;
		try {
			// MODE_APPEND adds to the end; MODE_PRIVATE truncates any existing file. Any failure
			// returns null.
			out = new DataOutputStream(StardomApplication.instance.openFileOutput(filename, (append ? (Context.MODE_APPEND)	: Context.MODE_PRIVATE) ));
		} catch(Exception e) {
			Log.d(TAG,"cannot open DataOutputStream - " + e.getMessage());
			out = null;
		}
		return out;
	}

	/**
	 * Lines starting with # and lines without '=' are skipped. The split is at the first '=', so
	 * "a = b=c" stores key "a" with value "b=c"; a repeated key overwrites the earlier value.
	 */
	public static void readProperties(Hashtable<String, String> props, InputStreamReader r) throws Exception {
		for (String line = null ; (line = readLine(r)) != null ; ) {
			if (line.startsWith("#")) {
				continue;
			}
			int idx = line.indexOf("=");
			if (idx != -1) {
				String	key		= line.substring(0, idx).trim();
				String	value	= line.substring(idx + "=".length()).trim();
				props.put(key, value);
			}
		}
	}

	private static void setBuildTag() {
		// Only the first line of the raw build resource is used; the tag stays "LOCAL" when the
		// resource is empty and becomes "ERROR" when reading fails.
		BUILD_TAG = "LOCAL";
		//read build tag
		InputStreamReader r = null;
		try {
			try {
				r = new InputStreamReader(Blammo.instance.getResources().openRawResource(R.raw.build));

				String line = readLine(r);
				if (line != null)
					BUILD_TAG = line;

			}
			catch (Exception e) {
				Log.i("Stardom", "Failed to get build tag from file.");
				BUILD_TAG = "ERROR";
			}
		} finally {
			if (r != null) {
				try {
					r.close();
				}
				catch (Exception e) {}
			}
		}
	}

	public static void loadIAPFile(boolean print) 
	{
		String TAG = "Loading IAP File";
		
		try {
			synchronized (StardomApplication.instance) {
				Log.d(TAG, "loadIAPFile start");
	            // With print true the list is left alone and only logged; the loaded flag is then
	            // set only when the file is missing.
	            if (!m_IAPfileIsloaded) {
	                if (!print)
	                    pendingTransactions = new Vector<IAPSingleItem>();
	                
	                Log.d(TAG,"Loading from " + IAP_FILENAME);
	                try {
	                    DataInputStream in = getDataInputStream(IAP_FILENAME);
	                    
	                    if (in != null) {
	                    	try {
	                            // Records are read until EOFException, which is the normal end of
	                            // the file; each is Base64-decoded and decrypted before parsing.
	                            while(true) {
	                            	String t =  in.readUTF();
	                            	
	                                IAPSingleItem tmp = new IAPSingleItem(decrypt(t));
	                            	
	                                if (tmp.getProductId() != null) {
	                                    if (!print)
	                                        pendingTransactions.add(tmp);
	                                    Log.d(TAG, "Adding " + tmp.getProductId() + " to pendingTransactions");
	                                }
	                            }       
	                        }
	                        catch (EOFException e) {
	                            Log.i(TAG, "EOF reached");
	                            in.close();
	                            if (!print)
	                                m_IAPfileIsloaded = true;
	                        }
	                    	
	                    } else {
	                        Log.d(TAG, "File does not exist - no pending transactions.");
	                        m_IAPfileIsloaded = true;
	                    }
	                }
	                catch (Exception ex) {
	                    // Any other failure, such as a record that will not decrypt, leaves the
	                    // flag false so the next onResume or iapTick retries the whole file.
	                    Log.i(TAG, "Exception loading file " + IAP_FILENAME + ex);
	                }
	                
	            }
	        }
			
			
		} catch (Exception e) {
			
		}
	}

	public static void addPendingTransaction(String itemString) {
		final String TAG = "fileIO";
		Log.d(TAG,"addingPendingTransaction Start. ItemString: " + itemString);

		// The item goes into memory only if a list exists; if not, loadIAPFile picks it up from
		// the file written below.
		IAPSingleItem iapItem = new IAPSingleItem(itemString);
		//Add transaction to list of transactions to process (this list would be processed immidiately if game is in focus)
		if(pendingTransactions != null)
			pendingTransactions.add(iapItem);

		//Save transaction to file system 
		synchronized (StardomApplication.instance) 
		{
			// Appends one encrypted writeUTF record, the same format loadIAPFile reads and iapTick
			// rewrites.
			DataOutputStream out = getDataOutputStream(IAP_FILENAME, true);
			if (out != null) {
				try {
					Log.d(TAG, "writing to fileSystem: " + IAP_FILENAME + iapItem);
					out.writeUTF(encrypt(itemString));
					out.close();
				} catch (Exception e) {
					Log.d(TAG,"File I/O Excepton - addPendingTransactions");
					e.printStackTrace();
				}
			} else {
				Log.i(TAG, "could not write to file - addPendingTransaction");
			}

		}    

	}

	public static String readLine(InputStreamReader r)
	throws Exception
	{
		StringBuffer b = new StringBuffer("");
		int		ic = 0;
		// Reads one char at a time until a newline or end of stream; the trailing trim also
		// removes a carriage return before the newline.
		for (char c = ' ' ; (ic = r.read()) != -1 && (c = (char) ic) != '\n'; ) {
			b.append(c);
		}

		// null only at end of stream with nothing read
		return ((ic == -1 && b.toString().equals("")) ? null : b.toString().trim());
	}

	public static native void notifyAsyncAwarded(boolean isSuccessful);
	public static native boolean awardAsyncPurchase(String sku);
	public static native boolean onPurchaseResponse(boolean bBillingSupported, String finalSku);

	public static boolean goingToDie = false;
	public static Context mContext;

	/**
	 * Scans every installed package against a fixed list of names and returns true on the first
	 * match. It returns false when nothing matches or the package query throws.
	 */
	public static boolean isRooted()
	{
		boolean rootFound = false;

		try
		{
			List<PackageInfo> pl;
			pl = Blammo.instance.getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES);
			Iterator<PackageInfo> i = pl.iterator();
			while(i.hasNext())
			{
				PackageInfo p = i.next();
				if(p.packageName.equals("com.noshufou.android.su") || p.packageName.equals("com.noshufou.android.su.elite") ||
						p.packageName.equals("com.cih.game_cih") || p.packageName.equals("com.cih.gamecih") || p.packageName.equals("com.keramidas.TitaniumBackup") || p.packageName.equals("com.keramidas.TitaniumBackupPro") ||
						p.packageName.equals("com.speedsoftware.rootexplorer") || p.packageName.equals("com.koushikdutta.rommanager") ||
						p.packageName.equals("com.koushikdutta.rommanager.license"))
					return true;
			}
		}
		catch(Exception e)
		{

		}

		return rootFound;
	}

	/**
	 * Verifies the app signature. If it doesn't match, we just quit. 
	 */

	public static void verifySignature()
	{
		// Must run off the UI thread, as onCreate does, because a failed check sleeps before
		// finishing the activity.
		String TAG = "VerifySignature";
		Log.d(TAG, "verifySignature called");

		boolean good = false;

		//get signature
		try
		{
			PackageInfo signat;

			signat = instance.getPackageManager().getPackageInfo(instance.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature sig : signat.signatures)
			{
				// Each signing certificate's hashCode is compared with two fixed values; one match
				// is enough.
				if(sig.hashCode() == 694135933 || sig.hashCode() == -1781156031)
				{
					good = true;
				}

			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// A failed lookup also ends here, since good is still false.
		if(!good)
		{
			Log.d(TAG, "verifySignature sig invalid");			
			Blammo.goingToDie = true;

			instance.runOnUiThread(new Runnable() { public void run(){
				Log.d("VerifySignature", "Toast");
				final CharSequence text = "Not a genuine copy... Closing";
								
				Toast toast = Toast.makeText(Blammo.instance, text, Toast.LENGTH_SHORT);
				toast.show();
			}});
			
			try
			{
				// The three-second pause leaves the toast on screen before the activity closes.
				Thread.sleep(3000);
			}
			catch(Exception e)
			{

			}

			Log.d(TAG, "quitting");
			instance.finish();
		}

		return;

	}
	public static boolean m_appPaused = true, gameIsShowing = false;
	public static int interruptsOccurred = 0;


	/**
	 * Overloads without an ID take sm_notID and increment it, starting at 100, so each
	 * notification gets its own ID and none replaces another; passing an existing ID replaces that
	 * notification.
	 */
	public static void sendNotification(String message) {sendNotification(message, sm_notID++);} 
	public static void sendNotification(String message, String tickerText) {sendNotification(message,tickerText, sm_notID++);} 
	public static int sm_notID = 100;
	public static void sendNotification(String message, int ID) {sendNotification(message,message, ID);} 
	public static void sendNotification(String message, String tickerText, int ID)
	{
		Intent notificationIntent = new Intent(StardomApplication.instance, StardomApplication.StardomActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(StardomApplication.instance, 0, notificationIntent, 0);
		// Tapping the notification opens the main activity; the timestamp is set half a second
		// ahead of now.
		Notification not = new Notification.Builder(StardomApplication.instance)
				.setSmallIcon(R.drawable.icon).setTicker(tickerText).setWhen(System.currentTimeMillis() + 500)
				.setContentTitle(StardomApplication.instance.getResources().getString(R.string.app_name))
				.setContentText(message).setContentIntent(contentIntent).build();
	
		// DEFAULT_ALL asks for default sound, vibration and lights; assigning FLAG_AUTO_CANCEL
		// removes the notification when tapped and replaces any flags the builder set.
		not.defaults = Notification.DEFAULT_ALL;
        not.flags = Notification.FLAG_AUTO_CANCEL;
		NotificationManager nm = (NotificationManager)StardomApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
		
		nm.notify(ID, not);
	
	}



	private static Cipher myCipher = null;
	private static SecretKeySpec skeySpec = null;
	/**
	 * If either call fails, both fields stay null and encrypt and decrypt throw on first use.
	 */
	static
	{
		try
		{
			myCipher = Cipher.getInstance("AES"); 
			skeySpec = new SecretKeySpec("YOUR_16_BYTE_KEY".getBytes(), "AES");
		}
		catch(Exception e)
		{
			Log.i("Blammo", "No encryption can be instantiated. Using plaintext!");
		}
	}
	/**
	 * UTF-8 bytes are encrypted with the shared cipher, re-initialised on each call, and
	 * Base64-encoded without padding so the result fits one writeUTF string.
	 */
	public static String encrypt(String clearText) throws Exception
	{

		Log.i(TAG, "Encrypting " + clearText);

		    myCipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] encrypted = myCipher.doFinal(clearText.getBytes("UTF-8")); 
			
			return Base64.encodeToString(encrypted, Base64.NO_PADDING);
	}

	/**
	 * Reverses encrypt: unpadded Base64 is decoded, decrypted, and turned into a String with the
	 * platform default charset.
	 */
	public static String decrypt(String cipherText)
	throws Exception
	{

		myCipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] encrypted = Base64.decode(cipherText, Base64.NO_PADDING);
		return new String(myCipher.doFinal(encrypted));


	}
	private static String TAG = "Blammo";

	/**
	 * Kept in the app's private files folder as a sequence of writeUTF records, one encrypted item
	 * string each.
	 */
	public static final String IAP_FILENAME = "trans.glu";
	
	/**
	 * Shared by addPendingTransaction, loadIAPFile and iapTick; their file work is synchronized on
	 * StardomApplication.instance, while addPendingTransaction adds to the list outside that lock.
	 */
	public static Vector<IAPSingleItem> pendingTransactions = null;


	public static final Object ITEM_MANAGEMENT_LOCK = new Object();

	public static int m_purchasingState = PURCHASING_STATE_NONE;

	public static BillingService billingservice;


	public static int iapAddr = 0;
	
	public static final int TJ_FEATURED_ADS_INTERVAL = 8; 
	public static String TJ_APP_ID;
	/**
	 * Preferences file and key under which interruptsOccurred survives restarts.
	 */
	private static final String TJ_PREFS = "Tapjoy";
	private static final String TJ_FA_RECORD = "FA";


	/**
	 * Runs on the UI thread via mUpdateResults. The size of the currently focused view stands in
	 * for the screen size, and nothing happens until showTapjoyBannerView has set bannerView.
	 */
	private void updateResultsInUi() {

		int screenWidth = getWindow().getCurrentFocus().getWidth();
		int screenHeight = getWindow().getCurrentFocus().getHeight();

		/** Refreshes the banner ad view, scales it to the screen and shows it at the bottom center. */
		if (bannerView != null) 
		{
			bannerView = TapjoyConnect.getTapjoyConnectInstance().getBannerAdView();

			int ad_width = bannerView.getLayoutParams().width;
			int ad_height = bannerView.getLayoutParams().height;
			
			boolean isXGA = (Math.max(screenWidth, screenHeight) > 1024);
			
			// The target width is 640 when the longest side exceeds 1024 pixels and 480 otherwise.
			if(ad_width != (isXGA?640:480)) 
			{
				ad_width = (isXGA?640:480);
				// Height is scaled before the new params are set, so the old width is still the
				// divisor: a 640x100 ad on a smaller screen becomes 480 * 100 / 640 = 75 pixels
				// high.
				ad_height = ad_width * ad_height / bannerView.getLayoutParams().width;
				ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ad_width, ad_height);
				bannerView.setLayoutParams(layout);
			}


			//Layout Stuff

			LinearLayout linearLayout = new LinearLayout(Blammo.this);

			linearLayout.setLayoutParams(new ViewGroup.LayoutParams(screenWidth,screenHeight));
			linearLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

			// A view can have only one parent, so it is detached first; adding it while still
			// attached throws IllegalStateException.
			ViewGroup p = (ViewGroup)bannerView.getParent();
			if (p != null)
				p.removeView(bannerView);
			linearLayout.addView(bannerView);

			// The layout of the previous refresh is taken off the window first.
			if (bannerLayout != null)
				((ViewGroup)bannerLayout.getParent()).removeView(bannerLayout);
			bannerLayout = linearLayout;
			this.getWindow().addContentView(linearLayout, new ViewGroup.LayoutParams(screenWidth,screenHeight));
		}
	} 

	/**
	 * Hide the banner ad and request a new one 
	 */

	public void hideTapjoyBannerView() {
		// The view is removed on the UI thread and bannerView is nulled, so later refresh messages
		// skip updateResultsInUi's work until showTapjoyBannerView runs again.
		instance.runOnUiThread(new Runnable() { public void run(){
			if (bannerView != null) {
				ViewGroup p = (ViewGroup)bannerView.getParent();
				if (p != null)
					p.removeView(bannerView);
				bannerView = null;
			}
		}});
		// The new ad request is made on the calling thread right away, possibly before the removal
		// above has run.
		TapjoyConnect.getTapjoyConnectInstance().getDisplayAdWithCurrencyID(TJ_APP_ID);
		
	}

	public void showTapjoyBannerView() {
		Log.d(TAG, "showTapjoyBannerView");
		instance.runOnUiThread(new Runnable() { public void run(){
			// Only one banner is set up at a time; setting bannerView is what lets
			// updateResultsInUi lay it out.
			if (bannerView == null) {
				bannerView = TapjoyConnect.getTapjoyConnectInstance().getBannerAdView();
				TapjoyConnect.getTapjoyConnectInstance().showBannerAd();
			}
		}});
	}
	
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateResultsInUi();
		}
	};


	private ViewFlipper mFlipper;
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the purchase request is handled. On RESULT_OK the JSON purchase data supplies the
		// product ID and token.
		if(requestCode == GoogleIAP.PURCHASE_REQUEST_CODE)
		{
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
		    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		    if (resultCode == RESULT_OK) {
		        try {
		            JSONObject jo = new JSONObject(purchaseData);
		            String sku = jo.getString("productId");
		            String purchaseToken = jo.getString("purchaseToken");
					// Native code learns of the purchase with the sku's last segment uppercased,
					// and the token is then handed to GoogleIAP.consumePurchase; a JSON parse
					// error skips both.
					if(m_marketType == MARKET_TYPE_GOOGLE) {
						//Store that purchase went through
						onPurchaseResponse(true, productToUpperCase(sku));
						((GoogleIAP)iapInstance).consumePurchase(purchaseToken);
					}
		        }
		        catch (JSONException e) 
		        {
		            e.printStackTrace();
		        }
		    }
		}
	}

}
