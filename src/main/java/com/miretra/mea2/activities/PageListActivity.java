/*
 * Lists pages in a tabbed pager, filtered by the tags and button given in the launching intent,
 * with a title search on top. onCreate removes tab fragments saved by an earlier instance, fixes
 * the orientation and, in portrait, starts the banners and requests data. onAppDataLoad then
 * builds the adapter, tab colours and search bar from the intent extras. The searching flag is
 * shared by the menu item, back handling, startSearch and stopSearch. Data-change callbacks,
 * registered in onStart, refresh the adapter's content.
 */
package com.miretra.mea2.activities;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.miretra.mea2.activities.fragments.PageListFragmentAdapter;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Button;
import com.miretra.mea2.models.ButtonFilter;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.configurations.PageListButtonConfig;
import com.miretra.mea2.models.tags.PageTag;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.views.BannerView;
import com.miretra.mea2.views.SlideshowLayout;
import com.viewpagerindicator.TabPageIndicator;

import java.util.List;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class PageListActivity extends ActionBarFragmentActivity implements AppData.AppDataListener, AppState.OnAppDataLoadedListener {

	private static final String TAG = PageListActivity.class.getCanonicalName();

	private AppState appState;
	private TabPageIndicator pageIndicator;
	private ViewPager pager;
	private PageListFragmentAdapter adapter;
	/**
	 * Assigned in onAppDataLoad and null before then, which startSearch checks for.
	 */
	private EditText searchBar;
	/**
	 * True while the search bar is shown; back and the search menu item use it to leave search
	 * mode first.
	 */
	private boolean searching;
	private BannerView banners = null;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		appState = new AppState(this);
		
		// On recreation, fragments the adapter saved under numbered keys are removed in one
		// transaction, so the adapter built after data loads starts without the old tabs. A count
		// of 3 reads keys prefix+0 to prefix+2, and a key with no fragment is skipped.
		if (savedInstance != null) {
			int countTabsSaved = savedInstance.getInt(PageListFragmentAdapter.BUNDLE_KEY_COUNT_TABS_SAVED, 0);
			Log.d(TAG, "Removing " + countTabsSaved + " fragments");
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			for (int i=0; i<countTabsSaved; ++i) {
				Fragment fragment = getSupportFragmentManager().getFragment(savedInstance, PageListFragmentAdapter.BUNDLE_KEY_TAB_SAVED_PREFIX + i);
				if (fragment != null) {
					transaction.remove(fragment);
				}
			}
			transaction.commit();
		}
		
		boolean hasSlideshow = getIntent().getBooleanExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW, false);
		if (hasSlideshow) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.activity_pagelist);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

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

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The adapter exists only after data has loaded; before that nothing is saved, so the next
		// onCreate reads a count of 0.
		if(adapter != null) {
			adapter.saveTabsState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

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
		Log.d(TAG, "Switching orientation on the page list screen: " + newConfig.orientation);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			SlideshowActivity.startActivity(this);
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_pagelist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_search:
            	// The same menu item opens and closes the search.
            	if (searching) {
            		stopSearch();
            	} else {
            		startSearch();
            	}
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
    	// Back first leaves search mode and only closes the screen when not searching.
    	if (searching) {
    		stopSearch();
    	} else {
    		super.onBackPressed();
    	}
    }

	@Override
	public void onAppDataChanged(AppData appData) {
		// Data changes before the first load are ignored because the adapter does not exist yet.
		if (adapter != null) {
			adapter.refreshContent();
		}
	}

    /**
     * Switches to search mode.
     * When in search mode, the search bar is visible and the software keyboard pops up.
     */
    private void startSearch() {
    	// The search bar exists once data has loaded; before that there is nothing to search.
    	if (searchBar == null) {
    		return;
    	}
    	searching = true;
    	searchBar.setVisibility(View.VISIBLE);
    	searchBar.requestFocus();
    	// Show software keyboard
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	if(imm != null) {
    		imm.showSoftInput(searchBar, 0);
    	}
    }

    /**
     * Deactivates search mode.
     */
    private void stopSearch() {
    	// Clearing the text fires the text watcher, which installs an empty-string search that
    	// matches every title. The following showSearchResults(null) must come after it so the
    	// search criteria are actually dropped.
    	searching = false;
    	searchBar.setVisibility(View.GONE);
    	searchBar.setText("");
    	searchBar.clearFocus();
    	closeKeyboard();
    	adapter.showSearchResults(null);
    }
    
    /**
     * Closes the software keyboard.
     */
    private void closeKeyboard() {
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	if(imm != null) {
    		// The search bar's window token identifies the window whose keyboard is hidden.
    		imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
    	}
    }

	@Override
	public void onAppDataLoad(AppData appData) {
		// Retrieve the criteria from the intent extras
		Bundle extras = getIntent().getExtras();
		// The title extra is optional; without it the activity keeps its default title.
		if (extras.containsKey("title")) {
			// Update the activity title
			setTitle(extras.getString("title"));
		}
		
		// Retrieve the page tags we'll filter by
		long[] filterTagIds = (long[])extras.getSerializable("tagIds");
		// The tag ids arrive as a serialized long array. If no tags are found, every page is
		// accepted; otherwise the page's hasTags decides each match.
		final List<PageTag> filterTags = appData.findPageTags(filterTagIds);
		Criteria<Page> criteria;
		if (filterTags.size() > 0) {
			criteria = new Criteria<Page>() {
				public boolean matches(Page candidate) {
		    		return candidate.hasTags(filterTags);
				}		
			};
		} else {
			criteria = Page.ALL;
		}

		// Retrieve list ordering (may be null)
		PageListButtonConfig.Ordering ordering = (PageListButtonConfig.Ordering)extras.getSerializable("ordering");
		
		// Retrieve the button (if applicable) we are having the listing filtered by. Its filters
		// are passed on to the tabs
		long buttonId = extras.getLong("buttonId");
		// getLong gives 0 when the extra is missing, and findButton decides what that finds.
		// Without a button, no filters reach the tabs.
		Button button = appData.findButton(buttonId);
		List<ButtonFilter> filters = null;
		if (button != null) {
			filters = button.getFilters();
		}

		// Zero colours and null tab styling are the defaults passed on when there is no button.
		int listHeaderColor = 0;
		int listHeaderTextColor = 0;
		StateListDrawable tabBackground = null;
		ColorStateList tabTextColors = null;
		if (button != null) {
			// The selected tab gets the header colour with white text, and the other tabs are
			// white with header-coloured text. If reading the header colour throws, it is the
			// first step, so all four values keep their defaults.
			try {
				int headerBackgroundColor = button.getHeaderBackground();
				listHeaderColor = headerBackgroundColor;
				listHeaderTextColor = getResources().getColor(android.R.color.white);
				tabBackground = new StateListDrawable();
				tabBackground.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(headerBackgroundColor)); // selected
				tabBackground.addState(new int[]{}, new ColorDrawable(getResources().getColor(android.R.color.white))); // not selected
				tabTextColors = new ColorStateList(
				        new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
				        new int[]{getResources().getColor(android.R.color.white), headerBackgroundColor});
			} catch (IllegalArgumentException ex) {
				// Keep the default colours
			}
		}

		adapter = new PageListFragmentAdapter(getSupportFragmentManager(), this, criteria, ordering, filters, listHeaderColor, listHeaderTextColor);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		pageIndicator = (TabPageIndicator) findViewById(R.id.titles);
		pageIndicator.setTabBackground(tabBackground);
		pageIndicator.setTextColors(tabTextColors);
		pageIndicator.setViewPager(pager);
		// Each tab change is forwarded to the adapter with the selected index.
		pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageSelected(int index) {
				adapter.onTabSelected(index);
			}
		});
		
		// Initialize the search bar
		searchBar = (EditText)findViewById(R.id.search_bar);
		searchBar.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			public void afterTextChanged(final Editable s) {
				// Each edit builds a case-insensitive title substring match; for example "jaz"
				// matches "Jazz Night", and empty text matches every page.
				Criteria<Page> searchCriteria = new Criteria<Page>() {
					public boolean matches(Page candidate) {
			    		return candidate.getTitle().toLowerCase().contains(s.toString().toLowerCase());
					}		
				};
				adapter.showSearchResults(searchCriteria);
			}
		});
		searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // The keyboard's search action only hides the keyboard, because results already
		        // update as the text changes.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		            closeKeyboard();		            
		            return true;
		        }
		        return false;
		    }
		});
		// Each data load leaves search mode off.
		searching = false;
	}

}
