package com.miretra.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.miretra.mea2.models.Image;
import com.miretra.mea2.models.JsonImage;
import com.miretra.mea2.views.ZoomableImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("NewApi")
public class ImageLoader {

	private final static String TAG = ImageLoader.class.getCanonicalName();

	private boolean asynchronous;

	private final class ViewLoadListener extends LoadListener implements Runnable {

		private final View targetView;
		private final View placeholderView;
		private Bitmap  bitmap;

		private ViewLoadListener(View targetView, View placeholderView) {
			this.targetView      = targetView;
			this.placeholderView = placeholderView;
			this.bitmap          = null;
		}

		@Override
		public void onLoaded(URL url, Bitmap bmp) {
			// A null bitmap on a cached URL means the cached file did not decode, so that file is
			// removed and the URL is fetched again from the network.
			if (bmp == null && cache.contains(url))
			{
				// Fix corrupted cache entry
				cache.remove(url);
				ImageLoader.this.loadInto(url, targetView, placeholderView);
			}
			else {
				bitmap = bmp;
				// The view is updated through post because this callback can run off the UI
				// thread.
				targetView.post(this);
			}
		}

		@Override
		public void run() {
			if (targetView instanceof ImageView) {
				// ZoomableImageView is a plain View, not an ImageView, so it takes the second
				// branch.
				loadInto((ImageView)targetView, bitmap);
			}
			else if (targetView instanceof ZoomableImageView) {
				loadInto((ZoomableImageView)targetView, bitmap);
			}
			targetView.setVisibility(View.VISIBLE);
			if (placeholderView != null) {
				placeholderView.setVisibility(View.GONE);
			}
		}

		private void loadInto(ZoomableImageView targetView, Bitmap bmp) {
			targetView.setBitmap(bmp);
		}

		private void loadInto(ImageView targetView, Bitmap bmp) {
			targetView.setImageDrawable(new BitmapDrawable(context.getResources(), bmp));
		}
	}

	private class LoadTask extends AsyncTask<URL,Void,Map<URL,Bitmap>>
	{
		private LoadListener callback = null;

		public LoadTask(LoadListener callback) {
			this.callback = callback;
		}

		public void executeNow(URL[] urls)
		{
			// Runs both steps on the calling thread, so synchronous mode does network and disk
			// work wherever the caller runs.
			Map<URL,Bitmap> result = doInBackground(urls);
			onPostExecute(result);
		}

		@Override
		protected Map<URL, Bitmap> doInBackground(URL... params) {
			Map<URL,Bitmap> imageLoadMap = null;

			// check to make sure the context in still there as the asynchronous nature
			// means that a request may last longer than the lifecycle of the calling
			// activity/fragment
			//
			if (context != null && params.length > 0)
			{
				imageLoadMap = new HashMap<URL,Bitmap>();
				for (URL url : params) {
					if (cache.contains(url))
					{
						// The cache is checked before the network; a cached file that fails to
						// decode yields a null bitmap instead of a download.
						imageLoadMap.put(url, cache.load(url));
					}
					else
					{
						imageLoadMap.put(url, downloadAndCacheImage(url));
					}
				}
			}
			return imageLoadMap;
		}

		@Override
		protected void onPostExecute(Map<URL, Bitmap> results) {
			if (callback != null)
			{
				callback.onLoaded(results);
			}
		}
	}

	public static class LoadListener
	{
		/**
		 * 
		 * @param url Returns the url that requested the image (or an event if this needs to be used)
		 * @param bmp The bitmap. If something goes wrong loading the image (HttpException, OutOfMemory, etc.),
		 * 			  bmp will be null. If you use this callback, you must do a null check!!!!
		 */
		public void onLoaded(URL url, Bitmap bmp) { }

		public void onLoaded(Map<URL, Bitmap> loads) {
			for (Map.Entry<URL, Bitmap> entry : loads.entrySet())
			{
				// Each entry is passed to the single-URL callback, so subclasses only need to
				// override that one.
				onLoaded(entry.getKey(), entry.getValue());
			}
		}
	}

