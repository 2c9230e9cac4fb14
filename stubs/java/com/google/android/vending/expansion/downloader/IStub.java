/* Stand-in for the APK expansion downloader library (not served by any registry here): only what the game uses. */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

/** A screen's connection to the download service. */
public interface IStub
{
	void connect(Context context);

	void disconnect(Context context);
}
