/*
 * Adds or edits one timer slot of the device held by the application, then saves it to the device
 * over UDP. onCreate reads the device, the slot index and the device's timer string split into
 * nTimer, then fills the screen. initArray must run before initTime, because initTime matches the
 * cycle text against dayNames. Start and end times come back from ControlAlertTimeActivity through
 * onActivityResult, keyed by request code. On save, getTimeData builds the new timer string, and
 * SaveTimeTask sends it. mUpdataTimer is written back to the device only when the reply has status
 * 0.
 */
package com.norvidor.switchproduct.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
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

public class ControlSetInActivity  extends BaseActivity{

	private ImageButton mBackButton;
	private TextView mTitle;
	private ImageButton mSaveButton;
	private CheckBox mEnable;
	private RelativeLayout mCircleChoose;
	private TextView mCircleText;
	private ImageButton mStartButton;
	private TextView mStartTime;
	private ImageButton mEndButton;
	private TextView mEndTime;
	/**
	 * Whether the on time and off time are sent; when false, getTimeData sends hour 30 and minute
	 * 62 for that half.
	 */
	private boolean mStartEnable = true;
	private boolean mEndEnable = true;
	/**
	 * Labels shown in the repeat dialog; index i lines up with dayNames[i] and flags[i].
	 */
	private String[] dayChoices = new String[7];
	/**
	 * Day texts joined into mCircleText and later matched with contains() to rebuild flags and the
	 * week bits.
	 */
	private String[] dayNames = new String[7];
	private boolean[] flags = new boolean[7];
	/**
	 * Cycle text parsed from an existing slot; it stays "" when adding, so every flag starts
	 * unticked.
	 */
	private String mTimeCycle = "";
	private String mSelectedTime = "";
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to pick which TextView
	 * gets the chosen time.
	 */
	private final int SELECT_START_TIME = 0; 
	private final int SELECT_FINISH_TIME = 1; 


