// Stand-in for the Facebook SDK 3.x GraphUser (com.facebook.model): the signed-in user.
package com.facebook.model;

public interface GraphUser {

	String getId();

	String getName();
}
