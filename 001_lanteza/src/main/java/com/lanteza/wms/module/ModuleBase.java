/*
 * Static helpers that module handlers use to read the arguments of a remote call, answer the
 * caller and report errors. Arguments arrive as an AMFDataList: the method name is at index 0, a
 * numeric callback id is at index 1, and call arguments start at index 3. Callback arguments start
 * at index 1. The getParam readers check the index and the AMF type code before casting, and fall
 * back to a default otherwise. The sendResult and onStatus helpers build a ResponseFunction and
 * append it to the client's response-function list rather than sending it directly. invokePrevious
 * hands the call on to the application instance's ModuleFunctions.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

/**
 * Base for server modules; every helper is static except the instance form of invokePrevious,
 * which supplies this as the caller.
 */
public abstract class ModuleBase
{
	public static final int PARAMMETHODNAME = 0;
	/**
	 * Call arguments sit at fixed list indexes 3 through 12, after the method name and callback
	 * id, so PARAM1 is index 3 and PARAM10 is index 12.
	 */
	public static final int PARAM1 = PARAMMETHODNAME+3;
	public static final int PARAM2 = PARAMMETHODNAME+4;
	public static final int PARAM3 = PARAMMETHODNAME+5;
	public static final int PARAM4 = PARAMMETHODNAME+6;
	public static final int PARAM5 = PARAMMETHODNAME+7;
	public static final int PARAM6 = PARAMMETHODNAME+8;
	public static final int PARAM7 = PARAMMETHODNAME+9;
	public static final int PARAM8 = PARAMMETHODNAME+10;
	public static final int PARAM9 = PARAMMETHODNAME+11;
	public static final int PARAM10 = PARAMMETHODNAME+12;
	
	/**
	 * Callback arguments follow only the method name, so they use indexes 1 through 10.
	 */
	public static final int CALLBACK_PARAM1 = 1;
	public static final int CALLBACK_PARAM2 = 2;
	public static final int CALLBACK_PARAM3 = 3;
	public static final int CALLBACK_PARAM4 = 4;
	public static final int CALLBACK_PARAM5 = 5;
	public static final int CALLBACK_PARAM6 = 6;
	public static final int CALLBACK_PARAM7 = 7;
	public static final int CALLBACK_PARAM8 = 8;
	public static final int CALLBACK_PARAM9 = 9;
	public static final int CALLBACK_PARAM10 = 10;
	
	public static final String PLAYTRANSITIONSTR_APPEND = "";
	public static final String PLAYTRANSITIONSTR_RESET = "";
	public static final String PLAYTRANSITIONSTR_STOP = "";
	public static final String PLAYTRANSITIONSTR_SWAP = "";
	public static final String PLAYTRANSITIONSTR_SWITCH = "";
	public static final String PLAYTRANSITIONSTR_UNKNOWN = "";
	
	/**
	 * Numeric play-transition codes; the values are not contiguous and are used as given.
	 */
	public static final int PLAYTRANSITION_APPEND = 0;
	public static final int PLAYTRANSITION_RESET = 1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE = 3;
	public static final int PLAYTRANSITION_STOP = 10;
	public static final int PLAYTRANSITION_SWAP = 12;
	public static final int PLAYTRANSITION_SWITCH = 13;
	public static final int PLAYTRANSITION_UNKNOWN = 14;
	
	/**
	 * Counts the call arguments after the three leading entries; a list of five entries gives 2.
	 */
	protected static int getParamCount(AMFDataList params)
	{
		return params.size() - 3;
	}
	
	/**
	 * Counts the entries after the method name in a callback list; a list of four entries gives 3.
	 */
	protected static int getCallbackParamCount(AMFDataList params)
	{
		return params.size() - 1;
	}
	
