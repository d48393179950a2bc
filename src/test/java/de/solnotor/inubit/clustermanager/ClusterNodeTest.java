/*
 * Starts one Cluster and ClientWatchdog in-process, with the client application replaced by a
 * local ServerSocket and the application heartbeat by an HTTP server whose status code each test
 * switches. Peers are simulated by passing messages to Cluster.handleMessage with fake loopback
 * source addresses, and results are checked through getState, getMaster and the status files in
 * the temporary folder. Each test either calls startNode, or runs InubitClusterManager.main
 * itself, and @AfterEach shuts down whatever was started.
 */
package de.solnotor.inubit.clustermanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.inubit.clustermanager.configuration.ClusterConfigurationService;
import de.solnotor.inubit.clustermanager.configuration.ConfigurationProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs one node on lo against a heartbeat server from the JDK, joined as InubitClusterManager joins it.
 */
class ClusterNodeTest {
	/**
	 * Written into the configuration, and each transition must be preceded by at least this many
	 * heartbeat answers.
	 */
	private static final int RISE_COUNT = 2;
	private static final int FALL_COUNT = 2;

	@TempDir
	Path folder;

	/**
	 * Status code every heartbeat request gets: 200 means healthy, 500 failed. An atomic value
	 * because the HTTP server's threads read it while the test changes it.
	 */
	private final AtomicInteger heartbeatStatus = new AtomicInteger(200);
	/**
	 * Lets tests count answers before a transition and check that polling stops after termination.
	 */
	private final AtomicInteger heartbeatRequests = new AtomicInteger();
	private HttpServer heartbeatServer;
	private ServerSocket application;
	private File configFile;
	private ConfigurationProperties properties;
	private Cluster cluster;
	private ClientWatchdog clientWatchdog;

