/*
 * Base for typed views over one JSON object; each subclass getter names a key and calls one of
 * these protected lookups. Each value type has a throwing lookup that first checks the key is
 * present and not JSON null, returning null if not. Each also has an OrNull twin that turns any
 * JSONException into null. Dates are read as text and parsed with one static format shared by
 * every subclass, and a parse failure also yields null.
 */
package com.miretra.mea2.models.artez;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtezJsonWrapper {
  /**
   * The pattern is built without a Locale, so the default locale applies, and every instance of
   * every subclass uses this one formatter.
   */
  @SuppressLint("SimpleDateFormat")
  protected static final SimpleDateFormat UTC_FORMAT;
  /**
   * Stored by reference and returned by getJsonObject, so every getter reads whatever that object
   * holds at call time.
   */
  protected final JSONObject _jsonObj;

  public ArtezJsonWrapper(JSONObject artezJsonObject) {
    _jsonObj = artezJsonObject;
  }
  
  public JSONObject getJsonObject() {
    return _jsonObj;
  }
  
  @Override
  public String toString() {
    return _jsonObj.toString();
  }

  /**
   * An absent key and a JSON-null value both give null; any other failure of the lookup still
   * surfaces as JSONException.
   */
  protected String getStringValue(String key) throws JSONException {
    return (hasNonNullValue(key) ? _jsonObj.getString(key) : null);
  }
  
  protected String getStringValueOrNull(String key) {
    try {
      return getStringValue(key);
    }
    catch (JSONException e) {
      return null;
    }
  }

  protected JSONObject getJSONObjectValue(String key) throws JSONException {
    return (hasNonNullValue(key) ? _jsonObj.getJSONObject(key) : null);
  }
  
  protected JSONObject getJSONObjectValueOrNull(String key) {
    try {
      return getJSONObjectValue(key);
    }
    catch (JSONException e) {
      return null;
    }
  }
  
  protected JSONArray getJSONArrayValue(String key) throws JSONException {
    return (hasNonNullValue(key) ? _jsonObj.getJSONArray(key) : null);
  }
  
  protected JSONArray getJSONArrayValueOrNull(String key) {
    try {
      return getJSONArrayValue(key);
    }
    catch (JSONException e) {
      return null;
    }
  }

  
  /**
   * The conditional boxes the int, so the null branch is returned without unboxing; a value that
   * cannot be read as an int throws JSONException.
   */
  protected Integer getIntegerValue(String key) throws JSONException {
    return (hasNonNullValue(key) ? _jsonObj.getInt(key) : null);
  }
  
  protected Integer getIntegerValueOrNull(String key) {
    try {
      return getIntegerValue(key);
    }
    catch (JSONException e) {
      return null;
    }
  }
  
  protected Double getDoubleValue(String key) throws JSONException {
    return (hasNonNullValue(key) ? _jsonObj.getDouble(key) : null);
  }

  protected Long getLongValue(String key) throws JSONException {
    return (hasNonNullValue(key) ? _jsonObj.getLong(key) : null);
  }

  protected Long getLongValueOrNull(String key) {
    try {
      return getLongValue(key);
    }
    catch (JSONException e) {
      return null;
    }
  }
  
  protected Boolean getBooleanValue(String key) throws JSONException {
    return (hasNonNullValue(key) ? _jsonObj.getBoolean(key) : null);
  }

  protected Boolean getBooleanValueOrNull(String key) {
    try {
      return getBooleanValue(key);
    }
    catch (JSONException e) {
      return null;
    }
  }

  protected Double getDoubleValueOrNull(String key) {
    try {
      return getDoubleValue(key);
    }
    catch (JSONException e) {
      return null;
    }
  }
  
  /**
   * Example: 2 gives true, 0 gives false, and an absent or JSON-null key gives null; a value that
   * is not an int throws.
   */
  protected Boolean getIntAsBooleanValue(String key) throws JSONException {
    Boolean result;
    if (hasNonNullValue(key)) {
      int val = _jsonObj.getInt(key);
      result = val == 0 ? false : true; // Translate 0 to false, anything else to true.
    } else {
      result = null;
    }
    return result;
  }

  protected Boolean getIntAsBooleanValueOrNull(String key) {
    try {
      return getIntAsBooleanValue(key);
    }
    catch (JSONException e) {
      return null;
    }
  }
    
  /**
   * Unlike the other throwing lookups, text that fails to parse returns null instead of throwing;
   * only the string lookup itself can throw.
   */
  protected Date getDateValue(String key) throws JSONException {
    Date date = null;
    String dateString = getStringValue(key);
    if (dateString != null) {
      try {
        date = UTC_FORMAT.parse(dateString);
      } catch (ParseException e) {}
    }
    return date;
  }
    
  /**
   * Same parse as getDateValue, but the text is read through the null-returning lookup, so this
   * never throws JSONException.
   */
  protected Date getDateValueOrNull(String key) {
    Date date = null;
    String dateString = getStringValueOrNull(key);
    if (dateString != null) {
      try {
        date = UTC_FORMAT.parse(dateString);
      } catch (ParseException e) {}
    }
    return date;
  }
    
  /**
   * Both checks are needed: a key present with JSON null passes has, and without isNull it would
   * reach the typed getters instead of yielding null.
   */
  private boolean hasNonNullValue(String key) {
    return _jsonObj.has(key) && !_jsonObj.isNull(key);
  }
  
  static {
    // The pattern needs a numeric zone offset straight after the seconds, such as -0500, so text
    // carrying fractional seconds before the offset does not match.
    UTC_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
  }
}
