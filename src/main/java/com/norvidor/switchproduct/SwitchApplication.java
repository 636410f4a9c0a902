/*
 * Keeps state for the whole process: two static lists, of relay servers and of saved devices, and
 * the device the control screens work on. A screen sets that device, and the others read it back
 * through getApplication.
 */
package com.norvidor.switchproduct;

import android.app.Application;

import com.norvidor.switchproduct.db.data.ManageDevice;
import com.norvidor.switchproduct.udpcommunication.ServerInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds what the screens share: the relay servers, the saved devices and the device that the
 * control screens work on. The two lists are the same objects for the whole process, so adapters
 * may keep references to them; they are read from background threads too.
 */
public class SwitchApplication extends Application {

	/**
	 * A copy-on-write list: each add copies the array, and a loop walks the copy it started with,
	 * so one thread can fill the list while another iterates without an exception.
	 */
	public static final List<ServerInfo> mServerList = new CopyOnWriteArrayList<ServerInfo>();
	public static final List<ManageDevice> LocalDeviceList = new CopyOnWriteArrayList<ManageDevice>();

	/**
	 * Null until setControlDevice is first called.
	 */
	private ManageDevice mControlDevice;

	public void setControlDevice(ManageDevice device) {
		mControlDevice = device;
	}

	public ManageDevice getmControlDevice() {
		return mControlDevice;
	}
}
