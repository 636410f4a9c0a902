/*
 * Static help screen for the Wi-Fi setup; its back button only finishes, returning to the screen
 * that opened it.
 */
package com.norvidor.switchproduct.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.norvidor.switchproduct.R;

/**
 * The steps of the Wi-Fi setup.
 */
public class WifiConfigureHelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cfg_help);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
