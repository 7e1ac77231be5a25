package com.miretra.mea2.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.activities.NewsItemActivity;
import com.miretra.mea2.models.NewsItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds a pager with one details tab that shows a news item's description in a web-view fragment,
 * plus a read-more link when the item has a source URL.
 */
public class NewsItemFragmentAdapter extends FragmentPagerAdapter {
	private final List<TabContent> tabs = new ArrayList<TabContent>();

	public NewsItemFragmentAdapter(FragmentManager fm, NewsItemActivity activity, final NewsItem newsItem) {
		super(fm);
		final StringBuilder content = new StringBuilder(newsItem.getDescription());
		// Without a source URL the content is the description alone; otherwise a paragraph linking
		// to the source, labelled with the read-more string, is appended.
		if(newsItem.getSourceUrl() != null){
			content.append("<p><a href=\"");
			content.append(newsItem.getSourceUrl().toString());
			content.append("\">");
			content.append(activity.getString(R.string.news_read_more));
			content.append("</a></p>");
		}
		tabs.add(new TabContent(activity.getText(R.string.tab_details_title)) {

			@Override
			public Fragment buildContent() {

				return WebViewFragment.newFragmentInstance(newsItem.getTitle(), content.toString(), null, null, newsItem);
				
				
			}
		});

		// push title to this fragment, keeping the arguments it was built with
		WebViewFragment frag = (WebViewFragment) tabs.get(0).getContent();
		// Adds the title under "title" to the arguments the fragment was created with, so the
		// others are kept rather than replaced.
		Bundle fragmentArguments = frag.getArguments();
		fragmentArguments.putString("title", newsItem.getTitle());
		frag.setArguments(fragmentArguments);
	}

	public Fragment getItem(int position) {
		// The assert checks only when assertions are enabled; otherwise a bad position fails in
		// tabs.get.
		assert(position >= 0 && position < tabs.size());
		return tabs.get(position).getContent();
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return tabs.get(position).getTitle();
	}

}
