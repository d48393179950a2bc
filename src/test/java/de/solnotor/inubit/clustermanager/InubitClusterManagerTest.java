/*
 * Runs InubitClusterManager.main with various arguments, sends System.out and System.err into one
 * buffer, and checks the printed messages. The configuration cases change or remove one key of the
 * example configuration and expect the common error prefix together with a message about that key.
 */
package de.solnotor.inubit.clustermanager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InubitClusterManagerTest {
	/**
	 * Text printed before every configuration error message.
	 */
	private static final String CONFIG_ERROR = "Error during configure and start cluster manager ";

	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream systemOut;
	private PrintStream systemErr;

	@TempDir
	Path folder;

	@BeforeEach
	void capture() {
		systemOut = System.out;
		systemErr = System.err;
		// Autoflush, so output is in the buffer as soon as main returns.
		PrintStream stream = new PrintStream(printed, true);
		System.setOut(stream);
		System.setErr(stream);
	}

	@AfterEach
	void restore() {
		System.setOut(systemOut);
		System.setErr(systemErr);
	}

	private String run(String... args) throws Exception {
		// Cleared so that each run sees only its own output.
		printed.reset();
		InubitClusterManager.main(args);
		return printed.toString();
	}

	@Test
	void withoutArgumentsPrintsVersionAndUsage() throws Exception {
		Version version = new Version(ResourceBundle.getBundle("version"));
		// The version values must be non-empty and must not contain an unreplaced ${...}
		// placeholder.
		for (String value : new String[] { version.getVersion(), version.getDate(), version.getUrl(), version.getName() }) {
			assertFalse(value.isEmpty() || value.contains("${"), value);
		}

		String output = run();
		assertTrue(output.startsWith("InubitClusterManager " + version.getVersion()), output);
		assertTrue(output.contains("No Config file specified!"), output);
		assertTrue(output.contains("java -jar InubitClusterManager.jar <configFile> [options]"), output);
	}

	@Test
	void listInterfacesPrintsLoopback() throws Exception {
		// Expects a line that starts with the loopback interface's name and display name.
		assertTrue(run("cluster.properties", "--list-interfaces").contains("\nlo: lo"));
	}

	@Test
	void unknownOptionIsReported() throws Exception {
		assertTrue(run("cluster.properties", "--foo").contains("Unknown argument \"--foo\""));
	}

	@Test
	void missingConfigFileIsReported() throws Exception {
		String missing = folder.resolve("missing.properties").toString();
		assertTrue(run(missing).contains("Configuration File \"" + missing + "\" does not exist!"));
	}

	@Test
	void configurationErrorsAreReported() throws Exception {
		// Each row holds a key, a new value (null removes the key) and text the output must
		// contain. A missing iface and an unknown iface give the same message because both leave
		// iface null.
		String[][] cases = {
				{ "iface", null, "No network interface specified!" },
				{ "iface", "nosuchiface0", "No network interface specified!" },
				{ "priority", null, "priority" },
				{ "multicastPort", "many", "multicastPort" },
				{ "priority", "1000", "priority" },
				{ "multicastAddress", "127.0.0.1", "127.0.0.1 is not a multicast address!" } };
		for (String[] c : cases) {
			String output = run(TestConfiguration.write(folder, c[0], c[1]).getPath());
			assertTrue(output.contains(CONFIG_ERROR) && output.contains(c[2]), c[0] + "=" + c[1] + ": " + output);
		}
	}
}
