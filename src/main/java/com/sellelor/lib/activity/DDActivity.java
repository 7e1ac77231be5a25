/*
 * Base Android activity whose onCreate only forwards to the platform.
 */
package com.sellelor.lib.activity;

import android.app.Activity;
import android.os.Bundle;

public class DDActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
