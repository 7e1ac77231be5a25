/*
 * Holds a route as a list of segments, each a list of double arrays. The getter returns the live
 * list and added segments are stored by reference, so outside changes show through.
 */
package com.miretra.util.geo;

import java.util.ArrayList;

public class RouteData {

	private ArrayList<ArrayList<double[]> > routeSegments = new ArrayList<ArrayList<double[]>>();
	
	public ArrayList<ArrayList<double[]>> getRouteSegments() {
		return routeSegments;
	}
	
	public void addRouteSegment(ArrayList<double[]> segment) {
		routeSegments.add(segment);
	}
}
