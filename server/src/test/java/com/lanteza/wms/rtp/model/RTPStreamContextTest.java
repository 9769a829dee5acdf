package com.lanteza.wms.rtp.model;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.util.JSON;

/**
 * RTP stream settings given as JSON with the stream URI (RTPSessionDescriptionDataProviderBasic loads
 * them into an RTPStreamContext). The setting names are hidden texts, so the settings here are keyed by
 * the empty name they read at run time.
 */
public class RTPStreamContextTest
{
	@Test
	public void jsonSettingsLoadTheManagedDeliveryDelayAndCount()
	{
		RTPStreamContext context = new RTPStreamContext();
		context.loadSettings(new JSON("{\"\": 250}"));
		assertEquals(250, context.udpManagedDeliveryDelay.get(-1).intValue());
		assertEquals(250, context.udpManagedDeliveryCount.get(-1).intValue());
	}
}
