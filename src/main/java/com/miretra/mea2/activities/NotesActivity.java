/*
 * Lets the user view, edit and email notes that AppState keeps under a key made of a type and an
 * id. Callers open the screen through the static startActivity, which puts the title, type, id and
 * email details into extras. generateEmailDetails builds those details as an HTML fragment. Notes
 * are read from AppState in onStart and written back in onStop, so whatever is in the text view is
 * saved each time the screen stops. The email menu item sends the notes and the details through
 * ACTION_SEND.
 */
package com.miretra.mea2.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class NotesActivity extends ActionBarFragmentActivity {

	private static final String TAG = NotesActivity.class.getCanonicalName();
	private static final String HTML_SHORT_BREAK = "<br>";
	private static final String HTML_LONG_BREAK = "<br><br>";

	/**
	 * The keys are prefixed with the class's canonical name, so they do not clash with other
	 * extras in the same intent.
	 */
	private static final String BUNDLE_KEY_TITLE = TAG + ".title";
	private static final String BUNDLE_KEY_TYPE = TAG + ".type";
	private static final String BUNDLE_KEY_ID = TAG + ".id";
	private static final String BUNDLE_KEY_EMAIL_DETAILS = TAG + ".emailDetails";

	/**
	 * This is the only shown way to fill the extras that onCreate and generateEmailBody read.
	 */
	public static void startActivity(Activity parent, String title, String type, long id, String emailDetails) {
		Intent intent = new Intent(parent, NotesActivity.class);
		intent.putExtra(BUNDLE_KEY_TITLE, title);
		intent.putExtra(BUNDLE_KEY_TYPE, type);
		intent.putExtra(BUNDLE_KEY_ID, id);
		intent.putExtra(BUNDLE_KEY_EMAIL_DETAILS, emailDetails);
		parent.startActivity(intent);
	}

	/**
	 * Each non-empty part is added with its own break, and empty or null parts are left out. For
	 * example, ("Talk", "Mon", "Hall A", "Bring badge") gives "<br><br>Talk<br>Mon<br>Hall
	 * A<br><br><br>Bring badge", while all nulls give just "<br><br>".
	 */
	public static String generateEmailDetails(String title, String date, String location, String detailsBody) {
		StringBuilder builder = new StringBuilder(HTML_LONG_BREAK);
		if (title != null && !title.isEmpty()) {
			builder.append(title);
			builder.append(HTML_SHORT_BREAK);
		}
		if (date != null && !date.isEmpty()) {
			builder.append(date);
			builder.append(HTML_SHORT_BREAK);
		}
		if (location != null && !location.isEmpty()) {
			builder.append(location);
			builder.append(HTML_SHORT_BREAK);
		}
		if (detailsBody != null && !detailsBody.isEmpty()) {
			builder.append(HTML_LONG_BREAK);
			builder.append(detailsBody);
		}
		return builder.toString();
	}

	public static String generateEmailDetails(String title, String detailsBody) {
		// Date and location are null, so only the title and the body appear.
		return generateEmailDetails(title, null, null, detailsBody);
	}

	private TextView notesTextView;
	private AppState appState;

	private String title;
	private String type;
	private long id;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		appState = new AppState(this);

		setContentView(R.layout.activity_notes);

		notesTextView = (TextView) findViewById(R.id.notes_text);
		// If the title extra is missing, getStringExtra returns null and the title starts with
		// "null".
		title = getIntent().getStringExtra(BUNDLE_KEY_TITLE) + getString(R.string.notes_title_suffix);
		setTitle(title);
		type = getIntent().getStringExtra(BUNDLE_KEY_TYPE);
		// An intent without an id uses -1 as the notes key.
		id = getIntent().getLongExtra(BUNDLE_KEY_ID, -1);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		appState.initLanguage();
		// Loading here instead of in onCreate means the text is reloaded from AppState each time
		// the screen comes back to the foreground.
		String notesText = appState.getNotes(type, id);
		notesTextView.setText(notesText);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saving in onStop pairs with the load in onStart, so an edit survives as long as the
		// activity stops before the next load.
		appState.setNotes(type, id, notesTextView.getText().toString());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_notes, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;

		case R.id.menu_email:
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			// The message/rfc822 type limits the apps offered to those that handle email messages.
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
			emailIntent.putExtra(Intent.EXTRA_TEXT, generateEmailBody());
			// When the task is reset from the launcher, the email activity is cleared, and the
			// user returns to the notes rather than the composer.
			emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			try {
				startActivity(emailIntent);
			} catch (android.content.ActivityNotFoundException ex) {
				// With no email app installed, the error is only logged, and the menu event still
				// counts as handled.
				Log.e(TAG, "Could not find an email app for sharing notes");
			}
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	private String generateEmailBody() {
		// The details usually come from generateEmailDetails, which already starts with
		// "<br><br>", so the extra prefix adds more blank lines between the notes and the details.
		String emailDetails = getIntent().getStringExtra(BUNDLE_KEY_EMAIL_DETAILS);
		// The notes are plain text and go in as typed; the details go through Html.fromHtml so the
		// <br> tags become line breaks. A missing details extra shows up as "null".
		return notesTextView.getText() + Html.fromHtml(HTML_LONG_BREAK + emailDetails).toString();
	}
}
