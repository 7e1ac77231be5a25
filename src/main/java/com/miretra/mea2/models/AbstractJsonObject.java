package com.miretra.mea2.models;

import android.annotation.SuppressLint;
import android.util.Log;

import com.miretra.util.JSONUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base JSON object wrapper.
 * Provides common access to all the inner JSON properties and handles language-appropriate content
 * retrieval.
 */
public abstract class AbstractJsonObject {
  /** Constant indicating the value is missing or invalid. */
  public static final int INVALID_ID = 0;

  /** UTC format used for date and times in JSON objects. */
  @SuppressLint("SimpleDateFormat")
  protected static final SimpleDateFormat UTC_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

  /**
   * Used only as the log tag for the parse and type warnings below.
   */
  private static final String TAG = AbstractJsonObject.class.getCanonicalName();
  protected final AppData appData;
  protected JSONObject json;

  /* ==================================== Constructor =================================== */

  /**
   * Default constructor.
   * @param json the JSON object to wrap.
   */
  protected AbstractJsonObject(JSONObject json, AppData appData) {
    this.json = json;
    this.appData = appData;
  }

  /* ==================================== Public Methods =================================== */

  /**
   * Returns the object associated with the given property, or null if no such object is associated
   * with the property.
   * @param propertyName the property being queried.
   * @return the object, or null if the object does not exist.
   */
  protected final Object get(String propertyName) {
    // Stays null when the property is absent everywhere, so callers can apply their own default.
    Object value = null;
    try {
      if (null == json) {
        return null;
      }
      // A top-level key always wins, even when its value is JSONObject.NULL or an empty string;
      // language objects are consulted only when the key is missing entirely.
      if (json.has(propertyName)) {

        value = json.get(propertyName);

      } else {
        if (null == appData) {
          return null;
        }
        // Languages are tried in the order AppData returns them, and the first non-empty value
        // wins, so that order sets the fallback priority.
        for (String language : appData.getLanguages()) {
          if (hasValidProperty(language)) {
            JSONObject langObject;
            langObject = json.getJSONObject(language);
            if (JSONUtils.hasValidProperty(langObject, propertyName)) {
              Object langValue = langObject.get(propertyName);
              // An empty string counts as absent so a blank translation falls through to the next
              // language.
              if (!"".equals(langValue)) {
                return langValue;
              }
            }
          }
        }
      }
    } catch (JSONException joe) {
      // A parse failure is logged and the method returns whatever value was read so far, usually
      // null.
      Log.e(TAG, "ERROR", joe);
    }
    return value;
  }

  public boolean hasValidProperty(String key) {
    return JSONUtils.hasValidProperty(json, key);
  }

  /**
   * Returns a boolean specific to the given property.
   * Will return the given default value if the object is null, if the object is not the
   * expected type, cannot be parsed to the expected type, or if the object does not exist.
   * @param propertyName the property being queried.
   * @return boolean expected or the default value
   */
  protected final boolean getBoolean(String propertyName) {
    return getBoolean(propertyName, false);
  }

  /**
   * Returns a boolean specific to the given property or the default non-null value if the given
   * property doesn't exist or can't be cast to boolean.
   * @param propertyName the property being queried.
   * @param defaultValue boolean to return if value of property cannot be cast to boolean or
   *                     the property does not exist.
   * @return boolean returned or default value.
   */
  protected final boolean getBoolean(String propertyName, boolean defaultValue) {
    // Every branch below assigns result, so this initial value is never returned.
    boolean result = true;
    Object value = get(propertyName);

    if (value == null) {
      result = defaultValue;
    } else if (value instanceof Boolean) {
      result = (Boolean) value;
    } else if (value instanceof Integer) {
      // Only exactly 1 is true; 2 or -1 give false, not the default.
      result = ((Integer) value == 1);
    } else if (value instanceof Long) {
      result = ((Long) value == 1);
    } else if (value instanceof String) {
      // Only the strings "0" and "1" are recognised; "true" or "false" fall back to the default.
      if ("0".equals(value)) {
        result = false;
      } else if ("1".equals(value)) {
        result = true;
      } else {
        result = defaultValue;
      }
    } else {
      result = defaultValue;
    }
    return result;
  }

  /**
   * Returns a string specific to the given property.
   * Will return an empty string if the object is null, if the object is not the
   * expected type, cannot be parsed to the expected type, or if the object does not exist.
   * @param propertyName the property being queried.
   * @return String expected or the empty string.
   */
  protected final String getString(String propertyName) {
    return getString(propertyName, "");
  }

