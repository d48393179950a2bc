package de.solnotor.inubit.clustermanager;

import de.solnotor.inubit.clustermanager.configuration.ConfigurationProperties;
import de.solnotor.inubit.clustermanager.exception.ClusterConfigurationException;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cluster {

	/**
	 * Time the elections runs at a maximum. Members that were not seen within
	 * this time are not considered when picking the new master.
	 */
	public static final int ELECTION_DURATION_MILLIS = 1000;

	public static final int ELECTION_HEARTBEATS_COUNT = 5;

	/**
	 * Milliseconds to wait between checking member heartbeat ages.
	 */
	public static final int WATCHDOG_CHECK_INTERVAL_MILLIS = 50;

	/** Milliseconds between sending join messages */
	public static final int JOIN_MESSAGE_INTERVAL_MILLIS = 500;

	/**
	 * number of join messages to send. since UDP messages do not have delivery
	 * guarantee, this number should be greater than 1.
	 */
	public static final int JOIN_MESSAGE_COUNT = 3;

	public static final byte STATE_JOINING = 0;
	public static final byte STATE_FAIL = 1;
	public static final byte STATE_ELECTION = 2;
	public static final byte STATE_BACKUP = 3;
	public static final byte STATE_MASTER = 4;
	public static final byte STATE_EXIT = 5;

	private final byte priority;

	private final MessageReceiver messageReceiver;
	private final MessageSender messageSender;
	private final int applicationPort;
	private final InetAddress ownAddress;
	private final HeartBeat heartbeat;
	private final StatusFile statusFile;

	private final MasterProxy masterProxy;

	private final ClusterWatchdog clusterWatchdog;

	private final int masterHeartbeatIntervalMillis;
	private final int masterMissedHeartbeatsToFail;
	private final int backupHeartbeatIntervalMillis;
	private final int backupMissedHeartbeatsToFail;
	private final HashMap<InetAddress, ClusterMember> members = new HashMap<>();

	private volatile byte state = STATE_FAIL;
	private volatile long electionStartTimeMillis = 0;

	private volatile byte lastState = STATE_JOINING;

	private volatile InetAddress masterAddress;

	private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	public Cluster(ConfigurationProperties clusterProperties, StatusFile statusFile) throws IOException, ClusterConfigurationException {

		this.priority = clusterProperties.getPriority();
		this.applicationPort = clusterProperties.getClientApplicationPort();

		this.statusFile = statusFile;

		this.backupHeartbeatIntervalMillis = clusterProperties.getBackupHeartbeatIntervalMillis();
		this.backupMissedHeartbeatsToFail = clusterProperties.getBackupMissedHeartsbeatsToFail();
		this.masterHeartbeatIntervalMillis = clusterProperties.getMasterHeartbeatIntervalMillis();
		this.masterMissedHeartbeatsToFail = clusterProperties.getMasterMissedHeartsbeatsToFail();

		if (!clusterProperties.getMulticastAddress().isMulticastAddress()) {
			logger.error(" {} is not a multicast address!", clusterProperties.getMulticastAddress().getHostAddress());
			throw new ClusterConfigurationException(clusterProperties.getMulticastAddress().getHostAddress() + " is not a multicast address!");
		}

		logger.info("Using multicastAddress {}", clusterProperties.getMulticastAddress().getHostAddress());

		try {
			InetAddress ia = getFirstSuitableIPAddressForMulticastDestinationFromInterface(clusterProperties.getIface(),
					clusterProperties.getMulticastAddress());
			if (null == ia) {
				logger.error("No suitable address on {}", clusterProperties.getIface().getName());
				throw new ClusterConfigurationException("No suitable address on interface");
			}

			logger.info("Using IPAddress {}", ia.getHostAddress());
			this.ownAddress = ia;
		} catch (NoSuchElementException e) {
			throw new ClusterConfigurationException(
					"Could not determine IP Address for interface " + clusterProperties.getIface().getDisplayName() + "(" + clusterProperties.getIface().getName() + ")");
		}

		this.messageReceiver = new MessageReceiver(clusterProperties.getIface(), clusterProperties.getMulticastAddress(), clusterProperties.getMulticastPort(), this);
		this.messageSender = new MessageSender(this.ownAddress, clusterProperties.getMulticastAddress(), clusterProperties.getMulticastPort(),
				clusterProperties.getMulticastTtl());

		this.heartbeat = new HeartBeat(this);
		this.clusterWatchdog = new ClusterWatchdog(this);

		this.masterProxy = new MasterProxy(clusterProperties.getMasterProxyPort(), this);
	}

	/**
	 * Returns the first IPAddress suitable / of the same version as the
	 * multicast IP found on the interface iface
	 * 
	 * @param iface
	 *            interface to search for address
	 * @param multicastAddress
	 *            multicast address used for determining address suitability
	 * @return suitable IPAddress on the given Interface
	 */
	private InetAddress getFirstSuitableIPAddressForMulticastDestinationFromInterface(NetworkInterface iface, InetAddress multicastAddress) {
		InetAddress result = null;

		Enumeration<InetAddress> addresses = iface.getInetAddresses();

		Class<?> targetClass;

		if (multicastAddress instanceof Inet4Address) {
			targetClass = Inet4Address.class;
		} else {
			targetClass = Inet6Address.class;
		}

		// check all IP addresses on the interface
		while (null == result && addresses.hasMoreElements()) {
			InetAddress a = addresses.nextElement();
			if (targetClass.isInstance(a)) {
				logger.debug("{} is suitable.", a.getHostAddress());
				result = a;
			} else {
				logger.debug("{} is not suitable.", a.getHostAddress());
			}
		}
		return result;
	}

	/**
	 * Enables the cluster to join or take over.
	 */
	public synchronized void activate() {
		logger.debug("Starting");

		this.masterAddress = null;
		this.state = STATE_JOINING;

		// send join messages repeatedly. UDP offers no guarantee of delivery.
		// also, if the system is booting, there could be no other members.
		sendJoinMessages();

		// check if there were members receiving the join messages
		synchronized (members) {
			if (members.size() == 0) {
				logger.error("Failed to join!");
			}
		}

		// if there is a master, check if we are more important
		ClusterMember master = getMaster();
		if (null != master) {
			if (priority > master.getPriority()) {
				startElection();
			}
		}

		// check if there is no master
		if (null == master) {
			// pick the master among the members that are currently known
			ClusterMember newMaster = pickNewMasterFromValidMembers();
			if (newMaster != null) {
				masterAddress = newMaster.getAddress();
			} else {
				// nobody answered, not even this node: it is alone
				masterAddress = ownAddress;
			}
		}

		if (masterAddress.equals(ownAddress)) {
			logger.info("Successfully joined as Master");
			becomeMaster();
		} else {
			logger.info("Successfully joined as Backup. Master: {}", master);
			becomeBackup();
		}
	}

	/**
	 * Marks this member as failed and leaves the cluster.
	 */
	public synchronized void deactivate() {
		logger.debug("Stopping");
		becomeFail();
		leaveCluster();
	}

	/**
	 * Terminates all involved threads, deactivates the cluster and marks the
	 * manager as exit.
	 */
	public synchronized void shutdown() {
		messageReceiver.shutdown();
		clusterWatchdog.shutdown();
		heartbeat.shutdown();
		masterProxy.shutdown();

		deactivate();

		this.state = STATE_EXIT;
	}

	/**
	 * Performs necessary actions to become master
	 */
	private synchronized void becomeMaster() {
		state = STATE_MASTER;
		if (lastState == STATE_MASTER) {
			return;
		}
		logger.info("State changed to Master");
		statusFile.setMaster();
		lastState = STATE_MASTER;
	}

	/**
	 * Performs necessary actions to become backup
	 */
	private synchronized void becomeBackup() {
		state = STATE_BACKUP;
		if (lastState == STATE_BACKUP) {
			return;
		}
		logger.info("State changed to Backup");

		statusFile.setBackup();
		lastState = STATE_BACKUP;
	}

	/**
	 * Performs necessary actions to become fail
	 */
	private synchronized void becomeFail() {
		state = STATE_FAIL;
		logger.info("State changed to Fail");
		statusFile.setFail();
		lastState = STATE_FAIL;
	}

	/**
	 * Send message to other cluster members to begin election
	 */
	public void startElection() {
		logger.info("Starting election.");
		Message m = new Message(Message.MESSAGE_ACTION_ELECTION_START, priority);
		try {
			messageSender.sendMessage(m);
		} catch (IOException e) {
			logger.error("Could not send message to start election. IOException.", e);
		}
	}

	/**
	 * Sends message to other Cluster members to end election
	 */
	public void stopElection() {
		logger.info("Stopping election.");
		Message m = new Message(Message.MESSAGE_ACTION_ELECTION_END, priority);
		try {
			messageSender.sendMessage(m);
		} catch (IOException e) {
			logger.error("Could not send message to stop election. IOException.", e);
		}
	}

	/**
	 * Sends join messages. These are sent repeatedly to ensure successful
	 * delivery (UDP offers no guaranteed delivery).
	 */
	private void sendJoinMessages() {
		logger.info("Joining.");
		Message m = new Message(Message.MESSAGE_ACTION_JOIN, priority);
		for (int i = 0; i < JOIN_MESSAGE_COUNT; i++) {
			try {
				logger.debug("Sending join message {} of {}", i + 1, JOIN_MESSAGE_COUNT);
				messageSender.sendMessage(m);
			} catch (IOException e) {
				logger.error("Could not send join message. IOException.", e);
			}

			try {
				Thread.sleep(JOIN_MESSAGE_INTERVAL_MILLIS);
			} catch (InterruptedException e) {
				logger.warn("Interrupted while waiting for join interval.", e);
			}
		}
	}

	/**
	 * Sends leave message to other members of the cluster.
	 */
	public void leaveCluster() {
		logger.info("Leaving.");
		Message m = new Message(Message.MESSAGE_ACTION_LEAVE, priority);

		try {
			messageSender.sendMessage(m);
		} catch (IOException e) {
			logger.error("Could not send message to leave. IOException.", e);
		}

		// if we are the master
		// trigger start election
		if (null != masterAddress) {
			if (masterAddress.equals(ownAddress)) {
				startElection();
			}
		}
	}

	/**
	 * Called by the MessageReceiver Thread. Handles all incoming messages.
	 * 
	 * @param message
	 *            Message that should be handled.
	 * @param sourceAddress
	 *            IP of the machine that sent the message.
	 */
	public void handleMessage(Message message, InetAddress sourceAddress) {
		logger.debug("handleMessage called");
		logger.debug("source: {}", sourceAddress.getHostAddress());

		switch (message.getAction()) {
		case Message.MESSAGE_ACTION_JOIN:
			logger.debug("action: join");
			byte memberPriority = message.getPriority();
			ClusterMember cm = new ClusterMember(memberPriority, sourceAddress);
			synchronized (members) {
				// add to member list if it wasn't on it
				if (!members.containsKey(cm.getAddress())) {
					members.put(sourceAddress, cm);
					logger.info("{} joined.", cm);
				}
			}
			if (state == STATE_FAIL) {
				// we can not serve as backup ourselves
				// so we shouldn't disrupt the master's work
				break;
			}
			try {
				heartbeat.beat(state);
			} catch (IOException e) {
				logger.error("Could not reply to join message. IOException.", e);
			}
			break;

		case Message.MESSAGE_ACTION_LEAVE:
			logger.debug("action: leave");

			synchronized (members) {
				cm = members.remove(sourceAddress);
			}

			if (null == cm) {
				logger.warn("unknown member left: {}", sourceAddress);
			} else {
				logger.warn("{} left", cm);
			}
			break;

		case Message.MESSAGE_ACTION_BACKUP_HEARTBEAT:
			logger.debug("action: backup heartbeat");
			synchronized (members) {
				cm = members.get(sourceAddress);
				if (null == cm) {
					if (state != STATE_JOINING) {
						logger.warn("received heartbeat from unknown backup: {} - adding.", sourceAddress);
					}

					// heartbeat from a member we don't know (e.g. its join
					// message got lost) - add it
					memberPriority = message.getPriority();
					members.put(sourceAddress, new ClusterMember(memberPriority, sourceAddress));
				} else {
					cm.updateLastSeen();
				}
			}
			break;

		case Message.MESSAGE_ACTION_MASTER_HEARTBEAT:
			logger.debug("action: master heartbeat");

			if (state == STATE_JOINING || state == STATE_FAIL) {
				// check if the new master could be related to last master
				if (null != masterAddress && masterAddress.equals(sourceAddress) && null != getMaster()) {
					getMaster().updateLastSeen();
					break;
				}
				// take the sender as master

				ClusterMember newMaster = new ClusterMember(message.getPriority(), sourceAddress);
				synchronized (members) {
					members.put(newMaster.getAddress(), newMaster);
					masterAddress = newMaster.getAddress();
				}
			} else if (sourceAddress.equals(masterAddress) && null != getMaster()) {
				getMaster().updateLastSeen();
			} else {
				logger.error("Received message from concurring master at {}. master is {}", sourceAddress.getHostAddress(), masterAddress);
				// another master talking to us
				// resolve the conflict by electing a new master

				startElection();
			}
			break;

		case Message.MESSAGE_ACTION_ELECTION_START:
			logger.debug("action: election start");
			if (state == STATE_FAIL || state == STATE_ELECTION) {
				// failed instances do not participate in elections
				// and instances already in an election ignore it
				break;
			}

			logger.info("Election started");
			electionStartTimeMillis = System.currentTimeMillis();
			state = STATE_ELECTION;
			heartbeat.interrupt();
			break;

		case Message.MESSAGE_ACTION_ELECTION_END:
			logger.debug("action: election end");
			logger.info("Election ended");
			
			ClusterMember newMaster = pickNewMasterFromValidMembers();
			if (newMaster != null) {
				masterAddress = newMaster.getAddress();
			}

			if (ownAddress.equals(masterAddress)) {
				if (state != STATE_FAIL) {
					becomeMaster();
				}
				break;
			}

			// only change state if we are not currently marked as failed
			if (state != STATE_FAIL) {
				becomeBackup();
			}
			break;

		default:
			// protocol and thus code logic should never reach that block
			logger.warn("Unknown MESSAGE_ACTION received: {}", message.getAction());
			break;
		}
	}

	/**
	 * Evaluates the cluster members according to their priority and last seen
	 * time. During elections, it isn't immediately sure who will take over.
	 * 
	 * @return ClusterMember that we think is the one who become master.
	 */
	private ClusterMember pickNewMasterFromValidMembers() {
		logger.debug("Picking master...");

		ClusterMember result = null;

		synchronized (members) {
			for (ClusterMember m : members.values()) {
				logger.debug("considering {}", m);
				if (m.getAgeMillis() > ELECTION_DURATION_MILLIS) {
					// this member was not seen during the election
					logger.debug("{} did not update during election.", m);
					continue;
				}

				if (null == result || m.hasHigherPriorityThan(result)) {
					result = m;
				}
			}
		}

		logger.info("New master: {}", result);
		return result;
	}

	/**
	 * @return the cluster member thats currently assumed to be master
	 */
	public ClusterMember getMaster() {
		synchronized (members) {
			return members.get(masterAddress);
		}
	}

	/**
	 * Checks all members if they have been recently seen during heartbeat
	 * intervals. If any falls to far behind, it is removed from the list.
	 */
	public void purgeOldMembers() {
		// disconnected members handling
		synchronized (members) {
			ArrayList<ClusterMember> disconnectedMembers = new ArrayList<ClusterMember>();
			for (ClusterMember cm : members.values()) {
				if (cm.getAgeMillis() > backupMissedHeartbeatsToFail * backupHeartbeatIntervalMillis) {
					logger.warn("{} disconnected", cm);
					disconnectedMembers.add(cm);
				}
			}
			for (ClusterMember cm : disconnectedMembers) {
				members.remove(cm.getAddress());
			}
		}
	}

	/**
	 * @return configured number of missed backup heartbeats after which a
	 *         member is removed.
	 */
	public int getBackupMissedHeartbeatsToFail() {
		return backupMissedHeartbeatsToFail;
	}

	/**
	 * @return configured backup heartbeat interval in milliseconds.
	 */
	public int getBackupHeartbeatIntervalMillis() {
		return backupHeartbeatIntervalMillis;
	}

	/**
	 * @return configured number of missed master heartbeats after which an
	 *         election is started.
	 */
	public int getMasterMissedHeartbeatsToFail() {
		return masterMissedHeartbeatsToFail;
	}

	/**
	 * @return configured master heartbeat interval in milliseconds.
	 */
	public int getMasterHeartbeatIntervalMillis() {
		return masterHeartbeatIntervalMillis;
	}

	public byte getState() {
		return state;
	}

	public long getElectionStartTimeMillis() {
		return electionStartTimeMillis;
	}

	public byte getPriority() {
		return priority;
	}

	public MessageSender getMessageSender() {
		return messageSender;
	}

	public int getApplicationPort() {
		return applicationPort;
	}

}
