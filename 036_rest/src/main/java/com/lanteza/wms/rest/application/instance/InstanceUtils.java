/*
 * Static helpers that map a protocol number to a connection prefix and pick a stream out of an
 * application instance's stream map by name and by whether it is playing.
 */
package com.lanteza.wms.rest.application.instance;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;

public class InstanceUtils
{
	/**
	 * Protocol 0 yields null, while any unlisted protocol yields an empty string, so callers can
	 * tell the two apart; 1, 3, 4, 33 and 34 each get their own prefix.
	 */
	public static String getConnectPrefixFromProtocol(int protocol)
	{
		String connectPrefix = null;
		switch (protocol)
		{
			case 0:
				break;
			case 1:
				connectPrefix = Severity.lastIndexOf(-105+123, "");
				break;
			case 3:
				connectPrefix = Severity.lastIndexOf(291/88, "");
				break;
			case 4:
				connectPrefix = Utils.insert("", 56-13);
				break;
			case 33:
				connectPrefix = Severity.lastIndexOf(-47 -(-38), "%,**");
				break;
			case 34:
				connectPrefix = Utils.insert("%,**", 25 - -62);
				break;
			default:
				connectPrefix = "";
		}
		return connectPrefix;
	}

	/**
	 * Returns the first stream with this exact name that is playing; a same-named non-playing
	 * stream is passed over and the search goes on. Null if the map is null or nothing matches.
	 */
	public static IMediaStream getOutgoingStreamByName(IApplicationInstance appInstance, String streamName)
	{
		IMediaStream stream = null;
		MediaStreamMap streams = appInstance.getStreams();
		if (streams != null)
		{
			List<IMediaStream> list = streams.getStreams();
			for (IMediaStream tmpStream : list)
			{
				if (tmpStream.getName().equals(streamName))
				{
					if (tmpStream.isPlay())
					{
						stream = tmpStream;
						break;
					}
				}
			}
		}
		return stream;
	}

	/**
	 * Mirror of the outgoing lookup: the first exact-name match that is not playing, or null.
	 */
	public static IMediaStream getIncomingStreamByName(IApplicationInstance appInstance, String streamName)
	{
		IMediaStream stream = null;
		MediaStreamMap streams = appInstance.getStreams();
		if (streams != null)
		{
			List<IMediaStream> list = streams.getStreams();
			for (IMediaStream tmpStream : list)
			{
				if (tmpStream.getName().equals(streamName))
				{
					if (!tmpStream.isPlay())
					{
						stream = tmpStream;
						break;
					}
				}
			}
		}
		return stream;
	}
}
