/*
 * Lets a for-each loop walk a JSONArray's elements as JSONObjects. The array is either given or
 * parsed from a raw string, which throws JSONException if malformed. Each iterator() call starts a
 * new cursor at index 0.
 */
package com.miretra.mea2.models;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonObjectArrayIterator implements Iterable<JSONObject> {
  private final JSONArray array;

  public JsonObjectArrayIterator(final JSONArray array) {
    this.array = array;
  }

  public JsonObjectArrayIterator(final String rawJSONArray) throws JSONException {
    this.array = new JSONArray(rawJSONArray);
  }

  @Override
  public Iterator<JSONObject> iterator() {
    return new Iterator<JSONObject>() {
      private int currentIndex = 0;

      @Override
      public boolean hasNext() {
        return currentIndex < array.length();
      }

      @Override
      public JSONObject next() {
        // Calling next() past the end returns null rather than throwing.
        JSONObject object = null;
        if (hasNext()) {
          try {
            // The index advances even for a non-object element, so such a slot yields null instead
            // of stalling the loop.
            object = array.getJSONObject(currentIndex++);
          } catch (JSONException e) {
            // element is not a JSON object - yields null
          }
        }
        return object;
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }
}
