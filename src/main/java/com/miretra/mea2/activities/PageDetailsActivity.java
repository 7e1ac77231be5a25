/*
 * Shows the details of one page. Once the shared app data has loaded, it looks up the page whose
 * id came in the launching intent, wires up the optional action icons, shows the first photo as a
 * header and hands the page to a tabbed pager. When the intent also carries a list of page ids,
 * the previous and next buttons relaunch this same activity for the neighbouring id and finish the
 * current one, so a sequence is walked one instance at a time. onCreate runs first: it picks the
 * visible button group and, only in portrait, starts the banners and requests the data that later
 * arrives in onAppDataLoad.
 */
package com.miretra.mea2.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.fragments.DisplayPhoneNumberDialog;
import com.miretra.mea2.activities.fragments.PageDetailsFragmentAdapter;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.Place;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.views.BannerView;
import com.miretra.mea2.views.SlideshowLayout;
import com.miretra.util.ImageLoader;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import java.net.URL;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class PageDetailsActivity extends ActionBarFragmentActivity implements AppData.AppDataListener, AppState.OnAppDataLoadedListener {

	/**
	 * Intent extra keys written by openPage and read back in onAppDataLoad: the id is a long, the
	 * list is a long array in sequence order, and the title becomes the screen title when the
	 * sequence has more than one page.
	 */
	public final static String EXTRA_PAGE_ID = "pageId";
	public final static String EXTRA_PAGE_ID_LIST = "pageIds";
	public final static String EXTRA_SEQUENCE_TITLE = "sequenceTitle";
	private final static String TAG = PageDetailsActivity.class.getCanonicalName();
	
	/**
	 * Configures the placement of the group of navigation buttons
	 * (i.e. the previous and next buttons for navigating the sequence).
	 */
	public enum NavigationButtonGroupLocation {
		Top, Bottom
	}

	public final static String EXTRA_NAVIGATION_BUTTON_GROUP_LOCATION = "navigationButtonGroupLocation";
	
	/**
	 * Used when the intent carries no location extra, so the top group is shown by default.
	 */
	public final static NavigationButtonGroupLocation defaultNavigationButtonGroupLocation = NavigationButtonGroupLocation.Top;
	
	/**
	 * Chosen once in onCreate and passed on by openPage, so every page of a sequence keeps the
	 * same button placement.
	 */
	private NavigationButtonGroupLocation navigationButtonGroupLocation;
	
	private PageDetailsFragmentAdapter adapter;
	private AppState appState;
	private ViewPager pager;
	private PageIndicator pageIndicator;
	private ImageView headerImage = null;
	private ImageView favouriteIcon = null;
	private ImageLoader loader = null;
	/**
	 * Set from the festival's "favorite-pages" feature flag on each data load.
	 */
	private boolean favoritePages;
	/**
	 * Looked up by id in onAppDataLoad and null until then, which is why updateFavouriteIcon and
	 * the favourite click handler check it.
	 */
	private Page page;
	private BannerView banners = null;
	
	/**
	 * The view for the group of navigation buttons.
	 */
	private View navigationButtonGroupView;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		appState = new AppState(this);
		// Screens launched with the slideshow flag may rotate freely; all others are locked to
		// portrait.
		boolean hasSlideshow = getIntent().getBooleanExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW, false);
		if (hasSlideshow) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.activity_pagelist_details);
		
		navigationButtonGroupLocation = (NavigationButtonGroupLocation) getIntent().getSerializableExtra(EXTRA_NAVIGATION_BUTTON_GROUP_LOCATION);
		if(navigationButtonGroupLocation == null) {
			navigationButtonGroupLocation = defaultNavigationButtonGroupLocation;
		}
		
		// Both groups are hidden first so only the chosen one is made visible below;
		// configureLayoutForSinglePage may later hide that one too.
		findViewById(R.id.page_buttons_bottom).setVisibility(View.GONE);
		findViewById(R.id.page_buttons_top).setVisibility(View.GONE);
		
		if(navigationButtonGroupLocation == NavigationButtonGroupLocation.Bottom) {
			navigationButtonGroupView = findViewById(R.id.page_buttons_bottom);
		} else {
			navigationButtonGroupView = findViewById(R.id.page_buttons_top);
		}
		navigationButtonGroupView.setVisibility(View.VISIBLE);

		// In portrait the banners run and data loading starts with this activity as the callback
		// that later receives onAppDataLoad; in landscape no data is requested and the slideshow
		// opens instead.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (banners != null) {
				banners.stop();
			}
			banners = (BannerView) findViewById(R.id.banners);
			banners.start();
			appState.loadData(this);
		} else {
			SlideshowActivity.startActivity(this);
		}

	}

    /**
     * Opens the page at the specified index in the specified sequence.
     */
    private void openPage(final long[] sequenceIds, final String sequenceTitle, final int pageIndex) {
        // Relaunches this activity with the whole id list, so the new instance can find its own
        // index again; for example ids {7, 9, 12} with pageIndex 2 open page 12. pageIndex must be
        // a valid index into sequenceIds. The transition animation is turned off and this instance
        // is finished, so back does not step through every visited page.
        Intent i = new Intent(getApplicationContext(), PageDetailsActivity.class);
        i.putExtra(EXTRA_PAGE_ID, sequenceIds[pageIndex]);
        i.putExtra(EXTRA_PAGE_ID_LIST, sequenceIds);
        i.putExtra(EXTRA_SEQUENCE_TITLE, sequenceTitle);

        i.putExtra(EXTRA_NAVIGATION_BUTTON_GROUP_LOCATION, navigationButtonGroupLocation);

        startActivity(i);
        overridePendingTransition(0,0);
        this.finish();
    }

    /**
     * Configures appropriate components of the screen for displaying
     * a standalone page, i.e. when the page doesn't feature as part of
     * a sequence.
     * @param page    the page that will be displayed on this screen
     */
    private void configureLayoutForSinglePage(final Page page) {
        // A standalone page shows no previous/next group and uses its own title instead of a
        // sequence title.
        navigationButtonGroupView.setVisibility(View.GONE);
        setTitle(page.getTitle());
    }

	@Override
	public void onStart() {
		super.onStart();

		// Language setup and listener registration happen on every start, and onStop removes the
		// listener again. The banners exist only if onCreate ran in portrait, hence the null
		// check.
		appState.initLanguage();
		appState.addListener(this);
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
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "Switching orientation on the page details screen: " + newConfig.orientation);

		// Only a switch to landscape opens the slideshow; turning back to portrait does nothing
		// here.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			SlideshowActivity.startActivity(this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;
        switch (item.getItemId()) {
            // The action bar home/up button, enabled at the end of onAppDataLoad, simply closes
            // this screen.
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

	/**
	 * Data changes are ignored; the screen keeps what onAppDataLoad built.
	 */
	@Override
	public void onAppDataChanged(AppData appData) {
	}

	/**
	 * Relies on pageIndicator, which is only assigned once data has loaded.
	 */
	public void notifyDataSetChanged() {
		pageIndicator.notifyDataSetChanged();
	}

	/**
	 * Yellow star when favourited, white otherwise; nothing happens before the icon has been
	 * looked up.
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
		if (page != null) {
			// Reads the current favourite state from the user held by the app state.
			boolean favourited = appState.getUser().isFavouritePage(page);
			updateFavouriteIcon(favourited);
		}
	}

	@Override
	public void onAppDataLoad(final AppData appData) {
		headerImage = (ImageView)findViewById(R.id.image_header);

		// Retrieve and load the page
		assert(getIntent() != null && getIntent().getExtras() != null);
		assert(getIntent().hasExtra(EXTRA_PAGE_ID));
		Bundle extras = getIntent().getExtras();
		// Falls back to -1 when the extra is absent; findPageById then decides the result.
		final long pageId = extras.getLong(EXTRA_PAGE_ID, -1);
		
		favoritePages = appData.getFestival().featureEnabled("favorite-pages");

		page = appData.findPageById(pageId);
		assert(page!=null) : "page not found with id: " + pageId;

        final String pageTitle = page.getTitle();

		// add to favorites
		favouriteIcon = (ImageView) findViewById(R.id.favourite_page);
		if (favoritePages) {
			favouriteIcon.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (page != null) {
						// The toggle returns the new state, which drives the icon directly without
						// asking the user object again.
						boolean favourited = appState.getUser().toggleFavouritePage(page);
						updateFavouriteIcon(favourited);
					}
				}
			});
			updateFavouriteIcon();
		} else {
			// With the feature off, the icon is both hidden and disabled.
			favouriteIcon.setVisibility(View.GONE);
			favouriteIcon.setEnabled(false);
		}

		final String shareText = page.getTweetMessage();
		// The share icon is only wired and shown when the page has a non-empty tweet message;
		// otherwise its visibility stays as the layout sets it.
		if (shareText != null && !shareText.isEmpty()) {
			// Activate the share button
			ImageView shareIcon = (ImageView)findViewById(R.id.share_page);		
			shareIcon.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					sendIntent.setType("text/plain");
					// The chosen sharing app is dropped from this task when the task is reset,
					// such as being relaunched from the home screen.
					sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					
					startActivity(Intent.createChooser(sendIntent, getString(R.string.menu_share_description)));
				}
			});
			shareIcon.setVisibility(View.VISIBLE);
		}
		
		// The map icon appears only for pages with a place, and opens the map on that place's id
		// with the page title.
		final Place pagePlace = page.getPlace();
		if (pagePlace != null) {
			ImageView mapIcon = (ImageView)findViewById(R.id.page_map_place);
			mapIcon.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					MapDisplayActivity.startActivity(PageDetailsActivity.this, pageTitle, pagePlace.getId());
				}
			});
			mapIcon.setVisibility(View.VISIBLE);
		}

		if (appData.getFestival().featureEnabled("mobile-notes")) {
			ImageView notesIcon = (ImageView)findViewById(R.id.page_notes);
			notesIcon.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Notes are keyed by the type "page" and the page id, with email details built
					// from the page title and body.
					NotesActivity.startActivity(PageDetailsActivity.this, pageTitle, "page", page.getId(), 
							NotesActivity.generateEmailDetails(pageTitle, page.getBody()));
				}
			});
			notesIcon.setVisibility(View.VISIBLE);
		}

		final String phoneNumber = page.getTicketPhoneNumber();
		if (phoneNumber != null && !phoneNumber.isEmpty()) {
			ImageView phoneIcon = (ImageView)findViewById(R.id.page_phone_number);
			phoneIcon.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Devices with telephony get a dialer intent for a "tel:" URI; devices without
					// it are shown the number in a dialog. A missing handler is only logged.
					if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
						
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phoneNumber));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException ex) {
							Log.w(TAG, "Could not find an app that handles telephone intents");
						}
						
					} else {
						DisplayPhoneNumberDialog.showDialog(PageDetailsActivity.this, phoneNumber);
					}
				}
			});
			phoneIcon.setVisibility(View.VISIBLE);
		}

		final String emailRecipient = page.getEmailRecipient();
		if (emailRecipient != null && !emailRecipient.isEmpty()) {
			ImageView emailIcon = (ImageView)findViewById(R.id.page_email);
			emailIcon.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailRecipient});
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, page.getEmailSubject());
					// The email body is stored as HTML and converted to styled text; subject and
					// body are read from the page at click time.
					CharSequence body = Html.fromHtml(page.getEmailBody());
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
					emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

					try {
						startActivity(emailIntent);
					} catch (ActivityNotFoundException ex) {
						Log.w(TAG, "Could not find an app that sends emails");
					}
				}
			});
			emailIcon.setVisibility(View.VISIBLE);
		}

		final ImageView ticketsIcon = (ImageView)findViewById(R.id.page_tickets);
		final URL ticketUrl = page.getTicketUrl();
		// Free pages show the free icon with no click handler, even when a ticket URL exists; paid
		// pages show the tickets icon only when a URL is present.
		if (page.isFree()) {
			ticketsIcon.setImageResource(R.drawable.free_icon);
			ticketsIcon.setVisibility(View.VISIBLE);
		} else {
			if (ticketUrl != null) {
				ticketsIcon.setImageResource(R.drawable.tickets_icon);
				ticketsIcon.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ticketUrl.toExternalForm()));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
							Log.w(TAG, "Could not find a web browser app");
                        }
					}
				});
				ticketsIcon.setVisibility(View.VISIBLE);
			}
		}

		loader = new ImageLoader(this);
		// Only the first photo is used; tapping it opens it in the image viewer. A page with no
		// photos gets its header hidden.
		if (headerImage != null && page.getPhotos().size() > 0) {
			final URL firstPhotoUrl = page.getPhotos().get(0).getSafeURL();

			headerImage.setVisibility(View.VISIBLE);
			headerImage.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ImageDetailsActivity.startActivity(PageDetailsActivity.this, getString(R.string.header_image_title), firstPhotoUrl);
				}
			});
			
			loader.loadInto(firstPhotoUrl, headerImage);
		} else if (headerImage != null) {
			headerImage.setVisibility(View.GONE);
		}

		adapter = new PageDetailsFragmentAdapter(getSupportFragmentManager(), this, page);
		// A list of zero or one ids is treated the same as no list: the page is shown standalone.
		if (getIntent().hasExtra(EXTRA_PAGE_ID_LIST)) {
			final long[] pageIds = getIntent().getExtras().getLongArray(EXTRA_PAGE_ID_LIST);
			if (pageIds.length <= 1) {
				configureLayoutForSinglePage(page);
			} else {
				final String sequenceTitle = extras.getString(EXTRA_SEQUENCE_TITLE);
                setTitle(sequenceTitle);

                TextView titleTextView = (TextView) navigationButtonGroupView.findViewById(R.id.sequence_page_title);
                titleTextView.setText(pageTitle);

                // Work out the index of the current page in the list of page IDs
				int i = 0;
				// Linear search for the current id; if it is absent, i ends equal to the list
				// length. For ids {4, 8, 15} and pageId 8, i is 1, so previous opens index 0 and
				// next opens index 2.
				for (; i < pageIds.length; i++) {
					if (pageIds[i] == pageId) {
						break;
					}
				}
                final int pageIndex = i;
				assert(pageIndex != pageIds.length);

				View prevButton = navigationButtonGroupView.findViewById(R.id.previous_page_button);
				// The first page of the sequence has no previous button.
				if (i == 0) {
					prevButton.setVisibility(View.GONE); // first page
				} else {
					// not the first page
					prevButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							openPage(pageIds, sequenceTitle, pageIndex-1);
						}
					});
				}

				View nextButton = navigationButtonGroupView.findViewById(R.id.next_page_button);
				// The next button is hidden when the current id equals the last id in the list,
				// compared by value rather than by index.
				if (pageIds[pageIds.length - 1] == pageId) {
					nextButton.setVisibility(View.GONE); // last page
				} else {
					// not the last page
					nextButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
						    openPage(pageIds, sequenceTitle, pageIndex+1);
						}
					});
				}
			}
		} else {
			configureLayoutForSinglePage(page);
		}

		if (adapter != null) {
			// The pager and tab indicator are wired on each data load; this is what makes
			// notifyDataSetChanged usable.
			pager = (ViewPager) findViewById(R.id.pager);
			pager.setAdapter(adapter);
			pageIndicator = (TabPageIndicator) findViewById(R.id.titles);
			pageIndicator.setViewPager(pager);
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

}
