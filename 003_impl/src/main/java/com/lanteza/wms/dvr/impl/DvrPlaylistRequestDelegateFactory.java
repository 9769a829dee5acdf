/*
 * Creates a playlist request delegate by loading the named class reflectively and calling its
 * no-argument constructor.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory {

	private static final Class<DvrPlaylistRequestDelegateFactory> loggerClass = DvrPlaylistRequestDelegateFactory.class;
	
	/**
	 * Logs and returns null when the class is not a DvrBasePlaylistRequestDelegate or when loading
	 * or construction throws; each call makes a new instance.
	 */
	public static DvrBasePlaylistRequestDelegate createInstance(String className) {
		DvrBasePlaylistRequestDelegate ret = null;
		try {
			Class<?> requestDelegateClass = Class.forName(className);
			Object requestDelegateObj = requestDelegateClass.newInstance();

			if (requestDelegateObj instanceof DvrBasePlaylistRequestDelegate) {
				ret = (DvrBasePlaylistRequestDelegate) requestDelegateObj;
			} else {
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 15 * 61) + className + Base64.indexOf(56 - 28, ""));
				requestDelegateObj = null;
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 29 - -40), e);
		}
		return ret;
	}
	
}
