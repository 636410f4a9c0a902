/*
 * Lets the user set a one-shot delay after which the controlled switch toggles, and shows the
 * delay currently stored on the device. On create it reads the device from the application, fills
 * the delay presets and binds the views. It then runs RefreshTask, which queries the device over
 * UDP and, on success, updates the stored timer string and redraws through refreshView. Saving
 * builds a timer record with getTimerData from the chosen radio button or the typed minutes and
 * sends it in SaveTask. Only a success status writes the new timer string back to the device
 * object and the application. ClearRadio ties the four radio groups together so that only one
 * button across all of them stays checked.
 */
package com.norvidor.switchproduct.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norvidor.switchproduct.R;
import com.norvidor.switchproduct.SwitchApplication;
import com.norvidor.switchproduct.common.CommonUnit;
import com.norvidor.switchproduct.db.data.ManageDevice;
import com.norvidor.switchproduct.udpcommunication.Other;
import com.norvidor.switchproduct.udpcommunication.ParseDataUnit;
import com.norvidor.switchproduct.udpcommunication.SocketSendData;
import com.norvidor.switchproduct.udpcommunication.UDPAccesser;
import com.norvidor.switchproduct.udpdata.DeviceTimeParam;
import com.norvidor.switchproduct.udpdata.TimerInfo;
import com.norvidor.switchproduct.view.OnSingleClickListener;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Date;

