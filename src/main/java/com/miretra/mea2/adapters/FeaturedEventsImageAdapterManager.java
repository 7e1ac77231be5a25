package com.miretra.mea2.adapters;

/**
 * Manages the master instance of the FeaturedEventsImageAdapter.
 */
public class FeaturedEventsImageAdapterManager {
	/**
	 * Single shared holder; lazily created and not synchronized, so the first call should come
	 * from one thread.
	 */
	private static FeaturedEventsImageAdapterManager instance;
	private FeaturedEventsImageAdapter adapter;
	
	private FeaturedEventsImageAdapterManager() {
	}
	
	/**
	 * Gets the instance of the adapter manager
	 * @return the instance of the adapter manager
	 */
	public static FeaturedEventsImageAdapterManager getInstance() {
		if(instance == null)
			instance = new FeaturedEventsImageAdapterManager();
		return instance;
	}

	/**
	 * Sets the adapter to manage
	 * @param adapter the adapter to manage
	 */
	public void setAdapter(FeaturedEventsImageAdapter adapter) {
		// Replaces any earlier adapter; null clears it.
		this.adapter = adapter;
	}

	/**
	 * Gets the adapter being managed
	 * @return the adapter being managed
	 */
	public FeaturedEventsImageAdapter getAdapter() {
		return adapter;
	}
}
