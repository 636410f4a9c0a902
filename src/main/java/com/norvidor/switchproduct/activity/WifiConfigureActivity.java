/*
 * Lets the user send the phone's current Wi-Fi name and password to a device through
 * BLNetworkUnit, while a full-screen popup shows a 60-second progress bar. onResume calls
 * checkWifi, which reads the connected SSID and gateway and refills the password last saved for
 * that SSID. Submit checks the SSID, opens the popup, saves the password and starts configuration.
 * Each library callback sets mConfigSuccess and posts to ConfigHander, which shows the result and
 * stops the ticking loadThread. Closing the popup stops configuration and, after a success, moves
 * on to MenuActivity.
 */
package com.norvidor.switchproduct.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.BLNetworkUnit.BLNetworkUnit;

import com.norvidor.switchproduct.R;
import com.norvidor.switchproduct.common.CommonUnit;
import com.norvidor.switchproduct.udpcommunication.Other;
import com.norvidor.switchproduct.view.OnSingleClickListener;

public class WifiConfigureActivity extends BaseActivity {

	private ImageButton mHelpButton, mRefreshButton;

	private TextView mErrorWifi, mConFigResult;

	private EditText mSsidValue, mPassWord;

	private CheckBox mShowPassword;

	private Button mSubmitButton;

	private LinearLayout mBodyLayout;

	private ProgressBar mProgressBar;

	/**
	 * Seconds shown on the bar so far. popShow resets it to 0 and each loadThread run adds 1.
	 */
	private int mNewProgress;
	private Handler handler = new Handler();

	private PopupWindow mPopAlert;

	/**
	 * Bound to the looper of the thread that builds the activity, so handleMessage touches views
	 * there, whatever thread the library callbacks run on.
	 */
	private ConfigHander mConfigHander = new ConfigHander(Looper.myLooper());

	private String mSSID, mWifiGateWay;

	/**
	 * Serves both as the progress bar maximum and as the number of one-second ticks, so a full bar
	 * means 60 seconds.
	 */
	private int MAX_CONFIG_TIME = 60;

	/**
	 * Written by the configuration callbacks and read by ConfigHander and the close button to
	 * choose the result text and the next screen.
	 */
	private boolean mConfigSuccess = false;

	private SharedPreferences mWifiSharedPreferences;

