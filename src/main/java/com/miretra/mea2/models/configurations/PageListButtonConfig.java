package com.miretra.mea2.models.configurations;

/**
 * Stores configuration data for a PageListButton.
 */
public interface PageListButtonConfig {

	/**
	 * Determines the ordering used for the list of buttons.
	 */
	public static enum Ordering {
		Alphabetic,
		DragAndDrop,
		Sequential;
	}
	
	Ordering getOrdering();
	
	long[] getTagIds();
	
}
