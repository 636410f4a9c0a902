/*
 * Shows one switch device picked elsewhere in the app, lets the user toggle or re-read its state
 * over UDP, and displays its next timer and delay actions. onCreate takes the shared control
 * device from mApplication. The toggle and refresh buttons start AsyncTasks that make up to three
 * UDP request attempts through UDPAccesser off the main thread, then write the reply into the
 * shared ManageDevice and redraw on the main thread. While the activity is resumed, an AutoRefresh
 * loop parses the device's timer string every three seconds and posts notice text to MH_Time.
 * MH_Time also starts a refresh once a scheduled minute arrives; onPause stops that loop and
 * onResume restarts it.
 */
package com.norvidor.switchproduct.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvidor.switchproduct.R;
import com.norvidor.switchproduct.SwitchApplication;
import com.norvidor.switchproduct.common.CommonUnit;
import com.norvidor.switchproduct.common.DeviceUnit;
import com.norvidor.switchproduct.db.data.ManageDevice;
import com.norvidor.switchproduct.udpcommunication.Other;
import com.norvidor.switchproduct.udpcommunication.ParseDataUnit;
import com.norvidor.switchproduct.udpcommunication.SocketSendData;
import com.norvidor.switchproduct.udpcommunication.UDPAccesser;
import com.norvidor.switchproduct.udpdata.TimerInfo;
import com.norvidor.switchproduct.view.OnSingleClickListener;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Date;

public class ControlActivity extends BaseActivity {

	private ImageButton mBackButton, mRefreshButton, mSetStatusButton;
	private RelativeLayout mMenuButton;
	private TextView mTitle, mNoticTime, mNoticDelay;
	private ProgressBar refresjing;
	/**
	 * Built during field initialisation with the constructing thread's looper, which is the main
	 * thread, so handleMessage may touch views even though the messages come from AutoRefresh's
	 * thread.
	 */
	private Handler mh_Time = new MH_Time(Looper.myLooper());

