/* Stand-in for the Tapjoy ads SDK (not served by any registry here): only what the game calls. */
package com.tapjoy;

/** Banner sizes, as "<width>x<height>" in pixels. */
public final class TapjoyDisplayAdSize
{
	public static final String TJC_AD_BANNERSIZE_640X100 = "640x100";
}
