/*
 * Plain record of one switch, stored by ORMLite in the manage_device table. A scan fills name,
 * password, lock, LAN address, time and the local flag; a login fills magic, status, timer, name
 * and lock; getResult fills the relay address. DeviceUnit merges new copies into stored ones by
 * MAC, and UDPAccesser reads local, localIp, serverIp and magic to route and address commands.
 */
package com.norvidor.switchproduct.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A switch: what discovery and login tell of it, and how it is reached. Saved devices are rows of
 * this table, keyed by MAC.
 */
@DatabaseTable(tableName = "manage_device")
public class ManageDevice {

	/**
	 * Twelve hex characters cut from the packet head; as the primary key, it makes two records
	 * with an equal MAC one row.
	 */
	@DatabaseField(id = true)
	private String deviceMac;
	@DatabaseField
	private String deviceName;
	/**
	 * Eight hex characters taken as they stand from the scan reply.
	 */
	@DatabaseField
	private String devicePassword;
	/** "01" locked, "00" unlocked. */
	@DatabaseField
	private String deviceLock;
	/** An asset name (p1.png ...) or the name of a photo in Settings.CACHE_PATH. */
	@DatabaseField
	private String deviceIcon;
	/** Session of the last login. */
	@DatabaseField
	private String magic;
	/**
	 * Hex text of ParseDataUnit.TIMER_LENGTH characters from a login, split by
	 * ParseDataUnit.gettimerStr.
	 */
	@DatabaseField
	private String timer;
	/**
	 * Decimal value of the first byte of the status field in a login reply.
	 */
	@DatabaseField
	private int switchStatus;
	/**
	 * The address the scan reply came from.
	 */
	@DatabaseField
	private String localIp;
	/**
	 * Learned from the sender of a reply that came through a relay. While it is null, sendAccesser
	 * tries every relay.
	 */
	@DatabaseField
	private String serverIp;
	@DatabaseField
	private int serverPort;
	/** When the device last answered a scan, in milliseconds. */
	@DatabaseField
	private long getTime;
	/**
	 * True for a device found by the LAN scan; sendAccesser then sends straight to localIp on
	 * UDPAccesser.DEVICE_PORT.
	 */
	@DatabaseField
	private boolean local;
	/**
	 * Set true by a scan and refreshed by CheckDeviceOffLineService.
	 */
	@DatabaseField
	private boolean online;

	public String getDeviceMac() {
		return deviceMac;
	}

	public void setDeviceMac(String deviceMac) {
		this.deviceMac = deviceMac;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDevicePassword() {
		return devicePassword;
	}

	public void setDevicePassword(String devicePassword) {
		this.devicePassword = devicePassword;
	}

	public String getDeviceLock() {
		return deviceLock;
	}

	public void setDeviceLock(String deviceLock) {
		this.deviceLock = deviceLock;
	}

	public String getDeviceIcon() {
		return deviceIcon;
	}

	public void setDeviceIcon(String deviceIcon) {
		this.deviceIcon = deviceIcon;
	}

	public String getMagic() {
		return magic;
	}

	public void setMagic(String magic) {
		this.magic = magic;
	}

	public String getTimer() {
		return timer;
	}

	public void setTimer(String timer) {
		this.timer = timer;
	}

	public int getSwitchStatus() {
		return switchStatus;
	}

	public void setSwitchStatus(int switchStatus) {
		this.switchStatus = switchStatus;
	}

	public String getLocalIp() {
		return localIp;
	}

	public void setLocalIp(String localIp) {
		this.localIp = localIp;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public long getGetTime() {
		return getTime;
	}

	public void setGetTime(long getTime) {
		this.getTime = getTime;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}
}
