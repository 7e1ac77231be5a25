// Stand-in for the Maps API's Marker (com.google.android.gms.maps.model): a marker on the map,
// made by GoogleMap.addMarker from its options; its map shows its info window.
package com.google.android.gms.maps.model;

public final class Marker {

	/** The map a marker belongs to. */
	public interface Host {
		void showInfoWindow(Marker marker);
	}

	private final Host host;
	private final LatLng position;
	private final String title;
	private final String snippet;
	private final BitmapDescriptor icon;

	public Marker(Host host, MarkerOptions options) {
		this.host = host;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
		this.icon = options.getIcon();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void showInfoWindow() {
		host.showInfoWindow(this);
	}
}
