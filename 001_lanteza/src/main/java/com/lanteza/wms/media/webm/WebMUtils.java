/*
 * Builds and parses the WebM (EBML) bytes that describe a live stream's tracks. getWebMHeader
 * writes the EBML header, an open-ended Segment, its Info group and a Tracks group holding an
 * audio and/or video track entry, taking sizes and rates from codec info objects. Its AMFPacket
 * overload first turns packet payloads into that codec info with the webmTrackTo parsers. Those
 * parsers skip a fixed prefix, feed the rest to WebMReaderParser.parseTracks and collect values
 * through local listener classes. The two codecConfigTo methods each write a single track entry on
 * its own.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils
{
	
	/**
	 * A null packet leaves its codec info null, and the other overload then omits that track
	 * because its channel, frequency or size values stay zero.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioAmfPacket, int audioSampleDuration, AMFPacket videoAmfPacket, int videoSampleDuration)
	{
		MediaCodecInfoAudio codecInfoAudio = null;
		MediaCodecInfoVideo codecInfoVideo = null;
		
		if(audioAmfPacket!=null)
			codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(audioAmfPacket);
		if(videoAmfPacket!=null)
			codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(videoAmfPacket);
		
		return getWebMHeader(stream, codecInfoAudio,audioSampleDuration,codecInfoVideo,videoSampleDuration);
	}
	
	public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio codecInfoAudio, int audioSampleDuration, MediaCodecInfoVideo codecInfoVideo, int videoSampleDuration)
	{
		byte[] header = null;
		
		// Tracks are chosen by the stream's published codec ids as well as by the codec info.
		// Audio is written only for id 9 with positive channels and frequency, and video only for
		// id 8 with positive width and height.
		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();

		int videoDisplayWidth = 0;
		int videoDisplayHeight = 0;
		double videoFrameRate = 0.00;

		int audioChannels = 0;
		int audioFrequency = 0;
		// Fixed at 16; it is never read from the codec info.
		int audioBitsPerSample = 16;

		byte[] codecConfigData = null;
		
		if(codecInfoAudio!=null)
		{
			audioChannels = codecInfoAudio.getAudioChannels();
			audioFrequency = codecInfoAudio.getAudioSampleFrequency();

			codecConfigData = codecInfoAudio.getCodecConfig();
		}
		
		if(codecInfoVideo!=null)
		{
			videoDisplayWidth = codecInfoVideo.getDisplayWidth();
			videoDisplayHeight = codecInfoVideo.getDisplayHeight();
			videoFrameRate = codecInfoVideo.getFrameRate();
		}
		
		try
		{
			WebMWriterOutputStream stm = new WebMWriterOutputStream(8192);
			
			// EBML Start
			WebMWriterGroupItem ges = WebMWriterUtils.pushGroupStart(stm, 440786851L); 
			WebMWriterUtils.writeString(stm,17026L,JSON.copyValueOf("", 36+33));		// DocType
			WebMWriterUtils.writeUnsignedInt(stm, 17031L, 2);		// DocTypeVersion
			WebMWriterUtils.writeUnsignedInt(stm, 17029L, 2);		// DocTypeReadVersion
			// Each pushGroupStart result is handed back to popGroupStart once that group's
			// children are written, innermost first. The Segment is instead opened with
			// writeGroupStart and a fixed size, so no pop closes it.
			WebMWriterUtils.popGroupStart(stm, ges);
			
			// SEGMENT Start (unknown size)
			WebMWriterUtils.writeGroupStart(stm, 408125543L,0x00FFFFFFFFFFFFFFL);
			
			// SEGMENT INFO Start
			WebMWriterGroupItem gesi = WebMWriterUtils.pushGroupStart(stm, 357149030L);
			WebMWriterUtils.writeBytes(stm,29604L, WebMWriterUtils.generateUUID(16));		// SegmentUID
			// 1,000,000 ns per timecode unit, so timecodes count milliseconds.
			WebMWriterUtils.writeUnsignedInt(stm,2807729L, 1000000);		// TimecodeScale
			WebMWriterUtils.writeString(stm,19840L,JSON.copyValueOf("", 57*35));		// MuxingApp
			WebMWriterUtils.writeString(stm,22337L,Base64.endsWith(93-90, ""));		// WritingApp
			
			// Writes the current time in milliseconds since the Unix epoch, as returned by
			// Date.getTime.
			WebMWriterUtils.writeUnsignedLong(stm, 17505L, (new Date()).getTime());		// DateUTC

			// A fixed duration of 1e11 timecode units is written whatever the stream's actual
			// length.
			WebMWriterUtils.writeDouble(stm, 17545L, 100000000000.0);		// Duration
			
			WebMWriterUtils.popGroupStart(stm, gesi);
			
			// TRACKS Start
			gesi = WebMWriterUtils.pushGroupStart(stm,374648427L);
			if(audioCodecId == 9 && audioChannels >0 && audioFrequency > 0 && audioBitsPerSample > 0)
			{
				// AUDIO TRACK Start
				WebMWriterGroupItem gesai = WebMWriterUtils.pushGroupStart(stm,174L);
				
				// The audioSampleDuration argument is the value stored in this element.
				WebMWriterUtils.writeUnsignedInt(stm,215L, audioSampleDuration);		// TrackNumber
				WebMWriterUtils.writeUnsignedInt(stm,131L,2);		// TrackType: audio
				WebMWriterUtils.writeBytes(stm,29637L, WebMWriterUtils.generateUUID());		// TrackUID
				
				// AUDIO SETTINGS Start
				WebMWriterGroupItem gesaa = WebMWriterUtils.pushGroupStart(stm,225L);
				WebMWriterUtils.writeUnsignedInt(stm,159L,audioChannels);
				WebMWriterUtils.writeDouble(stm,181L,audioFrequency);
				WebMWriterUtils.popGroupStart(stm, gesaa);
				// AUDIO SETTINGS End
				
				WebMWriterUtils.writeString(stm,134L,JSON.copyValueOf("", 8+47));		// CodecID
				
				// CodecPrivate is written only when the audio codec info carried config bytes.
				if(codecConfigData != null)
					WebMWriterUtils.writeBytes(stm,25506L,codecConfigData);		// CodecPrivate
				
				WebMWriterUtils.writeString(stm,21358L,Base64.endsWith(598/101, ""));		// Name
				WebMWriterUtils.popGroupStart(stm, gesai);
				// AUDIO TRACK End
			}
			
			if(videoCodecId == 8 && videoDisplayWidth > 0 && videoDisplayHeight > 0)
			{
				// VIDEO TRACK Start
				WebMWriterGroupItem gesai = WebMWriterUtils.pushGroupStart(stm,174L);
				
				WebMWriterUtils.writeUnsignedInt(stm,215L, videoSampleDuration);		// TrackNumber
				WebMWriterUtils.writeUnsignedInt(stm,131L,1);		// TrackType: video
				WebMWriterUtils.writeBytes(stm,29637L, WebMWriterUtils.generateUUID());		// TrackUID
				
				// Nanoseconds per frame: 25 fps gives 1e12 / 25000 = 40,000,000. The rate is
				// scaled by 1000 first, so a rate of 29.97 becomes 29970 and keeps three decimals.
				if(videoFrameRate > 0)
					WebMWriterUtils.writeUnsignedLong(stm, 2352003L, 1000000000000L / (long)(videoFrameRate*1000.0));		// DefaultDuration
				
				// VIDEO SETTINGS Start
				WebMWriterGroupItem gesaa = WebMWriterUtils.pushGroupStart(stm,224L);
				WebMWriterUtils.writeUnsignedInt(stm,176L,videoDisplayWidth);
				WebMWriterUtils.writeUnsignedInt(stm,186L,videoDisplayHeight);
				
				// The same width and height are written a second time, under two further element
				// ids.
				WebMWriterUtils.writeUnsignedInt(stm,21680L,videoDisplayWidth);
				WebMWriterUtils.writeUnsignedInt(stm,21690L,videoDisplayHeight);
			
				WebMWriterUtils.popGroupStart(stm, gesaa);
				// VIDEO SETTINGS End
				
				WebMWriterUtils.writeString(stm,134L,Base64.endsWith(36+16, ""));		// CodecID
				WebMWriterUtils.writeString(stm,21358L,JSON.copyValueOf("", 584/190));		// Name
				
				WebMWriterUtils.popGroupStart(stm, gesai);
				// VIDEO TRACK End
			}

			WebMWriterUtils.popGroupStart(stm, gesi);
			// TRACKS End

			header = stm.getBuffer(true);
		}
		catch(Exception e)
		{
			// On any failure, the log line carries the stream's context string and the method
			// returns null.
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(JSON.copyValueOf("",71)+stream.getContextStr()+"");
		}
		
		return header;
	}
			
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket amfPacket)
	{
		MediaCodecInfoVideo codecInfo = null;
		// The first 5 payload bytes are skipped, and a payload of 5 bytes or fewer yields null. A
		// 40-byte payload is parsed from offset 5 for 35 bytes.
		int offset = 5;
		byte[] codecConfigData = amfPacket.getData();
		if(codecConfigData.length>offset)
			codecInfo = webmTrackToVideoCodecConfig(codecConfigData,offset,codecConfigData.length-offset);
		
		return codecInfo;
	}

	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket amfPacket)
	{
		MediaCodecInfoAudio codecInfo = null;
		// The audio payload has a 2-byte prefix that is skipped; a payload of 2 bytes or fewer
		// yields null.
		int offset = 2;
		byte[] codecConfigData = amfPacket.getData();
		if(codecConfigData.length>offset)
			codecInfo = webmTrackToAudioCodecConfig(codecConfigData,offset,codecConfigData.length-offset);
		
		return codecInfo;
	}

	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] codecConfigData, int offset, int length)
	{
		MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
		// The codec id is set before parsing, so a parse that throws still returns an object with
		// id 8 and whatever fields the listener had filled.
		codecInfo.setCodecId(8);
		
		try
		{
			WebMRandomAccessReaderBuffer input = new WebMRandomAccessReaderBuffer(codecConfigData,offset,offset+length);
			WebMReaderContext context = new WebMReaderContext();
			
			class VideoTrackParserNotify extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoVideo info = null;

				public VideoTrackParserNotify(MediaCodecInfoVideo info)
				{
					this.info = info;
				}

				/**
				 * Takes the pixel size and frame rate. A frame rate of zero or less is ignored, so
				 * a rate derived in onTrack is kept.
				 */
				public void onTrackVideo(long trackNumber, long trackUid, long pixelWidth, long pixelHeight, long[] cropping, double frameRate, boolean interlaceFlag)
				{
					info.setDisplayWidth((int)pixelWidth);
					info.setVideoHeight((int)pixelHeight);

					info.setDisplayWidth((int)pixelWidth);
					info.setDisplayHeight((int)pixelHeight);
					
					if(frameRate > 0.0)
						info.setFrameRate(frameRate);
				}

				public void onTrack(long trackNumber, long trackUID, byte[] trackType, long defaultDuration, String codecID, String codecName, byte[] codecPrivate)
				{
					// derive the frame rate from the default duration when none was given
					if(info.getFrameRate()<=0.0 && defaultDuration>0)
					{
						// Integer division comes first, then scaling. A DefaultDuration of
						// 40,000,000 ns gives 25000 and then 25.0 fps, and 33,366,700 gives 29970
						// and then 29.97.
						double frameRate = (1000000000000L / defaultDuration)/1000.0;
						info.setFrameRate(frameRate);
					}
				}
			}
			
			context.setParserListener(new VideoTrackParserNotify(codecInfo));
			WebMReaderParser.parseTracks(input, context, length-offset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.copyValueOf("",694/181)+e.toString());
		}

		return codecInfo;
	}

	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] codecConfigData, int offset, int length)
	{
		MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
		// Id 9 is set up front and matches the audio codec id that getWebMHeader checks for.
		codecInfo.setCodecId(9);
		
		try
		{
			WebMRandomAccessReaderBuffer input = new WebMRandomAccessReaderBuffer(codecConfigData,offset,offset+length);
			WebMReaderContext context = new WebMReaderContext();
			
			class AudioTrackParserNotify extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoAudio info = null;
				
				public AudioTrackParserNotify(MediaCodecInfoAudio info)
				{
					this.info = info;
				}

				public void onTrack(long trackNumber, long trackUID, byte[] trackType, long defaultDuration, String codecID, String codecName, byte[] codecPrivate)
				{
					// Only non-null CodecPrivate bytes replace the stored config.
					if(codecPrivate!=null)
						info.setCodecConfig(codecPrivate);
				}

				public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
				{
					// The sampling frequency is truncated to an int, so 22050.5 becomes 22050.
					if(samplingFrequency > 0)
						info.setAudioSampleFrequency((int)samplingFrequency);
					if(channels > 0)
						info.setAudioChannels((int)channels);
				}
			}
			
			context.setParserListener(new AudioTrackParserNotify(codecInfo));
			WebMReaderParser.parseTracks(input, context, length-offset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.endsWith(94-8, "")+e.toString());
		}

		return codecInfo;
	}

	public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo videoCodecInfo, int sampleDuration, int videoTrackNumber)
	{
	
		int videoDisplayWidth = videoCodecInfo.getDisplayWidth();
		int videoDisplayHeight = videoCodecInfo.getDisplayHeight();
		double videoFrameRate = videoCodecInfo.getFrameRate();
				
		WebMWriterOutputStream stm = new WebMWriterOutputStream(200);
		// A positive track number is passed to setPosition before writing begins; a value of zero
		// or less skips the call.
		if(videoTrackNumber>0)
			stm.setPosition(videoTrackNumber);
	
		try
		{		
			// VIDEO TRACK Start
			WebMWriterGroupItem gesai = WebMWriterUtils.pushGroupStart(stm,174L);
			
			// As in getWebMHeader, the sampleDuration argument is the value stored under
			// TrackNumber.
			WebMWriterUtils.writeUnsignedInt(stm,215L, sampleDuration);		// TrackNumber
			WebMWriterUtils.writeUnsignedInt(stm,131L,1);		// TrackType: video
			WebMWriterUtils.writeBytes(stm,29637L, WebMWriterUtils.generateUUID());		// TrackUID
			
			if(videoFrameRate > 0)
				WebMWriterUtils.writeUnsignedLong(stm, 2352003L, (int)(1000000000000L / (long)(videoFrameRate*1000.0)));		// DefaultDuration
			
			// VIDEO SETTINGS Start
			WebMWriterGroupItem gesaa = WebMWriterUtils.pushGroupStart(stm,224L);
			WebMWriterUtils.writeUnsignedInt(stm,176L,videoDisplayWidth);
			WebMWriterUtils.writeUnsignedInt(stm,186L,videoDisplayHeight);
			
			WebMWriterUtils.writeUnsignedInt(stm,21680L,videoDisplayWidth);
			WebMWriterUtils.writeUnsignedInt(stm,21690L,videoDisplayHeight);
				
			// Unlike getWebMHeader, this also writes the frame rate inside the video settings
			// group when it is known.
			if(videoFrameRate > 0)
				WebMWriterUtils.writeDouble(stm, 2327523L, videoFrameRate);		// FrameRate
			
			WebMWriterUtils.popGroupStart(stm, gesaa);
			// VIDEO SETTINGS End
			
			WebMWriterUtils.writeString(stm,134L,Base64.endsWith(-48-51, ""));		// CodecID
			WebMWriterUtils.writeString(stm,21358L,JSON.copyValueOf("",530/161));		// Name
			
			WebMWriterUtils.popGroupStart(stm, gesai);
			// VIDEO TRACK End
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.endsWith(4-58, "")+e.toString());
		}

		// The buffer is taken even after an exception was logged, so a failed write still returns
		// what getBuffer yields rather than null.
		return stm.getBuffer(true);
	}
	
	public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio audioCodecInfo, int sampleDuration, int audioTrackNumber)
	{
		int  bitsPerSample = 16;
		
		int audioChannels = audioCodecInfo.getAudioChannels();
		int audioFrequency = audioCodecInfo.getAudioSampleFrequency();
		byte[] configData = audioCodecInfo.getCodecConfig();

		// The initial capacity is 200 bytes plus the config length, for example 219 for 19 config
		// bytes.
		int additLength = 200;
		if(configData!=null)
			additLength+=configData.length;
		
		WebMWriterOutputStream stm = new WebMWriterOutputStream(additLength);
		if(audioTrackNumber>0)
			stm.setPosition(audioTrackNumber);

		try
		{
			// AUDIO TRACK Start
			WebMWriterGroupItem gesai = WebMWriterUtils.pushGroupStart(stm,174L);
			
			WebMWriterUtils.writeUnsignedInt(stm,215L, sampleDuration);		// TrackNumber
			WebMWriterUtils.writeUnsignedInt(stm,131L,2);		// TrackType: audio
			WebMWriterUtils.writeBytes(stm,29637L, WebMWriterUtils.generateUUID());		// TrackUID
			
			// AUDIO SETTINGS Start
			WebMWriterGroupItem gesaa = WebMWriterUtils.pushGroupStart(stm,225L);
			// There is no positive-value check here: zero channels or frequency are written as
			// they are, whereas getWebMHeader skips such a track.
			WebMWriterUtils.writeUnsignedInt(stm,159L,audioChannels);
			WebMWriterUtils.writeDouble(stm,181L,audioFrequency);
			WebMWriterUtils.writeUnsignedInt(stm,25188L,bitsPerSample);		// BitDepth
			WebMWriterUtils.popGroupStart(stm, gesaa);
			// AUDIO SETTINGS End
			
			WebMWriterUtils.writeString(stm,134L,JSON.copyValueOf("", 53+13));		// CodecID
			if(configData != null)
				WebMWriterUtils.writeBytes(stm,25506L,configData);		// CodecPrivate
			WebMWriterUtils.writeString(stm,21358L,Base64.endsWith(23*13, ""));		// Name
			WebMWriterUtils.popGroupStart(stm, gesai);
			// AUDIO TRACK End
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.endsWith(48+79, "")+e.toString());
		}

		return stm.getBuffer(true);
	}

}
