/*
 * Lists the current user's alerts as titles, oldest first, and opens an AlertDetailsDialog for the
 * tapped alert. onCreateView creates its own AppState and starts a data load with this fragment as
 * the callback; onAppDataLoad then sorts the alerts and binds a new adapter to the list. The
 * fragment is registered as a data listener only between onStart and onStop. refreshContent
 * repeats the same load.
 */
package com.miretra.mea2.activities.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.AppState.OnAppDataLoadedListener;
import com.miretra.mea2.models.Alert;
import com.miretra.mea2.models.AppData;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlertsFragment extends Fragment implements AppData.AppDataListener, OnAppDataLoadedListener {
	private AppState appState;
	private ListView list;
	private TextView emptyMessage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentLayout = inflater.inflate(R.layout.fragment_list, null);
		list = (ListView) fragmentLayout.findViewById(R.id.listView1);
		emptyMessage = (TextView) fragmentLayout.findViewById(R.id.empty_message);
		// appState is created here, so onStart, which registers the listener on it, depends on
		// onCreateView having run first.
		appState = new AppState(this.getActivity());
		appState.loadData(this);
		
		return fragmentLayout;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		appState.addListener(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		appState.removeListener(this);
	}
	
	@Override
	public void onAppDataChanged(AppData appData) {
	}

	@Override
	public void onAppDataLoad(AppData appData) {
        // The returned list is sorted in place and then handed to the adapter.
        List<Alert> alerts = appData.getAlerts(appState.getUser());
        // Oldest alert first.
        Collections.sort(alerts, new Comparator<Alert>() {
            @Override
            public int compare(Alert lhs, Alert rhs) {
                // Example: an alert updated at 10:00 compared with one updated at 09:00 returns 1,
                // so the 09:00 alert is listed first. Equal timestamps return 0, and because
                // Collections.sort is stable, such alerts keep their original order.
                return lhs.getLastUpdated().before(rhs.getLastUpdated()) ? -1 : (lhs.getLastUpdated().after(rhs.getLastUpdated()) ? 1 : 0);
            }
        });
        // A new adapter is built on every load. The empty view then shows the message instead of a
        // blank list when there are no alerts.
        AlertsAdapter adapter = new AlertsAdapter(this.getActivity().getApplicationContext(), R.layout.info_list_item, alerts);
        list.setAdapter(adapter);
        list.setEmptyView(emptyMessage);
	}
	
    public void refreshContent() {
        appState.loadData(this);
    }

    private class AlertsAdapter extends ArrayAdapter<Alert> {
        public AlertsAdapter(Context context, int textViewResourceId, List<Alert> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // If we weren't given a view, inflate one
            if (convertView == null) {
                // A recycled view is reused as it is; a new row is inflated only when none is
                // supplied.
                convertView = TextView.inflate(getContext(), R.layout.info_list_item, null);
            }

            TextView itemText = (TextView) convertView.findViewById(R.id.text1);
            itemText.setText(getItem(position).getTitle());

            // The listener is reset on every bind, so a recycled row opens the alert at its
            // current position and not the one it showed before.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Alert alert = getItem(position);
                    AlertDetailsDialog.showDialog(AlertsFragment.this.getActivity(), alert);
                }
            });

            return convertView;
        }
    }
}
