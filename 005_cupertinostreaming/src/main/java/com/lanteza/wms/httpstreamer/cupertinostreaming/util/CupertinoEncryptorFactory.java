/*
 * Creates the encryptor that matches an encryption method, registering the BouncyCastle security
 * provider once before the first one is made. The returned object has only its context string set.
 * The caller still has to call init with the encryption info before encrypting.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CupertinoEncryptorFactory 
{
	// This class is able to load BouncyCastle provider if needed
	public static Object initProviderLock = new Object();
	public static boolean initProvider = true;
	/**
	 * The lock and flag make registration run at most once, even with concurrent callers. The flag
	 * is cleared after a failure too, so a failed registration is only logged and never retried.
	 */
	private static void initBouncyCastleProvider()
	{
		synchronized (initProviderLock)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();	
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(43 * 13, "")+e.toString());
				}
				
				initProvider=false;
			}
		}
	}
	
	// Class is aware of all different encryption classes
	public static ICupertinoEncryptor createEncryptor(CupertinoEncInfo encInfo, String contextStr)
	{
		ICupertinoEncryptor Encryptor = null;
		
		// First call ensures that the BouncyCastle provider is registered
		initBouncyCastleProvider();
		
		switch (encInfo.getEncMethod()) 
		{
			case CupertinoEncInfo.METHOD_AES_128:
				Encryptor = new CupertinoEncryptorAES128();
				break;
			case CupertinoEncInfo.METHOD_SAMPLE_AES:
				Encryptor = new CupertinoEncryptorSampleAES();
				break;
			case CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY:
				Encryptor = new CupertinoEncryptorEnvelopePlayReady();
				break;
			case CupertinoEncInfo.METHOD_CHUNK_PLAYREADY:
				Encryptor = new CupertinoEncryptorChunkPlayReady();
				break;
			case CupertinoEncInfo.METHOD_SAMPLE_PLAYREADY:
				Encryptor = new CupertinoEncryptorSamplePlayReady();
				break;

		}	
		// METHOD_NONE and unknown codes match no case and return null, so callers must check for
		// it.
		if (Encryptor != null)
			Encryptor.setEncryptorContextStr(contextStr);

		return Encryptor;
	}	
}
