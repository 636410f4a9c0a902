package cn.com.broadlink.BLNetworkUnit;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Replacement for the vendor's Wi-Fi setup library, which no registry serves; only the members
 * that WifiConfigureActivity calls.
 * 
 * On its own thread it sends the SSID and password to a switch waiting to be set up, at the
 * gateway's address on SETUP_PORT, until one answers that it took them (success) or TIME_OUT
 * passes (timeout). The packet: HEAD, the SSID's length and UTF-8 bytes, the password's length
 * and UTF-8 bytes; the answer: HEAD.
 */
public class BLNetworkUnit {

	public static final int SETUP_PORT = 48890;
	public static final byte[] HEAD = { 0x5a, (byte) 0xa5 };

	private static final int TIME_OUT = 10000;
	private static final int RESEND_TIME = 500;

	private static BLNetworkUnit sNetworkUnit;

	/** The thread of the setup under way; a thread that is no longer it stops. */
	private volatile Thread mConfigThread;

	public interface BLNetworkUnit_Callback {
		void Configration_Success();

		void Configration_Timeout();
	}

	public static synchronized BLNetworkUnit getBLNetworkUnit() {
		if (sNetworkUnit == null) {
			sNetworkUnit = new BLNetworkUnit();
		}
		return sNetworkUnit;
	}

	public void BLNetworkUnit_NetworkConfigration(Context context, final String gateway, final String ssid,
			final String password, final BLNetworkUnit_Callback callback) {
		mConfigThread = new Thread() {
			@Override
			public void run() {
				configure(gateway, ssid, password, callback);
			}
		};
		mConfigThread.start();
	}

	public void BLNetworkUnit_NetworkConfigration_Stop() {
		mConfigThread = null;
	}

	private void configure(String gateway, String ssid, String password, BLNetworkUnit_Callback callback) {
		byte[] ssidBytes = ssid.getBytes(StandardCharsets.UTF_8);
		byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
		byte[] packet = new byte[HEAD.length + 2 + ssidBytes.length + passwordBytes.length];
		System.arraycopy(HEAD, 0, packet, 0, HEAD.length);
		packet[HEAD.length] = (byte) ssidBytes.length;
		System.arraycopy(ssidBytes, 0, packet, HEAD.length + 1, ssidBytes.length);
		packet[HEAD.length + 1 + ssidBytes.length] = (byte) passwordBytes.length;
		System.arraycopy(passwordBytes, 0, packet, HEAD.length + 2 + ssidBytes.length, passwordBytes.length);

		long end = System.currentTimeMillis() + TIME_OUT;
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(RESEND_TIME);
			InetAddress address = InetAddress.getByName(gateway);
			byte[] buffer = new byte[64];
			while (mConfigThread == Thread.currentThread() && System.currentTimeMillis() < end) {
				socket.send(new DatagramPacket(packet, packet.length, address, SETUP_PORT));
				try {
					DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
					socket.receive(answer);
					if (answer.getLength() == HEAD.length && buffer[0] == HEAD[0] && buffer[1] == HEAD[1]) {
						if (mConfigThread == Thread.currentThread()) {
							callback.Configration_Success();
						}
						return;
					}
				} catch (SocketTimeoutException e) {
					// send again
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (socket != null)
				socket.close();
		}
		if (mConfigThread == Thread.currentThread()) {
			callback.Configration_Timeout();
		}
	}
}
