/*
 * Builds the tab set for a page's details pager. The details tab with the page body always comes
 * first, followed by events, videos and photos tabs only when the page has matching content. Each
 * tab's buildContent makes its fragment. The events tab loads its events through the adapter's
 * AppState and opens a calendar details screen on tap. When only the details tab exists, the
 * activity's tab indicator is hidden.
 */
package com.miretra.mea2.activities.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.CalendarDetailsActivity;
import com.miretra.mea2.activities.PageDetailsActivity;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.Page;
import com.miretra.util.date.DateFormatter;
import com.miretra.util.date.DateTimeFormatter;
import com.miretra.util.date.Formatter;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class PageDetailsFragmentAdapter extends FragmentPagerAdapter {

	private final List<TabContent> tabs = new ArrayList<TabContent>();
	/**
	 * Created in the constructor and used later by the events tab to load app data when that tab's
	 * fragment is built.
	 */
	private AppState appState;
	private final PageDetailsActivity activity;

	public PageDetailsFragmentAdapter(FragmentManager fm,
			PageDetailsActivity activity, final Page page) {
		super(fm);
		this.appState = new AppState(activity);
		this.activity = activity;

		tabs.add(new TabContent(activity.getText(R.string.tab_details_title)) {

			@Override
			public Fragment buildContent() {

				return WebViewFragment.newFragmentInstance(page.getTitle(),
						page.getBody(), page, null, null);

			}
		});

		// Show the event list tab only if there are related events
		boolean contentInTabs = false;
		long[] relatedEventIds = page.getRelatedEventIds();

		// Tab order follows these checks. For example, a page with no related events, two videos
		// and one photo gets details and videos, so getCount returns 2 and the indicator stays
		// visible.
		if (relatedEventIds.length > 0) {
			tabs.add(new EventTabContent(activity.getText(R.string.tab_events_title),
					relatedEventIds));
			contentInTabs = true;
		}

		if (page.getVideos().size() > 0) {
			tabs.add(new VideoTabContent(activity.getText(R.string.tab_videos_title), page));
			contentInTabs = true;
		}
		
		if (page.getPhotos().size() > 1) {
			// The photos tab is only shown if the page has more than 1 photo
			tabs.add(new PhotoTabContent(activity.getText(R.string.tab_photos_title), page));
			contentInTabs = true;
		}
		
		// The activity's layout must already contain the R.id.titles view when this runs, since
		// the lookup result is used without a null check.
		if (!contentInTabs) {
			// Hide the indicator
			TabPageIndicator indicator  = (TabPageIndicator) activity.findViewById(R.id.titles);
			indicator.setVisibility(View.GONE);
		}
	}

	public Fragment getItem(int position) {
		// The assert checks only when assertions are enabled; otherwise a bad position fails in
		// tabs.get.
		assert(position >= 0 && position < tabs.size());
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
	
	private final class EventTabContent extends TabContent {
		private final long[] relatedEventIds;

		private EventTabContent(CharSequence title, long[] relatedEventIds) {
			super(title);
			this.relatedEventIds = relatedEventIds;
		}

		@Override
		public Fragment buildContent() {
			
			ListFragment eventsFragment = new ListFragment() {
				
				@Override
				public void onListItemClick(ListView l, View v, int position,
						long id) {
					super.onListItemClick(l, v, position, id);
					// The Event is read from this fragment's own adapter, so the position maps
					// into the title-sorted list it was given.
					Event event = (Event)getListAdapter().getItem(position);
					Intent intent = new Intent(activity, CalendarDetailsActivity.class);
					intent.putExtra("id", event.getId());
					intent.putExtra("title", event.getTitle());
					activity.startActivity(intent);
				}
			};

			// Loads app data through the shared AppState when the tab is built and asks for the
			// related ids sorted by Event.SORT_TITLE, then pairs them with date-time and date
			// formatters in an EventListAdapter.
			List<Event> events = appState.loadData().findEventsById(relatedEventIds, Event.SORT_TITLE);
			Formatter dateTimeFormat = new DateTimeFormatter(activity.getResources());
			Formatter dateFormat     = new DateFormatter(activity.getResources());
			EventListAdapter adapter = new EventListAdapter(activity, dateTimeFormat, dateFormat, events);
			eventsFragment.setListAdapter(adapter);
			return eventsFragment;
		}
	}

	private class VideoTabContent extends TabContent {
		private final Page page;

		private VideoTabContent(CharSequence title, Page page) {
			super(title);
			this.page = page;
		}
		
		@Override
		public Fragment buildContent() {
			// Passes only the page id, leaving the videos fragment to find the page itself.
			VideosFragment videosFragment = VideosFragment.newFragmentInstanceForPage(page.getId());
			return videosFragment;
		}
	}
	
	private class PhotoTabContent extends TabContent {
		private final Page page;

		private PhotoTabContent(CharSequence title, Page page) {
			super(title);
			this.page = page;
		}
		
		@Override
		public Fragment buildContent() {
			// The images fragment stores this id in its arguments and, once app data loads, looks
			// the page up to take its photos and title.
			ImagesFragment imagesFragment = ImagesFragment.newFragmentInstanceForPage(page.getId());
			return imagesFragment;
		}
	}

}
