/*
 * Read-only alert contract: id, weight, update time, title, description, link and internal flag.
 */
package com.miretra.mea2.models;

import java.util.Date;

public interface Alert {
  public long getId();
  public long getWeight();

  public Date getLastUpdated();
  public String getTitle();
  public String getDescription();
  public String getUrl();

  public boolean isInternal();
}
