/*
 * Shows a grid of video thumbnails for one event or one page, picked by a single id that one of
 * the two factory methods stores in the fragment arguments. onCreateView builds the image loader,
 * cell size, grid and adapter; onActivityCreated then reads the stats and asks AppState to load
 * data, with this fragment as the callback. onAppDataLoad turns the id into a video list and a
 * title, sorts the list by weight, and then either swaps the grid for the empty text or refreshes
 * the adapter. The adapter reads the shared videos field directly, and tapping a cell opens the
 * video details screen.
 */
package com.miretra.mea2.activities.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.VideoDetailsActivity;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.OnlineVideo;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.StatsData;
import com.miretra.util.ImageLoader;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideosFragment 
	extends Fragment 
	implements AppState.OnAppDataLoadedListener {
	private static final String	TAG = ImagesFragment.class.getCanonicalName();
	
	private static final String BUNDLE_KEY_EVENT_ID = TAG + ".eventId";
	private static final String BUNDLE_KEY_PAGE_ID = TAG + ".pageId";
	/**
	 * Stays null until onAppDataLoad finds the event or page; until then the adapter reports zero
	 * items.
	 */
	private List<OnlineVideo> videos = null;
	private ImageLoader loader;
	private View frame;
	private GridView videoThumbnailsGrid;
	private ThumbnailImageAdapter thumbnailAdapter;
	/**
	 * Cell height in pixels, computed once per view creation from the column count and screen
	 * width.
	 */
	private int thumbnailSize;
	/**
	 * Only the event factory leads to this being set, so for page instances it stays -1 and the
	 * click handler records no stats.
	 */
	private long eventId = -1;
	private String activityTitle;
	private StatsData statsData;
	
	/**
	 * Create a new instance of a VideosFragment for an Event
	 * 
	 * @param eventId
	 *            Event id to grab videos for
	 * @return Instance of VideosFragment
	 */
	public static VideosFragment newFragmentInstanceForEvent(long eventId) {
		// Only the event-id key is set, so onAppDataLoad takes its event branch.
		VideosFragment instance = new VideosFragment();

		Bundle fragmentArguemnts = new Bundle();
		fragmentArguemnts.putLong(BUNDLE_KEY_EVENT_ID, eventId);
		
		instance.setArguments(fragmentArguemnts);

		return instance;
	}

	/**
	 * Create a new instance of a VideosFragment for a Page
	 * 
	 * @param pageId
	 *            Page id to grab videos for
	 * @return Instance of VideosFragment
	 */
	public static VideosFragment newFragmentInstanceForPage(long pageId) {
		// Only the page-id key is set, so onAppDataLoad takes its page branch.
		VideosFragment instance = new VideosFragment();

		Bundle fragmentArguemnts = new Bundle();
		fragmentArguemnts.putLong(BUNDLE_KEY_PAGE_ID, pageId);
		
		instance.setArguments(fragmentArguemnts);

		return instance;
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	loader = new ImageLoader(getActivity());
		thumbnailSize = calculateThumbnailSize();
    	frame = inflater.inflate(R.layout.fragment_videos_grid, null);
    	videoThumbnailsGrid = (GridView) frame.findViewById(R.id.video_thumbnails_grid);
    	thumbnailAdapter = new ThumbnailImageAdapter();    	
        videoThumbnailsGrid.setAdapter(thumbnailAdapter);
    	return frame;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		// onAppDataLoad uses frame and videoThumbnailsGrid, so loading starts here, after
		// onCreateView has built them.
		AppState appState = new AppState(getActivity());
		statsData = appState.getStats();
		appState.loadData(this);
	}
	
	private int calculateThumbnailSize() {
		Resources res = getResources();
		int countColumns = res.getInteger(R.integer.images_grid_number_columns);
		int thumbnailPadding = res.getDimensionPixelSize(R.dimen.image_thumbnail_padding);
		// There is one padding gap before each column and one after the last. Example: 3 columns,
		// 8px padding and a 1080px screen give 4 * 8 = 32px of padding, 1048px left, and 1048 / 3
		// = 349px per column, with the remainder dropped by integer division.
		int totalPadding = (countColumns + 1) * thumbnailPadding;
		int screenWidth = res.getDisplayMetrics().widthPixels;
		int totalColumnWidths = screenWidth - totalPadding;
		return totalColumnWidths / countColumns;
	}

	@Override
	public void onAppDataLoad(AppData appData) {
		Bundle arguments = getArguments();
		
		// The event key is checked first; each factory sets only one of the two keys.
		if (arguments != null && arguments.containsKey(BUNDLE_KEY_EVENT_ID)) {
			eventId = arguments.getLong(BUNDLE_KEY_EVENT_ID);
			Event event = appData.findEventById(eventId);
			if (event != null) {
				videos = event.getVideos();
				activityTitle = event.getTitle();
			}
		} else if (arguments != null && arguments.containsKey(BUNDLE_KEY_PAGE_ID)) {			
			long pageId = arguments.getLong(BUNDLE_KEY_PAGE_ID);
			Page page = appData.findPageById(pageId);
			if (page != null) {
				videos = page.getVideos();
				activityTitle = page.getTitle();
			}
		}
		if (videos != null) {
			// The list is sorted in place by ascending weight. Collections.sort is stable, so
			// videos with equal weight keep their loaded order.
			Collections.sort(videos, new Comparator<OnlineVideo>() {
				@Override
				public int compare(OnlineVideo lhs, OnlineVideo rhs) {
					return lhs.getWeight() < rhs.getWeight() ? -1 : (lhs.getWeight() > rhs.getWeight() ? +1 : 0);
				}
			});
		}
		// A missing event or page leaves videos null and shows the empty text, as an empty list does.
		if (videos == null || videos.isEmpty()) {
			TextView videosEmptyText = (TextView) frame.findViewById(R.id.videos_empty_text);
			videoThumbnailsGrid.setVisibility(View.GONE);
			videosEmptyText.setVisibility(View.VISIBLE);
		}		
		else if (thumbnailAdapter != null) {
			thumbnailAdapter.notifyDataSetChanged();
		}
	}

	public class ThumbnailImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return (videos != null) ? videos.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Assumes position is below getCount, so videos is non-null here.
			return videos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, so ids follow the sorted order.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Layout params are set only on newly inflated cells; recycled cells keep the
			// full-width, thumbnailSize-high params they already have.
			if (convertView == null) {
				convertView = FrameLayout.inflate(getActivity(),
						R.layout.grid_image_thumbnail, null);
				AbsListView.LayoutParams layoutSize = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, thumbnailSize);
				convertView.setLayoutParams(layoutSize);
			}
			ProgressBar progressBar = 	(ProgressBar) convertView.findViewById(R.id.empty_thumbnail);
			ImageView thumbnail = (ImageView) convertView.findViewById(R.id.image_thumbnail);
		
			final OnlineVideo video = videos.get(position);
			// Runs on every bind, recycled cells included, so a reused cell shows the thumbnail of
			// its new position.
			loader.loadInto(video.getThumbURL(), thumbnail, progressBar);
			// The listener is replaced on each bind so it captures this position and video, not
			// those of the cell's earlier use.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(statsData != null && eventId>-1){
						statsData.getCounter(Counter.Type.DETAILS_VIDEO, 
								eventId).increment();
					}
					Intent intent = new Intent(getActivity(), VideoDetailsActivity.class);
					// The title is the event or page title plus the video_title string and the
					// one-based position. Example: position 2 under title "Keynote" gives "Keynote
					// - " followed by that string and then "3".
					intent.putExtra(VideoDetailsActivity.TITLE_KEY, 
							activityTitle
							+ " - "
							+ getActivity().getString(R.string.video_title)
							+ (position + 1)
					);
					intent.putExtra(VideoDetailsActivity.URL_KEY, video.getURL().toString());
					startActivity(intent);
				}
			});
			return convertView;
		}
	}
}
