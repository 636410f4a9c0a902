/*
 * Merges fresh data about a device, keyed by MAC, into the stored row or into an entry of an
 * in-memory list. Only the fields the fresh object carries are copied, so an icon and relay server
 * set or learned earlier survive.
 */
package com.norvidor.switchproduct.common;

import com.norvidor.switchproduct.db.dao.ManageDeviceDao;
import com.norvidor.switchproduct.db.data.ManageDevice;

import java.sql.SQLException;
import java.util.List;

public class DeviceUnit {

	/**
	 * Writes fresh scan or login data onto the stored record with the same MAC, keeping what the
	 * fresh data does not carry; stores the device itself when no record exists.
	 */
	public static void updateDBDevice(ManageDeviceDao dao, ManageDevice device) throws SQLException {
		// The MAC is the table's id, so this finds at most one row; a new MAC becomes a new row
		// holding every field of device, icon included.
		ManageDevice stored = dao.queryForId(device.getDeviceMac());
		if (stored == null) {
			dao.create(device);
		} else {
			copyFreshData(device, stored);
			dao.update(stored);
		}
	}

	/**
	 * Does the same to the entry of the list with that MAC, in place.
	 */
	public static void updateMangeList(List<ManageDevice> list, ManageDevice device) {
		ManageDevice manageDevice = getMangeDevice(list, device.getDeviceMac());
		// The identity check skips the merge when the list already holds this very object.
		if (manageDevice != null && manageDevice != device) {
			copyFreshData(device, manageDevice);
		}
	}

	public static ManageDevice getMangeDevice(List<ManageDevice> list, String mac) {
		// The first entry with an equal MAC wins; the list itself is not changed.
		for (ManageDevice device : list) {
			if (device.getDeviceMac().equals(mac)) {
				return device;
			}
		}
		return null;
	}

	/**
	 * A scan carries name, password, lock, address and time; a login carries magic, status,
	 * timer, name and lock. The icon and the server are never carried.
	 */
	private static void copyFreshData(ManageDevice from, ManageDevice to) {
		if (from.getDeviceName() != null)
			to.setDeviceName(from.getDeviceName());
		if (from.getDevicePassword() != null)
			to.setDevicePassword(from.getDevicePassword());
		if (from.getDeviceLock() != null)
			to.setDeviceLock(from.getDeviceLock());
		if (from.getLocalIp() != null)
			to.setLocalIp(from.getLocalIp());
		// A time of 0 counts as absent.
		if (from.getGetTime() != 0)
			to.setGetTime(from.getGetTime());
		if (from.getTimer() != null)
			to.setTimer(from.getTimer());
		// Status is an int with no absent value, so it is copied only together with magic, which a
		// scan leaves null.
		if (from.getMagic() != null) {
			to.setMagic(from.getMagic());
			to.setSwitchStatus(from.getSwitchStatus());
		}
		// Online is always copied, so a fresh object reporting false marks the target offline.
		to.setOnline(from.isOnline());
	}
}
