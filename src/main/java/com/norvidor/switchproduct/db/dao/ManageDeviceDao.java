/*
 * ORMLite DAO for the saved devices; its String id type matches the MAC field that ManageDevice
 * marks as id.
 */
package com.norvidor.switchproduct.db.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.norvidor.switchproduct.db.DatabaseHelper;
import com.norvidor.switchproduct.db.data.ManageDevice;

import java.sql.SQLException;

/**
 * DAO of the saved devices, keyed by MAC.
 */
public class ManageDeviceDao extends BaseDaoImpl<ManageDevice, String> {

	public ManageDeviceDao(DatabaseHelper helper) throws SQLException {
		super(helper.getConnectionSource(), ManageDevice.class);
	}
}