	private ManageDevice mLocalDeviceData;
	/**
	 * Zero draws the off icon and any other value the on icon; it is updated only after a
	 * successful toggle or refresh reply.
	 */
	private int mDeviceStatus;
	/**
	 * Non-null only from onResume until onPause, which keeps at most one AutoRefresh loop running
	 * per visible activity.
	 */
	private Thread mReflshTimeThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contrl);
		// The application must already hold a control device; if it is null, the next line throws
		// NullPointerException.
		mLocalDeviceData = mApplication.getmControlDevice();
		mDeviceStatus = mLocalDeviceData.getSwitchStatus();
		// findView must run before initView, because the listeners are attached to the fields it
		// fills.
		findView();
		initView();
		refreshView();
	}

	private void findView() {
		mTitle = (TextView) findViewById(R.id.title_view);
		mBackButton = (ImageButton) findViewById(R.id.back);
		mRefreshButton = (ImageButton) findViewById(R.id.refresh);
		mSetStatusButton = (ImageButton) findViewById(R.id.set_status);
		mMenuButton = (RelativeLayout) findViewById(R.id.bom_bar_button);
		mNoticTime = (TextView) findViewById(R.id.notice_time);
		mNoticDelay = (TextView) findViewById(R.id.notice_delay);
		refresjing = (ProgressBar) findViewById(R.id.refresjing);
	}

	private void initView() {
		mBackButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				finish();
			}
		});

		mMenuButton.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				openOptionsMenu();
			}
		});

		mSetStatusButton.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				// Without a network no task is started; only the timeout toast is shown.
				if (CommonUnit.checkNetwork(ControlActivity.this)) {
					new ContorSwitchTask().execute();
				} else {
					Toast.makeText(ControlActivity.this, R.string.timeOut, Toast.LENGTH_LONG).show();
				}
			}
		});

		mRefreshButton.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				if (CommonUnit.checkNetwork(ControlActivity.this)) {
					new RefreshButtonTask().execute();
				} else {
					Toast.makeText(ControlActivity.this, R.string.timeOut, Toast.LENGTH_LONG).show();
				}
			}
		});

	}

	/**
	 * Runs on the worker thread before sending. It copies the local flag from the LocalDeviceList
	 * entry whose MAC matches, and the toggle task then reads that flag to decide on its second
	 * round of attempts.
	 */
	private void updateDeviceLocal() {
		ManageDevice manageDevice = DeviceUnit.getMangeDevice(SwitchApplication.LocalDeviceList,
				mLocalDeviceData.getDeviceMac());
		mLocalDeviceData.setLocal(manageDevice.isLocal());
	}

	/**
	 * Reply fields are used by index: 0 magic, 1 switch status parsed as decimal, 2 timer string,
	 * 4 name, 6 lock. Writing the device back to the application lets onResume and other screens
	 * see the new values. A null parse leaves everything unchanged.
	 */
	private void parseLoginResult(String loginResult) {
		String reuslt[] = ParseDataUnit.getLoginResult(loginResult);
		if (reuslt != null) {
			mDeviceStatus = Integer.parseInt(reuslt[1]);
			mLocalDeviceData.setMagic(reuslt[0]);
			mLocalDeviceData.setSwitchStatus(mDeviceStatus);
			mLocalDeviceData.setTimer(reuslt[2]);
			mLocalDeviceData.setDeviceName(reuslt[4]);
			mLocalDeviceData.setDeviceLock(reuslt[6]);
			mApplication.setControlDevice(mLocalDeviceData);
		}
	}

	private void refreshView() {
		mTitle.setText(mLocalDeviceData.getDeviceName());
		if (mDeviceStatus == 0x00) {
			mSetStatusButton.setImageResource(R.drawable.set_cfg_off);
		} else {
			mSetStatusButton.setImageResource(R.drawable.set_cfg_on);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, Menu.FIRST, Menu.FIRST, R.string.time_task).setIcon(R.drawable.emoji_35);
		menu.add(Menu.NONE, Menu.FIRST + 1, Menu.FIRST + 1, R.string.delayDo).setIcon(R.drawable.emoji_149);
		menu.add(Menu.NONE, Menu.FIRST + 2, Menu.FIRST + 2, R.string.device_info).setIcon(R.drawable.emoji_104);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		// The ids match the three items added in onCreateOptionsMenu, in order: timer task, delay
		// and device info screens.
		switch (item.getItemId()) {
		case Menu.FIRST:
			intent.setClass(ControlActivity.this, ControlSetActivity.class);
			break;
		case Menu.FIRST + 1:
			intent.setClass(ControlActivity.this, SetDelayActivity.class);
			break;
		case Menu.FIRST + 2:
			intent.setClass(ControlActivity.this, EditDeviceActivity.class);
			break;
		default:
			break;
		}
		startActivity(intent);
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The interrupt makes AutoRefresh's sleep throw, which ends its loop. Clearing the field
		// lets onResume start a fresh thread.
		if (mReflshTimeThread != null) {
			mReflshTimeThread.interrupt();
			mReflshTimeThread = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read because the screens opened from the menu may have changed the shared device.
		mLocalDeviceData = mApplication.getmControlDevice();
		refreshView();
		if (mReflshTimeThread == null) {
			// AutoRefresh is itself a Thread but is only used here as the Runnable of the wrapping
			// thread.
			mReflshTimeThread = new Thread(new AutoRefresh());
			mReflshTimeThread.start();
		}
	}

	class ContorSwitchTask extends AsyncTask<Void, Void, String> {

		/**
		 * The state that is applied only if the device accepts the order; it is always the
		 * opposite of mDeviceStatus at the time of sending.
		 */
		int status;

		@Override
		protected void onPreExecute() {
			// The neutral icon and the disabled button block a second toggle until onPostExecute
			// re-enables it.
			mSetStatusButton.setImageResource(R.drawable.set_cfg_normal);
			mSetStatusButton.setEnabled(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			updateDeviceLocal();
			String order;
			// With mDeviceStatus 0 the order is "01000000" and status becomes 1; with any other
			// value the order is "00000000" and status becomes 0.
			if (mDeviceStatus == 0x00) {
				status = 0x01; // 向给UI的返回状态值
				order = "01000000";
			} else {
				status = 0x00; // 向给UI的返回状态值
				order = "00000000";
			}
			UDPAccesser mUDPAccesser = new UDPAccesser(ControlActivity.this);
			try {
				// Each attempt uses a new socket. A reply counts only if it is exactly 96 or 104
				// characters; anything else moves on to the next attempt.
				for (int i = 0; i < 3; i++) {
					DatagramSocket socket = new DatagramSocket();
					SocketSendData data = mUDPAccesser.getSendData(socket, "6600", mLocalDeviceData, order);
					mUDPAccesser.sendAccesser(socket, data, mLocalDeviceData, SwitchApplication.mServerList);
					String requestStatus = mUDPAccesser.getResult(socket, mLocalDeviceData, SwitchApplication.mServerList);
					socket.close();
					if (requestStatus != null && (requestStatus.length() == 96 || requestStatus.length() == 104)) {
						return requestStatus;
					}
				}
				// After three failures on a device flagged local, the flag is cleared on the
				// shared device object and three more attempts are made; the flag stays cleared
				// even if those attempts also fail.
				if (mLocalDeviceData.isLocal()) {
					mLocalDeviceData.setLocal(false);
					for (int i = 0; i < 3; i++) {
						DatagramSocket socket = new DatagramSocket();
						SocketSendData data = mUDPAccesser.getSendData(socket, "6600", mLocalDeviceData, order);
						mUDPAccesser.sendAccesser(socket, data, mLocalDeviceData, SwitchApplication.mServerList);
						String requestStatus = mUDPAccesser.getResult(socket, mLocalDeviceData, SwitchApplication.mServerList);
						socket.close();
						if (requestStatus != null && (requestStatus.length() == 96 || requestStatus.length() == 104)) {
							return requestStatus;
						}
					}
				}
			} catch (SocketException e) {
				// A socket that cannot be created skips all remaining attempts, and the task
				// returns null.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				// A non-zero status code shows its error text, and confirming the dialog closes
				// the activity. Only a zero code commits the new state.
				if (ParseDataUnit.getStatus(result) != 0) {
					new AlertDialog.Builder(ControlActivity.this).setMessage(Other.returnError(ParseDataUnit.getStatus(result)))
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									ControlActivity.this.finish();
								}
							}).show();
				} else {
					mDeviceStatus = status;
					mLocalDeviceData.setSwitchStatus(mDeviceStatus);
				}
			} else {
				Toast.makeText(ControlActivity.this, R.string.timeOut, Toast.LENGTH_LONG).show();
			}
			// Runs on every path, so the neutral icon is always replaced by the icon for
			// mDeviceStatus. After a timeout that is the old state.
			refreshView();
			mSetStatusButton.setEnabled(true);
		}
	}

	class RefreshButtonTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The refresh button is swapped for the spinner while the request is in flight;
			// onPostExecute swaps them back.
			mRefreshButton.setVisibility(View.GONE);
			refresjing.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			UDPAccesser mUDPAccesser = new UDPAccesser(ControlActivity.this);
			// Up to three attempts with request code "6500" and no order. Any reply of at least 96
			// characters is accepted. A SocketException stops all further attempts.
			for (int i = 0; i < 3; i++) {
				try {
					DatagramSocket socket = new DatagramSocket();
					SocketSendData data = mUDPAccesser.getSendData(socket, "6500", mLocalDeviceData, null);

					mUDPAccesser.sendAccesser(socket, data, mLocalDeviceData, SwitchApplication.mServerList);

					String requestStatus = mUDPAccesser.getResult(socket, mLocalDeviceData, SwitchApplication.mServerList);

					socket.close();
					if (requestStatus != null && requestStatus.length() >= 96) {
						return requestStatus;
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
				// If there is no reply and the device has no local IP, the dialog closes the
				// activity once confirmed; otherwise only a toast is shown.
				if (mLocalDeviceData.getLocalIp() == null) {
					new AlertDialog.Builder(ControlActivity.this).setMessage(R.string.timeOut2)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									ControlActivity.this.finish();
								}
							}).show();
				} else {
					Toast.makeText(ControlActivity.this, R.string.timeOut, Toast.LENGTH_LONG).show();
				}
			} else {
				if (ParseDataUnit.getStatus(result) != 0) {
					new AlertDialog.Builder(ControlActivity.this).setMessage(Other.returnError(ParseDataUnit.getStatus(result)))
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									ControlActivity.this.finish();
								}
							}).show();
				} else {
					parseLoginResult(result);
					refreshView();
				}
			}
			mRefreshButton.setVisibility(View.VISIBLE);
			refresjing.setVisibility(View.GONE);
		}
	}

	class AutoRefresh extends Thread {

		public void run() {
			// Each pass rebuilds both notices from scratch, so a timer that no longer matches
			// clears its notice on the next pass.
			try {
				while (true) {
					String re = "";
					int reMark = 0;
					int refreshMark = 0;

					Date date = new Date();
					int curentHours = date.getHours();
					int curentMin = date.getMinutes();

					String space = ":         ";
					// As indexed here, entry 0 holds a count, entry 1 the delay timer and entries
					// from 2 the scheduled timers. The loop runs count - 1 times, so a count of
					// "4" reads entries 2, 3 and 4.
					String nTimer[] = ParseDataUnit.gettimerStr(mLocalDeviceData.getTimer());

					for (int i = 0; i < Integer.parseInt(nTimer[0]) - 1; i++) {
						String nT = nTimer[i + 2];
						TimerInfo timerDetail = ParseDataUnit.getTimeDetail(nT);
						// Hour and minute fields are parsed as hex, so "0A" gives 10.
						int onHou = Integer.parseInt(timerDetail.getOn_hour(), 16);
						int onMin = Integer.parseInt(timerDetail.getOn_min(), 16);
						int offHou = Integer.parseInt(timerDetail.getOff_hour(), 16);
						int offMin = Integer.parseInt(timerDetail.getOff_min(), 16);

						// Only timers whose week text contains the R.string.nerver string are
						// considered.
						if (ParseDataUnit.getweekLan(timerDetail.getWeek(), ControlActivity.this).contains(getString(R.string.nerver))) {
							int onTime = onHou * 60 + onMin;
							int offTime = offHou * 60 + offMin;
							// An open notice needs a valid on time, start flag "00" and an off
							// time that is not earlier. Otherwise a close notice needs a valid off
							// time, done flag "00" and an on time that is not later. The first
							// timer that matches wins.
							if (onHou >= 0 && onHou < 24 && onMin >= 0 && onMin < 60 && timerDetail.getStart().equals("00")
									&& offTime >= onTime) {
								re = getString(R.string.timerIndex) + space + CommonUnit.toTime(onHou, onMin) + "    " + getString(R.string.Open);
								// The key joins hour, "0" and minute as text, so 7:05 gives 705
								// and 12:30 gives 12030. Because this loop runs about twenty times
								// a minute, the key makes sure each scheduled minute triggers only
								// one refresh.
								if ((curentHours == onHou && curentMin == onMin) && doJobtime != Integer.parseInt(onHou + "0" + onMin)) {
									refreshMark = 1;
									doJobtime = Integer.parseInt(onHou + "0" + onMin);
								}
								reMark = 1;
								break;
							} else if (offHou >= 0 && offHou < 24 && offMin >= 0 && offMin < 60 && timerDetail.getDone().equals("00")
									&& onTime >= offTime) {
								re = getString(R.string.timerIndex) + space + CommonUnit.toTime(offHou, offMin) + "    " + getString(R.string.Close);
								if ((curentHours == offHou && curentMin == offMin) && doJobtime != Integer.parseInt(offHou + "0" + offMin)) {
									refreshMark = 1;
									doJobtime = Integer.parseInt(offHou + "0" + offMin);
								}
								reMark = 1;
								break;
							}
						}
					}

					TimerInfo delayTimer = ParseDataUnit.getTimeDetail(nTimer[1]);

					String delayRe = "";
					int delayReMark = 0;
					// The delay timer is read only when its enable field is "01".
					if (delayTimer.getEnable().equals("01")) {
						Date date1 = new Date();
						int curentHours1 = date1.getHours();
						int curentMin1 = date1.getMinutes();

						int TimeronHou = Integer.parseInt(delayTimer.getOn_hour(), 16);
						int TimeronMin = Integer.parseInt(delayTimer.getOn_min(), 16);
						int TimeroffHou = Integer.parseInt(delayTimer.getOff_hour(), 16);
						int TimeroffMin = Integer.parseInt(delayTimer.getOff_min(), 16);

						if (delayTimer.getStart().equals("00")) {

							// This gives the minutes left until the target time today. For
							// example, target 14:30 at 14:05 gives 870 - 845 = 25. A negative
							// value hides the notice, with no wrap past midnight.
							int chaMin = TimeronHou * 60 + TimeronMin - (curentHours1 * 60 + curentMin1);
							if (chaMin >= 0) {
								delayRe = getString(R.string.delayIndex) + ":" + chaMin
										+ getResources().getString(R.string.the_swtich_will_open);
								delayReMark = 1;
							} else {
								delayReMark = 0;
							}
							if ((curentHours1 == TimeronHou && curentMin1 == TimeronMin) && doJobtime != Integer.parseInt(TimeronHou + "0" + TimeronMin)) {
								refreshMark = 1;
								doJobtime = Integer.parseInt(TimeronHou + "0" + TimeronMin);
							}
						} else if (delayTimer.getDone().equals("00")) {
							int chaMin = TimeroffHou * 60 + TimeroffMin - (curentHours1 * 60 + curentMin1);
							if (chaMin >= 0) {
								delayRe = getString(R.string.delayIndex) + ":" + chaMin
										+ getResources().getString(R.string.the_swtich_will_close);
								delayReMark = 1;
							} else {
								delayReMark = 0;
							}
							if ((curentHours1 == TimeroffHou && curentMin1 == TimeroffMin)
									&& doJobtime != Integer.parseInt(TimeroffHou + "0" + TimeroffMin)) {
								refreshMark = 1;
								doJobtime = Integer.parseInt(TimeroffHou + "0" + TimeroffMin);
							}
						}
					}
					// All values travel as strings in the Bundle, with the flags as "0" or "1";
					// MH_Time parses them back.
					Message message = Message.obtain();
					Bundle bundle = new Bundle();

					bundle.putString("re", re);
					bundle.putString("reMark", reMark + "");
					bundle.putString("delayRe", delayRe);
					bundle.putString("delayReMark", delayReMark + "");
					bundle.putString("refreshMark", refreshMark + "");
					message.setData(bundle);
					mh_Time.sendMessage(message);
					sleep(1000 * 3);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class MH_Time extends Handler {

		public MH_Time(Looper looper) {
			super(looper);
		}

		/**
		 * Notices whose flag is 0 are hidden. A refresh flag of 1 starts RefreshButtonTask, so the
		 * screen picks up the state the device has after its scheduled action.
		 */
		public void handleMessage(Message msg) // 处理信息
		{

			Bundle reBun = msg.getData();
			String re = reBun.getString("re");
			int reMark = Integer.parseInt(reBun.getString("reMark"));
			String redelayRe = reBun.getString("delayRe");
			int delayReMark = Integer.parseInt(reBun.getString("delayReMark"));
			int refreshMark = Integer.parseInt(reBun.getString("refreshMark"));

			if (reMark == 1) {
				mNoticTime.setVisibility(View.VISIBLE);
				mNoticTime.setText(re);
			} else {
				mNoticTime.setVisibility(View.GONE);
			}
			if (delayReMark == 1) {
				mNoticDelay.setVisibility(View.VISIBLE);
				mNoticDelay.setText(redelayRe);
			} else {
				mNoticDelay.setVisibility(View.GONE);
			}
			if (refreshMark == 1) {
				new RefreshButtonTask().execute();
			}
		}
	}

	/**
	 * The last minute key that triggered a refresh, starting at 0. It is read and written only by
	 * AutoRefresh.
	 */
	int doJobtime = 0;

}
