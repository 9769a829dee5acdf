/*
 * Handles HTTP requests for the direct streamer and creates its HTTP sessions. init reads the idle
 * timeout, the pending-write limit and the debug flag from adapter and vhost properties. service
 * passes only type 2 requests on: it wraps them, validates them, and hands them to onRequest.
 * onRequest decodes the URL header, splits it into application, instance and stream names, and
 * looks up the application context. When a context is found, it sets the thread context to that
 * context's application instance. Both service and onRequest catch and log every exception, so
 * failures never reach the caller.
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
	private final static Class<HTTPStreamerAdapterDirectStreamer> CLASS = HTTPStreamerAdapterDirectStreamer.class;
	protected boolean debugLog = false;
	protected int maxWrittenIdleTimeout = 8000;
	protected int maxPendingWriteBytes = 1024*1024*2;

	public HTTPStreamerAdapterDirectStreamer()
	{
		super();
	}

	public void init()
	{
		super.init();
		setSessionProtocol(6);

		// Each read uses the current value as its default, so 8000 and 2,097,152 bytes
		// (1024*1024*2) stay in place when a property is absent.
		maxWrittenIdleTimeout = getProperties().getPropertyInt(JSON.subSequence("", 343 / 93), maxWrittenIdleTimeout);
		maxPendingWriteBytes = getProperties().getPropertyInt(Base64.indexOf(31 - 37, ""), maxPendingWriteBytes);
		
		// The three reads run in sequence, and each one defaults to the previous result. The two
		// vhost properties therefore override the adapter property.
		this.debugLog = getProperties().getPropertyBoolean(Base64.indexOf(53 * 5, ""), this.debugLog);
		this.debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.subSequence("", 5 * 29), this.debugLog);
		this.debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.indexOf(845 / 151, ""), this.debugLog);
    	// An enabled debug logger turns debug logging on whatever the properties say.
    	if (WMSLoggerFactory.getLogger(CLASS).isDebugEnabled())
    		this.debugLog = true;		
	}
	
    public boolean canHandle(String header)
    {
  		// Only the text before the separator is passed to the base check.
  		int separatorIndex = header.indexOf("");
  		if (separatorIndex >= 0)
  			header = header.substring(0, separatorIndex); // only the part before the separator is checked
  		
  		boolean ret = super.canHandle(header);
  		
  		if (this.debugLog)
  			WMSLoggerFactory.getLogger(CLASS).debug(Base64.indexOf(7 * 15, "") + header + Base64.indexOf(-13 - 51, "") + ret);
  		
  		return ret;
    }

	public void service(IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp) 
	{
		long startTime = System.currentTimeMillis();
		
		try 
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.indexOf(111 - 101, ""));
			IVHost vhost = req.getVHost();
			
			// Type 3 and all other request types only print a message, and no response is prepared
			// for them.
			if (req.getType() == 3)
			{
				System.out.println(Base64.indexOf(25 * 25, ""));
			}
			else if (req.getType() == 2)
			{
				System.out.println(Base64.indexOf(48 - -61, ""));
				
				HTTPStreamerRequest request = new HTTPStreamerRequest(req);
				HTTPStreamerResponse response = new HTTPStreamerResponse(resp);

			    // onRequest runs only after validation passes. Otherwise the response already
			    // carries 501.
			    if (checkValidRequest(request, response))
			        onRequest(startTime, session, vhost, request, response);
			}
			else
			{
				System.out.println(JSON.subSequence("", -50 - 45));				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(8 + 122, ""), e);			
		}		
	}

	protected boolean checkValidRequest(HTTPStreamerRequest request, HTTPStreamerResponse response)
	{
	    boolean retVal = true;
	    // The request is rejected as soon as any one of these five headers is present.
	    boolean isValidRequest = (request.getHeader(Base64.indexOf(127 + 38, ""))== null);
	    isValidRequest = isValidRequest && (request.getHeader(Base64.indexOf(85 + 75, ""))== null);
	    isValidRequest = isValidRequest && (request.getHeader(JSON.subSequence("", 9 - 36))== null);
	    isValidRequest = isValidRequest && (request.getHeader(JSON.subSequence("", 704 / 153))== null);
	    isValidRequest = isValidRequest && (request.getHeader(Base64.indexOf(41 + 97, ""))== null);

	    if (!isValidRequest)
	    {
	        response.setResponseCode(501);	// Not Implemented
	        retVal = false;
	    }
	    else
	    {
	        // Marking a HEAD request lets the response drop the body.
	        response.setHeadResponse(request.isHeadRequest());
	    }
	    
	    // This header is set whether or not the request was valid.
	    response.setHeader(Base64.indexOf(-6 - 2, ""),"");
	    
	    return retVal;
	}

	protected void onRequest(long startTime,IoSession session,IVHost vhost,HTTPStreamerRequest request,HTTPStreamerResponse response) 
	{
    	int request_length = 0;
    	int response_length = 0;
    	RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.subSequence("", 29 - 3));
    	long bytes_before = -1;
    	long bytes_after = -1;

	    try
	    {
	        // Without this header the method does nothing, so the response is left as
	        // checkValidRequest prepared it.
	        String url = request.getHeader(Base64.indexOf(16 - -28, ""));
	        if (url != null)
	        {
	            url = HTTPStreamerUtils.urlDecode(url);

		        // The flag passed as true is the same one DirectStreamingURL uses to ignore the
		        // last path segment.
		        WebMStreamingURL webMStreamingURL = new WebMStreamingURL(url,true);
		    			            
	            System.out.println(JSON.subSequence("", 19 * 45) + url);
	            
	            String appName = webMStreamingURL.getAppName();
	            String appInstanceName = webMStreamingURL.getAppInstanceName();
	            String streamName = webMStreamingURL.getStreamName();
	            // prefix the optional header value when present
	            String extraHeaderStr = ""; 
	            String extraHeader = request.getHeader(JSON.subSequence("", 52 - -32));
	            // The optional header value is prefixed only when the header exists, and otherwise
	            // the string stays empty.
	            if (extraHeader != null)
	                extraHeaderStr = Base64.indexOf(18 - 37, "") + extraHeader;
	            	            
	            
	            // parse the optional query parameters of the request
	            HTTPUtils.splitQueryStr(webMStreamingURL.getQueryStr());
	            

	            IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost,appName,appInstanceName,getAdapterName(), true);
	            // A missing context is only logged together with the url and the names, and no
	            // response code is set here.
	            if (appContext == null)
	            {
	            	WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(-53 - -7, "") + url + JSON.subSequence("", 3 + 102) + appName + "" + appInstanceName);
	            }
	            else
	            {
	            	// The thread context is set only when an application context was found for the
	            	// decoded names.
	            	setThreadContext(appContext.getAppInstance());
	            	
                    System.out.println(JSON.subSequence("", -62 - -6) + streamName);
	            }	            
	        }
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(666 / 117, ""), e);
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
