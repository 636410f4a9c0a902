/*
 * Shows the user's switch devices and logs in to the one tapped. Newly discovered unlocked LAN
 * devices come first, followed by saved devices from the shared application list. Every 5 s a
 * background loop scans the network while Wi-Fi is connected and stages additions and removals
 * through checkNewDevice. It then posts a message so the handler can merge them with
 * refreshAllDevice and redraw on the UI looper. Tapping a new device saves it. Tapping a saved
 * device logs in over UDP, locally or through a server, and on success stores the returned state
 * and opens the control screen.
 */
package com.norvidor.switchproduct.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvidor.switchproduct.R;
import com.norvidor.switchproduct.SwitchApplication;
import com.norvidor.switchproduct.adapter.DeviceAdapter;
import com.norvidor.switchproduct.common.CommonUnit;
import com.norvidor.switchproduct.common.DeviceUnit;
import com.norvidor.switchproduct.db.dao.ManageDeviceDao;
import com.norvidor.switchproduct.db.data.ManageDevice;
import com.norvidor.switchproduct.service.CheckDeviceOffLineService;
import com.norvidor.switchproduct.udpcommunication.Other;
import com.norvidor.switchproduct.udpcommunication.ParseDataUnit;
import com.norvidor.switchproduct.udpcommunication.ServerInfo;
import com.norvidor.switchproduct.udpcommunication.SocketAccesser;
import com.norvidor.switchproduct.udpcommunication.SocketSendData;
import com.norvidor.switchproduct.udpcommunication.UDPAccesser;
import com.norvidor.switchproduct.view.OnSingleClickListener;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: DeviceListActivity.java
 * 
 * @Description: the device list activity
 * 
 */
public class DeviceListActivity extends BaseActivity {

	/**
	 * Newly found devices shown at the top of the list. The adapter reads this list together with
	 * the shared saved list, so positions below its size address this list. It is changed only
	 * while holding the activity's lock.
	 */
	private List<ManageDevice> mNewDeviceList = new ArrayList<ManageDevice>();
	/**
	 * Unlocked devices from the latest scan that are neither saved nor already shown.
	 * checkNewDevice fills it and refreshAllDevice drains it into mNewDeviceList.
	 */
	private List<ManageDevice> mNewAddList = new ArrayList<ManageDevice>();
	/**
	 * Shown new devices to drop at the next merge: those older than the timeout, locked with "01",
	 * or already saved in the database.
	 */
	private List<ManageDevice> mDeleteList = new ArrayList<ManageDevice>();

	private ListView mDeviceListView;
	private DeviceAdapter mDeviceAdapter;

	/**
	 * Age limit in milliseconds, since it is compared with differences of
	 * System.currentTimeMillis. A device last seen more than 12 s ago leaves the new list or is
	 * marked non-local.
	 */
	private final int DEVICE_TIME_OUT = 12000;

	private ProgressBar mProgressBar;
	private TextView    mNetWorkText;
	private ImageButton mRefreshButton;
	private boolean     mIsRefreshing = false;

	/**
	 * The looper of the thread that constructs the activity; the handler delivers its messages
	 * there, so merges and view updates run on that thread.
	 */
	private Looper      looper = Looper.myLooper();
	private MHRefreshLocalList handler = new MHRefreshLocalList(looper);
	
	/**
	 * Created in the constructor and shared by both login tasks to build, send and read UDP
	 * packets.
	 */
	private UDPAccesser mUDPAccesser;
	private Thread mRefreshThread;
	public DeviceListActivity() {
		mUDPAccesser = new UDPAccesser(this);
	}
	/**
	 * @ClassName: RefreshLocalDeviceList.java
	 * 
	 * @Description: device update Thread
	 * 
	 */
	class RefreshLocalDeviceList extends Thread {

