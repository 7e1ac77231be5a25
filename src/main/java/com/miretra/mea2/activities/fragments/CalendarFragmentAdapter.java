/*
 * Supplies the pages of a calendar screen: an All tab, a Favourite tab and one tab per configured
 * ButtonFilter. Each page is an EventsFragment listing the events that match the tab's criteria
 * together with any active search. Lists are split into sections by start date for Chronological
 * ordering and by the first letter of the title otherwise. A tab's list is rebuilt when its
 * fragment starts, when the tab is selected, on refreshContent and on showSearchResults. Each
 * rebuild queries AppState again and replaces the list adapter. saveTabsState writes the fragments
 * of built tabs into a Bundle.
 */
package com.miretra.mea2.activities.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.fragments.EventsFragment.EventsFragmentListener;
import com.miretra.mea2.adapters.SectionListAdapter;
import com.miretra.mea2.models.ButtonFilter;
import com.miretra.mea2.models.CompositeCriteria;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.configurations.CalendarButtonConfig.Ordering;
import com.miretra.util.date.DateFormatter;
import com.miretra.util.date.DateTimeFormatter;
import com.miretra.util.date.Formatter;
import com.miretra.util.date.TimeFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

@SuppressLint("DefaultLocale")
public class CalendarFragmentAdapter extends FragmentPagerAdapter {
	public static final String TAG = CalendarFragmentAdapter.class.getCanonicalName();
	/**
	 * Saved fragments are stored under this prefix plus a running index, for example prefix + "0"
	 * and prefix + "1", and the count key records how many were written.
	 */
	public static final String BUNDLE_KEY_COUNT_TABS_SAVED = TAG + ".countTabsSaved";
	public static final String BUNDLE_KEY_TAB_SAVED_PREFIX = TAG + ".tab";
	
	private final List<TabContent> tabs = new ArrayList<TabContent>();
	private FragmentManager fragmentManager;
	private AppState appState;
	
	private final Activity activity;
	private Criteria<Event> eventTagCriteria;
	private Criteria<Event> searchCriteria;
	
	private final Ordering ordering;
	private List<ButtonFilter> filters;
	private int listHeaderColor;
	private int listHeaderTextColor;
	
	private Comparator<Event> comparator;
	
	private final Formatter dateFormat;
	private final Formatter timeFormat;
	private final Formatter datetimeFormat;
	
	public CalendarFragmentAdapter(FragmentManager fragmentManager, Activity activity, 
			Criteria<Event> eventTagCriteria, Ordering ordering, List<ButtonFilter> filters, 
			int listHeaderColor, int listHeaderTextColor) {
		super(fragmentManager);
		
		this.fragmentManager = fragmentManager;
		
		appState = new AppState(activity);
		
		this.activity = activity;
		this.eventTagCriteria = eventTagCriteria;
		this.searchCriteria = null;

		this.ordering = ordering;
		this.filters = filters;
		this.listHeaderColor = listHeaderColor;
		this.listHeaderTextColor = listHeaderTextColor;
		
		// Default ordering for a list is by title.
		comparator = Event.SORT_TITLE;
		// Any ordering other than Chronological keeps the title order.
		if (ordering == Ordering.Chronological)
			// Chronological ordering list rely on start time.
			comparator = Event.SORT_START;

		this.dateFormat = new DateFormatter(this.activity.getResources());
		this.timeFormat = new TimeFormatter(this.activity.getResources());
		this.datetimeFormat = new DateTimeFormatter(this.activity.getResources());
		
		// initTabs runs last because the tab criteria and contents read the fields set above.
		initTabs();
	}

