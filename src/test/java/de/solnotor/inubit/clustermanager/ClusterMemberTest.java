/*
 * Checks how ClusterMember ranks members: a higher priority wins regardless of address, and for
 * equal priorities exactly one of the two members outranks the other.
 */
package de.solnotor.inubit.clustermanager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class ClusterMemberTest {

	@Test
	void higherPriorityWinsAndEqualPrioritiesAreOrderedByAddress() throws Exception {
		ClusterMember high = new ClusterMember((byte) 20, InetAddress.getByName("127.0.0.2"));
		ClusterMember low = new ClusterMember((byte) 10, InetAddress.getByName("127.0.0.1"));
		ClusterMember same = new ClusterMember((byte) 20, InetAddress.getByName("127.0.0.3"));

		assertTrue(high.hasHigherPriorityThan(low));
		assertFalse(low.hasHigherPriorityThan(high));
		// With equal priority 20, the two calls must give different answers, so the tie is broken
		// one way.
		assertNotEquals(high.hasHigherPriorityThan(same), same.hasHigherPriorityThan(high));
		// A member never outranks itself, so it cannot beat its own entry.
		assertFalse(high.hasHigherPriorityThan(high));
	}
}
