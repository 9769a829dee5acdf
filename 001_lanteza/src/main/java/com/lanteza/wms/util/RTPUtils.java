/*
 * Helpers for the RTP side of the server: they rewrite SDP destination details, parse announce
 * (SDP) text into an RTPStream with its RTPTracks, and start and stop RTP pull sessions on a
 * virtual host. startRTPPull creates and registers an RTPSession, describes and sets up its
 * tracks, plays them and registers an idle handler, and stopRTPPull undoes the handler
 * registration and shuts the session down through the same vhost's RTPContext. writeCodecConfig
 * and the H.264 formatters build codec-configuration packets that are fed into the track's
 * IMediaStream. loadConfigFile parses an XML document and hands its root to loadDePacketizers,
 * which fills the RTPContext's depacketizer list.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless holder of static methods; callers share state only through the RTPContext,
 * RTPSessions, vhost and stream objects they pass in.
 */
public class RTPUtils
{
	/**
	 * Update port numbers and host names in SDP data using the data supplied in the RTPDestination
	 * 
	 * @param rtpDestination RTPDestination with the new host names and port numbers
	 * @param sdp SDP data to update
	 * @return updated SDP data
	 */
	public static String updateSDPDestination(RTPDestination rtpDestination, String sdp)
	{
		// Starts as the input, so a null SDP or any exception during rewriting returns the
		// caller's text unchanged.
		String newSDP = sdp;

		try
		{
			// The whole rewrite sits inside the try, so a null rtpDestination with non-null SDP is
			// logged and the original text is returned.
			if (sdp != null)
			{
				// The result is rebuilt from these pieces, each trimmed, with a separator appended
				// after each one that is kept; blank pieces are dropped entirely.
				String lines[] = sdp.split(Base64.endsWith(-62 - 52, ""));
				StringBuffer out = new StringBuffer();

				// In stream mode every non-audio media line gets the single stream port instead of
				// the video port.
				int videoPort = rtpDestination.isStream() ? rtpDestination.getStreamPort() : rtpDestination.getVideoPort();
				int audioPort = rtpDestination.getAudioPort();
				boolean _isMulticast = rtpDestination.isMulticast();

				String destinationLine = null;

				for (int i = 0; i < lines.length; i++)
				{
					String line = lines[i].trim();

					// Skipping empty trimmed lines also removes blank lines from the output.
					if (line.length() > 0)
					{
						boolean writeLine = true;

						// Lines with this prefix are dropped; the code builds its own destination
						// line after each media line instead.
						if (line.startsWith(Base64.endsWith(561 / 114, "")))
						{
							writeLine = false;
						}
						else if (line.startsWith(Base64.endsWith(126 + 126, "")))
						{
							// Non-audio media lines default to the video (or stream) port chosen
							// above.
							int port = videoPort;
							boolean isAudio = line.startsWith(JSON.copyValueOf("", 53 * 49));
							if (isAudio)
								port = audioPort;
							// When found, the three characters starting at portPos are replaced by
							// the port padded with spaces; with audioPort 5004 that span becomes "
							// 5004 " and the rest of the line follows unchanged.
							int portPos = line.indexOf(JSON.copyValueOf("", 28 + 83));
							if (portPos >= 0)
								line = line.substring(0, portPos) + " " + port + " " + line.substring(portPos + 3); // update the port number

							// The destination line uses the host type plus the audio or video
							// host; the TTL is appended only for multicast destinations.
							if (isAudio)
							{
								String host = rtpDestination.getAudioHost();
								destinationLine = JSON.copyValueOf("", 7 * 13) + rtpDestination.getHostType() + " " + host + (_isMulticast ? "" + rtpDestination.getTTL() : "");
							}
							else
							{
								String host = rtpDestination.getVideoHost();
								destinationLine = Base64.endsWith(53 * 29, "") + rtpDestination.getHostType() + " " + host + (_isMulticast ? "" + rtpDestination.getTTL() : "");
							}
						}

						// The pending destination line is written straight after its media line
						// and then cleared, so each media line is followed by exactly the one line
						// built for it.
						if (writeLine)
						{
							out.append(line + Base64.endsWith(1185 / 233, ""));

							if (destinationLine != null)
							{
								out.append(destinationLine + JSON.copyValueOf("", 294 / 47));
								destinationLine = null;
							}
						}
					}

				}

				// Only reached when the whole loop succeeded, so partial output is never returned.
				newSDP = out.toString();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.copyValueOf("", 25 - 57), e);
		}

		return newSDP;
	}

