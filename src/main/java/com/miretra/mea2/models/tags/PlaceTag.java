/*
 * Read-only view of a place tag: its name, id, description and icon image.
 */
package com.miretra.mea2.models.tags;

import com.miretra.mea2.models.Image;

public interface PlaceTag {
	String getName();
	long getId();
	String getDescription();
	Image getIcon();
}
