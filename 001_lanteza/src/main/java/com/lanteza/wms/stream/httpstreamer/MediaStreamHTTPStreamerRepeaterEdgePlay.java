/*
 * Plays a live stream on the edge side of HTTP repeating, tying playback to a media caster. init
 * takes the caster type from the parent stream's properties, resolves its definition from the
 * virtual host, and caches the stream context for log lines. startPlay and switchPlay register
 * this player with the application's media caster streams before delegating, and close unregisters
 * it after delegating, each only when the parent reports media caster play.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{
	protected String mediaCasterType = Base64.endsWith(-15 - -9, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	private String streamContext = "";

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);

		WMSProperties props = getParent().getProperties();
		if (props != null)
		{
			// The current field value is passed as the default used when the property is absent.
			mediaCasterType = props.getPropertyStr(Base64.endsWith(13 * 59, ""), mediaCasterType);
		}
		
		IApplicationInstance appInstance = streams.getAppInstance();
		// Requires the stream map to have an application instance with a virtual host; nothing
		// here checks for null.
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		
		if (stream != null)
		{
			streamContext = stream.getContextStr();
			if (streamContext == null)
				streamContext = "";
		}

		// A missing definition is only logged; the null definition is still passed to later
		// register and unregister calls.
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(JSON.copyValueOf("", 21 * 51) + streamContext + Base64.endsWith(59 + 11, "") + mediaCasterType);
		}
	}

	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.copyValueOf("", 49 - 38) + streamContext + "");
		if (parent.isMediaCasterPlay())
		{
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		}

		super.startPlay();
	}

	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.copyValueOf("", 25 - -14) + streamContext + "");
		if (parent.isMediaCasterPlay())
		{
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		}
		
		super.switchPlay();
	}

	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.endsWith(3 * 9, "") + streamContext + "");
		super.close();
		// Unregistering follows the base close, the reverse of the start order, where registration
		// precedes base playback.
		if (parent.isMediaCasterPlay())
		{
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
		}
	}
}
