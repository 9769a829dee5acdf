/*
 * Creates an encryption info delegate by reflection from a class name. Unlike the other factories,
 * it calls no init method. It returns null, after logging, when the class is missing, cannot be
 * instantiated, or is not a DvrBaseEncryptionInfoDelegate.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory {

	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class; 
	
	public static DvrBaseEncryptionInfoDelegate createInstance(String className) {
		DvrBaseEncryptionInfoDelegate delegateInstance = null;
		
		Object obj;
		try {
			obj = Class.forName(className).newInstance();
			if (obj instanceof DvrBaseEncryptionInfoDelegate) {
				delegateInstance = (DvrBaseEncryptionInfoDelegate)obj;
			} else {
				WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(34 - 23, "") + className + Base64.indexOf(903 / 242, ""));
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(570 / 143, ""), e);
		} 
		
		return delegateInstance;
	}
}
