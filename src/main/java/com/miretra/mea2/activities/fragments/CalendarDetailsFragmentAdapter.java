/*
 * Supplies the pages of an event's detail screen. There is always a details tab showing the event
 * in a WebViewFragment, plus a videos tab when the event has videos and a photos tab when it has
 * more than one photo. The constructor loads app data through AppState and looks up the event by
 * id. It must run after the activity's layout is set, because when no extra tab is added it hides
 * the tab indicator found by R.id.titles. Each page is obtained from a TabContent, and the
 * subclasses here supply buildContent.
 */
package com.miretra.mea2.activities.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.CalendarDetailsActivity;
import com.miretra.mea2.models.Event;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class CalendarDetailsFragmentAdapter extends FragmentPagerAdapter {
	private final List<TabContent> tabs = new ArrayList<TabContent>();
	private AppState appState;
	
	public CalendarDetailsFragmentAdapter(FragmentManager fm, CalendarDetailsActivity activity, long eventId) {
		super(fm);
		
		appState = new AppState(activity);
		
		// The event must exist for this id; the details tab captures it and reads its fields when
		// the page is built.
		final Event event = appState.loadData().findEventById(eventId);
		tabs.add(new TabContent(activity.getText(R.string.tab_details_title)) {
			@Override
			public Fragment buildContent() {
				return WebViewFragment.newFragmentInstance(event.getTitle(), event.getDescription(), null, event, null);
			}
		});

		boolean contentInTabs = false;
		// Example: an event with no videos and one photo gets only the details tab, and the
		// indicator is hidden. The same event with two photos gets details and photos tabs.
		if (event.getVideos().size() > 0) {
			tabs.add(new VideoTabContent(activity.getText(R.string.tab_videos_title), event));
			contentInTabs = true;
		}
		if (event.getPhotos().size() > 1) {
			tabs.add(new PhotoTabContent(activity.getText(R.string.tab_photos_title), event));
			contentInTabs = true;
		}
		
		// Make sure that tabs are not shown if there is only one tab to show.
		if (! contentInTabs) {
			((TabPageIndicator) activity.findViewById(R.id.titles)).setVisibility(View.GONE);
		}
	}

	@Override
	public Fragment getItem(int position) {
		// The range check only runs when Java assertions are enabled.
		assert 0 <= position && position < tabs.size();
		return tabs.get(position).getContent();
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		assert 0 <= position && position < tabs.size();
		return tabs.get(position).getTitle();
	}
	
	private class VideoTabContent extends TabContent {
		private final Event event;

		private VideoTabContent(CharSequence title, Event event) {
			super(title);
			
			this.event = event;
		}

		@Override
		public Fragment buildContent() {
			// Only the event id is passed to the videos fragment, not the Event object.
			VideosFragment videosFragment = VideosFragment.newFragmentInstanceForEvent(event.getId());
			return videosFragment;
		}
	}
	
	private class PhotoTabContent extends TabContent {
		private final Event event;
		
		private PhotoTabContent(CharSequence title, Event event) {
			super(title);
			
			this.event = event;
		}
		
		@Override
		public Fragment buildContent() {
			ImagesFragment imagesFragment = ImagesFragment.newFragmentInstanceForEvent(event.getId());
			return imagesFragment;
		}
	}
}
