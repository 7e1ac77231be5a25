/*
 * Lists route titles and, on a tap, hands routes to the hosting map activity for display. Once the
 * activity exists, a MapDisplayActivity host is asked to load app data with this fragment as
 * listener; onAppDataLoad then fills the adapter and keeps the route list that the click handler
 * indexes into. When there are several routes, the first row is a display-all entry, so row
 * positions sit one above route indexes.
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
import android.widget.Toast;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.MapDisplayActivity;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Route;
import com.miretra.util.network.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class RoutesFragment extends Fragment implements AppState.OnAppDataLoadedListener {
    /**
     * Null until onAppDataLoad sets it; sorted there when it holds more than one route, and the
     * adapter's rows follow this list's order.
     */
    private List<Route> routes;

    private ArrayAdapter<String> adapter;

    private MapDisplayActivity mapDisplayActivity;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fragment_routes, null);

        // Starts with no rows; rows are added only when app data arrives.
        adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.routes_list_item,
                R.id.route_title);

        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a network no route is passed on and a short toast is shown instead.
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    if (mapDisplayActivity != null) {
                        // Pass a selected route to Map Display Activity
                        if (position == 0) { // The first item displays all routes.
                            mapDisplayActivity.displayRoutes(routes);
                        }
                        else {
                            List<Route> clickedRoute = new ArrayList<Route>(1);
                            // Row 0 is the display-all entry, so tapping row 3 shows
                            // routes.get(2).
                            clickedRoute.add(routes.get(position - 1));

                            mapDisplayActivity.displayRoutes(clickedRoute);
                        }
                    }
                }
                else {
                    Toast.makeText(getActivity(), R.string.message_no_internet, Toast.LENGTH_SHORT).show();
                }
            }
        });

        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity parent = getActivity();

        // Any other host never triggers a load, so the list stays empty.
        if (parent instanceof MapDisplayActivity) {
            mapDisplayActivity = (MapDisplayActivity)parent;

            mapDisplayActivity.loadData(this);
        }
    }

    @Override
    public void onAppDataLoad(AppData appData) {
        routes = appData.getRoutes();
        adapter.clear();

        // With exactly one route no display-all row is added, so row 0 takes the position 0 branch
        // and displays the whole list, which is that single route.
        if (routes.size() > 1) {
            adapter.add(getString(R.string.message_routes_display_all));

            // sort the route list
            Collections.sort(routes, new Comparator<Route>() {
                @Override
                public int compare(Route lhs, Route rhs) {
                    return lhs.getTitle().toLowerCase(Locale.US).compareTo(rhs.getTitle().toLowerCase(Locale.US));
                }
            });
        }

        // show routes in the list
        for (Route eachRoute : routes) {
            adapter.add(eachRoute.getTitle());
        }

        adapter.notifyDataSetChanged();
    }
}
