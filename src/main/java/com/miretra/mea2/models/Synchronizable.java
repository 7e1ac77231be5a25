package com.miretra.mea2.models;

/**
 * Implemented by data that pushes to or pulls from the server.
 */
public interface Synchronizable {
	
	/**
	 * Synchronizes remote data with local data
	 * @return Whether or not synchronization was successful
	 * @throws SynchronizeException Thrown if there was an error pushing or pulling data
	 */
	boolean synchronize() throws SynchronizeException;

}
