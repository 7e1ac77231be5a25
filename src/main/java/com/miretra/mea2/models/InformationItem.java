package com.miretra.mea2.models;

/**
 * Common fields of an information item, such as a text page or a link.
 */
public interface InformationItem {
  long getId();
  /**
   * Raw status code.
   */
  long getStatus();
  long getWeight();
  String getTitle();
}
