/*
 * Holds the parsed settings of one node. The fields are package-private and have no setters, so
 * only classes in this package, such as ClusterConfigurationService, fill them, and other packages
 * can only read them through the getters.
 */
package de.solnotor.inubit.clustermanager.configuration;

import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * Settings of one cluster manager, as read by the {@link ClusterConfigurationService}.
 */
public class ConfigurationProperties {
	/**
	 * Null when the key is absent or names no interface; every other reference field is always set
	 * by the service.
	 */
	NetworkInterface iface;
	String statusFilePath;
	/**
	 * Signed byte from -128 to 127, range-checked during parsing.
	 */
	byte priority;
	/**
	 * The int settings are only checked to fit an int, so zero or negative ports, counts and
	 * intervals reach the users of these getters unchanged.
	 */
	int clientApplicationPort;
	int masterProxyPort;
	InetAddress multicastAddress;
	int multicastPort;
	int multicastTtl;
	int masterHeartbeatIntervalMillis;
	int masterMissedHeartsbeatsToFail;
	int backupHeartbeatIntervalMillis;
	int backupMissedHeartsbeatsToFail;
	/**
	 * Trimmed text; it is not checked to be a well-formed URL.
	 */
	String applicationHeartbeatUrl;
	int riseCount;
	int fallCount;
	int connectTimeout;
	int readTimeout;
	int clientCheckInterval;

	public NetworkInterface getIface() {
		return iface;
	}

	public String getStatusFilePath() {
		return statusFilePath;
	}

	public byte getPriority() {
		return priority;
	}

	public int getClientApplicationPort() {
		return clientApplicationPort;
	}

	public int getMasterProxyPort() {
		return masterProxyPort;
	}

	public InetAddress getMulticastAddress() {
		return multicastAddress;
	}

	public int getMulticastPort() {
		return multicastPort;
	}

	public int getMulticastTtl() {
		return multicastTtl;
	}

	public int getMasterHeartbeatIntervalMillis() {
		return masterHeartbeatIntervalMillis;
	}

	public int getMasterMissedHeartsbeatsToFail() {
		return masterMissedHeartsbeatsToFail;
	}

	public int getBackupHeartbeatIntervalMillis() {
		return backupHeartbeatIntervalMillis;
	}

	public int getBackupMissedHeartsbeatsToFail() {
		return backupMissedHeartsbeatsToFail;
	}

	public String getApplicationHeartbeatUrl() {
		return applicationHeartbeatUrl;
	}

	public int getRiseCount() {
		return riseCount;
	}

	public int getFallCount() {
		return fallCount;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public int getClientCheckInterval() {
		return clientCheckInterval;
	}
}
