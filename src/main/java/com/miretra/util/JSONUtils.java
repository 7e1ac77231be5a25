package com.miretra.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
	/** Convenience method for adding all elements in a collection into an existing jsonarray. */
	public static <T> JSONArray addAll(JSONArray json, Collection<T> c) throws JSONException {
		for (T x : c) json.put(x);
		return json;
	}

	public static <T> List<T> addAll(List<T> c, JSONArray json) throws JSONException  {
      if (json == null) {
          return c;
      }

	    for (int i = 0, length = json.length(); i < length; i++) {
	        // The cast is unchecked, so a wrong element type only fails later when the list
	        // element is used.
	        c.add((T) json.get(i));
      }
	    return c;
	}

    public static Collection<Long> addAllLong(Collection<Long> c, JSONArray json) throws JSONException {
        if (json == null) {
            return c;
        }

        for (int i = 0, length = json.length(); i < length; i++) {
            Object obj = json.get(i);

            // Only Long and Integer entries are kept; any other numeric type, string or null is
            // skipped.
            if (obj != null && obj instanceof Long) {
                long o = (Long)obj;
                c.add(o);
            } else if (obj != null && obj instanceof Integer) {
                long o = (Integer)obj;
                c.add(o);
            }
        }
        return c;
    }

    public static JSONObject loadJSONObjectFromFile(Context context, String fileName)
    {
        InputStream inputStream = null;
        JSONObject jsonObject = null;

        try
        {
          inputStream = context.openFileInput(fileName);
          // Decoded with the platform default charset; any missing file, read error or parse error
          // gives null.
          jsonObject = new JSONObject(new String(IOUtils.readFullBytes(inputStream)));
        }
        catch (Exception e)
        {
            // a missing or malformed file yields null
        }
        finally
        {
          if (inputStream != null)
          {
            try {
              inputStream.close();
            } catch (IOException e) {
              // i don't care
            }
          }
        }
        return jsonObject;
    }

  /**
   * Returns true if the JSON object has a non-null value for the given key.
   * Returns false if jobj is null, key is null, or the JSON object does not
   * have the expected key. Used to validate optional JSON properties.
   */
  public static boolean hasValidProperty(JSONObject jobj, String key) {
    // JSON null values count as absent, so a key mapped to null returns false.
    return jobj != null && !(key == null || !jobj.has(key) || jobj.isNull(key));
  }
}
