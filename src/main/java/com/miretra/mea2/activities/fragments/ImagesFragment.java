package com.miretra.mea2.activities.fragments;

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
import com.miretra.mea2.activities.ImageDetailsActivity;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.models.Page;
import com.miretra.util.ImageLoader;

import java.util.List;

/**
 * A fragment that displays images in a grid.
 * If the "details" view is desired, use {@link com.miretra.mea2.activities.ImageDetailsActivity} instead.
 */
public class ImagesFragment extends Fragment implements AppState.OnAppDataLoadedListener {
	/**
	 * The canonical class name prefixes the argument keys below, so they cannot clash with keys
	 * from other classes.
	 */
	private static final String TAG = ImagesFragment.class.getCanonicalName();
	private static final String BUNDLE_KEY_EVENT_ID = TAG + ".eventId";
	private static final String BUNDLE_KEY_PAGE_ID = TAG + ".pageId";
	
	private GridView imagesGrid;
	private ImageLoader loader;
	private List<Image> images = null;
	private ThumbnailImageAdapter thumbnailAdapter;
	private int thumbnailSize;
	private View frame;
	private String activityTitle;
	
	/**
	 * Creates a fragment instance that shows the images for the event specified by 
	 * {@code eventId}.
	 * @param eventId The id of the event whose images we wish to show.
	 * @return A new fragment instance ready for display.
	 */
	public static ImagesFragment newFragmentInstanceForEvent(long eventId) {
		// The id is stored in the argument bundle so it is still there when the fragment is
		// re-created. Each instance gets only one of the two keys.
		ImagesFragment instance = new ImagesFragment();
		Bundle fragmentArguemnts = new Bundle();
		fragmentArguemnts.putLong(BUNDLE_KEY_EVENT_ID, eventId);
		instance.setArguments(fragmentArguemnts);
		return instance;
	}
	
	/**
	 * Creates a fragment instance that shows the images for the page specified by 
	 * {@code pageId}.
	 * @param pageId The id of the page whose images we wish to show.
	 * @return A new fragment instance ready for display.
	 */
	public static ImagesFragment newFragmentInstanceForPage(long pageId) {
		ImagesFragment instance = new ImagesFragment();
		Bundle fragmentArguemnts = new Bundle();
		fragmentArguemnts.putLong(BUNDLE_KEY_PAGE_ID, pageId);
		instance.setArguments(fragmentArguemnts);
		return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The loader, thumbnail size, grid and adapter are created here. onAppDataLoad uses them,
		// and the data is requested only later, in onActivityCreated.
		loader = new ImageLoader(getActivity());
		thumbnailSize = calculateThumbnailSize();
		frame = inflater.inflate(R.layout.fragment_images_grid, null);
		imagesGrid = (GridView)frame.findViewById(R.id.images_grid);
		thumbnailAdapter = new ThumbnailImageAdapter();
		imagesGrid.setAdapter(thumbnailAdapter);
		return frame;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    AppState appState = new AppState(getActivity());
	    // Data is requested only after the view exists, because onAppDataLoad reads frame and
	    // imagesGrid.
	    appState.loadData(this);
	}
	
	/**
	 * Splits the screen width into equal columns with padding on both outer edges and between
	 * columns. Example: 3 columns, 8px padding and 480px width gives 4*8 = 32px of padding, and
	 * (480-32)/3 = 149px per thumbnail.
	 */
	private int calculateThumbnailSize() {
		int countColumns = getResources().getInteger(R.integer.images_grid_number_columns);

		int thumbnailPadding = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_padding);
		int totalPadding = (countColumns + 1) * thumbnailPadding;

		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int totalColumnWidths = screenWidth - totalPadding;
		
		return totalColumnWidths / countColumns;
	}

	@Override
	public void onAppDataLoad(AppData appData) {
		Bundle arguments = getArguments();
		// The event key is checked first, so it wins if both keys are set. If neither key is set,
		// or the id is not found, images stays null and the empty text is shown.
		if (arguments != null && arguments.containsKey(BUNDLE_KEY_EVENT_ID)) {
			// We have images for an event
			long eventId = arguments.getLong(BUNDLE_KEY_EVENT_ID);
			Event event = appData.findEventById(eventId);
			if (event != null) {
				images = event.getPhotos();
				activityTitle = event.getTitle();
			}
		} else if (arguments != null && arguments.containsKey(BUNDLE_KEY_PAGE_ID)) {
			// We have images for a page
			long pageId = arguments.getLong(BUNDLE_KEY_PAGE_ID);
			Page page = appData.findPageById(pageId);
			if (page != null) {
				images = page.getPhotos();
				activityTitle = page.getTitle();
			}
		}
		
		// Covers a missing id, a missing event or page, and an empty photo list alike.
		if (images == null || images.isEmpty()) {
			// Dislay the empty text and hide the empty grid
			TextView imagesEmptyText = (TextView)frame.findViewById(R.id.images_empty_text);
			imagesGrid.setVisibility(View.GONE);
			imagesEmptyText.setVisibility(View.VISIBLE);
		} else if (thumbnailAdapter != null) {
			// Refresh the thumbnails that are already loaded
			thumbnailAdapter.notifyDataSetChanged();
		}
	}

	public class ThumbnailImageAdapter extends BaseAdapter {
	
		@Override
		public int getCount() {
			// A null list counts as zero, so the grid can hold the adapter before the data
			// arrives.
			return (images != null) ? images.size() : 0;
		}
	
		@Override
		public Object getItem(int position) {
			return images.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable if the list changes.
			return position;
		}
	
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Layout params are set only on newly inflated cells. Recycled cells keep the
			// thumbnailSize height they already have.
			if (convertView == null) {
				convertView = FrameLayout.inflate(getActivity(), R.layout.grid_image_thumbnail, null);
				AbsListView.LayoutParams layoutSize = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.FILL_PARENT, thumbnailSize);
				convertView.setLayoutParams(layoutSize);
			}
			ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.empty_thumbnail);
			ImageView thumbnail = (ImageView)convertView.findViewById(R.id.image_thumbnail);
			
			final Image image = images.get(position);
			
			// Load an honest-to-goodness image
			int resizedHeight;
			int resizedWidth;
			// The shorter side is scaled to thumbnailSize and the longer side is scaled in
			// proportion. Example: an 800x600 image with a 150px size gives height 150 and width
			// 200. Square images take the else branch.
			if (image.getHeight() < image.getWidth()) {
				// If the image is "landscape", resize the image to fill the display
				resizedHeight = thumbnailSize;
				resizedWidth = (int)Math.round((double)thumbnailSize * image.getWidth() / image.getHeight());
			} else {
				// If the image is "portrait", resize the image to fill the display
				resizedWidth = thumbnailSize;
				resizedHeight = (int)Math.round((double)thumbnailSize * image.getHeight() / image.getWidth());
			}
			loader.loadResizedInto(image.getURL(), resizedWidth, resizedHeight, thumbnail, progressBar);
			
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The title uses the 1-based position: the third image gets "<title> -
					// <image_title>3".
					ImageDetailsActivity.startActivity(getActivity(), activityTitle + " - " + getActivity().getString(R.string.image_title) + (position + 1), image.getSafeURL());
				}
			});
			
			return convertView;
		}
	}
}
