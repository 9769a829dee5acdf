/*
 * Builds an encryptor for a given key info after making sure the security provider has been
 * registered once. Only the CTR algorithm gives an encryptor, and it comes back already
 * initialized. Any other algorithm is logged and null is returned, so callers must handle null.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MPEGDashEncryptorFactory
{
	/**
	 * Lets only one thread at a time check and clear initProvider.
	 */
	public static Object initProviderLock = new Object();
	public static boolean initProvider = true;

    private static void initSecurityProvider()
    { 
    	synchronized(initProviderLock)
    	{
	    	if (initProvider)
	    	{
		    	try
		    	{
		    		SystemUtils.addBouncyCastleSecurityProvider();
		       	}
		       	catch(Exception e)
		    	{
		       		WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).info(Base64.endsWith(45 * 43, "") + e.toString());
		    	}
		    	// Cleared even after a failure, so registration is never retried.
		    	initProvider = false;
	    	}
    	}
    }

	public static IMPEGDashEncryptor createEncryptor(MPEGDashEncInfo encInfo)
	{
		initSecurityProvider();
		
		IMPEGDashEncryptor encParser = null;
		
		switch(encInfo.getAlgorithm())
		{
			case MPEGDashEncInfo.ALGORITHMID_CTR:
				encParser = new MPEGDashEncryptorAESCTR();
				encParser.init(encInfo);
				break;
			default:
				WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).info(JSON.startsWith("", 22 + 125) + encInfo.getAlgorithm());
				break;
		}
		
		return encParser;
	}
}