	@BeforeEach
	void writeConfiguration() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		// Port 0 lets the system pick a free port, which is then written into the heartbeat URL.
		heartbeatServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		heartbeatServer.createContext("/", exchange -> {
			heartbeatRequests.incrementAndGet();
			// Length -1 sends the status with no response body.
			exchange.sendResponseHeaders(heartbeatStatus.get(), -1);
			exchange.close();
		});
		heartbeatServer.start();
		// Stands for the client application; the proxy test accepts forwarded connections on it.
		application = new ServerSocket(0, 50, loopback);
		// Keys not given here keep the values from the example cluster.properties, including iface
		// and multicastAddress.
		configFile = TestConfiguration.write(folder, "statusFilePath", folder.toString(),
				"clientApplicationPort", String.valueOf(application.getLocalPort()),
				"masterProxyPort", String.valueOf(TestConfiguration.freePort()),
				"multicastPort", String.valueOf(TestConfiguration.freePort()),
				"applicationHeartbeatUrl", "http://127.0.0.1:" + heartbeatServer.getAddress().getPort() + "/heartbeat",
				"riseCount", String.valueOf(RISE_COUNT), "fallCount", String.valueOf(FALL_COUNT),
				"clientCheckInterval", "300");
		properties = new ClusterConfigurationService().getConfigurationProperties(configFile);
	}

	private void startNode() throws Exception {
		// Kept out of @BeforeEach so a test can set heartbeatStatus before the node's first
		// heartbeat check.
		cluster = new Cluster(properties, StatusFile.create(properties.getStatusFilePath()));
		clientWatchdog = new ClientWatchdog(properties, cluster);
	}

	@AfterEach
	void stop() throws IOException {
		// Both fields are set together in startNode; the test using main leaves them null, so
		// nothing is shut down here.
		if (null != cluster) {
			clientWatchdog.shutdown();
			cluster.shutdown();
		}
		heartbeatServer.stop(0);
		application.close();
	}

	/**
	 * Re-evaluates the condition every 20 ms for up to 8 s; a condition with side effects, such as
	 * sending a message, therefore repeats them on every poll.
	 */
	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 8000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/**
	 * Status files are named <state>.Default.active inside statusFilePath.
	 */
	private boolean statusFile(String name) {
		return Files.exists(folder.resolve(name + ".Default.active"));
	}

	@Test
	void nodeFollowsApplicationAfterRiseAndFallCount() throws Exception {
		startNode();
		// The node starts failed and leaves STATE_FAIL only after RISE_COUNT healthy answers.
		await("activation", () -> cluster.getState() != Cluster.STATE_FAIL);
		assertTrue(heartbeatRequests.get() >= RISE_COUNT, "activated after " + heartbeatRequests.get() + " answers");
		await("master", () -> cluster.getState() == Cluster.STATE_MASTER && statusFile("master"));

		heartbeatStatus.set(500);
		// Taken after switching to 500, so the difference counts only failing answers.
		int before = heartbeatRequests.get();
		await("fail", () -> cluster.getState() == Cluster.STATE_FAIL);
		assertTrue(heartbeatRequests.get() - before >= FALL_COUNT, "failed after " + (heartbeatRequests.get() - before) + " answers");
		// A failed node keeps neither status file.
		assertFalse(statusFile("master") || statusFile("backup"));

		heartbeatStatus.set(200);
		await("recovery", () -> cluster.getState() == Cluster.STATE_MASTER && statusFile("master"));
	}

	private void send(byte action, byte priority, InetAddress source) {
		cluster.handleMessage(new Message(action, priority), source);
	}

	@Test
	void electionPicksHighestPriorityAndReplacesSilentMaster() throws Exception {
		InetAddress higher = InetAddress.getByName("127.0.0.2");
		InetAddress lower = InetAddress.getByName("127.0.0.3");
		// Assumes the configured priority lies strictly between -128 and 127; otherwise the byte
		// cast wraps (127 + 1 becomes -128).
		byte higherPriority = (byte) (properties.getPriority() + 1);
		byte lowerPriority = (byte) (properties.getPriority() - 1);
		startNode();
		// With no other members heard from, the node elects itself.
		await("lone node as master", () -> cluster.getState() == Cluster.STATE_MASTER);

		// a lower priority member joins and starts an election: this node stays master
		send(Message.MESSAGE_ACTION_JOIN, lowerPriority, lower);
		send(Message.MESSAGE_ACTION_ELECTION_START, lowerPriority, lower);
		assertEquals(Cluster.STATE_ELECTION, cluster.getState());
		// The lower member takes part in the election; at its end this node, having the higher
		// priority, must be master again.
		send(Message.MESSAGE_ACTION_BACKUP_HEARTBEAT, lowerPriority, lower);
		send(Message.MESSAGE_ACTION_ELECTION_END, lowerPriority, lower);
		assertEquals(Cluster.STATE_MASTER, cluster.getState());

		// a higher priority member joins later and takes over through an election
		send(Message.MESSAGE_ACTION_JOIN, higherPriority, higher);
		send(Message.MESSAGE_ACTION_ELECTION_START, higherPriority, higher);
		send(Message.MESSAGE_ACTION_BACKUP_HEARTBEAT, higherPriority, higher);
		send(Message.MESSAGE_ACTION_BACKUP_HEARTBEAT, lowerPriority, lower);
		send(Message.MESSAGE_ACTION_ELECTION_END, higherPriority, higher);
		assertEquals(Cluster.STATE_BACKUP, cluster.getState());
		assertEquals(higher, cluster.getMaster().getAddress());
		await("backup status file", () -> statusFile("backup") && !statusFile("master"));

		// the new master goes silent: this node, not the lower one, is elected
		await("master again", () -> {
			// Resent on each poll so the lower member stays alive while only the master falls
			// silent.
			send(Message.MESSAGE_ACTION_BACKUP_HEARTBEAT, lowerPriority, lower);
			return cluster.getState() == Cluster.STATE_MASTER && statusFile("master");
		});
	}

	@Test
	void masterHeartbeatAfterMasterLeftKeepsMessagesHandled() throws Exception {
		InetAddress master = InetAddress.getByName("127.0.0.2");
		byte higherPriority = (byte) (properties.getPriority() + 1);
		// Set before startNode so the node stays in STATE_FAIL while master messages arrive.
		heartbeatStatus.set(500);
		startNode();

		// a failed node sees the master leave and come back: it is its master again
		send(Message.MESSAGE_ACTION_MASTER_HEARTBEAT, higherPriority, master);
		send(Message.MESSAGE_ACTION_LEAVE, higherPriority, master);
		send(Message.MESSAGE_ACTION_MASTER_HEARTBEAT, higherPriority, master);
		assertEquals(master, cluster.getMaster().getAddress());

		// a backup gets the master's last heartbeat after its leave message: an election follows
		heartbeatStatus.set(200);
		// Keeps the master alive until healthy answers lift the node to backup.
		await("backup", () -> {
			send(Message.MESSAGE_ACTION_MASTER_HEARTBEAT, higherPriority, master);
			return cluster.getState() == Cluster.STATE_BACKUP;
		});
		send(Message.MESSAGE_ACTION_LEAVE, higherPriority, master);
		// The last heartbeat after LEAVE must not restore the master, so the backup goes on to an
		// election.
		send(Message.MESSAGE_ACTION_MASTER_HEARTBEAT, higherPriority, master);
		await("election", () -> cluster.getState() == Cluster.STATE_ELECTION);
	}

	@Test
	void proxyForwardsToMasterAndClosesBothSides() throws Exception {
		startNode();
		await("master", () -> cluster.getState() == Cluster.STATE_MASTER);
		// One pass per closing side; each pass accepts a new forwarded connection on the
		// application socket.
		for (boolean clientEnds : new boolean[] { true, false }) {
			try (Socket client = new Socket("127.0.0.1", properties.getMasterProxyPort());
					Socket server = application.accept()) {
				// Timeouts make a missing forward fail the test instead of blocking it.
				client.setSoTimeout(5000);
				server.setSoTimeout(5000);
				client.getOutputStream().write("ping".getBytes());
				assertEquals("ping", new String(server.getInputStream().readNBytes(4)));
				server.getOutputStream().write("pong".getBytes());
				assertEquals("pong", new String(client.getInputStream().readNBytes(4)));

				(clientEnds ? client : server).shutdownOutput();
				InputStream otherSide = (clientEnds ? server : client).getInputStream();
				assertEquals(-1, otherSide.read());
			}
		}
	}

	@Test
	void terminateStopsNodeLeavesClusterAndRemovesStatusFiles() throws Exception {
		// Runs the whole manager through main; cluster stays null, so @AfterEach does not shut it
		// down again.
		InubitClusterManager.main(new String[] { configFile.getPath() });
		await("master status file", () -> statusFile("master"));
		try (MulticastSocket group = new MulticastSocket(properties.getMulticastPort())) {
			// Listens on loopback for the node's multicast messages; the port in the group address
			// is ignored by joinGroup.
			group.joinGroup(new InetSocketAddress(properties.getMulticastAddress(), 0), NetworkInterface.getByName("lo"));
			group.setSoTimeout(5000);

			List<Throwable> uncaught = new CopyOnWriteArrayList<>();
			// Collects exceptions that the node's threads throw while shutting down; none may
			// occur within 500 ms after LEAVE.
			Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
			InubitClusterManager.terminate(new String[0]);

			DatagramPacket packet = new DatagramPacket(new byte[2], 2);
			// Skips other messages, such as heartbeats, until the first byte is the LEAVE action.
			do {
				group.receive(packet);
			} while (packet.getData()[0] != Message.MESSAGE_ACTION_LEAVE);
			Thread.sleep(500);
			Thread.setDefaultUncaughtExceptionHandler(null);
			assertEquals(List.of(), uncaught);
		}
		assertFalse(statusFile("master") || statusFile("backup"));
		// The proxy port refuses connections once the node has stopped.
		assertThrows(IOException.class, () -> new Socket("127.0.0.1", properties.getMasterProxyPort()).close());
		// The first pause lets a check already running finish; the request count must then stay
		// unchanged for another second.
		Thread.sleep(1000);
		int requests = heartbeatRequests.get();
		Thread.sleep(1000);
		assertEquals(requests, heartbeatRequests.get());
	}
}
