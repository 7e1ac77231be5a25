/*
 * Read-only ticket package with an id, a title and a URL.
 */
package com.miretra.mea2.models;

import java.net.URL;

public interface TicketPackage {
	
	long getId();
	String getTitle();
	URL getURL();

}
