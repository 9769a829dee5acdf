/*
 * Keeps a registry of module handler functions and dispatches calls to them by name. Ordinary
 * functions are stored per name in registration order, so get and invoke use the newest one and
 * invokePrevious steps back to the handler registered just before a given target. A second map
 * holds one handler list for each key in SPECIALFUNCTIONS, seeded once by the constructor, and
 * every public on* hook passes its event to every handler in the matching list in the order they
 * were added. A third map holds component classes whose objects invokeComponent creates lazily,
 * one per instance name. A component class must be added before its functions, and special
 * handlers are kept only under keys seeded by the constructor.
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
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The maps and lists here are plain HashMap and ArrayList with no locking, so registration running
 * alongside dispatch needs coordination outside this class.
 */
public class ModuleFunctions
{
	/**
	 * Keys of the special-function map, each computed by a library call when the class loads.
	 * addSpecial drops functions under any other name, and isSpecial reports false for it.
	 */
	public static final String[] SPECIALFUNCTIONS = {JSON.copyValueOf("", 208 / 57), JSON.copyValueOf("", -25 - -60), JSON.copyValueOf("", 42 - 29), JSON.copyValueOf("", 1561 / 251),
			JSON.copyValueOf("", 40 - -24), Base64.endsWith(-42 - -22, ""), Base64.endsWith(85 - 20, ""), JSON.copyValueOf("", 11 * 13), JSON.copyValueOf("", 27 * 41),
			JSON.copyValueOf("", 245 / 49), Base64.endsWith(1364 / 206, ""), Base64.endsWith(4 - 16, ""), JSON.copyValueOf("", 14 + 12), Base64.endsWith(300 / 52, ""),
			JSON.copyValueOf("", 769 / 215), Base64.endsWith(450 / 104, ""), JSON.copyValueOf("", 14 + 65), JSON.copyValueOf("", 11 - 39), JSON.copyValueOf("", 1 + 66),
			JSON.copyValueOf("", 509 / 142), Base64.endsWith(12 + 28, ""), JSON.copyValueOf("", 32 - -46), JSON.copyValueOf("", 36 - 29), Base64.endsWith(728 / 137, ""),
			Base64.endsWith(24 + 68, ""), JSON.copyValueOf("", 1643 / 250), Base64.endsWith(-19 - 9, ""), Base64.endsWith(-21 - -31, ""), Base64.endsWith(-66 - 18, ""),
			Base64.endsWith(-46 - 37, ""), Base64.endsWith(1274 / 210, ""), Base64.endsWith(51 * 39, ""), Base64.endsWith(127 - 110, ""), JSON.copyValueOf("", 1082 / 230),
			JSON.copyValueOf("", 1701 / 247), JSON.copyValueOf("", 54 - 11), JSON.copyValueOf("", 211 / 57), Base64.endsWith(15 * 7, ""), JSON.copyValueOf("", 45 * 17),
			Base64.endsWith(3 - 11, ""), Base64.endsWith(51 * 35, ""), JSON.copyValueOf("", 25 * 39), Base64.endsWith(24 + 51, "")
			};
	
	/**
	 * One registered component: the key it was added under, the class name later given to
	 * Class.forName, its functions keyed by function name, and the objects created so far keyed by
	 * instance name.
	 */
	class ComponentItem
	{
		public String name=null;
		public String classStr=null;

		/**
		 * Filled by addComponentFunction; a second put under the same name replaces the earlier
		 * function.
		 */
		public Map<String, ModuleFunction> functions = new HashMap<String, ModuleFunction>();
		
		/**
		 * Filled lazily by invokeComponent and emptied entry by entry when a call removes its
		 * instance.
		 */
		public Map<String, ComponentInstance> instances = new HashMap<String, ComponentInstance>();

		ComponentItem(String name, String classStr)
		{
			this.name=name;
			this.classStr=classStr;
		}
	}

	/**
	 * Pairs an instance name with the object built from the component class; that object is passed
	 * as the extra last argument when a component function is invoked.
	 */
	class ComponentInstance
	{
		public String name=null;
		public Object instance=null;
		ComponentInstance(String name, Object instance)
		{
			this.name=name;
			this.instance=instance;
		}
	}


	/**
	 * Lists are only ever appended to, so once a name has been added it stays registered for the
	 * life of this object.
	 */
	private Map<String, List<ModuleFunction>> functionsByName;
	/**
	 * Its key set is fixed once the constructor returns; addSpecial can grow the lists but never
	 * adds keys.
	 */
	private Map<String, List<ModuleFunction>> specialFunctionsByName;
	