	private BLNetworkUnit mBlNetworkUnit = BLNetworkUnit.getBLNetworkUnit();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cfg);
		// Maps each SSID to the password last submitted for it, so checkWifi can refill the field
		// for a known network.
		mWifiSharedPreferences = this.getSharedPreferences("switch_cfg_wifi",
				MODE_PRIVATE);
		findView();
		initView();
		initMenu();
	}

	private void findView() {
		mBodyLayout = (LinearLayout) findViewById(R.id.body_layout);
		mHelpButton = (ImageButton) findViewById(R.id.help);
		mRefreshButton = (ImageButton) findViewById(R.id.refresh);
		mErrorWifi = (TextView) findViewById(R.id.errorWifi);
		mSsidValue = (EditText) findViewById(R.id.ssid_value);
		mPassWord = (EditText) findViewById(R.id.pass);
		mShowPassword = (CheckBox) findViewById(R.id.pass_show);
		mSubmitButton = (Button) findViewById(R.id.submit);
	}

	private void initView() {
		mHelpButton.setOnClickListener(new OnSingleClickListener() {
			public void doOnClick(View v) {
				Intent intent = new Intent();
				intent.setClass(WifiConfigureActivity.this,
						WifiConfigureHelpActivity.class);
				startActivity(intent);
			}
		});
		mShowPassword
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mPassWord
									.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
											| InputType.TYPE_CLASS_TEXT);
						} else {
							mPassWord
									.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
											| InputType.TYPE_CLASS_TEXT);
						}
					}
				});
		mRefreshButton.setOnClickListener(new OnSingleClickListener() {
			public void doOnClick(View v) {
				checkWifi();
			}
		});
		mSubmitButton.setOnClickListener(new OnSingleClickListener() {
			public void doOnClick(View v) {
				// Takes the edited field rather than the detected SSID, so a name the user typed
				// over the prefilled one is what gets checked and sent.
				mSSID = mSsidValue.getText().toString();
				if (checkSSID(mSSID)) {
					// The popup is shown first so the progress and the result have somewhere to
					// appear while configuration runs.
					popShow();
					ConfigWiFi();
				} else {
					Toast.makeText(WifiConfigureActivity.this,
							R.string.err_ssid, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	private void ConfigWiFi() {
		SharedPreferences.Editor editor = mWifiSharedPreferences.edit();
		// Stored under the SSID before sending, whatever the outcome, so the next checkWifi on
		// this network restores it.
		editor.putString(mSSID, mPassWord.getText().toString());
		editor.commit();

		// Uses the gateway that the last checkWifi found while Wi-Fi was connected.
		mBlNetworkUnit.BLNetworkUnit_NetworkConfigration(
				WifiConfigureActivity.this, mWifiGateWay, mSSID, mPassWord
						.getText().toString(),
				new BLNetworkUnit.BLNetworkUnit_Callback() {

					@Override
					public void Configration_Success() {
						mConfigSuccess = true;
						// Both outcomes send the same empty message, and the handler tells them
						// apart only by mConfigSuccess, so the flag must be set before sending.
						mConfigHander.sendMessage(new Message());
						Log.d("BLNetworkUnit-jni", "configration success!");
					}

					@Override
					public void Configration_Timeout() {
						mConfigSuccess = false;
						mConfigHander.sendMessage(new Message());
						Log.d("BLNetworkUnit-jni", "configration timeout!");
					}
				});
	}

	private void initMenu() {
		LayoutInflater layoutInflater = getLayoutInflater();
		View alertLayout = layoutInflater.inflate(R.layout.cfg_alert, null);

		mConFigResult = (TextView) alertLayout.findViewById(R.id.title);
		mProgressBar = (ProgressBar) alertLayout
				.findViewById(R.id.progressBar1);
		mProgressBar.setMax(MAX_CONFIG_TIME);

		Button closebBt = (Button) alertLayout.findViewById(R.id.close);
		closebBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// On success this screen is replaced by MenuActivity. In every case configuration
				// is stopped and pending ticks are cancelled.
				mPopAlert.dismiss();
				if (mConfigSuccess) {
					Intent intent = new Intent(WifiConfigureActivity.this,
							MenuActivity.class);
					startActivity(intent);
					WifiConfigureActivity.this.finish();
				}
				mBlNetworkUnit.BLNetworkUnit_NetworkConfigration_Stop();
				handler.removeCallbacks(loadThread);
			}
		});

		mPopAlert = new PopupWindow(alertLayout, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	// show the configuration progress popup
	private void popShow() {
		// Reset so each submit starts the bar from zero, even after an earlier run was closed
		// partway.
		mNewProgress = 0;
		mPopAlert.showAtLocation((View) findViewById(R.id.cfg), Gravity.BOTTOM
				| Gravity.CENTER_HORIZONTAL, 0, 0);
		mPopAlert.setFocusable(true);
		mPopAlert.setTouchable(true);
		mPopAlert.setOutsideTouchable(false);
		mConFigResult.setText(getString(R.string.configing));
		// The first tick runs at once, so the bar shows 1 before a second has passed.
		handler.post(loadThread);
	}

	public void checkWifi() {
		WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);

		// Cleared first so that a failed lookup inside the try leaves an empty SSID, which then
		// fails the check below.
		mSSID = "";

		try {
			WifiInfo wi = wifi.getConnectionInfo();
			// One pair of surrounding double quotes is taken off, e.g. "\"home\"" becomes "home".
			mSSID = wi.getSSID().replaceAll("^\"(.*)\"$", "$1");
		} catch (Exception e) {
		}

		// The form is shown only when CommonUnit.isWifiConnect reports Wi-Fi and Other.isNull does
		// not flag the SSID. Otherwise the error text replaces the form.
		if (CommonUnit.isWifiConnect(this) && !Other.isNull(mSSID)) {
			mErrorWifi.setVisibility(View.GONE);
			mBodyLayout.setVisibility(View.VISIBLE);
			mSsidValue.setText(mSSID);
			// With no saved entry the default is null, so the password field is set to null.
			mPassWord.setText(mWifiSharedPreferences.getString(mSSID, null));
			mWifiGateWay = getGateWay();
		} else {
			mErrorWifi.setVisibility(View.VISIBLE);
			mBodyLayout.setVisibility(View.GONE);
		}
	}

	public String getGateWay() {
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		return Formatter.formatIpAddress(dhcpInfo.gateway);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// A touch that goes down outside any view that consumes it hides the soft keyboard.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}
	

	/**
	 * Scans from the last character and accepts only printable ASCII 0x21 to 0x7E, stopping at the
	 * first failure. "my wifi" fails on the space (0x20) and so does any non-ASCII letter. An
	 * empty string passes because the loop never runs.
	 */
	public boolean checkSSID(String ssid) {
		boolean valid = true;
		int i = ssid.length();
		while (--i >= 0) {
			int c = ssid.charAt(i);
			if (c < 0x21 || c > 0x7e) {
				valid = false;
				break;
			}
		}
		return valid;
	}

	class ConfigHander extends Handler {
		public ConfigHander(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mConfigSuccess) {
				mConFigResult.setText(R.string.configSuc);
			} else {
				mConFigResult.setText(R.string.configFal);
			}
			// Fills the bar and cancels the ticks whatever the outcome, so a result shown early is
			// not overwritten by later ticks.
			mProgressBar.setProgress(MAX_CONFIG_TIME);
			handler.removeCallbacks(loadThread);
			super.handleMessage(msg);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, so a network change made elsewhere refreshes the
		// SSID, password and gateway.
		checkWifi();
	}

	@Override
	protected void onDestroy() {
		// Stops configuration and ticks and dismisses the popup so neither outlives the activity.
		mBlNetworkUnit.BLNetworkUnit_NetworkConfigration_Stop();
		handler.removeCallbacks(loadThread);
		mPopAlert.dismiss();
		super.onDestroy();
	}

	Runnable loadThread = new Runnable() {
		@Override
		public void run() {
			mNewProgress += 1;
			mProgressBar.setProgress(mNewProgress);
			// The next tick is posted before the limit check, so on the 60th run removeCallbacks
			// cancels that very post and the loop ends. Without the check the count would run past
			// the maximum.
			handler.postDelayed(loadThread, 1000);
			if (mNewProgress == MAX_CONFIG_TIME) {
				handler.removeCallbacks(loadThread);
			}
		}
	};
	
}
