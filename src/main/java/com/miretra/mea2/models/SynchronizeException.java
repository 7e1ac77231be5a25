package com.miretra.mea2.models;

/**
 * Thrown when there is an issue reaching the server or pulling data.
 */
public class SynchronizeException extends Exception {

	/**
	 * Fixed serialVersionUID so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 266596601786803637L;

	public SynchronizeException() {
		super();
	}

	public SynchronizeException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public SynchronizeException(String detailMessage) {
		super(detailMessage);
	}

	public SynchronizeException(Throwable throwable) {
		super(throwable);
	}	
}
