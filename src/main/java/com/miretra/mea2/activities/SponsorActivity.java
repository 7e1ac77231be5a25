/*
 * Shows one sponsor's details once app data has loaded asynchronously. The sponsor is found by the
 * "sponsorId" intent extra; its title, a tappable logo header and a tabbed pager from
 * SponsorFragmentAdapter are then set up. While started, the activity listens for app data changes
 * and starts the DataSynchronizer service.
 */
package com.miretra.mea2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.fragments.SponsorFragmentAdapter;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Sponsor;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.util.ImageLoader;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import java.net.URL;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class SponsorActivity extends ActionBarFragmentActivity implements  AppData.AppDataListener, AppState.OnAppDataLoadedListener {

	private ViewPager pager;
	private SponsorFragmentAdapter detailsAdapter;
	private PageIndicator pageTabIndicator;

	private AppState appState;
	private Sponsor sponsor = null;
	private ImageView headerImage = null;
	private ImageLoader loader = null;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		appState = new AppState(this);
		setContentView(R.layout.activity_calendar_details);

		// All view setup waits for the onAppDataLoad callback.
		appState.loadData(this);
	}

	@Override
	public void onAppDataLoad(AppData appData) {
		loader = new ImageLoader(this, true);

		// Java asserts run only when enabled; getLong gives -1 when the extra is missing.
		assert(getIntent() != null && getIntent().hasExtra("sponsorId"));
		long id = getIntent().getExtras().getLong("sponsorId", -1);
		sponsor = appData.findSponsorById(id);
		assert(sponsor != null);
		setTitle(sponsor.getTitle());

		headerImage = (ImageView) findViewById(R.id.image_header);
		// The header view is optional in the layout, and it is hidden when the sponsor has no
		// logo.
		if (headerImage != null) {
            if(sponsor.getLogo() != null) {
            	final URL logoUrl = sponsor.getLogo().getSafeURL();
    			headerImage.setVisibility(View.VISIBLE);
    			
    			headerImage.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					// A tap opens the logo in the image details screen.
    					ImageDetailsActivity.startActivity(SponsorActivity.this, getString(R.string.header_image_title), logoUrl);
    				}
    			});
   				loader.loadInto(logoUrl, headerImage);

            }
            else
            	headerImage.setVisibility(View.GONE);
		}

		detailsAdapter = new SponsorFragmentAdapter(getSupportFragmentManager(), SponsorActivity.this, sponsor);

		if (detailsAdapter != null) {
			pager = (ViewPager) findViewById(R.id.pager);
			pager.setAdapter(detailsAdapter);
			pageTabIndicator = (TabPageIndicator) findViewById(R.id.titles);
			pageTabIndicator.setViewPager(pager);
		}
		// The up button is handled in onOptionsItemSelected by finishing.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onAppDataChanged(AppData args) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		appState.initLanguage();
		// Registered here and removed in onStop, so change events arrive only while the activity
		// is started.
		appState.addListener(this);

		// Start background data synchronization service.
		startService(new Intent(getApplicationContext(), DataSynchronizer.class));
	}

	@Override
	public void onStop() {
		super.onStop();
		appState.removeListener(this);
	}
}
