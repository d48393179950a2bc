package de.solnotor.inubit.clustermanager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the bytes of one side of a proxied connection to the other side until
 * the stream ends or breaks, then lets the connection thread close both sides.
 */
public class TCPForwarderThread extends Thread {
	private static final int BUFFER_SIZE = 8192;

	private final MasterProxyConnectionThread connectionThread;
	private final InputStream in;
	private final OutputStream out;

	public TCPForwarderThread(MasterProxyConnectionThread connectionThread, InputStream in, OutputStream out) {
		this.connectionThread = connectionThread;
		this.in = in;
		this.out = out;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[BUFFER_SIZE];
		try {
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				out.flush();
			}
		} catch (IOException e) {
			// the connection is broken - end it below
		}
		connectionThread.connectionEndedOrBroken();
	}
}
