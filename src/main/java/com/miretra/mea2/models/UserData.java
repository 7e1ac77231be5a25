/*
 * Keeps one user's local state for a festival (favourite events and pages, dismissed alert ids,
 * preferred language, per-page form values and a random user id) in a single JSON object that is
 * read lazily from a private app file and rewritten whole after each change. getUserObject loads
 * and caches that object on first use, and every load and save method goes through it, so the
 * in-memory sets and the file share one root object. Toggling a favourite event also adds or
 * removes a calendar reminder, and asks for a calendar first if none has been chosen. synchronize
 * pushes page values to a remote API when they changed after the last successful push.
 */
package com.miretra.mea2.models;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppConfig;
import com.miretra.mea2.AppState;
import com.miretra.util.JSONUtils;
import com.miretra.util.network.HttpClientFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserData implements Synchronizable {

	/**
	 * Set once from buildUserJsonFile, so a festival and its children resolve to the same file
	 * name.
	 */
	private final String userJsonFile;
	private final long appId;
	/**
	 * Cached root object; null until getUserObject first reads the file, then shared and mutated
	 * by every save method.
	 */
	private JSONObject user = null;
	private Context context;
	/**
	 * Lazily filled id caches; null means not yet read from the user object. Once loaded, the set
	 * itself is mutated and then serialised back.
	 */
	private Set<Long> favouriteEvents = null;
	private Set<Long> favouritePages = null;
	private Set<Long> dismissedAlertsIds = null;
	private String[] availableLanguages;
	
	private static final String FAVOURITE_EVENTS_KEY = "favouriteEvents";
	private static final String FAVOURITE_PAGES_KEY = "favouritePages";
	private static final String DISMISSED_ALERTS_KEY = "dismissedAlertsIds";
	private static final String PREFERRED_LANGUAGE_KEY = "preferredLanguage";
	
	private static String TAG = UserData.class.getName();
	
	public UserData(Context context, Festival festival) {
		this.context = context;
		this.userJsonFile = buildUserJsonFile(festival);
		this.appId = festival.getId();
		this.availableLanguages = festival.getLanguages();
	}
	

	
	/**
	 * Child festivals use their parent's id so they share one file: a festival with id 7 and no
	 * parent gives "user7.json", and so does one whose parent has id 7.
	 */
	private String buildUserJsonFile(Festival f) {
		return (f.getParent() == null) ? "user" + f.getId() + ".json" : "user"+ f.getParent().getId() + ".json";
	}

	public boolean isFavouriteEvent(Event event) {
		return loadFavouriteEvents().contains(event.getId());
	}
	
	public boolean isFavouritePage(Page page) {
		return loadFavouritePages().contains(page.getId());
	}
	
	/**
	 * Flips the favourite state first, then syncs the calendar reminder to the new state. Returns
	 * true when the event became a favourite; reminder results are reported only by toasts, so the
	 * return value reflects the favourite set, not the calendar.
	 */
	public boolean toggleFavouriteEvent(final Event event, final Context togglingContext, final StatsData stats) {
		boolean added = false;
		if (!isFavouriteEvent(event)) {
			addFavouriteEvent(event, stats);
			added = true;
		} else {
			removeFavouriteEvent(event, stats);
			added = false;
		}
		
		// Add/remove calendar event
		final AppState appState = new AppState(togglingContext);
		long preferredCalendarId = appState.getFavoriteCalendar();
		final ReminderManager manager = new ReminderManager(togglingContext, preferredCalendarId);
		// Final copy so the anonymous callback below can read the outcome of the toggle.
		final boolean managerAdded = added;
		// No calendar has been chosen yet. The user is asked, and the reminder step runs in the
		// callback.
		if (preferredCalendarId == ReminderManager.INVALID_CALENDAR_ID) {
			// The callback rereads the calendar id from AppState because the user's choice is
			// stored there after the prompt; the manager built above still holds the invalid id.
			manager.askUserForCalendar(new Runnable() {
				@Override
				public void run() {
					// Get the new preferred calendar
					if (appState.getFavoriteCalendar() == ReminderManager.INVALID_CALENDAR_ID) {
						// User did not select a calendar to use
						return;
					}
					ReminderManager manager = new ReminderManager(togglingContext, appState.getFavoriteCalendar());
					
					// Add or remove the reminder to match the new favourite state
					if (managerAdded) {
						boolean success = manager.addReminder(event, 10);
						if (success) {
							Toast.makeText(togglingContext,
									togglingContext.getString(R.string.message_calendar_event_add_success),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(togglingContext,
									togglingContext.getString(R.string.message_calendar_event_add_failed),
									Toast.LENGTH_SHORT).show();
						}
					}
					else {
						boolean success = manager.removeReminder(event);
						if (success) {
							Toast.makeText(togglingContext,
									togglingContext.getString(R.string.message_calendar_event_remove_success),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(togglingContext,
									togglingContext.getString(R.string.message_calendar_event_remove_failed),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		} else {
			if (added) {
				boolean success = manager.addReminder(event, 10);
				if (success) {
					Toast.makeText(togglingContext,
							togglingContext.getString(R.string.message_calendar_event_add_success),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(togglingContext,
							togglingContext.getString(R.string.message_calendar_event_add_failed),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				boolean success = manager.removeReminder(event);
				if (success) {
					Toast.makeText(togglingContext,
							togglingContext.getString(R.string.message_calendar_event_remove_success),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(togglingContext,
							togglingContext.getString(R.string.message_calendar_event_remove_failed),
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		return added;
	}
	
	/**
	 * Same flip as for events, but with no stats or calendar side effects.
	 */
	public boolean toggleFavouritePage(Page page) {
		boolean added = false;
		if (!isFavouritePage(page)) {
			addFavouritePage(page);
			added = true;
		} else {
			removeFavouritePage(page);
			added = false;
		}
		return added;
	}
	
	/**
	 * The stats counter is bumped only when the id was absent, so repeated adds count once and do
	 * not rewrite the file.
	 */
	public void addFavouriteEvent(Event event, StatsData stats) {
		Set<Long> favs = loadFavouriteEvents();
		if (!favs.contains(event.getId())) {
			stats.getCounter(Counter.Type.EVENT_ADD, event.getId()).increment();
			
			// Mutates the cached set that saveFavouriteEvents serialises, so the load must happen
			// before the save.
			favs.add(event.getId());
			saveFavouriteEvents();
		}
	}

	public void addFavouritePage(Page page) {
		Set<Long> favs = loadFavouritePages();
		if (!favs.contains(page.getId())) {
			favs.add(page.getId());
			saveFavouritePages();
		}
	}
	
	/**
	 * Mirror of addFavouriteEvent: the counter and the file write happen only if the id is
	 * currently a favourite.
	 */
	public void removeFavouriteEvent(Event event, StatsData stats) {
		Set<Long> favs = loadFavouriteEvents();
		if (favs.contains(event.getId())) {
			stats.getCounter(Counter.Type.EVENT_REMOVE, event.getId()).increment();

			favs.remove(event.getId());
			saveFavouriteEvents();
		}
	}
	
	public void removeFavouritePage(Page page) {
		Set<Long> favs = loadFavouritePages();
		if (favs.contains(page.getId())) {
			favs.remove(page.getId());
			saveFavouritePages();
		}
	}
	
	public boolean isAlertDismissed(Alert alert) {
		return loadDismissedAlertsIds().contains(alert.getId());
	}
	
	/**
	 * Adding an id that is already present leaves the set unchanged but still rewrites the file.
	 */
	public void dismissAlert(long alertId) {
		Set<Long> dismissedAlerts = loadDismissedAlertsIds();
		dismissedAlerts.add(alertId);
		saveDismissedAlertsIds();
	}
	
	
	/**
	 * Builds the set once from the "favouriteEvents" array, and a missing key gives an empty set.
	 * On a JSON error the error is logged and the set as built so far stays cached, so later calls
	 * do not reread the file.
	 */
	private Set<Long> loadFavouriteEvents() {
		if (favouriteEvents == null) {
			favouriteEvents = new HashSet<Long>();
			
			final JSONObject user = getUserObject();
			if (user.has(FAVOURITE_EVENTS_KEY)) {
				try {
					JSONUtils.addAllLong(favouriteEvents, user.getJSONArray(FAVOURITE_EVENTS_KEY));
				} catch (JSONException je) {
					Log.e(TAG, "Unable to load favourite events", je);
				}
			}
		}
		return favouriteEvents;
	}
	
	/**
	 * Same lazy pattern as loadFavouriteEvents, for the "favouritePages" key.
	 */
	private Set<Long> loadFavouritePages() {
		if (favouritePages == null) {
			favouritePages = new HashSet<Long>();
			
			final JSONObject user = getUserObject();
			if (user.has(FAVOURITE_PAGES_KEY)) {
				try {
					JSONUtils.addAllLong(favouritePages, user.getJSONArray(FAVOURITE_PAGES_KEY));
				} catch (JSONException je) {
					Log.e(TAG, "Unable to load favourite pages", je);
				}
			}
		}
		return favouritePages;
	}
	
	/**
	 * Same lazy pattern, for the "dismissedAlertsIds" key.
	 */
	private Set<Long> loadDismissedAlertsIds() {
		if (dismissedAlertsIds == null) {
			dismissedAlertsIds = new HashSet<Long>();
			
			final JSONObject user = getUserObject();
			if (user.has(DISMISSED_ALERTS_KEY)) {
				try {
					JSONUtils.addAllLong(dismissedAlertsIds, user.getJSONArray(DISMISSED_ALERTS_KEY));
				} catch (JSONException je) {
					Log.e(TAG, "Unable to load dismissed alerts", je);
				}
			}
		}
		return dismissedAlertsIds;
	}
	
	/**
	 * Replaces the stored array with a fresh one built from the cached set, then writes the full
	 * user object, so other keys in the file are kept.
	 */
	private void saveFavouriteEvents() {
		JSONObject user = getUserObject();
		try {
			user.put(FAVOURITE_EVENTS_KEY, JSONUtils.addAll(new JSONArray(), favouriteEvents));
			writeJSON(userJsonFile, user);
		} catch (JSONException je) {
			Log.e(TAG, "Unable to save favourite events", je);
		}
	}

	private void saveFavouritePages() {
		JSONObject user = getUserObject();
		try {
			user.put(FAVOURITE_PAGES_KEY, JSONUtils.addAll(new JSONArray(), favouritePages));
			writeJSON(userJsonFile, user);
		} catch (JSONException je) {
			Log.e(TAG, "Unable to save favourite pages", je);
		}
	}
	
	private void saveDismissedAlertsIds() {
		JSONObject user = getUserObject();
		try {
			user.put(DISMISSED_ALERTS_KEY, JSONUtils.addAll(new JSONArray(), dismissedAlertsIds));
			writeJSON(userJsonFile, user);
		} catch (JSONException je) {
			Log.e(TAG, "Unable to save dismissed alerts", je);
		}
	}



	
	/**
	 * Cached language; null until it is first read or set.
	 */
	private String preferredLanguage = null;
	
	public String getPreferredLanguage() {
		if (preferredLanguage == null) {
			preferredLanguage = loadPreferredLanguage();
		}
		return preferredLanguage;
	}
	public void setPreferredLanguage(String language) {
		preferredLanguage = language;
		savePreferredLanguage();
	}
	
	/**
	 * When the key is absent, getString throws and the exception is swallowed. The fallback is
	 * then the festival's first language, or "en" if the festival lists none; for example,
	 * languages {"fr","de"} with nothing stored gives "fr". The fallback is cached but not written
	 * to the file.
	 */
	public String loadPreferredLanguage() {
		JSONObject userObject = getUserObject();
		try {
			preferredLanguage = userObject.getString(PREFERRED_LANGUAGE_KEY);
		} catch (JSONException jex) {
		}
		if (preferredLanguage == null) {
			if (availableLanguages.length > 0) {
				preferredLanguage = availableLanguages[0];
			} else {
				preferredLanguage = "en";
			}
		}
		return preferredLanguage;
	}

	
	/**
	 * Writes the cached value into the shared user object and rewrites the whole file.
	 */
	private void savePreferredLanguage() {
		try {
			JSONObject user = getUserObject();
			user.put(PREFERRED_LANGUAGE_KEY, preferredLanguage);
			writeJSON(userJsonFile, user);
		} catch (JSONException je) {
			Log.e(TAG, "Unable to save preferred language", je);
		}
	}

	
	/**
	 * Single entry point to the root object. The first call reads the file, or starts from an
	 * empty object, and assigns a random uid if none is stored, writing it straight back so the id
	 * persists across runs.
	 */
	private JSONObject getUserObject() {
		if (user == null) {
			user = loadJSON(userJsonFile);

			// Add a uuid
			if (!user.has("uid")) {
				// resetUserId writes into the user field, so the assignment above must come first.
				resetUserId();
			}
		}
		return user;
	}

	/**
	 * Replaces any existing uid with a new random UUID string and saves at once, so page data
	 * pushed afterwards goes to a new /user/{uid} path.
	 */
	private void resetUserId() {
		try {
			user.put("uid", UUID.randomUUID().toString() );
			writeJSON(userJsonFile, user);
		} catch (JSONException je) {
		}
	}
	
	/**
	 * When the loader returns null, an empty object is used instead, so callers never receive
	 * null.
	 */
	private JSONObject loadJSON(String file) {
		JSONObject object = JSONUtils.loadJSONObjectFromFile(context, file);
		if (object == null) {
			object = new JSONObject();
		}
		return object;
	}

	
	/**
	 * Overwrites the whole file in private mode with the object's text. Any failure, including
	 * failing to open the file, is only logged, so callers cannot tell whether the state reached
	 * disk.
	 */
	private void writeJSON(String fileName, JSONObject obj) {
		try {

	        OutputStream os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
	        try {
	            os.write(obj.toString().getBytes());
	        } finally {
	            os.close();
	        }
		} catch (Exception e) {
			Log.e(TAG, "Could not write file to disk", e);
		}
		
	}

	/**
	 * I/O errors and JSON errors, such as a missing uid, are wrapped in SynchronizeException.
	 * Returns false only when the server answers with a status other than 200.
	 */
	public boolean synchronize(boolean forcePush) throws SynchronizeException {
		try {
			if (context == null) {
				Log.w(TAG, "Context is null, bailing on synchonize");
			}

			return pushPageData(forcePush);
			
		} catch (IOException e) {
			throw new SynchronizeException(e);
		} catch (JSONException e) {
			throw new SynchronizeException("Error parsing user data", e);
		}
	}
	
	@Override
	public boolean synchronize() throws SynchronizeException {
		return synchronize(false);
	}
	
	/**
	 * With forceIt false, this does nothing and returns true unless needsPushing finds changes.
	 * With forceIt true, a user object lacking "pageValues" makes getJSONArray throw.
	 */
	private boolean pushPageData(boolean forceIt) throws JSONException,
			UnsupportedEncodingException, IOException, ClientProtocolException {
		JSONObject user = getUserObject();
		if (forceIt || needsPushing(user)) {
			JSONArray pageValues = user.getJSONArray("pageValues");
			
			// The path combines the festival's own id (appId) with the user's uid, for example
			// prefix + 42 + suffix + "/user/" + uid + "/page-data".
			HttpPut put = new HttpPut(AppConfig.API_PREFIX + appId + AppConfig.API_SUFFIX + "/user/"
					+ user.getString("uid") + "/page-data");
			// The body is only the pageValues array as UTF-8 JSON, not the whole user object.
			StringEntity entity = new StringEntity(pageValues.toString(), "UTF-8");
			entity.setContentType("application/json;charset=UTF-8");
			final BasicHeader basicHeader = new BasicHeader("Content-Type",
					"application/json;charset=UTF-8");
			entity.setContentEncoding(basicHeader);
			put.setEntity(entity);
			
			HttpClient client = HttpClientFactory.getClient();
			HttpResponse response = client.execute(put);
			
			// Any reply other than 200, including other 2xx codes, leaves lastPushed unchanged, so
			// the next sync retries.
			if (response.getStatusLine().getStatusCode() != 200) {
				Log.w(TAG, "Could not post user data to server. " +
						"Status code: " + response.getStatusLine().getStatusCode() +
						" " + AppConfig.API_PREFIX + appId + AppConfig.API_SUFFIX + "/user/" +
						user.getString("uid") + "/page-data");
				return false;
			}
			
			// Update last pushed
			user.put("lastPushed", Calendar.getInstance().getTimeInMillis());
			writeJSON(userJsonFile, user);
			Log.i(TAG, "Pushed user data to server: " +
					AppConfig.API_PREFIX + appId + AppConfig.API_SUFFIX + "/user/" +
					user.getString("uid") + "/page-data");
		}
		return true;
	}
	
	/**
	 * A malformed timestamp makes this answer true, so data is not left unpushed without notice.
	 */
	public boolean needsDataPushing() {
		try {
			return needsPushing(getUserObject());
		} catch (JSONException je) {
			Log.e(TAG, "Assuming data push needed on error");
		}
		return true;
	}
	/**
	 * Decides from timestamps: with lastPushed 1200, a lastUpdated of 1000 returns false and a
	 * lastUpdated of 1500 returns true. If values exist but either timestamp is missing, it
	 * returns true.
	 */
	private boolean needsPushing(JSONObject user) throws JSONException {
		// Nothing to push without page values
		if (!user.has("pageValues")) {
			return false;
		}

		// User is up to date if we pushed it after
		// last entry
		if (user.has("lastPushed") && user.has("lastUpdated")) {
			long lastPushed = user.getLong("lastPushed");
			long lastUpdated = user.getLong("lastUpdated");
			if (lastUpdated <= lastPushed) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Upserts one value keyed by page id and field name. The first matching entry has its value
	 * replaced; otherwise a new {pageId, name, value} entry is appended. Either way lastUpdated is
	 * set to now and the file is rewritten, which marks the data for the next push even when the
	 * value is unchanged.
	 */
	public void setPageValue(long pageId, String field, String value) {
		JSONObject user = getUserObject();
		try {
			JSONArray pageValues;
			if (user.has("pageValues")) {
				pageValues = user.getJSONArray("pageValues");
			} else {
				pageValues = new JSONArray();
				// The new array is attached before it is filled, so the entry appended below lands
				// in the stored object.
				user.put("pageValues", pageValues);
			}
			
			boolean replaced = false;
			for (JSONObject valueObject : new JsonObjectArrayIterator(pageValues)) {
				if (valueObject.getLong("pageId") == pageId) {
					if (field.equals(valueObject.getString("name"))) {
						valueObject.put("value", value);
						replaced = true;
						break;
					}
				}
			}
			if (!replaced) {
				JSONObject valueObject = new JSONObject();
				valueObject.put("pageId", pageId);
				valueObject.put("name", field);
				valueObject.put("value", value);
				// Index equal to the current length, so this appends.
				pageValues.put(pageValues.length(), valueObject);
			}
			

			// Save last updated
			user.put("lastUpdated", Calendar.getInstance().getTimeInMillis());
			
			writeJSON(userJsonFile, user);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the value of the first entry matching both page id and field name, or "" when none
	 * matches or the JSON is malformed.
	 */
	public String getPageValue(long pageId, String field) {
		JSONObject user = getUserObject();
		try {
			JSONArray pageValues;
			if (user.has("pageValues")) {
				pageValues = user.getJSONArray("pageValues");
			} else {
				// Also attaches an empty array to the cached object; it stays in memory only until
				// some later write.
				pageValues = new JSONArray();
				user.put("pageValues", pageValues);
			}

			for (JSONObject valueObject : new JsonObjectArrayIterator(pageValues)) {
				if (valueObject.getLong("pageId") == pageId) {
					if (field.equals(valueObject.getString("name"))) {
						return valueObject.getString("value");
					}
				}
			}
		} catch (JSONException e) {
			// Malformed values fall back to an empty string
		}
		return "";
	}
	

	public void setEventValue(long eventId, String field, String value) {
		
	}
	
	public void setNewsItemValue(long newsItemId, String field, String value) {
		
	}

	/**
	 * Gives the user a new uid and clears all page values, leaving favourites, dismissed alerts,
	 * language and timestamps in place. The file is written twice, once by resetUserId and once
	 * here.
	 */
	public void resetData() {
		final JSONObject user = getUserObject();
		try {
			// Reset user id
			resetUserId();
			
			// Reset data
			user.put("pageValues", new JSONArray());
			writeJSON(userJsonFile, user);
		} catch (JSONException e) {
			Log.e(TAG, "Unable to reset user data", e);
		}
		
	}
}
