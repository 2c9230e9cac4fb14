/* Stand-in for the Tapjoy ads SDK (not served by any registry here): only what the game calls. */
package com.tapjoy;

public final class TapjoyLog
{
	static boolean loggingEnabled;

	public static void enableLogging(boolean enable)
	{
		loggingEnabled = enable;
	}
}