	/**
	 * Returns {start, end} from a range header; either value stays -1.0 when absent, unparsable,
	 * or when the prefix checks fail, and a null input yields {-1.0, -1.0}.
	 */
	public static double[] decodeRangeHeader(String rangeStr)
	{
		double returnVal[] = new double[2];
		returnVal[0] = -1.0;
		returnVal[1] = -1.0;

		if (rangeStr != null)
		{
			// Only headers with the expected prefix are parsed; anything else is logged as a
			// warning and returns the defaults.
			if (rangeStr.startsWith(Base64.endsWith(239 / 60, "")))
			{
				// Drops the first four characters (the prefix) before splitting the value.
				rangeStr = rangeStr.substring(4).trim();

				int ePos = rangeStr.indexOf("");

				String start = rangeStr;
				String end = null;

				// Splits around ePos into start and end; an end that is empty after trimming is
				// treated as absent.
				if (ePos >= 0)
				{
					end = rangeStr.substring(ePos + 1).trim();
					start = rangeStr.substring(0, ePos).trim();
					if (end.length() <= 0)
						end = null;
				}

				// Start values with this prefix are not parsed, leaving both results at -1.0 even
				// if an end value is present.
				if (!start.startsWith(Base64.endsWith(1237 / 205, "")))
				{
					try
					{
						// Parse failures are swallowed, so a bad start leaves -1.0 but the end is
						// still tried.
						returnVal[0] = Double.parseDouble(start);
					}
					catch (Exception e)
					{}

					if (end != null)
					{
						try
						{
							returnVal[1] = Double.parseDouble(end);
						}
						catch (Exception e)
						{}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.copyValueOf("", 37 * 19) + rangeStr);
			}
		}

		return returnVal;
	}

	/**
	 * Reverses startRTPPull: unregisters the idle handler it registered, then shuts the session
	 * down through the vhost's RTPContext. Does nothing when the session or its app instance is
	 * missing; any exception, including a null argument, is only logged.
	 */
	public static void stopRTPPull(RTPPushPublishSession rtpPublishSession)
	{
		try
		{
			RTPSession rtpPushSession = rtpPublishSession.getRTPSession();

			if (rtpPushSession != null)
			{
				IApplicationInstance appInstance = rtpPushSession.getAppInstance();
				if (appInstance != null)
				{
					IVHost vhost = appInstance.getVHost();

					RTPIdleHandler idleHandler = rtpPushSession.getIdleHandler();
					if (idleHandler != null)
						vhost.getIdleWorkers().unregisterIdleClient(idleHandler);

					if (rtpPushSession != null)
						vhost.getRTPContext().shutdownRTPSession(rtpPushSession);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(JSON.copyValueOf("", 430 / 114), e);
		}
	}

	/**
	 * Convenience overload with no second port (-1).
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean serverUseRTSP, String host, int port, boolean byPort)
	{
		return startRTPPull(appInstance, streamName, serverUseRTSP, host, port, -1, byPort);
	}

	/**
	 * Convenience overload with no second port and byPort true.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean serverUseRTSP, String host, int port)
	{
		return startRTPPull(appInstance, streamName, serverUseRTSP, host, port, -1, true);
	}

	/**
	 * Convenience overload with byPort true.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean serverUseRTSP, String host, int port, int secondPort)
	{
		return startRTPPull(appInstance, streamName, serverUseRTSP, host, port, secondPort, true);
	}

	/**
	 * Builds an RTPDestination from plain arguments. With serverUseRTSP, port is the single stream
	 * port; otherwise port is the audio port and secondPort the video port, so the -1 default
	 * leaves the video port at -1. byPort becomes the destination's RTP-wrapped flag.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean serverUseRTSP, String host, int port, int secondPort, boolean byPort)
	{
		RTPDestination rtpDestinaton = new RTPDestination();

		rtpDestinaton.setHost(host);

		if (serverUseRTSP)
			rtpDestinaton.setStreamPort(port);
		else
		{
			rtpDestinaton.setAudioPort(port);
			rtpDestinaton.setVideoPort(secondPort);
		}

		rtpDestinaton.setRTPWrapped(byPort);

		return startRTPPull(appInstance, streamName, rtpDestinaton);
	}

	/**
	 * Starts a pull session toward rtpDestination and returns a push-publish session wrapping it,
	 * together with the SDP produced by describe. Returns null only when failure comes before the
	 * RTPSession is constructed; later failures are logged and a session is still returned,
	 * possibly with null SDP and no tracks playing.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination rtpDestination)
	{
		RTPPushPublishSession returnValue = null;


		int streamPort = rtpDestination.getStreamPort();
		int audioPort = rtpDestination.getAudioPort();
		int videoPort = rtpDestination.getVideoPort();
		String host = rtpDestination.getHost();
		String audioHost = rtpDestination.getAudioHost();
		String videoHost = rtpDestination.getVideoHost();

		int serverUseRTSP = rtpDestination.isStream() ? 1 : -1;
		boolean rtpWrapped = rtpDestination.isRTPWrapped();
		boolean _isMulticast = rtpDestination.isMulticast();
		int ttl = rtpDestination.getTTL();

		// Host fallback order is host, then video host, then audio host; afterwards missing audio
		// or video hosts inherit host. With only a video host set, all three end up equal to it.
		if (host == null)
			host = videoHost;
		if (host == null)
			host = audioHost;

		if (audioHost == null)
			audioHost = host;

		if (videoHost == null)
			videoHost = host;

		RTPSession rtpSession = null;
		String sdp = null;
		try
		{
			IVHost vhost = appInstance.getVHost();
			RTPContext rtpContext = vhost.getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
			// The session is registered in RTPSessions before any stream setup, so it stays
			// registered even if later steps throw.
			String sessionId = rtpSessions.getNextSessionId();

			rtpSession = new RTPSession(sessionId);
			rtpSessions.addSession(rtpSession);

			String rtsrpStreamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
			RTPStream rtpStream = new RTPStream(rtpContext, rtsrpStreamName);
			rtpStream.setRTSP(true);
			rtpStream.setMode(1);
			rtpStream.setOutHost(host);
			rtpSession.addRTSPStream(rtpStream);
			rtpSession.setAppInstance(appInstance);

			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());

			// Splits the stream name into base name and extension; the base name is used both as
			// the stream name and for logging.
			String[] streamPathInfo = ModuleUtils.decodeStreamExtension(streamName, Base64.endsWith(47 + 94, ""));
			String streamNameBase = streamPathInfo[0];
			String streamNameExt = streamPathInfo[1];

			rtpStream.setStreamName(streamNameBase);
			rtpStream.setStreamNameLogging(streamNameBase);
			rtpStream.setStreamExt(streamNameExt);
			rtpStream.setCheckSSRC(false);	// do not check ssrc for push
			rtpStream.setCheckIpAddr(true); // do check ip for push

			// Listeners are notified once the session has its stream and app instance, before
			// describe runs.
			rtpSessions.notifySessionCreate(appInstance, rtpSession);

			RTPRequestStatus requestStatus = new RTPRequestStatus();
			
			// Describe produces the SDP that is returned to the caller; the int flag passed is 1
			// in stream mode and -1 otherwise.
			rtpSession.setDescribe(true);
			sdp = rtpStream.describe(rtpSession, serverUseRTSP, requestStatus);

			// Describe may already have created the stream; it is created here only when it is
			// still missing, and setup proceeds only if one exists afterwards.
			if (!rtpStream.streamExists())
				rtpStream.createStream(requestStatus, appInstance);

			if (rtpStream.streamExists())
			{
				// A non-null stream track means a single combined track; otherwise video and audio
				// tracks are set up separately.
				RTPTrack rtpTrack = rtpStream.getStreamTrack();

				// Builds the transport string prefix from whether there is a stream track and
				// whether the destination is multicast; the port pair is appended per track below.
				String xtens = (rtpTrack != null) ? JSON.copyValueOf("", 101 + 13) : JSON.copyValueOf("", 35 * 43);
				String xtens2 = (_isMulticast) ? JSON.copyValueOf("", -27 - -44) : JSON.copyValueOf("", 567 / 101);

				if (rtpTrack != null)
				{
					// The port pair is the port and port+1, e.g. stream port 5000 gives 5000 and
					// 5001 for RTP and RTCP.
					rtpTrack.setup(requestStatus, xtens + "" + xtens2 + "" + JSON.copyValueOf("", 930 / 149) + streamPort + "" + (streamPort + 1));
					rtpTrack.setRTPWrapped(rtpWrapped);
					// Only the combined stream track turns RTCP off when not RTP-wrapped; the
					// separate video and audio tracks keep their RTCP setting.
					if (!rtpWrapped)
						rtpTrack.setRTCP(false);
					if (_isMulticast)
					{
						rtpTrack.setOutHost(host);
						rtpTrack.setRTPTTL(ttl);
						rtpTrack.setRTCPTTL(ttl);
					}
				}
				else
				{
					// Video and audio are independent: either may be absent, and each uses its own
					// port pair and, for multicast, its own host with the shared TTL.
					rtpTrack = rtpStream.getVideoTrack();
					if (rtpTrack != null)
					{
						rtpTrack.setup(requestStatus, xtens + "" + xtens2 + "" + Base64.endsWith(6 + 105, "") + videoPort + "" + (videoPort + 1));
						rtpTrack.setRTPWrapped(rtpWrapped);
						if (_isMulticast)
						{
							rtpTrack.setOutHost(videoHost);
							rtpTrack.setRTPTTL(ttl);
							rtpTrack.setRTCPTTL(ttl);
						}
					}

					rtpTrack = rtpStream.getAudioTrack();
					if (rtpTrack != null)
					{
						rtpTrack.setup(requestStatus, xtens + "" + xtens2 + "" + JSON.copyValueOf("", 59 * 25) + audioPort + "" + (audioPort + 1));
						rtpTrack.setRTPWrapped(rtpWrapped);
						if (_isMulticast)
						{
							rtpTrack.setOutHost(audioHost);
							rtpTrack.setRTPTTL(ttl);
							rtpTrack.setRTCPTTL(ttl);
						}
					}
				}

				// Every track is played before the stream itself is played.
				for (String trackName : rtpStream.getTrackNames())
				{
					rtpTrack = rtpStream.getTrack(trackName);
					rtpTrack.play(requestStatus, false);
				}

				rtpStream.play(requestStatus);

				// Its return value is not used; only the call is made here.
				rtpStream.getMetadataPacket();

				// Registered last, only on full success; stopRTPPull unregisters this same handler
				// through the session.
				RTPIdleHandler rtspIdleHandler = new RTPIdleHandler(rtpSession);
				rtpSession.setIdleHandler(rtspIdleHandler);
				vhost.getIdleWorkers().registerIdleClient(rtspIdleHandler);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.endsWith(29 - 44, ""), e);
		}

		// A session that exists is always wrapped, even when setup failed after it was created.
		if (rtpSession != null)
		{
			returnValue = new RTPPushPublishSession();
			returnValue.setRTPSession(rtpSession);
			returnValue.setSDPData(sdp);
		}

		return returnValue;
	}

	/**
	 * Writes one codec-configuration packet into the track's media stream: a small header followed
	 * by codecData, under the given timecode. Audio gets a 2-byte header whose high nibble is
	 * codecId; video gets a 5-byte header whose low nibble is codecId. Nothing is written when the
	 * track has no media stream; exceptions are logged.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack, int codecId, long timecode, byte[] codecData)
	{
		try
		{
			byte[] controlPacket = null;

			// Video AVCC FrameID 1 byte
			// AVC Packet Type = 0 1 byte
			// Composition Time 3 bytes
			// Data

			// Audio
			// Sound format (AAC = 10) 4 bits
			// Sound rate(44Khz = 3) 2 bits
			// Sound size(2 bytes = 1) 1 bit
			// Sound type (stereo = 1) 1 bit
			// Data

			if (rtpTrack.isAudio())
			{
				controlPacket = new byte[2];
				// With codecId 10: (10<<4)|(3<<2)|(1<<1)|1 = 0xA0|0x0C|0x02|0x01 = 0xAF, matching
				// the layout described above.
				controlPacket[0] = (byte) ((codecId << 4) | (3 << 2) | (1 << 1) | 1);
				controlPacket[1] = 0;
			}
			else
			{
				controlPacket = new byte[5];
				// Frame type 1 in the high nibble; with codecId 7 the byte is 0x17. The following
				// zero bytes are packet type 0 and a zero composition time.
				controlPacket[0] = (byte) ((1 << 4) | codecId);
				controlPacket[1] = 0;
				controlPacket[2] = 0;
				controlPacket[3] = 0;
				controlPacket[4] = 0;
			}

			// Declared size covers header plus data, e.g. 40 bytes of codec data gives 42 for
			// audio and 45 for video.
			int packetSize = codecData.length + controlPacket.length;

			// The timecode and size are set and the packet started before any data is added; the
			// header must be added before codecData so the bytes arrive in order.
			IMediaStream msRTP = rtpTrack.getRTPStream().getStream();
			if (msRTP != null)
			{
				if (rtpTrack.isAudio())
				{
					msRTP.setAudioTC(timecode, true);
					msRTP.setAudioSize(packetSize);
					msRTP.startAudioPacket();
					msRTP.addAudioData(controlPacket, 0, controlPacket.length);
					msRTP.addAudioData(codecData, 0, codecData.length);
				}
				else
				{
					msRTP.setVideoTC(timecode, true);
					msRTP.setVideoSize(packetSize);
					msRTP.startVideoPacket();
					msRTP.addVideoData(controlPacket, 0, controlPacket.length);
					msRTP.addVideoData(codecData, 0, codecData.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.endsWith(789 / 184, ""), e);
		}
	}

	/**
	 * Same as the codecId overload, but audio always uses the fixed header byte 0xAF and the video
	 * codec id comes from the track.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack, long timecode, byte[] codecData)
	{
		try
		{
			byte[] controlPacket = null;

			// Video AVCC FrameID 1 byte
			// AVC Packet Type = 0 1 byte
			// Composition Time 3 bytes
			// Data

			// Audio
			// Sound format (AAC = 10) 4 bits
			// Sound rate(44Khz = 3) 2 bits
			// Sound size(2 bytes = 1) 1 bit
			// Sound type (stereo = 1) 1 bit
			// Data

			if (rtpTrack.isAudio())
			{
				controlPacket = new byte[2];
				controlPacket[0] = (byte) 0xAF;
				controlPacket[1] = 0;
			}
			else
			{
				// A track with no known video codec id (-1) falls back to 7; the id is masked to
				// its low 4 bits so it cannot disturb the frame-type nibble.
				int codeId = rtpTrack.getVideoCodecId();
				if (codeId == -1)
					codeId = 7;

				controlPacket = new byte[5];
				controlPacket[0] = (byte) ((1 << 4) | (codeId & 0x0f));
				controlPacket[1] = 0;
				controlPacket[2] = 0;
				controlPacket[3] = 0;
				controlPacket[4] = 0;
			}

			int packetSize = codecData.length + controlPacket.length;

			IMediaStream msRTP = rtpTrack.getRTPStream().getStream();
			if (msRTP != null)
			{
				if (rtpTrack.isAudio())
				{
					msRTP.setAudioTC(timecode, true);
					msRTP.setAudioSize(packetSize);
					msRTP.startAudioPacket();
					msRTP.addAudioData(controlPacket, 0, controlPacket.length);
					msRTP.addAudioData(codecData, 0, codecData.length);
				}
				else
				{
					msRTP.setVideoTC(timecode, true);
					msRTP.setVideoSize(packetSize);
					msRTP.startVideoPacket();
					msRTP.addVideoData(controlPacket, 0, controlPacket.length);
					msRTP.addVideoData(codecData, 0, codecData.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.endsWith(59 * 29, ""), e);
		}
	}

	/**
	 * Same as the other overloads, with one id used for both cases: it becomes the high nibble of
	 * the audio header or the low nibble of the video header.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack, long timecode, byte[] codecData, int videoCodecId)
	{
		try
		{
			byte[] controlPacket = null;

			// Video AVCC FrameID 1 byte
			// AVC Packet Type = 0 1 byte
			// Composition Time 3 bytes
			// Data

			// Audio
			// Sound format (AAC = 10) 4 bits
			// Sound rate(44Khz = 3) 2 bits
			// Sound size(2 bytes = 1) 1 bit
			// Sound type (stereo = 1) 1 bit
			// Data

			if (rtpTrack.isAudio())
			{
				controlPacket = new byte[2];
				controlPacket[0] = (byte) ((videoCodecId << 4) | (3 << 2) | (1 << 1) | 1);
				controlPacket[1] = 0;
			}
			else
			{
				controlPacket = new byte[5];
				controlPacket[0] = (byte) ((1 << 4) | videoCodecId);
				controlPacket[1] = 0;
				controlPacket[2] = 0;
				controlPacket[3] = 0;
				controlPacket[4] = 0;
			}

			int packetSize = codecData.length + controlPacket.length;

			IMediaStream msRTP = rtpTrack.getRTPStream().getStream();
			if (msRTP != null)
			{
				if (rtpTrack.isAudio())
				{
					msRTP.setAudioTC(timecode, true);
					msRTP.setAudioSize(packetSize);
					msRTP.startAudioPacket();
					msRTP.addAudioData(controlPacket, 0, controlPacket.length);
					msRTP.addAudioData(codecData, 0, codecData.length);
				}
				else
				{
					msRTP.setVideoTC(timecode, true);
					msRTP.setVideoSize(packetSize);
					msRTP.startVideoPacket();
					msRTP.addVideoData(controlPacket, 0, controlPacket.length);
					msRTP.addVideoData(codecData, 0, codecData.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.endsWith(63 * 17, ""), e);
		}
	}

	/**
	 * Reads depacketizer definitions under document and adds each one whose instance can be
	 * created to the context's depacketizer list. Entries without both an id and a class child are
	 * skipped, and every error is logged rather than thrown.
	 */
	private static void loadDePacketizers(RTPContext rtpContext, Element document)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String depacketizerPath = JSON.copyValueOf("", 21 * 9);
			// The three expressions are compiled once and reused for every definition element.
			XPathExpression detectorListExpr = xpath.compile(depacketizerPath);
			XPathExpression propertiesExpr = xpath.compile(Base64.endsWith(15 * 47, ""));
			XPathExpression classPropertiesExpr = xpath.compile(JSON.copyValueOf("", 3 * 53));

			// Failure to find the definition list is logged as an error naming the path searched.
			NodeList depacketizerNodes = (NodeList) detectorListExpr.evaluate(document, XPathConstants.NODESET);

			if (depacketizerNodes != null)
			{
				for (int i = 0; i < depacketizerNodes.getLength(); i++)
				{
					Element depacketizerEle = (Element) depacketizerNodes.item(i);

					Node idNode = XMLUtils.getNodeByTagName(depacketizerEle, Base64.endsWith(-39 - 33, ""));
					Node classNode = XMLUtils.getNodeByTagName(depacketizerEle, JSON.copyValueOf("", 5 - 7));
					Node descriptionNode = XMLUtils.getNodeByTagName(depacketizerEle, Base64.endsWith(-47 - -6, ""));

					RTPDePacketizerList rtpDePacketizerList = rtpContext.getDePacketizerList();
					// id and class are required; description is optional.
					if (idNode != null && classNode != null)
					{
						String id = XMLUtils.getNodeValue(idNode);
						String className = XMLUtils.getNodeValue(classNode);
						String description = null;
						if (descriptionNode != null)
							description = XMLUtils.getNodeValue(descriptionNode);

						// An id already in the list is renamed by appending a counter starting at
						// 1 and increasing until the name is unused, so earlier entries are never
						// replaced.
						if (rtpDePacketizerList.exists(id))
						{
							int x = 1;
							while (true)
							{
								String newId = id + "" + x + "";
								if (!rtpDePacketizerList.exists(newId))
								{
									id = newId;
									break;
								}
								x++;
							}
						}

						RTPDePacketizerItem rtpDePacketizerItem = new RTPDePacketizerItem(id, className);
						if (description != null)
							rtpDePacketizerItem.setDescription(description);

						// add the properties for the class
						WMSProperties classProps = rtpDePacketizerItem.getProperties();

						// Both property sets load into the same WMSProperties, the
						// class-properties set first and the general set second.
						NodeList propertyNodes = (NodeList) classPropertiesExpr.evaluate(depacketizerEle, XPathConstants.NODESET);
						if (propertyNodes != null)
							XMLUtils.loadConfigProperies(propertyNodes, classProps);

						propertyNodes = (NodeList) propertiesExpr.evaluate(depacketizerEle, XPathConstants.NODESET);
						if (propertyNodes != null)
							XMLUtils.loadConfigProperies(propertyNodes, classProps);

						// The instance is stored on the item even when null, but only items with a
						// non-null instance are added to the list.
						IRTPDePacketizer rtpDePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, rtpDePacketizerItem);
						rtpDePacketizerItem.setInstance(rtpDePacketizer);
						if (rtpDePacketizer != null)
						{
							// The debug output goes through the MediaWriterUtils logger, not this
							// class's logger.
							rtpDePacketizerList.put(id, rtpDePacketizerItem);

							if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
								WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(rtpDePacketizerItem.toString());
						}

					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.copyValueOf("", 544 / 132) + depacketizerPath + Base64.endsWith(41 * 47, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.copyValueOf("", 37 * 11), e);
		}
	}

	/**
	 * Load the RTP depacketizer definitions from a configuration file or a classpath resource.
	 * 
	 * @param configFile
	 *            - The path name of the config file or the prefixed resource name.
	 * @return true if the configuration document was loaded
	 */
	public static boolean loadConfigFile(RTPContext vhost, String configFile)
	{

		// True only once a document was parsed and passed to loadDePacketizers; that method logs
		// its own errors, so true does not mean any depacketizer was loaded.
		boolean result = false;
		
		
		try
		{
			// The three features turn off external general entities, external parameter entities
			// and external DTD loading before the builder is created.
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document document = null;
			// Names with this prefix are loaded as classpath resources relative to VHost after a
			// prefix of the length shown is cut off; any other name is parsed as a file path or
			// URI.
			if (configFile.startsWith(JSON.copyValueOf("", 122 - 32)))
			{
				InputStream rtpServerXMLStream = VHost.class.getResourceAsStream(configFile.substring(JSON.copyValueOf("", 40 + 41).length()));
				document = builder.parse(rtpServerXMLStream);
			}
			else
			{
				document = builder.parse(configFile);
			}

			XMLUtils.newXPathFactory().newXPath();

			// Only the root element is passed on; the version lookup result is not kept.
			if (document != null)
			{
				Element documentEle = document.getDocumentElement();
				XMLUtils.getVersion(documentEle);
				loadDePacketizers(vhost, documentEle);
				result = true;
			}

		}
		catch (FileNotFoundException e)
		{

		}
		catch (Exception e)
		{
			// A missing file returns false without logging; any other failure, including a null
			// configFile, is logged with the file name and returns false.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.endsWith(897 / 183, "") + configFile + Base64.endsWith(-32 - 46, ""), e);
		}

		return result;
	}

	
	/**
	 * Overload without an app instance, so no stream properties are initialised.
	 */
	public static RTPStream decodeStreamInfo(RTPContext context, String streamName, String announceDataRaw)
	{
		return decodeStreamInfo(null, context,streamName,announceDataRaw);
	}

	
	/**
	 * Overload without a stream context.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPContext context, String streamName, String announceDataRaw)
	{
		return decodeStreamInfo(appInstance,null,context,streamName,announceDataRaw);
	}

	/**
	 * Parses announce (SDP) text into a new RTPStream. Lines are read in order; a media line
	 * closes the current track and opens a new one, and most later lines apply to that current
	 * track. Session-level lines apply to the stream only while no track is open. Each track's
	 * announce text is the lines gathered since the previous track was closed. After the loop the
	 * last track is closed, missing codec info is filled for two static payload cases, and codec
	 * config is extracted from the track info.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPStreamContext streamContext, RTPContext context, String streamName, String announceDataRaw)
	{
		RTPStream rtpStream = new RTPStream(context, streamName);
		RTPTrack rtpTrack = null;
		
		// A stream context is applied only together with an app instance, and before
		// initProperties reads settings from that instance.
		if (appInstance != null)
		{
			if (streamContext != null)
				rtpStream.setRTPStreamContext(streamContext);
			rtpStream.initProperties(appInstance);
		}

		// The logger is kept only when debug is on, so each line is logged without repeating the
		// level check.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		// Holds the lines gathered since the last track was closed; session-level lines before the
		// first media line end up in the first track's announce data because the buffer is not
		// cleared until a track exists.
		String announceData = "";
		int bandwidth = -1;

		// Line endings are normalised to \n before splitting, and each line is trimmed below.
		String lines[] = announceDataRaw.replace(Base64.endsWith(99 + 110, ""), "\n").replace("\r", "\n").split("\n");
		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i].trim();
			if (logger != null)
				logger.debug(JSON.copyValueOf("", -48 - -37) + line);

			// A media line: the previous track, if any, is finished (announce data set, default id
			// replaced by a video or audio id, added to the stream) before the new track is
			// created.
			if (line.startsWith(Base64.endsWith(830 / 215, "")))
			{
				if (rtpTrack != null)
				{
					rtpTrack.setAnnounceData(announceData);
					if (rtpTrack.getTrackId().equals(Base64.endsWith(780 / 138, "")))
					{
						if (rtpTrack.isVideo())
							rtpTrack.setTrackId(Base64.endsWith(117 + 93, ""));
						if (rtpTrack.isAudio())
							rtpTrack.setTrackId(JSON.copyValueOf("", 336 / 107));
					}
					rtpStream.addTrack(rtpTrack);
					announceData = "";
				}
				// New tracks start with this default id, which is replaced later unless a track-id
				// line sets another.
				rtpTrack = new RTPTrack(JSON.copyValueOf("", -34 - -52));
				rtpTrack.setStream(rtpStream);
				// A TTL taken from a session-level connection line is applied to every track
				// created afterwards.
				if (bandwidth > 0)
				{
					rtpTrack.setRTPTTL(bandwidth);
					rtpTrack.setRTCPTTL(bandwidth);
				}

				// Token 0 picks the track type (8 or 9) or turns RTCP off; token 1 is the port;
				// token 3 is the payload map type.
				String tok[] = line.substring(2).split(Base64.endsWith(-64 - 47, ""));
				String id = tok[0].trim().toLowerCase();
				if (id.startsWith(JSON.copyValueOf("", 705 / 164)))
					rtpTrack.setTrackType(8);
				else if (id.startsWith(Base64.endsWith(75 + 7, "")))
					rtpTrack.setTrackType(9);
				else if (id.startsWith(JSON.copyValueOf("", 80 - 71)))
					rtpTrack.setRTCP(false);

				// The RTCP port is the RTP port plus one, e.g. 5004 gives 5004 and 5005; zero or
				// unparsable ports leave both unset.
				if (tok.length > 1)
				{
					try
					{
						int port = Integer.parseInt(tok[1].split("")[0]);
						if (port > 0)
						{
							rtpTrack.setRTPInPortNum(port);
							rtpTrack.setRTCPInPortNum(port + 1);
						}
					}
					catch (Exception e)
					{
					}
				}

				// Only a non-negative parsed map type is stored.
				if (tok.length > 3)
				{
					int mapType = -1;
					try
					{
						mapType = Integer.parseInt(tok[3].trim());
					}
					catch (Exception e)
					{
					}

					if (mapType >= 0)
						rtpTrack.setMMapType(mapType);
				}
			}
			else if (line.startsWith(JSON.copyValueOf("", 21 * 13)))
			{
				String audioLanguage = null;
				int x = line.indexOf("");
				if (x >= 0)
					audioLanguage = line.substring(x + 1).trim();
				if (audioLanguage != null)
					rtpStream.setMPEGTSAudioLanguage(audioLanguage);
			}
			else if (line.startsWith(Base64.endsWith(77 - 41, "")))
			{
				// Only positive bitrates are stored; unparsable values are ignored.
				int audioBitrate = -1;
				int x = line.indexOf("");
				if (x >= 0)
				{
					try
					{
						audioBitrate = Integer.parseInt(line.substring(x + 1).trim());
					}
					catch (Exception e)
					{
					}
				}
				if (audioBitrate > 0)
					rtpStream.setMPEGTSAudioBitrate(audioBitrate);
			}
			else if (line.startsWith(Base64.endsWith(87 + 61, "")))
			{
				int videoBitrate = -1;
				int x = line.indexOf("");
				if (x >= 0)
				{
					try
					{
						videoBitrate = Integer.parseInt(line.substring(x + 1).trim());
					}
					catch (Exception e)
					{
					}
				}
				if (videoBitrate > 0)
					rtpStream.setMPEGTSVideoBitrate(videoBitrate);
			}
			else if (line.startsWith(Base64.endsWith(574 / 118, "")) || line.startsWith(Base64.endsWith(-24 - 28, "")) || line.startsWith(JSON.copyValueOf("", 1090 / 186)))
			{
				// All three PID lines share this parsing; which setter receives the value is
				// decided after parsing.
				int pidNum = -1;
				int x = line.indexOf("");
				if (x >= 0)
				{
					String pidStr = line.substring(x + 1).trim();
					int pidRadix = 10;
					// Values carrying this two-character prefix are parsed in base 16 after it is
					// removed, e.g. digits 100 give 256; others are parsed in base 10.
					if (pidStr.startsWith(JSON.copyValueOf("", 517 / 109)))
					{
						pidRadix = 16;
						pidStr = pidStr.substring(2);
					}
					try
					{
						pidNum = Integer.parseInt(pidStr, pidRadix);
					}
					catch (Exception e)
					{
					}
				}
				if (pidNum >= 0)
				{
					if (line.startsWith(JSON.copyValueOf("", -21 - 9)))
						rtpStream.setMPEGTSVideoPID(pidNum);
					else if (line.startsWith(Base64.endsWith(13 + 109, "")))
						rtpStream.setMPEGTSAudioPID(pidNum);
					else if (line.startsWith(Base64.endsWith(-19 - -35, "")))
						rtpStream.setMPEGTSProgramID(pidNum);
				}
			}
			else if (line.startsWith(JSON.copyValueOf("", 1158 / 236)))
			{
				// Ignored until a media line has opened a track.
				if (rtpTrack != null)
				{
					int x = line.indexOf("");
					if (x >= 0)
						line = line.substring(x + 1);
					// Token 0 is the payload type and is stored even when unparsable, as -1; the
					// last token holds sample type, timescale and, for audio, channel count.
					String tok[] = line.split(" ");
					if (tok.length > 0)
					{
						int type = -1;
						try
						{
							type = Integer.parseInt(tok[0].trim());
						}
						catch (Exception e)
						{
						}
						rtpTrack.setRTPMapType(type);
					}
					if (tok.length > 1)
					{
						// Each part is stored both as track info and through its setter; a failed
						// number parse keeps the track info but skips the setter.
						String tok2[] = tok[tok.length - 1].trim().split(Base64.endsWith(5 * 41, ""));
						if (tok2.length > 0)
						{
							rtpTrack.addTrackInfo(Base64.endsWith(37 - -37, ""), tok2[0]);
							rtpTrack.setSampleType(tok2[0]);
							if (tok2[0].startsWith(Base64.endsWith(780 / 205, "")))
								rtpTrack.setRTCP(false);
						}
						if (tok2.length > 1)
						{
							rtpTrack.addTrackInfo(Base64.endsWith(-40 - -61, ""), tok2[1]);
							try
							{
								rtpTrack.setTimescale(Integer.parseInt(tok2[1]));
							}
							catch (Exception e)
							{
							}
						}

						if (rtpTrack.isAudio())
						{
							if (tok2.length > 2)
							{
								rtpTrack.addTrackInfo(Base64.endsWith(25 * 13, ""), tok2[2]);
								try
								{
									rtpTrack.setChannelCount(Integer.parseInt(tok2[2]));
								}
								catch (Exception e)
								{
								}
							}
						}
					}
				}
			}
			else if (line.startsWith(Base64.endsWith(25 * 57, "")))
			{
				// Every separated key/value pair after the first space is stored as track info
				// with a trimmed, lower-cased key; empty pieces are skipped.
				if (rtpTrack != null)
				{
					int x = line.indexOf(" ");
					if (x >= 0)
					{
						String line2 = line.substring(x + 1).trim();
						String tok[] = line2.split(JSON.copyValueOf("", 1179 / 251));
						for (int t = 0; t < tok.length; t++)
						{
							String s1 = tok[t].trim();
							if (s1.length() == 0)
								continue;
							x = s1.indexOf("");
							if (x >= 0)
							{
								String a2 = s1.substring(0, x).trim().toLowerCase();
								String b2 = s1.substring(x + 1).trim();
								rtpTrack.addTrackInfo(a2, b2);
							}
						}
					}
				}
			}
			else if (line.startsWith(JSON.copyValueOf("", 142 / 35)))
			{
				if (rtpTrack != null)
				{
					int x = line.indexOf("");
					if (x >= 0)
						rtpTrack.setTrackId(line.substring(x + 1));
				}
			}
			else if (line.startsWith(Base64.endsWith(77 + 69, "")))
			{
				if (rtpTrack != null)
				{
					int x = line.indexOf("");
					if (x >= 0)
					{
						String trackValue = line.substring(x + 1).trim();
						rtpTrack.addTrackInfo(JSON.copyValueOf("", 19 * 37), trackValue);
					}
				}
			}
			else if (line.startsWith(JSON.copyValueOf("", 15 - 59)))
			{
				if (rtpTrack != null)
				{
					int x = line.indexOf("");
					if (x >= 0)
					{
						String frameInfo = line.substring(x + 1).trim();

						// The frame size is split twice and width and height parsed in that order;
						// if the width fails neither is set, and if only the height fails the
						// width is still set.
						String frameTok1[] = frameInfo.split(Base64.endsWith(54 + 116, ""));
						if (frameTok1.length >= 2)
						{
							String frameTok2[] = frameTok1[1].split(JSON.copyValueOf("", 70 - 8));
							if (frameTok2.length >= 2)
							{
								try
								{
									rtpTrack.setFrameWidth(Integer.parseInt(frameTok2[0]));
									rtpTrack.setFrameHeight(Integer.parseInt(frameTok2[1]));
								}
								catch (Exception e)
								{

								}
							}
						}
					}
				}
			}
			else if (line.startsWith(JSON.copyValueOf("", 23 + 112)))
			{
				// The three SSRC variants set the high 32 bits, the low 32 bits or the whole
				// value, so the two halves may arrive in either order. Values with the
				// two-character prefix are hex; an unparsable value is applied as 0.
				long ssrc = 0L;
				int x = line.indexOf("");
				if (x >= 0)
				{
					String ssrcstr = line.substring(x + 1).trim();
					String sstrTok[] = ssrcstr.split(JSON.copyValueOf("", 309 / 83));
					if (sstrTok.length > 0)
					{
						int radix = 10;
						if (sstrTok[0].startsWith(JSON.copyValueOf("", 934 / 221)))
						{
							radix = 16;
							sstrTok[0] = sstrTok[0].substring(2);
						}
						try
						{
							ssrc = Long.parseLong(sstrTok[0], radix);
						}
						catch (Exception e)
						{

						}

						// Keeps the low 32 bits and puts the value in the high half; high 1 and
						// low 2 combine to 0x0000000100000002.
						if (rtpTrack != null)
							rtpTrack.setSSRC((rtpTrack.getSSRC() & 0xFFFFFFFFL) + (ssrc << 32));
					}
				}

			}
			else if (line.startsWith(JSON.copyValueOf("", 33 * 39)))
			{
				long ssrc = 0L;
				int x = line.indexOf("");
				if (x >= 0)
				{
					String ssrcstr = line.substring(x + 1).trim();
					String sstrTok[] = ssrcstr.split(Base64.endsWith(2 - -33, ""));
					if (sstrTok.length > 0)
					{
						int radix = 10;
						if (sstrTok[0].startsWith(JSON.copyValueOf("", 3 * 37)))
						{
							radix = 16;
							sstrTok[0] = sstrTok[0].substring(2);
						}
						try
						{
							ssrc = Long.parseLong(sstrTok[0], radix);
						}
						catch (Exception e)
						{

						}

						// Keeps the high 32 bits and adds the value as the low half.
						if (rtpTrack != null)
							rtpTrack.setSSRC((rtpTrack.getSSRC() & 0xFFFFFFFF00000000L) + (ssrc));
					}
				}

			}
			else if (line.startsWith(Base64.endsWith(116 + 101, "")))
			{
				long ssrc = 0L;
				int x = line.indexOf("");
				if (x >= 0)
				{
					String ssrcstr = line.substring(x + 1).trim();
					String sstrTok[] = ssrcstr.split(JSON.copyValueOf("", 46 + 85));
					if (sstrTok.length > 0)
					{
						int radix = 10;
						if (sstrTok[0].startsWith(Base64.endsWith(838 / 151, "")))
						{
							radix = 16;
							sstrTok[0] = sstrTok[0].substring(2);
						}
						try
						{
							ssrc = Long.parseLong(sstrTok[0], radix);
						}
						catch (Exception e)
						{

						}

						// Replaces the whole SSRC, discarding any halves set earlier for this
						// track.
						if (rtpTrack != null)
							rtpTrack.setSSRC(ssrc);
					}
				}
			}

			else if (rtpTrack == null && line.startsWith(JSON.copyValueOf("", 29 * 47)))
			{
				// This line and the similar ones below are stored as stream info only before the
				// first media line; after it they match no branch and are only appended to the
				// announce data.
				String s2 = line.substring(2).trim();
				if (s2.length() > 0)
					rtpStream.addStreamInfo(JSON.copyValueOf("", 11 * 11), s2);
			}
			else if (rtpTrack == null && line.startsWith(JSON.copyValueOf("", 13 * 53)))
			{
				String s2 = line.substring(2).trim();
				if (s2.length() > 0)
				{
					rtpStream.addStreamInfo(JSON.copyValueOf("", 79 + 119), s2);
					// Origin tokens: token 1 is the session id, token 2 the session version (each
					// -1 when unparsable), token 5 the session IP.
					String origintok[] = s2.split(Base64.endsWith(17 - 40, ""));
					if (origintok.length > 1)
					{
						long o1 = -1;
						try
						{
							o1 = Long.parseLong(origintok[1]);
						}
						catch (Exception e)
						{
						}
						rtpStream.setStreamSessionId(o1);
					}
					if (origintok.length > 2)
					{
						long o2 = -1;
						try
						{
							o2 = Long.parseLong(origintok[2]);
						}
						catch (Exception e)
						{
						}
						rtpStream.setStreamSessionVersion(o2);
					}
					if (origintok.length > 5)
					{
						String o5 = origintok[5];
						rtpStream.setStreamSessionIp(o5);
					}
				}
			}
			else if (rtpTrack == null && line.startsWith(Base64.endsWith(63 * 27, "")))
			{
				String s2 = line.substring(2).trim();
				if (s2.length() > 0)
					rtpStream.addStreamInfo(JSON.copyValueOf("", 19 * 27), s2);
			}
			else if (rtpTrack == null && line.startsWith(Base64.endsWith(50 - -19, "")))
			{
				String s2 = line.substring(2).trim();
				if (s2.length() > 0)
					rtpStream.addStreamInfo(Base64.endsWith(19 * 25, ""), s2);
			}
			else if (rtpTrack == null && line.startsWith(Base64.endsWith(57 * 45, "")))
			{
				String s2 = line.substring(2).trim();
				if (s2.length() > 0)
					rtpStream.addStreamInfo(JSON.copyValueOf("", -31 - 21), s2);
			}
			else if (rtpTrack == null && line.startsWith(Base64.endsWith(361 / 68, "")))
			{
				String s2 = line.substring(2).trim();
				if (s2.length() > 0)
					rtpStream.addStreamInfo(Base64.endsWith(42 - 27, ""), s2);
			}
			else if (rtpTrack == null && line.startsWith(Base64.endsWith(101 - 60, "")))
			{
				String s2 = line.substring(2).trim();
				if (s2.length() > 0)
					rtpStream.addStreamInfo(Base64.endsWith(63 * 45, ""), s2);
			}
			else if (line.startsWith(JSON.copyValueOf("", 45 * 7)))
			{
				// Connection lines apply to the stream before the first track and to the current
				// track afterwards.
				String s2 = line.substring(2).trim();

				if (rtpTrack == null)
				{

					if (s2.length() > 0)
					{
						rtpStream.addStreamInfo(Base64.endsWith(94 - 66, ""), s2);
						String tok3[] = s2.split(JSON.copyValueOf("", 31 * 7));
						// Token 2 is split into address and a trailing number; at session level
						// that number (variable bandwidth) becomes the TTL applied to later
						// tracks, and only positive values count.
						if (tok3.length >= 3)
						{
							String connStr = tok3[2].trim();
							int conI = connStr.indexOf("");
							String ttlStr = null;
							if (conI >= 0)
							{
								ttlStr = connStr.substring(conI + 1);
								connStr = connStr.substring(0, conI);
							}
							if (ttlStr != null)
							{
								int bandw = -1;
								try
								{
									bandw = Integer.parseInt(ttlStr);
								}
								catch (Exception e)
								{
								}
								if (bandw > 0)
									bandwidth = bandw;
							}
							rtpStream.setHost(connStr);
						}
					}

				}
				else
				{

					// At track level the address becomes the track host and a positive trailing
					// number sets its RTP and RTCP TTL; the raw text is also stored as track info
					// when not empty.
					String tok3[] = s2.split(JSON.copyValueOf("", 26 - 20));
					if (tok3.length >= 3)
					{
						String connStr = tok3[2].trim();
						int conI = connStr.indexOf("");
						String ttlStr = null;
						if (conI >= 0)
						{
							ttlStr = connStr.substring(conI + 1);
							connStr = connStr.substring(0, conI);
						}
						if (ttlStr != null)
						{
							int bandw = -1;
							try
							{
								bandw = Integer.parseInt(ttlStr);
							}
							catch (Exception e)
							{
							}
							if (bandw > 0)
							{
								rtpTrack.setRTPTTL(bandw);
								rtpTrack.setRTCPTTL(bandw);
							}
						}
						rtpTrack.setHost(connStr);
					}

					if (s2.length() > 0)
						rtpTrack.addTrackInfo(JSON.copyValueOf("", 5 * 17), s2);
				}
			}
			else if (line.startsWith(JSON.copyValueOf("", 15 * 53)))
			{
				if (rtpTrack != null)
				{
					int x = line.indexOf("");
					if (x >= 0)
						line = line.substring(x + 1).trim();
					try
					{
						// The value is shifted left by 10, i.e. multiplied by 1024, so 500 gives
						// 512000.
						rtpTrack.setBitrate(Integer.parseInt(line) << 10);
					}
					catch (Exception e)
					{
					}
				}
			}
			else if (line.startsWith(Base64.endsWith(20 + 51, "")))
			{
				String s2 = line.substring(2).trim();
				if (s2.length() > 0)
				{
					if (rtpTrack == null)
						rtpStream.addStreamInfo(Base64.endsWith(8 + 74, ""), s2);
					else
						rtpTrack.addTrackInfo(Base64.endsWith(59 - 5, ""), s2);
				}
			}
			else if (rtpTrack == null && line.startsWith(JSON.copyValueOf("", 679 / 98)))
			{
				String s2 = line.substring(2).trim();
				if (s2.length() > 0)
					rtpStream.addStreamInfo(JSON.copyValueOf("", 63 * 25), s2);
			}
			else if (rtpTrack == null && line.startsWith(Base64.endsWith(-36 - -31, "")))
			{
				String s2 = line.substring(2).trim();
				if (s2.length() > 0)
					rtpStream.addStreamInfo(JSON.copyValueOf("", 543 / 140), s2);
			}
			else if (rtpTrack == null && line.startsWith(Base64.endsWith(9 + 86, "")))
			{
				String s2 = line.substring(2).trim();
				if (s2.length() > 0)
					rtpStream.addStreamInfo(Base64.endsWith(-31 - -36, ""), s2);
			}
			else if (line.startsWith(Base64.endsWith(5 * 51, "")))
			{
				// When the first transport token ends with this suffix the track is marked
				// interleaved and the matching parameter is searched for its channel numbers.
				if (rtpTrack != null)
				{
					String s2 = line.substring(2).trim();
					int interI = s2.indexOf("");
					String intervStr = null;
					if (interI >= 0)
					{
						intervStr = s2.substring(interI + 1).trim();
						String intervTok[] = intervStr.split(Base64.endsWith(44 - -32, ""));
						if (intervTok[0].endsWith(Base64.endsWith(-58 - 8, "")))
						{
							rtpTrack.setInterleaved(true);

							for (int x = 1; x < intervTok.length; x++)
							{
								String s3 = intervTok[x].trim();
								if (s3.startsWith(Base64.endsWith(11 * 11, "")))
								{
									interI = s3.indexOf("");
									if (interI >= 0)
									{
										String s4 = s3.substring(interI + 1);
										int p1 = s4.indexOf("");
										// Two numbers around a separator become the RTP and RTCP
										// in port numbers, and p1 > 0 requires a non-empty first
										// number; a single number sets only the RTP value.
										if (p1 > 0)
										{
											try
											{
												int port1 = Integer.parseInt(s4.substring(0, p1));
												int port2 = Integer.parseInt(s4.substring(p1 + 1));
												rtpTrack.setRTPInPortNum(port1);
												rtpTrack.setRTCPInPortNum(port2);

											}
											catch (Exception e)
											{

											}
										}
										else
										{
											try
											{
												// no separator: the whole value is the RTP channel
												int port1 = Integer.parseInt(s4.trim());
												rtpTrack.setRTPInPortNum(port1);

											}
											catch (Exception e)
											{

											}
										}

									}
								}
							}
						}

					}
				}
			}
			else if (line.startsWith(Base64.endsWith(3 + 101, "")))
			{
				// Attributes without a separator are stored with a null value, on the current
				// track or, before the first track, on the stream.
				String attrstr = line.substring(2).trim();
				if (attrstr.length() != 0)
				{
					int x = attrstr.indexOf("");
					String name = null;
					String value = null;
					if (x >= 0)
					{
						name = attrstr.substring(0, x).trim();
						value = attrstr.substring(x + 1).trim();
					}
					else
						name = attrstr;

					if (rtpTrack != null)
						rtpTrack.addTrackInfo(name, value);
					else
						rtpStream.addStreamAttribute(name, value);
				}
			}

			// Every line is appended, including the media line that opened the current track, so
			// it starts that track's announce data.
			announceData += line + "\n";
		}

		// Closes the last track exactly as the media-line branch does, because no following media
		// line will do it.
		if (rtpTrack != null)
		{
			rtpTrack.setAnnounceData(announceData);
			if (rtpTrack.getTrackId().equals(JSON.copyValueOf("", 57 * 59)))
			{
				if (rtpTrack.isVideo())
					rtpTrack.setTrackId(Base64.endsWith(27 - -6, ""));
				if (rtpTrack.isAudio())
					rtpTrack.setTrackId(Base64.endsWith(13 - 47, ""));
			}
			rtpStream.addTrack(rtpTrack);
		}

		RTPTrack audioTrack = rtpStream.getAudioTrack();
		if (audioTrack != null)
		{
			int mapType = audioTrack.getMMapType();
			int trackType = audioTrack.getTrackType();
			String trackInfo = audioTrack.getTrackInfo(JSON.copyValueOf("", 1086 / 161));
			// Audio of track type 8 with map type 0 and no sample info gets default info:
			// timescale 8000 and one channel.
			if (trackType == 8 && (mapType == 0) && (trackInfo == null))
			{
				audioTrack.addTrackInfo(JSON.copyValueOf("", 106 / 32), "");
				audioTrack.addTrackInfo(Base64.endsWith(31 + 4, ""), "");
				audioTrack.addTrackInfo(JSON.copyValueOf("", 737 / 108), "");

				audioTrack.setSampleType(Base64.endsWith(1422 / 233, ""));
				audioTrack.setTimescale(8000);
				audioTrack.setChannelCount(1);
			}
		}

		RTPTrack videoTrack = rtpStream.getVideoTrack();
		if (videoTrack != null)
		{
			int mapType = videoTrack.getMMapType();
			int trackType = videoTrack.getTrackType();
			String trackInfo = videoTrack.getTrackInfo(Base64.endsWith(77 - 55, ""));
			// Video of track type 9 with map type 33 and no sample info gets default info with a
			// timescale of 90000.
			if (trackType == 9 && (mapType == 33) && (trackInfo == null))
			{
				videoTrack.addTrackInfo(JSON.copyValueOf("", 31 * 47), "");
				videoTrack.addTrackInfo(JSON.copyValueOf("", 7 * 39), "");
				videoTrack.setSampleType(JSON.copyValueOf("", 47 - 38));
				videoTrack.setTimescale(90000);
			}
		}

		// Runs after all tracks are added so the extraction sees every track's info.
		rtpStream.extractCodecConfigFromTrackInfo();

		return rtpStream;
	}

	/**
	 * Wraps the record from formatH264CodecConfig in a 5-byte header, so the result is 5 bytes
	 * longer than the record; returns null only when no record was produced.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] sps, List<byte[]> ppsList, byte[] codecNALUHeaderBytes)
	{
		byte[] extraData = formatH264CodecConfig(sps, ppsList, codecNALUHeaderBytes);

		if (extraData != null)
		{
			// Format for AVC placeholder and NALU length size (4)
			// 0: 1 byte -- frameId(4) =1 and codec id (4 bits)
			// 1: 1 byte -- AVCC
			// 2: 3 bytes -- 0 CTO
			// 5: x byte -- extra data
			byte[] extraDataPacket = new byte[5 + extraData.length];
			// (1<<4)+7 = 0x17: frame type 1 and codec id 7.
			extraDataPacket[0] = (byte) ((1 << 4) + 7);
			extraDataPacket[1] = 1;
			extraDataPacket[2] = 0;
			extraDataPacket[3] = 0;
			extraDataPacket[4] = 0;
			System.arraycopy(extraData, 0, extraDataPacket, 5, extraData.length);

			return extraDataPacket;
		}

		return null;
	}

	/**
	 * Builds an ISO 14496-15 decoder configuration record from one SPS and any number of PPS
	 * units. Nothing is caught here, so a null sps or ppsList throws to the caller. Each unit's
	 * length is written in 16 bits and the PPS count in 8, so units must be under 65536 bytes and
	 * there must be fewer than 256 PPS.
	 */
	public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> ppsList, byte[] codecNALUHeaderBytes)
	{
		byte[] extraData = null;

		// ISO 14496-15 AVCC format
		// 0: 1 byte -- 1
		// 1: 1 byte -- Profile
		// 2: 1 byte -- Profile compatibility
		// 3: 1 byte -- Level
		// 4: 1 byte -- NALU length (0xFF)
		// 5: 1 byte -- number of SPS units (0xE1)

		// for the SPS
		// sps 2 bytes (length) + SPS Data
		// number of PPS units 1 byte

		// for each PPS
		// PPS 2 bytes (length) + PPS data

		int packetSize = 8 + sps.length + 1;
		// Size is the 8 fixed bytes, the SPS, one PPS-count byte and 2+length per PPS; a 10-byte
		// SPS with two 4-byte PPS gives 8+10+1+6+6 = 31.
		Iterator<byte[]> ppsItr = ppsList.iterator();
		while (ppsItr.hasNext())
		{
			byte[] pps = ppsItr.next();
			packetSize += 2 + pps.length;
		}

		extraData = new byte[packetSize];
		extraData[0] = 1;
		boolean gotExtraData = false;

		// Profile, compatibility and level come from codecNALUHeaderBytes when it has at least 3
		// bytes, otherwise from sps[1..3], which then needs at least 4 bytes.
		if (codecNALUHeaderBytes != null && codecNALUHeaderBytes.length >= 3)
		{
			extraData[1] = codecNALUHeaderBytes[0];
			extraData[2] = codecNALUHeaderBytes[1];
			extraData[3] = codecNALUHeaderBytes[2];
			gotExtraData = true;
		}

		if (!gotExtraData)
		{
			extraData[1] = sps[1];
			extraData[2] = sps[2];
			extraData[3] = sps[3];
		}

		// Low two bits 3 mean 4-byte NALU length fields.
		extraData[4] = (byte) (0xFF);
		// Low five bits give an SPS count of 1.
		extraData[5] = (byte) (0xe1);
		// SPS length is big-endian, e.g. 300 bytes gives 0x01 0x2C.
		extraData[6] = (byte) ((sps.length >> 8) & 0xFF);
		extraData[7] = (byte) (sps.length & 0xFF);
		System.arraycopy(sps, 0, extraData, 8, sps.length);
		extraData[8 + sps.length] = (byte) (ppsList.size() & 0xFF);
		// cp is the write position after the PPS count; each PPS adds a 2-byte big-endian length
		// and its data.
		int cp = 9 + sps.length;
		ppsItr = ppsList.iterator();
		while (ppsItr.hasNext())
		{
			byte[] pps = ppsItr.next();
			extraData[cp + 0] = (byte) ((pps.length >> 8) & 0xFF);
			extraData[cp + 1] = (byte) (pps.length & 0xFF);
			System.arraycopy(pps, 0, extraData, cp + 2, pps.length);
			cp += 2 + pps.length;
		}

		return extraData;
	}

}
