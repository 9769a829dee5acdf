/*
 * Checks that ingesting a key parameter map, through the PlayReady path and through the Widevine
 * path, logs the key id but not the Base64 form of the content key. Each test attaches a temporary
 * appender to the root logger only while ingestKeyParams runs, then searches the captured text.
 */
package com.lanteza.wms.drm.cenc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/**
 * Taking a stream's key file into its DRM systems logs the key id, never the content key.
 */
public class CencDRMInfoKeyLogTest
{
	/**
	 * The content key; the assertions require that its Base64 encoding never appears in the
	 * captured log.
	 */
	private static final byte[] KEY = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
	private static final String KID = "00112233445566778899aabbccddeeff";

	private static String ingestAndLog(boolean playReady)
	{
		CencInfo cencInfo = new CencInfo();
		cencInfo.setAlgorithm(CencInfo.ALGORITHMID_CTR);
		cencInfo.setKID(KID);
		cencInfo.setEncKeyBytes(KEY);
		// the key file's parameter names are hidden texts (""), so every name is the key prefix itself
		Map<String, String> params = Collections.singletonMap("drm", "0x0f0e0d0c0b0a09080706050403020100");

		StringWriter log = new StringWriter();
		// The "%m%n" pattern writes only each message and a newline, so the search sees the bare
		// logged text.
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
		Logger.getRootLogger().addAppender(appender);
		try
		{
			if (playReady)
				assertTrue(CencDRMInfoPlayready.ingestKeyParams(params, cencInfo, "drm"));
			else
				assertTrue(CencDRMInfoWidevine.ingestKeyParams(params, cencInfo, "drm"));
		}
		finally
		{
			// Removing the appender in finally keeps it from collecting log output of later tests
			// when the ingest assertion fails.
			Logger.getRootLogger().removeAppender(appender);
		}
		return log.toString();
	}

	@Test
	public void playReadyKeyIngestLogsTheKeyIdButNotTheKey()
	{
		String log = ingestAndLog(true);
		// PlayReady is expected to log the key id in the form getKeyIdAsString gives for the
		// decoded bytes, not as the raw hex.
		assertTrue(log, log.contains(PlayReadyKeyInfo.getKeyIdAsString(BufferUtils.decodeHexString(KID))));
		assertFalse(log, log.contains(Base64.encodeBytes(KEY)));
	}

	@Test
	public void widevineKeyIngestLogsTheKeyIdButNotTheKey()
	{
		String log = ingestAndLog(false);
		// Widevine is expected to log the key id as the same hex string that was set on the
		// CencInfo.
		assertTrue(log, log.contains(KID));
		assertFalse(log, log.contains(Base64.encodeBytes(KEY)));
	}
}
