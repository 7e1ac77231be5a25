/*
 * Shows the app's information items as a tappable list ordered by weight, and opens each item in
 * an info-item screen. onCreateView builds the view, creates an AppState and asks it to load data
 * with this fragment as the callback. onAppDataLoad then sorts the items and binds them to the
 * list. Between onStart and onStop the fragment is also registered for data-change notices, which
 * it ignores.
 */
package com.miretra.mea2.activities.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.InfoItemActivity;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.InformationItem;
import com.miretra.mea2.models.InformationLink;
import com.miretra.mea2.models.InformationPage;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InfoItemsFragment extends Fragment implements AppData.AppDataListener,
		AppState.OnAppDataLoadedListener {
	private ListView list;
	private TextView emptyMessage;
	private AppState appState;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentLayout = inflater.inflate(R.layout.fragment_list, null);

		list = (ListView) fragmentLayout.findViewById(R.id.listView1);
		emptyMessage = (TextView) fragmentLayout
				.findViewById(R.id.empty_message);

		appState = new AppState(getActivity());
		// The list is filled only through the onAppDataLoad callback, so list and emptyMessage
		// must be assigned before this call.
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
		// Removal is paired with the add in onStart, so AppState holds this listener only while
		// the fragment is started.
		appState.removeListener(this);
	}
	
	@Override
	public void onAppDataChanged(AppData appData) {}

	@Override
	public void onAppDataLoad(AppData appData) {
		List<InformationItem> informationItems = appData
				.getInformationItems();
		// Sort the info items: items with lower weights rise to the top
		Collections.sort(informationItems, new Comparator<InformationItem>() {
			@Override
			public int compare(InformationItem lhs, InformationItem rhs) {
				// Explicit comparisons order weights 3, 1, 2 as 1, 2, 3. Equal weights return 0,
				// and because Collections.sort is stable they keep their loaded order.
				return (lhs.getWeight() < rhs.getWeight()) ? -1 : 
					   (lhs.getWeight() > rhs.getWeight()) ? 1 : 0;
			}
		});
		
		InformationItemAdapter adapter = new InformationItemAdapter(
				getActivity().getApplicationContext(),
				R.layout.info_list_item, informationItems);
		list.setAdapter(adapter);
		// With zero items the list hides itself and shows the empty message instead.
		list.setEmptyView(emptyMessage);
	}

	private class InformationItemAdapter extends ArrayAdapter<InformationItem> {

		public InformationItemAdapter(Context context, int textViewResourceId,
				List<InformationItem> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = TextView.inflate(getContext(),
						R.layout.info_list_item, null);
			}
			TextView itemText = (TextView) convertView
					.findViewById(R.id.text1);

			itemText.setText(getItem(position).getTitle());

			// The listener is set on every bind, not only when a row is inflated, because a
			// recycled row would otherwise open the item it showed before.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					InformationItem informationItem = getItem(position);
					
					Intent intent = new Intent(getActivity(),
							InfoItemActivity.class);
					intent.putExtra(InfoItemActivity.INFO_ITEM_TITLE_KEY,
							informationItem.getTitle());
					
					// A link passes its URL and counts under MORE_URL, and a page passes its body
					// and counts under INFO_MORE, both keyed by the item id. Any other item type
					// gets only the title and no counter.
					if (informationItem instanceof InformationLink) {
						InformationLink link = (InformationLink) informationItem;
						intent.putExtra(InfoItemActivity.INFO_ITEM_LINK_KEY,
								link.getURL().toString());
						appState.getStats()
								.getCounter(Counter.Type.MORE_URL,
										informationItem.getId()).increment();
					} else if (informationItem instanceof InformationPage) {
						InformationPage page = (InformationPage) informationItem;
						intent.putExtra(InfoItemActivity.INFO_ITEM_PAGE_KEY,
								page.getBody());
						appState.getStats()
								.getCounter(Counter.Type.INFO_MORE,
										informationItem.getId()).increment();
					}
					startActivity(intent);
				}

			});

			return convertView;
		}

	}
}
