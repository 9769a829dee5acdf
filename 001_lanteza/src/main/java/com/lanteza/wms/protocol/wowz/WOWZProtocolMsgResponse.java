package com.lanteza.wms.protocol.wowz;

/**
 * Result of handling a message of the WOWZSession framing: action 0 means carry on, 2 means drop the
 * connection (description says why).
 */
public class WOWZProtocolMsgResponse
{
	/**
	 * Starts at 0, so a response that is never set lets the connection carry on.
	 */
	public int action = 0;
	public String description = null;
}
