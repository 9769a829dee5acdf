package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A cloned PlayReady key info (as CupertinoEncInfo.clone makes) is equal to the original and gives
 * the same DRM header.
 */
public class PlayReadyKeyInfoCloneTest
{
	@Test
	public void cloneKeepsTheHeaderFields() throws Exception
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
		keyInfo.setContentKey(new byte[16]);
		keyInfo.setLicenseURL("http://licence.example/rightsmanager.asmx");
		keyInfo.addWRMCustomAttribute("channel", "news");
		keyInfo.setWRMCustomAttributeXMLNS("urn:custom");
		keyInfo.setWRMDSID("dsid-1");
		keyInfo.setWRMHeaderXMLNS("urn:header");
		keyInfo.setWRMHeaderVersion("4.1.0.0");

		PlayReadyKeyInfo copy = (PlayReadyKeyInfo)keyInfo.clone();
		assertEquals(keyInfo.getWRMHeaderStr(false), copy.getWRMHeaderStr(false));
		assertEquals(keyInfo, copy);
		assertEquals(keyInfo.hashCode(), copy.hashCode());
	}
}
