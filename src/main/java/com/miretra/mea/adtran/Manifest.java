package com.miretra.mea.adtran;

/** Wrapper for resource names. */
public final class Manifest {

  /** Permissions for this application. */
  public static final class permission {
    /**
     * The permission name for using Google Maps Android API v2.
     * The fully qualifed name is "au.com.peacockdigital.go2events.permission.MAPS_RECEIVE"
     */
    public static final String MAPS_RECEIVE =
        "au.com.peacockdigital.go2events.permission.MAPS_RECEIVE";

  }

}
