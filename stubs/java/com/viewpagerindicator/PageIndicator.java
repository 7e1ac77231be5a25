// Stand-in for ViewPagerIndicator's PageIndicator (com.viewpagerindicator): an indicator that
// follows a ViewPager and passes the pager's page changes on to its own listener.
package com.viewpagerindicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

	void setViewPager(ViewPager view);

	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	void notifyDataSetChanged();
}
