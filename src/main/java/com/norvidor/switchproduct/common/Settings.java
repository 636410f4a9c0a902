/*
 * Holds the folder path for device photos, fixed when the class first loads.
 */
package com.norvidor.switchproduct.common;

import android.os.Environment;

public class Settings {

	/** Folder on external storage where the photos of devices are kept. */
	public static final String CACHE_PATH = Environment.getExternalStorageDirectory().getPath() + "/switchproduct/cache";
}
