package com.miretra.mea2.models;

import com.miretra.mea2.models.tags.EventTag;

import java.net.URL;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public interface Event {
    public long getId();
    public Place getPlace();
    public URL getURL();

    public String getTitle();
    public String getTeaser();
    public String getDescription();
    public String getTicketDescription();
    public Date getStart();
    public Date getEnd();
    public TicketPackage getTicketPackage();
    public URL getTicketUrl();
    public String getTicketPhoneNumber();
    public boolean isFullDay();
    public String getFacebookShareMessage();
    public String getTweetMessage();
    public String getEmailRecipient();
    public String getEmailSubject();
    public String getEmailBody();
    public URL getFacebookShareURL();
    public boolean isFree();

    public List<Image> getPhotos();
    public boolean hasPhotos();

    public List<EventTag> getTags();
    public boolean hasTags(List<EventTag> constraints);

    /**
     * Returns all videos associated with this Event.
     * @return list of videos.
     */
    public List<OnlineVideo> getVideos();

    /**
     * Returns all sponsors associated with this event.  Note that the returned List will
     * contain only non-null Sponsor objects - will be size zero if none.
     * @return list of sponsors.
     */
    public List<Sponsor> getSponsors();


    /**
     * Null stands for no filter or no sort, so consumers must check for null before calling
     * matches or compare.
     */
    static final Criteria<Event> ALL = null; // Represents a filter with no constraints imposed.
    static final Comparator<Event> SORT_NONE = null; // Represents a sort with no imposed sort order

    /**
     * Comparator that sorts events in ascending alphabetical order (A-Z).  In the event of a tie,
     * the comparator uses the Event's start date time to resolve conflicts.
     * @usage <code>Collections.sort( eventList, Event.SORT_TITLE )</code>
     */
    static final Comparator<Event> SORT_TITLE = new Comparator<Event>() {
        @Override
        public int compare(Event lhs, Event rhs) {
            // Throws NullPointerException when a title or start date is null; getTitle normally
            // returns an empty string, but getStart may be null.
            int compare = lhs.getTitle().compareTo(rhs.getTitle());
            if (compare == 0) {
                compare = lhs.getStart().compareTo(rhs.getStart());
            }

            return compare;
        }
    };

    /**
     * Comparator that sorts events in ascending order by date time.  In the event of a tie,
     * the comparator uses the Event's Title to resolve conflicts.
     * @usage <code>Collections.sort( eventList, Event.SORT_START )</code>
     */
    static final Comparator<Event> SORT_START = new Comparator<Event>() {
        @Override
        public int compare(Event lhs, Event rhs) {
            // A null start date throws here, so every sorted event must have a start.
            int compare = lhs.getStart().compareTo(rhs.getStart());
            if (compare == 0) {
                compare = lhs.getTitle().compareTo(rhs.getTitle());
            }

            return compare;
        }
    };

}
