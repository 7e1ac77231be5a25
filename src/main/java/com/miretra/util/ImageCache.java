/*
 * Keeps downloaded images on disk under names derived from their URLs, and can also serve images
 * packaged in the app's "images" assets folder. The asset folder listing is read once into a
 * static list shared by all instances, so it is consulted before the cache directory in contains
 * and openStream. Callers map a URL to a file name, test presence, then load the bitmap whole or
 * decoded at a reduced size; save and remove act only on the cache directory.
 */
package com.miretra.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ImageCache {

  private final static String TAG = ImageCache.class.getCanonicalName();

  private Context context;

  private final static int COMPRESSION_QUALITY = 90;

  // upon instantiation, we load the list of pre-packaged images so that we
  // know whether or not to load an image from assets or from disk
  //
  private static List<String> imageAssetList;

  public ImageCache(Context context)
  {
    this.context = context;
    // Only the first instance lists the assets; later instances reuse the static list, even if it
    // was set to empty after a listing failure.
    if (imageAssetList == null)
    {
      // discover which images we have available to us
      //
      try {
        imageAssetList = Arrays.asList(context.getAssets().list("images"));
      } catch (IOException e) {
        Log.e(TAG, "Unable to load list of image assets");

        // empty list
        //
        imageAssetList = Collections.emptyList();
      }

    }
  }

  public void wipe()
  {
    throw new UnsupportedOperationException();
  }

  public boolean contains(URL url)
  {
    return contains(generateCacheFilename(url));
  }

  public boolean contains(String filename)
  {
    // Assets are checked first, so a packaged image counts as present even when nothing has been
    // written to the cache directory.
    return cachedInAssets(filename) || cachedInCacheDirectory(filename);
  }

  private boolean cachedInCacheDirectory(String filename)
  {
    return new File(context.getCacheDir(), filename).exists();
  }

  private boolean cachedInAssets(String filename)
  {
    return imageAssetList.contains(filename);
  }

  public Bitmap load(URL url)
  {
    return load(generateCacheFilename(url));
  }

  private Bitmap load(String filename)
  {
    Bitmap bitmap = null;
    InputStream inputStream = null;

    try
    {
      // don't just blindly access the network, even if the file is not available,
      // return null so we know
      //
      inputStream = openStream(filename);
      // Any failure, including a missing file from openStream or an out-of-memory error during
      // decoding, is caught below and the method returns null.
      bitmap = BitmapFactory.decodeStream(inputStream);

      assert (bitmap != null);
    }
    catch (Throwable e)
    {
      Log.e(TAG, "Unable to load image fromcache", e);
    }
    finally
    {
      close(inputStream);
    }

    return bitmap;
  }

  public Bitmap loadResized(URL rawURL, int width, int height)
  {
    return loadResized(generateCacheFilename(rawURL), width, height);
  }

  private Bitmap loadResized(String filename, int width, int height)
  {
    Bitmap bitmap = null;
    InputStream inputStream = null;

    try
    {
      inputStream = openStream(filename);

      BitmapFactory.Options boundsOption = new BitmapFactory.Options();
      boundsOption.inJustDecodeBounds = true;

      BitmapFactory.decodeStream(inputStream, null, boundsOption);

      // Passing -1 for one dimension derives it from the source aspect ratio: a 1000x500 source
      // asked for width 200 gets height 200 * 0.5 = 100.
      if (height == -1)
      {
        height = (int) ( width * (1.0 * boundsOption.outHeight / boundsOption.outWidth));
      }
      else if (width == -1)
      {
        width = (int) ( height * (1.0 * boundsOption.outWidth / boundsOption.outHeight));
      }

      int inSampleSize = 1;

      // largest power-of-two sample size that keeps both dimensions at or above the target
      //
      int currentWidth = boundsOption.outWidth;
      int currentHeight = boundsOption.outHeight;
      // For 1000x500 to 200x100: 500>=200 and 250>=100 give 2; 250>=200 and 125>=100 give 4;
      // 125<200 stops, so the decode yields about 250x125 before the exact scale below.
      while (true) {
        if ( (currentWidth / inSampleSize / 2 >= width) &&
            (currentHeight / inSampleSize / 2 >= height))
        {
          inSampleSize *= 2;
        } else
          break;
      }

      BitmapFactory.Options decodeOption = new BitmapFactory.Options();
      decodeOption.inSampleSize = inSampleSize;

      // the bounds pass consumed the stream, so open it again for decoding
      inputStream.close();
      inputStream = openStream(filename);

      Bitmap sampledBitmap = BitmapFactory.decodeStream(inputStream, null, decodeOption);

      if (sampledBitmap == null)
      {
        Log.e(TAG, "Unable to decode stream for image in cache");
      }
      else
      {
        // The sampled bitmap is only near the target size, so it is scaled to exactly width by
        // height, ignoring any aspect difference.
        bitmap = Bitmap.createScaledBitmap(sampledBitmap, width, height, true);
      }
    }
    catch (Exception e)
    {
      Log.e(TAG, "Unable to load image fromcache", e);
    }
    finally
    {
      close(inputStream);
    }

    return bitmap;
  }

  private static void close(InputStream inputStream)
  {
    if (inputStream != null)
    {
      try { inputStream.close(); } catch (IOException e) {}
    }
  }

  /**
   * Throws an IOException if the file is not available
   */
  private InputStream openStream(String filename) throws IOException
  {
    InputStream inputStream = null;
    // An asset with the same name wins over a cached file, so remove cannot make a packaged image
    // disappear.
    if (cachedInAssets(filename))
    {
      inputStream = context.getAssets().open("images/" + filename);
    }
    else
    {
      File cachedFile = new File(getCacheDir(context), filename);

      // A missing cache file makes this constructor throw FileNotFoundException, which is the
      // IOException the callers rely on.
      inputStream = new FileInputStream(cachedFile);
    }
    return inputStream;
  }

  public void save(URL url, Bitmap bmp)
  {
    FileOutputStream fos = null;
    try
    {
      String filename = generateCacheFilename(url);

      Bitmap.CompressFormat format = determineGraphicsFormatFromExtension(filename);

      File cachedFile = new File(getCacheDir(context), filename);

      fos = new FileOutputStream(cachedFile);
      // The quality value matters for JPEG; Android ignores it for lossless PNG output.
      bmp.compress(format, COMPRESSION_QUALITY, fos);
      fos.flush();
    }
    catch (Exception e)
    {
      // Write failures are only logged, so callers cannot tell whether the image reached disk.
      Log.e("ImageLoader", "Could not write image to disk", e);
    }
    finally
    {
      if (fos != null)
      {
        try
        {
          fos.close();
        }
        catch (IOException e)
        {
          // whatever, who cares?
        }
      }
    }
  }

  private Bitmap.CompressFormat determineGraphicsFormatFromExtension(String filename) {
    String lcFilename = filename.toLowerCase(Locale.ENGLISH);

    // default is PNG
    //
    Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
    // Any extension other than jpg or jpeg, including gif or webp, is re-encoded as PNG while
    // keeping its original extension in the name.
    if (lcFilename.endsWith(".jpg") || lcFilename.endsWith(".jpeg"))
    {
      format = Bitmap.CompressFormat.JPEG;
    }
    return format;
  }

  private String getCacheDir(Context context) {
    return context.getCacheDir().getAbsolutePath();
  }

  private String generateCacheFilename(URL url)
  {
    // getFile includes any query string, so the extension is whatever follows the last dot in path
    // plus query.
    String fileName = url.getFile()
        .toLowerCase(Locale.ENGLISH);

    int extensionStart = fileName.lastIndexOf('.');

    assert extensionStart > 0 :
      "URL did not end with an extension";

    String extension = fileName.substring(extensionStart + 1);

    return MD5.encode(url.toExternalForm()) + "." + extension;
  }

  public void remove(URL url) {
    remove(generateCacheFilename(url));
  }

  private void remove(String filename) {
    // Only cache-directory files are deleted; asset entries stay listed and contains still reports
    // them.
    if (cachedInCacheDirectory(filename))
    {
      File cachedFile = new File(getCacheDir(context), filename);

      cachedFile.delete();
    }
  }
}
