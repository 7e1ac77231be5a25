/*
 * Stores shift events and their reminders in the Android calendar content provider and finds them
 * again later. The constructor picks the provider authority and some column names from the SDK
 * level. addReminder inserts an event through insertEvent and then a reminder row for the returned
 * event id. hasReminder and removeReminder locate an event with findEvent, which matches on
 * calendar id, start time and title. askUserForCalendar lists calendars with getAvailableCalendars
 * and stores the chosen id in AppState before running a callback.
 */
package com.miretra.mea2.models;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.format.Time;
import android.util.Log;
import android.widget.ListView;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Suppresses the lint warning caused by boxing with new Integer in the constructor.
 */
@SuppressLint("UseValueOf")
public class ReminderManager {
	
	public Context context = null;
	
	private final Uri eventsUri;
	  private final Uri remindersUri;
	  private final Uri calendars;
	  /**
	   * Read once in the constructor, with 9 used if reading it throws; it selects the URIs, the
	   * column names and which event fields insertEvent writes.
	   */
	  private int sdkVersion;

	  /**
	   * -1 sentinels; findEvent returns INVALID_EVENT_ID when no row matches.
	   */
	  public static final long INVALID_EVENT_ID = -1;
	  public static final long INVALID_REMINDER_ID = -1;
	  public static final long INVALID_CALENDAR_ID = -1;
	  /**
	   * Calendar that every insert and lookup targets; INVALID_CALENDAR_ID means none was chosen,
	   * which isConfigured and hasCalendar report.
	   */
	  private final long calendarId;
	  
	  public static class EventColumns {
			public static final String ID = "_id";
			public static final String CALENDAR_ID = "calendar_id";
			public static final String TITLE = "title";
			public static final String DESC = "description";
			public static final String START = "dtstart";
			public static final String END = "dtend";
			public static final String ALLDAY = "allDay";
			public static final String LOCATION = "eventLocation";
			public static final String EVENT_TIMEZONE = "eventTimezone";
			public static final String STATUS = "eventStatus";
			public static final String VIS = "visibility";
			public static final String TRANS = "transparency";
			public static final String HAS_ALARM = "hasAlarm";
		}

		public static class ReminderColumns {
			public static final String ID = "_id";
			public static final String EVENT_ID = "event_id";
			public static final String TIME = "minutes";
			public static final String METHOD = "method";
		}

		public static class CalendarColumns {
			public static final String ID = "_id";
			public static final String TITLE = "title";
			public static final String NAME = "name";
			/**
			 * Not final, because the constructor rewrites both to calendar_displayName and visible
			 * on SDK 14+; they are static, so the change is shared by every instance.
			 */
			public static String DISPLAYNAME = "displayName";
			public static String SELECTION = "selected";
		}
	  
	  public ReminderManager(Context context, long calendarId){
		  this.context = context;
		  this.calendarId = calendarId;
		  
		  try {
				// If reading the SDK level throws, the catch falls back to 9, which takes the
				// pre-14 column names and the com.android.calendar authority.
				sdkVersion = new Integer(Build.VERSION.SDK_INT);
			} catch (Exception e) {
				sdkVersion = 9;
			}

			if (sdkVersion >= 14) {
				CalendarColumns.DISPLAYNAME = "calendar_displayName";
				CalendarColumns.SELECTION = "visible";
			}
			
			String contentProvider;
			
			// SDK 8 and later use the com.android.calendar authority; older levels use calendar.
			if(sdkVersion >= 8)
				contentProvider = "com.android.calendar";
			else
				contentProvider = "calendar";			
			
			remindersUri = Uri.parse(String.format("content://%s/reminders", contentProvider));
			eventsUri = Uri.parse(String.format("content://%s/events", contentProvider));
			calendars = Uri.parse(String.format("content://%s/calendars", contentProvider));
			
			// eventsTable is static, so each construction overwrites it for all instances.
			if(sdkVersion >= 8) {
				eventsTable = "view_events";
			} else {
				eventsTable = "Events";
			} 		
			
	  }
	  
