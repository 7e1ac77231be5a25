package com.miretra.mea2.models;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Image record whose URLs can point at server-side resized variants.
 */
public class JsonImage extends AbstractJsonObject implements Image
{
	public JsonImage(JSONObject json, AppData appData)
	{
		super(json, appData);
	}
	
	public URL getURL()
	{
		return getURL("url");
	}

	/**
	 * Caps each side at 2048 and resizes along only one axis, leaving the other as "_". When both
	 * sides are over, the axis exceeding by more wins, e.g. 3000x2500 goes by width to "2048x_".
	 * Missing sizes read as 0 and need no resize.
	 */
	public URL getSafeURL()
	{
		URL url = getURL("url");
		final int maxBitmapWidth = 2048;
		final int maxBitmapHeight = 2048;
		int imageWidth = getWidth();
		int imageHeight = getHeight();

		/* Resize the image to max limit if it is too large */
		if (imageWidth > maxBitmapWidth && imageHeight > maxBitmapHeight)
		{
			/* The image is too large in both axes, determine which is worse */
			if (imageWidth - maxBitmapWidth > imageHeight - maxBitmapHeight)
			{
				/* The width is out of boundaries more than the height, resize just by width */
				url = JsonImage.buildResizedURL(url, maxBitmapWidth, ANY_SIZE);
			}
			else
			{
				/* The height is out of boundaries more than the width, resize just by height */
				url = JsonImage.buildResizedURL(url, ANY_SIZE, maxBitmapHeight);
			}
		}
		else if (imageWidth > maxBitmapWidth)
		{
			/* The image is too large just by width, resize just by width */
			url = JsonImage.buildResizedURL(url, maxBitmapWidth, ANY_SIZE);
		}
		else if (imageHeight > maxBitmapHeight)
		{
			/* The image is too large just by height, resize just by height */
			url = JsonImage.buildResizedURL(url, ANY_SIZE, maxBitmapHeight); 
		}
		
		return url;
	}
	
	public int getHeight()
	{
		return getInt("height");
	}
	
	public int getWidth()
	{
		return getInt("width");
	}

	public URL getResizedURL(int width, int height)
	{
		return JsonImage.buildResizedURL(getURL("url"), width, height);
	}

	/**
	 * Pass -1 for a free axis, which becomes "_". The size suffix goes after the full name,
	 * extension kept, e.g. "a.jpg" with 100,-1 gives "a.jpg-100x_.jpg". A null source gives null;
	 * any other extension throws IllegalStateException.
	 */
	public static URL buildResizedURL(URL srcUrl, int width, int height)
	{
		if(srcUrl != null)
		{
			try
			{
				String widthStr = width == ANY_SIZE ? "_" : "" + width;
				String heightStr = height == ANY_SIZE ? "_" : "" + height;
				
				if (srcUrl.getFile().endsWith(".jpg"))
					return new URL(srcUrl.toExternalForm() + "-" + widthStr + "x" + heightStr + ".jpg");
				if (srcUrl.getFile().endsWith(".jpeg"))
					return new URL(srcUrl.toExternalForm() + "-" + widthStr + "x" + heightStr + ".jpeg");
				if (srcUrl.getFile().endsWith(".png"))
					return new URL(srcUrl.toExternalForm() + "-" + widthStr + "x" + heightStr + ".png");
				if (srcUrl.getFile().endsWith(".gif"))
					return new URL(srcUrl.toExternalForm() + "-" + widthStr + "x" + heightStr + ".gif");
			} catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			
			throw new IllegalStateException("Invalid URL given for image resize: " + srcUrl.toExternalForm());
		}
		return null;
	}
}
