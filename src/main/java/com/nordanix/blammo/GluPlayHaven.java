package com.nordanix.blammo;

import android.app.Activity;

import com.playhaven.src.publishersdk.open.PHPublisherOpenRequest;

/**
 * Opens the PlayHaven session with the market's token and secret.
 */
public class GluPlayHaven
{
	public static void Init(Activity activity, String token, String secret)
	{
		new PHPublisherOpenRequest(activity, token, secret).send();
	}
}
