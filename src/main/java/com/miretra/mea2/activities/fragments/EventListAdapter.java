package com.miretra.mea2.activities.fragments;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.Place;
import com.miretra.util.date.Formatter;

import java.util.List;

/**
 * Provides an event list adapter that knows it can distinguish whether an event is
 * favourited or not.
 */
class EventListAdapter extends ArrayAdapter<Event> {
    private LayoutInflater inflater;
    private Formatter startFormat;
    private Formatter startAllDayFormat;
    private AppState appState;

    /**
     * Provides an event list adapter.
     *
     * @param activity       The context used for layout inflation.
     * @param startFormat    The formatter used to fill the starting date.
     * @param startAllFormat The formatter used to fill an all day event date. If null, all day events
     *                       will not specify when the event will occur.
     * @param events         The list of events to display.
     */
    public EventListAdapter(Activity activity, Formatter startFormat, Formatter startAllFormat,
                            List<Event> events) {
        super(activity, R.layout.calendar_list_item, events);
        this.appState = new AppState(activity);
        this.startFormat = startFormat;
        this.startAllDayFormat = startAllFormat;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Event event = getItem(position);
        // Marks a freshly inflated row so the star listener below is attached once, not on every
        // reuse of a recycled view.
        boolean viewCreated = view == null;
        if (view == null) {
            view = inflater.inflate(R.layout.calendar_list_item, null);
            viewCreated = true;
        }

        // Store the event as a tag
        view.setTag(event);

        // Reassign the values
        fillTitle(view, event);
        // Every field is reassigned here because recycled views still hold the previous event's
        // text, visibility and colours.
        fillPlaceTitle(view, event);
        fillStart(view, event);
        fillTeaser(view, event);

        // Assign the value for the favourite star
        ImageView starView = (ImageView) view.findViewById(R.id.event_favourite_star);
        // Favourite state is read fresh for each bind, so star, background and text colour always
        // agree with the user's current favourites.
        boolean favourite = appState.getUser().isFavouriteEvent(event);
        updateFavouriteStar(starView, favourite);
        updateBackground(view, favourite);
        updateTextColor(view, favourite);

        // The listener is shared across every event a recycled row shows, so it must not capture
        // this call's event.
        if (viewCreated) {
            starView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    assert v instanceof ImageView;

                    // Find the parent
                    View parent = (View) v.getParent();
                    // The event is read from the row's tag at click time instead of the captured
                    // variable, because the row may since show another event. This relies on the
                    // star being a direct child of the row view.
                    Event event = (Event) parent.getTag();

                    // Add or remove the favourite if it was clicked
                    boolean favourited = appState.getUser().toggleFavouriteEvent(event, getContext(),
                            appState.getStats());

                    // Update the star and background
                    updateFavouriteStar((ImageView) v, favourited);
                    // Background and text colour update in place so the row reflects the toggle
                    // without rebuilding the list.
                    updateBackground(parent, favourited);
                    updateTextColor(parent, favourited);
                }
            });
        }
        starView.setClickable(true);

        return view;
    }

    /**
     * Updates the favourite star to the proper color.
     *
     * @param starView   The star view.
     * @param favourited Whether the star is marked as favourite.
     */
    protected void updateFavouriteStar(ImageView starView, boolean favourited) {
        if (favourited) {
            starView.setImageResource(R.drawable.button_star_yellow);
        } else {
            starView.setImageResource(R.drawable.button_star_white);
        }
    }

    /**
     * Updates the background selection if the event has been selected
     *
     * @param view       The event view.
     * @param favourited True if the event has been favourited, false otherwise.
     */
    private void updateBackground(View view, boolean favourited) {
        if (favourited) {
            view.setBackgroundResource(R.drawable.event_background_selected);
        } else {
            view.setBackgroundResource(R.drawable.event_background);
        }
    }

    /**
     * Updates the text color if the event has been selected
     *
     * @param view       The event view.
     * @param favourited True if the event has been favourited, false otherwise.
     */
    private void updateTextColor(View view, boolean favourited) {
        // All four text views must exist in the row layout; a missing one makes setTextColor
        // throw.
        TextView placeView = (TextView) view.findViewById(R.id.event_place_title);
        TextView eventTitle = (TextView) view.findViewById(R.id.event_title);
        TextView teaserView = (TextView) view.findViewById(R.id.event_teaser);
        TextView eventStart = (TextView) view.findViewById(R.id.event_start);

        if (favourited) {
            placeView.setTextColor(getContext().getResources()
                    .getColor(R.color.mea_list_item_favorite));
            eventTitle.setTextColor(getContext().getResources()
                    .getColor(R.color.mea_list_item_favorite));
            teaserView.setTextColor(getContext().getResources()
                    .getColor(R.color.mea_list_item_favorite));
            eventStart.setTextColor(getContext().getResources()
                    .getColor(R.color.mea_list_item_favorite));
        } else {
            placeView.setTextColor(getContext().getResources()
                    .getColor(R.color.mea_list_item_normal));
            eventTitle.setTextColor(getContext().getResources()
                    .getColor(R.color.mea_list_item_normal));
            teaserView.setTextColor(getContext().getResources()
                    .getColor(R.color.mea_list_item_normal));
            eventStart.setTextColor(getContext().getResources()
                    .getColor(R.color.mea_list_item_normal));
        }
    }

    /**
     * Fills in the place title of the event, hiding it if the event has no place.
     *
     * @param view  The view that will be used to display the place title.
     * @param event The event being displayed.
     */
    private void fillPlaceTitle(View view, Event event) {
        Place place = event.getPlace();
        TextView placeView = (TextView) view.findViewById(R.id.event_place_title);
        // The place line is hidden with GONE rather than left empty so it takes no space in the
        // row.
        if (place == null) {
            placeView.setVisibility(View.GONE);
        } else {
            placeView.setVisibility(View.VISIBLE);
            placeView.setText(event.getPlace().getTitle());
        }
    }

    /**
     * Fills in the title of the event.
     *
     * @param view  The view that will be used to display the title.
     * @param event The event being displayed.
     */
    private void fillTitle(View view, Event event) {
        TextView titleView = (TextView) view.findViewById(R.id.event_title);
        titleView.setText(event.getTitle());
    }

    /**
     * Fills in the teaser for the event if one is available.
     *
     * @param view  The list item view.
     * @param event The event that will be used to fill the teaser.
     */
    private void fillTeaser(View view, Event event) {
        TextView teaserView = (TextView) view.findViewById(R.id.event_teaser);
        // Null and "" both hide the teaser; whitespace-only text still shows.
        if (isEmpty(event.getTeaser())) {
            teaserView.setVisibility(View.GONE);
        } else {
            teaserView.setVisibility(View.VISIBLE);
            String encodedTeaser = event.getTeaser();
            // The teaser is decoded twice: the first pass turns escaped entities such as
            // "&lt;b&gt;" into markup "<b>", and the second renders that markup as styled text.
            String firstPassDecodedTeaser = Html.fromHtml(encodedTeaser).toString();
            Spanned teaserString = Html.fromHtml(firstPassDecodedTeaser);
            teaserView.setText(teaserString);
        }
    }

    /**
     * Checks to see if the specified text is empty or null.
     *
     * @param text The text to check.
     * @return True if the text is empty or null, false otherwise.
     */
    private boolean isEmpty(String text) {
        return text == null || "".equals(text);
    }

    /**
     * Fills in the values of the event time.
     *
     * @param view  The view that will be used to display the start time.
     * @param event The event being displayed.
     */
    private void fillStart(View view, Event event) {
        String startDate;

        // All-day events with an all-day formatter show the date plus the all-day label; without
        // that formatter they show only the label. Timed events always use startFormat, so it must
        // not be null.
        if (event.isFullDay() && startAllDayFormat != null) {
            startDate = startAllDayFormat.format(event.getStart()) + " "
                    + getContext().getString(R.string.event_full_day);
        } else if (event.isFullDay()) {
            startDate = getContext().getString(R.string.event_full_day);
        } else {
            startDate = startFormat.format(event.getStart());
        }

        TextView startView = (TextView) view.findViewById(R.id.event_start);
        startView.setText(startDate);
    }
}
