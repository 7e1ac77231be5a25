package com.miretra.mea2.models.configurations;

import java.net.URL;

/**
 * Stores data used to configure link button pages.
 */
public interface LinkButtonConfig {

	/**
	 * True when the link should open inside the app.
	 */
	boolean openInternally();
	
	URL getUrl();
	
}
