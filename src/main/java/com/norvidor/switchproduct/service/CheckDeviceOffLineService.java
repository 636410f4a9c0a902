/*
 * Background job that walks the in-memory saved devices and sends each a query along the route
 * UDPAccesser picks. A device is marked online when a reply other than an offline status arrives
 * within the reply time-out. Each device is then written back to the database.
 */
package com.norvidor.switchproduct.service;

import android.app.IntentService;
import android.content.Intent;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.norvidor.switchproduct.SwitchApplication;
import com.norvidor.switchproduct.db.DatabaseHelper;
import com.norvidor.switchproduct.db.dao.ManageDeviceDao;
import com.norvidor.switchproduct.db.data.ManageDevice;
import com.norvidor.switchproduct.udpcommunication.Other;
import com.norvidor.switchproduct.udpcommunication.ParseDataUnit;
import com.norvidor.switchproduct.udpcommunication.SocketSendData;
import com.norvidor.switchproduct.udpcommunication.UDPAccesser;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.sql.SQLException;

/**
 * Asks each saved device, on its route, whether it answers, and saves it as online or offline.
 * Runs on its own thread and stops when done.
 */
public class CheckDeviceOffLineService extends IntentService {

	public CheckDeviceOffLineService() {
		super("CheckDeviceOffLineService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		UDPAccesser udpAccesser = new UDPAccesser(this);
		// Taken and released here as a pair, since a service has no BaseActivity to manage the
		// helper.
		DatabaseHelper helper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		try {
			ManageDeviceDao dao = new ManageDeviceDao(helper);
			// The copy-on-write list gives a snapshot, so devices added meanwhile are checked on a
			// later run.
			for (ManageDevice device : SwitchApplication.LocalDeviceList) {
				device.setOnline(isOnline(udpAccesser, device));
				// Writes the whole object, so a relay address learned by getResult during the
				// check is saved as well.
				dao.createOrUpdate(device);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Online when a query gets an answer other than "device offline".
	 */
	private boolean isOnline(UDPAccesser udpAccesser, ManageDevice device) {
		try {
			// A new socket per device means a late reply to an earlier device arrives at a closed
			// port and is not read as the next device's answer.
			DatagramSocket socket = new DatagramSocket();
			// getSendData also sets the one-second receive time-out that getResult relies on.
			SocketSendData data = udpAccesser.getSendData(socket, "6500", device, null);
			udpAccesser.sendAccesser(socket, data, device, SwitchApplication.mServerList);
			String result = udpAccesser.getResult(socket, device, SwitchApplication.mServerList);
			socket.close();
			// A relay that answers with STATUS_OFFLINE was reached although the switch was not, so
			// that answer counts as offline. No answer in time gives a null result, which also
			// counts as offline.
			return result != null && ParseDataUnit.getStatus(result) != Other.STATUS_OFFLINE;
		} catch (SocketException e) {
			e.printStackTrace();
			return false;
		}
	}
}
