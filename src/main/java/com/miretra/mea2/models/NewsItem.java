package com.miretra.mea2.models;

import java.net.URL;
import java.util.Comparator;
import java.util.Date;

/**
 * A item of news.
 * <p/>
 * News items are typically a summary of a more detailed article which is retrieved from the web.
 */
public interface NewsItem {
  /**
   * Newest first; items with equal dates are ordered by title. Throws if a date or title is null.
   */
  public static final Comparator<NewsItem> SORT_PUBLISH_DATE = new Comparator<NewsItem>() {
    @Override
    public int compare(final NewsItem lhs, final NewsItem rhs) {
      int cmp = rhs.getPublicationDate().compareTo(lhs.getPublicationDate());
      if (cmp == 0) {
        cmp = lhs.getTitle().compareTo(rhs.getTitle());
      }
      return cmp;
    }
  };

  /**
   * The unique id for this item of news.
   */
  long getId();

  /**
   * The title of this item of news.
   */
  String getTitle();

  /**
   * The summary of this item of news.
   */
  String getDescription();

  /**
   * The date this item of news was published.
   */
  Date getPublicationDate();

  /**
   * The original URL of the web source of this item of news.
   */
  URL getSourceUrl();
}
