/*
 * Loads a bitmap from the application's assets by file name.
 */
package com.norvidor.switchproduct.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

	/**
	 * The bitmap of an asset file, or null when it cannot be read.
	 */
	public static Bitmap getLoacalBitmapByAssets(Context context, String name) {
		try {
			InputStream in = context.getAssets().open(name);
			// decodeStream itself gives null for data that is not an image, so a null result does
			// not always mean the file was missing.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
