/*
 * Holds the raw payload of a cluster multicast datagram, with the action code (one of the
 * constants) in byte 0 and the sender's priority in byte 1. Outgoing messages use the two-byte
 * constructor, and received ones wrap the copied packet bytes.
 */
package de.solnotor.inubit.clustermanager;

public class Message {
	public static final byte MESSAGE_ACTION_JOIN = 0x00;
	public static final byte MESSAGE_ACTION_LEAVE = 0x01;
	public static final byte MESSAGE_ACTION_BACKUP_HEARTBEAT = 0x02;
	public static final byte MESSAGE_ACTION_MASTER_HEARTBEAT = 0x03;
	public static final byte MESSAGE_ACTION_ELECTION_START = 0x04;
	public static final byte MESSAGE_ACTION_ELECTION_END = 0x05;
	private final byte data[];

	/**
	 * The array is kept as given and getData returns that same array; getPriority needs at least
	 * two bytes.
	 */
	public Message(byte[] packet) {
		this.data = packet;
	}

	public Message(byte action, byte priority) {
		this.data = new byte[2];
		this.data[0] = action;
		this.data[1] = priority;
	}

	public byte getAction() {
		return data[0];
	}

	public byte getPriority() {
		return data[1];
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public String toString() {
		// Decodes the raw bytes with the default charset, so action and priority appear as
		// characters, not numbers.
		return new String(data);
	}
}
