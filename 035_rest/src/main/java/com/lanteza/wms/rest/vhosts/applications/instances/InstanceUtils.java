/*
 * Static helpers for application instances. One maps a protocol code to a connection prefix
 * string. Two others find a stream by name in an instance's stream map, separated by whether the
 * stream is playing (outgoing) or not (incoming).
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;

public class InstanceUtils {

	public static String getConnectPrefixFromProtocol(int protocolType) {
		// Code 0 returns null, codes 1, 3, 4, 33 and 34 each return a fixed string, and any other
		// code returns an empty string, so 2 yields "".
		String prefix = null;
		switch(protocolType){
		case 0:
			break;
		case 1:
			prefix = Utils.toString("",215/38);
			break;
		case 3:
			prefix = Severity.startsWith(644/93,"tsey~");
			break;
		case 4:
			prefix = Severity.startsWith(-52-2,"=$;7");
			break;
		case 33:
			prefix = Severity.startsWith(113-10,"5<::");
			break;
		case 34:
			prefix = Severity.startsWith(7+5,"");
			break;
		default:
			prefix = "";
			break;
		}
		return prefix;
	}

	/**
	 * Returns the first stream whose name equals the argument and whose isPlay is true, or null
	 * when the map is null or nothing matches.
	 */
	public static IMediaStream getOutgoingStreamByName(IApplicationInstance instance, String streamName)
	{
		IMediaStream outgoingMediaStream = null;
		MediaStreamMap streams = instance.getStreams();
		if (streams != null)
		{				
			Iterator<IMediaStream> nameItr = streams.getStreams().iterator();
			while(nameItr.hasNext())
			{
				IMediaStream stream = nameItr.next();
				if (stream.getName().equals(streamName) && stream.isPlay())
				{
					outgoingMediaStream = stream;
					break;
				}
			}
		}
		
		return outgoingMediaStream;
	}
	
	/**
	 * Mirrors the outgoing lookup but accepts only streams whose isPlay is false.
	 */
	public static IMediaStream getIncomingStreamByName(IApplicationInstance instance, String streamName)
	{
		IMediaStream incomingMediaStream = null;
		MediaStreamMap streams = instance.getStreams();
		if (streams != null)
		{				
			Iterator<IMediaStream> nameItr = streams.getStreams().iterator();
			while(nameItr.hasNext())
			{
				IMediaStream stream = nameItr.next();
				if (stream.getName().equals(streamName) && !stream.isPlay())
				{
					incomingMediaStream = stream;
					break;
				}
			}
		}
		
		return incomingMediaStream;
	}

}
