/*
 * Sends this node's periodic heartbeat on its own thread, started by the constructor. Each pass
 * reads the cluster state, sends a master or backup heartbeat when the state calls for one, and
 * then sleeps for an interval chosen by the state. interrupt() cuts the sleep short.
 */
package de.solnotor.inubit.clustermanager;

import java.io.IOException;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartBeat implements Runnable {

	private final Cluster cluster;
	private final Thread thread;
	private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private volatile boolean running = true;

	public HeartBeat(Cluster cluster) {
		this.cluster = cluster;
		this.thread = new Thread(this);
		start();
	}

	private void start() {
		this.thread.start();
	}

	/**
	 * Cluster calls this when an election starts, so the next beat goes out at once and the 200 ms
	 * election pause takes effect.
	 */
	public void interrupt() {
		this.thread.interrupt();
	}

	@Override
	public void run() {
		logger.debug("HeartBeatThread started");

		while (running) {
			try {
				byte state = cluster.getState();

				// Joining and failed states send nothing. Cluster starts in STATE_FAIL, so no beat
				// leaves before activation.
				if (state == Cluster.STATE_BACKUP || state == Cluster.STATE_MASTER || state == Cluster.STATE_ELECTION) {
					beat(state);
				}

			} catch (IOException e) {
				logger.error("Could not send Heartbeat! IOException.", e);
			}

			try {
				Thread.sleep(calculateTimeoutMillis());
			} catch (InterruptedException e) {
				// Catch the Interrupted Exception and do nothing
			}

		}

		logger.error("Heartbeat shut down.");
	}

	public void shutdown() {
		running = false;
	}

	private Message buildHeartbeatMessage(byte state) {
		// backup heartbeat, master heartbeat when in state master
		byte action = Message.MESSAGE_ACTION_BACKUP_HEARTBEAT;
		// Election and backup states both send a backup heartbeat.
		if (state == Cluster.STATE_MASTER) {
			action = Message.MESSAGE_ACTION_MASTER_HEARTBEAT;
		}

		return new Message(action, cluster.getPriority());
	}

	private long calculateTimeoutMillis() {
		// State is read again here, so the pause follows the newest state. A failed state falls
		// through to the backup interval.
		if (cluster.getState() == Cluster.STATE_ELECTION) {
			// don't break the election by sleeping too long
			return 200;
		} else if (cluster.getState() == Cluster.STATE_JOINING) {
			// don't break the join by sleeping too long
			return 1000;
		} else if (cluster.getState() == Cluster.STATE_MASTER) {
			return cluster.getMasterHeartbeatIntervalMillis();
		}

		return cluster.getBackupHeartbeatIntervalMillis();
	}

	/**
	 * Also called from the message receiving thread when answering a join, so beats can come from
	 * two threads.
	 */
	public void beat(byte state) throws IOException {
		logger.debug("Sending Heartbeat");

		cluster.getMessageSender().sendMessage(buildHeartbeatMessage(state));
	}
}
