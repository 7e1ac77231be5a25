/*
 * Read-only view of a page tag: its name, id and description, with no icon.
 */
package com.miretra.mea2.models.tags;

public interface PageTag{
	String getName();
	long getId();
	String getDescription();
}
