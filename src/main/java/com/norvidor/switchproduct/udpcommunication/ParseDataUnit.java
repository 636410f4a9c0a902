/*
 * Parses hex-text replies. It reads the signed status from the head, splits the state block of
 * login and query replies into its fields, decodes zero-padded names, and breaks the timer into
 * eight slots of on and off times with a weekday mask.
 */
package com.norvidor.switchproduct.udpcommunication;

import android.content.Context;

import com.norvidor.switchproduct.R;
import com.norvidor.switchproduct.udpdata.TimerInfo;

import java.nio.charset.StandardCharsets;

/**
 * Reads replies. The state that login and query give follows the head as: switch status (8),
 * timer (TIMER_LENGTH), reserved (28), name (64), reserved (34), lock (2), in hex characters.
 */
public class ParseDataUnit {

	/** Length of a reply that holds the state of the switch. */
	public static final int STATE_LENGTH = 368;
	/** Length of a timer: the head "0N000000" and eight slots of 16. */
	public static final int TIMER_LENGTH = 136;

	public static int getStatus(String result) {
		// Parsed as a long so that values above 0x7fffffff do not throw, then cut to an int to
		// restore the sign: "fffffffd" gives 4294967293, which becomes -3, STATUS_OFFLINE.
		return (int) Long.parseLong(result.substring(UDPAccesser.STATUS_INDEX, UDPAccesser.STATUS_INDEX + 8), 16);
	}

	/**
	 * [0] magic, [1] switch status as decimal text, [2] timer, [3] reserved, [4] name, [5]
	 * reserved, [6] lock; null when the reply holds no state.
	 */
	public static String[] getLoginResult(String result) {
		// Also guards the substrings below, which reach up to index 96 + 272.
		if (result == null || result.length() < STATE_LENGTH) {
			return null;
		}
		// From here on, indexes are relative to the end of the head.
		String state = result.substring(UDPAccesser.HEAD_LENGTH);
		// Status 8 plus timer 136 plus reserved 28: the name starts at 172.
		int nameIndex = 8 + TIMER_LENGTH + 28;
		String[] login = new String[7];
		login[0] = result.substring(UDPAccesser.MAGIC_INDEX, UDPAccesser.MAGIC_INDEX + 8);
		// Only the first byte of the eight-character status field is read, e.g. "01000000" gives
		// "1".
		login[1] = String.valueOf(Integer.parseInt(state.substring(0, 2), 16));
		login[2] = state.substring(8, 8 + TIMER_LENGTH);
		login[3] = state.substring(8 + TIMER_LENGTH, nameIndex);
		login[4] = getDeviceName(state.substring(nameIndex, nameIndex + 64));
		login[5] = state.substring(nameIndex + 64, nameIndex + 98);
		login[6] = state.substring(nameIndex + 98, nameIndex + 100);
		return login;
	}

	/**
	 * The name that Other.deviceNameTo encoded.
	 */
	public static String getDeviceName(String hex) {
		int length = 0;
		// Counts pairs up to the first "00" pair at an even position, and uses the whole text when
		// there is none. For example, "616200" stops after two pairs and gives "ab".
		while (length < hex.length() / 2 && !hex.startsWith("00", length * 2)) {
			length++;
		}
		byte[] bytes = UDPAccesser.toBytes(hex.substring(0, length * 2));
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * [0] the count of used slots as decimal text, [1] to [8] the slots; [1] is the delay.
	 */
	public static String[] gettimerStr(String timer) {
		String[] slots = new String[9];
		// The count sits in the first byte of the head, e.g. "03000000" gives "3".
		slots[0] = String.valueOf(Integer.parseInt(timer.substring(0, 2), 16));
		for (int i = 1; i <= 8; i++) {
			// Slot i covers characters 8 + 16(i-1) up to 8 + 16i, so slot 1 spans 8 to 24 and slot
			// 8 spans 120 to 136.
			slots[i] = timer.substring(8 + (i - 1) * 16, 8 + i * 16);
		}
		return slots;
	}

	public static TimerInfo getTimeDetail(String slot) {
		TimerInfo timerInfo = new TimerInfo();
		// A slot is eight two-character fields in this order; they stay hex text.
		timerInfo.setEnable(slot.substring(0, 2));
		timerInfo.setStart(slot.substring(2, 4));
		timerInfo.setDone(slot.substring(4, 6));
		timerInfo.setWeek(slot.substring(6, 8));
		timerInfo.setOn_hour(slot.substring(8, 10));
		timerInfo.setOn_min(slot.substring(10, 12));
		timerInfo.setOff_hour(slot.substring(12, 14));
		timerInfo.setOff_min(slot.substring(14, 16));
		return timerInfo;
	}

	/**
	 * The names of the days set in week, joined with ","; "never" when none is set.
	 */
	public static String getweekLan(String week, Context context) {
		int days = Integer.parseInt(week, 16);
		String[] names = context.getResources().getStringArray(R.array.array_date);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			// Bit i selects names[i], e.g. week "05" sets bits 0 and 2 and gives names[0] + "," +
			// names[2]; bits beyond the array's length are ignored.
			if ((days & (1 << i)) != 0) {
				if (text.length() > 0)
					text.append(",");
				text.append(names[i]);
			}
		}
		if (text.length() == 0) {
			// Used when no bit within the array is set, including for "00".
			return context.getString(R.string.nerver);
		}
		return text.toString();
	}
}
