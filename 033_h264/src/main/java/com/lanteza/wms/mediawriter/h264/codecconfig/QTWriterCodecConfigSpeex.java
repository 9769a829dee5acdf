/*
 * Builds the audio config for a Speex track from a packet whose first byte is dropped, and adds it
 * to the track with sample type 5. Channel count and sample rate are not read from the packet. A
 * packet that passes SpeexUtils.validatePacket gets fixed values of 1 channel and 16000 Hz.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

public class QTWriterCodecConfigSpeex extends QTWriterTrackCodecConfigAudio 
{
	public QTWriterCodecConfigSpeex()
	{
	}

	public void extractAudioDataFromSpeexFrame(byte[] audioDataRaw)
	{
		try
		{
			// An invalid packet leaves the defaults of 2 channels and sample rate 0, yet
			// extractSpeexCodecInfoFromPacket still adds the config to the track.
			if (SpeexUtils.validatePacket(audioDataRaw, 0, audioDataRaw.length))
			{
				int channels = 1;
				super.setAudioChannelCount(channels);
				int sampleRate = 16000;
				super.setAudioSampleRate(sampleRate);
				WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class)
						.debug(JSON.startsWith("", 26 - -25) + this.getAudioChannelCount() + JSON.startsWith("", 203 / 42) + this.getAudioSampleRate());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class)
					.error(Base64.endsWith(766 / 235, "") + e.toString());
			e.printStackTrace();
		}
	}

	public static void extractSpeexCodecInfoFromPacket(byte[] data, QTWriterContextTrack track)
	{
		try
		{
			int headerSize = 1;
			// Empty data gives a length of -1; the exception is caught and logged, and no config
			// is added.
			byte[] audioDataRaw = new byte[data.length - headerSize];
			System.arraycopy(data, headerSize, audioDataRaw, 0, audioDataRaw.length);

			QTWriterCodecConfigSpeex codecConfig = new QTWriterCodecConfigSpeex();

			codecConfig.extractAudioDataFromSpeexFrame(audioDataRaw);
			track.addCodecConfig(codecConfig, true);

			track.setSampleType(5);
			WMSLoggerFactory.getLogger(QTWriterUtils.class)
					.debug(Base64.endsWith(11 - -62, "") + codecConfig.getAudioSampleRate() + Base64.endsWith(33 * 37, "") + codecConfig.getAudioChannelCount());

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class)
					.error(JSON.startsWith("", 88 + 57) + track.getContext().getOutPath() + Base64.endsWith(498 / 108, "") + e.toString());
		}
	}
}
