/*
 * Streams a KML document through a pull parser and collects the text of each coordinates element
 * found inside a LineString as one route segment. Each whitespace-separated tuple becomes a double
 * array with one entry per comma-separated value. Malformed XML and malformed tuples both surface
 * as IOException.
 */
package com.miretra.util.geo;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads a route from KML: each LineString becomes one segment of "lon,lat[,alt]" coordinate arrays.
 */
public class RouteProvider {

	public static RouteData getRoute(InputStream input) throws IOException {
		RouteData route = new RouteData();
		try {
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces on, getName returns the local name, so a prefixed LineString still
			// matches.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			// A null encoding lets the parser take the encoding from the document itself.
			parser.setInput(input, null);
			boolean inLineString = false;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "LineString".equals(parser.getName())) {
					inLineString = true;
				} else if (event == XmlPullParser.END_TAG && "LineString".equals(parser.getName())) {
					inLineString = false;
				} else if (inLineString && event == XmlPullParser.START_TAG && "coordinates".equals(parser.getName())) {
					// nextText reads the element's text and moves to its end tag.
					route.addRouteSegment(parseCoordinates(parser.nextText()));
				}
			}
		} catch (XmlPullParserException e) {
			// Callers then handle a single exception type for unreadable input.
			throw new IOException("Invalid KML: " + e.getMessage());
		}
		return route;
	}

	private static ArrayList<double[]> parseCoordinates(String text) throws IOException {
		ArrayList<double[]> segment = new ArrayList<double[]>();
		// Trimming keeps leading whitespace from yielding an empty first tuple. For example,
		// "-73.5,45.5,0 -73.6,45.6" gives {-73.5, 45.5, 0} and {-73.6, 45.6}.
		for (String tuple : text.trim().split("\\s+")) {
			// Empty text splits to one empty string, which is skipped here, so the segment comes
			// out empty.
			if (tuple.length() == 0) {
				continue;
			}
			String[] parts = tuple.split(",");
			if (parts.length < 2) {
				throw new IOException("Invalid KML coordinates: " + tuple);
			}
			// Each array is as long as its tuple, so altitude is kept when it is given.
			double[] coordinates = new double[parts.length];
			try {
				for (int i = 0; i < parts.length; i++) {
					coordinates[i] = Double.parseDouble(parts[i]);
				}
			} catch (NumberFormatException e) {
				throw new IOException("Invalid KML coordinates: " + tuple);
			}
			segment.add(coordinates);
		}
		return segment;
	}
}
