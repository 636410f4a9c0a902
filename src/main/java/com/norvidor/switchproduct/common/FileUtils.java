/*
 * Writes a byte array to a file, creating missing folders first.
 */
package com.norvidor.switchproduct.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	/**
	 * Writes the bytes to the file, making its folder when it is missing.
	 */
	public static void saveBytesToFile(byte[] bytes, File file) {
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(bytes);
			out.close();
		} catch (IOException e) {
			// A failed write is only logged; the caller is not told.
			e.printStackTrace();
		}
	}
}
