// Stand-in for the Maps API's LocationSource (com.google.android.gms.maps): where the map's
// my-location layer gets the device's position from, instead of the location service.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}

	void activate(OnLocationChangedListener listener);

	void deactivate();
}
