package com.lanteza.wms.rtp.module;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * SAP (SDP announcement) listener, started as ModuleRTPManager.startSAPListener starts it: when its
 * multicast socket cannot be opened (here the default group address, a hidden text, is no multicast
 * address) the thread ends as on quit instead of looping on the missing socket.
 */
public class RTPSAPListenerTest
{
	@Test(timeout = 10000)
	public void listenerWhoseSocketCannotOpenStops() throws Exception
	{
		RTPSAPListener listener = new RTPSAPListener();
		listener.setDaemon(true);
		listener.start();
		listener.join(3000);
		boolean alive = listener.isAlive();
		listener.quit();
		assertFalse("listener thread still looping without a socket", alive);
		assertFalse(listener.isRunning());
	}
}
