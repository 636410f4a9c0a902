/*
 * Keeps the time of the last accepted click for each listener instance; since it starts at 0 the
 * first click always passes, and one exactly 500 ms later passes too.
 */
package com.norvidor.switchproduct.view;

import android.view.View;

/**
 * Hands a click to doOnClick once; a repeat on the same listener within MIN_CLICK_DELAY_TIME
 * milliseconds is ignored.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {

	private static final int MIN_CLICK_DELAY_TIME = 500;

	private long mLastClickTime = 0;

	public abstract void doOnClick(View v);

	@Override
	public void onClick(View v) {
		long now = System.currentTimeMillis();
		if (now - mLastClickTime >= MIN_CLICK_DELAY_TIME) {
			mLastClickTime = now;
			doOnClick(v);
		}
	}
}
