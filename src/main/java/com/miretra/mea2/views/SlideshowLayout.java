package com.miretra.mea2.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.models.Media;
import com.miretra.mea2.models.tags.MediaTag;
import com.miretra.util.ImageLoader;

import java.net.URL;
import java.util.List;

/**
 * Slideshow photo view. The photo view interprets fling gestures for showing the next and previous photos.
 */
public class SlideshowLayout extends FrameLayout implements AppState.OnAppDataLoadedListener
{

	//*****************************************************
	// region CONSTANTS
	//*****************************************************
	/** Bundle key telling whether a slideshow is present. */
	public final static String BUNDLE_KEY_HAS_SLIDESHOW = SlideshowLayout.class.getCanonicalName() + ".hasSlideshow";

	/** Number of milliseconds to delay before advancing the slideshow. */
	private final static long SLIDESHOW_UPDATE_DELAY = 5000;
	// endregion

	//*****************************************************
	// region VARIABLES MEMBERS
	//*****************************************************
	/** The tag for all slideshow layout classes to use. */
	private final static String TAG = SlideshowLayout.class.getCanonicalName();

	/** Handler used to schedule slideshow updates. */
	private Handler udpateHandler;

	/** The image loader for loading the slideshow images as needed. */
	private ImageLoader imageLoader;

	/** The image view that shows the slideshow photos. */
	private ImageView imageView;

	/** The view that shows the loading indicator when loading an image. */
	private ProgressBar loadingIndicator;

	/** All the slideshow images. */
	private List<Media> slideshowImages;

	/** Whether an image is currently loading. Will prevent flinging until the images finishes loading. */
	private boolean loadingImage;

	/** Associates the layout with a gesture detector. */
	private GestureDetector detector;

	/** Index of the current slideshow image. */
	private int currentImageIndex;

	/** Runnable that advances the slideshow. */
	private Runnable slideshowUpdater;

	/** The context is used to create the image loader later. */
	private Context context;

	/** Set once the layout leaves its window, after which the slideshow is never rescheduled. */
	private boolean detached;
	// endregion

	//*****************************************************
	// region CONSTRUCTORS
	//*****************************************************
	public SlideshowLayout(final Context context)
	{
		super(context);
		this.context = context;
	}

	public SlideshowLayout(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
	}

	public SlideshowLayout(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}
	//endregion

	//*****************************************************
	// region METHODS
	//*****************************************************
	/**
	 * Calls for the {@link AppState} object and sets up the image loader of the slideshow.
	 * Called after all child views have been added.
	 */
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		Log.d(TAG, "Finished inflating SlideshowLayout");
		// Pull all the relevant views. All must be in all layouts where the background photo slide show has to be implemented.
		imageView = (ImageView)findViewById(R.id.slideshow_image);
		loadingIndicator = (ProgressBar)findViewById(R.id.loading_indicator);

		imageLoader = new ImageLoader(context);
		// Starts true so flings are ignored until the first image has loaded.
		loadingImage = true;
		setLongClickable(true);

		detector = new GestureDetector(context, new SlideshowGestureListener());

