/*
 * Pair of relay host and port with no setters, built from the directory list and read by
 * UDPAccesser when sending.
 */
package com.norvidor.switchproduct.udpcommunication;

/**
 * Address and port of a relay server.
 */
public class ServerInfo {

	private String ip;
	private int port;

	public ServerInfo(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}
}
