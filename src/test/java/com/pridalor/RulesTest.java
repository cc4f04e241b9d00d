/*
 * Checks the two helpers that take no network or UI under Robolectric, which supplies working
 * android.location.Location objects. JSONParser.parseJSON is checked for its row shape and for
 * null and non-array input, and Maps.isBetterLocation across its age, accuracy and provider
 * boundaries.
 */
package com.pridalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
	@Test
	public void parseJSONGivesARowOfStringsPerObjectNullForNullAndNoRowsForOtherText()
	{
		ArrayList<HashMap<String, String>> rows = JSONParser.parseJSON("[{\"AdId\":5,\"Headline\":\"Sale\"},{\"AdId\":\"7\"}]");
		assertEquals(2, rows.size());
		assertEquals("5", rows.get(0).get("AdId"));
		assertEquals("Sale", rows.get(0).get("Headline"));
		assertEquals("7", rows.get(1).get("AdId"));

		assertNull(JSONParser.parseJSON(null));
		assertTrue(JSONParser.parseJSON("Connection refused").isEmpty());
		// A lone object is not an array, so it gives no rows, like any other text.
		assertTrue(JSONParser.parseJSON("{\"AdId\":\"5\"}").isEmpty());
	}

	private static Location fix(String provider, long time, float accuracy)
	{
		Location location = new Location(provider);
		location.setTime(time);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void isBetterLocationWeighsAgeThenAccuracyThenProvider()
	{
		// Ten minutes in milliseconds, so that now - 121000 stays positive.
		long now = 10 * 60 * 1000;
		Location current = fix("network", now, 100);

		assertTrue(Maps.isBetterLocation(current, null));
		assertFalse(Maps.isBetterLocation(null, current));
		assertFalse(Maps.isBetterLocation(null, null));

		// over two minutes apart, age decides whatever the accuracy
		assertTrue(Maps.isBetterLocation(fix("network", now + 121000, 5000), current));
		assertFalse(Maps.isBetterLocation(fix("network", now - 121000, 1), current));

		// within two minutes: accuracy, then newness, then provider
		assertTrue(Maps.isBetterLocation(fix("network", now - 60000, 50), current));
		assertTrue(Maps.isBetterLocation(fix("gps", now + 1000, 100), current));
		assertFalse(Maps.isBetterLocation(fix("network", now - 1000, 100), current));
		// 300 against 100 is 200 m worse, the most a newer fix from the same provider may lose;
		// 301 goes over, and gps at 150 fails only because the provider differs.
		assertTrue(Maps.isBetterLocation(fix("network", now + 1000, 300), current));
		assertFalse(Maps.isBetterLocation(fix("network", now + 1000, 301), current));
		assertFalse(Maps.isBetterLocation(fix("gps", now + 1000, 150), current));
	}
}
