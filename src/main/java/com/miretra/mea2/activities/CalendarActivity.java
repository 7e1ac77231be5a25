/*
 * Shows the event calendar as tabbed pages in a ViewPager, together with a banner strip, a title
 * search bar and an optional featured events gallery. In portrait, onCreate starts the banners and
 * asks AppState to load data, passing itself as the listener. The resulting onAppDataLoad call
 * builds the event filter from filterTagIds, the tab colours from the button named by buttonId,
 * and the CalendarFragmentAdapter, then wires up the tab indicator and the search bar. In
 * landscape, or on turning to landscape, SlideshowActivity is started instead. Between onStart and
 * onStop the activity listens for data changes, which refresh the adapter, and it starts
 * DataSynchronizer on each start.
 */
package com.miretra.mea2.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.fragments.CalendarFragmentAdapter;
import com.miretra.mea2.activities.fragments.FeaturedEventsGalleryDialog;
import com.miretra.mea2.adapters.FeaturedEventsImageAdapter;
import com.miretra.mea2.adapters.FeaturedEventsImageAdapterManager;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Button;
import com.miretra.mea2.models.ButtonFilter;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.configurations.CalendarButtonConfig;
import com.miretra.mea2.models.tags.EventTag;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.views.BannerView;
import com.miretra.mea2.views.SlideshowLayout;
import com.viewpagerindicator.TabPageIndicator;

