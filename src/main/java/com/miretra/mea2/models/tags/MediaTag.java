/*
 * Read-only view of a media tag: its name, id and description, with no icon.
 */
package com.miretra.mea2.models.tags;

public interface MediaTag {
	String getName();
	long getId();
	String getDescription();;
}
