/*
 * Keeps a persistent queue of scheduled notifications inside an Android service and fires them
 * from a background thread. Callers go through the static notificationEvent, which forwards an
 * event code to handleEvent on the running instance. handleEvent edits the in-memory Vector under
 * the instance lock and rewrites the whole queue file after each change. The thread repeatedly
 * calls processNotificationQueue, which posts due entries through Blammo.sendNotification only
 * when the game is absent or paused, discards expired ones and remembers the last payload. An
 * enabled flag is kept in its own file and cached on the instance.
 */
package com.nordanix.blammo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.nordanix.stardom.StardomApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

public class OfflineNotificationManager extends Service {
    
    
    private static final  String TAG  = "Notification";
    
    /**
     * Set in onCreate and cleared by onDestroy or unloadONMService; the static methods and the
     * worker thread treat null as the service not running.
     */
    public static OfflineNotificationManager instance = null;
    
    private static final String FILENAME = "onm";
    
    /**
     * Computed once at class initialisation, so StardomApplication.instance must already exist
     * when this class is first used.
     */
    private static final String FILEPATH = StardomApplication.instance.getFilesDir().getAbsolutePath() + "/";
    
    private static final String ONM_SETTING_FILENAME = "onm_on";
    
    /**
     * Payload of the most recent entry that came due, whether it was shown or dropped; HAS_PAYLOAD
     * reads it and CLEAR_PAYLOAD resets it.
     */
    private String m_lastPayload = null;
    
    /**
     * Pending entries in insertion order, created by loadFile in onCreate and guarded by the
     * instance lock that handleEvent and processNotificationQueue both take.
     */
    private Vector<ONMObject> m_objects = null;
    
    /**
     * Loops until instance becomes null or destroyNotificationThread clears this field; both are
     * checked once per pass.
     */
    private Thread m_notificationThread = new Thread() {
        public void run() {
            while (instance != null) { 
                if (m_notificationThread == null) break;
                OfflineNotificationManager current = instance;
                if (current == null) break;
                long now = System.currentTimeMillis();
                current.processNotificationQueue( now );
                
                // Wakes no later than SLEEP_TIMER from now, or sooner for the earliest pending
                // displayAt. The 50 ms taken off here is added back in the sleep, so a due time is
                // overshot by 50 ms rather than reached early.
                long optimalFutureTime = SLEEP_TIMER + now - 50;
        
                synchronized (OfflineNotificationManager.this) {
                    for (int i=0; i<m_objects.size(); i++) {
                        if (optimalFutureTime > m_objects.elementAt(i).displayAt)
                            optimalFutureTime = m_objects.elementAt(i).displayAt;
                    }
                }
                // Example: now = 1000 and earliest displayAt = 6000 gives min(20950, 6000) = 6000
                // and a sleep of 5050 ms. If an entry added since processing is already due, the
                // value is negative; Thread.sleep then throws, sleep() logs it and the loop runs
                // again at once.
                OfflineNotificationManager.sleep (optimalFutureTime - now + 50);
            }
        }
    };
    
