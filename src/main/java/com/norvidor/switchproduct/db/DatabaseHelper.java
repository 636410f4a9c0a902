/*
 * Opens switch.db through ORMLite, with one table built from the annotations of ManageDevice. The
 * ORMLite helper calls onCreate for a new database and onUpgrade when DATABASE_VERSION rises.
 */
package com.norvidor.switchproduct.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.norvidor.switchproduct.db.data.ManageDevice;

import java.sql.SQLException;

/**
 * The app's database: one table of saved devices, made from ManageDevice.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "switch.db";
	/**
	 * Raising this runs onUpgrade on existing installs, which deletes every saved device.
	 */
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, ManageDevice.class);
		} catch (SQLException e) {
			// Wrapped because the overridden method cannot throw a checked exception.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// The true argument ignores errors, so a missing table does not stop the rebuild.
			TableUtils.dropTable(connectionSource, ManageDevice.class, true);
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
