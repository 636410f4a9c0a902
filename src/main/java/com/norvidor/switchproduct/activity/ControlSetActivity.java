/*
 * Shows the timer tasks stored on the controlled device as a list, and lets the user add, edit,
 * delete or reload them. The device record comes from the application object. Its timer string is
 * split into rows by parseTimeToList, and the record is stored back on the application after each
 * change so the editor screen and onResume work from the same data. Reload and delete send UDP
 * requests from AsyncTasks, trying up to three times. They update the record and the adapter only
 * when the reply status is 0.
 */
package com.norvidor.switchproduct.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.norvidor.switchproduct.R;
import com.norvidor.switchproduct.SwitchApplication;
import com.norvidor.switchproduct.adapter.ContrlSetAdapter;
import com.norvidor.switchproduct.db.data.ManageDevice;
import com.norvidor.switchproduct.udpcommunication.Other;
import com.norvidor.switchproduct.udpcommunication.ParseDataUnit;
import com.norvidor.switchproduct.udpcommunication.SocketSendData;
import com.norvidor.switchproduct.udpcommunication.UDPAccesser;
import com.norvidor.switchproduct.udpdata.TimerInfo;
import com.norvidor.switchproduct.view.OnSingleClickListener;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class ControlSetActivity extends BaseActivity {

	private ImageButton mBackButton;
	private ListView mListView;
	private ContrlSetAdapter mContrlSetAdapter;
	/**
	 * Backing list shared with the adapter; it is cleared and refilled in place, never replaced,
	 * so notifyDataSetChanged is enough to redraw.
	 */
	private List<String> mTimeList = new ArrayList<String>();
	private ImageButton mRefreshButton;
	private ManageDevice mDeviceData;
	/**
	 * Task count read from the first field of the timer string; it sets the slot number for a new
	 * task and the count sent on delete.
	 */
	private int mCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contrl_set);
		mDeviceData = mApplication.getmControlDevice();
	    findView();
		initView();
		parseTimeToList(mDeviceData.getTimer());
		mContrlSetAdapter = new ContrlSetAdapter(this, mTimeList);
		mListView.setAdapter(mContrlSetAdapter);
	}

	private void findView() {
		mBackButton = (ImageButton) findViewById(R.id.back);
		mListView = (ListView) findViewById(R.id.list_view);
		mRefreshButton = (ImageButton) findViewById(R.id.refresh);
	}

	private void initView() {
		// The header row takes list position 0, so task rows start at position 1 and the click
		// handlers treat position 0 as "add".
		View listViewHeahView = getLayoutInflater().inflate(R.layout.contrl_set_list_title, null);
		mListView.addHeaderView(listViewHeahView);
		// 返回事件
		mBackButton.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				ControlSetActivity.this.finish();
			}
		});
		// 刷新事件
		mRefreshButton.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				new RefreshTask().execute();
			}
		});
		// listview点击事件
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Stores the current record on the application before opening the editor, which
				// reads it from there; onResume reads it back afterwards.
				mApplication.setControlDevice(mDeviceData);
				if (position == 0) {
					// A new task gets slot mCount + 1, but never less than 2, since the first task
					// row is slot 2. For example, mCount 0 gives 1, raised to 2; mCount 8 gives 9,
					// which is rejected.
					int newRange = mCount + 1;
					if (newRange == 1) {
						newRange = 2;
					}
					if (newRange > 8) {
						Toast.makeText(ControlSetActivity.this, R.string.error_max_7_count_list, Toast.LENGTH_LONG).show();
						return;
					} else {
						Intent intent = new Intent();
						intent.putExtra("INTENT_TIME_ADD", "INTENT_ADD_TIME");
						intent.putExtra("INTENT_TIME_COUNT", newRange);
						intent.setClass(ControlSetActivity.this, ControlSetInActivity.class);
						startActivity(intent);

					}
				} else {
					Intent intent = new Intent();
					intent.putExtra("INTENT_TIME_ADD", "INTENT_CHANGE_TIME");
					// Row position p maps to slot p + 1, the same index parseTimeToList reads that
					// row from, so position 1 opens slot 2.
					intent.putExtra("INTENT_TIME_COUNT", position + 1);
					intent.setClass(ControlSetActivity.this, ControlSetInActivity.class);
					startActivity(intent);
				}
			}
		});
		// listview长按事件
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				if (position == 0) {
					// Returning false on the header leaves the long press unhandled.
					return false;
				}
				new AlertDialog.Builder(ControlSetActivity.this).setMessage(R.string.del_this_task).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						new DeleteTimeTask().execute(position + 1);
					}
				}).setNegativeButton(R.string.cancel, null).show();
				return true;
			}
		});
	}

	// 解析登录结果并更新设备信息
	private void parseLoginResult(String loginResult) {
		// Only fields 0, 2, 4 and 6 of the parsed reply are used: magic, timer, device name and
		// lock.
		String[] reuslt = ParseDataUnit.getLoginResult(loginResult);
		if (reuslt != null) {
			mDeviceData.setMagic(reuslt[0]);
			mDeviceData.setTimer(reuslt[2]);
			mDeviceData.setDeviceName(reuslt[4]); // 设备名称
			mDeviceData.setDeviceLock(reuslt[6]);
			mApplication.setControlDevice(mDeviceData);
			parseTimeToList(mDeviceData.getTimer());
		}
	}

	private void parseTimeToList(String timer) {
		String[] nTimer = ParseDataUnit.gettimerStr(timer);
		mTimeList.clear();
		mCount = Integer.parseInt(nTimer[0]);
		// Adds count − 1 entries, taken from indexes 2 through count. For example, a count of 3
		// adds nTimer[2] and nTimer[3]; a count of 1 or less leaves the list empty.
		for (int i = 0; i < Integer.parseInt(nTimer[0]) - 1; i++) {
			mTimeList.add(nTimer[i + 2]);
		}
	}

	class RefreshTask extends AsyncTask<Void, Void, String> {
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(ControlSetActivity.this);
			progressDialog.setMessage(getString(R.string.refreshing));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			UDPAccesser mUDPAccesser = new UDPAccesser(ControlSetActivity.this);
			// A new socket is opened for each try. A short or missing reply moves on to the next
			// try, while a SocketException ends the retries and the method returns null.
			for (int i = 0; i < 3; i++) {
				try {
					DatagramSocket socket = new DatagramSocket();
					SocketSendData data = mUDPAccesser.getSendData(socket, "6500", mDeviceData, null);
					mUDPAccesser.sendAccesser(socket, data, mDeviceData, SwitchApplication.mServerList);
					String requestStatus = mUDPAccesser.getResult(socket, mDeviceData, SwitchApplication.mServerList);
					socket.close();
					// Refresh accepts any reply of 96 characters or more; the delete task accepts
					// exactly 96.
					if (null == requestStatus || requestStatus.length() < 96) {
						continue;
					}
					return requestStatus;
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
			// When every try fails, the dialog closes and the list is left unchanged, with no
			// message.
			if (result != null) {
				int code = ParseDataUnit.getStatus(result);
				if (code != 0) {
					// A nonzero status shows its error text, and closing the dialog also closes
					// this screen.
					new AlertDialog.Builder(ControlSetActivity.this).setMessage(Other.returnError(ParseDataUnit.getStatus(result)))
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									ControlSetActivity.this.finish();
								}
							}).show();
				} else {
					parseLoginResult(result);
					mContrlSetAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	// 删除定时任务
	class DeleteTimeTask extends AsyncTask<Integer, Void, String> {
		ProgressDialog progressDialog;
		/**
		 * The new timer string is built in doInBackground and kept here, so onPostExecute can
		 * apply it locally only after the device confirms.
		 */
		String updataTimer;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(ControlSetActivity.this);
			progressDialog.setMessage(getString(R.string.deleting));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// 更新定时任务
			int rangee = params[0];
			String timer = mDeviceData.getTimer();
			// The first 8 characters are the count header, which is rebuilt below.
			String timeEn = timer.substring(8, timer.length());
			// The slot's 16-character range is passed to Other.insertData, and a fresh TimerInfo
			// timer is appended at the end. For example, slot 3 passes offsets 32 to 48 of timeEn.
			String newtimer = Other.insertData("", (rangee - 1) * 16, (rangee) * 16, timeEn) + new TimerInfo().getTimer();
			int ccount = mCount - 1;
			// Rebuilds the 8-character header with the count lowered by one. For example, mCount 4
			// gives "03000000".
			updataTimer = "0" + ccount + "000000" + newtimer;
			// The save command carries the whole timer block followed by the encoded device name
			// and the lock, so those fields are resent unchanged.
			String order = updataTimer + Other.deviceNameTo(mDeviceData.getDeviceName()) + mDeviceData.getDeviceLock();
			UDPAccesser udpAccesser = new UDPAccesser(ControlSetActivity.this);
			for (int i = 0; i < 3; i++) {
				try {
					DatagramSocket socket = new DatagramSocket();
					SocketSendData sendData = udpAccesser.getSendData(socket, "6800", mDeviceData, order);
					udpAccesser.sendAccesser(socket, sendData, mDeviceData, SwitchApplication.mServerList);
					String saveResult = udpAccesser.getResult(socket, mDeviceData, SwitchApplication.mServerList);
					socket.close();
					if (null == saveResult || saveResult.length() != 96) {
						continue;
					} else {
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
			if (result != null) {
				if (ParseDataUnit.getStatus(result) != 0) {
					new AlertDialog.Builder(ControlSetActivity.this).setMessage(Other.returnError(ParseDataUnit.getStatus(result)))
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									ControlSetActivity.this.finish();
								}
							}).show();
				} else {
					// Only after a status of 0 is the record changed: the new timer string is
					// saved to the application and the list is rebuilt from it.
					mDeviceData.setTimer(updataTimer);
					mApplication.setControlDevice(mDeviceData);
					parseTimeToList(updataTimer);
					mContrlSetAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(ControlSetActivity.this, R.string.timeOut, Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the record, which the editor screen may have replaced, and rebuilds the list.
		// This also runs right after onCreate, so the list is parsed twice at startup.
		mDeviceData = mApplication.getmControlDevice();
		Log.e("========time", mDeviceData.getTimer()+"");
		parseTimeToList(mDeviceData.getTimer());
		mContrlSetAdapter.notifyDataSetChanged();
	}
	
}