	  /**
	   * A new event is inserted on every call, with no lookup for an existing one. Returns true
	   * only when the event insert gives a valid id and the reminder insert returns a positive id.
	   */
	  public boolean addReminder(Event shift, long reminderMin){
		  assert calendarId != INVALID_CALENDAR_ID;		  
		  
		  boolean bResults = false;
		  long eventId = insertEvent(shift);
		  
		  if(eventId != INVALID_EVENT_ID){
			  ContentValues values = new ContentValues();
			  values.put(ReminderColumns.EVENT_ID, eventId);
			  // Method 1 is passed as the provider's reminder method code; minutes count back from
			  // the event start.
			  values.put(ReminderColumns.METHOD, 1);
			  values.put(ReminderColumns.TIME, reminderMin); // 3 days=4320 min, 1 day=1440, 1 hour=60
			  
			  Uri results = context.getContentResolver().insert(remindersUri, values);
			  
			  // get the reminder ID that is the last element in the Uri
	            bResults = Long.parseLong(results.getLastPathSegment()) > 0;
		  }
		  
		  
		  return bResults;
		  
	  }
	  
	  /**
	   * Builds the event row for calendarId and returns the new row id parsed from the last
	   * segment of the insert Uri.
	   */
	  private long insertEvent(Event shift){
		  
		  String title = shift.getTitle();
		  
		  ContentValues values = new ContentValues();
		  values.put(EventColumns.CALENDAR_ID, calendarId);
		  values.put(EventColumns.TITLE, title);
		  values.put(EventColumns.START, shift.getStart().getTime());
		  
		  // A shift without an end becomes a zero-length event ending at its start time.
		  if (shift.getEnd() == null) {
			  values.put(EventColumns.END, shift.getStart().getTime());
		  } else {
	            values.put(EventColumns.END, shift.getEnd().getTime());
		  }
		  values.put(EventColumns.ALLDAY, "0");
		  
		  // Location is written only when the shift has a place.
		  if (shift.getPlace() != null)
			  values.put(EventColumns.LOCATION, shift.getPlace().getTitle());
		  
		  // SDK 14+ gets the current timezone; older levels get visibility and transparency set to
		  // 0.
		  if (sdkVersion >= 14) {
			  values.put(EventColumns.EVENT_TIMEZONE, Time.getCurrentTimezone());
		  } else {
			  values.put(EventColumns.VIS, "0");
			  values.put(EventColumns.TRANS, "0");
		  }
		  
		  values.put(EventColumns.STATUS, "1");
		  values.put(EventColumns.HAS_ALARM, "1");
		  
		  Uri results = context.getContentResolver().insert(eventsUri, values);
		  // get the event ID that is the last element in the Uri
		  return Long.parseLong(results.getLastPathSegment());
		  
	  }
	  
	  
	  /**
	   * Returns false when findEvent finds no matching event, without querying reminders.
	   */
	  public boolean hasReminder(Event shift){
		  return hasReminder(findEvent(shift));
	  }
	  
	  /**
	   * Any reminder row whose event_id equals the id counts, whatever its method or minutes.
	   */
	  private boolean hasReminder(long eventId){
		  if(eventId == INVALID_EVENT_ID) 
			  return false;
		  
		  // add times to the query that we want
		  String sel = "event_id="+eventId;
		  
		  String[] colmuns = { ReminderColumns.METHOD };
		  
		  // query the event that we need
		  Cursor eventCursor = context.getContentResolver().query(remindersUri, colmuns, sel,
	                null, null);
		  
		  // read if the count is greater than zero that means that the event exists
		  if (eventCursor.getCount() > 0) {
			  // The cursor is closed before this early return, so it is closed on both paths.
			  eventCursor.close();
	            // found it!
			  	Log.d("Calendar Event", "Contains Reminder");
	            return true;
	        }
		  
		  if (eventCursor != null)
			  eventCursor.close();
		  
		  Log.d("Calendar Event", "Does not contain a reminder for " + eventId);
		  return false;
		  
	  }
	  
