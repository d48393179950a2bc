/*
 * Accepts TCP clients on the master proxy port, on a thread started by the constructor, and hands
 * each accepted socket to a new MasterProxyConnectionThread that relays it to the cluster's
 * master. shutdown clears the running flag and closes the server socket, which unblocks the
 * pending accept so that the loop ends.
 */
package de.solnotor.inubit.clustermanager;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MasterProxy {
	/**
	 * Volatile so that the accept thread sees the write made by shutdown.
	 */
	private volatile boolean running = true;
	private final ServerSocket serverSocket;
	private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	public MasterProxy(int masterProxyPort, Cluster cluster) throws IOException {
		serverSocket = new ServerSocket(masterProxyPort);
		Thread t = buildThread(cluster);
		t.start();
	}

	private Thread buildThread(Cluster cluster) {
		return new Thread(() -> {
			while (running) {
				try {
					Socket clientSocket = serverSocket.accept();
					MasterProxyConnectionThread connectionThread = new MasterProxyConnectionThread(clientSocket, cluster);
					connectionThread.start();
				} catch (IOException e) {
					// After shutdown, accept fails because the socket is closed; the flag keeps
					// that expected exception out of the log before the loop exits.
					if (running) {
						logger.error("MasterProxy: IOException accepting client socket!", e);
					}
				}
			}
			try {
				// Covers the loop ending without shutdown having closed the socket.
				serverSocket.close();
			} catch (IOException e) {
			}
			logger.error("MasterProxy shut down.");
		});
	}

	public void shutdown() {
		running = false;
		try {
			serverSocket.close();
		} catch (IOException e) {
			logger.error("Could not close ServerSocket");
		}
	}
}