	private ImageCache cache;

	private Context context;

	public ImageLoader(Context context) {
		this(context, true);
	}

	public ImageLoader(Context context, boolean asynchronous) {
		this.context = context;

		cache = new ImageCache(context);

		this.asynchronous = asynchronous;
	}

  private final static int ASPECT_RATIO_COEFFICIENT = 3;
  private final static int IMAGE_AREA_COEFFICIENT   = 1;

	/**
	 * @param images
	 * @param requestedWidth
	 * @param requestedHeight
	 * @return null if images is empty
	 */
	public static Image findBestFit(List<Image> images, int requestedWidth, int requestedHeight)
	{
		// proportion + closeness to target resolution
		//
		double targetAspectRatio = 1.0 * requestedWidth / requestedHeight;
		double targetArea        = 1.0 * requestedWidth * requestedHeight;
		
		Image bestImage   = null;
		// Double.MIN_VALUE is the smallest positive double, not a negative value, so any image
		// with positive fitness beats it.
		double bestFitness = Double.MIN_VALUE;
		
		for (Image image : images)
		{
			// An image with zero width or height gives an infinite or NaN ratio, and a NaN fitness
			// never replaces the current best.
			double eachAspectRatio = 
					1.0 * image.getWidth() / image.getHeight(); 
			
			double eachArea        = 1.0 * image.getWidth() * image.getHeight();
			
			double eachAspectRatioFitness = 
					Math.min(targetAspectRatio / eachAspectRatio, eachAspectRatio / targetAspectRatio);
			double eachAreaFitness =
					Math.min(targetArea / eachArea, eachArea / targetArea);
			
			// Weighted 3 to 1 toward aspect ratio. Example: a target of 1000x500 against an
			// 800x400 image gives aspect fitness 1, area fitness 0.64, and total (3 + 0.64) / 4 =
			// 0.91.
			double eachFitness =
					(ASPECT_RATIO_COEFFICIENT * eachAspectRatioFitness +
					  IMAGE_AREA_COEFFICIENT * eachAreaFitness) / 
					(ASPECT_RATIO_COEFFICIENT + IMAGE_AREA_COEFFICIENT);
			
			// An exact match ends the search early, so a later image with the same fitness is
			// never considered.
			if (eachFitness == 1.0)
			{
				return image;
			}
			else if (eachFitness > bestFitness)
			{
				bestFitness =
					eachFitness;
				bestImage = 
					image;
			}
		}
		
		return bestImage;
	}
	
	public final static int DEFAULT_MAX_BITMAP_SIZE = 2048;

	/**
	 * Picks the best fitting image for the activity's display size, falling back
	 * to the deprecated display size getters where getSize is unavailable
	 */
	public static Image findBestFit(List<Image> images, Activity activity)
	{
		WindowManager wm = activity.getWindowManager();

		Display display = wm.getDefaultDisplay();

		Point size = new Point();

		int actualWidth;
		int actualHeight;

		try
		{
			display.getSize(size);
			actualWidth = size.x;
			actualHeight = size.y;

		}
		catch (NoSuchMethodError e)
		{
			// Older platforms lack getSize; the deprecated getters give the same dimensions there.
			actualWidth = display.getWidth();
			actualHeight = display.getHeight();
		}

		return findBestFit(images, actualWidth, actualHeight);

	}

	public void load(URL url, LoadListener callback) {
		spawnTask(callback, url);
	}

	private void spawnTask(LoadListener callback, URL... urls) {
		LoadTask loadTask =
				new LoadTask(callback);

		if (asynchronous)
		{
			loadTask.execute(urls);
		}
		else
		{
			loadTask.executeNow(urls);
		}
	}

	public void loadInto(URL url, View imageView)
	{
		loadInto(url, imageView, null);
	}

