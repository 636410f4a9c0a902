/*
 * Wraps the encoded bytes of one packet so the same packet can be sent to several addresses.
 */
package com.norvidor.switchproduct.udpcommunication;

/**
 * The bytes of one packet ready to be sent.
 */
public class SocketSendData {

	private byte[] data;

	public SocketSendData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
