/*
 * Shows news items as a list of title rows and, when a row is tapped, opens NewsItemActivity with
 * that item's id and the adapter's title as extras. getView reuses recycled rows, so on every call
 * it sets the title, the tag and the click listener again.
 */
package com.miretra.mea2.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.activities.NewsItemActivity;
import com.miretra.mea2.models.NewsItem;

import java.util.List;

public class NewsItemListAdapter extends ArrayAdapter<NewsItem> {

	private LayoutInflater inflater;
	private String title;
	
	public NewsItemListAdapter(Activity activity, List<NewsItem> newsItems, String title) {
		// getView below inflates its own row layout, newsitem_list_item, instead of the one passed
		// to the superclass here.
		super(activity, R.layout.pagelist_list_item, R.id.page_title, newsItems);
		this.inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		this.title = title;
	}
	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row already has the right layout, so inflation happens only when there is
		// none.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.newsitem_list_item, null);
		}
		
		final NewsItem newsItem = getItem(position);
		
		convertView.setTag(newsItem);
		
		final TextView titleText = (TextView)convertView.findViewById(R.id.page_title);
		titleText.setText(newsItem.getTitle());
		
		// A new listener replaces the one left from the row's earlier position, so a recycled row
		// opens the item now at this position. The item is looked up again when the click happens.
		convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
            	NewsItem newsItem = getItem(position);
            	
            	final Intent intent = new Intent(NewsItemListAdapter.this.getContext(), NewsItemActivity.class);
           	 
            	intent.putExtra("newsItemId", newsItem.getId());
            	// Every row sends the same title, the one given to the constructor.
            	intent.putExtra("title", title);
            	
            	NewsItemListAdapter.this.getContext().startActivity(intent);
            }
		});
		
		return convertView;
	}

}
