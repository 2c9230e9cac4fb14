/* Stand-in for the Tapjoy ads SDK (not served by any registry here): only what the game calls. */
package com.tapjoy;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.UUID;

/**
 * Serves a plain placeholder banner: one solid colour of the set size with the word "Ad". When
 * showBannerAd puts it on screen, the handler that the game gave is sent a message, as the SDK does.
 */
public final class TapjoyConnect
{
	private static final String TAG = "TapjoyConnect";
	private static TapjoyConnect instance;
	private static Handler handler;

	private final Context context;
	private String bannerSize = "320x50";
	private View bannerView;

	private TapjoyConnect(Context context)
	{
		this.context = context;
	}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey)
	{
		instance = new TapjoyConnect(context.getApplicationContext());
		if (TapjoyLog.loggingEnabled)
			Log.d(TAG, "connected as " + appId);
	}

	public static TapjoyConnect getTapjoyConnectInstance()
	{
		return instance;
	}

	public static void setHandler(Handler h)
	{
		handler = h;
	}

	public void setBannerAdSize(String size)
	{
		bannerSize = size;
	}

	/** Requests a banner of the set size; getBannerAdView gives it. */
	public void getDisplayAdWithCurrencyID(String currencyId)
	{
		String[] size = bannerSize.split("x");
		TextView banner = new TextView(context);
		banner.setText("Ad");
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(Color.rgb(30, 60, 140));
		banner.setGravity(Gravity.CENTER);
		banner.setLayoutParams(new ViewGroup.LayoutParams(Integer.parseInt(size[0]), Integer.parseInt(size[1])));
		bannerView = banner;
		Log.i(TAG, "banner " + bannerSize + " for " + currencyId);
	}

	public void getFeaturedAppWithCurrencyID(String currencyId)
	{
		Log.i(TAG, "featured app for " + currencyId + ": none");
	}

	public View getBannerAdView()
	{
		return bannerView;
	}

	public void showBannerAd()
	{
		if (handler != null)
			handler.sendEmptyMessage(0);
	}

	/** A device id that stays the same across runs. */
	public String getUserID()
	{
		SharedPreferences prefs = context.getSharedPreferences("tjcPrefrences", 0);
		String id = prefs.getString("user_id", null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			prefs.edit().putString("user_id", id).commit();
		}
		return id;
	}
}
