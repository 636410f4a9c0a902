/*
 * Finds switches and relays. getLocalDevice broadcasts one scan packet, built with
 * UDPAccesser.toPacket, to the Wi-Fi broadcast address and turns each well-formed answer that
 * arrives before a second of silence into a local, online device. byWhichServer reads the relay
 * list line by line over HTTP, and UDPAccesser calls it when its relay list is empty.
 */
package com.norvidor.switchproduct.udpcommunication;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.norvidor.switchproduct.db.data.ManageDevice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds switches on the LAN and relay servers on the Internet.
 */
public class SocketAccesser {

	/** Command of a discovery; a switch answers with name (64), password (8) and lock (2). */
	public static final String SCAN_COMMAND = "0100";
	/** Path on a directory host that lists the relay servers, one "ip:port" a line. */
	public static final String SERVER_LIST_PATH = "/server_list";

	/** Milliseconds of silence that end a scan. */
	private static final int SCAN_TIME = 1000;
	/**
	 * Milliseconds allowed both for connecting to a directory host and for each read from it.
	 */
	private static final int CONNECT_TIME = 3000;

	/**
	 * Broadcasts a discovery on the Wi-Fi's network and gives a device for each switch that
	 * answers; none when there is no Wi-Fi address.
	 */
	public static List<ManageDevice> getLocalDevice(Context context) {
		List<ManageDevice> devices = new ArrayList<ManageDevice>();
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		// A zero address means Wi-Fi has no IPv4 address yet, so no broadcast address can be
		// formed.
		if (dhcpInfo == null || dhcpInfo.ipAddress == 0) {
			return devices;
		}
		int broadcast = (dhcpInfo.ipAddress & dhcpInfo.netmask) | ~dhcpInfo.netmask;
		// DhcpInfo holds the first octet in the low byte, so the bytes are taken from low to high.
		byte[] address = { (byte) broadcast, (byte) (broadcast >> 8), (byte) (broadcast >> 16), (byte) (broadcast >> 24) };
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			// Needed before a datagram may be sent to a broadcast address.
			socket.setBroadcast(true);
			// Applies to each receive, so the wait restarts with every answer and the scan ends
			// one second after the last one.
			socket.setSoTimeout(SCAN_TIME);
			byte[] scan = UDPAccesser.toBytes(UDPAccesser.toPacket(SCAN_COMMAND, "000000000000", null, 0, null));
			socket.send(new DatagramPacket(scan, scan.length, InetAddress.getByAddress(address), UDPAccesser.DEVICE_PORT));
			// Reused for every answer; toHex copies the bytes before the next receive overwrites
			// them.
			byte[] buffer = new byte[1024];
			// Ends with the time-out after the last answer.
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				String answer = UDPAccesser.toHex(buffer, packet.getLength());
				// Skips packets whose command field is not the scan command, and answers shorter
				// than the head plus 74 characters of data (name 64, password 8, lock 2).
				if (answer.length() < UDPAccesser.HEAD_LENGTH + 74
						|| !answer.startsWith(SCAN_COMMAND, UDPAccesser.COMMAND_INDEX)) {
					continue;
				}
				String data = answer.substring(UDPAccesser.HEAD_LENGTH);
				ManageDevice device = new ManageDevice();
				// The twelve characters between MAC_INDEX and MAGIC_INDEX.
				device.setDeviceMac(answer.substring(UDPAccesser.MAC_INDEX, UDPAccesser.MAGIC_INDEX));
				device.setDeviceName(ParseDataUnit.getDeviceName(data.substring(0, 64)));
				device.setDevicePassword(data.substring(64, 72));
				device.setDeviceLock(data.substring(72, 74));
				device.setLocalIp(packet.getAddress().getHostAddress());
				device.setGetTime(System.currentTimeMillis());
				device.setOnline(true);
				device.setLocal(true);
				devices.add(device);
			}
		} catch (IOException e) {
			// the scan is over
		} finally {
			// Closing also frees the port when the scan ends by time-out, which is the normal way
			// out of the loop.
			if (socket != null)
				socket.close();
		}
		return devices;
	}

	/**
	 * Asks a directory host for the relay servers: null when it cannot be reached.
	 */
	public static List<ServerInfo> byWhichServer(Context context, String host, int port) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http", host, port, SERVER_LIST_PATH).openConnection();
			connection.setConnectTimeout(CONNECT_TIME);
			connection.setReadTimeout(CONNECT_TIME);
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			List<ServerInfo> servers = new ArrayList<ServerInfo>();
			String line;
			while ((line = reader.readLine()) != null) {
				// The line is trimmed, then skipped unless it splits into exactly two parts at a
				// colon.
				String[] server = line.trim().split(":");
				if (server.length == 2) {
					servers.add(new ServerInfo(server[0], Integer.parseInt(server[1])));
				}
			}
			reader.close();
			connection.disconnect();
			// An empty list means the host answered with no usable line; null means it could not
			// be reached.
			return servers;
		} catch (IOException e) {
			return null;
		}
	}
}
