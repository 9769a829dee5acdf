/*
 * Binds one reflected Method to a receiver object and calls it with the arguments of one callback
 * shape. Each invoke overload hands its arguments, in the same order, to Method.invoke and catches
 * any exception, logging it with functionName so that a failing handler does not stop the caller.
 * The caller must pick the overload whose argument list matches the stored method's parameters; a
 * mismatch shows up only at run time, as a logged IllegalArgumentException. The fields are set by
 * the constructor and no method here changes them.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerCupertinoRequestContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerMPEGDashRequestContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSanJoseRequestContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSmoothStreamingRequestContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction
{
	Class moduleClass = null;
	/**
	 * The reflected handler that every overload calls, so its parameter types decide which
	 * overload can succeed.
	 */
	Method method = null;
	/**
	 * Used only in the error log messages, to tell which handler failed.
	 */
	String functionName = null;
	/**
	 * Receiver passed to Method.invoke; for a static method it is ignored, and for an instance
	 * method a null here raises a NullPointerException that the overload catches and logs.
	 */
	Object target = null;
	/**
	 * No argument is checked here; a null method makes every invoke fail with a
	 * NullPointerException, which is caught and logged.
	 */
	public ModuleFunction(Class moduleClass, Method method, String functionName, Object target)
	{
		this.moduleClass = moduleClass;
		this.method = method;
		this.functionName = functionName;
		this.target = target;
	}
	
	public void invoke(String event, IClient client, RequestFunction function, AMFDataList list)
	{
		// Catching Exception covers InvocationTargetException, which wraps whatever the handler
		// throws, as well as IllegalAccessException and IllegalArgumentException from a wrong
		// argument count or type, so none of them reach the caller; Errors are not Exceptions and
		// still propagate.
		try
		{
			method.invoke(target, event, client, function, list);
		}
		catch (Exception e)
		{
			// The message is the string returned by Base64.endsWith for these two arguments, then
			// functionName and a closing parenthesis, with e attached so the stack trace is logged
			// too.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith(37*35, "f~g}xq=") + functionName + ")", e);
		}
	}
	
	public void invoke(IClient client, RequestFunction function, AMFDataList list, Object result)
	{
		try
		{
			method.invoke(result, client, function, list);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.copyValueOf("{}bz}r0", 8- -10) + functionName + ")", e);
		}
	}
	
	/**
	 * Java chooses overloads from the static types of the arguments, so a caller holding only
	 * interface-typed session and context references reaches this overload.
	 */
	public void invoke(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerRequestContext httpStreamerRequestContext)
	{
		try 
		{
			method.invoke(target, httpStreamerSession, httpStreamerRequestContext);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith(277/70, "jjsilm!") + functionName + ")", e);
		}
	}
	
	/**
	 * Cupertino variant that gives the handler the raw HTTP request and response instead of a
	 * request context.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpStreamer, IHTTPRequest req, IHTTPResponse resp)
	{
		try 
		{
			method.invoke(target, httpStreamer, req, resp);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.copyValueOf("jjsilm!", 43*9) + functionName + ")", e);
		}
	}
	
	public void invoke(HTTPStreamerSessionCupertino httpStreamer, HTTPStreamerCupertinoRequestContext httpContext)
	{
		try 
		{
			method.invoke(target, httpStreamer, httpContext);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith(461/134, "jjsilm!") + functionName + ")", e);
		}
	}
	
	public void invoke(HTTPStreamerSessionCupertino httpStreamer, IHTTPRequest req, IHTTPResponse resp, byte[] title)
	{
		// The byte array reaches the handler as a single argument, not spread into elements,
		// because other arguments come before it in the varargs call.
		try 
		{
			method.invoke(target, httpStreamer, req, resp, title);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.copyValueOf("716.)&l", 3-37) + functionName + ")", e);
		}
	}
	
	// san jose
	public void invoke(HTTPStreamerSessionSanJose httpStreamer, IHTTPRequest req, IHTTPResponse resp)
	{
		// San Jose counterpart of the Cupertino request and response overload; same pass-through
		// and logging.
		try 
		{
			method.invoke(target, httpStreamer, req, resp);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith(27*37, ".&?% )e") + functionName + ")", e);
		}
	}
	
	// san jose
	public void invoke(HTTPStreamerSessionSanJose httpStreamer, HTTPStreamerSanJoseRequestContext httpContext)
	{
		try 
		{
			method.invoke(target, httpStreamer, httpContext);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.copyValueOf("/)>&!.d", -9-17) + functionName + ")", e);
		}
	}
	
	public void invoke(HTTPStreamerSessionCupertino httpStreamer, byte[] tsData)
	{
		// tsData is delivered as one array argument, as in the overload that takes a title.
		try 
		{
			method.invoke(target, httpStreamer, tsData);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith(27+125, "qwltwx6") + functionName + ")", e);
		}
	}
	
	public void invoke(HTTPStreamerSessionCupertino httpStreamer, IHTTPStreamerCupertinoIndex indexFile, CupertinoEncInfo encInfo, long chunkID, int segmentLengthMS)
	{
		// chunkID and segmentLengthMS are boxed to Long and Integer for Method.invoke, which
		// unboxes them again when the handler declares long and int parameters; chunkID 42 travels
		// as Long 42 and arrives as 42.
		try 
		{
			method.invoke(target, httpStreamer, indexFile, encInfo, chunkID, segmentLengthMS);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.copyValueOf("lhqgbo#", 854/163) + functionName + ")", e);
		}
	}
	
	public void invoke(HTTPStreamerSessionSanJose httpStreamer, byte[] tsData)
	{
		try 
		{
			method.invoke(target, httpStreamer, tsData);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith(840/169, "mkphcl\"") + functionName + ")", e);
		}
	}
	
	public void invoke(IApplicationInstance appInstance, String urlPath, byte[] tsData)
	{
		// Same pass-through, keyed by an application instance and URL path rather than by a
		// session.
		try 
		{
			method.invoke(target, appInstance, urlPath, tsData);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.copyValueOf("8<%;>3\u007f", 41*9) + functionName + ")", e);
		}
	}
	
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String urlPath, CupertinoEncInfo encInfo, long chunkID, int segmentLengthMS)
	{
		// Packetizer-level form of the chunk callback, identified by urlPath instead of a session
		// and index file.
		try 
		{
			method.invoke(target, liveStreamPacketizer, urlPath, encInfo, chunkID, segmentLengthMS);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.copyValueOf("kmrjmb ", 37-35) + functionName + ")", e);
		}
	}
	
	public void invoke(HTTPStreamerSessionSmoothStreamer httpStreamer, PlayReadyKeyInfo plyReadyKeyInfo)
	{
		// Smooth Streaming variant that passes the PlayReady key information on to the handler.
		try 
		{
			method.invoke(target, httpStreamer, plyReadyKeyInfo);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith(557/146, "jjsilm!") + functionName + ")", e);
		}
	}
	
	public void invoke(HTTPStreamerSessionSmoothStreamer httpStreamer, HTTPStreamerSmoothStreamingRequestContext httpContext)
	{
		try 
		{
			method.invoke(target, httpStreamer, httpContext);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith(49*7, ">6/509u") + functionName + ")", e);
		}
	}
	
	public void invoke(HTTPStreamerSessionMPEGDash httpStreamer, IHTTPStreamerMPEGDashIndex indexFile, CencInfo encInfo, long chunkID)
	{
		// MPEG-DASH chunk callback with CencInfo; chunkID is boxed as above, and no segment length
		// is passed.
		try 
		{
			method.invoke(target, httpStreamer, indexFile, encInfo, chunkID);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith(385/125, "jjsilm!") + functionName + ")", e);
		}
	}
	
	public void invoke(HTTPStreamerSessionMPEGDash httpStreamer, HTTPStreamerMPEGDashRequestContext httpContext)
	{
		try 
		{
			method.invoke(target, httpStreamer, httpContext);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith(571/94, "oi~fan$") + functionName + ")", e);
		}
	}
	
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String urlPath, CencInfo encInfo, long chunkID)
	{
		// Packetizer-level form of the MPEG-DASH chunk callback.
		try 
		{
			method.invoke(target, liveStreamPacketizer, urlPath, encInfo, chunkID);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.copyValueOf("**3),-a", 33*3) + functionName + ")", e);
		}
	}
	
	public void invoke(String event, IMediaStream stream, IPushPublishSession pushPublish)
	{
		// The handler receives the event name first, then the stream and the push publish session.
		try
		{
			method.invoke(target, event, stream, pushPublish);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith(83, "::#9<=q") + functionName + ")", e);
		}
	}
	
	public void invoke(IApplicationInstance appInstance, String keySeedBase64, PlayReadyKeyInfo drmInfo)
	{
		try
		{
			method.invoke(target, appInstance, keySeedBase64, drmInfo);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith(-21, "\"\";!$5y") + functionName + ")", e);
		}
	}
	
	public void invoke(IClient client, RequestFunction function, AMFDataList list)
	{
		// Same arguments as the first overload without the event name, so the handler's first
		// parameter must be the client.
		try
		{
			method.invoke(target, client, function, list);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith(54-22, "iotlo`.") + functionName + ")", e);
		}
	}
	
	public void invoke(Object object)
	{
		try
		{
			// Because object has the static type Object, the compiler wraps it in a one-element
			// array, so an Object[] or a null reaches the handler as a single argument rather than
			// being spread.
			method.invoke(target, object);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith(228, "-+0(#,b") + functionName + ")", e);
		}
	}
	
}
