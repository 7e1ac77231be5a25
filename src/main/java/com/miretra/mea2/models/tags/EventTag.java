/*
 * Read-only view of an event tag: its name, id, description and icon image.
 */
package com.miretra.mea2.models.tags;

import com.miretra.mea2.models.Image;

public interface EventTag {
	String getName();
	long getId();
	String getDescription();
	Image getIcon();
}
