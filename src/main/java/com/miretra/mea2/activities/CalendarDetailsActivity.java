/*
 * Shows one festival event, chosen by the "id" long extra of the launching intent, once AppState
 * has loaded the app data. onCreate only sets the layout and asks for the data. onAppDataLoad then
 * counts the view, looks up the event, and fills in the date, place and header photo. It also
 * wires the optional action icons (map, notes, share, phone, email, tickets), showing each only
 * when the event has the data it needs, and passes the same id to the tab pager. onStart and
 * onStop pair listener registration with starting and stopping the banner view, and onStart also
 * starts the sync service.
 */
package com.miretra.mea2.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.fragments.CalendarDetailsFragmentAdapter;
import com.miretra.mea2.activities.fragments.DisplayPhoneNumberDialog;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.Place;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.views.BannerView;
import com.miretra.util.ImageLoader;
import com.miretra.util.date.DateFormatter;
import com.miretra.util.date.DateTimeFormatter;
import com.miretra.util.date.Formatter;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import java.net.URL;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class CalendarDetailsActivity extends ActionBarFragmentActivity implements AppData.AppDataListener, AppState.OnAppDataLoadedListener {
	
	@SuppressWarnings("unused")
	private static final String TAG = CalendarDetailsActivity.class.getCanonicalName();

	private AppState appState;
	private ViewPager pager;
	private CalendarDetailsFragmentAdapter detailsAdapter;
	private PageIndicator pageTabIndicator;
	/**
	 * Set in onAppDataLoad and null until then, which is why the favourite click handler and
	 * updateFavouriteIcon() test it before use.
	 */
	private Event event = null;
	private ImageView headerImage = null;
	private ImageView favouriteIcon = null;
	private ImageLoader loader = null;
	/**
	 * Looked up in onCreate so onStart and onStop can start and stop it; both test for null
	 * because findViewById returns null when the layout has no such view.
	 */
	private BannerView banners = null;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		appState = new AppState(this);
		setContentView(R.layout.activity_calendar_details);
		banners = (BannerView)findViewById(R.id.banners);
		// All view wiring waits for the onAppDataLoad callback this triggers, so nothing but the
		// banner view is bound when onCreate returns.
		appState.loadData(this);
	}
	
	@Override
	public void onAppDataLoad(AppData appData) {
		loader = new ImageLoader(this, true);
		headerImage = (ImageView)findViewById(R.id.image_header);

		assert getIntent() != null && getIntent().hasExtra("id");
		// A missing extra yields -1, which then goes through the counter and the event lookup like
		// any other id.
		final long id = getIntent().getExtras().getLong("id", -1L);
		// The view is counted before the lookup, so an id with no matching event is still counted
		// even though the screen then closes.
		appState.getStats().getCounter(Counter.Type.EVENT_VIEW, id).increment();

		// Initialize the Event so that it's easy to access
		event = appData.findEventById(id);
		// This assert is also usually inactive; if no event matches the id, for example after a sync
		// removed it, the screen closes.
		assert event != null;
		if (event == null) {
			finish();
			return;
		}
		final String eventTitle = event.getTitle();
		setTitle(eventTitle);

		// Fill in date and location
		TextView dateText = (TextView)findViewById(R.id.event_date_text);
		Formatter formatter;
		// Full-day events use a DateFormatter and the rest a DateTimeFormatter; either way only
		// the start is formatted, and the same string later goes into the notes email details.
		if (event.isFullDay()) {
			formatter = new DateFormatter(getResources());
		} else {
			formatter = new DateTimeFormatter(getResources());
		}
		final String eventDateString = formatter.format(event.getStart());
		dateText.setText(eventDateString);
		TextView locationText = (TextView)findViewById(R.id.event_location_text);

		// Stays null when the event has no place, in which case the location text is left
		// untouched and the notes handler receives a null location.
		String eventLocation = null;
		final Place eventPlace = event.getPlace();
		if (eventPlace != null) {
			eventLocation = eventPlace.getTitle();
			locationText.setText(eventLocation);

			ImageView mapIcon = (ImageView)findViewById(R.id.event_map_place);
			mapIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MapDisplayActivity.startActivity(CalendarDetailsActivity.this, event.getTitle(), eventPlace.getId());
				}
			});
			// The map icon is made visible only in this branch, so events without a place never
			// offer the map.
			mapIcon.setVisibility(View.VISIBLE);
		}
		
		// Set up the note-taker if it's enabled
		boolean hasNotes = appData.getFestival().featureEnabled("mobile-notes");
		if (hasNotes) {
			ImageView notesIcon = (ImageView)findViewById(R.id.event_notes);
			// Copied into a final local because the anonymous listener below cannot capture
			// eventLocation, which is assigned after its declaration.
			final String notesLocation = eventLocation;
			notesIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					NotesActivity.startActivity(CalendarDetailsActivity.this, eventTitle, "event", id,
							NotesActivity.generateEmailDetails(eventTitle, eventDateString, notesLocation, event.getDescription()));
				}

			});
			notesIcon.setVisibility(View.VISIBLE);
		}
		
		// Update the header image.
		if (headerImage != null) {
			if (event.hasPhotos()) {
				// Only the first photo is used, both for the header and for the full-size view
				// opened on tap.
				final URL firstPhotoUrl = event.getPhotos().get(0).getSafeURL();
				headerImage.setVisibility(View.VISIBLE);
				headerImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ImageDetailsActivity.startActivity(CalendarDetailsActivity.this, getString(R.string.header_image_title), firstPhotoUrl);
					}
				});
				loader.loadInto(firstPhotoUrl, headerImage);
			} else {
				headerImage.setVisibility(View.GONE);
			}
		}

		// Handle favouriting an event.
		favouriteIcon = (ImageView)findViewById(R.id.favourite_event);
		favouriteIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (event != null) {
					// toggleFavouriteEvent returns the new state, so the icon is redrawn from that
					// result instead of querying the user again.
					boolean favourited = appState.getUser().toggleFavouriteEvent(event, CalendarDetailsActivity.this, appState.getStats());
					updateFavouriteIcon(favourited);
				}
			}

		});
		// Sets the initial star from the stored favourite state; later changes go through the
		// click handler above.
		updateFavouriteIcon();
		
		// Share external to Twitter, Google+, Facebook, and anything else
		final String shareText = event.getTweetMessage();
		// Sharing is offered only for a non-null, non-empty tweet message; an empty string hides
		// the icon just as null does.
		if (shareText != null && !shareText.isEmpty()) {
			ImageView shareIcon = (ImageView)findViewById(R.id.share_event);
			shareIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					sendIntent.setType("text/plain");
					// Clears the chosen share app from this task when the task is reset, so
					// relaunching the app returns here rather than to that app.
					sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					startActivity(Intent.createChooser(sendIntent, getString(R.string.menu_share_description)));
				}
			});
			shareIcon.setVisibility(View.VISIBLE);
		}

		// Set up the phone call icon if there's a phone number
		final String phoneNumber = event.getTicketPhoneNumber();
		if (phoneNumber != null && !phoneNumber.isEmpty()) {
			ImageView phoneIcon = (ImageView)findViewById(R.id.event_phone_number);
			phoneIcon.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					PackageManager pm = getPackageManager();
					// Devices without telephony cannot dial, so they get a dialog that just shows
					// the number.
					if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
						// ACTION_VIEW on a tel: URI opens the dialer with the number filled in
						// rather than placing the call.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"+phoneNumber));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException anfe) {
							Log.w(TAG, "Could not find an app that handles telephone intents");
						}
					} else {
						DisplayPhoneNumberDialog.showDialog(CalendarDetailsActivity.this, phoneNumber);
					}
				}
	
			});
			phoneIcon.setVisibility(View.VISIBLE);
		}
		
		// Set up the email button if there's an email address
		final String emailRecipient = event.getEmailRecipient();
		if (emailRecipient != null && !emailRecipient.isEmpty()) {
			ImageView emailIcon = (ImageView)findViewById(R.id.event_email);
			emailIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					// The message/rfc822 type narrows the handlers to email apps.
					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailRecipient });
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, event.getEmailSubject());
					// The body is stored as HTML and converted to styled text, since EXTRA_TEXT
					// expects text rather than markup.
					emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(event.getEmailBody()));
					emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					try {
						startActivity(emailIntent);
					} catch (android.content.ActivityNotFoundException ex) {
						Log.w(TAG, "Could not find an app that sends emails");
					}
				}

			});
			emailIcon.setVisibility(View.VISIBLE);
		}
		
		// Set up button to go to the Ticket URL
		ImageView ticketsIcon = (ImageView)findViewById(R.id.event_tickets);
		final URL ticketUrl = event.getTicketUrl();
		// Free takes precedence: a free event that also has a ticket URL shows the free icon with
		// no click handler, so the URL is never offered.
		if (event.isFree()) {
			ticketsIcon.setImageResource(R.drawable.free_icon);
			ticketsIcon.setVisibility(View.VISIBLE);
		} else if (ticketUrl != null) {
			ticketsIcon.setImageResource(R.drawable.tickets_icon);
			ticketsIcon.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ticketUrl.toExternalForm()));
					try {
						startActivity(intent);
					} catch (android.content.ActivityNotFoundException ex) {
						Log.w(TAG, "Could not find a web browser app");
					}
				}
			});
			ticketsIcon.setVisibility(View.VISIBLE);
		}

		// Set up the view pager's fragments
		detailsAdapter = new CalendarDetailsFragmentAdapter(getSupportFragmentManager(), this, id);
		if (detailsAdapter != null) {
			pager = (ViewPager)findViewById(R.id.pager);
			pager.setAdapter(detailsAdapter);
			pageTabIndicator = (TabPageIndicator)findViewById(R.id.titles);
			pageTabIndicator.setViewPager(pager);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Intentionally empty, so a data change while the screen is open does not refresh the views
	 * bound in onAppDataLoad.
	 */
	@Override
	public void onAppDataChanged(AppData appData) {
	}

	/**
	 * favouriteIcon is null until onAppDataLoad runs, so calls before then do nothing.
	 */
	private void updateFavouriteIcon(boolean favourited) {
		if (favouriteIcon != null) {
			if (favourited) {
				favouriteIcon.setImageResource(R.drawable.button_star_yellow);
			} else {
				favouriteIcon.setImageResource(R.drawable.button_star_white);
			}
		}
	}
	
	private void updateFavouriteIcon() {
		if (event != null) {
			boolean favourited = appState.getUser().isFavouriteEvent(event);
			updateFavouriteIcon(favourited);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		appState.initLanguage();
		appState.addListener(this);
		// Starts the sync service on every onStart; the service is not stopped in onStop.
		startService(new Intent(getApplicationContext(), DataSynchronizer.class));
		if (banners != null) {
			banners.start();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		appState.removeListener(this);
		if (banners != null) {
			banners.stop();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case android.R.id.home: {
				// Up simply finishes, returning to whatever screen launched this one rather than
				// to a fixed parent.
				finish();
				handled = true;
				break;
			}
			default: {
				handled = super.onOptionsItemSelected(item);
				break;
			}
		}

		return handled;
	}
}
