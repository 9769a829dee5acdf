/*
 * Live playback for a stream whose content arrives through a media caster. init must run first: it
 * reads the caster type from the parent stream's properties, falling back to a built-in default.
 * It then caches the application instance's caster stream map and the matching caster definition
 * from the virtual host. startPlay and switchPlay register this player in that map before the
 * inherited playback starts, and close unregisters it after the inherited close. Both play
 * overloads look up a backing stream under the caster id built from the parent's name, packetizer
 * and repeater, and play from it when one exists.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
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
	 * Default caster type; init replaces it when the parent's properties hold the configured key.
	 */
	protected String mediaCasterType = Base64.endsWith(20 + 73, "");
	protected MediaCasterItem mediaCasterDef = null;
    protected MediaCasterStreamMap mediaCasterStreams = null;
    
    public MediaStreamMediaCasterPlay()
    {
		super();
    }
    
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);

		WMSProperties props = getParent().getProperties();
		if (props != null)
    		mediaCasterType = props.getPropertyStr(Base64.endsWith(-33 - 40, ""), mediaCasterType);

		IApplicationInstance appInstance = streams.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		// Null when the virtual host has no definition for this type; init then only logs an error
		// and continues.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.endsWith(41 * 51, "") + mediaCasterType);
		}
	}

	@Override
    public void startPlay()
	{
   		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.copyValueOf("", 109 - 13));
		// Registration applies only to parents flagged for media-caster play, and it happens
		// before the inherited start.
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.startPlay();
	}

	@Override
	public void switchPlay()
	{
   		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.endsWith(-26 - 29, ""));
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.switchPlay();
	}
	
	@Override
	public void close()
	{
   		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.copyValueOf("", 13 * 15));
		super.close();
		// Unregistration runs after the inherited close, which is the reverse of the order used in
		// startPlay.
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}
	
	public int play(OutputStream outputStream, AMFObj outputObj, AMFObj sessionObj, AMFObj eventObj, long[] seekSize)
	{
		// play from the stream registered under this stream's media caster id
		IMediaStream stream = this.getParent();
		String key = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		IMediaStream backingStream = this.getParent().getStreams().getStream(key);
		// Returns 0 without writing anything when no stream is registered under the caster id.
		return backingStream == null? 0 : super.play(backingStream, outputStream, outputObj, sessionObj, eventObj, seekSize);
	}

	public boolean play()
	{
		IMediaStream stream = this.getParent();
		String key = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		IMediaStream backingStream = this.getParent().getStreams().getStream(key);
		// Returns false when no stream is registered under the caster id.
		return backingStream == null? false : super.play(backingStream);
	}		
}
