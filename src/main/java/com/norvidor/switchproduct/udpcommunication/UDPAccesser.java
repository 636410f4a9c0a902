/*
 * Exchanges one command with one switch. getSendData encodes the packet and sets the socket's
 * reply time-out. sendAccesser picks the route: LAN address, known relay, or every relay, fetching
 * the relay list when it is empty. getResult reads the first reply and remembers the relay it came
 * through. The three must be called in that order on one socket; the static helpers build packets
 * and convert between bytes and lowercase hex text.
 */
package com.norvidor.switchproduct.udpcommunication;

import android.content.Context;

import com.norvidor.switchproduct.db.data.ManageDevice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.List;

/**
 * Sends commands to a switch, on the LAN or through a relay server, and reads its reply.
 * 
 * A packet is hex text of a 48-byte head and the data: HEAD, the command, the switch's MAC, the
 * session magic, the signed status (replies only), the data length in bytes and zeros.
 */
public class UDPAccesser {

	/** Port on which switches take discovery and commands on the LAN. */
	public static final int DEVICE_PORT = 48899;

	public static final String HEAD = "5aa5";
	/**
	 * 48 bytes written as hex characters.
	 */
	public static final int HEAD_LENGTH = 96;
	/**
	 * HEAD takes four characters, so the command starts at 4.
	 */
	public static final int COMMAND_INDEX = 4;
	/**
	 * The command takes four characters, then the six-byte MAC takes twelve: 8 to 20.
	 */
	public static final int MAC_INDEX = 8;
	public static final int MAGIC_INDEX = 20;
	/**
	 * Magic spans 20 to 28 and status 28 to 36, then four characters of length run from 36 to 40.
	 */
	public static final int STATUS_INDEX = 28;
	public static final int LENGTH_INDEX = 36;

	/** Milliseconds that getResult waits for a reply. */
	private static final int TIME_OUT = 1000;

	private Context mContext;

	public UDPAccesser(Context context) {
		mContext = context;
	}

	/**
	 * Builds the command packet for the device; the socket gets the reply time-out.
	 */
	public SocketSendData getSendData(DatagramSocket socket, String command, ManageDevice device, String data)
			throws SocketException {
		// Set here, before sending, so that getResult's receive on the same socket waits at most
		// TIME_OUT.
		socket.setSoTimeout(TIME_OUT);
		return new SocketSendData(toBytes(toPacket(command, device.getDeviceMac(), device.getMagic(), 0, data)));
	}

	/**
	 * Sends to the device's LAN address when it is local, else to its relay server, else to every
	 * server of the list, which is fetched first when it is empty.
	 */
	public void sendAccesser(DatagramSocket socket, SocketSendData data, ManageDevice device, List<ServerInfo> serverList) {
		try {
			if (device.isLocal()) {
				// A local device is always sent to on DEVICE_PORT, whatever route it had before.
				send(socket, data, device.getLocalIp(), DEVICE_PORT);
			} else if (device.getServerIp() != null) {
				send(socket, data, device.getServerIp(), device.getServerPort());
			} else if (serverList != null) {
				// The list is filled in place, so passing the shared list from SwitchApplication
				// keeps the fetched servers for later calls.
				if (serverList.isEmpty())
					fetchServerList(serverList);
				// If the list is still empty after the fetch, nothing is sent and getResult waits
				// out its time-out.
				for (ServerInfo server : serverList) {
					send(socket, data, server.getIp(), server.getPort());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the relay list from the primary directory host, else from the secondary one.
	 */
	private void fetchServerList(List<ServerInfo> serverList) {
		// Tries the first directory host on port 80 and, only when it cannot be reached, the
		// second on port 8080; an empty answer from the first is not retried.
		List<ServerInfo> servers = SocketAccesser.byWhichServer(mContext, "primary.example", 80);
		if (servers == null)
			servers = SocketAccesser.byWhichServer(mContext, "secondary.example", 8080);
		if (servers != null)
			serverList.addAll(servers);
	}

	private void send(DatagramSocket socket, SocketSendData data, String ip, int port) throws IOException {
		byte[] bytes = data.getData();
		// The name is resolved on this thread, so a host name may block until DNS answers.
		socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(ip), port));
	}

	/**
	 * The reply as hex text, or null when none comes in time. A reply that came through a relay
	 * makes that relay the device's server.
	 */
	public String getResult(DatagramSocket socket, ManageDevice device, List<ServerInfo> serverList) {
		byte[] buffer = new byte[1024];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		try {
			// Takes the first datagram that arrives, from any sender.
			socket.receive(packet);
		} catch (IOException e) {
			return null;
		}
		if (!device.isLocal()) {
			// Later sends then go only to this relay instead of to every server.
			device.setServerIp(packet.getAddress().getHostAddress());
			device.setServerPort(packet.getPort());
		}
		// Only the received length is converted, not the whole buffer.
		return toHex(buffer, packet.getLength());
	}

	public static String toPacket(String command, String mac, String magic, int status, String data) {
		if (data == null)
			data = "";
		if (magic == null)
			magic = "00000000";
		StringBuilder packet = new StringBuilder(HEAD).append(command).append(mac).append(magic)
				.append(String.format("%08x", status)).append(String.format("%04x", data.length() / 2));
		// Pads the head with zeros up to HEAD_LENGTH, which lands the data at 96 when command and
		// mac have four and twelve characters.
		while (packet.length() < HEAD_LENGTH) {
			packet.append('0');
		}
		return packet.append(data).toString();
	}

	public static String toHex(byte[] bytes, int length) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < length; i++) {
			// The mask avoids sign extension, so byte -1 gives "ff" rather than a longer string.
			hex.append(String.format("%02x", bytes[i] & 0xff));
		}
		return hex.toString();
	}

	public static byte[] toBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// An odd-length string loses its last character; "0a1b" gives {10, 27}.
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
