/*
 * A GLSurfaceView that hosts the Blammo renderer and feeds it input. The constructor requests an
 * OpenGL ES 2.0 context and creates and resolves the app's data and cache directories, falling
 * back to internal ones when no external cache directory exists. It also reads the app name,
 * version and Tapjoy user id, and passes all of these to a new BlammoRenderer before installing
 * it. Each handled touch is written into the renderer's pendingTouchEvents array at slot
 * numPendingTouchEvents, after which that counter is incremented; both live in the renderer.
 * Lifecycle calls are forwarded to the renderer and to GluFlurry, which opens an analytics session
 * on resume and ends it on pause.
 */
package com.nordanix.blammo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.tapjoy.TapjoyConnect;

class BlammoOpenGLES20SurfaceView extends GLSurfaceView
{
    /**
     * Longest time, in milliseconds between down and release, that still counts as a tap.
     */
    private static final int kMaxMsForTouch = 300;	
	
	/**
	 * Static, so the most recently built view's context and device id are shared process-wide.
	 */
	public static Context mContext;
	public static String mDeviceId;
	public InputMethodManager mInputMethodMgr;
	public String mDataDir;
	public String mCacheDir;
	public String mExternalCacheDir;
	public String mExternalFilesDir;
	public String mAppName;
	public String mAppVersion;
	
	private BlammoRenderer mBlammoRenderer;
	
	public BlammoOpenGLES20SurfaceView(Context context, int libResId, boolean xgaDisplay) {
		super(context);
		
        setFocusableInTouchMode(true);
		mContext = context;
		
        // Must be called before setRenderer so the EGL context is created for OpenGL ES 2.0.
        setEGLContextClientVersion(2);
        
        PackageManager packageMgr = context.getPackageManager();
	    // Any exception in this block leaves the fields not yet assigned as null, and construction
	    // still goes on to build the renderer with them.
	    try {
	        PackageInfo packageInfo = packageMgr.getPackageInfo(context.getPackageName(), 0);
			mAppName = packageMgr.getApplicationLabel(packageMgr.getApplicationInfo(context.getPackageName(), 0)).toString();
	        mAppVersion = packageInfo.versionName;
				
			context.getFilesDir().mkdirs();
			context.getCacheDir().mkdirs();
			
			mDataDir = context.getFilesDir().getAbsolutePath();
			mCacheDir = context.getCacheDir().getAbsolutePath();
			
			// getExternalCacheDir returns null when external storage is unavailable; in that case
			// both external paths reuse the internal cache and files directories.
			if (context.getExternalCacheDir() != null) {
				context.getExternalCacheDir().mkdirs();
				context.getExternalFilesDir(null).mkdirs();
				
				mExternalCacheDir = context.getExternalCacheDir().getAbsolutePath();
				// The external files path handed to the renderer is Blammo's save folder, not the
				// external files directory created just above.
				mExternalFilesDir = Blammo.BLPK_SAVE_FOLDER;
			}
			else {
				mExternalCacheDir = mCacheDir;
				mExternalFilesDir = mDataDir;
			}			
	    } catch (Exception e) {
	    }
	    
	    // The device id is the user id reported by the Tapjoy connect instance.
	    mDeviceId = TapjoyConnect.getTapjoyConnectInstance().getUserID();
	    
	    mInputMethodMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	        
		// All paths and identifiers are fixed at construction and given to the renderer once,
		// here.
		mBlammoRenderer = new BlammoRenderer(context, this, mAppName, mAppVersion, mDeviceId, mDataDir, mCacheDir, mExternalCacheDir, mExternalFilesDir, libResId, xgaDisplay);
	    setRenderer(mBlammoRenderer);
	    
	    // GluFlurry drops this event unless an analytics session is already open.
	    GluFlurry.logEvent(GluFlurry.EVENT_NATIVE_START);
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		Log.d("KEYBOARD", "onKeyPreIme from blammo");
		
		// Key handling is left wholly to the renderer, whose return value decides whether the key
		// is consumed.
		return mBlammoRenderer.onKeyPreIme(keyCode, event);
	}
	
	@Override
	public void onResume()
	{
		// Continuous rendering is restored before the renderer and the GL thread resume.
		setRenderMode(RENDERMODE_CONTINUOUSLY);
		
		mBlammoRenderer.onResume();
		GluFlurry.resume();
		
		// The base class resumes the GL thread last, after the renderer has been told.
		super.onResume();
	}
	
	@Override 
	public void onPause()
	{
		// The renderer is paused and the Flurry session ended before the base class pauses the GL
		// thread.
		mBlammoRenderer.onPause();
		GluFlurry.pause();
		
		super.onPause();
	}
	
