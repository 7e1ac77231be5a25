// Stand-in for ViewPagerIndicator's TabPageIndicator (com.viewpagerindicator), whose published
// build lacks setTabBackground and setTextColors: a scrolling strip with one tab per page title of
// the pager's adapter; a tab click selects its page and the selected page's tab is selected.
package com.viewpagerindicator;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {

	private final LinearLayout mTabLayout;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private Drawable mTabBackground;
	private ColorStateList mTextColors;

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		mTabLayout = new LinearLayout(context);
		addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** The background of each tab (a state list with a selected state); null keeps the default look. */
	public void setTabBackground(Drawable background) {
		mTabBackground = background;
		notifyDataSetChanged();
	}

	/** The text colours of the tabs (with a selected state); null keeps the default look. */
	public void setTextColors(ColorStateList colors) {
		mTextColors = colors;
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view) {
		if (mViewPager == view) {
			return;
		}
		if (mViewPager != null) {
			mViewPager.setOnPageChangeListener(null);
		}
		if (view.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		mViewPager = view;
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		if (mViewPager == null) {
			return;
		}
		mTabLayout.removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			CharSequence title = adapter.getPageTitle(i);
			addTab(i, title == null ? "" : title);
		}
		setCurrentItem(mViewPager.getCurrentItem());
		requestLayout();
	}

	private void addTab(final int index, CharSequence text) {
		TextView tab = new TextView(getContext());
		tab.setText(text);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine(true);
		// The library styles its tabs from a theme attribute; here bold text and 12 dp padding are
		// fixed.
		tab.setTypeface(Typeface.DEFAULT_BOLD);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		tab.setPadding(padding, padding / 2, padding, padding / 2);
		tab.setFocusable(true);
		if (mTabBackground != null) {
			Drawable.ConstantState state = mTabBackground.getConstantState();
			tab.setBackgroundDrawable(state != null ? state.newDrawable().mutate() : mTabBackground);
		}
		if (mTextColors != null) {
			tab.setTextColor(mTextColors);
		}
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(index);
			}
		});
		mTabLayout.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
	}

	/**
	 * Private, and it only marks the tab; the library's public setCurrentItem also moves the pager
	 * to that page.
	 */
	private void setCurrentItem(int item) {
		int count = mTabLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			View tab = mTabLayout.getChildAt(i);
			boolean selected = i == item;
			tab.setSelected(selected);
			if (selected) {
				// The library posts this scroll to run after layout. Here it runs at once, so tabs
				// just made by notifyDataSetChanged still read a left edge and width of 0.
				smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentItem(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}
}
