package com.norvidor.switchproduct.standin;

import com.norvidor.switchproduct.udpcommunication.Other;
import com.norvidor.switchproduct.udpcommunication.ParseDataUnit;
import com.norvidor.switchproduct.udpcommunication.SocketAccesser;
import com.norvidor.switchproduct.udpcommunication.UDPAccesser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import cn.com.broadlink.BLNetworkUnit.BLNetworkUnit;

/**
 * Stand-in for the switches and the cloud, on 127.0.0.1 only: plays the switches on the LAN
 * (discovery and commands on UDPAccesser.DEVICE_PORT, Wi-Fi setup on BLNetworkUnit.SETUP_PORT),
 * the directory that lists the relay servers (HTTP on DIRECTORY_PORT) and the relay that passes
 * commands to a switch by its MAC (UDP on RELAY_PORT). Each switch keeps its own state and
 * changes it as commands ask; one that is not onLan answers only through the relay, and one
 * that is not online not at all: the relay answers "device offline".
 */
public class SwitchStandIn {

	public static final int DIRECTORY_PORT = 8080;
	public static final int RELAY_PORT = 48900;

	public static class Switch {
		public final String mac;
		public final String password;
		public String name;
		public String lock;
		public int status = 0;
		public String timer;
		public String magic;
		public boolean onLan = true;
		public boolean online = true;

		Switch(String mac, String name, String password, String lock, String timer) {
			this.mac = mac;
			this.name = name;
			this.password = password;
			this.lock = lock;
			this.timer = timer;
		}
	}

	public final Map<String, Switch> switches = new LinkedHashMap<String, Switch>();
	/** SSID and password of the last well-formed setup packet. */
	public String configuredSsid, configuredPassword;

	private final Random mRandom = new Random();
	private DatagramSocket mLanSocket, mRelaySocket, mSetupSocket;
	private HttpServer mDirectory;

	public SwitchStandIn() {
		String blank = "0000000000000000";
		// Two timed tasks: Monday to Friday 07:30 to 08:00, and a disabled one-off at 22:00.
		add("a1b2c3d4e5f6", "Lamp", "31323334", "00", "03000000" + blank + "0100001f071e0800" + "0000000016001700");
		add("a1b2c3d4e5f7", "Fan", "35363738", "01", "01000000" + blank);
		add("a1b2c3d4e5f8", "Heater", "39303132", "00", "01000000" + blank);
	}

	private void add(String mac, String name, String password, String lock, String timer) {
		while (timer.length() < ParseDataUnit.TIMER_LENGTH) {
			timer += "0";
		}
		switches.put(mac, new Switch(mac, name, password, lock, timer));
	}

	public void start() throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		mLanSocket = new DatagramSocket(UDPAccesser.DEVICE_PORT, loopback);
		mRelaySocket = new DatagramSocket(RELAY_PORT, loopback);
		mSetupSocket = new DatagramSocket(BLNetworkUnit.SETUP_PORT, loopback);
		serve(mLanSocket, false);
		serve(mRelaySocket, true);
		serveSetup();
		mDirectory = HttpServer.create(new InetSocketAddress(loopback, DIRECTORY_PORT), 0);
		mDirectory.createContext(SocketAccesser.SERVER_LIST_PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = (exchange.getLocalAddress().getAddress().getHostAddress() + ":" + RELAY_PORT + "\n")
						.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		mDirectory.start();
	}

	public void stop() {
		if (mDirectory == null)
			return;
		mLanSocket.close();
		mRelaySocket.close();
		mSetupSocket.close();
		mDirectory.stop(0);
		mDirectory = null;
	}

