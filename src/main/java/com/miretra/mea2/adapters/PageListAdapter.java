/*
 * Lists pages by title. When supportsFavorites is true, each row also shows a star that toggles
 * whether the current user has that page as a favourite. The star image, row background and title
 * colour all follow the favourite flag. getView sets them from AppState's user, and the star's
 * click listener sets them again after a toggle. Each row carries its Page as the view tag, so the
 * listener can tell which page a tapped star belongs to.
 */
package com.miretra.mea2.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.Page;

import java.util.List;

public class PageListAdapter extends ArrayAdapter<Page> {

	private LayoutInflater inflater;
	private boolean supportsFavorites;
	private AppState appState;
	
	public PageListAdapter(Activity activity, List<Page> pages, boolean supportsFavorites) {
		super(activity, R.layout.pagelist_list_item, R.id.page_title, pages);
		this.supportsFavorites = supportsFavorites;
		// Built once here; its user is queried on every getView and every star tap.
		this.appState = new AppState(activity);
		this.inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Marks a freshly inflated row, so the star listener is attached only once per row view.
		// Recycled rows keep that listener, which reads the page from the tag rather than from a
		// position.
		boolean newView = false;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.pagelist_list_item, null);
			newView = true;
		}
		
		Page page = getItem(position);
		
		// Set on every bind because the star listener reads the tag when clicked, and a recycled
		// row must point to the page it now shows.
		convertView.setTag(page);
		
		TextView titleText = (TextView)convertView.findViewById(R.id.page_title);
		titleText.setText(page.getTitle());
		
		boolean favourite = appState.getUser().isFavouritePage(page);
		
		ImageView starView = (ImageView)convertView.findViewById(R.id.pagelist_favourite_star);
		
		// All three updates run on every bind, since a recycled row may still show the previous
		// page's state.
		if(supportsFavorites) {
			updateFavouriteStar(starView, favourite);
			updateBackground(convertView, favourite);
			updateTextColor(convertView, favourite);
			if(newView) {
				starView.setOnClickListener(new View.OnClickListener() {
		            public void onClick(final View v) {
		            	// Assumes the star is a direct child of the row view that carries the Page
		            	// tag.
		            	View parent = (View)v.getParent();
						Page page = (Page)parent.getTag();
		            	// toggleFavouritePage returns the new state, which redraws this row in
		            	// place without rebinding the list.
		            	boolean favourited = appState.getUser().toggleFavouritePage(page);
		            	updateFavouriteStar((ImageView)v, favourited);
		            	updateBackground(parent, favourited);
		            	updateTextColor(parent, favourited);
		            }
				});
			}
		} else {
			starView.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	private void updateFavouriteStar(ImageView starView, boolean favourite) {
		if(favourite) {
			starView.setImageResource(R.drawable.button_star_yellow);
		} else {
			starView.setImageResource(R.drawable.button_star_white);
		}
	}
	
	private void updateBackground(View view, boolean favourite) {
		if(favourite) {
			view.setBackgroundResource(R.drawable.event_background_selected);
		} else {
			view.setBackgroundResource(R.drawable.event_background);
		}
	}

	private void updateTextColor(View view, boolean favourite) {
		TextView titleText = (TextView)view.findViewById(R.id.page_title);
		if(favourite) {
			titleText.setTextColor(getContext().getResources().getColor(R.color.mea_list_item_favorite));
		} else {
			titleText.setTextColor(getContext().getResources().getColor(R.color.mea_list_item_normal));
		}
	}

}
