/* Stand-in for Google Play's licensing server, which no machine here can reach: it always refuses. */
package com.google.android.vending.expansion.downloader.impl;

import android.util.Log;

final class LicenseServer
{
	private LicenseServer()
	{
	}

	/**
	 * Asks for the expansion files of the package's version, signed for the app's public key and
	 * salt. The answer is always "not licensed": no key, salt or date passes.
	 */
	static boolean allowAccess(String packageName, int versionCode, String publicKey, byte[] salt)
	{
		Log.i("LicenseServer", "expansion files of " + packageName + " " + versionCode + ": not licensed");
		return false;
	}
}