    /**
     * Event codes taken by notificationEvent and handleEvent; a code with no branch in handleEvent
     * returns 0.
     */
    public static final int NOTIFICATION_EVENT_ADD_NOTIFICATION = 1;
    public static final int NOTIFICATION_EVENT_REMOVE_NOTIFICATION = 2;
    public static final int NOTIFICATION_EVENT_REMOVE_ALL_NOTIFICATIONS = 3;
    public static final int NOTIFICATION_EVENT_INSTANT_NOTIFICATION = 4;
    public static final int NOTIFICATION_EVENT_ADD_NOTIFICATION_DISPLAY_FROM_NOW = 5;
    public static final int NOTIFICATION_EVENT_HAS_PAYLOAD = 6;
    public static final int NOTIFICATION_EVENT_GET_PAYLOAD_HASH = 7;
    public static final int NOTIFICATION_EVENT_CLEAR_PAYLOAD = 8;
    public static final int NOTIFICATION_EVENT_REMOVE_NOTIFICATIONS_WITH_THIS_PAYLOAD = 9;
    public static final int NOTIFICATION_EVENT_SET_ENABLED = 10;
    public static final int NOTIFICATION_EVENT_SET_DISABLED = 11;
    public static final int NOTIFICATION_EVENT_GET_ENABLED_STATUS = 12;
    public static final int NOTIFICATION_EVENT_ADD_NOTIFICATION_DISPLAY_UNIQUE_FROM_NOW = 13;
    
    
    public static final String INTENT_ACTION_ONM_TOGGLED = "com.nordanix.android.ONM_TOGGLED_BY_USER";
    public static final String INTENT_PARAM_TOGGLED = "toggled";
    public static final String INTENT_ACTION_GAME_QUIT = "com.nordanix.android.GAME_QUIT";
    private static final int SLEEP_TIMER = 20 * 1000; // 20 seconds

    
    /**
     * Returns 0 when the service is not running, except for SET_ENABLED, which starts the service
     * first and then forwards the event to handleEvent with the other arguments unchanged.
     */
    public static int notificationEvent( int e, long displayAt, long displayUntil, String message, String gift ) {
        int ret = 0;
        
        if (instance == null && e != NOTIFICATION_EVENT_SET_ENABLED) {
            Log.d (TAG, "Notification mgr null.");
            return ret;
        }
        
        if (instance == null) {
        	loadONMService(Blammo.instance);

        	// blocks this thread until the service instance is created
       		while (instance == null) {
       			try {
       				Thread.sleep(10);
       			}
       			catch (Exception ex) {}
       		}
        	
    	}
        ret = instance.handleEvent (e, displayAt, displayUntil, message, gift);
        return ret;
    }
    

    public static void handleGameLetDestroy() {
        // Passes a GAME_QUIT intent with the application context directly to the receiver's
        // processReceive, without broadcasting it.
        Intent i = new Intent( OfflineNotificationManager.INTENT_ACTION_GAME_QUIT );
        GluOfflineNotify.processReceive( StardomApplication.instance, i );
    }
    
    
    @Override
	public void onCreate() {
    		
    	Log.d(TAG, "ONM onCreate()");

    	// Published before the queue loads and the thread starts, because the thread's loop exits
    	// at once while instance is null.
    	instance = this;
    	loadFile();
        // Started only after loadFile, so the first pass sees the stored queue.
        m_notificationThread.start();
    	
	}

	@Override
	public void onDestroy() {
		
		Log.d(TAG, "ONM onDestroy()");
		// With instance cleared, the worker thread leaves its loop after its current sleep.
		instance = null;
		
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Started, not bound; clients reach the service only through the static methods.
		return null;
	}
	
	
	/**
	 * Loads the ONM service
	 * @param context Blammo.instance
	 */
	public static void loadONMService(Context context){
		
		Log.d(TAG,"loadONMService");
		
		// A running service is not started again; after startService, onCreate sets instance later
		// rather than during this call.
		if(instance == null){
			
			Log.d (TAG, "instance null");
			
			Intent ONMService = new Intent(context, OfflineNotificationManager.class);
			context.startService(ONMService);
		}
		else{
			Log.d (TAG, "instance not null");
		}	
	}
	
	/**
	 * Unloads the ONM service.
	 */
	public static void unloadONMService(){
		if(instance != null){
			// The thread field is cleared and instance nulled so the worker loop stops on its next
			// pass, and stopSelf ends the service.
			instance.destroyNotificationThread();
			instance.stopSelf();
			instance = null;
		}
	}

	private void printNotification( ONMObject o, String t ) {
	}
	
	/**
	 * Takes the same lock as the queue methods, but the worker reads this field without the lock
	 * at the top of each pass.
	 */
	public synchronized void destroyNotificationThread() {
		m_notificationThread = null;
	}
	
