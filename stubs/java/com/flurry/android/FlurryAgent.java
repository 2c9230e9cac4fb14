/* Stand-in for the Flurry analytics SDK (not served by any registry here): only what the game calls. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * One agent per process. onStartSession sets the agent up once, then opens its session, through
 * FlurryStarter; events and errors are recorded, and printed, only while a session is open.
 */
public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";
	private static final FlurryAgent agent = new FlurryAgent();
	private static boolean logEnabled;

	/** Whether the agent has been set up. */
	boolean initialized;
	private String apiKey;
	private boolean sessionOpen;

	private FlurryAgent()
	{
	}

	public static synchronized void setLogEnabled(boolean enabled)
	{
		logEnabled = enabled;
	}

	public static synchronized void onStartSession(Context context, String apiKey)
	{
		agent.apiKey = apiKey;
		new FlurryStarter(agent, context, false).run();
	}

	public static synchronized void onEndSession(Context context)
	{
		if (agent.sessionOpen)
			Log.i(TAG, "session ended");
		agent.sessionOpen = false;
	}

	public static synchronized void logEvent(String eventId, Map<String, String> parameters)
	{
		if (agent.sessionOpen)
			Log.i(TAG, "event " + eventId + " " + parameters);
	}

	public static synchronized void onError(String errorId, String message, String errorClass)
	{
		if (agent.sessionOpen)
			Log.i(TAG, "error " + errorId + ": " + message + " (" + errorClass + ")");
	}

	/** Sets the agent up for the application. */
	void initialize(Context context)
	{
		initialized = true;
		if (logEnabled)
			Log.d(TAG, "agent set up for " + context.getPackageName());
	}

	/** Opens a session unless one is open; force opens a new one all the same. */
	void openSession(Context context, boolean force)
	{
		if (sessionOpen && !force)
			return;
		sessionOpen = true;
		Log.i(TAG, "session started with key " + apiKey);
	}
}