	private ManageDevice mDeviceData;
	/**
	 * Device timer split by ParseDataUnit; element 0 is parsed as the slot count and element
	 * OpRange is the slot being edited.
	 */
	private String[] nTimer;
	private boolean isAddNew;
	/**
	 * Slot index from the intent, default 0; it indexes nTimer and also sets the 16-character
	 * range replaced in getTimeData.
	 */
	private int OpRange;
	/**
	 * New full timer string built in getTimeData; it is stored on the device only after a
	 * successful save.
	 */
	private String mUpdataTimer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contrl_set_in);
		
		mDeviceData = mApplication.getmControlDevice();
		OpRange = getIntent().getIntExtra("INTENT_TIME_COUNT", 0);
		// Must run before initTime and getTimeData, which both read nTimer.
		nTimer = ParseDataUnit.gettimerStr(mDeviceData.getTimer());
		
		findView();
		initView();
		initArray();
		initTime();
	}
	
	private void findView(){
		mBackButton = (ImageButton)findViewById(R.id.back);
		mTitle = (TextView)findViewById(R.id.title_view);
		mSaveButton = (ImageButton)findViewById(R.id.save);
		mEnable = (CheckBox)findViewById(R.id.g_enable);
		mCircleChoose = (RelativeLayout)findViewById(R.id.circle_choose);
		mCircleText = (TextView)findViewById(R.id.circle_text);
		mStartButton = (ImageButton)findViewById(R.id.start_button);
		mStartTime = (TextView)findViewById(R.id.start_time);
		mEndButton = (ImageButton)findViewById(R.id.finish_button);
		mEndTime = (TextView)findViewById(R.id.finish_time);
	}
	
	private void initView(){
		mBackButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				finish();
			}
		});
		mStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Toggles whether the start time is sent, swapping the checkbox image to match;
				// the displayed time text is left as it is.
				if(mStartEnable){
					mStartButton.setImageResource(R.drawable.group_edit_checkbox);
					mStartEnable = false;
				}else{
					mStartButton.setImageResource(R.drawable.group_edit_checkbox_checked);
					mStartEnable = true;
				}
			}
		});
		mEndButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(mEndEnable){
					mEndButton.setImageResource(R.drawable.group_edit_checkbox);
					mEndEnable = false;
				}else{
					mEndButton.setImageResource(R.drawable.group_edit_checkbox_checked);
					mEndEnable = true;
				}
			}
		});
		mCircleChoose.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				new AlertDialog.Builder(ControlSetInActivity.this).setTitle(R.string.repeat_circle)
				.setMultiChoiceItems(dayChoices, flags, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which ,boolean isChecked) {
						flags[which] = isChecked;
					}
				}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Joins the ticked days with ",", stripping the trailing comma; an empty
						// selection is shown as "never".
						String cr = "";
						for (int i = 0; i < flags.length; i++) {
							if (flags[i]) {
								cr = cr + dayNames[i] + ",";
							}
						}
						mSelectedTime = cr;
						// If dayNames[0] and dayNames[2] are ticked, cr is
						// "dayNames[0],dayNames[2]," and the last comma is cut off; nothing
						// ticked, or text containing the never string, shows never instead.
						if(!mSelectedTime.equals("") && !mSelectedTime.contains(getResources().getString(R.string.nerver))){
							mSelectedTime = mSelectedTime.substring(0, mSelectedTime.length() - 1);
						}else{
							mSelectedTime = getResources().getString(R.string.nerver);
						}
						mCircleText.setText(mSelectedTime);
					}
				}).setNegativeButton(R.string.cancel, null).show();
			}
		});
		mStartTime.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				startToSelectTime(SELECT_START_TIME, mStartTime);
			}
		});
		mEndTime.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				startToSelectTime(SELECT_FINISH_TIME, mEndTime);
			}
		});
		mSaveButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				new SaveTimeTask().execute(getTimeData());
			}
		});
	}
	
	/**
	 * Opens the time picker preset to the current text split on ":". Text holding "-" (the "-- --"
	 * shown for a disabled time) presets now plus two minutes instead. For example, 23:59 gives
	 * minute 61, which becomes 1 with hour 24, and the hour then wraps to 0, giving 00:01.
	 */
	private void startToSelectTime(int slectType ,TextView selectText){
		Date date = new Date(); 
		int curentHours = date.getHours();
		int curentMin = date.getMinutes() + 2;
		if(curentMin >= 60){
			curentMin = curentMin - 60;
			curentHours = curentHours + 1;
		}
		if(curentHours > 23 ){
			curentHours = 0;
		}
		Intent intent = new Intent();
		if(!selectText.getText().toString().contains("-")){
			String[] start_time_str_array = selectText.getText().toString().split(":");
			intent.putExtra("INTENT_HOUR", start_time_str_array[0]);
			intent.putExtra("INTENT_MIN", start_time_str_array[1]);
		}else{
			intent.putExtra("INTENT_HOUR", curentHours + "");
			intent.putExtra("INTENT_MIN", curentMin + "");
		}
		intent.setClass(ControlSetInActivity.this, ControlAlertTimeActivity.class);
		startActivityForResult(intent, slectType);
	}
	
	private void initArray(){
		dayChoices=getResources().getStringArray(R.array.array_day);
		dayNames = getResources().getStringArray(R.array.array_date);
	}
	
	private void initTime(){
		// The screen is in add mode when the extra equals "INTENT_ADD_TIME"; any other value edits
		// slot OpRange.
		if(getIntent().getStringExtra("INTENT_TIME_ADD").equals("INTENT_ADD_TIME")){
			isAddNew = true;
			mTitle.setText(R.string.add_new_task);
			mEnable.setChecked(true);
			
			// The default start is now plus two minutes and the default end is now plus seven,
			// each wrapping minutes past 59 into the next hour. For example, at 13:56 the start is
			// 13:58 and the end is 56+7=63, which becomes 14:03.
			Date date = new Date(); 
			int curentHours = date.getHours();
			int curentMin = date.getMinutes() + 2;
			if(curentMin >= 60){
				curentMin = curentMin - 60;
				curentHours = curentHours + 1;
			}
			if(curentHours > 23 ){
				curentHours = 0;
			}
			
			int OffHours = date.getHours();
			int OffMin = date.getMinutes() + 7;
			if(OffMin >= 60){
				OffMin = OffMin - 60;
				OffHours = OffHours + 1;
			}
			if(OffHours > 23 ){
				OffHours = 0;
			}
			
			mStartTime.setText(CommonUnit.toTime(curentHours, curentMin));
			mEndTime.setText(CommonUnit.toTime(OffHours, OffMin));
			mCircleText.setText(R.string.nerver);
			
		}else{
			isAddNew = false;
			mTitle.setText(R.string.edit_task);
			String thisRan = nTimer[OpRange];
			TimerInfo timerDetail = ParseDataUnit.getTimeDetail(thisRan);
			// The enable field is read as decimal, and only 1 ticks the checkbox.
			if(Integer.parseInt(timerDetail.getEnable()) == 1){
				mEnable.setChecked(true);
			}else{
				mEnable.setChecked(false);
			}
			// Time fields are hex: "0C" gives 12. The 30 and 62 that getTimeData writes for a
			// disabled half fail the range checks below, so that half reloads as "-- --" with its
			// enable flag cleared.
			int onHou = Integer.parseInt(timerDetail.getOn_hour(), 16);
			int onMin = Integer.parseInt(timerDetail.getOn_min(), 16);
			int offHou = Integer.parseInt(timerDetail.getOff_hour(), 16);
			int offMin = Integer.parseInt(timerDetail.getOff_min(), 16);
			
			if(onHou >= 0 && onHou<=24 && onMin >= 0 && onMin<=59){
				mStartEnable = true;
				mStartTime.setText(CommonUnit.toTime(onHou, onMin));
			}else{
				mStartEnable = false;
				mStartTime.setText("-- --");
			}
			
			if(offHou >= 0 && offHou<=24 && offMin >= 0 && offMin<=59){
				mEndEnable = true;
				mEndTime.setText(CommonUnit.toTime(offHou, offMin));
			}else{
				mEndEnable = false;
				mEndTime.setText("-- --");
			}
			
			mTimeCycle = ParseDataUnit.getweekLan(timerDetail.getWeek(), ControlSetInActivity.this);
			mCircleText.setText(mTimeCycle);
			
		}
		
		// Rebuilds the ticked days from the cycle text, so the repeat dialog opens with the saved
		// days ticked.
		for(int i = 0;i < 7 ; i++){
			if(mTimeCycle.contains(dayNames[i])){
				flags[i] = true;
			}else{
				flags[i] = false;
			}
		}
		
		// Syncs both checkbox images with the enable flags set above.
		if(mStartEnable){
			mStartButton.setImageResource(R.drawable.group_edit_checkbox_checked);
		}else{
			mStartButton.setImageResource(R.drawable.group_edit_checkbox);
		}
		
		if(mEndEnable){
			mEndButton.setImageResource(R.drawable.group_edit_checkbox_checked);
		}else{
			mEndButton.setImageResource(R.drawable.group_edit_checkbox);
		}
	}
	
	/**
	 * Builds the DeviceTimeParam for SaveTimeTask from what is on screen: enable byte, week mask,
	 * on and off times, and the full timer string with this slot replaced.
	 */
	private DeviceTimeParam getTimeData(){
		TimerInfo timerDetail = new TimerInfo();
		if(mEnable.isChecked()){
			timerDetail.setEnable("01");
		}else{
			timerDetail.setEnable("00");
		}
		String[] weekDay = new String[8];
		String mData = mCircleText.getText().toString();
			// Reads the days back from the displayed text rather than from flags, so the saved
			// mask matches what the user sees.
			for(int i = 0 ;i<7 ;i++){
				if(mData.contains(dayNames[i])){
					weekDay[i] = "1";
				}else{
					weekDay[i] = "0";
				}
			}
		// weekDay[0] becomes the lowest bit. With days 0 and 2 ticked, the string is "00000101",
		// which is 5 before Other.to16.
		String week = "0" + weekDay[6] + weekDay[5] + weekDay[4] + weekDay[3] + weekDay[2] + weekDay[1] + weekDay[0];
		String week1 = Other.to16(Integer.parseInt(week,2));
		timerDetail.setWeek(week1);
		// Hour 30 and minute 62 are sent when the start time is disabled or shows "-- --";
		// initTime's range check reads them back as disabled.
		int getStartHour = 30;
		int getStartMin = 62;
		if(mStartEnable && !mStartTime.getText().toString().contains("-")){
			String start_time_str = mStartTime.getText().toString();
			String[] start_time_str_array = start_time_str.split(":");
			getStartHour = Integer.parseInt(start_time_str_array[0]);
			getStartMin = Integer.parseInt(start_time_str_array[1]);
		}
		timerDetail.setOn_hour(Other.to16(getStartHour));
		timerDetail.setOn_min(Other.to16(getStartMin));
		int getEndHour = 30;
		int getEndMin = 62;
		if(mEndEnable && !mEndTime.getText().toString().contains("-")){
			String finish_time_str = mEndTime.getText().toString();
			String[] finish_time_str_array = finish_time_str.split(":");
			getEndHour = Integer.parseInt(finish_time_str_array[0]);
			getEndMin = Integer.parseInt(finish_time_str_array[1]);
		}
		timerDetail.setOff_hour(Other.to16(getEndHour));
		timerDetail.setOff_min(Other.to16(getEndMin));
		String timeEn = mDeviceData.getTimer().substring(8, mDeviceData.getTimer().length());
		// Slots are 16 characters each; with OpRange 2, the range handed to Other.insertData is
		// characters 16 to 32 of the body.
		String newtimer = Other.insertData(timerDetail.getTimer(), (OpRange - 1) * 16 , OpRange * 16 , timeEn);
		int ccount;
		if(isAddNew){
			// This sum equals OpRange. For example, with a count of 3 and new slot 4, 3+(4-3)
			// gives 4. Editing keeps the existing count.
			ccount = Integer.parseInt(nTimer[0]) + (OpRange - Integer.parseInt(nTimer[0]));
		}else{
			ccount = Integer.parseInt(nTimer[0]);
		}
		// With a one-digit count, "0"+count+"000000" is 8 characters, matching the 8 stripped
		// above.
		mUpdataTimer = "0" + ccount + "000000" + newtimer;
		
		DeviceTimeParam param = new DeviceTimeParam();
		param.setTime(mUpdataTimer);
		param.setDeviceName(Other.deviceNameTo(mDeviceData.getDeviceName()));
		param.setDeviceLock(mDeviceData.getDeviceLock());
		return param;
	}
	
	/**
	 * Sends the timer order off the UI thread behind a non-dismissable progress dialog, then acts
	 * on the reply on the UI thread.
	 */
	class SaveTimeTask extends AsyncTask<DeviceTimeParam, Void, String> {
		ProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(ControlSetInActivity.this);
			progressDialog.setMessage(getString(R.string.saving));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(DeviceTimeParam... params) {
			// The order is the header plus timer, then the device name, then the lock, joined with
			// no separators.
			String order = params[0].getTime() + params[0].getDeviceName() + params[0].getDeviceLock();
			UDPAccesser udpAccesser = new UDPAccesser(ControlSetInActivity.this);
			// Tries up to three times, each with a new socket; a reply is accepted only if it is
			// exactly 96 characters, and a SocketException stops the retries.
			for (int i = 0; i < 3; i++) {
				try {
					DatagramSocket udpSocket = new DatagramSocket();
					SocketSendData sendData = udpAccesser.getSendData(udpSocket, "6800", mDeviceData, order);
					udpAccesser.sendAccesser(udpSocket, sendData, mDeviceData, SwitchApplication.mServerList);
					String saveResult = udpAccesser.getResult(udpSocket, mDeviceData, SwitchApplication.mServerList);
					udpSocket.close();
					if(saveResult != null && saveResult.length() == 96){
						return saveResult;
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
			// A null result means no valid reply: a timeout toast is shown and the screen stays
			// open so the user can retry.
			if(result != null) {  // 判断是否有数据返回
				// A nonzero status shows its error text and closes the screen without updating the
				// stored timer.
				if(ParseDataUnit.getStatus(result) != 0){  // 判断服务器返回状态
					new AlertDialog.Builder(ControlSetInActivity.this).setMessage(Other.returnError(ParseDataUnit.getStatus(result))).setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							finish();
						}
					}).show();
				}else{
					// On success, the new timer is stored on the device and pushed back to the
					// application before closing.
					mDeviceData.setTimer(mUpdataTimer);
					mApplication.setControlDevice(mDeviceData);
					finish();
				}
			}else{
				Toast.makeText(ControlSetInActivity.this, R.string.timeOut, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Single digits are zero-padded, so "7" and "5" become "07:05". This is the HH:MM form
		// that getTimeData and startToSelectTime split on ":".
		if(resultCode == RESULT_OK){ 
			String hour = data.getExtras().getString("INTENT_HOUR");
			String min = data.getExtras().getString("INTENT_MIN");
			if(hour.length() == 1){
				hour = "0" + hour;
			}
			if(min.length() == 1){
				min = "0" + min;
			}
			switch (requestCode) { 
			case SELECT_START_TIME: 
				mStartTime.setText(hour + ":" + min);
				break; 
			case SELECT_FINISH_TIME: 
				mEndTime.setText(hour + ":" + min);
				break; 
			default: 
				break; 
			} 
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
