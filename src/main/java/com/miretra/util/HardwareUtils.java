package com.miretra.util;

import android.os.Build;

import java.util.Arrays;
import java.util.List;

public class HardwareUtils {

  /** Model names of the Samsung Galaxy S III across carriers. */
  private static final List<String> SAMSUNG_S3_MODELS = Arrays.asList("GT-I9300", "GT-I9305",
      "SGH-I747", "SGH-T999", "SCH-I535", "SPH-L710", "SCH-R530", "SGH-I747M", "SGH-T999V");

  public static boolean isDeviceSamsungS3() {
    return "samsung".equalsIgnoreCase(Build.MANUFACTURER) && SAMSUNG_S3_MODELS.contains(Build.MODEL);
  }
}