    /**
     * Goes through the array to see if a notification
     * needs to be fired off; due and expired notifications
     * are removed and the file is saved if anything changed.
     */
    public synchronized void processNotificationQueue( long nowTime ) {
        // Expiry is checked first, so an entry whose expiresAt has passed is removed unshown even
        // if its displayAt has also passed; an expiresAt of 0 means the entry never expires.
        boolean changed = false;
        for ( int i=0; i<m_objects.size(); i++ ) {
        	ONMObject o = m_objects.elementAt(i);
        	if (o.expiresAt != 0 && o.expiresAt <= nowTime) {
        		printNotification( o, "ONM Notification expired. Removing..." );
        		// notification expired, remove
        		m_objects.removeElementAt(i);
        		// Steps back so the element shifted into slot i is not skipped.
        		i--;
        		changed = true;
        	}
        	else if (o.displayAt <= nowTime ) {
        		boolean sendNotification = false;
        		
            	// Posted only when there is no game instance or the game is paused; in the
            	// foreground the entry is still consumed.
            	if (Blammo.instance == null) {
            		sendNotification = true;
            	}
        		else if( Blammo.m_appPaused ){
                   	sendNotification = true;
                }
        		else {
        			// game is in the foreground, the notification is dropped
        			printNotification( o, "ONM Tossing out notification..." );
        		}
        		
        		if (sendNotification) {
        			printNotification( o, "ONM Ready to display notification..." );
        			// The low 32 bits of displayAt are passed as the id argument.
        			Blammo.sendNotification( o.message, o.payload, (int)(o.displayAt) );
        		}
        		// Recorded for shown and dropped entries alike.
        		m_lastPayload = o.payload;
        		m_objects.removeElementAt(i);
        		i--;
            	changed = true;
        	}
	   }
       // The file is rewritten at most once per pass, and only when something was removed.
       if (changed) {
    	   saveFile();
       }
        
    }
    
    /**
     * One queued entry; expiresAt holds the displayUntil passed in, with 0 meaning no expiry.
     */
    private static class ONMObject {
        private long displayAt;
        private long expiresAt;
        private String message;
        private String payload;
        
        private ONMObject( long d, long u, String m, String p) {
        	displayAt = d;
        	expiresAt = u;
        	message = m;
        	payload = p;
        }
        
    };
    
