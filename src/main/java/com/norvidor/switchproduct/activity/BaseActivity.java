/*
 * Gives each screen three things: the application object, a database helper opened on first use
 * and released in onDestroy, and, only after initActivityManager, a manager of embedded screens.
 * Each lifecycle callback here forwards to that manager after the screen's own work.
 */
package com.norvidor.switchproduct.activity;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.os.Bundle;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.norvidor.switchproduct.SwitchApplication;
import com.norvidor.switchproduct.db.DatabaseHelper;

/**
 * Base of the screens: the application, the database helper (released when the screen ends) and,
 * for a screen that embeds others, the local activity manager that creates, resumes, pauses and
 * ends them together with it.
 */
public class BaseActivity extends Activity {

	protected SwitchApplication mApplication;

	private DatabaseHelper mDatabaseHelper;

	private LocalActivityManager mLocalActivityManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast holds only while the manifest names SwitchApplication as the application class.
		mApplication = (SwitchApplication) getApplication();
	}

	/**
	 * Creates the manager for embedded screens; called by a screen that embeds others.
	 */
	protected void initActivityManager(Bundle savedInstanceState) {
		// The true argument keeps one embedded screen active at a time.
		mLocalActivityManager = new LocalActivityManager(this, true);
		// Must run from onCreate, because the forwards in onResume, onPause, onStop and onDestroy
		// do nothing while the manager is null.
		mLocalActivityManager.dispatchCreate(savedInstanceState);
	}

	public LocalActivityManager getLocalActivityManager() {
		return mLocalActivityManager;
	}

	/**
	 * OpenHelperManager counts its users, so one release must match this one get. Caching the
	 * helper here keeps repeated calls from adding to the count.
	 */
	public synchronized DatabaseHelper getHelper() {
		if (mDatabaseHelper == null) {
			mDatabaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return mDatabaseHelper;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mLocalActivityManager != null) {
			mLocalActivityManager.dispatchResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mLocalActivityManager != null) {
			// Passing isFinishing tells the embedded screens whether they are being ended or only
			// paused.
			mLocalActivityManager.dispatchPause(isFinishing());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mLocalActivityManager != null) {
			mLocalActivityManager.dispatchStop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLocalActivityManager != null) {
			mLocalActivityManager.dispatchDestroy(isFinishing());
		}
		// Locked on the same monitor as getHelper, so a helper being created on another thread is
		// neither missed nor released twice.
		synchronized (this) {
			if (mDatabaseHelper != null) {
				OpenHelperManager.releaseHelper();
				mDatabaseHelper = null;
			}
		}
	}
}