	public void loadInto(URL url, View targetView, View placeholderView)
	{
		assert (targetView instanceof ZoomableImageView || targetView instanceof ImageView);
		load(url, new ViewLoadListener(targetView, placeholderView));
	}

	/**
	 * Load a bitmap and rescale it to the dimensions specified. Note that this doesn't care about aspect ratios. 
	 * This results in (somewhat efficient) interleaving of HTTP calls/caching and bitmap manipulation and caching
	 * @param iconURL
	 * @param imageView
	 * @param placeholderView
	 */
	public void loadResizedInto(URL iconURL, final int width, final int height, final ImageView imageView, final View placeholderView)
	{
		// The resized URL is tried first, then a local resize of the cached original, then a
		// download of the resized URL.
		URL resizedURL = JsonImage.buildResizedURL(iconURL, width, height);

		if (cache.contains(resizedURL))
		{
			loadInto(resizedURL, imageView, placeholderView);
		}
		// go ahead and produce an in-memory rescaled bitmap from the cache
		//
		else if (cache.contains(iconURL))
		{
			final Bitmap resized = cache.loadResized(iconURL, width, height);
			assert (resized != null);
			// The local resize is saved under the resized URL, so later calls take the first
			// branch.
			cache.save(resizedURL, resized);

			imageView.post(new Runnable() {

				@Override
				public void run() {
					imageView.setImageDrawable(new BitmapDrawable(context.getResources(), resized));
					imageView.setVisibility(View.VISIBLE);
					if (placeholderView != null) 
					{
						placeholderView.setVisibility(View.GONE);
					}
				} 
			});
		}
		// failed to load rescaled, go ahead and load regularly
		else
		{
			loadInto(resizedURL, imageView, placeholderView);
		}
	}

	/**
	 * Load a resized file out the cache. If the resized file is not currently cached, but the original is, it creates/loads a rescaled
	 * version of the bitmap. If neither cached, loads rescaled version of bitmap from server
	 * 
	 * @param iconURL
	 * @param width
	 * @param height
	 * @param loadListener
	 */
	public void loadResized(URL iconURL, int width, int height, LoadListener loadListener) {
		URL resizedURL = JsonImage.buildResizedURL(iconURL, width, height);

		if (cache.contains(resizedURL))
		{
			load(resizedURL, loadListener);
		}
		// go ahead and produce an in-memory rescaled bitmap from the cache
		//
		else if (cache.contains(iconURL))
		{
			Bitmap resized = cache.loadResized(iconURL, width, height);
			assert (resized != null);
			cache.save(resizedURL, resized);

			// The callback receives iconURL here but resizedURL on the other paths, and it runs on
			// the calling thread instead of through a task.
			loadListener.onLoaded(iconURL, resized);
		}
		// failed to load rescaled, go ahead and load regularly
		else
		{
			load(resizedURL, loadListener);
		}
	}

	public void loadResizedInto(URL iconURL, int width, int height,
			ImageView iconImageView) {
		loadResizedInto(iconURL, width, height, iconImageView, null);
	}

	private Bitmap downloadAndCacheImage(URL url)
	{
		Bitmap bmp = null;
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet uriGet = new HttpGet(url.toExternalForm());

		Log.d(ImageLoader.class.getName(), "Downloading image from " + url);

		InputStream inputStream = null;
		try
		{
			// A new client is made for each download and nothing is cached unless the full request
			// succeeds.
			HttpResponse response = httpClient.execute(uriGet);
			HttpEntity entity = response.getEntity();
			inputStream = entity.getContent();
			byte[] b = IOUtils.readFullBytes(inputStream);
			// A body that does not decode (an error page, say) gives null and is not cached.
			bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
			if (bmp != null) cache.save(url, bmp);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Unable to download Image");
		}
		finally
		{
			if (inputStream != null)
			{
				try { inputStream.close(); } catch (IOException e) {}
			}
		}
		return bmp;
	}
}
