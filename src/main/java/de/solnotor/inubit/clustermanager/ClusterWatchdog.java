package de.solnotor.inubit.clustermanager;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterWatchdog {

	private final Cluster cluster;
	private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private volatile boolean running = true;

	public ClusterWatchdog(Cluster cluster) {
		this.cluster = cluster;
		Thread t = buildThread(cluster);
		t.start();
	}

	private Thread buildThread(Cluster cluster) {
		// Puts this cluster watchdog thread together and defines what it should
		// do.

		return new Thread(() -> {
			long masterMaxAge = (long) cluster.getMasterHeartbeatIntervalMillis() * cluster.getMasterMissedHeartbeatsToFail();
			while (running) {
				// there is no point in watching masters if this server is
				// definitely marked as a failure
				if (cluster.getState() != Cluster.STATE_FAIL && cluster.getState() != Cluster.STATE_EXIT) {
					// check if master timed out
					ClusterMember master = cluster.getMaster();
					if (null != master) {
						if (master.getAgeMillis() > masterMaxAge) {
							// master has timed out - let's trigger an election
							if (cluster.getState() != Cluster.STATE_ELECTION) {
								logger.info("Lost master heartbeat.");
								cluster.startElection();
							}
						}
					}

					// check if an election has run for too long
					if (cluster.getState() == Cluster.STATE_ELECTION) {
						long currentElectionDuration = System.currentTimeMillis() - cluster.getElectionStartTimeMillis();
						if (currentElectionDuration > Cluster.ELECTION_DURATION_MILLIS) {
							// election has run too long. stop it.
							logger.debug("Current election duration: {}", currentElectionDuration);
							logger.debug("Cluster election duration limit: {}", Cluster.ELECTION_DURATION_MILLIS);
							cluster.stopElection();
						}
					}
				}
				cluster.purgeOldMembers();
				try {
					Thread.sleep(Cluster.WATCHDOG_CHECK_INTERVAL_MILLIS);
				} catch (InterruptedException e) {
					// Catch the Interrupted Exception and do nothing
				}
			}

			logger.error("ClusterWatchdog shut down.");

		});
	}

	public void shutdown() {
		running = false;
	}

}
