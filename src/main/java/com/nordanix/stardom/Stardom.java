package com.nordanix.stardom;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.nordanix.blammo.Blammo;

/**
 * This class extends the Blammo base class and loads the Stardom native library.
 */
public class Stardom extends Blammo {

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The library is loaded and mIcon set before super.onCreate, so both are ready when the
		// base activity's onCreate runs.
		System.loadLibrary("stardom");
		mIcon = R.drawable.icon;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		// These lifecycle overrides only log, then always defer to the base class.
		Log.i("STARDOM", "onStart called!");
		super.onStart();
	}

	@Override
	protected void onPause() {
		Log.i("STARDOM", "onPause called!");
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		Log.i("STARDOM", "onResume called!");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		Log.i("STARDOM", "onDestroy called!");
		super.onDestroy();
	}

	/**
	 * Only logs that it was called.
	 */
	protected void onReceive(Context context, Intent intent) {
		Log.i("STARDOM", "onReceive called!");
	}
}