    /**
     * Adds to/removes from the array
     * then calls saveFile()
     * @param displayAt
     * @param displayUntil
     * @param message
     * @return 1 for success, 0 otherwise
     * 
     * event (enum):
     * 1 - ADD NOTIFICATION
     * 2 - REMOVE NOTIFICATION
     * 3 - REMOVE ALL NOTIFICATIONS
     * 4 - INSTANT NOTIFICATION 
     */
    public int handleEvent( int e, long displayAt, long displayUntil, String message, String payload_id ) {
    	
    	// the array is also accessed from the notification thread
    	int ret = 0;
    	
    	// Every branch runs under the instance lock shared with processNotificationQueue; the
    	// nested synchronized blocks below re-enter that same lock.
    	synchronized (this) {
    	
    		//Checks if the event is to Add a notification
    		if ( e == NOTIFICATION_EVENT_ADD_NOTIFICATION_DISPLAY_FROM_NOW || e == NOTIFICATION_EVENT_ADD_NOTIFICATION_DISPLAY_UNIQUE_FROM_NOW) {
    			// UNIQUE adds nothing and returns 1 if any queued entry has the same message or
    			// the same payload; TextUtils.equals counts two null payloads as equal.
    			if (e == NOTIFICATION_EVENT_ADD_NOTIFICATION_DISPLAY_UNIQUE_FROM_NOW) {
    				Log.d (TAG, "ONM NOTIFICATION_EVENT_ADD_NOTIFICATION_DISPLAY_UNIQUE_FROM_NOW");
    				synchronized(this) {
	    				// Make sure same notification message doesn't appear twice
	    				for (int i=0; i<m_objects.size(); i++ ) {

	    					ONMObject o = m_objects.elementAt(i);
	    					if (o.message.equals(message) || TextUtils.equals(o.payload, payload_id)) {
	    						return 1;
	    					}
	    				}
    				}
    			}
                // Relative delays become absolute times here and then take the ADD branch:
                // displayAt 60000 at time T is stored as T + 60000. displayUntil is kept as given.
                e = NOTIFICATION_EVENT_ADD_NOTIFICATION;
                displayAt = displayAt + System.currentTimeMillis();
            }
    		// Removes every entry with this payload and always rewrites the file, but returns 0.
    		if ( e == NOTIFICATION_EVENT_REMOVE_NOTIFICATIONS_WITH_THIS_PAYLOAD ) {
    			for (int i=0; i<m_objects.size(); i++ ) {
    				ONMObject o = m_objects.elementAt(i);
    				if (TextUtils.equals(o.payload, payload_id)) {
    					Log.d( TAG, "ONM removing notification with payload: " + payload_id );
    					m_objects.removeElementAt(i);
    					i--;
    				}
    			}		
    			saveFile();
    		}
    		else if ( e == NOTIFICATION_EVENT_ADD_NOTIFICATION || e == NOTIFICATION_EVENT_REMOVE_NOTIFICATION ) {
    			// Adding or removing needs a message; a null message returns 0.
    			if (message == null) {
    				Log.d (TAG, "ONM Null message when adding/removing notification.  e=" + e);
    			}
    			else {
					int index = -1; 
					synchronized (this) {
						for (int i=0; i<m_objects.size(); i++) {
							ONMObject object = m_objects.elementAt(i);
							// An entry matches only when message, displayAt and expiresAt are all
							// equal; payload is ignored, so the same triple with a new payload is
							// refused as a duplicate.
							if (object.message.equals(message) && displayAt == object.displayAt && displayUntil == object.expiresAt) {
								index = i;
								break;
							}
						}
					}
					// Returns 1 only when the list changed: either a matching entry was removed or
					// an absent one was added.
					if (index != -1 && e == NOTIFICATION_EVENT_REMOVE_NOTIFICATION) {
						Log.d(TAG, "ONM Removing a notification..." + message);
						m_objects.removeElementAt(index);
						saveFile();
						ret = 1;
					}
					else if (index == -1 && e == NOTIFICATION_EVENT_ADD_NOTIFICATION) {
						Log.d(TAG, "ONM Adding a notification..." + message + " displaying " + (((double)(displayAt - System.currentTimeMillis()))/1000.0/60.0) + " minutes from now.");
						m_objects.addElement( new ONMObject(displayAt, displayUntil, message, payload_id));
						saveFile();
						ret = 1;
					}
					else {
						if (e == NOTIFICATION_EVENT_REMOVE_NOTIFICATION) {
							Log.d (TAG, "ONM Attempting to remove notification that doesn't exist.");
						}
						else {
							Log.d( TAG, "ONM Attempting to add a duplicate notification.");
						}
					}
    			}
    		}
        	else if ( e == NOTIFICATION_EVENT_REMOVE_ALL_NOTIFICATIONS ) {
        		// An empty queue returns 0 and leaves the file untouched.
        		if (m_objects.size() > 0) {
        			m_objects.removeAllElements();
        			saveFile();
        			ret = 1;
        		}
        	}
        	else if ( e == NOTIFICATION_EVENT_INSTANT_NOTIFICATION ) {
        		if (message == null) {
        			Log.d (TAG, "ONM Null message when attempting instant notification.");
        		}
        		else { 
        			// Bypasses the queue and the paused check, always passing 123 as the id
        			// argument.
        			Blammo.sendNotification( message, payload_id, 123 );
        			ret = 1;
        		}
        	}
        	else if ( e == NOTIFICATION_EVENT_HAS_PAYLOAD ) {
        		ret = 0;
        		// Returns 1 once any entry has come due since the last CLEAR_PAYLOAD.
        		if (m_lastPayload != null) {
        			ret = 1;
        		}
        	}
        	else if ( e == NOTIFICATION_EVENT_CLEAR_PAYLOAD ) {
        		m_lastPayload = null;
        	}
        	else if ( e == NOTIFICATION_EVENT_SET_ENABLED || e == NOTIFICATION_EVENT_SET_DISABLED) {
        		// Stored as 1 or 0 and written to disk before the service is loaded or unloaded.
        		// Disabling nulls instance, so later events return 0 until SET_ENABLED is sent.
        		instance.m_onmEnabled = (e == NOTIFICATION_EVENT_SET_ENABLED) ? 1 : 0;
        		saveONMEnabled();

        		if ( e == NOTIFICATION_EVENT_SET_ENABLED )
        			loadONMService(Blammo.instance);
        		else
        			unloadONMService();
        	}
        	else if ( e == NOTIFICATION_EVENT_GET_ENABLED_STATUS ) {
        		// A flag of -1 means it was never set on this instance and reports 0;
        		// getONMEnabled reads the file instead.
        		ret = ( m_onmEnabled > 0 ) ? 1 : 0;
        	}
         	
    	}
    	
    	return ret;
    }
    
