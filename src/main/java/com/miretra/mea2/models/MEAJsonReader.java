/*
 * Streams JSON with Gson's JsonReader and builds org.json object and array trees from it, tracking
 * the latest "lastUpdated" time seen at any depth. nextObject and loadObjectInto each consume one
 * object starting at its opening brace. nextValue recurses for nested values, so maxLastUpdated
 * accumulates over everything this instance reads.
 */
package com.miretra.mea2.models;

import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MEAJsonReader extends JsonReader {
  private static final String TAG = MEAJsonReader.class.getCanonicalName();
  private static final SimpleDateFormat LAST_UPDATED_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
  /**
   * Milliseconds since the epoch; stays 0 if no lastUpdated value parses.
   */
  private long maxLastUpdated = 0;

  public MEAJsonReader(final Reader reader) {
    super(reader);
  }

  public long getMaxLastUpdated() {
    return maxLastUpdated;
  }

  public JSONObject nextObject() throws IOException, JSONException {
    final JSONObject object = new JSONObject();
    loadObjectInto(object);
    return object;
  }

  public void loadObjectInto(final JSONObject object) throws IOException, JSONException {
    beginObject();
    // Stops at the closing brace, which endObject then consumes.
    while (hasNext() && peek() != JsonToken.END_OBJECT) {
      final String propertyName = nextName();
      if ("lastUpdated".equals(propertyName)) {
        // The cast expects a string. The raw string is stored even when parsing fails; only
        // maxLastUpdated skips it.
        final String lastUpdated = (String) nextValue();
        try {
          final long time = LAST_UPDATED_FORMAT.parse(lastUpdated).getTime();
          maxLastUpdated = Math.max(time, maxLastUpdated);
        } catch (ParseException e) {
          Log.e(TAG, "Error Parsing lastUpdated: " + lastUpdated);
        }
        object.put(propertyName, lastUpdated);
      } else {
        object.put(propertyName, nextValue());
      }
    }
    endObject();
  }

  private Object nextValue() throws JSONException, IOException {
    Object value;
    if (peek() == JsonToken.BEGIN_OBJECT) {
      value = nextObject();
    } else if (peek() == JsonToken.BEGIN_ARRAY) {
      final JSONArray array = new JSONArray();
      value = array;
      beginArray();
      while (peek() != JsonToken.END_ARRAY) {
        array.put(array.length(), nextValue());
      }
      endArray();
    } else if (peek() == JsonToken.STRING) {
      value = nextString();
    } else if (peek() == JsonToken.NULL) {
      nextNull();
      // Putting null into a JSONObject removes the key, so a null property ends up absent.
      value = null;
    } else if (peek() == JsonToken.BOOLEAN) {
      value = nextBoolean();
    } else if (peek() == JsonToken.NUMBER) {
      // Numbers are read as text so integers stay exact as Long; anything Long rejects, such as
      // 1.5 or 1e3, becomes a Double.
      final String number = nextString();
      try {
        value = Long.parseLong(number);
      } catch (NumberFormatException e) {
        value = Double.parseDouble(number);
      }
    } else {
      // Any other token, such as the end of the document, cannot start a value.
      throw new JSONException("Uh...");
    }
    return value;
  }
}
