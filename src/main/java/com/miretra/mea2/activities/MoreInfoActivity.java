/*
 * Shows an info screen made of swipeable pages under a tab indicator. There is an alerts page when
 * the current user has alerts, followed in every case by an information-items page. The pages are
 * built only after the data loads, through an adapter that holds TabContent wrappers which supply
 * the fragments. Dismissing an alert in the details dialog records the dismissal on the user and
 * refreshes every page that already has content. Both Up and Back start LandingActivity instead of
 * using the default finish.
 */
package com.miretra.mea2.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.fragments.AlertDetailsDialog;
import com.miretra.mea2.activities.fragments.AlertsFragment;
import com.miretra.mea2.activities.fragments.InfoItemsFragment;
import com.miretra.mea2.activities.fragments.TabContent;
import com.miretra.mea2.models.Alert;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.services.DataSynchronizer;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class MoreInfoActivity extends ActionBarFragmentActivity implements AppData.AppDataListener,
    AppState.OnAppDataLoadedListener, AlertDetailsDialog.AlertDetailsDialogListener
{
    private AppState appState;
    private MoreInfoFragmentAdapter adapter;
    private TabPageIndicator pageIndicator;
    private ViewPager viewPager;

    public static void startActivity(Activity parent)
    {
        Intent intent = new Intent(parent, MoreInfoActivity.class);
        // Started for a result with REQUEST_MORE_INFO; the screen itself never calls setResult.
        parent.startActivityForResult(intent, LandingActivity.REQUEST_MORE_INFO);
    }


    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);

        appState = new AppState(this);
        setContentView(R.layout.activity_info);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.info);

        // The pager is built in onAppDataLoad, the callback that fires once this load completes.
        appState.loadData(this);
    }


    @Override
    public void onStart()
    {
        super.onStart();

        appState.initLanguage();
        appState.addListener(this);

        Intent synchronizer = new Intent(this.getApplicationContext(), DataSynchronizer.class);
        startService(synchronizer);
    }


    @Override
    public void onStop()
    {
        super.onStop();
        appState.removeListener(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean actionPerformed = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up opens the landing screen through its starter instead of finishing this one.
                LandingActivity.startActivity(this);
            break;

            default:
                actionPerformed = super.onOptionsItemSelected(item);
        }

        return actionPerformed;
    }


    @Override
    public void onBackPressed()
    {
        // The superclass is not called, so Back does not run the default finish; it opens the
        // landing screen instead.
        LandingActivity.startActivity(this);
    }


    @Override
    public void onAppDataChanged(AppData appData)
    {

    }


    @Override
    public void onAppDataLoad(AppData appData)
    {
        // Each data load counts as one view of the info screen.
        appState.getStats().getCounter(Counter.Type.MORE).increment();

        viewPager = (ViewPager) findViewById(R.id.pager);
        pageIndicator = (TabPageIndicator) findViewById(R.id.titles);
        // The adapter's constructor calls initTabs, which may hide pageIndicator. For that reason
        // the indicator has to be looked up before the adapter is created.
        adapter = new MoreInfoFragmentAdapter(getSupportFragmentManager(), appData);

        viewPager.setAdapter(adapter);
        // The pager must already have its adapter before the indicator is attached, because the
        // indicator reads the page titles from it.
        pageIndicator.setViewPager(viewPager);
    }


    /**
     * Alerts page. Refreshing it casts the stored content back to AlertsFragment and asks that
     * fragment to refresh itself.
     */
    private class AlertsTabContent extends TabContent
    {
        AlertsTabContent(CharSequence title)
        {
            super(title);
        }


        @Override
        public Fragment buildContent()
        {
            return new AlertsFragment();
        }


        @Override
        public void refreshContent()
        {
            // The adapter calls this only when hasContent() is true, so by then getContent()
            // refers to a fragment that has been built.
            AlertsFragment alertsFragment = (AlertsFragment) getContent();
            alertsFragment.refreshContent();
        }
    }

    /**
     * Information page. It does not override refreshContent, so the TabContent behaviour applies
     * to it.
     */
    private class InformationTabContent extends TabContent
    {
        InformationTabContent(CharSequence title)
        {
            super(title);
        }


        @Override
        public Fragment buildContent()
        {
            return new InfoItemsFragment();
        }
    }

    private class MoreInfoFragmentAdapter extends FragmentPagerAdapter
    {
        /**
         * The order of this list sets the page positions and the titles that the indicator shows.
         */
        private final List<TabContent> tabs = new ArrayList<TabContent>();

        public MoreInfoFragmentAdapter(FragmentManager fm, AppData appData)
        {
            super(fm);
            initTabs(appData);
        }


        public void initTabs(AppData appData)
        {
            // Clearing the list first means that a second call rebuilds the pages instead of
            // adding duplicates.
            tabs.clear();

            List<Alert> alerts = appData.getAlerts(appState.getUser());

            // With no alerts, the indicator is hidden and the information page is the only page,
            // at position 0. With alerts, that page moves to position 1.
            if (alerts.isEmpty()) {
                pageIndicator.setVisibility(View.GONE);
            } else {
                tabs.add(new AlertsTabContent(getString(R.string.tab_alerts_title)));
            }

            tabs.add(new InformationTabContent(getString(R.string.tab_information_items_title)));
        }


        @Override
        public Fragment getItem(int position)
        {
            // The assert runs only when assertions are enabled. Without them, an index out of
            // range fails in tabs.get instead.
            assert(position >= 0 && position < tabs.size());
            return tabs.get(position).getContent();
        }


        @Override
        public int getCount()
        {
            return tabs.size();
        }


        @Override
        public CharSequence getPageTitle(int position)
        {
            return tabs.get(position).getTitle();
        }


        /**
         * Pages whose fragment has not been built yet are skipped.
         */
        public void refreshContent()
        {
            for (TabContent eachTab : tabs) {
                if (eachTab.hasContent()) {
                    eachTab.refreshContent();
                }
            }
        }
    }

    @Override
    public void onDismissed(long alertId)
    {
        // The dismissal is recorded even when the pages are not built yet.
        appState.getUser().dismissAlert(alertId);

        // The adapter is null until onAppDataLoad has run, and in that case there is nothing to
        // refresh.
        if (adapter != null) {
            adapter.refreshContent();
        }
    }
}
