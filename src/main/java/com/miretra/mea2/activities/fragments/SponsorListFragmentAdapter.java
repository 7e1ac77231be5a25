package com.miretra.mea2.activities.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.adapters.SectionListAdapter;
import com.miretra.mea2.adapters.SponsorListAdapter;
import com.miretra.mea2.models.Sponsor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pager with a single "all sponsors" tab, built lazily the same way as in PageListFragmentAdapter.
 * The save keys follow the same scheme.
 */
public class SponsorListFragmentAdapter extends FragmentPagerAdapter {

    public static final String TAG = SponsorListFragmentAdapter.class.getCanonicalName();

    public static final String BUNDLE_KEY_COUNT_TABS_SAVED = TAG + ".countTabsSaved";
    public static final String BUNDLE_KEY_TAB_SAVED_PREFIX = TAG + ".tab";

    private final List<TabContent> tabs = new ArrayList<TabContent>();

    private FragmentManager fragmentManager;

    private AppState appState;

    private Activity activity;


    public SponsorListFragmentAdapter(FragmentManager fragmentManager, Activity activity) {
        super(fragmentManager);

        this.fragmentManager = fragmentManager;

        this.appState = new AppState(activity);

        this.activity = activity;

        initTabs();
    }


    private void initTabs() {
        // add all tabs
        tabs.clear();

        tabs.add(new SponsorsTabContent(activity.getText(R.string.tab_all_title)));
    }


    @Override
    public Fragment getItem(int position) {
        assert position >= 0 && position < tabs.size();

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


    /**
     * Only built fragments are saved, under consecutive indexes, and the count under
     * BUNDLE_KEY_COUNT_TABS_SAVED tells a restore how many keys to read.
     */
    public void saveTabsState(Bundle bundle) {
        int countTabsSaved = 0;

        for (TabContent eachTab : tabs) {
            if (eachTab.hasContent()) {
                // fragment manager saves all attached fragments? there doesn't seem to be a way to
                // retrieve an individual fragment other then getItem, but this would only get the
                // currently loaded ones. so we have to keep track of the ones we're saving ourselves.
                fragmentManager.putFragment(bundle, BUNDLE_KEY_TAB_SAVED_PREFIX + countTabsSaved, eachTab.getContent());

                countTabsSaved++;
            }
        }

        bundle.putInt(BUNDLE_KEY_COUNT_TABS_SAVED, countTabsSaved);
    }


    /**
     * Tabs that were never shown are skipped, so this never builds a fragment just to refresh it.
     */
    public void refreshContent() {
        // only update the tabs that have already been loaded
        for (TabContent eachTab : tabs) {
            if (eachTab.hasContent()) {
                eachTab.refreshContent();
            }
        }
    }


    private final class SponsorsTabContent extends TabContent {

        private SponsorsTabContent(CharSequence title) {
            super(title);
        }


        @Override
        public Fragment buildContent() {
            final SponsorsFragment sponsorsFragment = new SponsorsFragment();

            // we hook in here, because we may have a cached list adapter and we might be restoring
            // a fragment instead of building a new one from scratch. we need to update the list for
            // whenever it's first visible
            sponsorsFragment.setSponsorsFragmentListener(new SponsorsFragment.SponsorsFragmentListener() {
                @Override
                public void onStart() {
                    refreshContent();
                }
            });

            return sponsorsFragment;
        }


        @Override
        public void refreshContent() {
            final SponsorsFragment sponsorsFragment = (SponsorsFragment) getContent();

            // keep the current scroll position. important for when the list adapter is updated
            // view changes, everything else stays the same.
            int currentScrollTo = sponsorsFragment.getListPosition(0);

            final SectionListAdapter<Sponsor> sectionsAdapter = createAdapter();

            // updating the contained list fragment's adapter will cause the view to be updated. pretty
            // useful, no need to swap views out here
            sponsorsFragment.setListAdapter(sectionsAdapter);

            // restore the previous scroll position. must wait until the list fragment has an adapter
            if (sponsorsFragment.isListLoaded() && ! sectionsAdapter.isEmpty()) {
                // scroll to old position. set to the max scroll in case the adapter's contents were
                // reduced and old position can't be scrolled to
                if (currentScrollTo >= sectionsAdapter.getCount()) {
                    sponsorsFragment.setListPosition(sectionsAdapter.getCount() - 1);
                } else {
                    sponsorsFragment.setListPosition(currentScrollTo);
                }
            }
        }


        private SectionListAdapter<Sponsor> createAdapter() {
            final List<Sponsor> sponsors = appState.loadData().getSponsors();
            // Sorts in place the list returned from the app data.
            Collections.sort(sponsors, Sponsor.SORT_WEIGHT);

            final SponsorListAdapter sponsorListAdapter = new SponsorListAdapter(activity, sponsors);

            final SectionListAdapter<Sponsor> sectionsAdapter =
                    new SectionListAdapter<Sponsor>( (LayoutInflater) activity.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE ), sponsorListAdapter ) {
                        @Override
                        protected String computeSectionName(Sponsor sponsor) {
                            // Returning null gives no section headers, so sponsors show as one
                            // flat list in weight order.
                            return null;
                        }
                    };

            return sectionsAdapter;
        }
    }
}
