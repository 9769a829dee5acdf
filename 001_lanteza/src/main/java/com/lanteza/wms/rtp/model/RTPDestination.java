/*
 * Describes an RTP output target: a shared host with optional separate audio and video hosts,
 * video and audio ports or a single stream port, a TTL that defaults to 63, a name and an
 * RTP-wrapping flag. Each port starts at -1 (unset), and a positive stream port makes the
 * destination a stream destination. isMulticast and toString derive their results from which hosts
 * and ports are set.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = Base64.endsWith(385 / 96, "");
	private String host = null;
	
	private String videoHost = null;
	private String audioHost = null;
	
	private int ttl = 63;
	
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	private boolean rtpWrapped = true;
	private String name = JSON.copyValueOf("", 749 / 143);
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		String destStr = "";
		// The stream port takes precedence over audio and video. When both of those are positive a
		// combined form is used; otherwise whichever one is positive is shown, and with none set
		// the destination part is empty. For example, streamPort -1, videoPort 5000 and audioPort
		// -1 select the video-only branch.
		if (isStream())
		{
			destStr  = JSON.copyValueOf("", -10 - 43) + getHost()+ "" + getStreamPort() + JSON.copyValueOf("", -1 - 57);
		}
		else if (videoPort>0 && audioPort>0)
		{
			destStr = JSON.copyValueOf("", 1211 / 243) + getAudioHost() + "" + getAudioPort() + JSON.copyValueOf("", 791 / 115) + getVideoHost() + "" + getVideoPort() + Base64.endsWith(403 / 79, "");
		}
		else if (videoPort>0)
		{
			destStr = Base64.endsWith(55 - 1, "") + getVideoHost() + "" + getVideoPort() + JSON.copyValueOf("", 119 + 64);			
		}
		else if (audioPort>0)
		{
			destStr = Base64.endsWith(795 / 162, "") + getAudioHost() + "" + getAudioPort() + Base64.endsWith(-13 - 20, "");			
		}
		
		sb.append(JSON.copyValueOf("", 781 / 125));
		sb.append(Base64.endsWith(103 - 68, "") + name + JSON.copyValueOf("", 37 * 53));
		sb.append(destStr);
		sb.append(JSON.copyValueOf("", 11 * 5) + ttl + JSON.copyValueOf("", 11 * 63));
		sb.append(Base64.endsWith(303 / 75, "") + rtpWrapped + "");

		sb.append("");
		
		return sb.toString();
	}
	
	public boolean isMulticast()
	{
		boolean _isMulticast = false;
		String checkHost = null;
		// The host to test is the first non-null value among the shared host, the video host and
		// the audio host.
		if (host != null)
			checkHost = host;
		else if (videoHost != null)
			checkHost = videoHost;
		else if (audioHost != null)
			checkHost = audioHost;
		
		if (checkHost != null)
		{
			try
			{
				// If the address check throws, the destination counts as not multicast.
				_isMulticast = NetworkUtils.isAddressMulticast(checkHost);
			}
			catch(Exception e) {}
		}
		return _isMulticast;
	}
	
	public boolean isStream()
	{
		// A stream port of zero or less means this is not a stream destination.
		return (streamPort>0);
	}
	
	public String getHost()
	{
		return host;
	}
	public void setHost(String host)
	{
		this.host = host;
	}
	public int getVideoPort()
	{
		return videoPort;
	}
	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}
	public int getAudioPort()
	{
		return audioPort;
	}
	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}
	
	public int getStreamPort()
	{
		return streamPort;
	}
	
	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}
	
	public String getVideoHost()
	{
		// Without its own video host this falls back to the shared host, and it returns null if
		// neither is set; getAudioHost follows the same rule.
		return videoHost==null?host:videoHost;
	}
	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}
	public String getAudioHost()
	{
		return audioHost==null?host:audioHost;
	}
	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}

	public String getHostType()
	{
		return hostType;
	}

	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	
	
}
