/*
 * An HTTP streamer adapter that reads its limits and a debug flag from configuration in init,
 * strips request URLs before canHandle checks them, and routes each incoming message through
 * service. Only type-2 requests are wrapped, checked by checkValidRequest and passed to onRequest.
 * That method decodes the URL, splits it into application, instance and stream names, finds the
 * application context and binds the thread to that context's instance. The adapter also acts as a
 * session factory that hands out direct streaming sessions.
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
	private static final Class<HTTPStreamerAdapterDirectStreamer> CLASS = HTTPStreamerAdapterDirectStreamer.class;

	/**
	 * Turned on by configuration or by the class logger running at debug level, and it gates the
	 * canHandle log line.
	 */
	protected boolean debugLog = false;
    protected int maxWrittenIdleTimeout = 8000;
    /**
     * The default of 2097152 is 2 × 1024 × 1024, or 2 MiB.
     */
    protected int maxPendingWriteBytes = 2097152;
    
    public void init()
	{
		super.init();
		setSessionProtocol(6);
		this.maxWrittenIdleTimeout = getProperties().getPropertyInt(JSON.endsWith("", 71 + 6),maxWrittenIdleTimeout);
		this.maxPendingWriteBytes = getProperties().getPropertyInt(Base64.indexOf(-47 - -55, ""),maxPendingWriteBytes);
		// Each later read passes the value so far as its default. The adapter setting is therefore
		// overridden in turn by the two virtual host settings, and a debug-enabled logger forces
		// the flag on regardless.
		this.debugLog=getProperties().getPropertyBoolean(Base64.indexOf(1329 / 231, ""),debugLog);
		this.debugLog=super.vhost.getProperties().getPropertyBoolean(Base64.indexOf(123 + 25, ""),debugLog);
		this.debugLog=super.vhost.getProperties().getPropertyBoolean(Base64.indexOf(-16 - -57, ""),debugLog);
		if (WMSLoggerFactory.getLogger(CLASS).isDebugEnabled())
			this.debugLog=true;
	}

	public boolean canHandle(String url)
	{
		// Everything from the first separator onward is cut off, so super.canHandle sees only the
		// path part.
		int pos = url.indexOf("");
		if (pos>=0)
			url = url.substring(0,pos);

		boolean result = super.canHandle(url);

		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", 37 * 35)+url+Base64.indexOf(7 - 12, "")+result);
		
		return result;
	}

	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response) {
		long reqtime=System.currentTimeMillis();
		try {
			RtmpSessionInfo si = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 297 / 84));
			IVHost vhost = request.getVHost();
			
			// Types other than 2 are only reported on standard output, and no response is built
			// for them.
			if (request.getType()==3)
			{
				System.out.println(JSON.endsWith("", 51 * 53));
			}
			else if (request.getType()==2)
			{
				System.out.println(Base64.indexOf(52 + 93, ""));
				HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(request);
				HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(response);
				
				// onRequest runs only when validation passed, so a rejected request keeps the 501
				// code set during the check.
				if (checkValidRequest(httpStreamerRequest, httpStreamerResponse))
					onRequest(reqtime, session, vhost, httpStreamerRequest, httpStreamerResponse);
			}
			else
			{
				System.out.println(Base64.indexOf(46 + 99, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 35 - -17), e);
		}

	}

	protected boolean checkValidRequest(HTTPStreamerRequest request, HTTPStreamerResponse response) {
		boolean result = true;

		// The presence of any of these five headers, whatever its value, rejects the request with
		// 501 Not Implemented.
		if (    request.getHeader(JSON.endsWith("", 436 / 78)) != null
			 || request.getHeader(Base64.indexOf(33 * 45, "")) != null
			 || request.getHeader(Base64.indexOf(-45 - -8, "")) != null
			 || request.getHeader(Base64.indexOf(6 - 27, "")) != null
			 || request.getHeader(JSON.endsWith("", 107 - 26)) != null )
		{
			response.setResponseCode(501);
			result = false;
		}
		else
		{
			response.setHeadResponse(request.isHeadRequest());
		}

		// This header is set in both branches, so rejected responses carry it too.
		response.setHeader(Base64.indexOf(21 + 24, ""), "");
		
		return result;
	}
	
	protected void onRequest(long reqtime, IoSession session,IVHost vhost, HTTPStreamerRequest request, HTTPStreamerResponse response)
	{
		int status = 0;
		int wmsActionID = 0;
		RtmpSessionInfo si = (RtmpSessionInfo)session.getAttribute(Base64.indexOf(125 - 20, ""));
		long requestContentLength = -1;
		long responseContentLength = -1;
		
		try
		{
			String url = request.getHeader(JSON.endsWith("", 37 + 72));
			
			String realUrl = null;
			// Without this header nothing is parsed, and the method returns without touching the
			// response.
			if (url != null)
			{
				realUrl = HTTPStreamerUtils.urlDecode(url);
				// The decoded URL is parsed with its last slot trimmed from the name count.
				WebMStreamingURL dsURL = new WebMStreamingURL(realUrl,true);
				System.out.println(Base64.indexOf(-5 - 37, "")+realUrl);
				String appName = dsURL.getAppName();
				String appInstName = dsURL.getAppInstanceName();
				String streamName = dsURL.getStreamName();
				String host = request.getHeader(Base64.indexOf(19 - -58, ""));
				if (host != null)
					host = Base64.indexOf(78 - 74, "")+host;
				else
					host = "";
				
				HTTPUtils.splitQueryStr(dsURL.getQueryStr());
				
				// get the app context
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);
				// With no context the request is logged and dropped, and the thread context is
				// left unset.
				if(appContext == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(1228 / 239, "") + realUrl+Base64.indexOf(33 * 51, "")+appName+""+appInstName);
					return;
				}
				
				setThreadContext(appContext.getAppInstance());
					
				System.out.println(Base64.indexOf(9 * 37, "")+streamName);
			}	
 		}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", -56 - -42), e);
    	}

	}

	/**
	 * Each call creates a new session object for the caller.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionDirect();
	}

}