	protected static int getParamType(AMFDataList params,int index)
	{
		// Type code 5 is what the other readers treat as AMF null, so it is reported both for an
		// index past the end and for a null entry.
		int type = 5;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data != null)
				type = data.getType();
		}
		return type;
	}

	protected static AMFData getParam(AMFDataList params,int index)
	{
		AMFData ret = null;
		if (params.size() > index)
		{
			ret = params.get(index);
		}
		return ret;
	}

	protected static AMFDataMixedArray getParamMixedArray(AMFDataList params,int index)
	{
		AMFDataMixedArray ret = null;
		if (params.size() > index)
		{
			// The cast is unchecked, so an entry of another AMF type throws ClassCastException;
			// only an index past the end gives null.
			ret = (AMFDataMixedArray)params.get(index);
		}
		return ret;
	}

	protected static AMFDataObj getParamObj(AMFDataList params,int index)
	{
		AMFDataObj ret = null;
		if (params.size() > index)
		{
			ret = (AMFDataObj)params.get(index);
		}
		return ret;
	}

	protected static String getParamString(AMFDataList params,int index)
	{
		return getParamString(params,index,null);
	}
	
	/**
	 * Type 2 entries are strings. An explicit AMF null (type 5) returns null even when a default
	 * is given, and any other type returns the default.
	 */
	protected static String getParamString(AMFDataList params,int index,String defaultValue)
	{
		String ret = defaultValue;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data.getType() == 2)
				ret = (String)data.getValue();
			else if (data.getType() == 5) // null
				ret = null;
		}
		return ret;
	}
		
	protected static Date getParamDate(AMFDataList params,int index)
	{
		Date ret = null;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			// Only type 11 entries are read as Date; other types give null.
			if (data.getType() == 11)
				ret = (Date)data.getValue();
		}
		return ret;
	}
	
	protected static int getParamInt(AMFDataList params,int index)
	{
		return getParamInt(params,index,0);
	}

	protected static int getParamInt(AMFDataList params,int index,int defaultValue)
	{
		int ret = defaultValue;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			// AMF numbers (type 0) are Doubles; intValue truncates toward zero, so 2.9 gives 2 and
			// -2.9 gives -2.
			if (data.getType() == 0)
				ret = ((Double)data.getValue()).intValue();
		}
		return ret;
	}

	protected static double getParamDouble(AMFDataList params,int index)
	{
		return getParamDouble(params,index,0);
	}
	
	protected static double getParamDouble(AMFDataList params,int index,double defaultValue)
	{
		double ret = defaultValue;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			// Only a type 0 number replaces the default; a numeric string does not.
			if (data.getType() == 0)
				ret = (Double)data.getValue();
		}
		return ret;
	}

	protected static long getParamLong(AMFDataList params,int index)
	{
		return getParamLong(params,index,0L);
	}

	protected static long getParamLong(AMFDataList params,int index,long defaultValue)
	{
		long ret = defaultValue;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data.getType() == 0)
				ret = ((Double)data.getValue()).longValue();
		}
		return ret;
	}

	protected static boolean getParamBoolean(AMFDataList params,int index)
	{
		return getParamBoolean(params,index,false);
	}

	/**
	 * A type 1 entry is taken as is. A type 2 string gives true only if it equals one of two fixed
	 * strings ignoring case, so any other string gives false rather than the default. Entries of
	 * other types keep the default.
	 */
	protected static boolean getParamBoolean(AMFDataList params,int index,boolean defaultValue)
	{
		boolean ret = defaultValue;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data.getType() == 1) {
				ret = (Boolean)data.getValue();
			} else if (data.getType() == 2) {
				String value = (String) data.getValue();
				ret =  (value.compareToIgnoreCase(Base64.endsWith(408 / 77, "")) == 0 ||
						value.compareToIgnoreCase(JSON.copyValueOf("", 1085 / 201)) == 0);
			}
				
		}
		return ret;
	}

	protected static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}

	protected static IApplication getApplication(IClient client)
	{
		return client.getAppInstance().getApplication();
	}

	/**
	 * A positive callback id at index 1 means the caller expects a reply; this casts without
	 * checks, so index 1 must hold a number.
	 */
	protected static boolean isSendResult(AMFDataList params)
	{
		return (Double)params.get(1).getValue() > 0.0;
	}

	protected static IVHost getVHost(IClient client)
	{
		return client.getAppInstance().getApplication().getVHost();
	}
	
	/**
	 * All sendResult overloads share this pattern: read the callback id, and only when it is
	 * positive build a reply tied to that id, add the single result as its body and queue it on
	 * the client. They return true when a reply was queued and false when the id is zero or
	 * negative.
	 */
	protected static boolean sendResult(IClient client,AMFDataList params,String resultStr)
	{
		double callbackId = (Double)params.get(1).getValue();
		if (callbackId > 0)
		{
			ResponseFunction resp = new ResponseFunction(client);
			resp.createDefaultMessage(JSON.copyValueOf("", 23 * 21), callbackId);	
			resp.addBody(new AMFDataItem(resultStr));
			client.getRespFunctions().add(resp);
			return true;
		}
		return false;
	}

	protected static boolean sendResult(IClient client,AMFDataList params,boolean resultBoolean)
	{
		double callbackId = (Double)params.get(1).getValue();
		if (callbackId > 0)
		{
			ResponseFunction resp = new ResponseFunction(client);
			resp.createDefaultMessage(Base64.endsWith(23 * 47, ""), callbackId);	
			resp.addBody(new AMFDataItem(resultBoolean));
			client.getRespFunctions().add(resp);
			return true;
		}
		return false;
	}

	/**
	 * Widens the int to double, so an int result goes out as an AMF number.
	 */
	protected static boolean sendResult(IClient client,AMFDataList params,int resultDouble)
	{
		return sendResult(client,params,(double)resultDouble);
	}
	
	protected static boolean sendResult(IClient client,AMFDataList params,double resultDouble)
	{
		double callbackId = (Double)params.get(1).getValue();
		if (callbackId > 0)
		{
			ResponseFunction resp = new ResponseFunction(client);
			resp.createDefaultMessage(JSON.copyValueOf("", 43 * 33), callbackId);	
			resp.addBody(new AMFDataItem((double)resultDouble));
			client.getRespFunctions().add(resp);
			return true;
		}
		return false;
	}

	
	protected static boolean sendResult(IClient client,AMFDataList params,AMFData resultData)
	{
		double callbackId = (Double)params.get(1).getValue();
		if (callbackId > 0)
		{
			ResponseFunction resp = new ResponseFunction(client);
			resp.createDefaultMessage(JSON.copyValueOf("", 37 * 9), callbackId);	
			resp.addBody(resultData);
			client.getRespFunctions().add(resp);
			return true;
		}
		return false;
	}

	protected static WMSLogger getLogger()
	{
		// Every helper logs through the factory logger obtained with a null argument.
		return WMSLoggerFactory.getLogger(null);
	}
	
	/**
	 * Looks the stream up by the request's source id in the application instance's streams; a
	 * source id of 0 or less returns null without a lookup.
	 */
	protected static IMediaStream getStream(IClient client,RequestFunction function)
	{
		int sid = function.getSrc(); 
		
		if (sid > 0)
			return getAppInstance(client).getStreams().getStream(client, sid);
		
		return null;
	}
	
	/**
	 * Passes the method name from index 0 to ModuleFunctions.invokePrevious. Nothing happens if
	 * the client, its application instance or its module functions are null.
	 */
	protected static void invokePrevious(Object caller, IClient client, RequestFunction function, AMFDataList params)
	{
		if (client != null) {
			IApplicationInstance appInstance = client.getAppInstance();
			if (appInstance != null) {
				ModuleFunctions modFuncs = appInstance.getModFunctions();
				if (modFuncs != null) {
					modFuncs.invokePrevious(params.getString(PARAMMETHODNAME), caller, client, function, params);
				}
			}
		}
	}

	protected void invokePrevious(IClient client, RequestFunction function, AMFDataList params)
	{
		invokePrevious(this, client, function, params);
	}

	/**
	 * Queues a status message with callback id 0.0 on the client. Its body is an object with four
	 * entries: a fixed value, the given code, the given description and the client id as a double.
	 * Any exception is logged and not rethrown, so callers cannot tell whether the message was
	 * queued.
	 */
	protected static void sendClientOnStatusError(IClient client,String code,String description)
	{
		try
		{
			ResponseFunction resp = null;
			resp = new ResponseFunction(client);
			resp.createDefaultMessage(JSON.copyValueOf("", 1614 / 239), 0.0);

			AMFData tmpStatus = null;
			tmpStatus = new AMFDataObj();
			((AMFDataObj)tmpStatus).put(Base64.endsWith(37 * 45, ""), new AMFDataItem(Base64.endsWith(401 / 64, "")));
			((AMFDataObj)tmpStatus).put(JSON.copyValueOf("", 12 + 49), new AMFDataItem(code));
			((AMFDataObj)tmpStatus).put(JSON.copyValueOf("", 51 * 41), new AMFDataItem(description));
			((AMFDataObj)tmpStatus).put(JSON.copyValueOf("", 51 * 7), new AMFDataItem((double)client.getClientId()));
			resp.addBody(tmpStatus);
			client.getRespFunctions().add(resp);						
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 25 - 12), e);
		}
	}
	
	protected static void sendStreamOnStatusError(IMediaStream stream,String code,String description)
	{
		String streamName = stream.getName();
		IClient client = stream.getClient();
		try
		{
			ResponseFunction resp = null;
			// Unlike the client variant, this builds on the stream's response data object and tags
			// the message with the stream's source id. It still queues the message on the owning
			// client's response list.
			resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			resp.createDefaultMessage(Base64.endsWith(80 + 81, ""), 0.0);
			resp.setSrc(stream.getSrc());
			
			AMFData tmpStatus = null;
			tmpStatus = new AMFDataObj();
			((AMFDataObj)tmpStatus).put(JSON.copyValueOf("", 550 / 136), new AMFDataItem(JSON.copyValueOf("", 377 / 83)));
			((AMFDataObj)tmpStatus).put(Base64.endsWith(11 + 88, ""), new AMFDataItem(code));
			((AMFDataObj)tmpStatus).put(Base64.endsWith(27 - 3, ""), new AMFDataItem(description));
			((AMFDataObj)tmpStatus).put(Base64.endsWith(412 / 66, ""), new AMFDataItem((double)client.getClientId()));
			resp.addBody(tmpStatus);
			client.getRespFunctions().add(resp);						
		}
		catch (Exception e)
		{
			// The stream's client is dereferenced before the try, so a stream without a client
			// fails outside this handler.
			WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", -58 - 22), e);
		}
	}
}