	private void initTabs() {
		// Clearing first means calling initTabs again rebuilds the tab list rather than appending
		// to it.
		tabs.clear();
		
		// Add an "All" tab.
		CompositeCriteria<Event> tabCriteriaAll = new CompositeCriteria<>();
		// The All tab applies only the base tag criteria passed to the constructor.
		tabCriteriaAll.addCriteria(eventTagCriteria);
		tabs.add(new EventsTabContent(activity.getText(R.string.tab_all_title), tabCriteriaAll));
		
		// Add a "Favourite" tab.
		CompositeCriteria<Event> tabCriteriaFavourite = new CompositeCriteria<>();
		tabCriteriaFavourite.addCriteria(eventTagCriteria);
		Criteria<Event> favouriteCriteria = new Criteria<Event>() {
			@Override
			public boolean matches(Event candidate) {
				// This check runs each time events are queried, so a change to the user's
				// favourites shows up on the next refresh.
				return appState.getUser().isFavouriteEvent(candidate);
			}
		};
		tabCriteriaFavourite.addCriteria(favouriteCriteria);
		tabs.add(new EventsTabContent(activity.getText(R.string.tab_favourite_title), tabCriteriaFavourite));
		
		// Add tabs for all filters (if any were configured).
		if (filters != null) {
			// Sort filters according to their weight (lower is first).
			Collections.sort(filters, new Comparator<ButtonFilter>() {
				@Override
				public int compare(ButtonFilter lhs, ButtonFilter rhs) {
					// Lower weight comes first: weights 3 and 1 give 3 - 1 = 2, so the weight-1
					// filter's tab comes first. The caller's list is reordered in place.
					return lhs.getWeight() - rhs.getWeight();
				}
			});
			
			// Add a tab for every filter.
			for (final ButtonFilter eachFilter : filters) {
				Criteria<Event> filterCriteria = new Criteria<Event>() {
					@Override
					public boolean matches(Event candidate) {
						// An event belongs to the filter's tab when its id appears among the
						// filter's matching ids; the ids are checked one by one.
						for (long eachFilterId: eachFilter.getMatchingIds())
							if (eachFilterId == candidate.getId())
								return true;

						return false;
					}
				};
				
				CompositeCriteria<Event> tabCriteriaFiltered = new CompositeCriteria<>();
				tabCriteriaFiltered.addCriteria(eventTagCriteria);
				tabCriteriaFiltered.addCriteria(filterCriteria);
				
				// Filter tabs are titled with the filter's name and follow the All and Favourite
				// tabs.
				tabs.add(new EventsTabContent(eachFilter.getName(), tabCriteriaFiltered));
			}
		}
	}

	@Override
	public Fragment getItem(int position) {
		assert 0 <= position && position < tabs.size();
		return tabs.get(position).getContent();
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return tabs.get(position).getTitle();
	}
	
	/**
	 * Only tabs with content are saved, numbered in order, so a key's index is not the tab
	 * position. Example: if only tabs 0 and 2 have content, they are saved under indexes 0 and 1
	 * with a count of 2.
	 */
	public void saveTabsState(Bundle bundle) {
		int countTabsSaved = 0;
		for (TabContent eachTab: tabs) {
			if (eachTab.hasContent()) {
				fragmentManager.putFragment(bundle, BUNDLE_KEY_TAB_SAVED_PREFIX + countTabsSaved++, eachTab.getContent());
			}
		}
		
		bundle.putInt(BUNDLE_KEY_COUNT_TABS_SAVED, countTabsSaved);
	}
	
	public void onTabSelected(int position) {
		// Tabs without content are skipped here; a tab's fragment refreshes itself in onStart once
		// it exists.
		if (tabs.get(position).hasContent()) {
			tabs.get(position).refreshContent();
		}
	}
	
	public void refreshContent() {
		for (TabContent eachTab: tabs) {
			if (eachTab.hasContent()) {
				eachTab.refreshContent();
			}
		}
	}
	
	/**
	 * The search applies to every tab; passing null ends the search and lets the lists scroll
	 * again.
	 */
	public void showSearchResults(final Criteria<Event> searchCriteria) {
		this.searchCriteria = searchCriteria;
		refreshContent();
	}
	
	
	private final class EventsTabContent extends TabContent {
		private Criteria<Event> tabCriteria;
		/**
		 * Starts at 0. A chronological adapter may replace it with the row of the section to open
		 * on, and it is set to -1 once that first scroll has been applied.
		 */
		private int initialScrollTo;

		private EventsTabContent(CharSequence title, Criteria<Event> tabCriteria) {
			super(title);
			this.tabCriteria = tabCriteria;
			this.initialScrollTo = 0;
		}
		
		@Override
		public Fragment buildContent() {
			// Create the fragment that will be displayed on the tab.
			EventsFragment eventsFragment = new EventsFragment();
			// Refreshing in onStart keeps a fragment up to date each time it is shown again.
			eventsFragment.setEventsFragmentListener(new EventsFragmentListener() {
				@Override
				public void onStart() {
					// When fragment is displayed (or re-displayed), make sure the dataset is up-to-date.
					refreshContent();
				}
			});
			
			return eventsFragment;
		}