    /**
     * Load the file into the array
     */
    private void loadFile() {
    	File file = new File( FILEPATH + FILENAME );
    	// A fresh Vector replaces any earlier queue; a missing file leaves it empty.
    	m_objects = new Vector<ONMObject>();
    	Log.d( TAG, "ONM Loading notification file..." );
    	if (!file.exists()) {
    		Log.d( TAG, "ONM ...is what this would say if the file existed." );
    		return;
    	}
    	FileInputStream fis;
    	try {
    		fis = new FileInputStream(file);
    		// Record layout: displayAt and expiresAt as 8-byte big-endian longs, then message and
    		// payload as zero-terminated strings. After a read exception, the records read so far
    		// stay in the queue.
    		while (fis.available() > 0) {
    			long displayAt = readLong(fis);
    			long expiresAt = readLong(fis);
    			String message = readString(fis);
    			String payload = readString(fis);
    			m_objects.addElement( new ONMObject(displayAt, expiresAt, message, payload) );
    		}
    	}
    	catch(Exception e) {
    		Log.d( TAG, "ONM Exception reading onm: " + e, e );
    		return;
    	}
    	try {
        	fis.close();
    	}
    	catch(Exception e) {}
    }
 
    private void saveFile() {
    	File file = new File( FILEPATH + FILENAME );
    	FileOutputStream fos;
    	try {
    		// Truncates the file and rewrites the whole queue in the layout loadFile reads.
    		fos = new FileOutputStream(file, false);
    		for (int i=0; i<m_objects.size(); i++) {
    			writeLong( fos, m_objects.elementAt(i).displayAt );
    			writeLong( fos, m_objects.elementAt(i).expiresAt );
    			writeString( fos, m_objects.elementAt(i).message );
    			writeString( fos, m_objects.elementAt(i).payload );	
    		}
    	}
    	catch(Exception e) {
    		Log.d( TAG, "Exception writing onm: " + e, e );
    		return;
    	}
    	try {
        	fos.close();
        }
        catch(Exception e) {}
    }
    
    /**
     * -1 means unknown; otherwise it holds the last flag set or read, with 0 meaning disabled.
     */
    private int m_onmEnabled = -1;
    public static String getONMEnabledFilename() {
    	return FILEPATH + ONM_SETTING_FILENAME;
    }
    
    /**
     * Uses the cached flag when the instance has one; otherwise reads the 4-byte flag file and
     * caches it if the service is running. A missing, empty or unreadable file counts as disabled,
     * and any non-zero value counts as enabled.
     */
    public static boolean getONMEnabled() {
    	if (instance != null && instance.m_onmEnabled != -1) {
    		return ( instance.m_onmEnabled == 0 ) ? false : true;
    	}

    	File file = new File( getONMEnabledFilename() );
    	if (!file.exists() || file.length() == 0) {
    		Log.d(TAG,"ONM returning false");
    		return false;
    	} 

    	int ret = 0;
    	try (FileInputStream fis = new FileInputStream( file )) {
    		ret = readInt(fis);
    		if (instance != null) {
    			instance.m_onmEnabled = ret;
    		}
    	} catch(Exception e) {
    		Log.d( TAG, "ONM Exception reading onm enabled file.", e);
    		return false;
    	}
    	
    	Log.d(TAG, "ONM returning " + (ret != 0));
    	return ret == 0 ? false : true;
    }
    
    public static void saveONMEnabled() {
    	
    	// Nothing is written unless a running instance holds a known flag.
    	if (instance == null || instance.m_onmEnabled == -1) {
    		Log.d( TAG, "Invalid call to saveONMEnabled() " + (instance==null) + " " + (instance==null?"null":""+instance.m_onmEnabled) );
    		return;
    	}
    	
    	File file = new File( getONMEnabledFilename() );
    	FileOutputStream fos;

    	try {
    		fos = new FileOutputStream(file, false);
    		writeInt( fos, instance.m_onmEnabled );
    		fos.close();
    	} catch(Exception e) {
    		Log.d( TAG, "Exception saving onm enabled file.", e );
    	}
    }
    
