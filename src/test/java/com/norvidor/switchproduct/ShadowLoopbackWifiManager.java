/*
 * Both getters return whatever SwitchTestBase.startStandIn last stored in the static fields. Every
 * WifiManager therefore reports the same loopback DHCP info and SSID, and until a test sets them
 * both return null.
 */
package com.norvidor.switchproduct;

import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The same Wi-Fi for every context: Robolectric gives each activity its own WifiManager, and
 * the Wi-Fi setup screen reads its own.
 */
@Implements(WifiManager.class)
public class ShadowLoopbackWifiManager extends ShadowWifiManager {

	static DhcpInfo dhcpInfo;
	static WifiInfo wifiInfo;

	@Implementation
	protected DhcpInfo getDhcpInfo() {
		return dhcpInfo;
	}

	@Implementation
	protected WifiInfo getConnectionInfo() {
		return wifiInfo;
	}
}
