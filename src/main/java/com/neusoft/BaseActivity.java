/*
 * Subclasses inherit the bookkeeping: onResume records the class name and onPause clears it.
 */
package com.neusoft;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens. It remembers which screen is in front, for AppInfo.isTopActivity.
 */
public class BaseActivity extends FragmentActivity {

	static String resumedActivity;

	@Override
	protected void onResume() {
		super.onResume();
		resumedActivity = getClass().getName();
	}

	@Override
	protected void onPause() {
		// Clears only its own name, so a name another screen has already recorded is kept.
		if (getClass().getName().equals(resumedActivity)) {
			resumedActivity = null;
		}
		super.onPause();
	}
}