	private void serve(final DatagramSocket socket, final boolean relay) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				byte[] buffer = new byte[1024];
				try {
					while (true) {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						socket.receive(packet);
						String request = UDPAccesser.toHex(buffer, packet.getLength());
						if (!relay && request.startsWith(SocketAccesser.SCAN_COMMAND, UDPAccesser.COMMAND_INDEX)) {
							for (Switch device : switches.values()) {
								if (device.onLan && device.online) {
									String data = Other.deviceNameTo(device.name) + device.password + device.lock;
									send(socket, UDPAccesser.toPacket(SocketAccesser.SCAN_COMMAND, device.mac, null, 0, data),
											packet.getSocketAddress());
								}
							}
						} else {
							String reply = answer(request, relay);
							if (reply != null) {
								send(socket, reply, packet.getSocketAddress());
							}
						}
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private void send(DatagramSocket socket, String hex, SocketAddress to) throws IOException {
		byte[] bytes = UDPAccesser.toBytes(hex);
		socket.send(new DatagramPacket(bytes, bytes.length, to));
	}

	/**
	 * The reply of the switch named in the request, or null when it does not answer.
	 */
	synchronized String answer(String request, boolean relay) {
		if (request.length() < UDPAccesser.HEAD_LENGTH || !request.startsWith(UDPAccesser.HEAD)) {
			return null;
		}
		String command = request.substring(UDPAccesser.COMMAND_INDEX, UDPAccesser.MAC_INDEX);
		String mac = request.substring(UDPAccesser.MAC_INDEX, UDPAccesser.MAGIC_INDEX);
		String data = request.substring(UDPAccesser.HEAD_LENGTH);
		Switch device = switches.get(mac);
		if (device == null || !device.online) {
			return relay ? UDPAccesser.toPacket(command, mac, null, Other.STATUS_OFFLINE, null) : null;
		}
		if (!relay && !device.onLan) {
			return null;
		}
		String name = Other.deviceNameTo(device.name);
		if (command.equals("6400")) {
			if (!data.equals(device.password)) {
				return UDPAccesser.toPacket(command, mac, null, Other.STATUS_WRONG_PASSWORD, null);
			}
			device.magic = String.format("%08x", mRandom.nextInt());
			return state(command, device);
		} else if (command.equals("6500")) {
			return state(command, device);
		} else if (command.equals("6600") && data.length() == 8) {
			device.status = Integer.parseInt(data.substring(0, 2), 16);
			return UDPAccesser.toPacket(command, mac, device.magic, Other.STATUS_OK, data);
		} else if (command.equals("6800") && data.length() == ParseDataUnit.TIMER_LENGTH + name.length() + 2) {
			device.timer = data.substring(0, ParseDataUnit.TIMER_LENGTH);
			setNameAndLock(device, data.substring(ParseDataUnit.TIMER_LENGTH));
			return UDPAccesser.toPacket(command, mac, device.magic, Other.STATUS_OK, null);
		} else if (command.equals("0800") && data.length() == name.length() + 2) {
			setNameAndLock(device, data);
			return UDPAccesser.toPacket(command, mac, device.magic, Other.STATUS_OK, null);
		} else if (command.equals("6600") || command.equals("6800") || command.equals("0800")) {
			return UDPAccesser.toPacket(command, mac, device.magic, Other.STATUS_FAIL, null);
		}
		return UDPAccesser.toPacket(command, mac, device.magic, Other.STATUS_UNKNOWN_COMMAND, null);
	}

	private void setNameAndLock(Switch device, String data) {
		int nameLength = Other.NAME_BYTES * 2;
		device.name = ParseDataUnit.getDeviceName(data.substring(0, nameLength));
		device.lock = data.substring(nameLength, nameLength + 2);
	}

	private String state(String command, Switch device) {
		StringBuilder state = new StringBuilder(Other.to16(device.status)).append("000000").append(device.timer);
		pad(state, 28).append(Other.deviceNameTo(device.name));
		pad(state, 34).append(device.lock);
		return UDPAccesser.toPacket(command, device.mac, device.magic, Other.STATUS_OK, state.toString());
	}

	private static StringBuilder pad(StringBuilder text, int zeros) {
		for (int i = 0; i < zeros; i++) {
			text.append('0');
		}
		return text;
	}

	private void serveSetup() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				byte[] buffer = new byte[256];
				try {
					while (true) {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						mSetupSocket.receive(packet);
						int head = BLNetworkUnit.HEAD.length;
						int length = packet.getLength();
						if (length < head + 2 || buffer[0] != BLNetworkUnit.HEAD[0] || buffer[1] != BLNetworkUnit.HEAD[1]) {
							continue;
						}
						int ssidLength = buffer[head] & 0xff;
						if (ssidLength == 0 || head + 2 + ssidLength > length
								|| head + 2 + ssidLength + (buffer[head + 1 + ssidLength] & 0xff) != length) {
							continue;
						}
						configuredSsid = new String(buffer, head + 1, ssidLength, StandardCharsets.UTF_8);
						configuredPassword = new String(buffer, head + 2 + ssidLength, length - head - 2 - ssidLength,
								StandardCharsets.UTF_8);
						mSetupSocket.send(new DatagramPacket(BLNetworkUnit.HEAD, head, packet.getSocketAddress()));
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}
}
