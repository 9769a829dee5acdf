package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * Name alias provider that is also told who asks: a client, a live packetizer, an RTP session or a media caster.
 */
public interface IMediaStreamNameAliasProvider2 extends IMediaStreamNameAliasProvider
{
	/**
	 * Each overload names who is asking, so an alias can depend on the client or session.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String name, IClient client);
	public String resolvePlayAlias(IApplicationInstance appInstance, String name, ILiveStreamPacketizer liveStreamPacketizer);
	public String resolvePlayAlias(IApplicationInstance appInstance, String name, RTPSession rtpSession);
	public String resolvePlayAlias(IApplicationInstance appInstance, String name, IHTTPStreamerSession httpSession);
	/**
	 * The only stream-alias overload here, and it is told which media caster asks.
	 */
	public String resolveStreamAlias(IApplicationInstance appInstance, String name, IMediaCaster mediaCaster);
}
