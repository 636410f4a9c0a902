/*
 * Dialog screen for choosing an hour and a minute on two wheels. It opens at the values passed in
 * as text and, on save, returns the current wheel positions as text with RESULT_OK; cancel returns
 * nothing.
 */
package com.norvidor.switchproduct.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norvidor.switchproduct.R;
import com.norvidor.switchproduct.view.NumericWheelAdapter;
import com.norvidor.switchproduct.view.WheelView;

/**
 * Time picker shown as a dialog: takes "INTENT_HOUR" and "INTENT_MIN" as text and, on save,
 * gives back the chosen ones the same way.
 */
public class ControlAlertTimeActivity extends Activity {

	private WheelView mHour;
	private WheelView mMins;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contrl_alert_time);
		mHour = (WheelView) findViewById(R.id.hour);
		mMins = (WheelView) findViewById(R.id.mins);
		// Both ranges start at 0, so an item index equals the value it shows, which lets the
		// extras be used directly as indexes.
		mHour.setAdapter(new NumericWheelAdapter(0, 23));
		mMins.setAdapter(new NumericWheelAdapter(0, 59));
		// The extra is parsed as a decimal number, so "07" selects item 7.
		mHour.setCurrentItem(Integer.parseInt(getIntent().getStringExtra("INTENT_HOUR")));
		mMins.setCurrentItem(Integer.parseInt(getIntent().getStringExtra("INTENT_MIN")));

		Button save = (Button) findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// Written without padding: hour 7 comes back as "7", not "07".
				data.putExtra("INTENT_HOUR", String.valueOf(mHour.getCurrentItem()));
				data.putExtra("INTENT_MIN", String.valueOf(mMins.getCurrentItem()));
				setResult(RESULT_OK, data);
				finish();
			}
		});
		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing without setResult leaves the caller with RESULT_CANCELED.
				finish();
			}
		});
	}
}
