package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * UDP port pairs taken from and given back to the pool of the port manager.
 */
public class UDPPortManagerTest
{
	@Test
	public void pairAcquiredAtAnOddPortIsReleased()
	{
		UDPPortManager manager = new UDPPortManager();
		assertEquals(7001, manager.acquireUDPPortPair(7001));
		manager.releaseUDPPortPair(7001);
		assertEquals(7001, manager.acquireUDPPortPair(7001));
	}

	@Test
	public void recycledPairIsNotHandedOutTwice()
	{
		UDPPortManager manager = new UDPPortManager();
		manager.setPortRecycleTime(0);
		int port = manager.acquireUDPPortPair();
		manager.releaseUDPPortPair(port);
		assertEquals(port, manager.acquireUDPPortPair());
		assertEquals(-1, manager.acquireUDPPortPair(port));
	}
}
