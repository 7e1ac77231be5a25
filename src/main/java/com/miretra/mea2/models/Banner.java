package com.miretra.mea2.models;

import java.util.List;

/**
 * Interface for the Banner class.  Defines the interface to parse a Banner. This interface is
 * subclassed by the Object that maps to the JSON representation from the API.
 * @see com.miretra.mea2.models.JsonBanner
 */
public interface Banner {
  /**
   * Banner identity; getWeight and getDuration come from numeric JSON fields that fall back to 0.
   */
  public long getId();
  public long getWeight();
  public long getDuration();
  public String getTitle();
  public String getTarget();
  public String getAction();
  public List<Sponsor> getSponsors();
  public List<Image> getImages();
  public boolean isInternal();
}
