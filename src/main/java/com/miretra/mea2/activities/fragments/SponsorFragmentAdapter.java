/*
 * Supplies a view pager with a single details tab for one sponsor, whose fragment is a web view of
 * the sponsor's title and description, built lazily through TabContent the first time the pager
 * asks for it.
 */
package com.miretra.mea2.activities.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.activities.SponsorActivity;
import com.miretra.mea2.models.Sponsor;

import java.util.ArrayList;
import java.util.List;

public class SponsorFragmentAdapter extends FragmentPagerAdapter {
    private final List<TabContent> tabs = new ArrayList<TabContent>();

    public SponsorFragmentAdapter(FragmentManager fm, SponsorActivity activity, final Sponsor sponsor) {
        super(fm);

        tabs.add( new TabContent( activity.getText(R.string.tab_details_title) ) {
            @Override
            public Fragment buildContent() {
                // Only title and description are supplied; the remaining three arguments are
                // passed as null.
                return WebViewFragment.newFragmentInstance(sponsor.getTitle(), sponsor.getDescription(), null, null, null );
            }
        } );
    }


    @Override
    public Fragment getItem(int position) {
        assert position >= 0 && position < tabs.size();

        // Returns the same cached fragment on every call after the first.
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