public class SetDelayActivity extends BaseActivity {
	private ManageDevice mDeviceData;
	/**
	 * Parsed pieces of the device timer string: index 0 is read as a count and index 1 as the
	 * delay timer record.
	 */
	private String[] nTimer;
	private RadioButton radio1;
	private RadioButton radio2;
	private RadioButton radio3;
	private RadioButton radio4;
	private RadioButton radio5;
	private RadioButton radio6;
	private RadioButton radio7;
	private EditText et_other;
	private RadioGroup radioGroup1;
	private RadioGroup radioGroup2;
	private RadioGroup radioGroup3;
	private RadioGroup radioGroup4;
	/**
	 * Delay presets in minutes, indexed by the 1 to 7 that getRadioId returns; index 7 is filled
	 * from the text field at save time.
	 */
	private String[] delaytime = new String[10];
	/**
	 * Timer string last built by getTimerData; SaveTask stores it on the device only after a
	 * success reply.
	 */
	private String updataTimer;
	private ImageButton mBackButton;
	private ImageButton mSaveButton;
	private TextView mTitleView;
	private TextView mStatusText;
	private CheckBox cb_turn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contrl_delay);
		initData();
		initDelayTime();
		findView();
		initView();
		// Initial read of the device's timer; the status text shows a reading message until the
		// task finishes.
		new RefreshTask().execute();
	}

	private void initData() {
		// Device object shared through the application; a successful save hands it back through
		// setControlDevice.
		mDeviceData = mApplication.getmControlDevice();
		nTimer = ParseDataUnit.gettimerStr(mDeviceData.getTimer());
	}

	private void findView() {
		mBackButton = (ImageButton) findViewById(R.id.back);
		mSaveButton = (ImageButton) findViewById(R.id.save);
		mTitleView = (TextView) findViewById(R.id.title_view);
		mStatusText = (TextView) findViewById(R.id.tv_status);
		cb_turn = (CheckBox) findViewById(R.id.cb_turn);
		et_other = (EditText) findViewById(R.id.et_other);
		radioGroup1 = (RadioGroup) findViewById(R.id.radioGroup1);
		radioGroup2 = (RadioGroup) findViewById(R.id.radioGroup2);
		radioGroup3 = (RadioGroup) findViewById(R.id.radioGroup3);
		radioGroup4 = (RadioGroup) findViewById(R.id.radioGroup4);
		radio1 = (RadioButton) findViewById(R.id.radio1);
		radio2 = (RadioButton) findViewById(R.id.radio2);
		radio3 = (RadioButton) findViewById(R.id.radio3);
		radio4 = (RadioButton) findViewById(R.id.radio4);
		radio5 = (RadioButton) findViewById(R.id.radio5);
		radio6 = (RadioButton) findViewById(R.id.radio6);
		radio7 = (RadioButton) findViewById(R.id.radio7);

	}


	private void initDelayTime() {
		delaytime[0] = "0";
		delaytime[1] = "5";
		delaytime[2] = "10";
		delaytime[3] = "30";
		delaytime[4] = "60";
		delaytime[5] = "90";
		delaytime[6] = "120";
	}

	private void initView() {
		mBackButton.setOnClickListener(new OnSingleClickListener(){

			@Override
			public void doOnClick(View v) {
				finish();	
			}
			
		});
		mSaveButton.setOnClickListener(new OnSingleClickListener(){

			@Override
			public void doOnClick(View v) {
				// The timer record is built on the UI thread from the current widget state; only
				// the network exchange runs in the background.
				new SaveTask().execute(getTimerData());		
			}
			
		});
		mTitleView.setOnClickListener(new OnSingleClickListener(){

			@Override
			public void doOnClick(View v) {
				// Tapping the title reads the device again, but only when a network is available.
				if(CommonUnit.checkNetwork(SetDelayActivity.this)){
					new RefreshTask().execute();			
				}
		
			}
			
		});
		radioGroup1.setOnCheckedChangeListener(new ClearRadio());
		radioGroup2.setOnCheckedChangeListener(new ClearRadio());
		radioGroup3.setOnCheckedChangeListener(new ClearRadio());
		radioGroup4.setOnCheckedChangeListener(new ClearRadio());
	}

	/**
	 * Returns 1 to 7 for the first checked radio button, or 7 when none is checked, so the result
	 * can index delaytime directly and 7 selects the typed value.
	 */
	public int getRadioId() {
		int i = 7;
		if (radio1.isChecked())
			i = 1;
		else if (radio2.isChecked())
			i = 2;
		else if (radio3.isChecked())
			i = 3;
		else if (radio4.isChecked())
			i = 4;
		else if (radio5.isChecked())
			i = 5;
		else if (radio6.isChecked())
			i = 6;
		else if (radio7.isChecked())
			i = 7;
		return i;
	}

	/**
	 * The seven buttons sit in four groups, so each group alone would allow one checked button per
	 * group. Checking a button clears the other three groups and re-checks the chosen one.
	 * Callbacks for any other id, including the -1 that clearCheck reports, return early, so the
	 * clears do not cascade into further clears.
	 */
	class ClearRadio implements android.widget.RadioGroup.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (group == null)
				return;

			if (group == radioGroup1) {
				if (checkedId == R.id.radio1 || checkedId == R.id.radio2) {
					radioGroup2.clearCheck();
					radioGroup3.clearCheck();
					radioGroup4.clearCheck();
					group.check(checkedId);
				} else {
					return;
				}
			} else if (group == radioGroup2) {
				if (checkedId == R.id.radio3 || checkedId == R.id.radio4) {
					radioGroup1.clearCheck();
					radioGroup3.clearCheck();
					radioGroup4.clearCheck();
					group.check(checkedId);
				} else {
					return;
				}
			} else if (group == radioGroup3) {
				if (checkedId == R.id.radio5 || checkedId == R.id.radio6) {
					radioGroup1.clearCheck();
					radioGroup2.clearCheck();
					radioGroup4.clearCheck();
					group.check(checkedId);
				} else {
					return;
				}
			} else if (group == radioGroup4) {
				if (checkedId == R.id.radio7) {
					radioGroup1.clearCheck();
					radioGroup2.clearCheck();
					radioGroup3.clearCheck();
					group.check(checkedId);
				} else {
					return;
				}
			} else {
				return;
			}

		}

	}

	private void refreshView() {
		// Hour and minute fields of the delay record are hex strings, hence the base-16 parsing
		// below.
		TimerInfo delayTimer = ParseDataUnit.getTimeDetail(nTimer[1]);
		if (delayTimer.getEnable().equals("01")) {
			cb_turn.setChecked(true);

			Date date = new Date();
			int getNowHour = date.getHours();
			int getNowMin = date.getMinutes();
			int TimeronHou = Integer.parseInt(delayTimer.getOn_hour(), 16);
			int TimeronMin = Integer.parseInt(delayTimer.getOn_min(), 16);
			int TimeroffHou = Integer.parseInt(delayTimer.getOff_hour(), 16);
			int TimeroffMin = Integer.parseInt(delayTimer.getOff_min(), 16);
			// This fallback of 10 minutes reaches the text field when neither event is pending.
			int delytime = 10;
			String tv_status_text = getString(R.string.delay_unopen_or_done);
			// A flag of 00 marks the event still pending, matching getTimerData: start 00 means
			// the turn-on is pending, otherwise done 00 means the turn-off is pending.
			if (delayTimer.getStart().equals("00")) {

				// minutes left until the switch turns on, wrapping past midnight
				delytime = TimeronHou * 60 + TimeronMin
						- (getNowHour * 60 + getNowMin);
				// Wraps past midnight: with the time now 23:50 and the switch due on at 00:10, 10
				// - 1430 = -1420, plus 1440 gives 20 minutes.
				if (delytime < 0) {
					delytime = delytime + 24 * 60;
				}
				tv_status_text = delytime + getString(R.string.the_swtich_will_open);

			} else if (delayTimer.getDone().equals("00")) {

				// minutes left until the switch turns off, wrapping past midnight
				delytime = TimeroffHou * 60 + TimeroffMin
						- (getNowHour * 60 + getNowMin);
				if (delytime < 0) {
					delytime = delytime + 24 * 60;
				}
				tv_status_text = delytime + getString(R.string.the_swtich_will_close);

			}

			mStatusText.setText(tv_status_text);
			// The remaining minutes go into the free-entry field, so radio7 is selected to make
			// that field the active choice.
			radio7.setChecked(true);
			et_other.setText(String.valueOf(delytime));
		} else {
			// With the timer disabled, the first preset is selected and the checkbox is cleared.
			radio1.setChecked(true);
			cb_turn.setChecked(false);
			mStatusText.setText(R.string.delay_unopen_or_done);
		}

	}

	class RefreshTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mStatusText.setText(R.string.dataReading);
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			DatagramSocket mSocket = null;
			UDPAccesser mUDPAccesser = new UDPAccesser(SetDelayActivity.this);
			SocketSendData mSocketSendData;
			// Up to three attempts, each on a fresh socket; a socket error stops retrying, while a
			// missing or short reply tries again.
			for (int i = 0; i < 3; i++) {
				try {
					mSocket = new DatagramSocket();
					mSocketSendData = mUDPAccesser.getSendData(mSocket, "6500",
							mDeviceData, null);
					mUDPAccesser.sendAccesser(mSocket, mSocketSendData,
							mDeviceData, SwitchApplication.mServerList);
					result = mUDPAccesser.getResult(mSocket, mDeviceData,
							SwitchApplication.mServerList);
					mSocket.close();
					// Replies shorter than 96 characters count as no answer.
					if (result != null && result.length() >= 96) {
						return result;
					}
				} catch (SocketException e) {
					e.printStackTrace();
					break;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				mStatusText.setText(R.string.timeOut);
			} else {
				int status = ParseDataUnit.getStatus(result);
				// A non-zero status is shown as error text and the view is left as it was.
				if (status != 0) {
					mStatusText.setText(Other.returnError(status));
					return;
				}
				String loginResult[] = ParseDataUnit.getLoginResult(result);
				if (loginResult != null) {
					// Indices 2, 0 and 6 of the login result hold the timer, magic and lock values
					// kept on the device; nTimer is parsed again so refreshView reads the new
					// timer.
					mDeviceData.setTimer(loginResult[2]);
					nTimer = ParseDataUnit.gettimerStr(mDeviceData.getTimer());
					mDeviceData.setMagic(loginResult[0]);
					mDeviceData.setDeviceLock(loginResult[6]);
				}
				// Runs even when no login result was parsed, redrawing from the timer already
				// held.
				refreshView();
			}
		}

	}

	// Builds a one-shot timer that toggles the switch after the chosen delay
	private DeviceTimeParam getTimerData() {
		DeviceTimeParam mDeviceTimeParam = new DeviceTimeParam();
		TimerInfo timerSetDelay = new TimerInfo();
		Date date = new Date();
		int getStartHour = date.getHours();
		int getStartMin = date.getMinutes();
		if (cb_turn.isChecked())
			timerSetDelay.setEnable("01");
		else
			timerSetDelay.setEnable("00");

		String now_hour, now_min, set_hour, set_min;
		// Pads to two digits, e.g. 7 becomes "07"; the same is done for the end time below.
		if (String.valueOf(getStartHour).length() == 1) {
			now_hour = "0" + getStartHour;
		} else {
			now_hour = String.valueOf(getStartHour);
		}
		if (String.valueOf(getStartMin).length() == 1) {
			now_min = "0" + getStartMin;
		} else {
			now_min = String.valueOf(getStartMin);
		}
		if (et_other.getText().toString() == "") {
			delaytime[7] = "10";
		} else {
			delaytime[7] = et_other.getText().toString();
		}

		// delaytime[7] was just filled, so radio7 picks the typed minutes and radios 1 to 6 pick
		// the presets.
		String edittextValue = delaytime[getRadioId()];
		if (edittextValue.equals("")) {
			edittextValue = "10";
		}

		int delayValue = Integer.parseInt(edittextValue);
		int endhou,endmin;
		
		// Caps the delay at one day (1440 minutes), so the end time lands at most on the same
		// clock time the next day.
		if(delayValue>=1440){
			delayValue=1440;
		}
		// Worked case: start 22:50 with a delay of 90 gives hour 22+1=23 and minute 50+30=80,
		// which carries to 24:20, and the wrap below makes it 00:20.
		if(delayValue>=60){
			endhou=getStartHour+delayValue/60;
			endmin=getStartMin+delayValue%60;
			if(endmin>=60){
				endhou++;
				endmin=endmin-60;
			}
			
		}else{
			endhou=getStartHour;
			endmin=getStartMin+delayValue;
			if(endmin>=60){
				endhou++;
				endmin=endmin-60;
			}
		}

		// A single subtraction is enough, since the capped delay keeps the hour below 48.
		if (endhou >= 24) {
			endhou = endhou - 24;
		}

		if (String.valueOf(endhou).length() == 1) {
			set_hour = "0" + endhou;
		} else {
			set_hour = String.valueOf(endhou);
		}
		if (String.valueOf(endmin).length() == 1) {
			set_min = "0" + endmin;
		} else {
			set_min = String.valueOf(endmin);
		}

		// If the switch is on, the record starts now and turns off at the end time; otherwise it
		// turns on at the end time, with now as the off time. The start and done flags mark which
		// event is pending, as refreshView reads them.
		if (mDeviceData.getSwitchStatus() == 1) {
			timerSetDelay.setStart("01");
			timerSetDelay.setDone("00");
			timerSetDelay.setOn_hour(Other.to16(Integer.parseInt(now_hour)));
			timerSetDelay.setOn_min(Other.to16(Integer.parseInt(now_min)));
			timerSetDelay.setOff_hour(Other.to16(Integer.parseInt(set_hour)));
			timerSetDelay.setOff_min(Other.to16(Integer.parseInt(set_min)));
		} else {
			timerSetDelay.setStart("00");
			timerSetDelay.setDone("01");
			timerSetDelay.setOn_hour(Other.to16(Integer.parseInt(set_hour)));
			timerSetDelay.setOn_min(Other.to16(Integer.parseInt(set_min)));
			timerSetDelay.setOff_hour(Other.to16(Integer.parseInt(now_hour)));
			timerSetDelay.setOff_min(Other.to16(Integer.parseInt(now_min)));
		}
		String timerConfig = timerSetDelay.getTimer();

		// Keeps the stored timer from character 8 onward and merges the new record into it through
		// Other.insertData.
		String timeEn = mDeviceData.getTimer().substring(8,
				mDeviceData.getTimer().length());
		String newtimer = Other.insertData(timerConfig, 0, 16, timeEn);

		// A stored count of 0 is sent as 1.
		int ccount = Integer.parseInt(nTimer[0]) == 0 ? 1 : Integer
				.parseInt(nTimer[0]);

		// Kept in a field so SaveTask can write the same string back to the device after a success
		// reply.
		updataTimer = "0" + ccount + "000000" + newtimer;

		mDeviceTimeParam.setTime(updataTimer);
		mDeviceTimeParam.setDeviceName(Other.deviceNameTo(mDeviceData
				.getDeviceName()));
		mDeviceTimeParam.setDeviceLock(mDeviceData.getDeviceLock());
		return mDeviceTimeParam;
	}

	class SaveTask extends AsyncTask<DeviceTimeParam, Void, String> {
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(SetDelayActivity.this);
			progressDialog.setMessage(SetDelayActivity.this.getString(R.string.saving));
			// Touching outside only closes the dialog; the save task keeps running.
			progressDialog.setCanceledOnTouchOutside(true);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(DeviceTimeParam... params) {
			// The payload joins the timer string, the encoded device name and the lock, in that
			// order.
			String oder = params[0].getTime() + params[0].getDeviceName()
					+ params[0].getDeviceLock();
			DatagramSocket clientSocket = null;
			UDPAccesser mUDPAccesser = new UDPAccesser(SetDelayActivity.this);
			SocketSendData mSocketSendData;
			for (int i = 0; i < 3; i++) {
				try {
					clientSocket = new DatagramSocket();
					mSocketSendData = mUDPAccesser.getSendData(clientSocket,
							"6800", mDeviceData, oder);
					mUDPAccesser.sendAccesser(clientSocket, mSocketSendData,
							mDeviceData, SwitchApplication.mServerList);
					String dataBuffer = mUDPAccesser.getResult(clientSocket,
							mDeviceData, SwitchApplication.mServerList);
					clientSocket.close();
					if (dataBuffer != null) {
						// Only a reply of exactly 96 characters counts as an answer; anything else
						// is retried, up to three tries.
						if (dataBuffer.length() == 96) {
							return dataBuffer;
						}
					}
				} catch (SocketException e) {
					e.printStackTrace();
					break;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (result != null) {
				int retStatus = ParseDataUnit.getStatus(result);
				// On an error status the alert closes the screen once it is acknowledged, and the
				// old timer is kept.
				if (retStatus != 0) {
					new AlertDialog.Builder(SetDelayActivity.this).setMessage(Other.returnError(retStatus))
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									finish();
								}
							}).show();
				} else {
					// The new timer is stored only after a zero status, so a failed save leaves
					// the old timer in place.
					mDeviceData.setTimer(updataTimer);
					mApplication.setControlDevice(mDeviceData);
					finish();
				}
			} else {
				// On timeout the screen stays open, so the user can save again.
				Toast.makeText(SetDelayActivity.this, R.string.timeOut, Toast.LENGTH_LONG).show();
			}
		}

	}
}
