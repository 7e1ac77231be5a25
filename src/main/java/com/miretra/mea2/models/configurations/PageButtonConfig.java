package com.miretra.mea2.models.configurations;

/**
 * Stores configuration data for a PageButton.
 */
public interface PageButtonConfig {

	/**
	 * Id of the page this button opens.
	 */
	long getPageId();
	
}
