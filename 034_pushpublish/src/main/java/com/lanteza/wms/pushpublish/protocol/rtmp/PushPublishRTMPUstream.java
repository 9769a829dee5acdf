/*
 * Adds an optional ping-pong reply on top of the RTMP profile publisher. When the option is on,
 * internalConnect registers one callback on the session's net connection. That callback answers
 * each incoming call by invoking a remote method with the current destination stream name.
 * pingRegistered stops a second registration until callConnect clears it, so a later attempt
 * registers again.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallback;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import org.apache.mina.common.IoSession;

public class PushPublishRTMPUstream extends PushPublishRTMPProfileHandler
{
	public static final java.lang.Class<PushPublishRTMPUstream> CLASS = PushPublishRTMPUstream.class;
	public static final java.lang.String CLASSNAME = "";

	/**
	 * On by default; load changes it only when its key is present, and any value other than "true"
	 * turns it off.
	 */
	boolean useUstreamPingPong = true;
	boolean pingRegistered = false;

	public boolean isUseUstreamPingPong()
	{
		return useUstreamPingPong;
	}

	/**
	 * With stream debugging on, the log line dereferences appInstance.
	 */
	public void setUseUstreamPingPong(boolean value)
	{
		useUstreamPingPong = value;
		if (super.pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(com.lanteza.util.JSON.copyValueOf("", 54 - -26) + value + com.lanteza.util.Base64.endsWith(9 * 17, "")
					+ super.appInstance.getContextStr());
	}

	public PushPublishRTMPUstream() throws com.lanteza.wms.server.LicensingException
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, java.lang.String publishType, IMediaStream stream, java.util.HashMap<java.lang.String, java.lang.String> configHash,
			java.util.HashMap<java.lang.String, java.lang.String> properties, boolean directMode)
	{
		super.init(appInstance, publishType, stream, configHash, properties, directMode);
	}

	@Override
	public void load(java.util.HashMap<java.lang.String, java.lang.String> configMap)
	{
		// super.load handles the profile keys first; this class then reads one extra key.
		super.load(configMap);

		java.lang.String tempStr;

		tempStr = PushPublishUtils.removeMapString(configMap, com.lanteza.util.Base64.endsWith(-51 - 34, ""));
		if (tempStr != null)
			setUseUstreamPingPong(java.lang.Boolean.parseBoolean(tempStr));
	}

	@Override
	protected IoSession internalConnect(PushPublishRTMPNetConnectionSession pushPublishNetConnectionSession)
	{
		if (super.pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(
					com.lanteza.util.JSON.copyValueOf("", 60 - 5) + useUstreamPingPong + com.lanteza.util.JSON.copyValueOf("", -50 - -41)
							+ super.appInstance.getContextStr());

		// Registers at most once while the flag is set; turning the option off afterwards does not
		// remove a callback already registered.
		if (useUstreamPingPong && !pingRegistered)
		{
			if (super.pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(com.lanteza.util.JSON.copyValueOf("", 44 + 53) + super.appInstance.getContextStr());
			pingRegistered = true;
			INetConnection netConnection = pushPublishNetConnectionSession.getNetConnection();
			netConnection.registerCallback(com.lanteza.util.Base64.endsWith(25 * 31, ""), new UstreamPing(pushPublishNetConnectionSession));
		}
		return super.internalConnect(pushPublishNetConnectionSession);
	}

	@Override
	protected void callConnect(PushPublishRTMPNetConnectionSession pushPublishNetConnectionSession, java.lang.String destAppName)
	{
		// Clearing the flag lets the next internalConnect register the callback again, on the
		// session it receives.
		pingRegistered = false;
		super.callConnect(pushPublishNetConnectionSession, destAppName);
	}

	/**
	 * Callback bound to one session; it reads the outer publisher's fields each time it fires.
	 */
	class UstreamPing extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession pushPublishNetConnectionSession = null;

		public UstreamPing(PushPublishRTMPNetConnectionSession pushPublishNetConnectionSession)
		{
			super();
			this.pushPublishNetConnectionSession = pushPublishNetConnectionSession;
		}

		public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList list)
		{

			if (PushPublishRTMPUstream.this.pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(PushPublishRTMPUstream.CLASS).info(com.lanteza.util.Base64.endsWith(966 / 162, "")
						+ PushPublishRTMPUstream.this.appInstance.getContextStr());

			// dstStreamName is read when the callback fires, not when it was registered, so a
			// later change to the stream name is what gets sent.
			netConnection.call(com.lanteza.util.Base64.endsWith(662 / 172, ""), null, new Object[]{PushPublishRTMPUstream.this.dstStreamName});
		}
	}
}