		// Loading is asynchronous; the slideshow begins in onAppDataLoad.
		final AppState appState = new AppState(context);
		appState.loadData(this);
	}

	/**
	 * Stops updating the slideshow images.
	 *
	 * {@inheritDoc}
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		Log.d(TAG, "SlideshowLayout detached from window. Stopping the slideshow");
		detached = true;
		stopUpdates();
	}

	/**
	 * Pick up the touch events of the primary view.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		if (detector != null)
		{
			// The detector's result is ignored so the normal touch handling of the layout still
			// runs.
			detector.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Extracts the slideshow images and sets the change interval.
	 */
	@Override
	public void onAppDataLoad(final AppData appData)
	{
		final MediaTag slideshowTag = appData.getMediaTag("slideshow");
		if (slideshowTag != null)
		{
			slideshowImages = appData.findMedias(new Criteria<Media>()
			{
				@Override
				public boolean matches(final Media media)
				{
					// Only media with images and the "slideshow" tag qualify, so every chosen item
					// has an image list for findBestFit.
					return media.getImageList() != null && media.getTags().contains(slideshowTag);
				}
			});
			// With no matching media, handler and runnable stay null and start and stop become
			// no-ops.
			if (slideshowImages != null && !slideshowImages.isEmpty())
			{
				currentImageIndex = 0;
				udpateHandler = new Handler();
				slideshowUpdater = new Runnable()
				{
					@Override
					public void run()
					{
						Log.d(TAG, "Advance to next slideshow picture");
						showNextImage();
					}
				};
				showImage();
			}
		}
	}

	/**
	 * Call this method if you need to start the slideshow automatic progression after if was stopped.
	 */
	public void startUpdates()
	{
		// A single image is never rescheduled, since advancing would only reload the same picture,
		// nor is a layout that has left its window, whose image may still be loading.
		if (!detached && udpateHandler != null && slideshowUpdater != null && slideshowImages != null && slideshowImages.size() > 1)
		{
			udpateHandler.postDelayed(slideshowUpdater, SLIDESHOW_UPDATE_DELAY);
		}
	}

	/**
	 * Call this method to stop the slideshow automatic progression.
	 */
	public void stopUpdates()
	{
		if (udpateHandler != null && slideshowUpdater != null)
		{
			udpateHandler.removeCallbacks(slideshowUpdater);
		}
	}

	/**
	 * Shows the current slideshow image.
	 */
	private void showImage()
	{
		loadingImage = true;
		loadingIndicator.setVisibility(VISIBLE);
		// Cancels any pending advance so a fling and the timer cannot both move the index.
		stopUpdates();

		final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		final Point size = new Point();
		display.getSize(size);
		// Picks the image variant closest to the full display size.
		final Image image = ImageLoader.findBestFit(slideshowImages.get(currentImageIndex).getImageList(), size.x, size.y);

		imageLoader.load(image.getSafeURL(), new ImageLoader.LoadListener()
		{
			@Override
			public void onLoaded(final URL url, final Bitmap bmp)
			{
				// On a failed load the previous image stays, and flinging and auto-advance go on
				// as after a loaded one.
				if (bmp != null)
				{
					imageView.setImageDrawable(new BitmapDrawable(getContext().getResources(), bmp));
				}
				loadingImage = false;
				loadingIndicator.setVisibility(INVISIBLE);
				startUpdates();
			}
		});
	}

	/**
	 * Displays the next slideshow image. Called by the updater when the cycle needs to advance.
	 */
	private void showNextImage()
	{
		currentImageIndex++;
		// Wraps past the last image back to 0; for 3 images the order is 0, 1, 2, 0.
		currentImageIndex %= slideshowImages.size();
		showImage();
	}

	/**
	 * Displays the previous slideshow image.
	 */
	private void showPreviousImage()
	{
		currentImageIndex--;
		if (currentImageIndex < 0)
		{
			// Wraps below the first image to the last one, for 3 images from 0 to 2.
			currentImageIndex = slideshowImages.size() - 1;
		}
		showImage();
	}

	/**
	 * Gesture listener for photo fling (swipe) events.
	 */
	private class SlideshowGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown(final MotionEvent v)
		{
			// Returning true on down is needed for the detector to go on to report the fling.
			return true;
		}

		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float vX, final float vY)
		{
			// Flings are ignored while an image loads, which also keeps fast swipes from queuing
			// several loads.
			if (!loadingImage && slideshowImages.size() > 1)
			{
				// A right-to-left swipe moves forward and left-to-right moves back; equal X
				// positions do nothing.
				if (e1.getRawX() > e2.getRawX())
				{
					Log.d(TAG, "Flinging to next slideshow picture");
					showNextImage();
				} else if (e1.getRawX() < e2.getRawX())
				{
					Log.d(TAG, "Flinging to previous slideshow picture");
					showPreviousImage();
				}
			}
			return true;
		}
	}
	//endregion

}
