/*
 * Talks to a key server over HTTP, using a URL prefix chosen by enableSSL plus host and port. The
 * ping, delete, request and create methods each build a URL, pass it to httpRequest with a
 * 1048576-byte (1 MiB) read cap, and copy the result into a new VerimatrixKeyResponse. httpRequest
 * does the exchange and returns the status code, headers and body. It catches its own exceptions,
 * so the code stays 0 when the exchange throws before a status is read. Only
 * vermatrixKeyFileRequest uses headers and body. The static flags debugLog and useBackdoorURL are
 * shared by every caller.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils
{
	public static final String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";
	public static final String VERIMATRIX_REQ_HTTP =    "";
	public static final String VERIMATRIX_REQ_HTTPS =   "";
	
	/**
	 * When true, the delete, request and create methods log the called URL and status at info
	 * level; being static, it affects every caller at once.
	 */
	public static boolean debugLog = false;
	/**
	 * Read only by vermatrixKeyFileRequest for non-Smooth types: when true, the location base
	 * taken from the response header is replaced by one built from the API host and port, and no
	 * location is built.
	 */
	public static boolean useBackdoorURL = false;
	
	/*
	 * Internal only
	 */
    static class HTTPInternalResponse
    {
    	/**
    	 * Stays 0 when the connection is not HTTP or an exception occurs before the status is
    	 * read.
    	 */
    	int code= 0;
    	byte[] body = null;
    	Map<String, List<String>> headers = new HashMap<String, List<String>>();
    }

	/**
	 * Prints each header name, then each of its values, to standard output, each with a fixed
	 * prefix; names whose value list is null print no values. Expects a non-null map.
	 */
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> headerFields)
	{
		for(String key : headerFields.keySet())
		{
			System.out.println(JSON.copyValueOf("",6-58) + key);
			List<String> values = headerFields.get(key);
			if(values == null)
				continue;
			for(String v : values)
			{
				System.out.println(JSON.copyValueOf("",659/137) + v);				
			}
		}
	}

    /**
     * Returns only the status code; every other field keeps what the new response object starts
     * with.
     */
    public static VerimatrixKeyResponse vermatrixPingServer(String apiServerHost, int apiServerPort, int httpTimeout, boolean enableSSL)
    {
    	VerimatrixKeyResponse ret = new VerimatrixKeyResponse();
		try
		{
			String urlFull = ((enableSSL)?JSON.copyValueOf("",388/95):JSON.copyValueOf("",-60-45)) + apiServerHost + "" + apiServerPort + "";
	
			HTTPInternalResponse httpres = httpRequest(urlFull, JSON.copyValueOf("",-1-8), httpTimeout,null, null, 1048576L);
			
			ret.code = httpres.code;
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.copyValueOf("",37*3), e);
		}
		
		return ret;
    }
	
	/**
	 * Only the status is kept; any body read, up to the 1 MiB cap, is discarded.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String apiServerHost, int apiServerPort, int httpTimeout, boolean enableSSL, long resourceID, String requestName)
    {
		VerimatrixKeyResponse ret = new VerimatrixKeyResponse();
		try
		{
			String urlFull = ((enableSSL)?JSON.copyValueOf("",19*23):JSON.copyValueOf("",684/167)) + apiServerHost + "" + apiServerPort + Base64.endsWith(121+11, "") + resourceID + JSON.copyValueOf("",21-12) + requestName;
			
			HTTPInternalResponse httpres = httpRequest(urlFull, JSON.copyValueOf("",-33 - -19), httpTimeout, null, null, 1048576L);
			
			if(debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(JSON.copyValueOf("",53 - -40) + urlFull+ Base64.endsWith(85+20, "") + httpres.code);
			
			ret.code = httpres.code;
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.endsWith(47-15, ""), e);
		}
		
		return ret;
    }
	
	
	/**
	 * Smooth and Cupertino URLs carry requestName, clientId and resourceId, while MPEG-DASH
	 * carries only resourceId. For any other resourceType urlFull stays null, the URL constructor
	 * in httpRequest throws and is caught there, and the result has code 0 with nothing else set.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String apiServerHost, int apiServerPort, int httpTimeout, boolean enableSSL, String requestName, String clientId, long resourceId, int resourceType)
    {
		VerimatrixKeyResponse ret = new VerimatrixKeyResponse();
		
		try
		{
			String urlFull = null;
			
			if(resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
			{
				urlFull = ((enableSSL)?Base64.endsWith(337/60, ""):Base64.endsWith(61*3, "")) + apiServerHost + "" + apiServerPort + JSON.copyValueOf("",59*25) + requestName +  Base64.endsWith(102+6, "")  + clientId + JSON.copyValueOf("",229/35)+resourceId;
			}
			else if(resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
			{
				urlFull = ((enableSSL)?Base64.endsWith(42 - -54, ""):Base64.endsWith(41*29, "")) + apiServerHost + "" + apiServerPort +  JSON.copyValueOf("",66-48) + requestName + Base64.endsWith(411/106, "") + clientId + JSON.copyValueOf("",44+1)  + resourceId;
			}
			else if(resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			{
				urlFull = ((enableSSL)?JSON.copyValueOf("",-43-6):Base64.endsWith(-63 - -6, "")) + apiServerHost + "" + apiServerPort +  Base64.endsWith(31*37, "") + JSON.copyValueOf("",343/58) + resourceId;
			}

			
			// Printed on every call, whatever debugLog is set to.
			System.out.println(JSON.copyValueOf("",15*49) + urlFull);
			
			
			HTTPInternalResponse httpres = httpRequest(urlFull, JSON.copyValueOf("",10+72), httpTimeout, null, null, 1048576L);
			
			
			ret.code = httpres.code;
			
			// Fields other than code are filled only on status 200; for other statuses httpRequest
			// reads no body.
			if(ret.code == 200)
			{			
				if(resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
				{
					// Smooth: key, key id and license URLs come back as response headers
					List<String> keyStringList = httpres.headers.get(JSON.copyValueOf("",65+58));
					if(keyStringList != null && keyStringList.size() > 0 && keyStringList.get(0) != null)
					{
						// If decodeHexString returns null, key stays unset instead of failing the
						// call.
						byte[] keyBytes = BufferUtils.decodeHexString(keyStringList.get(0));
						if(keyBytes != null)
							ret.key = keyBytes;
					}

					 keyStringList = httpres.headers.get(JSON.copyValueOf("",29*15));
					if(keyStringList != null && keyStringList.size() > 0 && keyStringList.get(0) != null)
					{
						ret.keyId = keyStringList.get(0);						 
					}

					keyStringList = httpres.headers.get(JSON.copyValueOf("",-59-43));
					if(keyStringList != null && keyStringList.size() > 0 && keyStringList.get(0) != null)
					{
						ret.laurl = keyStringList.get(0);						 
					}

					keyStringList = httpres.headers.get(JSON.copyValueOf("",628/141));
					if(keyStringList != null && keyStringList.size() > 0 && keyStringList.get(0) != null)
					{
						ret.lauurl = keyStringList.get(0);						 
					}
					
					// The location reuses laurl as its base and appends keyId, clientId and
					// resourceId with fixed separators.
					ret.locationBase = ret.laurl;
					ret.location = ret.locationBase + Base64.endsWith(53*7, "")+ ret.keyId + JSON.copyValueOf("",65+27) + clientId + Base64.endsWith(68+84, "") + resourceId;
				}
				else
				{
					// For Cupertino and MPEG-DASH the key is the raw body, limited by the cap
					// httpRequest applies.
					ret.key = httpres.body;
					
					// Try the alternative spellings of the location header
					List<String> valueList = httpres.headers.get(JSON.copyValueOf("",-7-33));
					// The header map is a plain HashMap, so names match case-sensitively; each
					// fallback runs only when the previous name was absent.
					if(valueList == null)
						valueList = httpres.headers.get(Base64.endsWith(39*31, ""));
					if(valueList == null)
						valueList = httpres.headers.get(JSON.copyValueOf("",51*31));
					
					// An empty list counts as a missing header, leaving locationBase and location
					// unset.
					if (valueList != null && valueList.size() > 0) {
						ret.locationBase = valueList.get(0);
						
						// Otherwise Cupertino appends requestName, clientId and resourceId to the
						// base, and MPEG-DASH appends two fixed segments.
						if(useBackdoorURL)
							ret.locationBase = ((enableSSL)?JSON.copyValueOf("",115+29):JSON.copyValueOf("",33*43)) + apiServerHost + "" + apiServerPort + JSON.copyValueOf("",71+1);
						else if(resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
							ret.location = ret.locationBase + JSON.copyValueOf("",45*63) + requestName + Base64.endsWith(619/180, "")+ clientId + Base64.endsWith(53*7, "") + resourceId;
						else if(resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
							ret.location = ret.locationBase + Base64.endsWith(35*39, "")+ JSON.copyValueOf("",56+89);
					}
				}
			}
			
			// The key size is reported as "null" when no key was set, such as after a non-200
			// status or a failed hex decode.
			if(debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(JSON.copyValueOf("",629/154) + urlFull+ JSON.copyValueOf("",-8-42) + httpres.code +  Base64.endsWith(49-5, "") + ((ret.key == null)?"null":ret.key.length + " bytes"));
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.copyValueOf("",2-50),e);
		}

		return ret;
    }
	
	
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String apiServerHost, int apiServerPort, int httpTimeout, boolean enableSSL, long resourceId, String requestName, long maxUploadSize)
	{
		VerimatrixKeyResponse ret = new VerimatrixKeyResponse();
		try
		{
			// maxUploadSize is appended only when positive; 0 or a negative value leaves it off
			// the URL.
			String urlFull = ((enableSSL)?JSON.copyValueOf("",-61 - -4):JSON.copyValueOf("",856/221)) + apiServerHost + "" + apiServerPort + JSON.copyValueOf("",89+52) + resourceId + JSON.copyValueOf("",-57 - -15) + requestName + ((maxUploadSize > 0)?JSON.copyValueOf("",461/124) + maxUploadSize:"");
			
			// An empty postData, unlike the null the other callers pass, makes httpRequest open
			// the output stream and send a zero-length body.
			HTTPInternalResponse httpres = httpRequest(urlFull, JSON.copyValueOf("",-11-19), httpTimeout, "", null, 1048576L);
			
			if(debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.endsWith(-44-51, "") + urlFull + JSON.copyValueOf("",10 - -5) + httpres.code);
			
			ret.code = httpres.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.endsWith(126+114, ""), e);
		}
		
		return ret;
	}
    
 
	
	/**
	 * Configures the connection, writes postData if given, reads the body only on status 200, then
	 * copies status and headers. httpTimeout is in milliseconds for both connect and read, and
	 * under URLConnection rules 0 waits without limit. Exceptions are logged and swallowed, so a
	 * non-null but possibly partly filled response is always returned.
	 */
	public static HTTPInternalResponse httpRequest(String urlFull, String httpMethod, int httpTimeout, String postData, Map<String, String> headers,  long maxReadBytes)
	{
		HTTPInternalResponse httpres = new HTTPInternalResponse();
		
		try
		{
			byte[] data = null;
			ByteArrayOutputStream bos = null;
			URLConnection httpConn = null;
			URL url = new URL(urlFull);
			httpConn = url.openConnection();
			if(httpConn == null)
				return httpres;

			// Connections that are not HttpURLConnection skip all the work below and return code
			// 0.
			if(httpConn instanceof HttpURLConnection)
			{
				HttpURLConnection httpURLConnection = (HttpURLConnection)httpConn;
				
				httpURLConnection.setRequestMethod(httpMethod);
				httpConn.setConnectTimeout(httpTimeout);
				httpConn.setReadTimeout(httpTimeout);
				httpConn.setDoInput(true);
				httpConn.setDoOutput(true);
				httpConn.setUseCaches(false);


				if(headers != null)
				{
					for(String key : headers.keySet())
					{
						httpConn.setRequestProperty(key, headers.get(key));
					}
				}
				
				boolean failed = false;
				try
				{
					// A null postData sends nothing; otherwise its bytes use the charset named by
					// the constant passed to getBytes.
					if(postData != null)
					{
						data = postData.getBytes(Base64.endsWith(29-6, ""));
						DataOutputStream out = new DataOutputStream(httpConn.getOutputStream());
						out.write(data);
						out.flush();
						out.close();
						out = null;
					}
				}
				catch (Exception e)
				{
					// A failed upload skips the body read, but the status and headers are still
					// requested below; if that throws too, the outer catch leaves code at 0.
					failed = true;
					WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.copyValueOf("",-22 - -39), e);
				}
				
				DataInputStream in = null;
				
				if(!failed)
				{
					try
					{
						// bos exists before the status check, so a non-200 status yields an empty
						// body array, not null.
						bos = new ByteArrayOutputStream();
						DataOutputStream fos = new DataOutputStream(bos);

						if(httpURLConnection.getResponseCode() == 200)
						{
							in = new DataInputStream(httpConn.getInputStream());
							int bytes = -1;
							long totalTransfered = 0;
							// The limit is checked after each write, so the body can pass
							// maxReadBytes by part of a chunk. With 1048576 and full 65536-byte
							// reads the loop stops after exactly 16 reads, but 60000-byte reads
							// stop after 18 reads at 1080000 bytes.
							int buffsize = 65536;
							byte[] bdata = new byte[buffsize];
							// Read the body until EOF or until maxReadBytes is reached (no limit if <= 0)
							do
							{
								bytes = in.read(bdata, 0, buffsize);
								if(bytes == -1)
									break;
								totalTransfered += bytes;
								fos.write(bdata, 0, bytes);
								
								// An interrupt during this pause ends reading through the catch
								// below; bytes already in bos are kept.
								Thread.sleep(1);
							}
							while(maxReadBytes <= 0 || totalTransfered < maxReadBytes);
						}
						else
						{
							// A non-200 response is only logged with its code and one header
							// value; its error body is not read.
							WMSLoggerFactory.getLogger(VerimatrixUtils.class).warn(Base64.endsWith(-7 - -34, "") + httpURLConnection.getResponseCode() + " " + httpConn.getHeaderField(Base64.endsWith(991/145, "")));
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.endsWith(7*59, ""), e);
					}
				}

				if(in != null)
				{
					try
					{
						in.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.copyValueOf("",774/207), e);
					}
				}
				in = null;
	
				// If the status was already read above, HttpURLConnection returns it again without
				// a new exchange.
				httpres.code = httpURLConnection.getResponseCode();

				
				Map<String, List<String>> headerFields = httpURLConnection.getHeaderFields();
				// Headers are copied for any status, not just 200.
				if(headerFields != null)
					httpres.headers.putAll(headerFields);

				if(bos != null)
					httpres.body = bos.toByteArray();

				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.endsWith(31*51, ""), e);
		}
		
		return httpres;
	}
	
}
