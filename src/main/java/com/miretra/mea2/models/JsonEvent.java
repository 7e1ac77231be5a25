/*
 * Wraps one event's JSON record and resolves its id references (place, sponsors, tags, ticket
 * package) through the shared AppData. Start, end and place are computed once and then cached in
 * fields. The getters for detail texts first call expand, which swaps the summary JSON for a
 * fuller record fetched from AppData. After that swap, later reads of any field see the fuller
 * record. hasTags checks the event against a tag filter using the raw tagIds array.
 */
package com.miretra.mea2.models;

import android.util.Log;

import com.miretra.mea2.models.tags.EventTag;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonEvent extends AbstractJsonObject implements Event
{
	private static final String TAG = JsonEvent.class.getName();
	
	/**
	 * Filled lazily by the getters. A null lookup result is not remembered, so a missing value is
	 * looked up again on every call. Expanding the JSON later does not refresh these caches.
	 */
	Date start = null;
	Date end = null;
	Place place = null;

	/**
	 * Set only after AppData returns a non-null expanded record. While it is false, every expand
	 * call asks AppData again.
	 */
	private boolean expanded = false;
	
	public JsonEvent(JSONObject json, AppData appData)
	{
		super(json, appData);
	}

	public long getId()
	{
		return getLong("id", 0);
	}
	
	public boolean isFullDay()
	{
		// Only the value 1 means full-day. Any other number, or the fallback 0 passed for an
		// absent key, gives false.
		return getLong("fullDay", 0) == 1;
	}

	public Date getStart()
	{
		if (start == null)
			start = getDatetime("start");
		return start;
	}

	public Date getEnd()
	{
		if (end == null)
			end = getDatetime("end");
		return end;
	}
	
	@Override
	public boolean isFree() {
		return getInt("free", 0) == 1;
	}

	public Place getPlace()
	{
		if (place == null)
			place = appData.getPlace(getLong("placeId"));
		return place;
	}

	public List<Image> getPhotos()
	{
		List<Image> photos = new ArrayList<Image>();
		for (JSONObject photo : getObjectIteratorProperty("photos"))
		{
			if (photo != null)
				photos.add(new JsonImage(photo, appData));
		}
		return photos;
	}

	public List<OnlineVideo> getVideos()
	{
		List<OnlineVideo> videos = new ArrayList<OnlineVideo>();
		for (JSONObject video : getObjectIteratorProperty("videos"))
		{
			if (video != null)
				videos.add(new JsonOnlineVideo(video, appData));
		}
		return videos;
	}

	public List<Sponsor> getSponsors()
	{
		List<Sponsor> sponsors = new ArrayList<Sponsor>();
		try
		{
			// A missing or non-array sponsorIds throws JSONException, so the result is an empty
			// list. A bad entry partway through stops the loop but keeps the sponsors already
			// added. Ids that AppData cannot resolve are dropped.
			JSONArray sponsorIdArray = json.getJSONArray("sponsorIds");
			if (sponsorIdArray.length() > 0)
			{
				int n = sponsorIdArray.length();
				for(int i=0; i<n; i++)
				{
					Sponsor sponsor = appData.getSponsor(sponsorIdArray.getInt(i));
					if(sponsor != null)
						sponsors.add(sponsor);
				}
			}
		}
		catch(JSONException e)
		{
			Log.e(TAG, "Error Parsing sponsorIds from banner");
		}
		return sponsors;
	}

	public TicketPackage getTicketPackage()
	{
		return appData.getTicketPackage(getLong("ticketPackageId"));
	}

	public List<EventTag> getTags()
	{
		List<EventTag> tags = new ArrayList<EventTag>();
		try
		{
			// Same pattern as the sponsors: unknown tag ids are skipped, and a missing array
			// yields an empty list.
			JSONArray tagIdArray = json.getJSONArray("tagIds");
			if (tagIdArray.length() > 0)
			{
				int n = tagIdArray.length();
				for(int i=0; i<n; i++)
				{
					EventTag tag = appData.getEventTag(tagIdArray.getInt(i));
					if(tag != null)
						tags.add(tag);
				}
			}
		}
		catch(JSONException e)
		{
			Log.e(TAG, "Error Parsing tagIds from event");
		}
		return tags;
	}
	
	public String getTitle()
	{
		return getString("title");
	}
	
	/**
	 * The swap replaces the json field that every inherited getter reads. Once any expanding
	 * getter has run, fields read without expand, such as title or teaser, also come from the
	 * fuller record. On a JSONException the trace is printed and the summary record stays in
	 * place.
	 */
	private void expand() 
	{
		if (!expanded) {
			try {
				JSONObject expandedJson = appData.expandJson("events", getId());
				if (expandedJson != null) {
					expanded = true;
					json = expandedJson;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public String getDescription() 
	{
		expand();
		return getString("description");
	}

	public URL getTicketUrl() 
	{
		return getURL("ticketUrl");
	}

	public String getTicketPhoneNumber() 
	{
		expand();
		return getString("ticketPhoneNumber");
	}
	
	public String getEmailRecipient() 
	{
		expand();
		return getString("contactEmailRecipient");
	}

	public String getEmailSubject() 
	{
		expand();
		return getString("contactEmailSubject");
	}
	
	public String getEmailBody() 
	{
		expand();
		return getString("contactEmailBody");
	}

	public String getTicketDescription()
	{
		return getString("ticketDescription");
	}
	
	public URL getURL()
	{
		expand();
		return getURL("url");
	}

	public String getTweetMessage() 
	{
		expand();
		return getString("tweetMessage", "");
	}
	
	public String getFacebookShareMessage()
	{
		expand();
		return getString("facebookShareMessage", "");
	}
	
	public URL getFacebookShareURL()
	{
		expand();
		return getURL("facebookShareUrl");
	}
	
	public String getTeaser()
	{
		return getString("teaser");
	}

	public String toString()
	{
		return getTitle();
	}

	@Override
	public boolean hasPhotos() 
	{
		// Builds and wraps the whole photo list just to test whether it is empty.
		return !getPhotos().isEmpty();
	}

	@Override
	public boolean hasTags(List<EventTag> filterTags)
	{
		// Filter tags are combined with AND. With tagIds [3, 7], a filter of tags 3 and 7 matches,
		// while 3 and 9 fails on 9. An empty filter matches every event.
		if (filterTags.isEmpty())
			return true;
		
		try 
		{
			JSONArray tagIdArray = this.json.getJSONArray("tagIds");
			
			// An event with no tags fails any non-empty filter. A missing tagIds array also ends
			// in false, through the catch below.
			if(tagIdArray.length() == 0)
				return false;
			
			for (EventTag tag : filterTags) 
			{
				boolean matched = false;
				
				// Null filter entries are ignored, so a filter holding only nulls matches any
				// event that has at least one tag.
				if(tag == null)
					continue;
				
				for (int i = 0; i < tagIdArray.length(); i++)
				{
					long tagId = tagIdArray.getLong(i);
					if (tagId == tag.getId())
					{
						matched = true;
						break;
					}
				}
				if (!matched)
					return false;
			}
		} 
		catch (JSONException e) 
		{
			Log.e(TAG, "Problem parsing event tagIds", e);
			return false;
		}
		
		return true;
	}
}
