/*
 * Plain holder of three device strings (name, lock and time), each set and read through its own
 * accessor pair.
 */
package com.norvidor.switchproduct.udpdata;

public class DeviceTimeParam
{
	private String deviceName;
	private String deviceLock;
	private String devicetime;

	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	public String getDeviceLock() {
		return deviceLock;
	}
	public void setDeviceLock(String deviceLock) {
		this.deviceLock = deviceLock;
	}

	/**
	 * The time accessors are named getTime and setTime, but they read and write the devicetime
	 * field.
	 */
	public String getTime()
	{
		return devicetime;
	}
	public void setTime(String time)
	{
		this.devicetime = time;
	}
}
