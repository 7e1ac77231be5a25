// Stand-in for the Facebook SDK 3.x Response (com.facebook): the outcome of a request; error is
// null on success.
package com.facebook;

public class Response {

	final String error;

	Response(String error) {
		this.error = error;
	}
}
