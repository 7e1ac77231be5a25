package com.miretra.mea2.models;

import com.miretra.mea2.models.tags.PageTag;

import java.net.URL;
import java.util.Comparator;
import java.util.List;

/**
 * A page within the app.
 * <p/>
 * Represents generic top level content to be displayed within the app.
 */
public interface Page {
  /**
   * A null criteria and a null comparator mean no filtering and no sorting.
   */
  public static final Criteria<Page> ALL = null;
  public static final Comparator<Page> SORT_NONE = null;
  public static final Comparator<Page> SORT_TITLE = new Comparator<Page>() {
    @Override
    public int compare(final Page page1, final Page page2) {
      // Throws NullPointerException if either title is null; ordering is case-sensitive.
      return page1.getTitle().compareTo(page2.getTitle());
    }
  };

  /**
   * The unique id of this page
   */
  long getId();

  /**
   * The weight of this page.
   * <p/>
   * Pages with lower weights appear before pages with higher weights.
   */
  long getWeight();

  /**
   * The title of this page
   */
  String getTitle();

  /**
   * The body of this page
   * <p/>
   * The returned value may contain html. {@link android.text.Html#fromHtml(String)} should be used to convert this into a html.
   */
  String getBody();

  /**
   * The list of tags for this page
   */
  List<PageTag> getTags();

  /**
   * The Place associated with this page
   */
  Place getPlace();

  /**
   * The {@link Sponsor Sponsors} for this page
   */
  List<Sponsor> getSponsors();


  /**
   * True only when the page data marks it as free.
   */
  boolean isFree();

  /**
   * A URL to tickets for the event.
   */
  URL getTicketUrl();

  String getTicketPhoneNumber();

  String getEmailRecipient();

  String getEmailSubject();

  String getEmailBody();

  String getTweetMessage();

  long[] getRelatedEventIds();

  List<Image> getPhotos();

  List<OnlineVideo> getVideos();

  /**
   * Returns true for a null or empty filter list; otherwise true when any filter tag matches.
   */
  boolean hasTags(List<PageTag> filterTags);

    /**
     * Null when the page has no tag id array, unlike getTags which returns an empty list.
     */
    List<Long> getTagIds();
}
