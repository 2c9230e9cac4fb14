/*
 * Checks that the application's onCreate loaded the shipped properties, including an expansion
 * size of 4096, and set Blammo's market type from the property "Glu-Market-Type", here "google".
 */
package com.nordanix.stardom;

import static org.junit.Assert.assertEquals;

import com.nordanix.blammo.Blammo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StardomApplicationTest
{
	@Test
	public void onCreateLoadsTheShippedPropertiesAndSetsTheMarketType()
	{
		// Robolectric created the application from the manifest, as Android does.
		assertEquals("4096", StardomApplication.m_properties.get("Stardom-Data-SIZE-WVGA"));
		assertEquals("google", StardomApplication.m_properties.get("Glu-Market-Type"));
		assertEquals(Blammo.MARKET_TYPE_GOOGLE, Blammo.m_marketType);
	}
}
