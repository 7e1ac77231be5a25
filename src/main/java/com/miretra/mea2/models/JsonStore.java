package com.miretra.mea2.models;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root JSON object holding all downloaded content; updates are merged into it in place rather than
 * replacing it.
 */
@SuppressLint("UseSparseArrays")
public class JsonStore extends JSONObject {
  private static final String TAG = JsonStore.class.getCanonicalName();

  public JsonStore() {
    super();
  }

  public JsonStore(String string) throws JSONException {
    super(string);
  }

  public void applyUpdate(final JSONObject update) throws JSONException {
    mergeObjects(this, update);
  }

  /**
   * Without a prior value under type, the update is stored as is; otherwise it is matched by "id",
   * so update must carry an id or getLong throws.
   */
  public void applyUpdate(final String type, final JSONObject update) throws JSONException {
    if (!has(type)) {
      put(type, update);
    } else {
      final long updateId = update.getLong("id");

      final Object target = get(type);
      if (target instanceof JSONArray) {
        // Iterate over array until we find the object with the id and merge in the new information
        JSONArray oldArray = (JSONArray) target;
        for (int oldIndex = 0; oldIndex < oldArray.length(); oldIndex++) {
          final JSONObject object = oldArray.getJSONObject(oldIndex);
          assert object.has("id") : "Objects for merge must have ids";
          if (object.getLong("id") == updateId) {
            // Found object that needs to be updated
            if (update.has("deleted") && update.getInt("deleted") == 1) {
              // An update with deleted == 1 replaces the stored object entirely instead of merging
              // into it, so stale fields do not survive a deletion.
              oldArray.put(oldIndex, update);
              return;
            }
            mergeObjects(object, update);
            return;
          }
        }
        // Append object to array if it wasn't found
        oldArray.put(oldArray.length(), update);
      } else if (get(type) instanceof JSONObject) {
        // Merge in any values
        mergeObjects((JSONObject) target, update);
      }
    }
  }

  /**
   * Merge all properties from update into target
   *
   * @param target object these updates should be merged into
   * @param update object containing update values
   * @throws JSONException if an error occurs reading from or writing to the JSONObjects
   */
  public static void mergeObjects(final JSONObject target, final JSONObject update) throws JSONException {
    // Keys are merged one by one; objects merge recursively, id-keyed arrays merge by id, and
    // anything else is overwritten.
    final Iterator<String> keyNames = update.keys();
    while (keyNames.hasNext()) {
      final String name = keyNames.next();
      final Object newValue = update.get(name);

      // If both have the name and both are JSONObjects - recursively call this method to merge in those values
      if (target.has(name)) {
        final Object oldValue = target.get(name);
        if (bothJsonObjects(newValue, oldValue)) {
          final JSONObject newObject = (JSONObject) newValue;

          // Only merge if this isn't a deletion
          if (notObjectDeletion(newObject)) {
            // A nested object flagged deleted == 1 falls through to the put below and replaces the
            // old object.
            mergeObjects((JSONObject) oldValue, (JSONObject) newValue);
            continue;
          }
        } else if (bothJsonArrays(newValue, oldValue)) {
          // Try and merge the two arrays
          if (mergeArrays((JSONArray)oldValue, (JSONArray)newValue)) {
            continue;
          }
        }
      }

      // Replace the old value with the new value
      target.put(name, newValue);
    }
  }

  private static boolean notObjectDeletion(JSONObject newObject) throws JSONException {
    return !(newObject.has("deleted") && newObject.getInt("deleted") == 1);
  }

  private static boolean bothJsonArrays(final Object newValue, final Object oldValue) {
    return newValue instanceof JSONArray && oldValue instanceof JSONArray;
  }

  private static boolean bothJsonObjects(final Object newValue, final Object oldValue) {
    return newValue instanceof JSONObject && oldValue instanceof JSONObject;
  }

  /**
   * Determine if the array can be merged with other arrays via {@link #mergeArrays(JSONArray, JSONArray)}
   *
   * @param oldArray the array to be checked
   * @return true if the array is non-empty and its first element is a JSONObject with an id
   */
  private static boolean isArrayMergeable(final JSONArray oldArray) {
    // Only the first element is inspected; later elements without an id make getLong throw during
    // the merge.
    boolean mergeable = false;
    try {
      if (oldArray.length() != 0 &&
          // Only the first element is checked
              oldArray.get(0) instanceof JSONObject &&
              (oldArray.getJSONObject(0).has("id"))
          ) {
        mergeable = true;
      }
    } catch (JSONException exception) {
      Log.w(TAG, "Cannot determine if JSON array is mergeable due to an error. Will treat it as not mergeable", exception);
    }
    return mergeable;
  }

  /**
   * Merges objects from the new array into the old array by id
   * @param oldArray update this array
   * @param newArray copy from this array into the old array
   * @return true if the merge was able to be performed
   * @throws JSONException if there is an error reading the new or old arrays
   */
  private static boolean mergeArrays(final JSONArray oldArray, final JSONArray newArray) throws JSONException {
    boolean merged;
    // Arrays that cannot be merged by id, including an empty old array, are replaced by the new
    // array in mergeObjects.
    if (!isArrayMergeable(oldArray)) {
     merged = false;
    } else {
      // With duplicate ids in the new array only the last one is kept, so earlier duplicates are
      // dropped.
      Map<Long, JSONObject> newMap = buildMap(newArray);

      // Iterate over the old array, updating objects whose id is in the map
      for (int oldIndex = 0; oldIndex < oldArray.length(); oldIndex++) {
        final JSONObject object = oldArray.getJSONObject(oldIndex);
        assert object.has("id") : "Objects for merge must have ids";
        if (newMap.containsKey(object.getLong("id"))) {
          // Found object that needs to be updated
          JSONObject newObject = newMap.get(object.getLong("id"));

          if (newObject.has("deleted") && newObject.getInt("deleted") == 1) {
            oldArray.put(oldIndex, newObject);
          } else {
            // Merge json objects together and update old array
            mergeObjects(object, newMap.get(object.getLong("id")));
          }

          // Removing matched ids leaves only the new objects for appending; if the old array has a
          // duplicate id, only its first copy is updated.
          newMap.remove(object.getLong("id"));
        }
      }

      // Append objects still left in Map to array if they weren't found
      if (!newMap.isEmpty()) {
        int index = oldArray.length();
        // HashMap order is unspecified, so appended objects may not keep their order from the new
        // array.
        for (JSONObject newObject : newMap.values()) {
          oldArray.put(index, newObject);
          index++;
        }
      }

      merged = true;
    }
    return merged;
  }

  /**
   * Converts a JSONArray into a Map keyed by id
   * @param array JSONArray to be converted to a map
   * @return a Map representing the JSONArray; for duplicate ids the LAST object in the array wins
   * @throws JSONException if there is an issue reading from the Array
   */
  private static Map<Long, JSONObject> buildMap(JSONArray array) throws JSONException {
    Map<Long, JSONObject> map = new HashMap<Long, JSONObject>();
    if (array.length() > 0) {
      for (int i = 0; i < array.length(); i++) {
        final JSONObject object = array.getJSONObject(i);
        assert object.has("id") : "Objects for merge must have ids";
        map.put(object.getLong("id"), object);
      }
    }
    return map;
  }
}
