package com.miretra.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.miretra.mea.adtran.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IOUtils {

  public static final int MEDIA_TYPE_IMAGE = 1;
  public static final int MEDIA_TYPE_VIDEO = 2;

  private final static String TAG = IOUtils.class.getCanonicalName();

  public static boolean haveNetworkConnection(Context context)
  {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      // Only connections whose type name is WIFI or MOBILE count; any other connected type, such
      // as ethernet, is ignored and returns false.
      NetworkInfo[] netInfo = cm.getAllNetworkInfo();
      for (NetworkInfo ni : netInfo) {
          if (ni.getTypeName().equalsIgnoreCase("WIFI")
                  || ni.getTypeName().equalsIgnoreCase("MOBILE"))
              if (ni.isConnected()) {
                  return true;
              }
      }

      return false;
  }
  
  public static byte[] readFullBytes(InputStream inputStream) throws IOException
  {
    // Reads in 4096-byte chunks until read returns zero or less, so a stream that never ends
    // blocks here. A read error (a dropped connection, say) reaches the caller: part of a body is
    // no body.
    byte[] buffer = new byte[4096];
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    while (true)
    {
      int ret = inputStream.read(buffer);
      if (ret <= 0) break;
      bos.write(buffer, 0, ret);
    }
    return bos.toByteArray();
  }
  

  /** Create a Uri for saving an image or video; null when there is no file to save to */
  public static Uri getOutputMediaFileUri(Context context, int type, boolean isTemp) {
      File mediaFile = getOutputMediaFile(context, type, isTemp);
      return mediaFile == null ? null : Uri.fromFile(mediaFile);
  }

  public static File getOutputMediaFolder(Context context, int type, boolean isTemp) {
    if (isTemp) {
      // Temp media goes under the app's own external files directory in "img"; other media goes to
      // the public pictures folder under the app name.
      return new File(context.getExternalFilesDir(null), "img");
    } else {
      return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name));
    }
  }
  
  /** Create a File for saving an image or video */
  private static File getOutputMediaFile(Context context, int type, boolean isTemp) {
      // To be safe, you should check that the SDCard is mounted
      // using Environment.getExternalStorageState() before doing this.

  	File mediaStorageDir = getOutputMediaFolder(context, type, isTemp);

      // Create the storage directory if it does not exist
      if (! mediaStorageDir.exists()){
          // If the folder cannot be created the caller gets null, as does getOutputMediaFileUri's.
          if (! mediaStorageDir.mkdirs()){
              return null;
          }
          // The .nomedia file is only written when the folder is first created, and a failure to
          // write it is ignored.
          if (isTemp) {
            try {
              File nomedia = new File(mediaStorageDir.getPath(), ".nomedia");
              nomedia.createNewFile();
            } catch (IOException e) {
            }
          }
      }

      // Create a media file name
      String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
      
      File mediaFile = null;
      // Temp files use one fixed name, so each new temp capture overwrites the last; a type other
      // than image or video gives null.
      if (type == MEDIA_TYPE_IMAGE){
        if (isTemp) {
          mediaFile = new File(mediaStorageDir.getPath() + File.separator +
              "IMG_TMP.jpg");
        } else {
          // Names are second-precision timestamps, e.g. MEA_IMG_20240102_030405.jpg, so two saves
          // in the same second share a name.
          mediaFile = new File(mediaStorageDir.getPath() + File.separator +
              "MEA_IMG_"+ timeStamp + ".jpg");
        }
      } else if(type == MEDIA_TYPE_VIDEO) {
        if (isTemp) {
          mediaFile = new File(mediaStorageDir.getPath() + File.separator +
              "VID_TMP.mp4");
        } else {
          mediaFile = new File(mediaStorageDir.getPath() + File.separator +
              "MEA_VID_" + timeStamp + ".mp4");
        }
      }
      return mediaFile;
  }
 }
