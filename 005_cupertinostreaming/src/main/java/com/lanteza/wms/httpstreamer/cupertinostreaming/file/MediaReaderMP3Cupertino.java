/*
 * Serves an MP3 file as chunked HTTP (Cupertino) audio by building on an MP3 reader. indexFile
 * sets the index's stream mode, codec details, bitrate and duration, and splits the play range
 * into fixed-length time chunks. It can also copy one embedded picture into the index's ID3
 * header. fillChunk then takes one index item, seeks if the reader sits outside that chunk's start
 * window, and reads MP3 frames into audio packets for a VOD packetizer that is built once. Both
 * methods lock on the inherited lock because they share the reader's bitstream and currentSample.
 * Settings come only from loadSettings, which only indexFile calls, so the packetizer keeps the
 * defaults unless a file was indexed first.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerVOD;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3
    implements IMediaReaderCupertino
{

    /**
     * Defaults stay in force until loadSettings replaces them from the application's properties.
     */
    private int minBufferMs = 500;
    /**
     * Length of each index chunk in milliseconds. Half of it (5000 ms by default) is also the
     * window in which fillChunk keeps reading without a seek.
     */
    private int chunkDurationMs = 10000;
    private int audioGroupCount = 3;
    private CupertinoPacketizerVOD packetizer = null;
    /**
     * Cleared by the first loadSettings call, so later calls return at once and keep the values
     * already loaded.
     */
    private boolean configPending = true;
    /**
     * Cleared by the first frame that fillChunk handles in this reader.
     */
    private boolean firstFrame = true;
    private boolean enableDataEvents = true;
    private boolean onChunkStartResetCounter = true;
    private boolean packetizeAllStreamsAsTS = false;
    private boolean alwaysSendZeroPacketLen = false;
    private boolean addTSOffset = false;
    /**
     * Stream ids handed to the packetizer when it is built, unless the context properties override
     * them.
     */
    private int videoPID = 256;
    private int audioPID = 257;
    private int dataPID = 258;
    private int ecmPID = 512;

    public MediaReaderMP3Cupertino()
    {
    }

    // Reads the streamer settings once, on first use.
    private final void loadSettings(IHTTPStreamerCupertinoIndex iMediaStreamCupertinoIndex)
    {
        if(!configPending)
            return;
        // With no application context, nothing is read and every setting keeps its default.
        IHTTPStreamerApplicationContext iHTTPStreamerApplicationContext = iMediaStreamCupertinoIndex.getApplicationContext();
        if(iHTTPStreamerApplicationContext != null)
        {
            if(iHTTPStreamerApplicationContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
            {
                enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)iHTTPStreamerApplicationContext).isEnableDataEvents();
                onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)iHTTPStreamerApplicationContext).isOnChunkStartResetCounter();
            }
            // Each integer setting is looked up in a chain that alternates context and
            // HTTP-streamer properties. Every lookup uses the previous result as its default, so
            // the last source in the chain that defines the key wins.
            WMSProperties contextProps = iHTTPStreamerApplicationContext.getProperties();
            WMSProperties httpStreamerProps = iHTTPStreamerApplicationContext.getAppInstance().getHTTPStreamerProperties();
            minBufferMs = contextProps.getPropertyInt(JSON.copyValueOf("", 16 - -27), minBufferMs);
            minBufferMs = httpStreamerProps.getPropertyInt(Base64.endsWith(9 * 23, ""), minBufferMs);
            minBufferMs = contextProps.getPropertyInt(Base64.endsWith(5 * 31, ""), minBufferMs);
            minBufferMs = httpStreamerProps.getPropertyInt(JSON.copyValueOf("", 703 / 170), minBufferMs);
            chunkDurationMs = contextProps.getPropertyInt(JSON.copyValueOf("", 37 * 49), chunkDurationMs);
            chunkDurationMs = httpStreamerProps.getPropertyInt(Base64.endsWith(63 * 33, ""), chunkDurationMs);
            chunkDurationMs = contextProps.getPropertyInt(JSON.copyValueOf("", -3 - 14), chunkDurationMs);
            chunkDurationMs = httpStreamerProps.getPropertyInt(JSON.copyValueOf("", 289 / 47), chunkDurationMs);
            audioGroupCount = contextProps.getPropertyInt(Base64.endsWith(-24 - -25, ""), audioGroupCount);
            audioGroupCount = httpStreamerProps.getPropertyInt(Base64.endsWith(-15 - 10, ""), audioGroupCount);
            audioGroupCount = contextProps.getPropertyInt(Base64.endsWith(72 + 16, ""), audioGroupCount);
            audioGroupCount = httpStreamerProps.getPropertyInt(JSON.copyValueOf("", 107 - 42), audioGroupCount);
            // The boolean and stream id settings are read only from the context properties.
            packetizeAllStreamsAsTS = contextProps.getPropertyBoolean(Base64.endsWith(84 + 74, ""), packetizeAllStreamsAsTS);
            alwaysSendZeroPacketLen = contextProps.getPropertyBoolean(Base64.endsWith(5 * 23, ""), alwaysSendZeroPacketLen);
            addTSOffset = contextProps.getPropertyBoolean(Base64.endsWith(150 / 39, ""), addTSOffset);
            videoPID = contextProps.getPropertyInt(Base64.endsWith(11 * 41, ""), videoPID);
            audioPID = contextProps.getPropertyInt(JSON.copyValueOf("", 59 + 32), audioPID);
            dataPID = contextProps.getPropertyInt(JSON.copyValueOf("", 52 - -42), dataPID);
            ecmPID = contextProps.getPropertyInt(Base64.endsWith(1613 / 240, ""), ecmPID);
        }
        // Set even when the context was null, so a missing context is never retried.
        configPending = false;
    }

    @Override
    public void indexFile(IHTTPStreamerCupertinoIndex iMediaStreamCupertinoIndex)
    {
        // Runs outside the lock. Later calls do nothing, so only the first index supplies the
        // settings.
        loadSettings(iMediaStreamCupertinoIndex);

        synchronized(lock)
        {
            try
            {
                // Plain MP3 mode unless every stream must be sent as transport stream.
                int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_MP3;
                if(packetizeAllStreamsAsTS)
                    streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
                iMediaStreamCupertinoIndex.setStreamMode(streamMode);
                iMediaStreamCupertinoIndex.setAudioCodec(IVHost.CODEC_AUDIO_MP3);
                // Picks one picture. A lone picture is used as is. Otherwise the code tries key
                // 16, then key 3, and then takes whatever comes first in the map's iteration.
                if(attachedPictures.size() > 0)
                {
                    ID3V2FrameAttachedPicture attachedPicture = null;
                    if(attachedPictures.size() == 1 && attachedPicture == null)
                    {
                        java.util.Collection pictures = attachedPictures.values();
                        for(Iterator iterator = pictures.iterator(); iterator.hasNext();)
                        {
                            attachedPicture = (ID3V2FrameAttachedPicture)iterator.next();
                            break;
                        }

                    }
                    if(attachedPicture == null)
                        attachedPicture = attachedPictures.get(Integer.valueOf(16));
                    if(attachedPicture == null)
                        attachedPicture = attachedPictures.get(Integer.valueOf(3));
                    if(attachedPicture == null)
                    {
                        java.util.Collection pictures = attachedPictures.values();
                        for(java.util.Iterator iterator = pictures.iterator(); iterator.hasNext();)
                        {
                            attachedPicture = (ID3V2FrameAttachedPicture)iterator.next();
                            break;
                        }

                    }
                    if(attachedPicture != null)
                    {
                        ID3Frames id3FramesHeader = iMediaStreamCupertinoIndex.getID3FramesHeader();
                        if(id3FramesHeader != null)
                        {
                            // Pictures of 0x40000 bytes (262144) or more are not added to the
                            // header; only their size is logged as a warning.
                            int pictureSize = attachedPicture.getSize();
                            if(pictureSize < 0x40000)
                                id3FramesHeader.putFrame(attachedPicture);
                            else
                                WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.copyValueOf("", 688 / 111) + stream.getContextStr() + JSON.copyValueOf("", 253 / 37) + pictureSize);
                        }
                    }
                }
                // The bitrate is bytes times eight over seconds. For example, 4,000,000 bytes over
                // 240,000 ms gives 32,000,000 / 240 = 133,333 bit/s. It is skipped when the
                // duration or size is zero, which avoids dividing by zero.
                double durationSec = (double)duration / 1000D;
                if(durationSec > 0.0D && streamSize > 0L)
                    iMediaStreamCupertinoIndex.setAudioBitrate((int)Math.round((double)(streamSize * 8L) / durationSec));
                iMediaStreamCupertinoIndex.setDuration(durationSec);
                MediaCodecInfoAudio codecInfoAudio = iMediaStreamCupertinoIndex.getCodecInfoAudio();
                codecInfoAudio.setAudioChannels(channels);
                codecInfoAudio.setAudioSampleFrequency(frequency);
                codecInfoAudio.setAudioSamplesPerFrame(samplesPerFrame);
                codecInfoAudio.setCodecId(IVHost.CODEC_AUDIO_MP3);
                codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(layers));
                // The codec string is built either way. A warning is logged when the object type
                // is not MPEG-1 Layer 3, and an info line otherwise.
                String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
                if(codecInfoAudio.getAudioObjectType() != MP3Utils.OBJECTTYPE_MPEG1_LAYER3)
                    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.copyValueOf("", 306 / 81) + stream.getContextStr() + Base64.endsWith(27 + 10, "") + codecsStr + Base64.endsWith(51 - -20, "") + codecInfoAudio.toString());
                else
                    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 80 + 38) + stream.getContextStr() + JSON.copyValueOf("", 63 * 51) + codecsStr + Base64.endsWith(7 - 2, "") + codecInfoAudio.toString());
                // The chunked range starts at playStart if positive, else 0. It ends at the file
                // duration, or at min(duration, playStart + playDuration) when a play duration is
                // given. With playStart 0 and playDuration 30000 on a 25000 ms file, the range is
                // [0, 25000).
                long playStart = iMediaStreamCupertinoIndex.getPlayStart();
                long playDuration = iMediaStreamCupertinoIndex.getPlayDuration();
                iMediaStreamCupertinoIndex.getPlaySeek();
                long startTC = 0L;
                if(playStart > 0L)
                    startTC = playStart;
                long endTC = duration;
                if(playDuration > 0L)
                    endTC = Math.min(duration, playStart + playDuration);
                long chunkStartTC = startTC;
                // Split the play range into chunks of chunkDurationMs each
                for(int j = 0; ; j++)
                {
                    // With the 10000 ms default and a range of [0, 25000), the items are 0 [0,
                    // 10000], 1 [10000, 20000] and 2 [20000, 25000]. An empty or inverted range
                    // adds no items.
                    long chunkDuration = chunkDurationMs;
                    if(chunkStartTC + chunkDuration > endTC)
                        chunkDuration = endTC - chunkStartTC;
                    if(chunkDuration <= 0L)
                        break;
                    HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
                    indexItem.setIndex(j);
                    indexItem.setStartTimecode(chunkStartTC);
                    indexItem.setStopTimecode(chunkStartTC + chunkDuration);
                    // Video sample bounds of -1 mark an item with no video samples, since this
                    // reader only makes audio.
                    indexItem.setStartVideoSample(-1L);
                    indexItem.setLastVideoSample(-1L);
                    iMediaStreamCupertinoIndex.addIndexItem(indexItem);
                    chunkStartTC += chunkDuration;
                    if(chunkStartTC >= endTC)
                        break;
                }

                // The file's length and duration in seconds are recorded in the session under the
                // stream name, but only when a session exists.
                IHTTPStreamerSession httpSession = iMediaStreamCupertinoIndex.getHttpStreamerSession();
                if(httpSession != null)
                {
                    HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(iMediaStreamCupertinoIndex.getStreamName(), length, (double)duration / 1000D);
                    httpSession.putFileInfo(iMediaStreamCupertinoIndex.getStreamName(), fileInfo);
                }
            }
            catch(Exception exception)
            {
                // Errors are only logged, so the index may be left partly filled without the
                // caller being told.
                WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(JSON.copyValueOf("", 29 * 15), exception);
            }
        }
    }

    /**
     * Created on first use from the current field values, with init called after every setter.
     * Settings changed later do not reach an existing packetizer.
     */
    private final CupertinoPacketizerVOD getPacketizer()
    {
        if(packetizer == null)
        {
            packetizer = new CupertinoPacketizerVOD();
            packetizer.setAudioGroupCount(audioGroupCount);
            packetizer.setEnableDataEvents(enableDataEvents);
            packetizer.setOnChunkStartResetCounter(onChunkStartResetCounter);
            packetizer.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
            packetizer.setAddTSOffset(addTSOffset);
            packetizer.setVideoPID(videoPID);
            packetizer.setAudioPID(audioPID);
            packetizer.setDataPID(dataPID);
            packetizer.setECMPID(ecmPID);
            packetizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
            packetizer.init();
        }
        return packetizer;
    }

    @Override
    public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamerCtx, IHTTPStreamerCupertinoIndex iMediaStreamCupertinoIndex, IHTTPStreamerCupertinoIndexItem iMediaStreamCupertinoIndexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long calcBitRate, ID3Frames id3Frames, ID3Frames id3FramesUser, ICupertinoEncryptor encryptor, boolean isFirstChunkInFile)
    {
        synchronized(lock)
        {
            try
            {
                CupertinoPacketizerVOD vodPacketizer = getPacketizer();
                long startTC = iMediaStreamCupertinoIndexItem.getStartTimecode();
                // The chunk's start and duration come straight from the index item, not from the
                // frames actually read.
                long stopTC = iMediaStreamCupertinoIndexItem.getStopTimecode();
                chunk.setStartTimecode(startTC);
                chunk.setDuration(stopTC - startTC);
                int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_MP3;
                if(packetizeAllStreamsAsTS)
                    streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
                chunk.setStreamMode(streamMode);
                // The reader's position as a millisecond timecode and as the value from sample290.
                // Both are recomputed after any seek and after every frame.
                long timecode = sample2TC(currentSample);
                long timecode90 = sample290(currentSample);
                // Seek when the current position is outside the chunk start window
                if(timecode < startTC || timecode >= startTC + (long) (chunkDurationMs / 2))
                {
                    PlaylistSeekResult seekResult = seek(startTC, 3);
                    if(seekResult != null)
                    {
                        setStreamPosition(seekResult.getStreamPos());
                        timecode = sample2TC(currentSample);
                        timecode90 = sample290(currentSample);
                    }
                }
                ArrayList packets = new ArrayList();
                // Frames are read until stopTC is reached, the stream ends, or a frame has no
                // usable size.
                while((h = bitstream.readFrame()) != null) 
                {
                    // A frame size of zero or less ends this chunk. The error is logged once per
                    // reader because bitrateErrorSent stays set.
                    if(bitstream.framesize <= 0)
                    {
                        if(!bitrateErrorSent)
                        {
                            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(-55 - 28, "") + bitstream.framesize + JSON.copyValueOf("", -34 - 42));
                            bitrateErrorSent = true;
                        }
                        break;
                    }
                    // Each packet holds the first byte of packetHeader, then the frame's sync
                    // header, then the frame bytes, with five bytes reserved beyond the frame
                    // size.
                    int packetSize = bitstream.framesize + 5;
                    if(packetSize > 0)
                    {
                        if(firstFrame)
                        {
                            int objectType = MP3Utils.layerToObjectType(h.layer());
                            String s = Base64.endsWith(25 * 35, "") + objectType;
                            firstFrame = false;
                        }
                        AMFPacket packet = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 0, packetSize);
                        // The packet takes the timecode of the frame's start, read before
                        // currentSample advances.
                        packet.setAbsTimecode(timecode);
                        packets.add(new CupertinoPacketHolder(packet, timecode90));
                        byte data[] = packet.getData();
                        h.getSyncHeader(syncHeader);
                        int pos = 0;
                        data[pos] = packetHeader[0];
                        pos++;
                        System.arraycopy(syncHeader, 0, data, pos, syncHeader.length);
                        pos += syncHeader.length;
                        System.arraycopy(bitstream.frame_bytes, 0, data, pos, bitstream.framesize);
                        pos += bitstream.framesize;
                    }
                    // After each frame the position moves by samplesPerFrame. The frame whose
                    // start lies before stopTC is kept, and the loop stops once the next start
                    // reaches stopTC. This leaves the reader at the next chunk's start, so a
                    // sequential request usually needs no seek.
                    bitstream.closeFrame();
                    currentSample += samplesPerFrame;
                    timecode = sample2TC(currentSample);
                    timecode90 = sample290(currentSample);
                    if(timecode >= stopTC)
                        break;
                }
                // Hands over the packets, which may be none, together with the MP3 codec id and -1
                // for the second argument after the packet list.
                vodPacketizer.fillChunk(httpStreamerCtx, iMediaStreamCupertinoIndex, iMediaStreamCupertinoIndexItem, rendition, chunk, packets, -1, IVHost.CODEC_AUDIO_MP3, id3Frames, id3FramesUser, encryptor, isFirstChunkInFile);
            }
            catch(Exception exception)
            {
                WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.endsWith(-13 - -57, ""), exception);
            }
        }
    }

    /**
     * Starts from the context's value once loadSettings has run.
     */
    public boolean isOnChunkStartResetCounter()
    {
        return onChunkStartResetCounter;
    }

    /**
     * The change reaches the packetizer only if it is made before the first fillChunk builds it. A
     * loadSettings run that has not happened yet can also overwrite it from the context.
     */
    public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
    {
        this.onChunkStartResetCounter = onChunkStartResetCounter;
    }
}
