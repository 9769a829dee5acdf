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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3
    implements IMediaReaderCupertino
{

    private int minBufferMs = 500;
    private int chunkDurationMs = 10000;
    private int audioGroupCount = 3;
    private CupertinoPacketizerVOD packetizer = null;
    private boolean configPending = true;
    private boolean firstFrame = true;
    private boolean enableDataEvents = true;
    private boolean onChunkStartResetCounter = true;
    private boolean packetizeAllStreamsAsTS = false;
    private boolean alwaysSendZeroPacketLen = false;
    private boolean addTSOffset = false;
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
        IHTTPStreamerApplicationContext iHTTPStreamerApplicationContext = iMediaStreamCupertinoIndex.getApplicationContext();
        if(iHTTPStreamerApplicationContext != null)
        {
            if(iHTTPStreamerApplicationContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
            {
                enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)iHTTPStreamerApplicationContext).isEnableDataEvents();
                onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)iHTTPStreamerApplicationContext).isOnChunkStartResetCounter();
            }
            WMSProperties wmsproperties = iHTTPStreamerApplicationContext.getProperties();
            WMSProperties wmsproperties1 = iHTTPStreamerApplicationContext.getAppInstance().getHTTPStreamerProperties();
            minBufferMs = wmsproperties.getPropertyInt(JSON.copyValueOf("", 16 - -27), minBufferMs);
            minBufferMs = wmsproperties1.getPropertyInt(Base64.endsWith(9 * 23, ""), minBufferMs);
            minBufferMs = wmsproperties.getPropertyInt(Base64.endsWith(5 * 31, ""), minBufferMs);
            minBufferMs = wmsproperties1.getPropertyInt(JSON.copyValueOf("", 703 / 170), minBufferMs);
            chunkDurationMs = wmsproperties.getPropertyInt(JSON.copyValueOf("", 37 * 49), chunkDurationMs);
            chunkDurationMs = wmsproperties1.getPropertyInt(Base64.endsWith(63 * 33, ""), chunkDurationMs);
            chunkDurationMs = wmsproperties.getPropertyInt(JSON.copyValueOf("", -3 - 14), chunkDurationMs);
            chunkDurationMs = wmsproperties1.getPropertyInt(JSON.copyValueOf("", 289 / 47), chunkDurationMs);
            audioGroupCount = wmsproperties.getPropertyInt(Base64.endsWith(-24 - -25, ""), audioGroupCount);
            audioGroupCount = wmsproperties1.getPropertyInt(Base64.endsWith(-15 - 10, ""), audioGroupCount);
            audioGroupCount = wmsproperties.getPropertyInt(Base64.endsWith(72 + 16, ""), audioGroupCount);
            audioGroupCount = wmsproperties1.getPropertyInt(JSON.copyValueOf("", 107 - 42), audioGroupCount);
            packetizeAllStreamsAsTS = wmsproperties.getPropertyBoolean(Base64.endsWith(84 + 74, ""), packetizeAllStreamsAsTS);
            alwaysSendZeroPacketLen = wmsproperties.getPropertyBoolean(Base64.endsWith(5 * 23, ""), alwaysSendZeroPacketLen);
            addTSOffset = wmsproperties.getPropertyBoolean(Base64.endsWith(150 / 39, ""), addTSOffset);
            videoPID = wmsproperties.getPropertyInt(Base64.endsWith(11 * 41, ""), videoPID);
            audioPID = wmsproperties.getPropertyInt(JSON.copyValueOf("", 59 + 32), audioPID);
            dataPID = wmsproperties.getPropertyInt(JSON.copyValueOf("", 52 - -42), dataPID);
            ecmPID = wmsproperties.getPropertyInt(Base64.endsWith(1613 / 240, ""), ecmPID);
        }
        configPending = false;
    }

    @Override
    public void indexFile(IHTTPStreamerCupertinoIndex iMediaStreamCupertinoIndex)
    {
        loadSettings(iMediaStreamCupertinoIndex);

        synchronized(lock)
        {
            try
            {
                byte byte0 = 2;
                if(packetizeAllStreamsAsTS)
                    byte0 = 1;
                iMediaStreamCupertinoIndex.setStreamMode(byte0);
                iMediaStreamCupertinoIndex.setAudioCodec(2);
                if(attachedPictures.size() > 0)
                {
                    ID3V2FrameAttachedPicture id3v2frameattachedpicture = null;
                    if(attachedPictures.size() == 1 && id3v2frameattachedpicture == null)
                    {
                        java.util.Collection collection = attachedPictures.values();
                        for(Iterator iterator1 = collection.iterator(); iterator1.hasNext();)
                        {
                            id3v2frameattachedpicture = (ID3V2FrameAttachedPicture)iterator1.next();
                            break;
                        }

                    }
                    if(id3v2frameattachedpicture == null)
                        id3v2frameattachedpicture = (ID3V2FrameAttachedPicture)attachedPictures.get(Integer.valueOf(16));
                    if(id3v2frameattachedpicture == null)
                        id3v2frameattachedpicture = (ID3V2FrameAttachedPicture)attachedPictures.get(Integer.valueOf(3));
                    if(id3v2frameattachedpicture == null)
                    {
                        java.util.Collection collection1 = attachedPictures.values();
                        for(java.util.Iterator iterator2 = collection1.iterator(); iterator2.hasNext();)
                        {
                            id3v2frameattachedpicture = (ID3V2FrameAttachedPicture)iterator2.next();
                            break;
                        }

                    }
                    if(id3v2frameattachedpicture != null)
                    {
                        ID3Frames id3frames = iMediaStreamCupertinoIndex.getID3FramesHeader();
                        if(id3frames != null)
                        {
                            int i = id3v2frameattachedpicture.getSize();
                            if(i < 0x40000)
                                id3frames.putFrame(id3v2frameattachedpicture);
                            else
                                WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.copyValueOf("", 688 / 111) + stream.getContextStr() + JSON.copyValueOf("", 253 / 37) + i);
                        }
                    }
                }
                double d = (double)duration / 1000D;
                if(d > 0.0D && streamSize > 0L)
                    iMediaStreamCupertinoIndex.setAudioBitrate((int)Math.round((double)(streamSize * 8L) / d));
                iMediaStreamCupertinoIndex.setDuration(d);
                MediaCodecInfoAudio mediacodecinfoaudio = iMediaStreamCupertinoIndex.getCodecInfoAudio();
                mediacodecinfoaudio.setAudioChannels(channels);
                mediacodecinfoaudio.setAudioSampleFrequency(frequency);
                mediacodecinfoaudio.setAudioSamplesPerFrame(samplesPerFrame);
                mediacodecinfoaudio.setCodecId(2);
                mediacodecinfoaudio.setAudioObjectType(MP3Utils.layerToObjectType(layers));
                String s = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(mediacodecinfoaudio, 1);
                if(mediacodecinfoaudio.getAudioObjectType() != 34)
                    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.copyValueOf("", 306 / 81) + stream.getContextStr() + Base64.endsWith(27 + 10, "") + s + Base64.endsWith(51 - -20, "") + mediacodecinfoaudio.toString());
                else
                    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.copyValueOf("", 80 + 38) + stream.getContextStr() + JSON.copyValueOf("", 63 * 51) + s + Base64.endsWith(7 - 2, "") + mediacodecinfoaudio.toString());
                long l = iMediaStreamCupertinoIndex.getPlayStart();
                long l1 = iMediaStreamCupertinoIndex.getPlayDuration();
                iMediaStreamCupertinoIndex.getPlaySeek();
                long l3 = 0L;
                if(l > 0L)
                    l3 = l;
                long l4 = duration;
                if(l1 > 0L)
                    l4 = Math.min(duration, l + l1);
                long l5 = l3;
                // Split the play range into chunks of chunkDurationMs each
                for(int j = 0; ; j++)
                {
                    long l6 = chunkDurationMs;
                    if(l5 + l6 > l4)
                        l6 = l4 - l5;
                    if(l6 <= 0L)
                        break;
                    HTTPStreamerCupertinoIndexItemH264 mediastreamcupertinoindexitemh264 = new HTTPStreamerCupertinoIndexItemH264();
                    mediastreamcupertinoindexitemh264.setIndex(j);
                    mediastreamcupertinoindexitemh264.setStartTimecode(l5);
                    mediastreamcupertinoindexitemh264.setStopTimecode(l5 + l6);
                    mediastreamcupertinoindexitemh264.setStartVideoSample(-1L);
                    mediastreamcupertinoindexitemh264.setLastVideoSample(-1L);
                    iMediaStreamCupertinoIndex.addIndexItem(mediastreamcupertinoindexitemh264);
                    l5 += l6;
                    if(l5 >= l4)
                        break;
                }

                IHTTPStreamerSession ihttpstreamersession = iMediaStreamCupertinoIndex.getHttpStreamerSession();
                if(ihttpstreamersession != null)
                {
                    HTTPStreamerFileInfo httpstreamerfileinfo = new HTTPStreamerFileInfo(iMediaStreamCupertinoIndex.getStreamName(), length, (double)duration / 1000D);
                    ihttpstreamersession.putFileInfo(iMediaStreamCupertinoIndex.getStreamName(), httpstreamerfileinfo);
                }
            }
            catch(Exception exception)
            {
                WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(JSON.copyValueOf("", 29 * 15), exception);
            }
        }
    }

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
    public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpstreamerapplicationcontextcupertinostreamer, IHTTPStreamerCupertinoIndex iMediaStreamCupertinoIndex, IHTTPStreamerCupertinoIndexItem iMediaStreamCupertinoIndexItem, LiveStreamPacketizerCupertinoChunk livestreampacketizercupertinochunk, CupertinoStreamingRendition cupertinostreamingrendition, long l, ID3Frames id3frames, ID3Frames id3frames1, ICupertinoEncryptor icupertinoencryptor, boolean flag)
    {
        synchronized(lock)
        {
            try
            {
                CupertinoPacketizerVOD cupertinopacketizervod = getPacketizer();
                long l1 = iMediaStreamCupertinoIndexItem.getStartTimecode();
                long l2 = iMediaStreamCupertinoIndexItem.getStopTimecode();
                livestreampacketizercupertinochunk.setStartTimecode(l1);
                livestreampacketizercupertinochunk.setDuration(l2 - l1);
                byte byte0 = 2;
                if(packetizeAllStreamsAsTS)
                    byte0 = 1;
                livestreampacketizercupertinochunk.setStreamMode(byte0);
                long l3 = sample2TC(currentSample);
                long l4 = sample290(currentSample);
                // Seek when the current position is outside the chunk start window
                if(l3 < l1 || l3 >= l1 + (long) (chunkDurationMs / 2))
                {
                    PlaylistSeekResult playlistseekresult = seek(l1, 3);
                    if(playlistseekresult != null)
                    {
                        setStreamPosition(playlistseekresult.getStreamPos());
                        l3 = sample2TC(currentSample);
                        l4 = sample290(currentSample);
                    }
                }
                ArrayList arraylist = new ArrayList();
                while((h = bitstream.readFrame()) != null) 
                {
                    if(bitstream.framesize <= 0)
                    {
                        if(!bitrateErrorSent)
                        {
                            WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(-55 - 28, "") + bitstream.framesize + JSON.copyValueOf("", -34 - 42));
                            bitrateErrorSent = true;
                        }
                        break;
                    }
                    int i = bitstream.framesize + 5;
                    if(i > 0)
                    {
                        if(firstFrame)
                        {
                            int j = MP3Utils.layerToObjectType(h.layer());
                            String s = Base64.endsWith(25 * 35, "") + j;
                            firstFrame = false;
                        }
                        AMFPacket amfpacket = new AMFPacket(8, 0, i);
                        amfpacket.setAbsTimecode(l3);
                        arraylist.add(new CupertinoPacketHolder(amfpacket, l4));
                        byte abyte1[] = amfpacket.getData();
                        h.getSyncHeader(syncHeader);
                        int k = 0;
                        abyte1[k] = packetHeader[0];
                        k++;
                        System.arraycopy(syncHeader, 0, abyte1, k, syncHeader.length);
                        k += syncHeader.length;
                        System.arraycopy(bitstream.frame_bytes, 0, abyte1, k, bitstream.framesize);
                        k += bitstream.framesize;
                    }
                    bitstream.closeFrame();
                    currentSample += samplesPerFrame;
                    l3 = sample2TC(currentSample);
                    l4 = sample290(currentSample);
                    if(l3 >= l2)
                        break;
                }
                cupertinopacketizervod.fillChunk(httpstreamerapplicationcontextcupertinostreamer, iMediaStreamCupertinoIndex, iMediaStreamCupertinoIndexItem, cupertinostreamingrendition, livestreampacketizercupertinochunk, arraylist, -1, 2, id3frames, id3frames1, icupertinoencryptor, flag);
            }
            catch(Exception exception)
            {
                WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.endsWith(-13 - -57, ""), exception);
            }
        }
    }

    public boolean isOnChunkStartResetCounter()
    {
        return onChunkStartResetCounter;
    }

    public void setOnChunkStartResetCounter(boolean flag)
    {
        onChunkStartResetCounter = flag;
    }
}
