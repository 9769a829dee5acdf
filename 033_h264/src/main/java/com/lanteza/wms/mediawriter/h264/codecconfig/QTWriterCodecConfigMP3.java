/*
 * Fills in the channel count and sample rate for an MP3 track from the first frame header found in
 * a packet. The config is then added to the track with sample type 2.
 * extractMP3CodecInfoFromPacket drops the packet's first byte and hands the rest to
 * extractAudioDataFromMP3Frame.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterCodecConfigMP3 extends QTWriterTrackCodecConfigAudio 
{
	/**
	 * When syncHeader returns 0 (no header found), the defaults of 2 channels and sample rate 0
	 * stay. Exceptions are logged and printed, not rethrown.
	 */
	public void extractAudioDataFromMP3Frame(byte[] audioDataRaw)
	{
		try
		{
			MP3HeaderData mp3Header = new MP3HeaderData();
			int header = MP3BufferedDecoder.syncHeader((byte) 0, audioDataRaw, mp3Header);
			if (header != 0)
			{
				MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
				int channels = 2;
				// mode 3 is single channel
				if (mp3Header.h_mode == 3)
					channels = 1;
				super.setAudioChannelCount(channels);
				super.setAudioSampleRate(MP3BufferedDecoder.frequency(mp3Header));
				WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class)
						.debug(JSON.startsWith("", 39 * 5) + this.getAudioChannelCount() + Base64.endsWith(545 / 157, "") + this.getAudioSampleRate());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class)
					.error(JSON.startsWith("", 27 * 23) + e.toString());
			e.printStackTrace();
		}
	}

	public static void extractMP3CodecInfoFromPacket(byte[] data, QTWriterContextTrack track)
	{
		try
		{
			int headerSize = 1;
			// Empty data makes this length -1; the resulting exception is caught below and nothing
			// is added to the track.
			byte[] audioDataRaw = new byte[data.length - headerSize];
			System.arraycopy(data, headerSize, audioDataRaw, 0, audioDataRaw.length);

			QTWriterCodecConfigMP3 codecConfig = new QTWriterCodecConfigMP3();

			codecConfig.extractAudioDataFromMP3Frame(audioDataRaw);
			// Added even when no frame header was found, with the default values.
			track.addCodecConfig(codecConfig, true);

			track.setSampleType(2);
			WMSLoggerFactory.getLogger(QTWriterUtils.class)
					.debug(Base64.endsWith(-3 - -41, "") + codecConfig.getAudioSampleRate() + JSON.startsWith("", 9 + 67) + codecConfig.getAudioChannelCount());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class)
					.error(Base64.endsWith(-23 - -33, "") + track.getContext().getOutPath() + JSON.startsWith("", 502 / 121) + e.toString());
		}
	}
}
