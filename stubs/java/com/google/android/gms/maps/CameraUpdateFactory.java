// Stand-in for the Maps API's CameraUpdateFactory (com.google.android.gms.maps).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int width, int height) {
				return position;
			}
		};
	}

	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int width, int height) {
				return new CameraPosition(current.target, zoom);
			}
		};
	}

	/** Centres the bounds and zooms in as far as they fit inside the map less the padding. */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int width, int height) {
				// West and east are taken as they stand. In the Maps API, a southwest longitude
				// east of the northeast one means bounds across the 180th meridian; here that span
				// falls to the 1e-9 floor.
				double west = GoogleMap.worldX(bounds.southwest.longitude);
				double east = GoogleMap.worldX(bounds.northeast.longitude);
				double north = GoogleMap.worldY(bounds.northeast.latitude);
				double south = GoogleMap.worldY(bounds.southwest.latitude);
				LatLng centre = new LatLng(GoogleMap.latitudeOf((north + south) / 2),
						(bounds.southwest.longitude + bounds.northeast.longitude) / 2);
				double fitWidth = Math.max(1, width - 2 * padding) / Math.max(east - west, 1e-9);
				double fitHeight = Math.max(1, height - 2 * padding) / Math.max(south - north, 1e-9);
				double zoom = Math.log(Math.min(fitWidth, fitHeight)) / Math.log(2);
				return new CameraPosition(centre, (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, zoom)));
			}
		};
	}
}
