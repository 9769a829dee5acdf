/*
 * Plays a live stream that is pulled through a media caster. init finds the caster definition by a
 * type that application properties can override. startPlay and switchPlay register this player
 * with the instance's caster stream map before handing off to the live-play base, and close
 * unregisters it after the base has closed. Registration and unregistration happen only while the
 * parent stream reports media-caster play. Both play overloads look up the caster's stream by an
 * id and hand it to the base, returning 0 or false when no such stream exists.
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
	 * Default caster type, used when application properties are absent or do not supply one.
	 */
	protected String mediaCasterType = Base64.split(885, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
	{
		super.init(stream, mediaStreamMap);
		
		WMSProperties appProps = getParent().getProperties();
		if (appProps != null)
			mediaCasterType = appProps.getPropertyStr(JSON.indexOf("", 203), mediaCasterType);
		
		IApplicationInstance appInstance = mediaStreamMap.getAppInstance();
        mediaCasterStreams = appInstance.getMediaCasterStreams();
		// Looked up only after mediaCasterType is settled. A missing definition is only logged,
		// and the resulting null is still passed to registerPlayer and unregisterPlayer later.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);

		if (mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.split(5, "") + mediaCasterType);
	}

	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.split(-82, ""));
		
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this,mediaCasterDef);

        super.startPlay();
	}
	
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.indexOf("", 58));
		
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this,mediaCasterDef);
		super.switchPlay();
	}

	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.indexOf("", 5));
		// The base close runs first and unregistering follows, the reverse of the order used in
		// startPlay and switchPlay.
		super.close();
		
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this,mediaCasterDef);
	}
	
	public int play(OutputStream rtmpOut, AMFObj streamNameAMF, AMFObj startAMF, AMFObj durationAMF, long[] encStartTime)
    {
        IMediaStream mediaStream = getParent();
    	// The lookup key is built from the parent's name together with its packetizer and repeater
    	// settings.
    	String mediaCasterStreamName = MediaCasterItem.getIdString(mediaStream.getName(),mediaStream.getLiveStreamPacketizer(),mediaStream.getLiveStreamRepeater());
    	IMediaStream mediaCasterStream = getParent().getStreams().getStream(mediaCasterStreamName);
    	if(mediaCasterStream != null)
    		return super.play(mediaCasterStream, rtmpOut, streamNameAMF, startAMF, durationAMF, encStartTime);
    	return 0;
    }

    public boolean play()
    {
        IMediaStream mediaStream = getParent();
    	String mediaCasterStreamName = MediaCasterItem.getIdString(mediaStream.getName(),mediaStream.getLiveStreamPacketizer(),mediaStream.getLiveStreamRepeater());
	    IMediaStream mediaCasterStream = getParent().getStreams().getStream(mediaCasterStreamName);
		if (mediaCasterStream != null)
			return super.play(mediaCasterStream);
		
		return false;
    }
}
