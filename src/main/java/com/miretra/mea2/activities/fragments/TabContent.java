/*
 * Holds a tab title and builds its fragment once, on first request, caching it for later calls;
 * hasContent lets callers skip tabs whose fragment was never built.
 */
package com.miretra.mea2.activities.fragments;

import android.support.v4.app.Fragment;

public abstract class TabContent {

    private Fragment fragment = null;

    private final CharSequence title;


    public TabContent(CharSequence title) {
        this.title = title;
    }


    public Fragment getContent() {
        if (fragment == null) {
            fragment = buildContent();
        }

        return fragment;
    }


    public abstract Fragment buildContent();


    public CharSequence getTitle() {
        return title;
    }


    /**
     * Does nothing by default, so callers may invoke it on every tab.
     */
    public void refreshContent() {
        // overridden by tabs whose content can be refreshed
    }


    public boolean hasContent() {
        return fragment != null;
    }
}
