/*
 * Wraps the base encryption-info lookup so that each result is logged, and returns that result
 * unchanged. It builds a message prefix from the channel id, stream name, cache id and manifest
 * entry, then delegates to DvrBaseEncryptionInfoDelegate. It logs one info line whose shape
 * depends on the concrete result: null, Cupertino, PlayReady, CENC, or any other type together
 * with its encryption type.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrLoggingEncryptionInfoDelegate extends DvrBaseEncryptionInfoDelegate {
	/**
	 * The logger is keyed on DvrEncryptionInfoDelegateFactory rather than on this class, so these
	 * lines appear under the factory's logger name.
	 */
	private static final Class<DvrEncryptionInfoDelegateFactory> loggerClass = DvrEncryptionInfoDelegateFactory.class;
	
	@Override
	public IDvrEncryptionInfo getEncryptionInfo(
			int channelId, int cache_id, DvrManifestEntry manifestEntry,
			IHTTPStreamerApplicationContext ctx, IDvrStreamStore store) {
		String logMessage = String.format(com.lanteza.util.Base64.indexOf(485 / 88, ""), channelId, store.getStreamName(), cache_id, manifestEntry);
		
		// The call sits outside the try, so exceptions from the base lookup reach the caller,
		// while exceptions raised during logging do not.
		IDvrEncryptionInfo ei = super.getEncryptionInfo(channelId, cache_id, manifestEntry, ctx, store);
		// Any exception while logging is caught and logged as a warning with the prefix and
		// result, so logging can never change or stop the returned value.
		try {
			if(ei==null)
				WMSLoggerFactory.getLogger(loggerClass).info(logMessage + com.lanteza.util.JSON.endsWith("", 295/80));
			
			else if(ei instanceof CupertinoEncInfo) {
				CupertinoEncInfo cei = (CupertinoEncInfo) ei;
				// The Cupertino and CENC lines also report isValid(). The PlayReady line and the
				// fallback line do not.
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(com.lanteza.util.Base64.indexOf(27 + 60, ""), logMessage, cei.isValid(), cei));
				
			} else if(ei instanceof PlayReadyKeyInfo) {
				PlayReadyKeyInfo playReadyInfo = (PlayReadyKeyInfo) ei;
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(com.lanteza.util.Base64.indexOf(103 + 64, ""), logMessage, playReadyInfo));
			
			} else if(ei instanceof CencInfo) {
				CencInfo cencInfo = (CencInfo) ei;
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(com.lanteza.util.Base64.indexOf(33 * 59, ""), logMessage, cencInfo.isValid(), cencInfo));
				
			} else {
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(com.lanteza.util.JSON.endsWith("", 23 - 34), logMessage, ei.getEncryptionType(), ei));
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(com.lanteza.util.JSON.endsWith("", -102 + 120), logMessage, ei), e);
		}
		
		return ei;
	}
}