import java.util.List;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class CalendarActivity extends ActionBarFragmentActivity
  implements AppData.AppDataListener, AppState.OnAppDataLoadedListener
{
  private static final String TAG = CalendarActivity.class.getCanonicalName();

  /**
   * Intent extra key for the tag whose events fill the featured gallery; when it is absent or 0,
   * no gallery is shown.
   */
  public static final String EXTRA_FEATURED_TAG_ID = "featuredTagId";

  private AppState appState;
  private BannerView banners = null;

  private ViewPager viewPager;
  private CalendarFragmentAdapter calendarAdapter;
  private TabPageIndicator pageIndicator;
  private EditText searchBar;
  /**
   * True while the search bar is visible; startSearch and stopSearch toggle it, and the menu and
   * back button read it.
   */
  private boolean searching;
  /**
   * Non-null only when the last showFeaturedEventsDialog call found featured events; it also
   * decides whether the featured menu item is visible.
   */
  private FeaturedEventsGalleryDialog featuredEventsDialog;
  /**
   * Set in onCreateOptionsMenu, so it can still be null when showFeaturedEventsDialog runs; both
   * places therefore update the item's visibility.
   */
  private MenuItem featuredEventsMenuItem;

  @Override
  @SuppressLint("NewApi")
  public void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);

    appState = new AppState(this);

    // On restore, removes the tab fragments that saveTabsState recorded, so the adapter built
    // later in onAppDataLoad starts without them. With a saved count of 3, the fragments stored
    // under the prefix plus 0, 1 and 2 are looked up, and any that are missing are skipped.
    if (savedInstance != null) {
      int countTabsSaved = savedInstance.getInt(CalendarFragmentAdapter.BUNDLE_KEY_COUNT_TABS_SAVED, 0);
      Log.d(TAG, "Removing " + countTabsSaved + " fragments");

      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      for (int i = 0; i < countTabsSaved; i++) {
        Fragment fragment = getSupportFragmentManager().getFragment(savedInstance,
          CalendarFragmentAdapter.BUNDLE_KEY_TAB_SAVED_PREFIX + i);
        if (fragment != null) {
          transaction.remove(fragment);
        }
      }
      transaction.commit();
    }
   
    /*
     * Rotation (and with it the landscape slideshow) is only allowed when the
     * intent explicitly asks for it with BUNDLE_KEY_HAS_SLIDESHOW.
     */
    boolean hasSlideshow = getIntent().getBooleanExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW, false);
    if (hasSlideshow) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
    else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    setContentView(R.layout.activity_calendar);

    // Only portrait builds the calendar; the UI itself is created in onAppDataLoad once AppState
    // delivers data, not here.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      if (banners != null) {
        banners.stop();
      }
      banners = (BannerView)findViewById(R.id.banners);
      banners.start();
    
      appState.loadData(this);
    }
    else {
      // In landscape the slideshow is shown instead of the calendar.
      SlideshowActivity.startActivity(this);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // calendarAdapter stays null until data has loaded (for example in landscape), and then no tab
    // state is saved.
    if (calendarAdapter != null) {
      calendarAdapter.saveTabsState(outState);
    }
  }

  @Override
  public void onAppDataLoad(final AppData appData) {
    // The launching intent must carry extras; title, ordering, filterTagIds and buttonId are all
    // read from them.
    Bundle extras = CalendarActivity.this.getIntent().getExtras();

    final String title = extras.getString("title");
    if (title != null) {
      setTitle(title);
    }

    CalendarButtonConfig.Ordering ordering = (CalendarButtonConfig.Ordering)extras.getSerializable("ordering");
    final long[] filterTagIds = (long[])extras.getSerializable("filterTagIds");
    // If none of the requested tags are found, the list is empty and Event.ALL shows every event;
    // otherwise only events for which hasTags(filterTags) holds are kept.
    final List<EventTag> filterTags = appData.findEventTags(filterTagIds);
    
    Criteria<Event> criteria;
    if (filterTags.size() > 0) {
      criteria = new Criteria<Event>() {
        public boolean matches(Event candidate) {
          return candidate.hasTags(filterTags);
        }
      };
    }
    else {
      criteria = Event.ALL;
    }

    // Adds one to the calendar counter in the stats each time this callback runs.
    appState.getStats().getCounter(Counter.Type.CALENDAR).increment();

    // getLong yields 0 when buttonId is absent, which normally finds no button.
    long buttonId = extras.getLong("buttonId");
    Button button = appData.findButton(buttonId);
    List<ButtonFilter> filters = (button != null ? button.getFilters() : null);

    int listHeaderColor = 0;
    int listHeaderTextColor = 0;
    StateListDrawable tabBackground = null;
    ColorStateList tabTextColors = null;
    // A missing button throws into the catch just below, skipping the colour setup. The adapter
    // then gets header colours of 0, and the indicator gets null background and text colours.
    try {
      if (button == null) {
        throw new IllegalArgumentException("button " + buttonId + " not found");
      }
      listHeaderColor = button.getHeaderBackground();
      listHeaderTextColor = getResources().getColor(android.R.color.white);
      
      tabBackground = new StateListDrawable();
      // A StateListDrawable uses the first state set that matches, so the empty set must come last
      // as the fallback. The selected tab gets the header colour and every other tab gets white.
      tabBackground.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(listHeaderColor));
      tabBackground.addState(new int[] { }, new ColorDrawable(getResources().getColor(android.R.color.white)));
      
      // Text colours are the reverse of the backgrounds: white on the selected tab and the header
      // colour on the others, so text always contrasts with its tab.
      tabTextColors = new ColorStateList(
        new int[][] {
          new int[] { android.R.attr.state_selected },
          new int[] { }
        },
        new int[] {
          getResources().getColor(android.R.color.white),
          listHeaderColor
        }
      );
    }
    catch (IllegalArgumentException iae) {
      // do nothing
    }

    calendarAdapter = new CalendarFragmentAdapter(
      getSupportFragmentManager(),
      this,
      criteria,
      ordering,
      filters,
      listHeaderColor,
      listHeaderTextColor);

    viewPager = (ViewPager)findViewById(R.id.pager);
    viewPager.setAdapter(calendarAdapter);

    pageIndicator = (TabPageIndicator)findViewById(R.id.titles);
    pageIndicator.setTabBackground(tabBackground);
    pageIndicator.setTextColors(tabTextColors);
    pageIndicator.setViewPager(viewPager);
    pageIndicator.setOnPageChangeListener(
      new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
          // Tells the adapter which tab became current, since the indicator's listener is the one
          // that receives page changes.
          calendarAdapter.onTabSelected(position);
        }
      }
    );

    searchBar = (EditText)findViewById(R.id.search_bar);
    searchBar.addTextChangedListener(
      new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          // do nothing
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          // do nothing
        }

        // Each edit replaces the search criteria with a case-insensitive title match, e.g. typing
        // run matches Fun Run 5k. Empty text matches every title, because any string contains the
        // empty string.
        public void afterTextChanged(final Editable s) {
          Criteria<Event> criteria = new Criteria<Event>() {
            public boolean matches(Event candidate) {
              String title = candidate.getTitle();
              return title.toLowerCase().contains(s.toString().toLowerCase());
            }
          };

          calendarAdapter.showSearchResults(criteria);
        }
      }
    );

    searchBar.setOnEditorActionListener(
      new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          boolean result = false;
          // The search key only hides the keyboard; results were already applied as the text
          // changed.
          if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            closeKeyboard();
            result = true;
          }
          return result;
        }
      }
    );

    searching = false;

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Runs after the adapter is set up, so the gallery can appear on top of the finished calendar.
    showFeaturedEventsDialog();
  }

  private void showFeaturedEventsDialog() {
    // Uses the loadData overload that returns the AppData directly instead of calling back a
    // listener.
    AppData appData = appState.loadData();

    List<Event> events = getFeaturedEvents(appData);
    // A null list means there are no featured events. In that case the dialog field and the shared
    // adapter are cleared and the menu item is hidden.
    if (events != null) {
      FeaturedEventsImageAdapter featuredEventsAdapter = new FeaturedEventsImageAdapter(CalendarActivity.this, events);
      // Publishes the adapter through the FeaturedEventsImageAdapterManager singleton; the else
      // branch resets it to null.
      FeaturedEventsImageAdapterManager.getInstance().setAdapter(featuredEventsAdapter);

      featuredEventsDialog = new FeaturedEventsGalleryDialog();

      featuredEventsAdapter.setResultListener(
        new FeaturedEventsImageAdapter.FeaturedEventsImageAdapterClickListener() {
          public void onFeaturedEventsImageAdapterEventSwipeUp(Event event) {
            featuredEventsDialog.dismiss();
          }

          // A click closes the gallery and opens CalendarDetailsActivity with the event's id and
          // title as extras.
          public void onFeaturedEventsImageAdapterEventClicked(Event event) {
            featuredEventsDialog.dismiss();
            Intent intent = new Intent(CalendarActivity.this, CalendarDetailsActivity.class);
            intent.putExtra("id", event.getId());
            intent.putExtra("title", event.getTitle());
            startActivity(intent);
          }
        }
      );

      if (featuredEventsMenuItem != null) {
        featuredEventsMenuItem.setVisible(true);
      }
      featuredEventsDialog.show(getSupportFragmentManager(), "featured events gallery");
    }
    else {
      featuredEventsDialog = null;
      FeaturedEventsImageAdapterManager.getInstance().setAdapter(null);

      if (featuredEventsMenuItem != null) {
        featuredEventsMenuItem.setVisible(false);
      }
    }
  }

  private List<Event> getFeaturedEvents(AppData appData) {
    List<Event> events = null;

    Bundle extras = CalendarActivity.this.getIntent().getExtras();
    long featuredTagId = extras.getLong(EXTRA_FEATURED_TAG_ID);

    // 0 is what getLong returns when the extra is missing, so it means no featured tag was
    // requested.
    if (featuredTagId != 0) {
      long[] tagIds = new long[] { featuredTagId };
      final List<EventTag> tags = appData.findEventTags(tagIds);

      if (tags.size() >= 1) {
        Criteria<Event> criteria = new Criteria<Event>() {
          public boolean matches(Event event) {
            return event.hasTags(tags);
          }
        };

        events = appData.findEvents(criteria, Event.SORT_START);
        // An empty match becomes null, so callers only need to check for null to know there is
        // nothing to feature.
        if (events.size() < 1) {
          events = null;
        }
      }
    }

    return events;
  }

  @Override
  public void onStart() {
    super.onStart();

    appState.initLanguage();

    // Paired with removeListener in onStop, so onAppDataChanged only arrives while the activity is
    // started.
    appState.addListener(this);

    // Asks DataSynchronizer to run each time the activity starts.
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
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.activity_calendar, menu);

    featuredEventsMenuItem = menu.findItem(R.id.menu_featured_events);
    featuredEventsMenuItem.setVisible(featuredEventsDialog != null);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Defaults to true so every case handled here reports the menu item as consumed; only the
    // default case asks the superclass.
    boolean result = true;
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
      case R.id.menu_search:
        if (searching) {
          stopSearch();
        }
        else {
          startSearch();
        }
        break;
      case R.id.menu_featured_events:
        showFeaturedEventsDialog();
        break;
      default:
        result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  @Override
  public void onBackPressed() {
    // While searching, back leaves search mode instead of closing the calendar.
    if (searching) {
      stopSearch();
    }
    else {
      super.onBackPressed();
    }
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    Log.d(TAG, "Switching orientation on the calendar screen: " + newConfig.orientation);
    // Only a switch to landscape acts here; turning back to portrait does nothing in this method.
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      SlideshowActivity.startActivity(CalendarActivity.this);
    }
  }

  public void onAppDataChanged(AppData appData) {
  	// The adapter is null before the first data load, so change notifications that arrive earlier
  	// are ignored.
  	if (calendarAdapter != null) {
  		calendarAdapter.refreshContent();
  	}
  }
  
  /**
   * Start search mode.
   */
  private void startSearch() {
    // searchBar is only set in onAppDataLoad, so before data loads the search menu item does
    // nothing and searching stays false.
    if (searchBar == null) {
      return;
    }
    searching = true;
    searchBar.setVisibility(View.VISIBLE);
    searchBar.requestFocus();

    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.showSoftInput(searchBar, 0);
    }
  }

  /**
   * Stop search mode.
   */
  private void stopSearch() {
    // Only reached while searching is true, which startSearch sets after searchBar exists and
    // calendarAdapter has been built.
    searching = false;
    searchBar.setVisibility(View.GONE);
    searchBar.setText("");
    searchBar.clearFocus();
    closeKeyboard();

    // Clears the search criteria in the adapter, leaving search results behind.
    calendarAdapter.showSearchResults(null);
  }
  
  private void closeKeyboard() {
    // Hides the keyboard using the search bar's window token, so it needs searchBar to be set;
    // both callers run only after it is.
    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
    }
  }
}