	  /**
	   * Deletes the whole event row found by findEvent, not a single reminder row. Returns true
	   * when at least one row was deleted and false when no event matched.
	   */
	  public boolean removeReminder(Event shift){
		  
		  boolean bResults = false;
		  
		  long eventId = findEvent(shift);
		  if (eventId != INVALID_EVENT_ID) {

	            // remove the event
	            Uri uri = Uri.withAppendedPath(eventsUri, String.valueOf(eventId));

	            int deleted = context.getContentResolver().delete(uri, null, null);

	            bResults = deleted > 0;
	        }
		  return bResults;
	  }
	  
	  /**
	   * Queries calendars whose SELECTION column equals 1 (selected, or visible on SDK 14+) and
	   * maps each id to its name. Returns an empty map when the cursor is null or has no rows.
	   */
	  public Calendars getAvailableCalendars() {

		    Calendars calendarCollection = new Calendars();

		    String[] projection = new String[]{ CalendarColumns.ID, CalendarColumns.NAME, CalendarColumns.DISPLAYNAME };

		    Cursor cursor =
		            context.getContentResolver().query(calendars, projection,
		                    CalendarColumns.SELECTION + "=1", null, null);

		    if (cursor != null) {

		        if (cursor.moveToFirst()) {

		            int idCol = cursor.getColumnIndex(CalendarColumns.ID);
		            int nameCol = cursor.getColumnIndex(CalendarColumns.NAME);
		            int displayNameCol = cursor.getColumnIndex(CalendarColumns.DISPLAYNAME);

		            do {
		                // A null name falls back to the display name column.
		                if (!cursor.isNull(nameCol)) {
		                    calendarCollection.put(cursor.getLong(idCol), cursor.getString(nameCol));
		                } else {
		                    calendarCollection.put(cursor.getLong(idCol), cursor.getString(displayNameCol));
		                }
		            } while (cursor.moveToNext());
		        }

		        cursor.close();
		    }

		    return calendarCollection;
		}
	  
	  /**
	   * Maps calendar id to label. getIds and getNames both walk entrySet, so while the map is
	   * unchanged position i in one matches position i in the other.
	   */
	  public static class Calendars extends HashMap<Long, String> {

		    private static final long serialVersionUID = 1L;

		    /**
		     * Throws on an empty map; askUserForCalendar calls it only when size is 1.
		     */
		    public Map.Entry<Long, String> getFirstEntry() {
		        return entrySet().iterator().next();
		    }

		    public Long[] getIds() {
		        List<Long> ids = new ArrayList<Long>(size());
		        for (Map.Entry<Long, String> entry : entrySet()) {
		            ids.add(entry.getKey());
		        }

		        return ids.toArray(new Long[size()]);
		    }

		    public CharSequence[] getNames() {
		        List<String> names = new ArrayList<String>(size());
		        for (Map.Entry<Long, String> entry : entrySet()) {
		            names.add(entry.getValue());
		        }
		        return names.toArray(new String[size()]);
		    }
		}

	  /**
	   * Same test as hasCalendar.
	   */
	  public boolean isConfigured() {
		    return calendarId != INVALID_CALENDAR_ID;
		}
	  