	/**
	 * Raw map from component key to ComponentItem; every read casts the value back to
	 * ComponentItem.
	 */
	private Map componentItemsByName;
	
	/**
	 * The special map gets one empty list per key up front, so the dispatchers and isOnCall can
	 * use a seeded key's list without checking for null.
	 */
	public ModuleFunctions()
	{
		functionsByName = new HashMap<String, List<ModuleFunction>>();
		specialFunctionsByName = new HashMap<String, List<ModuleFunction>>();
		componentItemsByName = new HashMap();

		// If two entries produced the same string, the later put would replace the earlier empty
		// list, leaving a single list for that key.
		for(int i=0;i<SPECIALFUNCTIONS.length;i++)
		{
			specialFunctionsByName.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
		}
	}
	
	/**
	 * Handlers under one name stack up rather than replace each other; the newest is the one get
	 * and invoke pick. A null function is stored like any other and later makes get return null.
	 */
	public void add(String functionName, ModuleFunction moduleFunction)
	{
		List<ModuleFunction> list = functionsByName.get(functionName);
		// The list is created only here, and an element is added straight after, so a stored list
		// is never empty.
		if (list == null)
		{
			list = new ArrayList<ModuleFunction>();
			functionsByName.put(functionName, list);
		}
		list.add(moduleFunction);
	}
	
	/**
	 * A name that is not a seeded key is dropped without an exception or return value, so the
	 * caller cannot tell the function was discarded.
	 */
	public void addSpecial(String functionName, ModuleFunction moduleFunction)
	{
		List<ModuleFunction> list = specialFunctionsByName.get(functionName);
		if (list != null)
			list.add(moduleFunction);
	}
	
	
	/**
	 * Counts distinct names, not handlers: two adds under "f" give a size of 1.
	 */
	public int size()
	{
		return functionsByName.size();
	}

	/**
	 * Returns the last one added: after add("f", A) and add("f", B), get("f") is B. Because stored
	 * lists are never empty, size()-1 is at least 0.
	 */
	public ModuleFunction get(String functionName)
	{
		List<ModuleFunction> list = functionsByName.get(functionName);
		if (list != null)
			return list.get(list.size()-1);
		return null;
	}

	/**
	 * The index is used as given; ArrayList.get throws IndexOutOfBoundsException outside 0 to
	 * size-1, and only an unknown name gives null.
	 */
	public ModuleFunction get(String functionName, int index)
	{
		List<ModuleFunction> list = functionsByName.get(functionName);
		if (list != null)
			return list.get(index);
		return null;
	}

	/**
	 * Targets are compared by identity (==), not equals, and the first match wins; -1 means the
	 * name or the target was not found.
	 */
	public int getIndex(String functionName, Object target)
	{
		List<ModuleFunction> list = functionsByName.get(functionName);
		if (list != null)
		{
			int index=0;
			Iterator<ModuleFunction> iterator = list.iterator();
			while(iterator.hasNext())
			{
				ModuleFunction function = iterator.next();
				// A handler registered with a null target matches a null argument here.
				if (function.target == target)
					return index;
				index++;
			}
		}
		return -1;
	}
	
	public boolean exists(String functionName)
	{
		return functionsByName.containsKey(functionName);
	}
	
	

