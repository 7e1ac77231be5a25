package com.miretra.mea2.activities.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.miretra.mea2.activities.PageDetailsActivity;
import com.miretra.mea2.models.Page;

/**
 * One page-list tab's list of pages, with section headers; a click on a page opens its details.
 */
public class PagesFragment extends ListPositionFragment {
	public interface PagesFragmentListener extends OnStartListener {
		void onStart();
	}

	public void setPagesFragmentListener(PagesFragmentListener pagesFragmentListener) {
		setOnStartListener(pagesFragmentListener);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Section header rows hold their name, not a page.
		Object item = getListAdapter().getItem(position);
		if (item instanceof Page) {
			Intent intent = new Intent(getActivity(), PageDetailsActivity.class);
			intent.putExtra(PageDetailsActivity.EXTRA_PAGE_ID, ((Page) item).getId());
			startActivity(intent);
		}
	}
}
