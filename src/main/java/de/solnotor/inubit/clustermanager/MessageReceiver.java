/*
 * Joins the multicast group on the given interface and port, then receives datagrams on its own
 * thread, started from the constructor. Each payload is wrapped in a Message and passed to
 * cluster.handleMessage together with the sender address, until shutdown clears the flag and
 * closes the socket.
 */
package de.solnotor.inubit.clustermanager;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageReceiver implements Runnable {
	private final MulticastSocket socket;
	private final Cluster cluster;
	private volatile boolean running = true;
	private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	public MessageReceiver(NetworkInterface iface, InetAddress multicastAddress, int port, Cluster cluster) throws IOException {
		this.cluster = cluster;
		socket = new MulticastSocket(port);
		SocketAddress groupAddress = new InetSocketAddress(multicastAddress, port);
		socket.joinGroup(groupAddress, iface);
		// Receiving starts before the constructor returns, so the cluster can get messages right
		// after the group is joined.
		new Thread(this).start();
	}

	public void run() {
		// A single 256-byte buffer is reused, so longer datagrams are cut to 256 bytes.
		byte[] buffer = new byte[256];

		while (running) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				// Closing the socket in shutdown makes receive throw; the flag keeps that out of
				// the log, and the loop ends at its next check.
				if (running) {
					logger.error("MessageReceiver: IOException receiving packet!", e);
				}
				continue;
			}

			// Copied out because the next receive overwrites the shared buffer while the Message
			// may still be held.
			byte[] data = new byte[packet.getLength()];
			System.arraycopy(buffer, packet.getOffset(), data, 0, packet.getLength());
			// Runs on the receiver thread, so no further packet is read until handleMessage
			// returns.
			cluster.handleMessage(new Message(data), packet.getAddress());
		}

		logger.error("MessageReceiver shut down.");
	}

	public void shutdown() {
		running = false;
		socket.close();
	}
}
