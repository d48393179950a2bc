package de.solnotor.inubit.clustermanager.exception;

/**
 * Thrown when the cluster manager can not be configured from its configuration file.
 */
public class ClusterConfigurationException extends Exception {

	public ClusterConfigurationException(String message) {
		super(message);
	}
}
