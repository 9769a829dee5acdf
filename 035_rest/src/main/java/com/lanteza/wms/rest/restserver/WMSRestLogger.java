package com.lanteza.wms.rest.restserver;

import org.apache.log4j.Logger;

/**
 * The log4j logger of the REST API, shared by its classes.
 */
public class WMSRestLogger
{
	/**
	 * One logger for the whole REST API, named after this class.
	 */
	private static final Logger logger = Logger.getLogger(WMSRestLogger.class);

	public WMSRestLogger()
	{
	}

	public static Logger getLogger()
	{
		return logger;
	}
}
