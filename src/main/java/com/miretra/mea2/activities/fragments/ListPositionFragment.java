package com.miretra.mea2.activities.fragments;

import android.support.v4.app.ListFragment;

/**
 * The list fragment that EventsFragment, PagesFragment and SponsorsFragment share: it tells its
 * listener each time it starts, so the tab refreshes its list, and keeps the list position across
 * those refreshes.
 */
public class ListPositionFragment extends ListFragment {
	public interface OnStartListener {
		void onStart();
	}

	private OnStartListener onStartListener;

	protected void setOnStartListener(OnStartListener onStartListener) {
		this.onStartListener = onStartListener;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (onStartListener != null) {
			onStartListener.onStart();
		}
	}

	/**
	 * True once the list view exists and holds an adapter.
	 */
	public boolean isListLoaded() {
		return getView() != null && getListAdapter() != null;
	}

	/**
	 * The first visible row, or the given default before the list exists.
	 */
	public int getListPosition(int defaultPosition) {
		return (getView() != null) ? getListView().getFirstVisiblePosition() : defaultPosition;
	}

	public void setListPosition(int position) {
		getListView().setSelection(position);
	}
}
