/*
 * Read-only sponsor level with an id, a title and a weight.
 */
package com.miretra.mea2.models;

public interface SponsorLevel
{
	long getId();

	String getTitle();

	long getWeight();
}
