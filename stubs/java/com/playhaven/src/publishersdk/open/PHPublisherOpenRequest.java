/* Stand-in for the PlayHaven SDK (not served by any registry here): only what GluPlayHaven calls. */
package com.playhaven.src.publishersdk.open;

import android.content.Context;
import android.util.Log;

/** Opens the app's PlayHaven session with its token and secret. */
public class PHPublisherOpenRequest
{
	private final String token;
	private final String secret;

	public PHPublisherOpenRequest(Context context, String token, String secret)
	{
		this.token = token;
		this.secret = secret;
	}

	public void send()
	{
		Log.i("PlayHaven", "session opened with token " + token);
	}
}