    /**
     * Interruptions and invalid durations are logged and swallowed, so the caller continues at
     * once.
     */
    public static void sleep (long t) {
    	try {
    		Thread.sleep (t);
    	}
    	catch (Exception e) { Log.d( TAG, "Sleep for " + t + "ms interrupted...somehow.", e); }
    }
    
    /*
     *  File I/O Methods
     */
    
    public static long readLong(FileInputStream fis)  throws Exception {
    	// Big-endian: the first byte read is the most significant, matching writeLong.
    	long ret =  ((long)fis.read() << 56)
    	| ((long)fis.read() << 48)
    	| ((long)fis.read() << 40)
    	| ((long)fis.read() << 32)
    	| ((long)fis.read() << 24)
    	| ((long)fis.read() << 16)
    	| ((long)fis.read() << 8)
    	| fis.read();
    	
    	return ret;
    }
    
    /**
     * Example: 258 (0x102) is written as six 0x00 bytes, then 0x01 and 0x02.
     */
    public static void writeLong(FileOutputStream fos, long i)  throws Exception {
    	fos.write((int)((i >> 56) & 0xFF));
    	fos.write((int)((i >> 48) & 0xFF));
    	fos.write((int)((i >> 40) & 0xFF));
    	fos.write((int)((i >> 32) & 0xFF));
    	fos.write((int)((i >> 24) & 0xFF));
    	fos.write((int)((i >> 16) & 0xFF));
    	fos.write((int)((i >> 8) & 0xFF));
    	fos.write((int)((i >> 0) & 0xFF));
    }
    
    /**
     * Reads 2-byte little-endian UTF-16 units into a 100-char buffer until a zero unit or end of
     * stream, appending the buffer to ret each time it fills.
     */
    public static String readString(FileInputStream fis) throws Exception  {
    	String ret = "";
    	char[] buffer = new char[100];
    	int pos = 0;
    	while (true) {
    		int b1 = fis.read();
    		if (b1 == -1) break;
    		int b2 = fis.read();
    		if (b2 == -1) break;
    		
    		buffer[pos] = (char)((b2 << 8) | b1);
    		if (buffer[pos] == 0) break;
    		pos++;
    		if (pos == buffer.length) {
    			ret += new String (buffer);
    			pos=0;
    		}
    	}
    	if (pos != 0)
    		ret += new String(buffer, 0, pos);
    	// An empty result becomes null, so writing null or an empty string both read back as null.
    	if (ret.equals(""))
    		ret = null;
    	return ret;
    }
    
    public static void writeString(FileOutputStream fos, String s) throws Exception  {
    	if (s != null) {
    		char[] ca = s.toCharArray();
    		// Example: "Hi" becomes 48 00 69 00, followed by the two-byte zero terminator; a
    		// string containing a zero char is cut off there when read back.
    		byte[] ba = new byte[ca.length << 1];
    		for (int i=0; i<ca.length; i++) {
    			ba[i << 1] = (byte)(ca[i] & 0xFF);
    			ba[(i << 1) | 1] = (byte)(ca[i] >> 8);
    		}
    		writeByteArray(fos, ba);
    	}
    	// Written for null too, leaving only the terminator.
    	fos.write(0);
    	fos.write(0);
    }
    
    public static void writeByteArray(FileOutputStream fos, byte[] ba) throws Exception  {
    	fos.write(ba);
    }
    
    public static void readByteArray(FileInputStream fis, byte[] ba) throws Exception  {
    	// A single read may fill fewer bytes than the array holds, and the count is not returned.
    	fis.read(ba);
    }
    
    /**
     * Big-endian 4-byte int, the inverse of writeInt; used for the enabled flag file.
     */
    public static int readInt(FileInputStream fis)  throws Exception {
    	return ((fis.read() << 24)
    	| (fis.read() << 16)
    	| (fis.read() << 8)
        | (fis.read()));
    }
      
    public static void writeInt(FileOutputStream fos, int i)  throws Exception {
    	fos.write((i >> 24) & 0xFF);
    	fos.write((i >> 16) & 0xFF);
    	fos.write((i >> 8) & 0xFF);
    	fos.write((i >> 0) & 0xFF);
    }
    

}
