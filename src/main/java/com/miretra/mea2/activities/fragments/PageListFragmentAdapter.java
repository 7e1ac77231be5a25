package com.miretra.mea2.activities.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.PageListActivity;
import com.miretra.mea2.adapters.PageListAdapter;
import com.miretra.mea2.adapters.SectionListAdapter;
import com.miretra.mea2.models.ButtonFilter;
import com.miretra.mea2.models.CompositeCriteria;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.configurations.PageListButtonConfig;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Pager adapter that builds one list tab of pages for "all", optionally one for favourites, then
 * one per button filter in weight order. Each tab's fragment is created lazily the first time the
 * pager asks for it.
 */
public class PageListFragmentAdapter extends FragmentPagerAdapter {

    public static final String TAG = PageListFragmentAdapter.class.getCanonicalName();

    /**
     * Keys for saveTabsState: the count goes under this key and each built fragment goes under the
     * prefix plus its index among saved tabs, from 0 up to count minus one.
     */
    public static final String BUNDLE_KEY_COUNT_TABS_SAVED = TAG + ".countTabsSaved";
    public static final String BUNDLE_KEY_TAB_SAVED_PREFIX = TAG + ".tab";

    private final List<TabContent> tabs = new ArrayList<TabContent>();

    private FragmentManager fragmentManager;

    private AppState appState;

    private PageListActivity activity;

    private Criteria<Page> pageTagCriteria;

    private Criteria<Page> searchCriteria;

    private PageListButtonConfig.Ordering ordering;

    private List<ButtonFilter> filters;

    private int listHeaderColor;

    private int listHeaderTextColor;

    private Comparator<Page> comparator;


    public PageListFragmentAdapter(FragmentManager fragmentManager, PageListActivity activity, Criteria<Page> pageTagCriteria,
                               PageListButtonConfig.Ordering ordering, List<ButtonFilter> filters,
                               int listHeaderColor, int listHeaderTextColor) {
        super(fragmentManager);

        this.fragmentManager = fragmentManager;

        this.appState = new AppState(activity);

        this.activity = activity;

        this.pageTagCriteria = pageTagCriteria;

        this.searchCriteria = null;

        this.ordering = ordering;

        this.filters = filters;

        this.listHeaderColor = listHeaderColor;

        this.listHeaderTextColor = listHeaderTextColor;

        this.comparator = Page.SORT_TITLE;

        // Drag-and-drop lists follow the page weight instead of the title. The long difference is
        // cast to int, so weights further apart than the int range can wrap and give the wrong
        // sign.
        if (ordering == PageListButtonConfig.Ordering.DragAndDrop) {
            this.comparator = new Comparator<Page>() {
                @Override
                public int compare(Page lhs, Page rhs) {
                    return (int) (lhs.getWeight() - rhs.getWeight());
                }
            };
        }

        initTabs();
    }


