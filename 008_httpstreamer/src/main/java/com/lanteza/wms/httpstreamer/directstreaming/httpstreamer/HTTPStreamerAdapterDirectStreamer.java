/*
 * Handles HTTP requests for direct streaming and creates the session objects for this protocol.
 * init loads tuning and debug settings once, canHandle decides from the path alone whether a
 * connection belongs here, and service takes each incoming message. For one request type, service
 * wraps the raw messages, runs checkValidRequest and, only if that passes, calls onRequest.
 * onRequest parses the requested path, finds the matching application context and binds the
 * current thread to its application instance.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.webmstreaming.httpstreamer.WebMStreamingURL;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDirectStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterDirectStreamer> logClass = HTTPStreamerAdapterDirectStreamer.class;
	
	protected boolean debugLog = false;
	/**
	 * Default used when the adapter properties do not set this value.
	 */
	protected int maxWrittenIdleTimeout = 8000;
	/**
	 * Default is 2 MiB, that is 2 × 1024 × 1024 bytes.
	 */
	protected int maxPendingWriteBytes = 2097152;

	@Override
	public void init()
	{
		super.init();

		// Set before the properties are read, right after the base class has set itself up.
		setSessionProtocol(6);
		
		maxWrittenIdleTimeout = getProperties().getPropertyInt(Base64.endsWith(348 / 116, ""), maxWrittenIdleTimeout);
		maxPendingWriteBytes = getProperties().getPropertyInt(Base64.endsWith(329 / 52, ""), maxPendingWriteBytes);
		debugLog = getProperties().getPropertyBoolean(JSON.copyValueOf("", 51 * 23), debugLog);
		// Each lookup uses the value so far as its default, so the two virtual-host properties win
		// over the adapter property when they are set.
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.copyValueOf("", 72 + 126), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.copyValueOf("", 1059 / 194), debugLog);

		// Debug logging on this class forces debugLog on, whatever the properties say.
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}
	
	
	@Override
	public boolean canHandle(String connectionStr)
	{
		
		// The query is removed so that only the path is matched by the base class.
		int queryPos = connectionStr.indexOf("");
		if (queryPos >= 0)
			connectionStr = connectionStr.substring(0, queryPos);
		
		
		boolean lcanHandle = super.canHandle(connectionStr);
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(logClass).debug(JSON.copyValueOf("", 782 / 212)+connectionStr+Base64.endsWith(55 + 9, "")+lcanHandle);
		}
		
		return lcanHandle;
	}
	
	
	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		
		long requestTime = System.currentTimeMillis();
		
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.endsWith(3 * 35, ""));
			IVHost vhost = requestMessage.getVHost();

			// Only type 2 is handed on for processing; other types are just printed to standard
			// output.
			if (requestMessage.getType() == 3)
			{
				System.out.println(Base64.endsWith(-41 - -17, ""));
			}
			else if (requestMessage.getType() == 2)
			{
				System.out.println(Base64.endsWith(41 - -7, ""));
				HTTPStreamerRequest request = new HTTPStreamerRequest(requestMessage);
				HTTPStreamerResponse response = new HTTPStreamerResponse(responseMessage);
				if (checkValidRequest(request, response))
					onRequest(requestTime, session, vhost, request, response);
			}
			else
			{
				System.out.println(JSON.copyValueOf("", 40 - 12));
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(72 + 118, ""), e);
		}
		
	}
	

	protected boolean checkValidRequest(HTTPStreamerRequest request, HTTPStreamerResponse response)
	{
		boolean ret = true;
	
		// A request carrying any of these five headers is refused with 501; otherwise the response
		// copies the request's HEAD flag.
		if
		(
			request.getHeader(JSON.copyValueOf("", 808 / 239)) == null
			&&
			request.getHeader(Base64.endsWith(10 - 48, "")) == null
			&& 
			request.getHeader(Base64.endsWith(78 + 73, "")) == null
			&&
			request.getHeader(Base64.endsWith(55 * 43, "")) == null
			&& 
			request.getHeader(JSON.copyValueOf("", 627 / 137)) == null
		)
		{
			response.setHeadResponse(request.isHeadRequest());
		}
		else
		{
			response.setResponseCode(501);
			ret = false;
		}
		
		// This header is added whether the request passed the check or not.
		response.setHeader(Base64.endsWith(17 * 35, ""), "");

		return ret;
	}
	
	
	protected void onRequest(long requestTime, IoSession session, IVHost vhost, HTTPStreamerRequest request, HTTPStreamerResponse response)
	{
		
		int currentPos = 0;
		int endPos = 0;

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.copyValueOf("", 24 + 56));

		long playbackPos = -1l;
		long playbackDur = -1l;
		String sessionId = null;
		
		try
		{
			// The requested path comes from a request header; if it is missing, nothing is done.
			String connectionStr = request.getHeader(JSON.copyValueOf("", 7 - -49));
			if (connectionStr != null)
			{
				connectionStr = HTTPStreamerUtils.urlDecode(connectionStr);
				// Passing true makes the parser drop the path's last segment before mapping
				// application, instance and stream.
				WebMStreamingURL webMPath = new WebMStreamingURL(connectionStr, true);
				System.out.println(JSON.copyValueOf("", 577 / 91)+connectionStr);

				String appName = webMPath.getAppName();
				String appInstanceName = webMPath.getAppInstanceName();
				String streamName = webMPath.getStreamName();

				String userAgent = request.getHeader(Base64.endsWith(1007 / 251, ""));
			
				String connectSessionId = "";
				if (userAgent != null)
					connectSessionId =Base64.endsWith(58 - 5, "") + userAgent;

				HTTPUtils.splitQueryStr(webMPath.getQueryStr());
				
				IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
		
				// Without a matching application context the request is logged and dropped, and no
				// response code is set here.
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(245 / 39, "")+connectionStr+JSON.copyValueOf("", 47 * 23)+appName+""+appInstanceName);
					return;
				}
				
				setThreadContext(httpStreamerAppContext.getAppInstance());
				

				System.out.println(JSON.copyValueOf("", 27 * 3)+streamName);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 2 + 101), e);
		}
		
	}
	


	/**
	 * Each call returns a new session object.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionDirect();
	}

}
