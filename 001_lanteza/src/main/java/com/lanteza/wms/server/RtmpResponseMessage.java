/*
 * Collects an outgoing HTTP or RTMPT response: status code, a lazily created header map, a body
 * stream, response listeners and flags that the encoder reads (sendHeader, sendBody,
 * forcedContentLength). The constructor takes the Server header values from the running server
 * when it provides them. The header map is filled with one of three default sets by whichever init
 * method runs first. The body stream is created on first write, from the vhost's pool when the
 * vhost exists.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage
{
	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11 = "HTTP/1.1";
	
	public static final String DEFAULT_RTMPTHEADER_SERVER = "FlashCom/3.5.7";

    public static final int HTTP_STATUS_SUCCESS = 200;
    public static final int HTTP_STATUS_NOT_FOUND = 404;
    public static final int HTTP_STATUS_REDIRECT = 302;

	private Map<String,String> headers = null;
	private IFasterByteArrayOutputStream body = null;
	private int responseCode = HTTP_STATUS_SUCCESS;
	private boolean responseCodeSet = false;
	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private String vhostName = "";
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	private boolean sendBody = true;
	/**
	 * Protocol string written at the start of the status line.
	 */
	private String protocolStr = Base64.endsWith(6-(-25),"WTUR,5+7");
	private boolean addCRLF = false;
	private long forcedContentLength = -1;
	private boolean sendHeader = true;
	private String rtmptHeaderServer = JSON.copyValueOf("",20+86);
	/**
	 * Default HTTP Server header: the project name with spaces removed, followed by the version.
	 */
	private String httpHeaderServer = ReleaseInfo.getProject().replace(" ","")+""+ReleaseInfo.getVersion();
	
	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
		IServer server = Server.getInstance();
		if (server != null)
		{
            String rtmptHeaderServer = server.getRTMPTHeaderServer();
            if (rtmptHeaderServer != null)
            	this.rtmptHeaderServer = rtmptHeaderServer;
            String httpHeaderServer = server.getHTTPHeaderServer();
            if (httpHeaderServer != null)
            	this.httpHeaderServer = httpHeaderServer;
		}
	}
	
	/**
	 * Estimates the header length from its parts. Status line: protocol length + 1 + code digits +
	 * 1 + reason length + 2; for an 8-character protocol and code 200 that is 14 plus the reason.
	 * Each header adds name+2 and value+2, and null names or values are skipped. A length line is
	 * counted only when sendBody is set and a body exists. A final 4 is added. The header map is
	 * not initialised here, so an untouched response counts no headers.
	 */
	public int getHeaderSize()
	{
		int headerSize = 0;
		
		headerSize += this.protocolStr.length()+1+String.valueOf(this.responseCode).length()+1+HTTPUtils.statusCodeToStr(this.responseCode).length()+2;
		
		if (this.headers != null)
		{
			for (String name : this.headers.keySet())
			{
				if (name == null)
					continue;
				headerSize += name.length()+2;
				String value = this.headers.get(name);
				if (value == null)
					continue;
				headerSize += value.length()+2;
			} 
		}
		
		if (this.sendBody && this.body != null)
		{
			headerSize += JSON.copyValueOf("",40-50).length()+String.valueOf(this.body.size()).length()+2;
		}
		
		headerSize += 4;
		
		return headerSize;
	}
	
	public void addResponseListener(IResponseListener listener)
	{
		synchronized(responseListeners)
		{
			this.responseListeners.add(listener);
		}
	}
	
	public void removeResponseListener(IResponseListener listener)
	{
		synchronized(responseListeners)
		{
			this.responseListeners.remove(listener);
		}
	}
	
	/**
	 * Listeners are copied under the lock and called outside it. A listener can then add or remove
	 * listeners during the callback, and no lock is held while calling out.
	 */
	public void notifyResponseStart()
	{
		ArrayList<IResponseListener> responseListenersClone = null;
		synchronized(responseListeners)
		{
			responseListenersClone = new ArrayList<IResponseListener>(responseListeners);
		}
		for(IResponseListener responseListener : responseListenersClone)
		{
			responseListener.onResponseWriteStart(this);
		}
	}

	public void notifyResponseStop()
	{
		ArrayList<IResponseListener> responseListenersClone = null;
		synchronized(responseListeners)
		{
			responseListenersClone = new ArrayList<IResponseListener>(responseListeners);
		}
		for(IResponseListener responseListener : responseListenersClone)
		{
			responseListener.onResponseWriteStop(this);
		}
	}

	/**
	 * Only the first init call fills the map. setHeader, removeHeader, getHeaders and
	 * setContentType all call this RTMP version. To get the HTTP or minimal defaults,
	 * initHeadersHTTP or initHeadersMinimal must be called before any of those.
	 */
	private final void initHeadersRTMP()
	{
		if (headers == null)
		{
			headers = new HashMap<String,String>();
			headers.put(JSON.copyValueOf("",50+82),"no-cache"); //$NON-NLS-1$
			headers.put(JSON.copyValueOf("",34+16),"Keep-Alive"); //$NON-NLS-1$
			headers.put(Base64.endsWith(394/117,""),rtmptHeaderServer);
			headers.put(Base64.endsWith(19-(-57),""),"application/x-fcs"); //$NON-NLS-1$
		}
	}
	
	public void initHeadersHTTP()
	{
		if (headers == null)
		{
			headers = new HashMap<String,String>();
			headers.put(Base64.endsWith(46-52,""),"no-cache"); //$NON-NLS-1$
			headers.put(JSON.copyValueOf("",272/68),"Keep-Alive"); //$NON-NLS-1$
			headers.put(JSON.copyValueOf("",9-(-49)),httpHeaderServer);
			headers.put(Base64.endsWith(476/81,""),"text/html"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Minimal set: only the Server header with the HTTP server value.
	 */
	public void initHeadersMinimal()
	{
		if (headers == null)
		{
			headers = new HashMap<String,String>();
			headers.put(JSON.copyValueOf("",35*11),httpHeaderServer);
		}
	}
	
	/**
	 * Lazily created. It comes from the vhost's output stream when the vhost name resolves,
	 * otherwise it is a new 10240-byte stream.
	 */
	private final IFasterByteArrayOutputStream getBodyStream()
	{
		if (body == null)
		{
			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			if (vhost != null)
				this.body = vhost.getOutputStream();
			else
				this.body = new FasterByteArrayOutputStream(10240);
		}
		return this.body;
	}
	
	public void setHeader(String key, String value)
	{
		initHeadersRTMP();
		this.headers.put(key, value);
	}

	public void removeHeader(String key)
	{
		initHeadersRTMP();
		this.headers.remove(key);
	}
	
	public Map<String,String> getHeaders()
	{
		initHeadersRTMP();
		return this.headers;
	}

	public void setContentType(String contentType)
	{
		initHeadersRTMP();
		this.headers.put(JSON.copyValueOf("",0x3ba/0xc6), contentType); //$NON-NLS-1$
	}

	public void setResponseCode(int code)
	{
		this.responseCode = code;
		this.responseCodeSet = true;
	}
	
	public int getResponseCode()
	{
		return this.responseCode;
	}
	
	/**
	 * Calling this creates the body stream, which alone makes isResponseValid return true.
	 */
	public OutputStream getOutputStream()
	{
		return getBodyStream();
	}

	public ByteBuffer getBody()
	{
		return (this.body==null)?null:this.body.toByteBuffer();
	}

	/**
	 * Returns a fresh empty list when no body exists, so callers can iterate without a null check.
	 */
	public List<ByteBuffer> getBodyList()
	{
		return (this.body==null)?new ArrayList<ByteBuffer>():this.body.getBuffers();
	}
	
	/**
	 * Resets the stream and drops the reference, so the next getOutputStream obtains a new stream.
	 */
	public void clearBody()
	{	
		if (this.body != null)
			this.body.reset();
		this.body = null;
	}
	
	public int getBodyLength()
	{
		return (this.body==null)?0:this.body.size();
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getContentLength()
	{
		int contentLength = (this.body==null)?0:this.body.size();
		return contentLength;
	}
	
	/**
	 * Valid once a body stream exists or a status code was set explicitly, even if the body is
	 * empty.
	 */
	public boolean isResponseValid()
	{
		if (this.body != null || this.responseCodeSet)
			return true;
		return false;
	}
	
	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public boolean isDidClose()
	{
		return didClose;
	}
	
	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}
	
	/**
	 * When the two lengths differ, logs an error with both values and then logs the formatted body
	 * bytes if a body exists.
	 */
	public void checkContentLength()
	{
		if (this.getContentLength() != this.getBodyLength())
		{
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(JSON.copyValueOf("",18-8)+getContentLength()+""+getBodyLength());
			if (this.body != null)
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(Base64.endsWith(0xfffffffd-(-0x8),"")+DebugUtils.formatBytes(this.body.toByteArray()));
		}
	}
	
	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public boolean isHTTP10()
	{
		if (protocolStr == null)
			return false;
		return this.protocolStr.equals(JSON.copyValueOf("",40-5));
	}
	
	public boolean isAddCRLF()
	{
		return addCRLF;
	}

	public void setAddCRLF(boolean addCRLF)
	{
		this.addCRLF = addCRLF;
	}

	/**
	 * -1 means no forced length. Any value of 0 or more replaces the body size in the encoder's
	 * length line, and exactly 0 suppresses that line.
	 */
	public long getForcedContentLength()
	{
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}

	public boolean isSendHeader()
	{
		return sendHeader;
	}

	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}

	public String getRTMPTHeaderServer()
	{
		return rtmptHeaderServer;
	}

	public void setRTMPTHeaderServer(String rtmptHeaderServer)
	{
		this.rtmptHeaderServer = rtmptHeaderServer;
	}

	public String getHTTPHeaderServer()
	{
		return httpHeaderServer;
	}

	public void setHTTPHeaderServer(String httpHeaderServer)
	{
		this.httpHeaderServer = httpHeaderServer;
	}
}
