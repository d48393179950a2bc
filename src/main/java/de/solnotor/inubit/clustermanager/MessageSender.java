/*
 * Sends a Message as one datagram to the multicast group and port, from the given local address,
 * with the configured time-to-live.
 */
package de.solnotor.inubit.clustermanager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;

public class MessageSender {
	private final InetSocketAddress localAddress;
	private final InetAddress multicastAddress;
	private final int port;
	private final int ttl;

	public MessageSender(InetAddress sourceAddress, InetAddress multicastAddress, int port,
			int ttl) {
		// Port 0 lets the system choose a free local port; only the local address is fixed.
		this.localAddress = new InetSocketAddress(sourceAddress, 0);
		this.multicastAddress = multicastAddress;
		this.port = port;
		this.ttl = ttl;
	}

	/**
	 * A new socket is opened and closed for every message; synchronized so that sends from several
	 * threads go out one after another.
	 */
	public synchronized void sendMessage(Message message) throws IOException {
		byte[] data = message.getData();
		try (MulticastSocket socket = new MulticastSocket(localAddress)) {
			socket.setTimeToLive(ttl);

			DatagramPacket packet = new DatagramPacket(data, data.length);
			packet.setAddress(multicastAddress);
			packet.setPort(port);
			socket.send(packet);
		}
	}
}
