package com.miretra.mea2.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.Image;
import com.miretra.util.ImageLoader;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * This is an implementation of the {@link PagerAdapter} class which displays a list of
 * {@link Event}s. It allows swiping between photos. A gallery interface.
 * 
 */
public class FeaturedEventsImageAdapter extends PagerAdapter {

	private final List<Event> events;
	private final Context context;
	private final ImageLoader imageLoader;
	private final LayoutInflater inflater;
	private Hashtable<Integer, View> viewCache;
	
	private FeaturedEventsImageAdapterClickListener resultListener;

	public interface FeaturedEventsImageAdapterClickListener {
		public void onFeaturedEventsImageAdapterEventClicked(Event event);
		public void onFeaturedEventsImageAdapterEventSwipeUp(Event event);
	}

	/**
	 * Constructs an adapter which will display a gallery view of the events passed in
	 * @param context the context for this adapter
	 * @param events the events to display
	 */
	public FeaturedEventsImageAdapter(final Context context, final List<Event> events) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		// Keeps only non-null events whose first photo has a URL, so instantiateItem can always
		// load photo 0; null input or no such events leaves the list null.
		this.events = filterEvents(events);
		this.context = context;
		this.imageLoader = new ImageLoader(context);
		this.viewCache = new Hashtable<Integer, View>();
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	private List<Event> filterEvents(List<Event> events) {
		List<Event> res;
		if(events == null) {
			res = null;
		} else {
			res = new ArrayList<Event>();
			for(Event event : events) {
				if(event != null) {
					List<Image> photoList = event.getPhotos();
					if(photoList != null && photoList.size() >= 1 && photoList.get(0).getURL() != null) {
						res.add(event);
					}
				}
			}
			// An empty result is stored as null, not an empty list; getCount maps null to zero.
			if(res.size() < 1)
				res = null;
		}
		return res;
	}

	/**
	 * Gets the number of gallery item views in this adapter
	 * @see android.support.v4.view.PagerAdapter#getCount()
	 */
	@Override
	public int getCount() {
		// A null list counts as zero pages, so the pager never calls instantiateItem on it.
		return events == null ? 0 : events.size();
	}

	/**
	 * Checks to see if a given view is the same as a given object
	 * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
	 */
	@Override
	public boolean isViewFromObject(final View view, final Object object) {
		// Each page's key object is its own root view, as instantiateItem returns the view itself.
		return view == (View)object;
	}
	
	/** 
	 * Adds an item to position in this adapter.
	 * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.ViewGroup, int)
	 */
	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		final Event event = events.get(position);
		
		// Views are cached by position and never evicted, so every page visited stays in memory
		// for the adapter's lifetime.
		View view = viewCache.get(position);
		
		if(view == null) {
			// Inflated with a null parent because the view is attached to the pager below with
			// addView.
			view = inflater.inflate(R.layout.featured_events_gallery_view_item, null);
			
			final ImageView imageView = (ImageView) view.findViewById(R.id.featured_events_gallery_view_item_image);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if(resultListener != null) {
						resultListener.onFeaturedEventsImageAdapterEventClicked(event);
					}
				}
			});
			// An upward fling reports the swipe-up callback; the other swipe directions return
			// false and leave the touch unconsumed.
			imageView.setOnTouchListener(new OnSwipeTouchListener() {
				@Override
				public boolean onSwipeTop() {
				    boolean res = false;
					if (resultListener != null) {
					    resultListener.onFeaturedEventsImageAdapterEventSwipeUp(event);
					    res = true;
					}
					return res;
				}
			});
			
			// A failed image load is swallowed so the page still shows its title and position
			// text.
			try {
				imageLoader.loadInto(event.getPhotos().get(0).getURL(), imageView);
			} catch (final Exception e) {
				// do nothing
			}
			
			final TextView textView = (TextView) view.findViewById(R.id.featured_events_gallery_view_item_text);
			textView.setText(event.getTitle());
			
			final TextView statusTextView = (TextView) view.findViewById(R.id.featured_events_gallery_view_item_status_text);
			
			
			// Position is zero-based, so the first of five pages reads "1 of 5".
			statusTextView.setText(Integer.toString(position + 1) + " of " + Integer.toString(getCount()));
			
			// Cached only after full setup, so a view reused from the cache skips all binding and
			// listeners.
			viewCache.put(position, view);
		}
		
		((ViewPager)container).addView(view, 0);
		return view;
	}
	
	/**
	 * Removes an item from the adapter.
	 * 
	 * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup, int, java.lang.Object)
	 */
	@Override
	public void destroyItem(final ViewGroup container, final int position, final Object object) {
		((ViewPager) container).removeView((View) object);
	}
	
	/**
	 * Gets the callback listener
	 * @return the callback listener
	 */
	public FeaturedEventsImageAdapterClickListener getResultListener() {
		return resultListener;
	}

	/**
	 * Sets the callback listener
 	 * @param resultListener the callback listener
	 */
	public void setResultListener(FeaturedEventsImageAdapterClickListener resultListener) {
		this.resultListener = resultListener;
	}


	/**
	 * Touch listener and handler for swipe gestures. You may need to override methods: onSwipeLeft() and onSwipeRight
	 * 
	 */
	public class OnSwipeTouchListener implements View.OnTouchListener {
		/**
		 * Each listener owns its own detector, so gesture state is never shared between pages.
		 */
		private final GestureDetector gestureDetector = new GestureDetector(new GestureListener());

		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}
		
		private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
			private static final int SWIPE_THRESHOLD = 100;
			private static final int SWIPE_VELOCITY_THRESHOLD = 100;

			/**
			 * Called when a fling is detected on the primary contact
			 * @see android.view.GestureDetector.SimpleOnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
			 */
			@Override
			public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
				boolean result = false;
				try {
					final float diffY = e2.getY() - e1.getY();
					final float diffX = e2.getX() - e1.getX();
					// The larger axis of movement decides the direction, so a diagonal fling
					// counts as horizontal or vertical, never both.
					if (Math.abs(diffX) > Math.abs(diffY)) {
						// Both distance and speed must exceed 100 before a fling counts as a
						// swipe.
						if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
							if (diffX > 0) {
								result = onSwipeRight();
							} else {
								result = onSwipeLeft();
							}
						}
					} else {
						if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
							if (diffY > 0) {
								result = onSwipeBottom();
							} else {
								result = onSwipeTop();
							}
						}
					}
				} catch (final Exception exception) {
					exception.printStackTrace();
				}
				return result;
			}

		}

		/**
		 * Default handlers consume nothing; subclasses override the directions they need.
		 */
		public boolean onSwipeRight() {
			return false;
		}

		public boolean onSwipeLeft() {
			return false;
		}

		public boolean onSwipeTop() {
			return false;
		}

		public boolean onSwipeBottom() {
			return false;
		}
	}
}
