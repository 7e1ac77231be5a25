// Stand-in for ActionBarCompat's ActionBar (org.mariotaku.actionbarcompat): hands the calls on to
// the platform action bar when the window has one, and sets the activity's title.
package org.mariotaku.actionbarcompat;

import android.app.Activity;

public class ActionBar {

	private final Activity mActivity;

	ActionBar(Activity activity) {
		mActivity = activity;
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		android.app.ActionBar bar = mActivity.getActionBar();
		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
		}
	}

	public void setTitle(int resId) {
		mActivity.setTitle(resId);
	}

	public void setTitle(CharSequence title) {
		mActivity.setTitle(title);
	}
}
