/*
 * Read-only sponsor record; SORT_WEIGHT orders sponsors by ascending weight.
 */
package com.miretra.mea2.models;

import java.net.URL;
import java.util.Comparator;

public interface Sponsor
{
	static final Comparator<Sponsor> SORT_WEIGHT = new Comparator<Sponsor>() {

		@Override
		public int compare(Sponsor lhs, Sponsor rhs) {
			// Casts the weight difference to int; for example 3 minus 5 gives -2, so lhs sorts
			// first.
			return (int) (lhs.getWeight() - rhs.getWeight());
		}
	};

	long getId();

	String getTitle();

	URL getURL();

	String getDescription();

	Image getLogo();

	long getWeight();
	
	SponsorLevel getSponsorLevel();
}
