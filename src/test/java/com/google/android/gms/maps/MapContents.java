package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

/** What the Maps stand-in shows on a map, for the screens' tests to look at. */
public final class MapContents {
    private MapContents() {
    }

    public static List<Marker> markers(GoogleMap map) {
        return map.getMarkers();
    }

    public static List<PolylineOptions> polylines(GoogleMap map) {
        return map.getPolylines();
    }
}
