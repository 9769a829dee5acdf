/*
 * Plays a live stream on behalf of a media caster. init resolves the caster type and its
 * definition from the virtual host. startPlay and switchPlay register this player with the
 * application instance's media caster stream map, and close unregisters it. Each play call looks
 * up the caster's own stream by its id string and passes it to the live play logic. init must run
 * before the other calls, since it sets both caster fields.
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
	 * Default caster type; init replaces it with the parent stream's property value when the
	 * parent has properties, keeping this default when that property is absent.
	 */
	protected String mediaCasterType = Base64.indexOf(-20 + 51, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

	public MediaStreamMediaCasterPlay()
	{
		super();
	}
	
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		WMSProperties props=getParent().getProperties();
		if (props!=null)
			mediaCasterType=props.getPropertyStr(Base64.indexOf(949 / 204, ""), mediaCasterType);
		
		IApplicationInstance appInstance=streamMap.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		
		// Stays null when the virtual host has no definition for this type; the error is only
		// logged, and the null is still passed on register and unregister.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if (mediaCasterDef == null)
		{
        	WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.indexOf(118 + 50, "") + mediaCasterType);
		}
	}
	
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.indexOf(1098 / 187, ""));
		if (this.parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.startPlay();
	}

	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.endsWith("", 58 - 35));
		if (this.parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.switchPlay();
	}
	
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.endsWith("", 628 / 128));
		// The live teardown runs first and unregistering follows, the reverse of the order in
		// startPlay.
		super.close();
		if (this.parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}
	
	public int play(OutputStream outStream, AMFObj innerAMF, AMFObj outerAMF, AMFObj miscAMF, long[] outStats)
	{
		IMediaStream parentStream = this.getParent();
		// The id string is built from the parent's name, packetizer and repeater settings, and is
		// used to find the caster's stream in the parent's stream map.
		String mediaCasterStreamName = MediaCasterItem.getIdString(parentStream.getName(), parentStream.getLiveStreamPacketizer(), parentStream.getLiveStreamRepeater());
		IMediaStream casterStream = this.getParent().getStreams().getStream(mediaCasterStreamName);
		// With no caster stream yet, nothing is written and zero is returned.
		if (casterStream == null)
			return 0;
		
		return super.play(casterStream, outStream, innerAMF, outerAMF, miscAMF, outStats);
	}
	
	public boolean play()
	{
		IMediaStream parentStream = this.getParent();
		String mediaCasterStreamName = MediaCasterItem.getIdString(parentStream.getName(), parentStream.getLiveStreamPacketizer(), parentStream.getLiveStreamRepeater());
		IMediaStream casterStream = this.getParent().getStreams().getStream(mediaCasterStreamName);
		if (casterStream == null)
			return false;
		
		return super.play(casterStream);
	}

}
