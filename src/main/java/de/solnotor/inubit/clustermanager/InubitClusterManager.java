/*
 * Entry point of the cluster manager: main prints the build version, checks the arguments, and
 * then either lists the network interfaces or loads the configuration file named by the first
 * argument. From that configuration initializeConfigurationAndStart builds a Cluster and then a
 * ClientWatchdog that takes the Cluster, and keeps both in static fields. terminate shuts both
 * down again, so it works only after initializeConfigurationAndStart has completed, or it hits a
 * null field.
 */
package de.solnotor.inubit.clustermanager;

import de.solnotor.inubit.clustermanager.configuration.ClusterConfigurationService;
import de.solnotor.inubit.clustermanager.configuration.ConfigurationProperties;
import de.solnotor.inubit.clustermanager.exception.ClusterConfigurationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starting Class which starts the cluster manager with arguments.
 */
public class InubitClusterManager {
	/**
	 * Set only by initializeConfigurationAndStart and read by terminate.
	 */
	private static ClientWatchdog clientWatchdog;
	private static Cluster cluster;

	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	public static void terminate(String[] args) {
		LOGGER.error("Terminate called - initiating shutdown.");

		// The hook only logs once the JVM exits; terminate itself does not end the process.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				LOGGER.error("Shutdown complete - exiting now.");
			}
		});

		// The watchdog is stopped before the Cluster it was built with.
		clientWatchdog.shutdown();
		cluster.shutdown();
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		Version version = new Version(ResourceBundle.getBundle("version"));
		System.out.println("InubitClusterManager " + version.getVersion());
		Thread.sleep(1);
		// Without a configuration file nothing is started; only the usage text is printed.
		if (args.length == 0) {
			System.err.println("No Config file specified!");

			System.err.println("Usage:\n" +
					"java -jar InubitClusterManager.jar <configFile> [options]\n" +
					"\n" +
					"Valid options:\n" +
					"--list-interfaces: List available network interfaces");
			return;
		}

		// Options follow the configuration file, and the first one decides the outcome: with "conf
		// -l" the interfaces are listed and the configuration is never read, while with "conf -x
		// -l" the unknown "-x" is reported and the program stops.
		if (args.length > 1) {
			for (int i = 1; i < args.length; i++) {
				switch (args[i]) {
					case "--list-interfaces":
					case "-l":
						System.out.println(listInterfaces());
						return;

						default:
							System.err.println("Unknown argument \"" + args[i] + "\"");
							return;
				}
			}
		}
		try {
			initializeConfigurationAndStart(new File(args[0]));
		} catch (FileNotFoundException e) {
			System.err.println("Configuration File \"" + args[0] + "\" does not exist!");
		} catch (ClusterConfigurationException ce) {
			System.err.println("Error during configure and start cluster manager " + ce.getMessage());
		}
	}

	public static void initializeConfigurationAndStart(File file) throws ClusterConfigurationException, IOException {
		ClusterConfigurationService service = new ClusterConfigurationService();
		ConfigurationProperties clusterProperties = service.getConfigurationProperties(file);

		// The interface is checked before anything is built, so a configuration without one starts
		// nothing, and main prints the exception message.
		if (null == clusterProperties.getIface()) {
			LOGGER.error("No network interface specified!");
			throw new ClusterConfigurationException("No network interface specified!");
		}

		// The Cluster has to exist first because the watchdog is given it; StatusFile.create
		// ensures the status path ends with a separator.
		cluster = new Cluster(clusterProperties, StatusFile.create(clusterProperties.getStatusFilePath()));
		clientWatchdog = new ClientWatchdog(clusterProperties, cluster);
	}

	private static String listInterfaces() throws SocketException {
		StringBuilder result = new StringBuilder();

		Iterator<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces().asIterator();

		while (interfaces.hasNext()) {
			NetworkInterface i = interfaces.next();
			// Each entry is preceded by a newline, so the result starts with an empty line
			// followed by lines of "name: display name".
			result.append("\n");
			result.append(i.getName());
			result.append(": ");
			result.append(i.getDisplayName());
		}

		return result.toString();
	}
}
