package com.miretra.mea2.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.BannerDetailsActivity;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Banner;
import com.miretra.mea2.models.Counter;
import com.miretra.util.ImageLoader;

import java.net.URL;
import java.util.List;

/**
 * Banner view that retrieves the banners from the application data and shows them as images.
 * The banners cycle according to each banner's duration, and shows and clicks are counted in the
 * application's stats. The banner height scales with the screen width.
 */
public class BannerView extends ImageView implements AppState.OnAppDataLoadedListener {

	//*****************************************************
	// region CONSTANTS
	//*****************************************************

	/** Unscaled banner dimensions of 640x110; the banner stretches to the actual screen width. */
	private final static float UNSCALED_BANNER_WIDTH = 640;
	/**
	 * Height follows width at 110/640; for a 1080 pixel wide display, 1080 * 110 / 640 = 185.625,
	 * rounded up to 186.
	 */
	private final static float UNSCALED_BANNER_HEIGHT = 110;
	// endregion

	//*****************************************************
	// region VARIABLES MEMBERS
	//*****************************************************
	/** The tag for this class. */
	private final static String TAG = BannerView.class.getCanonicalName();

	/** List of banners to be displayed. */
	private List<Banner> banners;

	/** The current banner index. */
	private int currentIndex = -1;

	/** The currently shown banner. */
	private Banner currentBanner;

	/** Whether the banner is cycling. Started and stopped by {@link #start()} and {@link #stop()}. */
	private boolean active;

	/** Handler used to schedule banner updates. */
	private Handler udpateHandler;

	/** Class that loads the banner images as needed. */
	private ImageLoader imageLoader;

	/** The current app state. */
	private AppState appState;

	/** Designated banner height. */
	private int bannerHeight;

	/** Designated banner width. */
	private int bannerWidth;

	/** A runnable that updates the banners. */
	private Runnable bannerUpdater;
	// endregion

	//*****************************************************
	// region CONSTRUCTORS
	//*****************************************************
	public BannerView(final Context context) {
		super(context);
		// Skipped in layout previews, where the display lookup and data loading cannot run.
		if (!isInEditMode()) {
			setupBanner(context);
		}
	}

	public BannerView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			setupBanner(context);
		}
	}

	public BannerView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			setupBanner(context);
		}
	}
	// endregion

	//*****************************************************
	// region METHODS
	//*****************************************************
	/**
	 * Always the maximum width and some lower height according to the maximum width.
	 *
	 * {@inheritDoc}
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Sizes are fixed from the display only once an image is shown; before that the view
		// measures like a plain ImageView.
		if (getDrawable() != null) {
			setMeasuredDimension(bannerWidth, bannerHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Starts cycling the banner.
	 */
	public void start() {
		// Guards against starting a second cycle while one is already scheduled.
		if (!active) {
			active = true;
			nextBanner();
		}
	}

	/**
	 * Stops cycling the banner.
	 */
	public void stop() {
		active = false;
		// Before onAppDataLoad has created the handler nothing is scheduled yet.
		if (udpateHandler != null) {
			udpateHandler.removeCallbacks(bannerUpdater);
		}
	}

	/**
	 * Sets up the banner view with all sensible defaults.
	 */
	private void setupBanner(final Context context) {
		imageLoader = new ImageLoader(context);

		// Set the background color.
		setBackgroundColor(getResources().getColor(android.R.color.darker_gray));

		// Calculate banner dimensions based on current width.
		final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	    final Display display = wm.getDefaultDisplay();
	    bannerWidth =  display.getWidth();
	    bannerHeight = (int) Math.ceil((float) bannerWidth * UNSCALED_BANNER_HEIGHT / UNSCALED_BANNER_WIDTH);
	    Log.d(TAG, "Calculated banner dimensions: " + bannerWidth + " x " + bannerHeight);

	    active = false;
		// Data loads asynchronously; onAppDataLoad fills the banners and kicks off the first
		// nextBanner call.
		appState = new AppState(context);
		appState.loadData(this);
	}

	/**
	 * Loads and shows the next banner for its specified duration.
	 */
	private void nextBanner() {
		if (active && banners != null && !banners.isEmpty()) {
			// Index starts at -1 so the first call shows banner 0, then wraps back to 0 after the
			// last one.
			currentIndex++;
			currentIndex %= banners.size();
			currentBanner = banners.get(currentIndex);
			// Only the first image of each banner is used.
			imageLoader.load(currentBanner.getImages().get(0).getSafeURL(), new ImageLoader.LoadListener() {
				@Override
				public void onLoaded(final URL url, final Bitmap bmp) {
					if(bmp != null) {
						appState.getStats().getCounter(Counter.Type.BANNER_SHOW, currentBanner.getId()).increment();
						setImageDrawable(new BitmapDrawable(getContext().getResources(), bmp));
					}
					// The next change is scheduled even when the bitmap failed to load, so a
					// broken banner is skipped after its duration instead of stopping the cycle.
					udpateHandler.removeCallbacks(bannerUpdater);
					// Duration is in seconds; a 5 second banner posts after 5000 ms.
					udpateHandler.postDelayed(bannerUpdater, currentBanner.getDuration() * 1000L);
				}
			});
		}
	}

	/**
	 * Resets the banners and calls for the application data.
	 */
	public void reload() {
		// Resetting the index makes the reloaded list start again from its first banner. Before the
		// first load there is no list yet.
		if (banners != null) {
			banners.clear();
		}
		currentIndex = -1;
		appState.loadData(this);
	}

	@Override
	public void onAppDataLoad(final AppData appData) {
		banners = appData.getBanners(true);

		// A new handler is made on every load; the runnable is kept so removeCallbacks in stop
		// still matches it.
		udpateHandler = new Handler();
		if (bannerUpdater == null) {
			bannerUpdater = new Runnable() {
				@Override
				public void run() {
					nextBanner();
				}
			};
		}

		// Add a click listener to the banner in case a URI is available.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Before the first banner is shown there is nothing to open.
				final String uri = (currentBanner != null) ? currentBanner.getAction() : null;
				// Only actions starting with "http" and longer than four characters open the
				// details screen and are counted as views.
				if(uri != null && uri.length() > 4 && uri.substring(0, 4).equals("http")) {
					appState.getStats().getCounter(Counter.Type.BANNER_VIEW, currentBanner.getId()).increment();
					Intent openBannerURLIntent = new Intent(getContext(), BannerDetailsActivity.class);
					openBannerURLIntent.putExtra(BannerDetailsActivity.TITLE_KEY, currentBanner.getTitle());
					openBannerURLIntent.putExtra(BannerDetailsActivity.URL_KEY, uri);
					getContext().startActivity(openBannerURLIntent);
				}
			}
		});

		// Does nothing until start has set active, so loading data alone does not begin cycling.
		nextBanner();
	}
	//endregion
}