	/**
	 * Unlike onPause, this only notifies the renderer and leaves the GL thread and Flurry session
	 * running.
	 */
	public void pauseApp() {
		mBlammoRenderer.pauseApp();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) 
	{
		// Returning false tells Android the event was not consumed: no renderer, a full queue, an
		// unhandled action or an exception.
		boolean queued = false;
		
		if (mBlammoRenderer == null)
		{
			Log.i("ONTOUCH", "renderer is null");
			queued = false;
		}
		else if (mBlammoRenderer.numPendingTouchEvents >= BlammoRenderer.kMaxPendingTouchEvents)
		{
			// Queue full: the event is dropped rather than overwriting a pending slot.
			queued = false;
		}
		else
		{
			// Any exception while filling a slot is swallowed; the counter is incremented only
			// after a slot is fully written, so a partial slot is not counted.
			try
			{	
				// Coordinates come from the pointer that caused the action; for plain down, up and
				// cancel this is index 0.
				final int index = e.getActionIndex();
				final float x = e.getX(index);
				final float y = e.getY(index);
				final int numPointers = e.getPointerCount();
				
				// getAction matches the single-pointer codes exactly, while pointer down and up
				// carry a pointer index in their high bits, miss these cases and reach the masked
				// switch under default.
				switch (e.getAction()) 
				{
					case MotionEvent.ACTION_DOWN:
					{
						// A first finger down queues one point and records its position as the
						// start for the swipe test on release.
						mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].type = BlammoRenderer.BlammoTouchEventType.kBlammoTouchEvent_Down;
						mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].index = index;
						mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].numPoints = 1;
						mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].tapCount = 0;
						mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].x = new float[1];
						mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].x[0] = x;
						mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].y = new float[1];
						mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].y[0] = y;
						mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].id = new int[1];
						mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].id[0] = e.getPointerId(index);
						mBlammoRenderer.numPendingTouchEvents++;
						// Only the first finger down sets the start point; extra pointers going
						// down leave it unchanged.
						mBlammoRenderer.initialX = x;
						mBlammoRenderer.initialY = y;
						
						queued = true;
						break;
					}
					
					case MotionEvent.ACTION_MOVE:
					{
						// A move carries every active pointer with its id, so the renderer can
						// follow multi-touch drags.
						mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].type = BlammoRenderer.BlammoTouchEventType.kBlammoTouchEvent_Move;
						mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].index = index;
						mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].numPoints = numPointers;
						mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].tapCount = 0;
						mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].x = new float[numPointers];
						mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].y = new float[numPointers];
						mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].id = new int[numPointers];
						for (int i = 0; i < numPointers; ++i)
						{
							mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].x[i] = e.getX(i);
							mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].y[i] = e.getY(i);
							mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].id[i] = e.getPointerId(i);
						}
						mBlammoRenderer.numPendingTouchEvents++;
					
						queued = true;
						break;
					}
					
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					{
						float distx, disty;
						boolean wasSwipe = false;
						
						// Swipe test: a release more than 15 pixels from the start on either axis
						// is a swipe. For example, down at (100,100) and up at (110,120) gives dy
						// 20, so it is a swipe and tapCount is 0.
						distx = mBlammoRenderer.initialX - x;
						disty = mBlammoRenderer.initialY - y;
						
						if (distx < 0)
							distx = -distx;
						if (disty < 0)
							disty = -disty;
						
						if (disty > 15 || distx > 15)
							wasSwipe = true;
						// A tap needs a short press as well as no swipe: 250 ms passes, 301 ms
						// fails. Cancel is queued as Up with the same test.
						final boolean wasTap = e.getEventTime() - e.getDownTime() <= kMaxMsForTouch && !wasSwipe; 
						
						mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].type = BlammoRenderer.BlammoTouchEventType.kBlammoTouchEvent_Up;
						mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].index = index;
						mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].numPoints = 1;
						mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].tapCount = wasTap ? 1 : 0;
						mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].x = new float[1];
						mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].x[0] = x;
						mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].y = new float[1];
						mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].y[0] = y;
						mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].id = new int[1];
						mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].id[0] = e.getPointerId(index);
						mBlammoRenderer.numPendingTouchEvents++;
						
						queued = true;
						break;
					}
					
					default:
					{
						switch (e.getActionMasked()) 
						{
							case MotionEvent.ACTION_POINTER_DOWN:
							{
								// An extra finger going down is queued like a first down but does
								// not move the swipe start point.
								mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].type = BlammoRenderer.BlammoTouchEventType.kBlammoTouchEvent_Down;
								mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].index = index;
								mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].numPoints = 1;
								mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].tapCount = 0;
								mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].x = new float[1];
								mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].x[0] = x;
								mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].y = new float[1];
								mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].y[0] = y;
								mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].id = new int[1];
								mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].id[0] = e.getPointerId(index);
								mBlammoRenderer.numPendingTouchEvents++;
								
								queued = true;
								break;
							}
							
							case MotionEvent.ACTION_POINTER_UP:
							{
								// Lifting a secondary pointer applies only the time test, not the
								// distance test. getDownTime is when the first finger went down,
								// so the time covers the whole gesture.
								final boolean wasTap = e.getEventTime() - e.getDownTime() <= kMaxMsForTouch;
							
								mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].type = BlammoRenderer.BlammoTouchEventType.kBlammoTouchEvent_Up;
								mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].index = index;
								mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].numPoints = 1;
								mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].tapCount = wasTap ? 1 : 0;
								mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].x = new float[1];
								mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].x[0] = x;
								mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].y = new float[1];
								mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].y[0] = y;
								mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].id = new int[1];
								mBlammoRenderer.pendingTouchEvents[mBlammoRenderer.numPendingTouchEvents].id[0] = e.getPointerId(index);
								mBlammoRenderer.numPendingTouchEvents++;
								
								queued = true;
								break;
							}
						}
						// Other masked actions reach here without queuing anything, so queued
						// stays false.
						break;
					}
				}
			}
			catch (Exception ex)
			{
			}			
		}
		return queued;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("KEYBOARD", "keyDown from blammo");
		
		// The renderer decides whether the key is consumed.
		return mBlammoRenderer.onKeyDown(keyCode, event);
	}
}
