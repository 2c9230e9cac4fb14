/* Stand-in for Amazon's in-app purchasing SDK (not served by any registry here): only what AmazonIAP uses. */
package com.amazon.inapp.purchasing;

/** Where a page of purchase updates starts. */
public final class Offset
{
	public static final Offset BEGINNING = new Offset(0);

	final int index;

	Offset(int index)
	{
		this.index = index;
	}

	@Override
	public String toString()
	{
		return Integer.toString(index);
	}
}