  /**
   * Returns a string specific to the given property or the given default value if the object is
   * null, if the object is not the expected type, cannot be parsed to the expected type,
   * or if the object does not exist.
   * @param propertyName the property being queried.
   * @param defaultValue String to return if value of property cannot be parsed to a String.
   * @return a String or default value.
   */
  protected final String getString(String propertyName, String defaultValue) {
    Object value = get(propertyName);
    // JSONObject.NULL would otherwise turn into the text "null" through toString.
    if (value == null || JSONObject.NULL.equals(value)) {
      return defaultValue;
    }

    // Numbers and booleans are converted too, so 5 becomes "5".
    return value.toString();
  }

  /**
   * Returns a datetime specific to the given property in UTC timezone.
   * @param propertyName the property being queried.
   * @return the date object, or null if the object is null, if the object is not the
   * expected type, cannot be parsed to the expected type, or if the object does not exist.
   */
  protected final Date getDatetime(String propertyName) {
    Date date = null;
    // A null default lets an absent value be told apart from an empty string.
    String datetime = getString(propertyName, null);
    if (datetime != null) {
      try {
        // UTC_FORMAT is a shared static SimpleDateFormat, which is not thread-safe, so concurrent
        // parsing from several threads can corrupt results. The Z pattern expects an offset like
        // +0000, so "2020-01-02T03:04:05+0000" parses while a trailing "Z" does not.
        date = UTC_FORMAT.parse(datetime);
      } catch (ParseException pe) {
        // An unparsable value is not worth interrupting application flow for, so just default
        // to null.
      }
    }

    return date;
  }

  /**
   * Returns a double specific to the given property or 0.0 if the object if the object is null,
   * if the object is not the expected type, cannot be parsed to the expected type, or if the object
   * does not exist.
   * @param propertyName the property being queried.
   * @return the double of the given property or 0.0.
   */
  protected final double getDouble(String propertyName) {
    return getDouble(propertyName, 0.0);
  }

  /**
   * Returns a double specific to the given property, or the given default value if the object if the
   * object is null, if the object is not the expected type, cannot be parsed to the expected type,
   * or if the object does not exist.
   * @param propertyName the property being queried.
   * @param defaultValue the default value to be returned if the action fails.
   * @return the double of the given property or the given default value.
   */
  protected final double getDouble(String propertyName, double defaultValue) {
    Object value = get(propertyName);
    // Integral JSON numbers arrive as Integer or Long, so any Number is taken: 3 gives 3.0.
    if (value == null || !(value instanceof Number) || JSONObject.NULL.equals(value)) {
      return defaultValue;
    }

    return ((Number) value).doubleValue();
  }

  /**
   * Returns an int specific to the given property, or 0 if the object is null, if the object is
   * not the expected type, cannot be parsed to the expected type, or if the object does not exist.
   * @param propertyName the property being queried.
   * @return the int of the given property or 0.
   */
  protected final int getInt(String propertyName) {
    return getInt(propertyName, 0);
  }

  /**
   * Returns an int specific to the given property, or the given default value if the object is null,
   * if the object is not the expected type, cannot be parsed to the expected type, or if the object
   * does not exist.
   * @param propertyName the property being queried.
   * @param defaultValue the default value that is to be returned if the action fails.
   * @return the int of the given property or the given default value.
   */
  protected final int getInt(String propertyName, int defaultValue) {
    Object value = get(propertyName);
    if (value == null) {
      return defaultValue;
    }

    if (value instanceof Integer) {
      return (Integer) value;
    } else if (value instanceof Long) {
      long longValue = (Long) value;
      // Range check before narrowing: 3000000000 exceeds Integer.MAX_VALUE (2147483647) and yields
      // the default instead of a wrapped negative.
      if (longValue <= Integer.MAX_VALUE && longValue >= Integer.MIN_VALUE) {
        return (int) longValue;
      } else {
        Log.w(TAG, "resulting value is a long that cannot be cast to an integer");
        return defaultValue;
      }
    } else {
      Log.w(TAG, "resulting value is of an unexpected type: "
                 + value.getClass().getCanonicalName());
      return defaultValue;
    }

  }

  /**
   * Returns a long specific to the given property, or 0 if the object is null, if the object is
   * not the expected type, cannot be parsed to the expected type, or if the object does not exist.
   * @param propertyName the property being queried.
   * @return the long of the given property or 0.
   */
  protected final long getLong(String propertyName) {
    return getLong(propertyName, 0);
  }

  /**
   * Returns a long specific to the given property, or the given default value if the object is null,
   * if the object is not the expected type, cannot be parsed to the expected type, or if the object
   * does not exist.
   * @param propertyName the property being queried.
   * @param defaultValue the given default value.
   * @return the long of the given property or the given default value.
   */
  protected final long getLong(String propertyName, long defaultValue) {
    Object value = get(propertyName);
    if (value == null) {
      return defaultValue;
    }

    if (value instanceof Long) {
      return (Long) value;
    } else if (value instanceof Integer) {
      return (Integer) value;
    } else {
      Log.w(TAG, "resulting value is of an unexpected type: "
                 + value.getClass().getCanonicalName());
      return defaultValue;
    }
  }


