/*
 * Fills a list with the titles of the app data's places, sorted by ascending weight, and connects
 * each row to the host map. The data is requested only when the host is a MapDisplayActivity,
 * which calls onAppDataLoad back with the store. Row positions index the sorted places list, so
 * the adapter's titles and that list must stay in the same order.
 */
package com.miretra.mea2.activities.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.MapDisplayActivity;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Place;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * List of the places that have a position, by weight. Tapping a row highlights the place on the
 * map of the host MapDisplayActivity.
 */
public class PlacesFragment extends Fragment implements AppState.OnAppDataLoadedListener {
    /**
     * The places in the same order as the adapter's rows, so a click position picks the matching
     * place.
     */
    private List<Place> places;

    private ArrayAdapter<String> adapter;

    private MapDisplayActivity mapDisplayActivity;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fragment_places, null);

        // Each row's text goes into the place_title view of places_list_item.
        adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.places_list_item,
                R.id.place_title);

        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Under any other host, the field stays null and clicks do nothing.
                if (mapDisplayActivity != null) {
                    mapDisplayActivity.displayPlace(places.get(position));
                }
            }
        });

        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity parent = getActivity();

        // Only a MapDisplayActivity host triggers a load. Under any other host, the list stays
        // empty.
        if (parent instanceof MapDisplayActivity) {
            mapDisplayActivity = (MapDisplayActivity)parent;

            // Passes this fragment as the listener, so onAppDataLoad fills the list.
            mapDisplayActivity.loadData(this);
        }
    }

    @Override
    public void onAppDataLoad(AppData appData) {
        places = appData.getPlaces(true);

        // Places with lower weight come first
        Collections.sort(places, new Comparator<Place>() {
            @Override
            public int compare(Place lhs, Place rhs) {
                // Orders by ascending weight. Collections.sort is stable, so equal weights keep
                // their store order. For example, weights 5, 1, 5 become 1, 5, 5, and the two 5s
                // stay in their original order.
                return lhs.getWeight() < rhs.getWeight() ? -1 : (lhs.getWeight() == rhs.getWeight() ? 0 : 1);
            }
        });

        // Clearing first keeps a repeated load from adding the titles twice.
        adapter.clear();
        for (Place eachPlace : places) {
            adapter.add(eachPlace.getTitle());
        }

        adapter.notifyDataSetChanged();
    }
}
