/*
 * Relays one accepted client connection to the application port of the host the cluster reports as
 * master. run opens the upstream socket, fetches all four streams, and starts two
 * TCPForwarderThreads, one for each direction. Each forwarder gets this object so that either of
 * them can call connectionEndedOrBroken, which closes both sockets.
 */
package de.solnotor.inubit.clustermanager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MasterProxyConnectionThread extends Thread {
	private final Cluster cluster;
	private final Socket clientSocket;
	private Socket serverSocket;
	/**
	 * True only from the moment both connections are set up until the first call of
	 * connectionEndedOrBroken, so STOP is logged at most once per connection.
	 */
	private boolean isForwarding = false;
	private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	public MasterProxyConnectionThread(Socket clientSocket, Cluster cluster) {
		this.cluster = cluster;
		this.clientSocket = clientSocket;
	}

	public void run() {
		// The master is looked up when this thread runs, so each new connection goes to whichever
		// host is master at that moment, while existing connections stay on their old target.
		String masterHost = cluster.getMaster().getAddress().getHostAddress();
		int masterApplicationPort = cluster.getApplicationPort();

		InputStream clientIn;
		OutputStream clientOut;
		InputStream serverIn;
		OutputStream serverOut;

		try {
			serverSocket = new Socket(masterHost, masterApplicationPort);
			serverSocket.setKeepAlive(true);
			clientSocket.setKeepAlive(true);

			clientIn = clientSocket.getInputStream();
			clientOut = clientSocket.getOutputStream();

			serverIn = serverSocket.getInputStream();
			serverOut = serverSocket.getOutputStream();

		} catch (IOException ioe) {
			logger.error("Can't connect Socket to {}:{}", masterHost, masterApplicationPort);
			connectionEndedOrBroken();
			return;
		}

		// Set before the forwarders start, so a forwarder that ends at once still gets the STOP
		// line logged.
		isForwarding = true;

		TCPForwarderThread clientForward = new TCPForwarderThread(this, clientIn, serverOut);
		clientForward.start();

		TCPForwarderThread serverForward = new TCPForwarderThread(this, serverIn, clientOut);
		serverForward.start();

		logger.info(String.format("START FORWARDING: %s:%d to %s:%d.", clientSocket.getInetAddress().getHostAddress(), clientSocket.getPort(), serverSocket.getInetAddress().getHostAddress(), serverSocket.getPort()));
	}

	/**
	 * Synchronized because both forwarder threads may call this at the same time. Closing both
	 * sockets makes any read still blocked on their streams throw, and a later call only repeats
	 * the close, which is caught.
	 */
	public synchronized void connectionEndedOrBroken() {
		try {
			serverSocket.close();
		} catch (Exception e) {
		}
		try {
			clientSocket.close();
		} catch (Exception e) {
		}
		if (isForwarding) {
			logger.info(String.format("STOP FORWARDING %s:%d to %s:%d.", clientSocket.getInetAddress().getHostAddress(), clientSocket.getPort(), serverSocket.getInetAddress().getHostAddress(), serverSocket.getPort()));
			isForwarding = false;
		}
	}
}
