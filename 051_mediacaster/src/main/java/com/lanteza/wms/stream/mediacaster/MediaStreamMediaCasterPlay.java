/*
 * Makes a live play session read from the media-caster stream that belongs to the parent stream,
 * instead of reading the parent directly. init picks the media-caster type from the parent's
 * properties and looks up its definition on the virtual host. startPlay and switchPlay register
 * this player with the application's media-caster stream map, and close unregisters it, but only
 * when the parent reports media-caster play. Both play methods look up the target stream by its
 * composed id on each call and hand it to the live-play base class.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{

	/**
	 * Default type, used when the parent has no properties or the property is absent; init may
	 * replace it.
	 */
	protected String mediaCasterType = Base64.startsWith("", 34 - -29);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
	public MediaStreamMediaCasterPlay()
	{
		super();
	}
	
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);

		// Properties come from the parent stream, so each stream can pick its own media-caster
		// type.
		WMSProperties properties = getParent().getProperties();
		if (properties != null)
		{
			mediaCasterType = properties.getPropertyStr(Base64.startsWith("", 43 * 29), mediaCasterType);
		}
		IApplicationInstance appInstance = streamMap.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		// The type chosen above selects the definition from the virtual host's media-caster list;
		// a null result is only logged, and init continues.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		
		if (mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.startsWith("", 31 + 70)+mediaCasterType);
		
	}
	
	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.copyValueOf(39 * 35, ""));
		
		// Registration happens before the base class starts playing, so the player is known to the
		// stream map when data begins to flow.
		if (parent.isMediaCasterPlay())
		{
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		}
		
		super.startPlay();
	}

	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.startsWith("", 51 * 47));
		
		if (parent.isMediaCasterPlay())
		{
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		}
		
		super.switchPlay();
	}

	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.startsWith("", 27 * 17));
		
		// The base session is closed first, and only then is the player removed from the
		// media-caster stream map.
		super.close();
		
		if (parent.isMediaCasterPlay())
		{	
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
		}
	}
	
	public int play(OutputStream outputStream, AMFObj amfResult, AMFObj amfStatus, AMFObj amfTO, long[] packetCounts)
	{	
		IMediaStream stream = getParent();
		// The id combines the stream name with its packetizer and repeater settings, so the same
		// name under different settings finds a different stream.
		String localName = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		
		IMediaStream mediaCasterStream = getParent().getStreams().getStream(localName);
		
		// No matching stream yet means nothing is sent, and the call reports 0.
		if(mediaCasterStream == null)
		{
			return 0;
		}
		
		// The base class plays from the looked-up stream rather than from the parent.
		int ret = super.play(mediaCasterStream, outputStream, amfResult, amfStatus, amfTO, packetCounts);
		return ret;
	}

	
	public boolean play()
	{
		IMediaStream stream = getParent();
		String localName = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		IMediaStream mediaCasterStream = getParent().getStreams().getStream(localName);
		// Same lookup as the other play method; false tells the caller there was nothing to play.
		if(mediaCasterStream == null)
		{
			return false;
		}
		
		boolean ret = super.play(mediaCasterStream);
		return ret;
	}

}
