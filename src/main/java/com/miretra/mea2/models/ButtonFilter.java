package com.miretra.mea2.models;

/**
 * Interface for the ButtonFilter class.  Defines the interface to parse a ButtonFilter.
 * This interface is subclassed by the Object that maps to the JSON representation from the API.
 * @see com.miretra.mea2.models.JsonButtonFilter
 */
public interface ButtonFilter {
  public long getId();
  /**
   * Never null; empty when the filter lists no ids.
   */
  public long[] getMatchingIds();
  public int getWeight();
  public String getName();
  public Image getIcon();
}