	  /**
	   * Matches calendar id, exact start in milliseconds and title. For example, start 1000 and
	   * title X give the arguments calendarId, "1000" and "X". Returns the id of the first row, or
	   * INVALID_EVENT_ID when nothing matches.
	   */
	  private long findEvent(Event event) {

		  assert calendarId != INVALID_CALENDAR_ID;		  
		  
		  long eventId = INVALID_EVENT_ID;
		  
		  long begin = event.getStart().getTime();
		  
		  // which event info do we want when it is found
		  String[] projection = new String[] { EventColumns.ID };

		  // the time to compare
		  String startTimeCompare = "" + begin;

		  // selection is what/how we are comparing in the query
		  String selection = EventColumns.CALENDAR_ID + "=? AND "
		          + EventColumns.START + "=? AND " + EventColumns.TITLE + "=?";

		  // selection is the what/how and the selectionArgs is the values
		  String[] selectionArgs = new String[] { "" + calendarId, startTimeCompare, event.getTitle() };

		  // we need access to the events so use the events uri
		  Cursor eventCursor = context.getContentResolver().query(eventsUri, projection, selection,
		          selectionArgs, null); // the order by

		  // if we found the event
		  if (eventCursor != null && eventCursor.moveToFirst()) {
		      // get the id of the found event
		      eventId = eventCursor.getLong(eventCursor.getColumnIndex(EventColumns.ID));
		  }
		  if (eventCursor != null) {
		      eventCursor.close();
		  }
		  
		  return eventId;
		  
	  }	
	  
	  /**
	   * Builds a second ReminderManager from the AppState favourite only to list calendars. With
	   * one calendar it stores that calendar and runs doAfter at once. With several it shows a
	   * single-choice dialog with nothing preselected (-1), and doAfter runs only after OK with a
	   * choice. With none it shows the no-calendar dialog and doAfter never runs. The context must
	   * be an Activity for the dialogs.
	   */
	  public void askUserForCalendar(final Runnable doAfter) {
		  assert context instanceof Activity;
		  
		  final AppState appState = new AppState(context);
		  final ReminderManager reminderManager = new ReminderManager(context, appState.getFavoriteCalendar());
		  final Calendars calendars = reminderManager.getAvailableCalendars();

		  if (calendars.size() == 1) {
			  long calendarId = calendars.getFirstEntry().getKey();
			  appState.setFavoriteCalendar(calendarId);
			  doAfter.run();

		  } else if (calendars.size() > 1) {
			  AlertDialog.Builder builder = new AlertDialog.Builder(context);
			  builder.setTitle(context.getResources().getString(R.string.message_title_choose_calendar));
			  builder
			          .setSingleChoiceItems(calendars.getNames(), -1, new DialogInterface.OnClickListener() {

			              // Tapping an item only moves the check; the choice is read from the list
			              // view when OK is pressed.
			              @Override
			              public void onClick(DialogInterface dialog, int item) {

			              }
			          });
			  builder.setPositiveButton(context.getResources().getString(android.R.string.ok),
			          new DialogInterface.OnClickListener() {
			              public void onClick(DialogInterface dialog, int id) {
			                  ListView lw = ((AlertDialog) dialog).getListView();
			                  int index = lw.getCheckedItemPosition();
			                  // -1 means OK was pressed with nothing checked, so nothing is stored
			                  // and doAfter is not run.
			                  if (index != -1) {
			                      // The index comes from the getNames order, so getIds()[index] is
			                      // the matching calendar id.
			                      appState.setFavoriteCalendar(calendars.getIds()[index]);
			                      doAfter.run();
			                  }
			              }
			          });

			  AlertDialog alert = builder.create();
			  alert.show();

		  } else {
			  complainAboutNoCalendars();
		  }
		  
	  }
	  
	  /**
	   * The OK button only dismisses the dialog.
	   */
	  private void complainAboutNoCalendars() {

		    // build alert dialog and show it
		    AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.message_calendar_not_setup_title);
			builder.setMessage(R.string.message_calendar_not_setup_msg);
			builder.setPositiveButton(context.getResources().getString(android.R.string.ok),
			        new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			            	// Nothing to do
			            }
			        });

			AlertDialog alert = builder.create();
			alert.show();
	  }
	  
	  static String eventsTable;
	  
	  /**
	   * Same test as isConfigured.
	   */
	  public boolean hasCalendar(){		  
		 return calendarId != INVALID_CALENDAR_ID;		  
	  }
	
}
