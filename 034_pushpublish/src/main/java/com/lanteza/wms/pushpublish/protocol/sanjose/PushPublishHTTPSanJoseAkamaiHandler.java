/*
 * Akamai San Jose HTTP push-publish handler that passes init, load and debug-log settings to its
 * parent, adding only an optional representation id that it reads from the load parameters.
 */
package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class PushPublishHTTPSanJoseAkamaiHandler extends PushPublishHTTPSanJoseAkamai
{
	public static final Class<PushPublishHTTPSanJoseAkamaiHandler> CLASS = PushPublishHTTPSanJoseAkamaiHandler.class;
	public static final String CLASSNAME = "PushPublishHTTPSanJoseAkamaiHandler";

	public PushPublishHTTPSanJoseAkamaiHandler() throws LicensingException
	{
		super();
	}
	
	@Override
	public void init(IApplicationInstance appInstance, String dstStreamName, IMediaStream srcStream,
			HashMap<String, String> paramMap, HashMap<String, String> rtpPushPublishParamMap, boolean debugLog)
	{
		super.init(appInstance, dstStreamName, srcStream, paramMap, rtpPushPublishParamMap, debugLog);
	}

	@Override
	public void load(HashMap<String, String> paramMap)
	{
		// The parent's load runs first, so the representation id set below takes precedence over
		// anything the parent set.
		super.load(paramMap);
		
		// Reads the representation-id parameter from the map through
		// PushPublishUtils.removeMapString.
		String representationId = PushPublishUtils.removeMapString(paramMap, Base64.endsWith(31*15,""));
		// A null or empty value leaves the existing representation id unchanged.
		if (!StringUtils.isEmpty(representationId)) {
			this.setRepresentationId(representationId);
		}

	}
	
    /**
     * Turn debug log on/off
     *
     * @param debugLog
     */
    @Override
    public void setDebugLog(boolean debugLog)
    {
    	super.setDebugLog(debugLog);
    }
    
 }
