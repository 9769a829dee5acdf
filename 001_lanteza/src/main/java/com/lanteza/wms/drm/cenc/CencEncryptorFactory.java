/*
 * Creates the encryptor that matches a CencInfo's algorithm code, first registering the Bouncy
 * Castle security provider once.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CencEncryptorFactory
{
	public static Object initProviderLock = new Object();
	public static boolean initProvider = true;

	/**
	 * The lock ensures only one thread attempts registration. The flag is cleared even when
	 * registration throws, so registration is never retried.
	 */
	private static void initBouncyCastle()
	{
		synchronized (initProviderLock)
		{
			if (initProvider)
			{
				try
				{
					// Adding BouncyCastleProvider
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).info(JSON.copyValueOf("", 33 - -53) + ex.toString());
				}

				initProvider = false;
			}
		}
	}	

	/**
	 * Code 1 yields an AES-CTR encryptor already initialised from cencinfo. Any other code is
	 * logged and null is returned, so callers must check for null.
	 */
	public static ICencEncryptor createEncryptor(CencInfo cencinfo)
	{
		initBouncyCastle();
		
		ICencEncryptor encryptor = null;

		switch (cencinfo.getAlgorithm())
		{
		// AES CTR encryption
		case 1:
			encryptor = new CencEncryptorAESCTR();
			encryptor.init(cencinfo);
			break;

		default:
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).info(JSON.copyValueOf("", 58 - 18) + cencinfo.getAlgorithm());
			break;
		}

		return encryptor;
	}
}
