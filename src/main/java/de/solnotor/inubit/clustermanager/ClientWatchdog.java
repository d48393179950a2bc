/*
 * Watches the local application over HTTP and drives this node's cluster membership from the
 * results. The constructor reads URL, thresholds and timeouts from the configuration, then starts
 * a loop thread that launches one GET check per checkInterval, each on its own short-lived thread.
 * A response of 200 or 202 counts as success, and anything else, including connection errors,
 * counts as failure. Consecutive failures deactivate the Cluster, and consecutive successes while
 * it is failed activate it again. The counters for both are shared by all check threads and are
 * only changed inside the synchronized processFail and processSuccess.
 */
package de.solnotor.inubit.clustermanager;

import de.solnotor.inubit.clustermanager.configuration.ConfigurationProperties;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientWatchdog {

	/**
	 * Sentinel codes returned instead of an HTTP status. Both are negative, so isSuccess rejects
	 * them and they count as failures; the two are told apart only in the warning log.
	 */
	private static final int IO_EXCEPTION = -1;
	private static final int READ_TIMEOUT = -3;

	private final Cluster cluster;
	private final URL url;
	private final int riseCount;
	private final int fallCount;
	private final int connectTimeout;
	private final int readTimeout;
	private final long checkInterval;

	private int fails = 0;
	private int successes = 0;

	private volatile boolean running = true;

	private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	public ClientWatchdog(ConfigurationProperties configurationProperties, Cluster cluster) throws MalformedURLException {
		this.url = new URL(configurationProperties.getApplicationHeartbeatUrl());
		this.riseCount = configurationProperties.getRiseCount();
		this.fallCount = configurationProperties.getFallCount();
		this.connectTimeout = configurationProperties.getConnectTimeout();
		this.readTimeout = configurationProperties.getReadTimeout();
		this.checkInterval = configurationProperties.getClientCheckInterval();

		this.cluster = cluster;
		// The loop starts last, after cluster and every setting are assigned, because the check
		// threads read them.
		startLoop();
	}

	private void startLoop() {
		Thread t = new Thread(() -> {
			// An interrupt only cuts the sleep short. The loop ends only after shutdown clears
			// running, once the current sleep is over.
			while (running) {
				checkClient();
				try {
					Thread.sleep(checkInterval);
				} catch (InterruptedException e) {
					logger.error("Error during start loop ", e);
				}
			}

			logger.error("ClientWatchdog shut down.");
		});

		t.start();
	}

	/**
	 * Example with fallCount 3: three failures in a row while the cluster is not failed bring
	 * fails to 3 and call deactivate. After that the cluster is in STATE_FAIL and fails stops
	 * growing; any success resets it to 0.
	 */
	private synchronized void processFail() {
		this.successes = 0;
		if (cluster.getState() != Cluster.STATE_FAIL) {
			this.fails++;
				if (this.fails >= this.fallCount) {
					cluster.deactivate();
				}
		}
	}

	public void shutdown() {
		running = false;
	}

	/**
	 * Mirror of processFail: with riseCount 2, two successes in a row while the cluster is failed
	 * call activate. Its join sequence sleeps between sends and runs under this lock, so other
	 * finishing checks wait for it.
	 */
	private synchronized void processSuccess() {
		fails = 0;
		if (cluster.getState() == Cluster.STATE_FAIL) {
			successes++;
				if (successes >= riseCount) {
					cluster.activate();
				}
		}
	}

	private void checkClient() {
		// Each check gets a fresh thread, so a hanging request does not delay the loop; a request
		// that outlasts checkInterval overlaps the next check.
		Thread t = buildThread();
		t.start();
	}

	private Thread buildThread() {
		return new Thread(() -> {
			logger.debug("contacting client");
			int statusCode = getClientStatusCode();
			
			if (!isSuccess(statusCode)) {
				logger.warn("Client sent status code {} - fail.", statusCode);
				processFail();
				return;
			}
			logger.debug("{} success", statusCode);
			processSuccess();
		});
	}

	private boolean isSuccess(int statusCode) {
		return statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_ACCEPTED;
	}

	private int getClientStatusCode() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			connection.connect();
			return connection.getResponseCode();
		} catch (IOException e) {
			logger.warn("IOException while connecting to client: {}", e.getMessage());
			// A read timeout is recognised only by the exception's message text.
			if ("Read timed out".equals(e.getMessage())) {
				return READ_TIMEOUT;
			}
			return IO_EXCEPTION;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

}
