// Stand-in for ActionBarCompat's ActionBarFragmentActivity (org.mariotaku.actionbarcompat), which no
// registry serves: a support-v4 FragmentActivity whose support action bar is the platform's own.
package org.mariotaku.actionbarcompat;

import android.support.v4.app.FragmentActivity;

public class ActionBarFragmentActivity extends FragmentActivity {

	private ActionBar mActionBar;

	public ActionBar getSupportActionBar() {
		if (mActionBar == null) {
			mActionBar = new ActionBar(this);
		}
		return mActionBar;
	}

	public boolean requestSupportWindowFeature(int featureId) {
		return requestWindowFeature(featureId);
	}
}
