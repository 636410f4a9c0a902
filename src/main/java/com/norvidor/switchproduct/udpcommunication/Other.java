/*
 * Shared protocol helpers: reply status codes and their messages, the fixed-size hex encoding of
 * device names, and string utilities for building packets.
 */
package com.norvidor.switchproduct.udpcommunication;

import com.norvidor.switchproduct.R;

import java.nio.charset.StandardCharsets;

public class Other {

	/** Status of a reply: success and the errors that switches and relays give. */
	public static final int STATUS_OK = 0;
	public static final int STATUS_FAIL = -1;
	public static final int STATUS_WRONG_PASSWORD = -2;
	public static final int STATUS_OFFLINE = -3;
	public static final int STATUS_UNKNOWN_COMMAND = -4;

	/** Bytes that a device name takes in a packet. */
	public static final int NAME_BYTES = 32;

	/**
	 * The message of an error status, as a string resource.
	 */
	public static int returnError(int status) {
		// Maps error codes to string resources; STATUS_FAIL, STATUS_OK and any unknown value all
		// fall to the generic update failure text.
		switch (status) {
		case STATUS_WRONG_PASSWORD:
			return R.string.log_error;
		case STATUS_OFFLINE:
			return R.string.device_lineout;
		case STATUS_UNKNOWN_COMMAND:
			return R.string.errorDeviceDonw;
		default:
			return R.string.updateFail;
		}
	}

	/**
	 * src before start, then ins, then src from end; e.g. ("xy", 2, 4, "abcdef") gives "abxyef".
	 */
	public static String insertData(String ins, int start, int end, String src) {
		// start must not exceed end, and end must not exceed the length of src, or substring
		// throws.
		return src.substring(0, start) + ins + src.substring(end);
	}

	/**
	 * The name's UTF-8 bytes as hex, cut or padded with zeros to NAME_BYTES bytes.
	 */
	public static String deviceNameTo(String name) {
		// A null name encodes like an empty one: all zeros.
		byte[] bytes = name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < NAME_BYTES; i++) {
			// The mask turns negative bytes into 0 to 255, e.g. -1 into "ff". Bytes past the 32nd
			// are dropped and shorter names are padded with "00", so "ab" gives "6162" followed by
			// 60 zeros.
			hex.append(to16(i < bytes.length ? bytes[i] & 0xff : 0));
		}
		return hex.toString();
	}

	/**
	 * Two hex characters, e.g. 10 gives "0a".
	 */
	public static String to16(int value) {
		// Values above 255 give more than two characters, e.g. 256 gives "100".
		return String.format("%02x", value);
	}

	public static boolean isNull(String str) {
		// Only null and length zero count; a string of spaces is not null here.
		return str == null || str.length() == 0;
	}
}
