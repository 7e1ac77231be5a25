/*
 * Shows the featured event images as a full dialog of swipeable pages. It makes no adapter of its
 * own. The pager takes whatever adapter the shared FeaturedEventsImageAdapterManager holds when
 * the view is built, so that adapter must be set first.
 */
package com.miretra.mea2.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.adapters.FeaturedEventsImageAdapterManager;

/**
 * The featured events gallery: one page per featured event, from the adapter the calendar hands
 * to FeaturedEventsImageAdapterManager.
 */
public class FeaturedEventsGalleryDialog extends DialogFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Removes the title bar. Theme 0 keeps the dialog's default theme.
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.featured_events_gallery, container, false);
		ViewPager pager = (ViewPager) view.findViewById(R.id.featured_events_gallery_pager);
		// The adapter is read from the singleton each time the view is created, so a rebuilt
		// dialog picks up a newly set adapter.
		pager.setAdapter(FeaturedEventsImageAdapterManager.getInstance().getAdapter());
		return view;
	}
}