    /**
     * Builds the tab list from scratch. Every tab combines pageTagCriteria with its own criteria,
     * so no tab shows pages that the "all" tab would not show.
     */
    private void initTabs() {
        // add all tabs
        tabs.clear();

        {
            final CompositeCriteria<Page> tabCriteriaAll = new CompositeCriteria<Page>();
            tabCriteriaAll.addCriteria(pageTagCriteria);

            tabs.add(new PagesTabContent(activity.getText(R.string.tab_all_title), tabCriteriaAll));
        }

        // is favourite pages enabled?
        if (appState.loadData().getFestival().featureEnabled("favorite-pages")) {
            final CompositeCriteria<Page> tabCriteriaFavourite = new CompositeCriteria<Page>();
            tabCriteriaFavourite.addCriteria(pageTagCriteria);
            // Checked on every match, so a refresh picks up favourites that changed since the tab
            // was built.
            tabCriteriaFavourite.addCriteria( new Criteria<Page>() {
                @Override
                public boolean matches(Page candidate) {
                    return appState.getUser().isFavouritePage(candidate);
                }
            } );

            tabs.add(new PagesTabContent(activity.getText(R.string.tab_favourite_title), tabCriteriaFavourite));
        }

        // load all tabs for the user specified filters
        if (filters != null) {
            // sort filters in order
            Collections.sort(filters, new Comparator<ButtonFilter>() {
                @Override
                public int compare(ButtonFilter lhs, ButtonFilter rhs) {
                    return lhs.getWeight() - rhs.getWeight();
                }
            });

            for (final ButtonFilter eachFilter : filters) {
                final Criteria<Page> filterCriteria = new Criteria<Page>() {
                    @Override
                    public boolean matches(Page candidate) {
                        // A page matches when its id is among the filter's ids; an empty id list
                        // gives an empty tab.
                        for (long eachFilterId : eachFilter.getMatchingIds()) {
                            if (eachFilterId == candidate.getId()) {
                                return true;
                            }
                        }
                        return false;
                    }
                };

                final CompositeCriteria<Page> tabCriteriaFiltered = new CompositeCriteria<Page>();
                tabCriteriaFiltered.addCriteria(pageTagCriteria);
                tabCriteriaFiltered.addCriteria(filterCriteria);

                tabs.add(new PagesTabContent(eachFilter.getName(), tabCriteriaFiltered));
            }
        }

        // With only the "all" tab there is nothing to switch between. This assumes the activity's
        // layout already holds the indicator view when the adapter is constructed.
        if (tabs.size() < 2) {
            final TabPageIndicator tabPageIndicator = (TabPageIndicator) activity.findViewById(R.id.titles);
            // hide tab page indicator if less than 2 tabs
            tabPageIndicator.setVisibility(View.GONE);
        }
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
     * Stores only fragments that have been built, numbered contiguously, so a restore can read
     * keys from 0 to the stored count minus one.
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


    public void onTabSelected(int position) {
        // only refresh the selected tab if its content has already been built
        if (tabs.get(position).hasContent()) {
            tabs.get(position).refreshContent();
        }
    }


    public void refreshContent() {
        // only update the tabs that have already been loaded, avoiding
        // updating a tab that hasn't been loaded before
        for (TabContent eachTab : tabs) {
            if (eachTab.hasContent()) {
                eachTab.refreshContent();
            }
        }
    }


    /**
     * The search criteria are kept and added to every tab on each later refresh; passing null
     * clears the search.
     */
    public void showSearchResults(Criteria<Page> searchCriteria) {
        this.searchCriteria = searchCriteria;

        refreshContent();
    }


    private final class PagesTabContent extends TabContent {

        private Criteria<Page> tabCriteria;


        private PagesTabContent(CharSequence title, Criteria<Page> tabCriteria) {
            super(title);

            this.tabCriteria = tabCriteria;
        }


        @Override
        public Fragment buildContent() {
            final PagesFragment pagesFragment = new PagesFragment();

            // we hook in here, because we may have a cached list adapter and we might be restoring
            // a fragment instead of building a new one from scratch. we need to update the list for
            // whenever it's first visible
            pagesFragment.setPagesFragmentListener(new PagesFragment.PagesFragmentListener() {
                @Override
                public void onStart() {
                    refreshContent();
                }
            });

            return pagesFragment;
        }


        @Override
        public void refreshContent() {
            // Callers check hasContent first, so this normally returns the fragment that already
            // exists rather than building one.
            final PagesFragment pagesFragment = (PagesFragment) getContent();

            // keep the current scroll position. important for when the list adapter is updated
            // view changes, everything else stays the same.
            int currentScrollTo = 0;

            // While a search is active the scroll position is not kept, and the list opens at the
            // top.
            if (searchCriteria == null) {
                currentScrollTo = pagesFragment.getListPosition(currentScrollTo);
            }

            final CompositeCriteria<Page> searchTabCriteria = new CompositeCriteria<Page>();
            searchTabCriteria.addCriteria(tabCriteria);
            if (searchCriteria != null) {
                searchTabCriteria.addCriteria(searchCriteria);
            }

            final SectionListAdapter<Page> sectionsAdapter = createAdapter(searchTabCriteria);

            // updating the contained list fragment's adapter will cause the view to be updated. pretty
            // useful, no need to swap views out here
            pagesFragment.setListAdapter(sectionsAdapter);

            // restore the previous scroll position. must wait until the list fragment has an adapter
            if (pagesFragment.isListLoaded() && ! sectionsAdapter.isEmpty() && searchCriteria == null) {

                // scroll to old position. set to the max scroll in case the adapter's contents were
                // reduced and old position can't be scrolled to
                if (currentScrollTo >= sectionsAdapter.getCount()) {
                    pagesFragment.setListPosition(sectionsAdapter.getCount() - 1);
                } else {
                    pagesFragment.setListPosition(currentScrollTo);
                }
            }
        }


        private SectionListAdapter<Page> createAdapter(Criteria<Page> searchTabCriteria) {
            Log.i(TAG, "Pages Loading");
            final List<Page> pages = appState.loadData().
                    findPages(searchTabCriteria, comparator);
            Log.i(TAG, "Pages Loaded");

            // Read on every build, so the favourite markers follow the current feature flag.
            boolean supportsFavorites = appState.loadData().getFestival().featureEnabled("favorite-pages");

            final PageListAdapter pagesAdapter = new PageListAdapter(activity, pages, supportsFavorites);

            final SectionListAdapter<Page> sectionsAdapter =
                    new SectionListAdapter<Page>( (LayoutInflater) activity.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE ), pagesAdapter, listHeaderColor, listHeaderTextColor ) {
                        @Override
                        protected String computeSectionName(Page page) {
                            // Drag-and-drop lists and pages with an empty title get no section
                            // header; otherwise the section is the upper-cased first letter of the
                            // title.
                            return (ordering == PageListButtonConfig.Ordering.DragAndDrop || page.getTitle().isEmpty()) ? null : page.getTitle().substring(0, 1).toUpperCase(Locale.getDefault() );
                        }
                    };

            return sectionsAdapter;
        }
    }
}
