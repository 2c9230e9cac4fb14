package com.nordanix.blammo;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The renderer between BlammoOpenGLES20SurfaceView and the native engine. The view queues touches
 * into pendingTouchEvents; each frame hands them to the engine in order, empties the queue, then
 * has the engine draw.
 */
public class BlammoRenderer implements GLSurfaceView.Renderer
{
	private static final String TAG = "BlammoRenderer";

	public enum BlammoTouchEventType
	{
		kBlammoTouchEvent_Down, kBlammoTouchEvent_Move, kBlammoTouchEvent_Up
	}

	/** One queued touch; x, y and id hold numPoints pointers. */
	public static class BlammoTouchEvent
	{
		public BlammoTouchEventType type;
		public int index;
		public int numPoints;
		public int tapCount;
		public float[] x;
		public float[] y;
		public int[] id;
	}

	public static final int kMaxPendingTouchEvents = 64;
	public final BlammoTouchEvent[] pendingTouchEvents = new BlammoTouchEvent[kMaxPendingTouchEvents];
	public int numPendingTouchEvents = 0;
	/** Where the current touch went down, so its release can tell a swipe from a tap. */
	public float initialX, initialY;

	private final String mAppName, mAppVersion, mDeviceId, mDataDir, mCacheDir, mExternalCacheDir, mExternalFilesDir;
	private final int mLibResId;
	private final boolean mXgaDisplay;
	private boolean mEngineStarted = false;

	public BlammoRenderer(Context context, GLSurfaceView view, String appName, String appVersion, String deviceId,
			String dataDir, String cacheDir, String externalCacheDir, String externalFilesDir, int libResId,
			boolean xgaDisplay)
	{
		mAppName = appName;
		mAppVersion = appVersion;
		mDeviceId = deviceId;
		mDataDir = dataDir;
		mCacheDir = cacheDir;
		mExternalCacheDir = externalCacheDir;
		mExternalFilesDir = externalFilesDir;
		mLibResId = libResId;
		mXgaDisplay = xgaDisplay;
		for (int i = 0; i < kMaxPendingTouchEvents; ++i)
			pendingTouchEvents[i] = new BlammoTouchEvent();
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// The surface is created again after each context loss; the engine starts only once.
		if (!mEngineStarted)
		{
			Log.d(TAG, "starting the engine");
			nativeInit(mAppName, mAppVersion, mDeviceId, mDataDir, mCacheDir, mExternalCacheDir, mExternalFilesDir,
					mLibResId, mXgaDisplay);
			mEngineStarted = true;
		}
	}

	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		nativeResize(width, height);
	}

	public void onDrawFrame(GL10 gl)
	{
		for (int i = 0; i < numPendingTouchEvents; ++i)
		{
			BlammoTouchEvent t = pendingTouchEvents[i];
			nativeTouchEvent(t.type.ordinal(), t.index, t.numPoints, t.tapCount, t.x, t.y, t.id);
		}
		numPendingTouchEvents = 0;
		nativeRender();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return nativeKeyDown(keyCode);
	}

	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		return nativeKeyPreIme(keyCode, event.getAction());
	}

	public void onPause()
	{
		nativePause();
	}

	public void onResume()
	{
		nativeResume();
	}

	public void pauseApp()
	{
		nativePauseApp();
	}

	/** Tells the engine which track ended, by its handle. */
	public void trackPlaybackComplete(Sound sound)
	{
		nativeTrackPlaybackComplete(sound.getHandle());
	}

	private static native void nativeInit(String appName, String appVersion, String deviceId, String dataDir,
			String cacheDir, String externalCacheDir, String externalFilesDir, int libResId, boolean xgaDisplay);
	private static native void nativeResize(int width, int height);
	private static native void nativeTouchEvent(int type, int index, int numPoints, int tapCount, float[] x,
			float[] y, int[] id);
	private static native void nativeRender();
	private static native boolean nativeKeyDown(int keyCode);
	private static native boolean nativeKeyPreIme(int keyCode, int action);
	private static native void nativePause();
	private static native void nativeResume();
	private static native void nativePauseApp();
	private static native void nativeTrackPlaybackComplete(int handle);
}
