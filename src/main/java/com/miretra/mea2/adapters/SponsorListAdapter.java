/*
 * Lists sponsors by title and, when a row is tapped, opens SponsorActivity with that sponsor's id
 * as the "sponsorId" extra. Rows use the newsitem_list_item layout and are recycled, so the title,
 * tag and click listener are set again on every getView call.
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
import com.miretra.mea2.activities.SponsorActivity;
import com.miretra.mea2.models.Sponsor;

import java.util.List;

public class SponsorListAdapter extends ArrayAdapter<Sponsor> {

	private LayoutInflater inflater;
	
	public SponsorListAdapter(Activity activity, List<Sponsor> sponsors) {
		super(activity, R.layout.pagelist_list_item, R.id.page_title, sponsors);
		
		this.inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}
	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Inflation happens only when no recycled row is passed in.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.newsitem_list_item, null);
		}
		
		final Sponsor sponsor = getItem(position);
		
		convertView.setTag(sponsor);
		
		final TextView titleText = (TextView)convertView.findViewById(R.id.page_title);
		titleText.setText(sponsor.getTitle());
		
		// Replaces any listener from the row's earlier use. It captures this call's position and
		// looks up the sponsor at click time.
		convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
            	Sponsor sponsor = getItem(position);
            	
            	final Intent intent = new Intent(SponsorListAdapter.this.getContext(), SponsorActivity.class);
         
            	
            	// The id is the only data passed on; the activity starts from the adapter's
            	// context, the Activity given to the constructor.
            	intent.putExtra("sponsorId", sponsor.getId());
            	
            	SponsorListAdapter.this.getContext().startActivity(intent);
            }
		});
		
		return convertView;
	}

}
