/*
 * Exercises the UDP protocol against SwitchStandIn on loopback. UDPAccesser builds a packet and
 * sends it, getResult reads the reply on the same socket, and ParseDataUnit and Other decode
 * statuses, login state, timers, week names and device names. The last test checks that
 * DeviceUnit.updateDBDevice merges a scanned record into the stored one field by field.
 */
package com.norvidor.switchproduct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norvidor.switchproduct.common.DeviceUnit;
import com.norvidor.switchproduct.db.dao.ManageDeviceDao;
import com.norvidor.switchproduct.db.data.ManageDevice;
import com.norvidor.switchproduct.udpcommunication.Other;
import com.norvidor.switchproduct.udpcommunication.ParseDataUnit;
import com.norvidor.switchproduct.udpcommunication.UDPAccesser;
import com.norvidor.switchproduct.udpdata.TimerInfo;

import org.junit.Test;

import java.net.DatagramSocket;

public class ProtocolTest extends SwitchTestBase {

	private static ManageDevice lamp() {
		ManageDevice device = new ManageDevice();
		device.setDeviceMac(LAMP);
		device.setLocalIp("127.0.0.1");
		device.setLocal(true);
		return device;
	}

	/** Sends one command to the stand-in's Lamp and gives the reply. */
	private String ask(ManageDevice device, String command, String data) throws Exception {
		UDPAccesser accesser = new UDPAccesser(context);
		DatagramSocket socket = new DatagramSocket();
		accesser.sendAccesser(socket, accesser.getSendData(socket, command, device, data), device, null);
		// The reply is read on the socket that sent the command, because the reply comes back to
		// that socket's port.
		String reply = accesser.getResult(socket, device, null);
		socket.close();
		return reply;
	}

	@Test
	public void packetsAreBuiltAndRepliesParsed() throws Exception {
		ManageDevice device = lamp();
		device.setMagic("0badcafe");
		String packet = UDPAccesser.toHex(new UDPAccesser(context).getSendData(new DatagramSocket(), "6600", device, "01000000").getData(), 52);
		// The expected prefix contains the command 6600, LAMP's MAC and the magic set just above,
		// in that order.
		assertEquals("5aa56600a1b2c3d4e5f60badcafe000000000004", packet.substring(0, 40));
		// HEAD_LENGTH counts hex characters: the 4-byte data "01000000" adds exactly 8, and it
		// sits right after the header.
		assertEquals(UDPAccesser.HEAD_LENGTH + 8, packet.length());
		assertEquals("01000000", packet.substring(UDPAccesser.HEAD_LENGTH));

		// Any password but the switch's gives STATUS_WRONG_PASSWORD, while the real one, read from
		// standIn, gives a full STATE_LENGTH reply.
		assertEquals(Other.STATUS_WRONG_PASSWORD, ParseDataUnit.getStatus(ask(device, "6400", "00000000")));
		String login = ask(device, "6400", standIn.switches.get(device.getDeviceMac()).password);
		assertEquals(ParseDataUnit.STATE_LENGTH, login.length());
		String[] state = ParseDataUnit.getLoginResult(login);
		assertEquals(standIn.switches.get(device.getDeviceMac()).magic, state[0]);
		assertEquals("0", state[1]);
		assertEquals("Lamp", state[4]);
		assertEquals("00", state[6]);
		// A reply cut down to its header alone is rejected with null instead of being split.
		assertNull(ParseDataUnit.getLoginResult(login.substring(0, UDPAccesser.HEAD_LENGTH)));
		assertEquals(104, ask(device, "6600", "01000000").length());
		// A command with null data is still sent, and the switch answers it with
		// STATUS_UNKNOWN_COMMAND.
		assertEquals(Other.STATUS_UNKNOWN_COMMAND, ParseDataUnit.getStatus(ask(device, "7700", null)));

		assertEquals(R.string.log_error, Other.returnError(Other.STATUS_WRONG_PASSWORD));
		assertEquals(R.string.device_lineout, Other.returnError(Other.STATUS_OFFLINE));
		assertEquals(R.string.errorDeviceDonw, Other.returnError(Other.STATUS_UNKNOWN_COMMAND));
		assertEquals(R.string.updateFail, Other.returnError(Other.STATUS_FAIL));
	}

	@Test
	public void timerWeekNameAndInsertRules() {
		String timer = "03000000" + "0000000000000000" + "0100001f071e0800" + "0000000016001700";
		// Three 16-digit slots follow the count, and the rest is padded with zeros up to
		// TIMER_LENGTH.
		while (timer.length() < ParseDataUnit.TIMER_LENGTH)
			timer += "0";
		// slots[0] is the count, "3" from "03000000". slots[1] is the first 16-digit block, all
		// zeros, so slots[2] is "0100001f071e0800".
		String[] slots = ParseDataUnit.gettimerStr(timer);
		assertEquals("3", slots[0]);
		TimerInfo task = ParseDataUnit.getTimeDetail(slots[2]);
		assertEquals("1e", task.getOn_min());
		assertEquals("08", task.getOff_hour());
		assertEquals(slots[2], task.getTimer());
		assertEquals("0000000000000000", new TimerInfo().getTimer());

		// The expected names fit a week byte read as bits from Monday up: 0x45 sets bits 0, 2 and
		// 6, giving Mon,Wed,Sun, and 0x00 gives Never.
		assertEquals("Mon,Tue,Wed,Thu,Fri", ParseDataUnit.getweekLan(task.getWeek(), context));
		assertEquals("Mon,Wed,Sun", ParseDataUnit.getweekLan("45", context));
		assertEquals("Never", ParseDataUnit.getweekLan("00", context));

		// insertData writes "xy" over indices 2 to 4 of "abcdef", and to16 pads 10 to two hex
		// digits.
		assertEquals("abxyef", Other.insertData("xy", 2, 4, "abcdef"));
		assertEquals("0a", Other.to16(10));
		// A name becomes a fixed field of NAME_BYTES bytes in hex whatever its length, and it
		// decodes back with the umlaut intact.
		assertEquals(Other.NAME_BYTES * 2, Other.deviceNameTo("Küche").length());
		assertEquals("Küche", ParseDataUnit.getDeviceName(Other.deviceNameTo("Küche")));
	}

	@Test
	public void aScanUpdatesTheStoredRecordButKeepsWhatItDoesNotCarry() throws Exception {
		ManageDeviceDao dao = dao();
		ManageDevice stored = lamp();
		stored.setDeviceName("Lamp");
		stored.setDeviceIcon("p2.png");
		stored.setTimer("01000000");
		stored.setMagic("0badcafe");
		dao.create(stored);
		// scanned carries only the lock, the time and online. The asserts require the icon, name,
		// timer and magic it leaves unset to survive the update.
		ManageDevice scanned = new ManageDevice();
		scanned.setDeviceMac(stored.getDeviceMac());
		scanned.setDeviceLock("01");
		scanned.setGetTime(1234);
		scanned.setOnline(true);
		DeviceUnit.updateDBDevice(dao, scanned);
		ManageDevice updated = dao.queryForId(stored.getDeviceMac());
		assertEquals("01", updated.getDeviceLock());
		assertEquals(1234, updated.getGetTime());
		assertEquals("p2.png", updated.getDeviceIcon());
		assertEquals("Lamp", updated.getDeviceName());
		assertEquals("01000000", updated.getTimer());
		assertEquals("0badcafe", updated.getMagic());
	}
}
