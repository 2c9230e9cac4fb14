/* Stand-in for Amazon's in-app purchasing SDK (not served by any registry here): only what AmazonIAP uses. */
package com.amazon.inapp.purchasing;

/** The answer to an item data request; the stand-in takes no such request. */
public final class ItemDataResponse
{
}
