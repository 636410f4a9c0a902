/*
 * Holds one timer slot as eight two-character hex fields, each starting at "00", and getTimer
 * joins them in field order into the 16-character string that ParseDataUnit.getTimeDetail turns
 * back into a TimerInfo in the tests.
 */
package com.norvidor.switchproduct.udpdata;

/**
 * One timer slot: eight fields of two hex characters, in the order of getTimer(). A new TimerInfo
 * is a blank slot.
 */
public class TimerInfo {

	private String enable = "00";
	private String start = "00";
	private String done = "00";
	/** Bit i set: repeats on day i of R.array.array_date. */
	private String week = "00";
	/**
	 * Hours and minutes are hex as well: the tests parse them with radix 16, and a task saved at
	 * 08:15 holds "08" here and "0f" in on_min.
	 */
	private String on_hour = "00";
	private String on_min = "00";
	private String off_hour = "00";
	private String off_min = "00";

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getDone() {
		return done;
	}

	public void setDone(String done) {
		this.done = done;
	}

	public String getWeek() {
		return week;
	}

	public void setWeek(String week) {
		this.week = week;
	}

	public String getOn_hour() {
		return on_hour;
	}

	public void setOn_hour(String on_hour) {
		this.on_hour = on_hour;
	}

	public String getOn_min() {
		return on_min;
	}

	public void setOn_min(String on_min) {
		this.on_min = on_min;
	}

	public String getOff_hour() {
		return off_hour;
	}

	public void setOff_hour(String off_hour) {
		this.off_hour = off_hour;
	}

	public String getOff_min() {
		return off_min;
	}

	public void setOff_min(String off_min) {
		this.off_min = off_min;
	}

	/**
	 * The slot's 16 hex characters.
	 */
	public String getTimer() {
		// Setters store their argument unchecked, so the result is 16 characters only while each
		// field keeps exactly two.
		return enable + start + done + week + on_hour + on_min + off_hour + off_min;
	}
}
