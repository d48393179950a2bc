/*
 * Turns a properties file into a filled ConfigurationProperties by loading it with
 * java.util.Properties and reading each key in turn. Every key except iface must be present and
 * non-blank, and the first key that is missing or unparseable stops loading with a
 * ClusterConfigurationException naming that key. Numbers are parsed as long and then
 * range-checked, so out-of-range and non-numeric values get the same message. An unreadable file,
 * or an I/O error while looking up the interface, surfaces as IOException instead.
 */
package de.solnotor.inubit.clustermanager.configuration;

import de.solnotor.inubit.clustermanager.exception.ClusterConfigurationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * Reads the cluster manager's settings from a properties file whose keys are
 * the names of the {@link ConfigurationProperties} getters without "get".
 */
public class ClusterConfigurationService {

	/**
	 * A missing file fails here with FileNotFoundException, before any key is checked.
	 */
	public ConfigurationProperties getConfigurationProperties(File file) throws IOException, ClusterConfigurationException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}

		ConfigurationProperties result = new ConfigurationProperties();
		String iface = properties.getProperty("iface");
		// iface is the only optional key: when it is absent, or when no interface has that name
		// (getByName returns null), iface stays null, and the caller has to handle that.
		result.iface = null == iface ? null : NetworkInterface.getByName(iface.trim());
		result.statusFilePath = value(properties, "statusFilePath");
		// The byte range is checked before the cast, so "1000" is rejected rather than wrapping;
		// "-128" and "127" are the accepted limits.
		result.priority = (byte) number(properties, "priority", Byte.MIN_VALUE, Byte.MAX_VALUE);
		result.clientApplicationPort = number(properties, "clientApplicationPort");
		result.masterProxyPort = number(properties, "masterProxyPort");
		// Only checks that the value resolves; whether it is a multicast address is not checked
		// here.
		result.multicastAddress = address(properties, "multicastAddress");
		result.multicastPort = number(properties, "multicastPort");
		result.multicastTtl = number(properties, "multicastTtl");
		result.masterHeartbeatIntervalMillis = number(properties, "masterHeartbeatIntervalMillis");
		result.masterMissedHeartsbeatsToFail = number(properties, "masterMissedHeartsbeatsToFail");
		result.backupHeartbeatIntervalMillis = number(properties, "backupHeartbeatIntervalMillis");
		result.backupMissedHeartsbeatsToFail = number(properties, "backupMissedHeartsbeatsToFail");
		result.applicationHeartbeatUrl = value(properties, "applicationHeartbeatUrl");
		result.riseCount = number(properties, "riseCount");
		result.fallCount = number(properties, "fallCount");
		result.connectTimeout = number(properties, "connectTimeout");
		result.readTimeout = number(properties, "readTimeout");
		result.clientCheckInterval = number(properties, "clientCheckInterval");
		return result;
	}

	private String value(Properties properties, String key) throws ClusterConfigurationException {
		String value = properties.getProperty(key);
		// Blank values count as missing, so "key=   " fails just like an absent key; values that
		// are kept have surrounding spaces trimmed.
		if (null == value || value.trim().isEmpty()) {
			throw new ClusterConfigurationException("Missing value for " + key);
		}
		return value.trim();
	}

	private int number(Properties properties, String key) throws ClusterConfigurationException {
		return number(properties, key, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	private int number(Properties properties, String key, int min, int max) throws ClusterConfigurationException {
		String value = value(properties, key);
		try {
			// Parsing as long lets values just beyond the int range, such as 2147483648, fail the
			// range check below; digits beyond the long range throw NumberFormatException and end
			// at the same message.
			long number = Long.parseLong(value);
			if (number >= min && number <= max) {
				return (int) number;
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		throw new ClusterConfigurationException("Invalid number for " + key + ": " + value);
	}

	private InetAddress address(Properties properties, String key) throws ClusterConfigurationException {
		String value = value(properties, key);
		try {
			// A host name is looked up here, so this line can wait on name resolution; a literal
			// IP address is only parsed.
			return InetAddress.getByName(value);
		} catch (UnknownHostException e) {
			throw new ClusterConfigurationException("Invalid address for " + key + ": " + value);
		}
	}
}
