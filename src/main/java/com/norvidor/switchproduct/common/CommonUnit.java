/*
 * Small helpers: network checks through ConnectivityManager, and formatting of an hour and a
 * minute as text.
 */
package com.norvidor.switchproduct.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CommonUnit {

	/**
	 * True when any network is connected.
	 */
	public static boolean checkNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A null info means there is no active network at all.
		return info != null && info.isConnected();
	}

	/**
	 * True when Wi-Fi is connected.
	 */
	public static boolean isWifiConnect(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	/**
	 * "HH:mm", e.g. 7 and 5 give "07:05".
	 */
	public static String toTime(int hour, int min) {
		// Values over 99 are not cut: 100 and 5 give "100:05".
		return String.format("%02d:%02d", hour, min);
	}
}
