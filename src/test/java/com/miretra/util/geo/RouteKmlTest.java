/*
 * Checks RouteProvider.getRoute, which reads KML bytes into RouteData. Each LineString's
 * coordinates become one segment, a list of double arrays of two or three values. Point placemarks
 * are dropped. Malformed XML or coordinates raise IOException. Each test passes its KML text
 * through parse.
 */
package com.miretra.util.geo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A route's KML: each LineString one segment of "lon,lat[,alt]" points; anything else left out. */
@RunWith(RobolectricTestRunner.class)
public class RouteKmlTest {

    /**
     * Encodes as UTF-8 to match the first document's declaration; the broken ones carry none and
     * rely on the parser's default.
     */
    private static RouteData parse(String kml) throws IOException {
        return RouteProvider.getRoute(new ByteArrayInputStream(kml.getBytes("UTF-8")));
    }

    /**
     * One input covers several cases: a Point placemark is dropped, and newlines, tabs and spaces
     * all separate points. A LineString nested in MultiGeometry is still found, and a point
     * without altitude keeps two values.
     */
    @Test
    public void eachLineStringIsASegmentAndPointsAreLeftOut() throws Exception {
        RouteData route = parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + "<Placemark><name>Start</name><Point><coordinates>-73.5,45.5,0</coordinates></Point></Placemark>"
                + "<Placemark><LineString><coordinates>\n  -73.554,45.5075,0\n\t-73.557,45.5062,12.5 </coordinates></LineString></Placemark>"
                + "<Placemark><MultiGeometry><LineString><coordinates>-73.56,45.505 -73.5673,45.5017</coordinates></LineString>"
                + "</MultiGeometry></Placemark>"
                + "</Document></kml>");

        ArrayList<ArrayList<double[]>> segments = route.getRouteSegments();
        assertEquals(2, segments.size());
        assertEquals(2, segments.get(0).size());
        // A delta of 0 requires each coordinate to parse exactly.
        assertArrayEquals(new double[] {-73.554, 45.5075, 0}, segments.get(0).get(0), 0);
        assertArrayEquals(new double[] {-73.557, 45.5062, 12.5}, segments.get(0).get(1), 0);
        // The second segment's last point has no altitude, so its array has length 2.
        assertArrayEquals(new double[] {-73.5673, 45.5017}, segments.get(1).get(1), 0);
    }

    @Test
    public void brokenKmlOrCoordinatesFailAsIOException() {
        // The three inputs are an unclosed document, a semicolon instead of a comma, and a
        // non-numeric latitude.
        String[] broken = {
            "<kml><Document><Placemark><LineString><coordinates>-73.5,45.5",
            "<kml><LineString><coordinates>-73.5;45.5</coordinates></LineString></kml>",
            "<kml><LineString><coordinates>-73.5,north</coordinates></LineString></kml>",
        };
        for (String kml : broken) {
            try {
                parse(kml);
                // Reached only if parsing succeeded, failing with the offending KML as the
                // message.
                fail(kml);
            } catch (IOException expected) {
                // the route is skipped, the others still drawn
            }
        }
    }
}
