package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out the synchronization source identifiers (SSRC, RFC 3550 8.1) of the RTP tracks: random
 * 32 bit values, never the same one twice while the server runs.
 */
public class RTPSSRCGeneratorSingleton
{
	private static final RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private SecureRandom random = new SecureRandom();
	private Set<Long> issued = new HashSet<Long>();

	private RTPSSRCGeneratorSingleton()
	{
	}

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	/**
	 * Synchronized, so two tracks never get the same value.
	 */
	public synchronized long getNextSSRC()
	{
		long ssrc;
		do
		{
			// The mask keeps the 32 bits as an unsigned value.
			ssrc = random.nextInt() & 0xFFFFFFFFL;
		}
		while (ssrc == 0 || issued.contains(Long.valueOf(ssrc)));
		issued.add(Long.valueOf(ssrc));
		return ssrc;
	}
}
