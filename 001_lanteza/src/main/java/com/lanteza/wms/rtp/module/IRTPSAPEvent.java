package com.lanteza.wms.rtp.module;

/**
 * Told of each SAP announcement the SAP listener receives.
 */
public interface IRTPSAPEvent
{
	/**
	 * Receives each announcement as an RTPSAPEvent.
	 */
	public void onRTPSAPEvent(RTPSAPEvent sapEvent);
}
