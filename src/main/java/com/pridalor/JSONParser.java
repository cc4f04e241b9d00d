/*
 * Turns a JSON array of flat objects into a list of string maps, one per object, for the ad
 * classes to read fields from. Any parse error yields an empty list rather than the rows read so
 * far.
 */
package com.pridalor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads the ad server's answers: a JSON array of flat objects, each object one row.
 */
class JSONParser
{
	/**
	 * Returns a map of each object's fields with every value as a string, null for null, and an
	 * empty list for text that is not such an array (such as an error message).
	 */
	public static ArrayList<HashMap<String, String>> parseJSON(String json)
	{
		if(json == null)
			return null;

		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		try
		{
			JSONArray array = new JSONArray(json);
			for(int i = 0; i < array.length(); i++)
			{
				JSONObject object = array.getJSONObject(i);
				HashMap<String, String> row = new HashMap<String, String>();
				Iterator<String> keys = object.keys();
				while(keys.hasNext())
				{
					String key = keys.next();
					// String.valueOf turns numbers into text, so 5 and "5" both come out as "5".
					row.put(key, String.valueOf(object.get(key)));
				}
				rows.add(row);
			}
		}
		catch(JSONException e)
		{
			// Rows already read are dropped here, so one bad element, such as a number inside the
			// array, empties the whole result.
			return new ArrayList<HashMap<String, String>>();
		}
		return rows;
	}
}
