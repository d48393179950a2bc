/*
 * Holds one peer's address and priority together with the time it was last heard from. Cluster
 * uses getAgeMillis against that time to drop silent members, and uses hasHigherPriorityThan to
 * choose a master.
 */
package de.solnotor.inubit.clustermanager;

import java.net.InetAddress;
import java.util.Objects;

public class ClusterMember {
	private final byte priority;
	private final InetAddress address;
	private long lastSeen;

	public ClusterMember(byte priority, InetAddress address) {
		this.priority = priority;
		this.address = address;
		this.lastSeen = System.currentTimeMillis();
	}

	public void updateLastSeen() {
		synchronized (this) {
			this.lastSeen = System.currentTimeMillis();
		}
	}

	public long getAgeMillis() {
		synchronized (this) {
			return System.currentTimeMillis() - lastSeen;
		}
	}

	public InetAddress getAddress() {
		return address;
	}

	public byte getPriority() {
		return priority;
	}

	/**
	 * Higher priority wins. On equal priority, the lower address hashCode wins: priorities 5 and 5
	 * with hashes 10 and 20 pick the first member. Equal hashes return false in both directions.
	 */
	public boolean hasHigherPriorityThan(ClusterMember cm) {
		if (this.getPriority() > cm.getPriority())
			return true;
		if (this.getPriority() == cm.getPriority()) {
			return (this.getAddress().hashCode() < cm.getAddress().hashCode());
		}

		return false;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ClusterMember) {
			ClusterMember cm = (ClusterMember) o;
			// Members are equal only when both address and priority match.
			return cm.getAddress().equals(this.getAddress()) && (cm.getPriority() == this.getPriority());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(priority, address);
	}

	@Override
	public String toString() {
		return address.getHostAddress() + "  priority " + priority;
	}
}
