/*
 * A single entry point for asking whether any network connection exists.
 */
package com.miretra.util.network;

import android.content.Context;

import com.miretra.util.IOUtils;

public class NetworkUtils {

  public static boolean isNetworkAvailable(Context context) {
    return IOUtils.haveNetworkConnection(context);
  }
}
