// Stand-in for the Maps API's SupportMapFragment (com.google.android.gms.maps): a support-v4
// fragment showing one GoogleMap for the fragment's whole life (its view is made anew each time
// the fragment's view is).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mMap == null) {
			mMap = new GoogleMap(getActivity().getApplicationContext());
		}
		return mMap.createView(getActivity());
	}

	/** The map, or null before the fragment's view has been made. */
	public final GoogleMap getMap() {
		return mMap;
	}
}
