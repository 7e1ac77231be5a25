package com.miretra.mea2.activities.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.miretra.mea2.activities.CalendarDetailsActivity;
import com.miretra.mea2.models.Event;

/**
 * One calendar tab's list of events, with section headers; a click on an event opens its details.
 */
public class EventsFragment extends ListPositionFragment {
	public interface EventsFragmentListener extends OnStartListener {
		void onStart();
	}

	public void setEventsFragmentListener(EventsFragmentListener eventsFragmentListener) {
		setOnStartListener(eventsFragmentListener);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Section header rows hold their name, not an event.
		Object item = getListAdapter().getItem(position);
		if (item instanceof Event) {
			Event event = (Event) item;
			Intent intent = new Intent(getActivity(), CalendarDetailsActivity.class);
			intent.putExtra("id", event.getId());
			intent.putExtra("title", event.getTitle());
			startActivity(intent);
		}
	}
}