		public void run() {
			try {
				// The loop ends when onDestroy interrupts the thread; a failed scan only skips its
				// cycle.
				while (true) {
					try {
						// Scanning happens only on Wi-Fi, but the message below is posted either
						// way, so the network warning and the local flags are re-evaluated every
						// cycle.
						if (CommonUnit.isWifiConnect(DeviceListActivity.this)) {
							checkNewDevice(SocketAccesser
									.getLocalDevice(DeviceListActivity.this));
						}
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
					Message message = Message.obtain();
					handler.sendMessage(message);
					sleep(5000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @Description: use Handler to refresh the list
	 */
	class MHRefreshLocalList extends Handler {

		public MHRefreshLocalList(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Merging first means the adapter is notified only after the staged changes are in the
			// lists it reads.
			refreshAllDevice();
			mDeviceAdapter.notifyDataSetChanged();
			/**
			 * if the network status changes，set if was network error.
			 */
			if (CommonUnit.checkNetwork(DeviceListActivity.this)) {
				mNetWorkText.setVisibility(View.GONE);
			} else {
				mNetWorkText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * @ClassName: RefreshDeviceTask.java
	 * 
	 * @Description: refresh to search the device,start a check online status
	 *               server
	 * 
	 */
	class RefreshDeviceTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mRefreshButton.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
			Intent checkIntent = new Intent();
			checkIntent.setClass(DeviceListActivity.this,
					CheckDeviceOffLineService.class);
			// Each manual refresh also starts the offline check service before the scan runs.
			startService(checkIntent);
		}

		@Override
		protected Void doInBackground(Void... params) {
			/**
			 * Get device ready to add
			 */
			checkNewDevice(SocketAccesser.getLocalDevice(DeviceListActivity.this));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mRefreshButton.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			refreshAllDevice();
			// Setting the adapter again rebinds the list view to the freshly merged lists.
			mDeviceListView.setAdapter(mDeviceAdapter);
		}
	}

	/**
	 * @Description: login to local device with UDP
	 * 
	 */
	class LoginToLocalTask extends AsyncTask<ManageDevice, Void, String> {

		ProgressDialog progressDialog;
		ManageDevice  localDeviceData;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(DeviceListActivity.this);
			progressDialog.setMessage(DeviceListActivity.this.getString(R.string.log_from_ser));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(ManageDevice... params) {
			// The device is kept in a field because onPostExecute needs it for the fallback or the
			// update.
			localDeviceData     = params[0];
			try {
				// Up to three attempts, each with a fresh socket closed in finally. The first
				// reply of length 96 or 368 is returned, and a null or other-length reply moves on
				// to the next attempt. A SocketException ends all attempts and yields null.
				for (int i = 0; i < 3; i++) {
					DatagramSocket dSocket = new DatagramSocket();
					try {
						SocketSendData packet = mUDPAccesser.getSendData(dSocket, "6400",
								localDeviceData, localDeviceData.getDevicePassword());
						/*
						 * send data to local UDP device
						 */
						mUDPAccesser.sendAccesser(dSocket, packet, localDeviceData, null);
						/*
						 * check result from device first
						 */
						String result = mUDPAccesser.getResult(dSocket, localDeviceData, SwitchApplication.mServerList);
						if (result != null) {
							if (result.length() == 96) 
								return result;
							else 
							if (result.length() == 368)
								return result;
						}
					} finally {
						dSocket.close();
					}
				}
			} 
			catch (SocketException e) {
				e.printStackTrace();
			}
			return null;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			/*
			 * if there is no return result from the device, try to login with
			 * server send the UDP data
			 */
			if (result == null) {
				// With no local reply, the same device object is marked non-local and passed to
				// the server login.
				this.localDeviceData.setLocal(false);
				new LoginToServerTask().execute(this.localDeviceData);
			} 
			else {
				// A status of zero means success. Any other status shows its error text, with a
				// button that starts a new scan.
				if (ParseDataUnit.getStatus(result) != 0) {
					new AlertDialog.Builder(DeviceListActivity.this)
							.setMessage(Other.returnError(ParseDataUnit.getStatus(result)))
							// 设置显示的内容
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// 确定按钮的响应事件
									dialog.dismiss();
								}

							}).setNegativeButton(R.string.refresh, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									new RefreshDeviceTask().execute();
								}
							}).show();
					/*
					 * if return error value is -3, renew the device status to
					 * offline
					 */
					if (ParseDataUnit.getStatus(result) == -3) {
						try {
							// For status -3 the stored server address is cleared, the device is
							// marked offline, and the result is persisted.
							this.localDeviceData.setServerIp(null);
							this.localDeviceData.setServerPort(0);
							this.localDeviceData.setOnline(false);
							ManageDeviceDao localDeviceDataDao = new ManageDeviceDao(
									DeviceListActivity.this.getHelper());
							localDeviceDataDao.createOrUpdate(this.localDeviceData);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				} else {
					// A zero status hands the raw reply to updateDeviceIpAndLogin, which parses
					// it, saves it and opens the control screen.
					updateDeviceIpAndLogin(localDeviceData, result);
				}
			}
		}
	}

	private void getServiceList() {
		// The primary host on port 80 replaces the shared server list. The secondary host on port
		// 8080 is asked only when the primary returns null, and its entries are appended. If both
		// return null, the list stays as it was.
		List<ServerInfo> primaryList = SocketAccesser.byWhichServer(
				DeviceListActivity.this, "primary.example", 80);
		if (primaryList != null) {
			SwitchApplication.mServerList.clear();
			SwitchApplication.mServerList.addAll(primaryList);
		} else {
			List<ServerInfo> secondaryList = SocketAccesser.byWhichServer(
					DeviceListActivity.this, "secondary.example", 8080);
			if (secondaryList != null) {
				SwitchApplication.mServerList.addAll(secondaryList);
			}
		}
	}

	/**
	 * @ClassName: LoginToServerTask.java
	 * 
	 * @Description: login to server with UDP
	 * 
	 */
	class LoginToServerTask extends AsyncTask<ManageDevice, Void, String> {

		private ProgressDialog progressDialog;
		private ManageDevice   localDeviceData;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(DeviceListActivity.this);
			progressDialog.setMessage(DeviceListActivity.this.getString(R.string.log_from_ser));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(ManageDevice... params) {
			localDeviceData = params[0];
			try {
				/*
				 * get server info
				 */
				if (SwitchApplication.mServerList.isEmpty()) {
					getServiceList();
				}
				if (!SwitchApplication.mServerList.isEmpty()) {
					// Same three-attempt loop as the local login, except that the send receives
					// the shared server list instead of null.
					for (int i = 0; i < 3; i++) {
						DatagramSocket dSocket = new DatagramSocket();
						try {
							SocketSendData packet = mUDPAccesser.getSendData(dSocket, "6400",
									localDeviceData, localDeviceData.getDevicePassword());
							mUDPAccesser.sendAccesser(dSocket, packet,localDeviceData, SwitchApplication.mServerList);
							String result = mUDPAccesser.getResult(dSocket, localDeviceData, SwitchApplication.mServerList);
							if (result != null) {
								if (result.length() == 96 
								|| result.length() == 368)
									return result;
							}
						} finally {
							dSocket.close();
						}
					}
				}
			} catch (SocketException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// A null result covers an empty server list, three failed attempts or a socket error,
			// and all of these show the timeout message. There is no further fallback.
			if (result == null) {
				Toast.makeText(DeviceListActivity.this, R.string.timeOut,
						Toast.LENGTH_LONG).show();
			} else {
				if (ParseDataUnit.getStatus(result) != 0) {
					new AlertDialog.Builder(DeviceListActivity.this)
							.setMessage(Other.returnError(ParseDataUnit.getStatus(result)))
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// 确定按钮的响应事件
									dialog.dismiss();
								}

							}).setNegativeButton(R.string.refresh, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									new RefreshDeviceTask().execute();
								}
							}).show();
					/*
					 * if return error value is -3, renew the device status to
					 * offline
					 */
					if (ParseDataUnit.getStatus(result) == -3) {
						// Same offline handling as the local login for status -3.
						try {
							this.localDeviceData.setServerIp(null);
							this.localDeviceData.setServerPort(0);
							this.localDeviceData.setOnline(false);
							ManageDeviceDao localDeviceDataDao = new ManageDeviceDao(
									DeviceListActivity.this.getHelper());
							localDeviceDataDao.createOrUpdate(this.localDeviceData);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				} else {
					updateDeviceIpAndLogin(localDeviceData, result);
				}
			}
		}
	}

	private void findView() {
		mProgressBar = (ProgressBar) findViewById(R.id.refresjing);
		mRefreshButton = (ImageButton) findViewById(R.id.refresh);
		mDeviceListView = (ListView) findViewById(R.id.list_view);
		mNetWorkText = (TextView) findViewById(R.id.net_check);
	}

	private void initView() {
		// Without network, the warning is shown at once instead of waiting for the next handler
		// cycle.
		mRefreshButton.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				if (CommonUnit.checkNetwork(DeviceListActivity.this)) {
					new RefreshDeviceTask().execute();
				} else {
					mNetWorkText.setVisibility(View.VISIBLE);
					Toast.makeText(DeviceListActivity.this, R.string.unNetNoty,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		mDeviceListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int postion, long itemId) {
				final ManageDevice deviceData = (ManageDevice) adapterView
						.getAdapter().getItem(postion);
				/**
				 * newly found devices come first in the list,
				 * saved devices follow them
				 */
				if (postion < mNewDeviceList.size()) {
					AlertDialog.Builder builder = new Builder(
							DeviceListActivity.this);
					builder.setTitle(R.string.choose_devece_icon);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setPositiveButton(R.string.use_default,
							new OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.setNegativeButton(R.string.choose_another,
							new OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent newIntent = new Intent();
									mApplication.setControlDevice(deviceData);
									newIntent.setClass(
											DeviceListActivity.this,
											EditDeviceActivity.class);
									startActivity(newIntent);
								}
							});
					// The device is saved right after the dialog opens, whichever button is later
					// pressed; "use default" only closes the dialog.
					builder.show();
					/**
					 * create or update device.
					 */
					ManageDeviceDao localDeviceDatadao;
					try {
						localDeviceDatadao = new ManageDeviceDao(getHelper());
						localDeviceDatadao.createOrUpdate(deviceData);
						// Removal takes the activity lock so it cannot interleave with a scan's
						// checkNewDevice or a merge.
						synchronized (DeviceListActivity.this) {
							mNewDeviceList.remove(deviceData);
						}
						// Once the device is in the database, later scans find its MAC and update
						// it instead of staging it again.
						SwitchApplication.LocalDeviceList.add(deviceData);
						mDeviceAdapter.notifyDataSetChanged();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				/**
				 * saved device: log in locally if it was seen on the LAN,
				 * otherwise through the server.
				 */
				else {
					boolean isWifiAvailable = CommonUnit
							.checkNetwork(DeviceListActivity.this);
					// With no network, the login is skipped and the timeout message is shown.
					if (!isWifiAvailable) {
						Toast.makeText(DeviceListActivity.this,
								R.string.timeOut, Toast.LENGTH_LONG).show();
					} else {
						// The local flag comes from refreshAllDevice, based on how long ago the
						// device was last seen.
						if (deviceData.isLocal()) {
							new LoginToLocalTask().execute(deviceData);
						} else {
							new LoginToServerTask().execute(deviceData);
						}
					}
				}
			}
		});
		mDeviceListView
				.setOnItemLongClickListener(new OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(final AdapterView<?> adapter,
							View view, int position, long longId) {
						final ManageDevice deviceData = (ManageDevice) adapter
								.getAdapter().getItem(position);
						// Only saved devices can be deleted. For new devices the long press
						// returns false, leaving it unconsumed.
						if (position >= mNewDeviceList.size()) {
							AlertDialog.Builder builder = new Builder(
									DeviceListActivity.this);
							builder.setMessage(R.string.wangt_del_device);
							builder.setPositiveButton(R.string.yes,
									new OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											try {
												ManageDeviceDao localDeviceDataDao = new ManageDeviceDao(
														getHelper());
												// The row is deleted by MAC. The device leaves the
												// shared list even if the delete throws.
												localDeviceDataDao
														.deleteById(deviceData
																.getDeviceMac());
											} catch (SQLException e) {
												e.printStackTrace();
											}
											SwitchApplication.LocalDeviceList
													.remove(deviceData);
											mDeviceAdapter
													.notifyDataSetChanged();
										}
									});
							builder.setNegativeButton(R.string.cancel, null);
							builder.create().show();
							// Consumed, so the list delivers no item click for the same press.
							return true;
						}
						return false;
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		findView();
		initView();
		// The adapter must exist before the scan thread starts, because the handler notifies it on
		// the first message.
		mDeviceAdapter = new DeviceAdapter(DeviceListActivity.this,mNewDeviceList, SwitchApplication.LocalDeviceList);
		mDeviceListView.setAdapter(mDeviceAdapter);
		/**
		 * start a thread to refresh the device status.
		 */
		mRefreshThread = new Thread(new RefreshLocalDeviceList());
		mRefreshThread.start();
	}

	@Override
	protected void onDestroy() {
		// Interrupting wakes the scan loop from its sleep, which stops the periodic scans.
		mRefreshThread.interrupt();
		super.onDestroy();
	}

	/**
	 * only if the device return value is 00,has local controlling right.
	 * mNewDeviceList are all valid devices. mNewAddList are valid but not added
	 * devices list. mDeleteList are invalid devices
	 */
	private synchronized void checkNewDevice(List<ManageDevice> scanList) {
		// Synchronized on the activity, so staging never overlaps a merge or a removal. A scanned
		// device with a known MAC updates both its database row and its saved-list entry. An
		// unknown one with lock "00" is staged or refreshed. A SQLException abandons the rest of
		// this scan.
		try {
			ManageDeviceDao localDeviceDataDao = new ManageDeviceDao(getHelper());
			for (ManageDevice deviceData : scanList) {
				if (localDeviceDataDao.idExists(deviceData.getDeviceMac())) {
					DeviceUnit.updateDBDevice(localDeviceDataDao, deviceData);
					DeviceUnit.updateMangeList(SwitchApplication.LocalDeviceList, deviceData);
				} 
				else {
					if (deviceData.getDeviceLock().equals("00")) {
						// If the MAC is already shown, the existing entry takes the new password,
						// lock and time instead of being duplicated. The new time keeps it from
						// ageing out.
						boolean isExist = checkDeviceIsExist(deviceData);
						if (!isExist)
							mNewAddList.add(deviceData);
					}
				}
			}
			// Only devices already shown are checked; devices staged in this scan wait until the
			// next one.
			for (ManageDevice deviceData : mNewDeviceList) {
				// Example: last seen at t and checked at t+13000 gives 13000 > 12000, so the
				// device is staged for deletion. At t+5000 it stays unless it is locked or has
				// since been saved.
				if (((System.currentTimeMillis() - deviceData.getGetTime() > DEVICE_TIME_OUT) 
				|| deviceData.getDeviceLock().equals("01")) 
				|| localDeviceDataDao.idExists(deviceData.getDeviceMac())) {
					mDeleteList.add(deviceData);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private synchronized void refreshAllDevice() {
		// Scans stage their changes under the same lock, so a merge never overlaps one.
		if (!mIsRefreshing) {
			mIsRefreshing = true;
			// Staged deletions are applied before additions, and both staging lists are emptied,
			// so each change is merged only once.
			mNewDeviceList.removeAll(mDeleteList);
			mDeleteList.clear();
			mNewDeviceList.addAll(mNewAddList);
			mNewAddList.clear();
			// Example: a saved device last seen 5000 ms ago is marked local, while one seen 15000
			// ms ago is marked non-local and so logs in through the server.
			for (int i = 0; i < SwitchApplication.LocalDeviceList.size(); i++) {
				if ((System.currentTimeMillis() - SwitchApplication.LocalDeviceList.get(i).getGetTime()) > DEVICE_TIME_OUT)
				{
					SwitchApplication.LocalDeviceList.get(i).setLocal(false);
				} else {
					SwitchApplication.LocalDeviceList.get(i).setLocal(true);
				}
			}
			mIsRefreshing = false;
		}
	}

	/**
	 * Called only from checkNewDevice, so it runs under the same lock. Devices are matched by MAC.
	 */
	private boolean checkDeviceIsExist(ManageDevice deviceData) {
		for (ManageDevice mdevice : mNewDeviceList) {
			if (mdevice.getDeviceMac().equals(deviceData.getDeviceMac())) {
				mdevice.setDevicePassword(deviceData.getDevicePassword());
				mdevice.setDeviceLock(deviceData.getDeviceLock());
				mdevice.setGetTime(deviceData.getGetTime());
				return true;
			}
		}
		return false;
	}

	private void updateDeviceIpAndLogin(ManageDevice mdevice, String return_str) {
		// A null parse result does nothing, and no screen opens. Index 1 goes through
		// Integer.parseInt, so non-numeric text there throws NumberFormatException.
		String loginResult[] = ParseDataUnit.getLoginResult(return_str);
		if (loginResult != null) {
			mdevice.setSwitchStatus(Integer.parseInt(loginResult[1]));
			mdevice.setMagic(loginResult[0]);
			mdevice.setTimer(loginResult[2]);	
			mdevice.setDeviceName(loginResult[4]);
			mdevice.setDeviceLock(loginResult[6]);
			mdevice.setOnline(true);
			// The control device is set before ControlActivity starts so that it is available
			// there; the database and saved list are updated before leaving.
			mApplication.setControlDevice(mdevice);
			try {
				ManageDeviceDao localDeviceDataDao = new ManageDeviceDao(getHelper());
				DeviceUnit.updateDBDevice(localDeviceDataDao, mdevice);
				DeviceUnit.updateMangeList(SwitchApplication.LocalDeviceList, mdevice);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent();
			intent.setClass(DeviceListActivity.this,ControlActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loads from the database only when the shared list is empty, so the in-memory list
		// survives across resumes.
		if (SwitchApplication.LocalDeviceList.isEmpty()) {
			Log.d(getPackageName(), "get_local_decices");
			getLocalDevice();
		}
		mDeviceListView.setAdapter(mDeviceAdapter);
	}

	private void getLocalDevice() {
		try {
			ManageDeviceDao localDeviceDataDao = new ManageDeviceDao(getHelper());
			// Clearing first replaces the shared list rather than appending to it. If the query
			// throws, the list is left empty.
			SwitchApplication.LocalDeviceList.clear();
			SwitchApplication.LocalDeviceList.addAll(localDeviceDataDao.queryForAll());
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}
}
