/*
 * Read-only route with an id, title, description and KML data URL.
 */
package com.miretra.mea2.models;

import java.net.URL;

public interface Route {

	long getId();

	URL getKmlURL();

	String getTitle();

	String getDescription();

}
