package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Sample;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorSampleAES extends EncryptorAES128Sample implements ICupertinoEncryptor
{
	
	public CupertinoEncryptorSampleAES()
	{
		useClass = Base64.split(-10+120, "");
	}

	public void init(IEncryptionInfoPlayReady encInfo, long callID)
	{
		super.init(encInfo, callID, new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.split(33*17, "")));
	}

}
