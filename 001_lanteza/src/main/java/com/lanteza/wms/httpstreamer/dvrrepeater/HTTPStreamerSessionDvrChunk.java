/*
 * Session type for DVR chunk delivery in the repeater: the constructor fixes its connection type,
 * session protocol and a 20000 timeout, and the logging and shutdown hooks defer to the base
 * class.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
	private static final Class<HTTPStreamerSessionDvrChunk> logClass = HTTPStreamerSessionDvrChunk.class;

	public HTTPStreamerSessionDvrChunk()
	{
		super();

		connectionHolder.setConnectionType(7);
		setSessionProtocol(5);
		setSessionTimeout(20000);
	}
	
	@Override
	public void shutdown() {
		super.shutdown();
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Adds one extra global log entry, with an empty value, on top of the base class's values.
		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", ((-34) - (-19))), "");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

}
