/*
 * Presents a page's JSON as a Page, reading fields through the inherited getters and resolving
 * tag, place and sponsor ids through appData. The getters for body, ticket phone, contact email
 * fields and tweet message first call expand(). That method swaps the summary JSON for the full
 * record fetched from appData, and every later getter then reads that record. The place is looked
 * up once and cached. getTags and hasTags both build on getTagIds.
 */
package com.miretra.mea2.models;

import android.util.Log;

import com.miretra.mea2.models.tags.PageTag;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonPage extends AbstractJsonObject implements Page {
  public static final String TAG_IDS = "tagIds";
  private static final String TAG = JsonPage.class.getName();

  /**
   * Cached placeId lookup; a null result is looked up again on the next call.
   */
  Place place = null;
  /**
   * Set only once appData returns a non-null record, so an empty or failed fetch is retried on
   * later calls.
   */
  private boolean expanded = false;

  public JsonPage(final JSONObject json, final AppData appData) {
    super(json, appData);
  }

  @Override
  public long getId() {
    return getLong("id");
  }

  @Override
  public long getWeight() {
    return getLong("weight");
  }

  @Override
  public String getTitle() {
    return getString("title");
  }

  @Override
  public String getBody() {
    expand();
    return getString("body");
  }

  @Override
  public List<PageTag> getTags() {
      List<PageTag> tags = new ArrayList<PageTag>();
      List<Long> tagIdArray = getTagIds();
      // A page without a tagIds array gives an empty list, not null.
      if (tagIdArray == null) {
          return tags;
      }
      for (Long tagId : tagIdArray) {
          if (tagId != null) {
              // Ids that appData cannot resolve are dropped without notice.
              PageTag tag = appData.getPageTag(tagId);
              if (tag != null) {
                  tags.add(tag);
              }
          }
    }
    return tags;
  }

  @Override
  public Place getPlace() {
    if (place == null) {
      place = appData.getPlace(this.getLong("placeId"));
    }
    return place;
  }

  @Override
  public List<Sponsor> getSponsors() {
    List<Sponsor> sponsors = new ArrayList<Sponsor>();
    try {
      // A missing sponsorIds array throws here and is logged, giving an empty list. An element
      // failing getInt also ends the loop, keeping the sponsors found before it.
      JSONArray sponsorIdArray = json.getJSONArray("sponsorIds");
      if (sponsorIdArray.length() > 0) {
          int n = sponsorIdArray.length();
          for (int i = 0; i < n; i++) {
            Sponsor sponsor = appData.getSponsor(sponsorIdArray.getInt(i));
            if (sponsor != null) {
              sponsors.add(sponsor);
            }
          }
      }
    } catch (JSONException e) {
      Log.e(TAG, "Error Parsing sponsorIds from page");
    }
    return sponsors;
  }

  @Override
  public boolean isFree() {
    // Only the value 1 counts as free; a missing field defaults to 0, so false.
    return getInt("free", 0) == 1;
  }

  @Override
  public URL getTicketUrl() {
    return getURL("ticketUrl");
  }

  @Override
  public String getTicketPhoneNumber() {
    expand();
    return getString("ticketPhoneNumber");
  }

  @Override
  public String getEmailRecipient() {
    expand();
    return getString("contactEmailRecipient");
  }

  @Override
  public String getEmailSubject() {
    expand();
    return getString("contactEmailSubject");
  }

  @Override
  public String getEmailBody() {
    expand();
    return getString("contactEmailBody");
  }

  @Override
  public String getTweetMessage() {
    expand();
    // Unlike the other expanded fields, a missing tweetMessage falls back to an empty string.
    return getString("tweetMessage", "");
  }

  @Override
  public long[] getRelatedEventIds() {
    return getLongArray("eventIds");
  }

  @Override
  public List<Image> getPhotos() {
    List<Image> photos = new ArrayList<Image>();
    final Iterable<JSONObject> iterator = this.getObjectIteratorProperty("photos");
    for (final JSONObject photo : iterator) {
      // Non-object elements come back from the iterator as null and are skipped.
      if (photo != null) {
        photos.add(new JsonImage(photo, appData));
      }
    }
    return photos;
  }

  @Override
  public List<OnlineVideo> getVideos() {
    final List<OnlineVideo> videos = new ArrayList<OnlineVideo>();
    final Iterable<JSONObject> iterator = this.getObjectIteratorProperty("videos");
    for (final JSONObject video : iterator) {
      if (video != null) {
        videos.add(new JsonOnlineVideo(video, appData));
      }
    }
    return videos;
  }

  @Override
  public String toString() {
    return this.getTitle();
  }

  @Override
  public boolean hasTags(final List<PageTag> filterTags) {
      boolean result = true;

      // A null or empty filter means no filtering, so the page matches.
      if (filterTags != null && !filterTags.isEmpty()) {
          List<Long> tagIdArray = getTagIds();
          // With a filter but no tag ids, the page cannot match.
          if (tagIdArray == null || tagIdArray.size() == 0) {
              result = false;
          } else {
              // true as soon as any filter tag matches one of this page's tag ids
              result = false;
              filterLoop:
              for (PageTag tag : filterTags) {
                  if (tag != null) {
                      for (Long tagId : tagIdArray) {
                          // The Long is unboxed and compared by value, after the null check that
                          // keeps unboxing from failing. For example, filter ids 3 and 7 against
                          // tagIds [5, 7] return true on 7.
                          if (tagId != null && tagId == tag.getId()) {
                              result = true;
                              break filterLoop;
                          }
                      }
                  }
              }
          }
      }
    return result;
  }

    @Override
    public List<Long> getTagIds() {
        List<Long> res;
        // Gives null rather than an empty list when there is no tagIds array; both callers above
        // check for this.
        JSONArray tagIdArray = getJSONArrayValueOrNull(JsonPage.TAG_IDS);
        if (tagIdArray == null) {
            res = null;
        } else {
            res = new ArrayList<Long>();
            for (int i = 0; i < tagIdArray.length(); i++) {
                try {
                    // Elements not readable as a long are logged and skipped, so the list can be
                    // shorter than the array.
                    res.add(tagIdArray.getLong(i));
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to get tag id of type Long", e);
                }
            }
        }
        return res;
    }

  private void expand() {
    if (!expanded) {
      try {
        // Attempt to expand json object
        final JSONObject expandedJson = appData.expandJson("pages", getId());
        if (expandedJson != null) {
          expanded = true;
          json = expandedJson;
        }
      } catch (final JSONException e) {
        e.printStackTrace();
      }
    }
  }
}