		@Override
		public void refreshContent() {
			EventsFragment eventsFragment = (EventsFragment) getContent();
			
			// If a search is currently happening, do not scroll the list.
			int currentScrollTo = 0;
			// Without a search, the current list position is read so that a refresh keeps the
			// user's place; during a search it stays 0.
			if (searchCriteria == null)
				currentScrollTo = eventsFragment.getListPosition(currentScrollTo);
			
			// Filter events according to this tab and the search criteria (if any).
			CompositeCriteria<Event> searchTabCriteria = new CompositeCriteria<>();
			searchTabCriteria.addCriteria(tabCriteria);
			
			if (searchCriteria != null)
				searchTabCriteria.addCriteria(searchCriteria);
			
			SectionListAdapter<Event> sectionsAdapter = createAdapter(searchTabCriteria);
			
			eventsFragment.setListAdapter(sectionsAdapter);
			
			// The list is only scrolled when it is loaded, has rows and no search is active.
			// Example: a saved position of 40 in a list that now has 30 rows scrolls to row 29.
			if (eventsFragment.isListLoaded() && ! sectionsAdapter.isEmpty() && searchCriteria == null) {
				// The computed initial row is used once, and -1 marks it as used so later
				// refreshes keep the current position instead.
				if (initialScrollTo > -1) {
					eventsFragment.setListPosition(initialScrollTo);
					initialScrollTo = -1;
				} else if (currentScrollTo >= sectionsAdapter.getCount())
					// If list position is higher than the list count, go back to the floor.
					eventsFragment.setListPosition(sectionsAdapter.getCount()-1);
				else
					eventsFragment.setListPosition(currentScrollTo);
			}
		}

		private SectionListAdapter<Event> createAdapter(Criteria<Event> searchTabCriteria) {
			// Query events for this tab, and apply search criteria (if any).
			Log.i(TAG, "Events Loading");
			// The events come back sorted by the comparator, so in Chronological mode the first
			// event starts earliest and the last starts latest, which the scroll logic below
			// relies on.
			List<Event> events = appState.loadData().findEvents(searchTabCriteria, comparator);
			Log.i(TAG, "Events Loaded");
			
			SectionListAdapter<Event> adapter;
			// Chronological rows get the time formatter because the section header already shows
			// the date; other orderings pass the date-time and date formatters.
			if (ordering == Ordering.Chronological) {
				adapter = new SectionListAdapter<Event>((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE), 
						new EventListAdapter(activity, timeFormat, null, events), 
						listHeaderColor, listHeaderTextColor) {
					@Override
					protected String computeSectionName(Event e) {
						// The section name is the formatted start date, so events on the same day
						// share one header.
						return dateFormat.format(e.getStart());
					}
				};
				
				// The target section is only computed while the first scroll is still pending;
				// sectionPositions maps each header's list row to its section name.
				if (initialScrollTo > -1) {
					Map<Integer, String> sectionPositions = adapter.getSectionPositions();
					
					// today holds the current moment, taken from a Calendar for the configured
					// locale.
					Date today = Calendar.getInstance(activity.getResources().getConfiguration().locale).getTime();
					String initialSectionName = null;
					
					// Example: with events on Monday, Wednesday and Friday and today being
					// Tuesday, today is not before the first event or after the last, and there is
					// no Tuesday section. The loop below therefore picks Wednesday.
					if (! events.isEmpty()) {
						// If there are events included in this tab, see which one to display.
						if (today.before(events.get(0).getStart())) {
							// If today is before every events, scroll to the first event's date.
							initialSectionName = dateFormat.format(events.get(0).getStart());
						} else if (today.after(events.get(events.size()-1).getStart())) {
							// If today is after every events, scroll to the last event's date.
							initialSectionName = dateFormat.format(events.get(events.size()-1).getStart());
						} else if (sectionPositions.values().contains(dateFormat.format(today))) {
							// If there are events for today, scroll to these events.
							initialSectionName = dateFormat.format(today);
						} else {
							// Scroll to first coming event from today, events date.
							Date scrollToDate = events.get(events.size()-1).getStart();
							// Starting from the last event's start, each later start that comes
							// after now but before the current choice replaces it, which leaves
							// the earliest upcoming start.
							for (Event eachEvent: events)
					    		if (eachEvent.getStart().after(today) && eachEvent.getStart().before(scrollToDate))
					    			scrollToDate = eachEvent.getStart();
					    	
							initialSectionName = dateFormat.format(scrollToDate);
						}
			    	}
					
					// initialScrollTo becomes the row of the first header whose name matches; if
					// no header matches, it keeps its previous value.
					for (Entry<Integer, String> eachSection: sectionPositions.entrySet()) {
						if (initialSectionName.equals(eachSection.getValue())) {
							initialScrollTo = eachSection.getKey();
							break;
						}
					}
				}
			} else {
				adapter = new SectionListAdapter<Event>((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE),
						new EventListAdapter(activity, datetimeFormat, dateFormat, events),
						listHeaderColor, listHeaderTextColor) {
					@Override
					protected String computeSectionName(Event e) {
						// Alphabetical sections use the upper-cased first character of the title;
						// an empty title gets no section header.
						return e.getTitle().isEmpty() ? null : e.getTitle().substring(0, 1).toUpperCase(Locale.getDefault());
					}
				};
			}
			return adapter;
		}
	}
}