	/**
	 * Runs the handler registered just before the one owning the given target. With list [A, B, C]
	 * and C's target, getIndex gives 2, the step back gives 1, and B runs.
	 */
	public boolean invokePrevious(String functionName, Object target, IClient client, RequestFunction function, AMFDataList params) 
	{
		boolean isHandeled = false;
		int index = getIndex(functionName, target);
		// The test rules out both a missing target (-1) and a target that is first in the list
		// (0); each returns false without running anything.
		if (index > 0)
		{
			index--;
			ModuleFunction moduleFunction = get(functionName, index);
			// A stored null function is skipped and reported as not handled.
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				isHandeled = true;
			}
		}
		return isHandeled;
	}
	
	
	/**
	 * Only the newest handler for the name runs; earlier ones are reachable through
	 * invokePrevious.
	 */
	public boolean invoke(String functionName, IClient client, RequestFunction function, AMFDataList params) 
	{
		ModuleFunction moduleFunction = get(functionName);
		if (moduleFunction != null)
		{
			moduleFunction.invoke(client, function, params);
			return true;
		}
		return false;
	}
	
	public boolean invokeComponent(String functionName, IClient client, RequestFunction function, AMFDataList params) 
	{
		boolean isHandeled = false;
		// the name holds component, instance and function parts
		String[] componentParts = functionName.split(Base64.endsWith(947 / 196, ""));
		// Exactly three parts are required; any other count, or a component key never given to
		// addComponentClass, returns false.
		if (componentParts.length == 3)
		{
			String componentName = componentParts[0]; 
			String instanceName = componentParts[1]; 
			String componentFunctionName = componentParts[2];
			ComponentItem componentItem = (ComponentItem) this.componentItemsByName.get(componentName); 
			if (componentItem != null)
			{
				ComponentInstance componentInstance = componentItem.instances.get(instanceName); 
				// Objects are made on first use of an instance name and then reused by later calls
				// with the same name.
				if (componentInstance == null)
				{
					try
					{
						// Class.forName and newInstance throw when the class cannot be found or
						// has no accessible no-argument constructor; the catch below handles both.
						Class componentClass = Class.forName(componentItem.classStr);
						if (componentClass != null)
						{
							Object componentObject = componentClass.newInstance();
							componentInstance = new ComponentInstance(instanceName, componentObject);
							componentItem.instances.put(instanceName, componentInstance);
						}
					}
					catch (Exception e)
					{
						// After a failure nothing is cached and the instance stays null, so this
						// call reports not handled and the next call with that instance name tries
						// again.
						WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.copyValueOf("", 21+93) + componentItem.classStr + Base64.endsWith(36 - 25, ""), e);
					}
				}
				
				
				// The third part selects the function; both the function and an object must exist
				// before anything is invoked.
				ModuleFunction moduleFunction = componentItem.functions.get(componentFunctionName);
				if (moduleFunction != null && componentInstance != null)
				{
					moduleFunction.invoke(client, function, params, componentInstance.instance);
					// When the function name equals one fixed name, the object is dropped after
					// the call, so the next call with that instance name builds a fresh one.
					if (componentFunctionName.equals(Base64.endsWith(1508 / 253, "")))
						componentItem.instances.remove(instanceName);
					isHandeled = true;
				}
			}
		}
		return isHandeled;
	}
	
	
	/**
	 * Runs every handler under the key, passing the extra string ahead of the client arguments.
	 * Like every invokeSpecial method below, it needs a key seeded by the constructor: an unseeded
	 * key gives a null list and iterator() throws NullPointerException. It returns true only when
	 * at least one non-null handler ran, so an empty list gives false.
	 */
	private final boolean invokeSpecialWithName(String specialFunctionName, String value1, IClient client, RequestFunction function, AMFDataList params) 
	{
		boolean isHandeled = false;
		List<ModuleFunction> list = specialFunctionsByName.get(specialFunctionName);
		Iterator<ModuleFunction> iterator = list.iterator();
		while(iterator.hasNext())
		{
			ModuleFunction moduleFunction = iterator.next();
			// Null entries are skipped and do not count toward the result.
			if (moduleFunction != null)
			{
				moduleFunction.invoke(value1, client, function, params);
				isHandeled = true;
			}
		}
		return isHandeled;
	}
	
	
	/**
	 * Client-only variant; the static argument types choose which ModuleFunction.invoke overload
	 * each handler receives.
	 */
	private final boolean invokeSpecialOnClient(String specialFunctionName, IClient client, RequestFunction function, AMFDataList params) 
	{
		boolean isHandeled = false;
		List<ModuleFunction> list = specialFunctionsByName.get(specialFunctionName);
		Iterator<ModuleFunction> iterator = list.iterator();
		while(iterator.hasNext())
		{
			ModuleFunction moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				isHandeled = true;
			}
		}
		return isHandeled;
	}

	/**
	 * Generic HTTP streamer variant: the session and request context are passed on unchanged,
	 * without regard to the streaming protocol.
	 */
	private final boolean invokeSpecialStreamerRequest(String specialFunctionName, IHTTPStreamerSession streamerSession, IHTTPStreamerRequestContext streamingReq)
	{
		boolean isHandeled = false;
		List<ModuleFunction> list = specialFunctionsByName.get(specialFunctionName);
		Iterator<ModuleFunction> iterator = list.iterator();
		while(iterator.hasNext())
		{
			ModuleFunction moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(streamerSession, streamingReq);
				isHandeled = true;
			}
		}
		return isHandeled;
	}

	/**
	 * Passes the raw request, response and a byte buffer to each handler after the Cupertino
	 * session; every handler gets the same array reference.
	 */
	private final boolean invokeSpecialCupertinoKeyData(String specialFunctionName, HTTPStreamerSessionCupertino streamerSession, IHTTPRequest req, IHTTPResponse resp, byte[] buffer)
	{
		boolean isHandeled = false;
		List<ModuleFunction> list = specialFunctionsByName.get(specialFunctionName);
		Iterator<ModuleFunction> iterator = list.iterator();
		while(iterator.hasNext())
		{
			ModuleFunction moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(streamerSession, req, resp, buffer);
				isHandeled = true;
			}
		}
		return isHandeled;
	}

	/**
	 * Same as the key-data variant but without the byte buffer, so a different invoke overload is
	 * chosen.
	 */
	private final boolean invokeSpecialCupertinoRequest(String specialFunctionName, HTTPStreamerSessionCupertino streamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean isHandeled = false;
		List<ModuleFunction> list = specialFunctionsByName.get(specialFunctionName);
		Iterator<ModuleFunction> iterator = list.iterator();
		while(iterator.hasNext())
		{
			ModuleFunction moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(streamerSession, req, resp);
				isHandeled = true;
			}
		}
		return isHandeled;
	}
	
	/**
	 * Cupertino session with its typed request context; the declared types steer overload choice
	 * away from the generic streamer variant.
	 */
	private final boolean invokeSpecialCupertinoContext(String specialFunctionName, HTTPStreamerSessionCupertino streamerSession, HTTPStreamerCupertinoRequestContext streamingReq)
	{
		boolean isHandeled = false;
		List<ModuleFunction> list = specialFunctionsByName.get(specialFunctionName);
		Iterator<ModuleFunction> iterator = list.iterator();
		while(iterator.hasNext())
		{
			ModuleFunction moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(streamerSession, streamingReq);
				isHandeled = true;
			}
		}
		return isHandeled;
	}

	/**
	 * San Jose counterpart of the Cupertino request variant, passing the session, request and
	 * response.
	 */
	private final boolean invokeSpecialSanJoseRequest(String specialFunctionName, HTTPStreamerSessionSanJose streamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean isHandeled = false;
		List<ModuleFunction> list = specialFunctionsByName.get(specialFunctionName);
		Iterator<ModuleFunction> iterator = list.iterator();
		while(iterator.hasNext())
		{
			ModuleFunction moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(streamerSession, req, resp);
				isHandeled = true;
			}
		}
		return isHandeled;
	}
	
	/**
	 * San Jose session with its typed request context.
	 */
	private final boolean invokeSpecialSanJoseContext(String specialFunctionName, HTTPStreamerSessionSanJose streamerSession, HTTPStreamerSanJoseRequestContext streamingReq)
	{
		boolean isHandeled = false;
		List<ModuleFunction> list = specialFunctionsByName.get(specialFunctionName);
		Iterator<ModuleFunction> iterator = list.iterator();
		while(iterator.hasNext())
		{
			ModuleFunction moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(streamerSession, streamingReq);
				isHandeled = true;
			}
		}
		return isHandeled;
	}
	
	/**
	 * Passes one byte array after the Cupertino session; every handler receives the same array.
	 */
	private final boolean invokeSpecialCupertinoBytes(String specialFunctionName, HTTPStreamerSessionCupertino streamerSession, final byte[] ivSpec)
	{
		boolean isHandeled = false;
		List<ModuleFunction> list = specialFunctionsByName.get(specialFunctionName);
		Iterator<ModuleFunction> iterator = list.iterator();
		while(iterator.hasNext())
		{
			ModuleFunction moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(streamerSession, ivSpec);
				isHandeled = true;
			}
		}
		return isHandeled;
	}
	
	/**
	 * Passes the index, encryption info, a long and an int in that order; the long and int arrive
	 * in the handler as given.
	 */
	private final boolean invokeSpecialCupertinoChunk(String specialFunctionName, HTTPStreamerSessionCupertino streamerSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo cupertinoEncInfo, long sequenceNumber, int offset)
	{
		boolean isHandeled = false;
		List<ModuleFunction> list = specialFunctionsByName.get(specialFunctionName);
		Iterator<ModuleFunction> iterator = list.iterator();
		while(iterator.hasNext())
		{
			ModuleFunction moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(streamerSession, cupertinoIndex, cupertinoEncInfo, sequenceNumber, offset);
				isHandeled = true;
			}
		}
		return isHandeled;
	}	
	
	/**
	 * San Jose counterpart of the Cupertino byte-array variant.
	 */
	private final boolean invokeSpecialSanJoseBytes(String specialFunctionName, HTTPStreamerSessionSanJose streamerSession, final byte[] ivSpec)
	{
		boolean isHandeled = false;
		List<ModuleFunction> list = specialFunctionsByName.get(specialFunctionName);
		Iterator<ModuleFunction> iterator = list.iterator();
		while(iterator.hasNext())
		{
			ModuleFunction moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(streamerSession, ivSpec);
				isHandeled = true;
			}
		}
		return isHandeled;
	}

	/**
	 * Shared by the Cupertino and San Jose live key hooks, which differ only in the key they pass.
	 */
	private final boolean invokeSpecialInstanceBytes(String specialFunctionName, IApplicationInstance appInstance, String ivString, final byte[] keyBytes)
	{
		boolean isHandeled = false;
		List<ModuleFunction> list = specialFunctionsByName.get(specialFunctionName);
		Iterator<ModuleFunction> iterator = list.iterator();
		while(iterator.hasNext())
		{
			ModuleFunction moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, ivString, keyBytes);
				isHandeled = true;
			}
		}
		return isHandeled;
	}
	

	/**
	 * Passes the live packetizer, an output name, the Cupertino encryption info and two numbers to
	 * each handler.
	 */
	private final boolean invokeSpecialPacketizerChunk(String specialFunctionName, ILiveStreamPacketizer liveStreamPacketizer, String name, CupertinoEncInfo cupertinoEncInfo, long timeCode, int bitRate)
	{
		boolean isHandeled = false;
		List<ModuleFunction> list = specialFunctionsByName.get(specialFunctionName);
		Iterator<ModuleFunction> iterator = list.iterator();
		while(iterator.hasNext())
		{
			ModuleFunction moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(liveStreamPacketizer, name, cupertinoEncInfo, timeCode, bitRate);
				isHandeled = true;
			}
		}
		return isHandeled;
	}
	
	/**
	 * Passes the Smooth Streaming session and its PlayReady key info to each handler.
	 */
	private final boolean invokeSpecialSmoothPlayReady(String specialFunctionName, HTTPStreamerSessionSmoothStreamer streamerSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		boolean isHandeled = false;
		List<ModuleFunction> list = specialFunctionsByName.get(specialFunctionName);
		Iterator<ModuleFunction> iterator = list.iterator();
		while(iterator.hasNext())
		{
			ModuleFunction moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(streamerSession, playReadyKeyInfo);
				isHandeled = true;
			}
		}
		return isHandeled;
	}
	
	/**
	 * Smooth Streaming session with its typed request context.
	 */
	private final boolean invokeSpecialSmoothContext(String specialFunctionName, HTTPStreamerSessionSmoothStreamer streamerSession, HTTPStreamerSmoothStreamingRequestContext streamingReq)
	{
		boolean isHandeled = false;
		List<ModuleFunction> list = specialFunctionsByName.get(specialFunctionName);
		Iterator<ModuleFunction> iterator = list.iterator();
		while(iterator.hasNext())
		{
			ModuleFunction moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(streamerSession, streamingReq);
				isHandeled = true;
			}
		}
		return isHandeled;
	}
	
	/**
	 * Passes the MPEG-DASH session, its index, the CENC info and a long to each handler.
	 */
	private final boolean invokeSpecialDashChunk(String specialFunctionName, HTTPStreamerSessionMPEGDash streamerSession, IHTTPStreamerMPEGDashIndex streamerMPEGDashIndex, CencInfo cencInfo, long bitRate)
	{
		boolean isHandeled = false;
		List<ModuleFunction> list = specialFunctionsByName.get(specialFunctionName);
		Iterator<ModuleFunction> iterator = list.iterator();
		while(iterator.hasNext())
		{
			ModuleFunction moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(streamerSession, streamerMPEGDashIndex, cencInfo, bitRate);
				isHandeled = true;
			}
		}
		return isHandeled;
	}
	
	/**
	 * MPEG-DASH session with its typed request context.
	 */
	private final boolean invokeSpecialDashContext(String specialFunctionName, HTTPStreamerSessionMPEGDash streamerSession, HTTPStreamerMPEGDashRequestContext streamingReq)
	{
		boolean isHandeled = false;
		List<ModuleFunction> list = specialFunctionsByName.get(specialFunctionName);
		Iterator<ModuleFunction> iterator = list.iterator();
		while(iterator.hasNext())
		{
			ModuleFunction moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(streamerSession, streamingReq);
				isHandeled = true;
			}
		}
		return isHandeled;
	}
	
	/**
	 * Live packetizer variant carrying CENC info and one long.
	 */
	private final boolean invokeSpecialPacketizerCencChunk(String specialFunctionName, ILiveStreamPacketizer liveStreamPacketizer, String wmsOutputName, CencInfo cencInfo, long timeCode)
	{
		boolean isHandeled = false;
		List<ModuleFunction> list = specialFunctionsByName.get(specialFunctionName);
		Iterator<ModuleFunction> iterator = list.iterator();
		while(iterator.hasNext())
		{
			ModuleFunction moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(liveStreamPacketizer, wmsOutputName, cencInfo, timeCode);
				isHandeled = true;
			}
		}
		return isHandeled;
	}
	
	/**
	 * Passes the application instance, a name and PlayReady key info to each handler.
	 */
	private final boolean invokeSpecialInstancePlayReady(String specialFunctionName, IApplicationInstance appInstance, String name, PlayReadyKeyInfo playReadyKeyInfo)
	{
		boolean isHandeled = false;
		List<ModuleFunction> list = specialFunctionsByName.get(specialFunctionName);
		Iterator<ModuleFunction> iterator = list.iterator();
		while(iterator.hasNext())
		{
			ModuleFunction moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, name, playReadyKeyInfo);
				isHandeled = true;
			}
		}
		return isHandeled;
	}
	
	
	/**
	 * Shared by the push-publish create and destroy hooks, which differ only in the key.
	 */
	private final boolean invokeSpecialPushPublish(String specialFunctionName, String streamName, IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		boolean isHandeled = false;
		List<ModuleFunction> list = specialFunctionsByName.get(specialFunctionName);
		Iterator<ModuleFunction> iterator = list.iterator();
		while(iterator.hasNext())
		{
			ModuleFunction moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(streamName, stream, pushPublishSession);
				isHandeled = true;
			}
		}
		return isHandeled;
	}
	
	
	/**
	 * Single-argument variant used by most lifecycle hooks; the argument is passed as Object, so
	 * each handler gets the Object overload whatever the caller's type.
	 */
	private final boolean invokeSpecialWithObject(String specialFunctionName, Object obj1) 
	{
		boolean isHandeled = false;
		List<ModuleFunction> list = specialFunctionsByName.get(specialFunctionName);
		Iterator<ModuleFunction> iterator = list.iterator();
		
		while(iterator.hasNext())
		{
			ModuleFunction moduleFunction = iterator.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(obj1);
				isHandeled = true;
			}
		}
		return isHandeled;
	}
	
	/**
	 * Sends the application instance to every handler under its key. Like every on* hook, it
	 * throws away the dispatcher's result, so callers cannot tell whether any handler existed.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		invokeSpecialWithObject(Base64.endsWith(-4 - -61, ""), appInstance);
	}
	
	/**
	 * Pairs with onAppStart; handlers run in registration order, not reversed.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		invokeSpecialWithObject(Base64.endsWith(548 / 122, ""), appInstance);
	}

	/**
	 * Uses the same single-object dispatch as start and stop, under its own key.
	 */
	public void onAppCreate(IApplicationInstance appInstance)
	{
		invokeSpecialWithObject(Base64.endsWith(56 + 51, ""), appInstance);
	}
	
	/**
	 * Counterpart of onAppCreate under a separate key.
	 */
	public void onAppDestroy(IApplicationInstance appInstance)
	{
		invokeSpecialWithObject(JSON.copyValueOf("", 15+71), appInstance);
	}
	
	/**
	 * The one client hook that passes the request function and parameters; the other client hooks
	 * pass the client alone.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecialOnClient(Base64.endsWith(61 * 5, ""), client, function, params);
	}
	
	/**
	 * Only the client is passed on, through the Object overload.
	 */
	public void onDisconnect(IClient client)
	{
		invokeSpecialWithObject(Base64.endsWith(-58 - -49, ""), client);
	}
	
	/**
	 * Accept and reject use separate keys, so a handler must be registered under each outcome it
	 * wants to see.
	 */
	public void onConnectAccept(IClient client)
	{
		invokeSpecialWithObject(JSON.copyValueOf("", 17+114), client);
	}

	public void onConnectReject(IClient client)
	{
		invokeSpecialWithObject(JSON.copyValueOf("", 1313 / 242), client);
	}

	/**
	 * Stream create and destroy pass the stream alone through the single-object dispatch.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		invokeSpecialWithObject(JSON.copyValueOf("", 83+8), stream);
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		invokeSpecialWithObject(Base64.endsWith(171 / 57, ""), stream);
	}
	
	/**
	 * The id travels as the dispatcher's string argument ahead of the stream and session.
	 */
	public void onPushPublishSessionCreate(String id, IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		invokeSpecialPushPublish(Base64.endsWith(-7 - -26, ""), id, stream, pushPublishSession);
	}

	public void onPushPublishSessionDestroy(String id, IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		invokeSpecialPushPublish(Base64.endsWith(436 / 100, ""), id, stream, pushPublishSession);
	}	
	
	/**
	 * Fires for any protocol; the protocol-specific request hooks below use other keys and typed
	 * contexts.
	 */
	public void onHTTPStreamerRequest(IHTTPStreamerSession httpSession, IHTTPStreamerRequestContext requestContext)
	{
		invokeSpecialStreamerRequest(Base64.endsWith(907 / 141, ""), httpSession, requestContext);
	}

	/**
	 * Generic session events; the protocol-specific create and destroy hooks below use their own
	 * keys.
	 */
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		invokeSpecialWithObject(JSON.copyValueOf("", 305 / 48), httpSession);
	}
	
	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		invokeSpecialWithObject(Base64.endsWith(100 - 31, ""), httpSession);
	}
	
	/**
	 * Protocol-specific session events pass the typed session, which still reaches handlers
	 * through the Object overload.
	 */
	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecialWithObject(Base64.endsWith(31 * 27, ""), httpSession);
	}

	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecialWithObject(JSON.copyValueOf("", 66 - 56), httpSession);
	}
	
	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecialWithObject(JSON.copyValueOf("", 7 * 59), httpSession);
	}

	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecialWithObject(Base64.endsWith(-22 - 26, ""), httpSession);
	}

	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		invokeSpecialWithObject(Base64.endsWith(57 * 17, ""), httpSession);
	}

	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		invokeSpecialWithObject(Base64.endsWith(81 + 7, ""), httpSession);
	}

	public void onHTTPMPEGDashStreamingSessionCreate(HTTPStreamerSessionMPEGDash httpSession)
	{
		invokeSpecialWithObject(Base64.endsWith(531 / 154, ""), httpSession);
	}

	public void onHTTPMPEGDashStreamingSessionDestroy(HTTPStreamerSessionMPEGDash httpSession)
	{
		invokeSpecialWithObject(JSON.copyValueOf("", 43 - 13), httpSession);
	}
	
	/**
	 * Each protocol request hook uses its own key and typed context, so a handler sees only
	 * requests for the protocol it registered under.
	 */
	public void onHTTPCupertinoStreamerRequest(HTTPStreamerSessionCupertino httpSession, HTTPStreamerCupertinoRequestContext cupertinoReq)
	{
		invokeSpecialCupertinoContext(JSON.copyValueOf("", -4 - 20), httpSession, cupertinoReq);
	}

	public void onHTTPSanJoseStreamerRequest(HTTPStreamerSessionSanJose httpSession, HTTPStreamerSanJoseRequestContext cupertinoReq)
	{
		invokeSpecialSanJoseContext(JSON.copyValueOf("", 776 / 230), httpSession, cupertinoReq);
	}

	public void onHTTPSmoothStreamingStreamerRequest(HTTPStreamerSessionSmoothStreamer httpSession, HTTPStreamerSmoothStreamingRequestContext smoothReq)
	{
		invokeSpecialSmoothContext(JSON.copyValueOf("", 16 + 17), httpSession, smoothReq);
	}

	public void onHTTPMPEGDashStreamerRequest(HTTPStreamerSessionMPEGDash httpSession, HTTPStreamerMPEGDashRequestContext smoothReq)
	{
		invokeSpecialDashContext(JSON.copyValueOf("", 43 + 53), httpSession, smoothReq);
	}
	
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		invokeSpecialWithObject(JSON.copyValueOf("", 1 + 60), rtpSession);
	}

	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		invokeSpecialWithObject(JSON.copyValueOf("", 45 - 42), rtpSession);
	}	

	/**
	 * Passes the raw request and response so a handler can answer the key request directly.
	 */
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecialCupertinoRequest(JSON.copyValueOf("", -60 - 41), httpSession, req, resp);
	}

	/**
	 * Adds the key bytes to the request and response arguments and uses a separate key from the
	 * plain key request.
	 */
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] sidEncKey)
	{
		invokeSpecialCupertinoKeyData(JSON.copyValueOf("", 384 / 77), httpSession, req, resp, sidEncKey);
	}
	
	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecialSanJoseRequest(Base64.endsWith(61 + 36, ""), httpSession, req, resp);
	}
	
	/**
	 * VOD key creation passes the session and one byte array.
	 */
	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSession, final byte[] ivSpec)
	{
		invokeSpecialCupertinoBytes(Base64.endsWith(655 / 207, ""), httpSession, ivSpec);	
	}

	/**
	 * The time and bitrate go on as the dispatcher's long and int, in that order.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino streamer, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo cupertinoEncInfo, long time, int bitrate)
	{
		invokeSpecialCupertinoChunk(JSON.copyValueOf("", 694 / 229), streamer, cupertinoIndex, cupertinoEncInfo, time, bitrate);	
	}

	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSession, final byte[] ivSpec)
	{
		invokeSpecialSanJoseBytes(JSON.copyValueOf("", 31 + 101), httpSession, ivSpec);	
	}

	/**
	 * Live key creation passes the application instance, a name and the key bytes.
	 */
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String instanceName, final byte[] keyBytes)
	{
		invokeSpecialInstanceBytes(Base64.endsWith(7 * 59, ""), appInstance, instanceName, keyBytes);	
	}

	/**
	 * Live chunk events come from the packetizer rather than a player session.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String name, CupertinoEncInfo cupertinoEncInfo, long time, int bitrate)
	{
		invokeSpecialPacketizerChunk(JSON.copyValueOf("", 51 * 43), liveStreamPacketizer, name, cupertinoEncInfo, time, bitrate);	
	}

	/**
	 * Same dispatcher as the Cupertino live hook, under a different key.
	 */
	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String instanceName, final byte[] keyBytes)
	{
		invokeSpecialInstanceBytes(JSON.copyValueOf("", 25 * 61), appInstance, instanceName, keyBytes);	
	}

	/**
	 * PlayReady VOD events carry the streamer session; the live form below carries the application
	 * instance and a name.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer streamer, PlayReadyKeyInfo playReadyKeyInfo)
	{
		invokeSpecialSmoothPlayReady(JSON.copyValueOf("", 51 * 41), streamer, playReadyKeyInfo);	
	}

	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String name, PlayReadyKeyInfo playReadyKeyInfo)
	{
		invokeSpecialInstancePlayReady(JSON.copyValueOf("", 53 - -62), appInstance, name, playReadyKeyInfo);	
	}

	/**
	 * DASH VOD chunk events pass the session, index, CENC info and bitrate.
	 */
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash streamer, IHTTPStreamerMPEGDashIndex mpegDashIndex, CencInfo cencInfo, long bitrate)
	{
		invokeSpecialDashChunk(Base64.endsWith(195 / 59, ""), streamer, mpegDashIndex, cencInfo, bitrate);	
	}

	/**
	 * Live DASH chunk events pass the packetizer, name, CENC info and bitrate.
	 */
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String name, CencInfo cencInfo, long bitrate)
	{
		invokeSpecialPacketizerCencChunk(Base64.endsWith(53 * 41, ""), liveStreamPacketizer, name, cencInfo, bitrate);	
	}

	/**
	 * The handler name travels as the string argument ahead of the client, function and
	 * parameters.
	 */
	public void onCall(String handlerName, IClient client, RequestFunction function, AMFDataList params) 
	{
		invokeSpecialWithName(JSON.copyValueOf("", -45 - -62), handlerName, client, function, params);
	}	

	/**
	 * True when at least one function, null entries included, has been added under a fixed key;
	 * that key must be seeded or get returns null and size() throws.
	 */
	public boolean isOnCall()
	{
		return specialFunctionsByName.get(Base64.endsWith(1110 / 233, "")).size() > 0;
	}
	
	/**
	 * Checks only the seeded key set: a seeded key with no handlers still gives true.
	 */
	public boolean isSpecial(String functionName)
	{
		return specialFunctionsByName.containsKey(functionName);
	}

	/**
	 * Ignored when no class has been registered under the key, so addComponentClass must come
	 * first; a second function with the same name replaces the first.
	 */
	public void addComponentFunction(String key, String name, ModuleFunction moduleFunction)
	{
		ComponentItem componentItem = (ComponentItem) componentItemsByName.get(key);
		if (componentItem != null)
			componentItem.functions.put(name, moduleFunction);
	}

	/**
	 * The first registration wins: a later call with the same key and another class name is
	 * ignored, keeping the existing functions and instances.
	 */
	public void addComponentClass(String key, String classStr)
	{
		if (((ComponentItem) componentItemsByName.get(key)) == null)
		{
			ComponentItem componentItem = new ComponentItem(key, classStr);
			componentItemsByName.put(key, componentItem);
		}
	}

}
