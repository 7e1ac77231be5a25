// Stand-in for the Maps API's GoogleMap (com.google.android.gms.maps): no tiles, no services. It
// keeps the markers, polylines and camera it is given, shows them in a plain view (Web Mercator
// projection), shows a marker's info window from the info-window adapter, reports info-window
// clicks, and calls the camera-change listener after each camera move and once after the map's
// first layout, as the real map does.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap implements Marker.Host {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	static final float MIN_ZOOM = 2.0f;
	static final float MAX_ZOOM = 21.0f;
	/** Width in pixels of the whole world at zoom 0. */
	static final double WORLD_SIZE = 256.0;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private Marker infoWindowMarker;
	private boolean myLocationEnabled;
	private LocationSource locationSource;
	private Location sourceLocation;
	private MapView view;
	private boolean laidOut;
	private boolean firstCameraChangeSent;

	GoogleMap(Context context) {
		this.context = context;
	}

	View createView(Context viewContext) {
		view = new MapView(viewContext, this);
		return view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	/** The device's last known position, or null when the my-location layer is off or none is known. */
	public Location getMyLocation() {
		// The Maps API throws IllegalStateException here when the my-location layer is off; this
		// stub returns null instead.
		if (!myLocationEnabled) {
			return null;
		}
		if (locationSource != null) {
			return sourceLocation;
		}
		Location best = null;
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		} catch (SecurityException e) {
			return null;
		}
		return best;
	}

	/** null goes back to the device's location service. */
	public void setLocationSource(LocationSource source) {
		if (locationSource != null) {
			locationSource.deactivate();
		}
		locationSource = source;
		sourceLocation = null;
		if (source != null) {
			source.activate(new LocationSource.OnLocationChangedListener() {
				@Override
				public void onLocationChanged(Location location) {
					sourceLocation = location;
				}
			});
		}
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
		sendFirstCameraChange();
	}

	public void clear() {
		markers.clear();
		polylines.clear();
		infoWindowMarker = null;
		refresh();
	}

	public Marker addMarker(MarkerOptions options) {
		// The Maps API throws when the options have no position; this stub takes a null position
		// as it is.
		Marker marker = new Marker(this, options);
		markers.add(marker);
		refresh();
		return marker;
	}

	/**
	 * Returns nothing here, whereas the Maps API returns the Polyline it adds.
	 */
	public void addPolyline(PolylineOptions options) {
		polylines.add(options);
		refresh();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		// With no laid-out view, the update is worked out for a 256-pixel square. For a bounds
		// update with padding made before layout, the Maps API throws IllegalStateException
		// instead.
		int width = view != null && view.getWidth() > 0 ? view.getWidth() : (int) WORLD_SIZE;
		int height = view != null && view.getHeight() > 0 ? view.getHeight() : (int) WORLD_SIZE;
		camera = update.apply(camera, width, height);
		if (view != null) {
			view.requestLayout();
			view.invalidate();
		}
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(camera);
		}
	}

	/** Moves at once: the stand-in has no animation. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	@Override
	public void showInfoWindow(Marker marker) {
		if (markers.contains(marker)) {
			infoWindowMarker = marker;
			refresh();
		}
	}

	// For the map's view.

	List<Marker> getMarkers() {
		return markers;
	}

	List<PolylineOptions> getPolylines() {
		return polylines;
	}

	Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	InfoWindowAdapter getInfoWindowAdapter() {
		return infoWindowAdapter;
	}

	void onInfoWindowClick(Marker marker) {
		if (infoWindowClickListener != null) {
			infoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	void onLaidOut() {
		if (!laidOut) {
			laidOut = true;
			sendFirstCameraChange();
		}
	}

	private void sendFirstCameraChange() {
		if (laidOut && !firstCameraChangeSent && cameraChangeListener != null) {
			firstCameraChangeSent = true;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (cameraChangeListener != null) {
						cameraChangeListener.onCameraChange(camera);
					}
				}
			});
		}
	}

	private void refresh() {
		if (view != null) {
			view.refresh();
		}
	}

	// Web Mercator projection at zoom 0.

	static double worldX(double longitude) {
		return (longitude + 180.0) / 360.0 * WORLD_SIZE;
	}

	static double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * WORLD_SIZE;
	}

	static double latitudeOf(double worldY) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / WORLD_SIZE))));
	}

	/** Screen x of a point in a view of the given width. */
	float screenX(LatLng point, int width) {
		return (float) ((worldX(point.longitude) - worldX(camera.target.longitude)) * Math.pow(2, camera.zoom) + width / 2.0);
	}

	float screenY(LatLng point, int height) {
		return (float) ((worldY(point.latitude) - worldY(camera.target.latitude)) * Math.pow(2, camera.zoom) + height / 2.0);
	}
}