  /**
   * Returns a valid URL specific to the given property, or null if the object is null, if the object
   * is not the expected type, or cannot be parsed to the expected type, or if the objects does not
   * exist.
   * @param propertyName the property being queried.
   * @return the URL specific to the given property or null.
   */
  protected final URL getURL(String propertyName) {
    URL url = null;
    String urlString = getString(propertyName, null);
    if (urlString != null) {
      try {
        url = new URL(urlString);
      } catch (MalformedURLException murle) {
        // A malformed value is not worth interrupting application flow for, so just default
        // to null.
      }
    }
    return url;
  }

  /**
   * Returns a JsonObjectArrayIterator specific to the given property, or an empty
   * JsonObjectArrayIterator if the object is null, if the object is not the expected type,
   * or if the objects does not exist.
   * @param propertyName the property being queried.
   * @return the JsonObjectArrayIterator specific to the given property or an empty
   * JsonObjectArrayIterator.
   */
  protected final JsonObjectArrayIterator getObjectIteratorProperty(String propertyName) {
    Object value = get(propertyName);
    // Any non-array value, including JSONObject.NULL, yields an empty iterator, never null.
    if (null == value || !(value instanceof JSONArray)) {
      return new JsonObjectArrayIterator(new JSONArray());
    }
    return new JsonObjectArrayIterator((JSONArray) value);
  }

  /** Returns a JsonObjectArrayIterator specific to the given property, or an empty
   * JsonObjectArrayIterator if the object is null, if the object is not the expected type,
   * or if the objects does not exist.  If the top-level array is missing or empty, the
   * language-specific objects are searched in the order of the app's languages and the first
   * non-empty array found is returned.
   * @param propertyName the property being queried.
   * @return the JsonObjectArrayIterator specific to the given property or an empty
   * JsonObjectArrayIterator.
   */
  protected final JsonObjectArrayIterator getNonEmptyObjectIteratorProperty(String propertyName) {
    if (null == json) {
      return new JsonObjectArrayIterator(new JSONArray());
    }

    // Unlike get, a top-level empty array does not stop the search; the language objects are tried
    // next.
    JSONArray array = json.optJSONArray(propertyName);
    if (null != array && array.length() > 0) {
      return new JsonObjectArrayIterator(array);
    }

    if (null == appData) {
      return new JsonObjectArrayIterator(new JSONArray());
    }

    try {
      for (String language : appData.getLanguages()) {

        if (json.has(language)) {
          // getJSONObject throws when the language value is not an object, and the catch then
          // abandons the remaining languages.
          JSONObject langObject = json.getJSONObject(language);


          if (!langObject.equals(JSONObject.NULL)) {
            if (langObject.has(propertyName)) {
              array = langObject.optJSONArray(propertyName);
              if (null != array && array.length() > 0) {
                return new JsonObjectArrayIterator(array);
              }
            }
          }
        }

      }
    } catch (JSONException exception) {
      Log.e(TAG, "ERROR", exception);
    }

    return new JsonObjectArrayIterator(new JSONArray());
  }

  /**
   * Returns an image specific to the given property, or null if the object is null, if the object
   * is not the expected type, or if the objects does not exist.
   * @param propertyName the property being queried.
   * @return the image specific to the given property or null.
   */
  protected final Image getImage(String propertyName) {
    Object image = get(propertyName);
    // The image wrapper shares this object's AppData so its own lookups use the same language
    // fallback.
    if (image != null && image instanceof JSONObject) {
      return new JsonImage((JSONObject) image, appData);
    }
    return null;
  }

  /**
   * Returns an array of longs specific to the given property, or an empty longs array if the object is null,
   * if the object is not the expected type, or if the objects does not exist.
   * @param propertyName the property being queried.
   * @return the longs specific to the given property or never null, maybe empty.
   */
  protected final long[] getLongArray(String propertyName) {
    long[] ids = new long[] {};
    JSONArray arr = getJSONArrayValueOrNull( propertyName );
    if( arr != null ) {
      try {
        final int length = arr.length();
        // If an element fails getLong, ids keeps this array with the unfilled slots at 0 rather
        // than reverting to empty.
        ids = new long[length];
        for( int i=0; i < length; ++i )
          ids[i] = arr.getLong(i);
      } catch( JSONException e ) {
        Log.w( TAG, "getLongArray() failed", e );
      }
    }
    return ids;
  }

  protected JSONArray getJSONArrayValueOrNull( String key ) {
    Object jsonArray = get(key);
    if( jsonArray==null || (!(jsonArray instanceof JSONArray)) )
      jsonArray = null;
    return (JSONArray) jsonArray;
  }

}
