/*
 * Assembles the audio, video and data chunks of one published live stream into whole AMF packets.
 * It stamps each packet with offset timecodes and a shared sequence number, then batches the
 * packets into a play list that readers fetch through getPlayPackets. Each add*Data call appends
 * bytes to a packet of its type; once the packet is complete it is checked for codec configs,
 * which are cached by timecode in sorted maps. The packet may then be rewritten, and is queued in
 * pendingPackets or the sorter, passed to the packetizer, transcoder and DVR runners through
 * newPacket, and published when flushIfDue decides a flush is due. A flush copies the current
 * list, adds the new packets, trims by latency and count, and swaps the new list in, so a
 * published list is never changed afterwards by this class. Runners are started lazily on the
 * first event once the stream has a name; until then, events are queued and later replayed in
 * order.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreams;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
    /**
     * Buffer size handed to the packet sorter on every flush when sorting is enabled; init can
     * override it from the stream properties.
     */
    public static final int DEFAULT_SORTBUFFERSIZE = 250;
    public static final boolean DEFAULT_SORTPACKETS = false;

    /**
     * Contains a collection of variables for debugging packet timecode information
     */
    private class PacketTimecodeDebug
    {
        /**
         * Per packet type, the wall-clock time and stream timecode of the reference sample; the
         * first 30 packets of a type each overwrite these, so the 30th becomes the reference for
         * the lag values logged afterwards.
         */
        long videoWallTime = -1L;
        long videoTimecode = -1L;
        int videoCount = 0;
        long audioWallTime = -1L;
        long audioTimecode = -1L;
        int audioCount = 0;
        long dataWallTime = -1L;
        long dataTimecode = -1L;
        int dataCount = 0;
        /**
         * Wall-clock time of the previous timecode-debug flush log, used to print the interval
         * between flushes; -1 until the first one.
         */
        long lastFlushNow = -1L;
    }

    /**
     * One runner event raised while the receiver is still delaying, kept so flushDelayed can
     * replay it in arrival order once the runners exist; timecode and flag are only filled for
     * metadata events.
     */
    private class PacketizerDelayHolder
    {
        private int action = -1;		// 1=metadata, 2=packet, 3=reset timecodes, 4=close, 5=shutdown
        private AMFPacket packet = null;
        private long timecode = -1;
        private boolean flag = false;

        private PacketizerDelayHolder(int action)
        {
            this.action = action;
        }

        private PacketizerDelayHolder(int action, AMFPacket packet)
        {
            this.action = action;
            this.packet = packet;
        }

        private PacketizerDelayHolder(int action, AMFPacket packet, long timecode, boolean flag)
        {
            this.action = action;
            this.packet = packet;
            this.timecode = timecode;
            this.flag = flag;
        }
    }

    /**
     * Set by init; every other method dereferences it, so init must run before any data is added.
     */
    private IMediaStream mediaStream = null;
    /**
     * Completed packets waiting for the next flush when sorting is off; flushPackets moves them
     * all into the published list and clears this list.
     */
    private List pendingPackets = new ArrayList();
    /**
     * Newest key frame added since the last unsorted flush; flushPackets publishes it to
     * lastKeyFrame and clears it, so readers only see key frames that are already in the play
     * list.
     */
    private AMFPacket pendingKeyFrame = null;
    /**
     * Packet currently being filled by addVideoData; null between packets, and reset to null after
     * each completed packet whether or not processing succeeded.
     */
    private AMFPacket videoPacket = null;
    private AMFPacket audioPacket = null;
    private AMFPacket dataPacket = null;
    /**
     * Shared counter for audio, video and data, incremented once per accepted packet, so the
     * sequence numbers order packets across types; resetTimecodes keeps it and close sets it back
     * to 0.
     */
    private long packetSeq = 0L;
    /**
     * Separate counter used only when sorting: each sorted packet is renumbered with it in output
     * order, replacing any earlier sequence number.
     */
    private long sortedSeq = 0L;
    /**
     * Window in milliseconds kept by trim; with 8000 and a newest packet at timecode 20000,
     * packets before 12000 are dropped from the head of the list.
     */
    private int maxLiveLatency = 8000;
    /**
     * Caps the list at maxPacketsPerSecond * maxLiveLatency / 1000 packets during the periodic
     * trim pass; with the defaults that is 200 * 8000 / 1000 = 1600. Zero or less disables the
     * cap.
     */
    private int maxPacketsPerSecond = 200;
    /**
     * Passed as the source value of every AMFPacket this receiver creates.
     */
    private int src = 0;
    /**
     * Milliseconds added to every incoming audio timecode before it is stored or compared; video
     * has its own offset, and data timecodes are used unshifted.
     */
    private int audioOffset = 0;
    private int videoOffset = 0;
    /**
     * Last accepted timecode per type (after offset), -1 until the first packet; used to compute
     * per-packet deltas and copied into the lastFlush values at each flush.
     */
    private long lastReceivedAudioTC = -1L;
    private long lastReceivedVideoTC = -1L;
    private long lastReceivedDataTC = -1L;
    /**
     * Copies of the lastFlush values, taken each time getPlayPackets hands out the list.
     */
    private long lastSentAudioTC = -1L;
    private long lastSentVideoTC = -1L;
    private long lastSentDataTC = -1L;
    /**
     * Values of the lastReceived timecodes at the most recent flush, i.e. the newest timecodes
     * that a reader of the current list can see.
     */
    private long lastFlushAudioTC = -1L;
    private long lastFlushVideoTC = -1L;
    private long lastFlushDataTC = -1L;

    /**
     * Thread pool that runs the notifier; taken from the virtual host in init.
     */
    private ThreadPool threadPool = null;
    /**
     * When true, every flush queues an idle pass over this stream's players through triggerNotify.
     */
    private boolean threadedNotify = false;
    private boolean sortPackets = DEFAULT_SORTPACKETS;
    private int sortBufferSize = DEFAULT_SORTBUFFERSIZE;
    private LiveReceiverPacketSorter packetSorter = null;
    /**
     * Minimum advance, in milliseconds of stream time or of wall time, between two unforced
     * flushes.
     */
    private int flushInterval = 50;			// Flushed every 50 ms
    /**
     * Highest timecode seen by unforced flushIfDue calls; forced calls with timecode 0 leave it
     * alone.
     */
    private long maxFlushTimecode = -1L;
    /**
     * Stream timecode at the last flush, and the base for the next stream-time flush check.
     */
    private long flushTimecode = -1L;
    /**
     * Wall-clock time of the most recent unforced flushIfDue call.
     */
    private long flushTime = -1L;
    /**
     * Wall-clock time of the last flush, the base for the next wall-time flush check.
     */
    private long flushRTTimecode = -1L;
    private boolean debugEnabled = false;
    /**
     * Stream timecode and wall time captured at the first flush after a reset; later flushes
     * measure drift against this pair.
     */
    private long baseMaxFlushTimecode = -1L;
    private long baseFlushTimecode = -1L;
    private long lastFlushTime = -1L;
    /**
     * Wall time of the last debug log written by triggerNotify, used to print the gap between
     * notifications.
     */
    private long lastDebugTime = -1L;

    private boolean timecodeDebugEnabled = false;
    /**
     * Drift computed at each flush: wall time elapsed since the first flush minus stream time
     * elapsed; exposed by getTimecodeOffset.
     */
    private long timecodeOffset = 0L;

    /**
     * Number of consecutive trim passes in which the head trim removed nothing; at 3, the deeper
     * trim and the packet cap run and the counter resets.
     */
    private int trimCount = 0;
    private boolean trimmed = false;

    /**
     * Highest recent timecode and the sequence number at which it was recorded; readable from
     * other threads through getMaxTimecode.
     */
    private AtomicLong maxTimecodeAtomic = new AtomicLong(-1);
    private AtomicLong maxSeqAtomic = new AtomicLong(-1);
    private AtomicReference<List> packetList = new AtomicReference<List>(new ArrayList());	// Packets ready to be returned to the client
    private AtomicReference<List> previousPacketList = new AtomicReference<List>(new ArrayList());
    /**
     * Newest key frame that is already in the published list.
     */
    private AtomicReference<AMFPacket> lastKeyFrame = new AtomicReference<AMFPacket>(null);
    /**
     * Latest merged metadata packet. New metadata is merged on top of it, and onStreamStart hands
     * it to new players.
     */
    private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);
    /**
     * Track a two-byte video command: a 0 command sets videoFlagZero, and video packets are then
     * skipped until a 1 command clears it.
     */
    private boolean videoFlagZero = false;
    private boolean videoFlagOne = false;

    /**
     * Audio codec configs keyed by timecode; a null value marks the point where the stream
     * switched to a codec without a config. All access is synchronized on the map itself.
     */
    private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
    /**
     * Mirror of the map size that trim checks without taking the map lock.
     */
    private int audioCodecConfigCount = 0;
    /**
     * Cleared once codec info has been sent for a codec that has no config packet, so that
     * notification is sent once; reset by resetTimecodes.
     */
    private boolean audioConfigPending = true;
    private boolean videoConfigPending = true;
    private AtomicReference<AMFPacket> lastAudioCodecConfig = new AtomicReference<AMFPacket>(null);

    private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
    private int videoCodecConfigCount = 0;
    private AtomicReference<AMFPacket> lastVideoCodecConfig = new AtomicReference<AMFPacket>(null);

    /**
     * Created by the start methods only when at least one item qualifies; every call site checks
     * for null.
     */
    private LiveStreamPacketizerRunner packetizerRunner = null;
    private LiveStreamTranscoderRunner transcoderRunner = null;
    private LiveStreamDvrRunner dvrRunner = null;
    /**
     * Each start method runs at most once; initPacketizers clears these flags after the first
     * call.
     */
    private boolean packetizersPending = true;
    private boolean dvrPending = true;
    private boolean transcoderPending = true;

    /**
     * Events raised while delayed, replayed in order by flushDelayed and then cleared.
     */
    private List<PacketizerDelayHolder> delayedHolders = new ArrayList<PacketizerDelayHolder>();
    /**
     * True until the first event arrives while the stream has a name or after more than 100 events
     * have queued; after that, events go straight to the runners.
     */
    private boolean delayed = true;

    /**
     * Codec id of the latest packet, -1 until one arrives: for video the low nibble of the first
     * byte, for audio the high nibble. Read and written under the codec-config map locks.
     */
    private int videoCodecId = -1;
    private int audioCodecId = -1;

    private boolean logAbsTimecodes = false;

    /**
     * Created in init; coalesces the notifications raised by flushes into runs on the thread pool.
     */
    private ThreadedNotify notifier = null;

    /**
     * Optional H.264 repairs applied to NAL-unit video packets; all are off unless enabled by
     * stream properties in init.
     */
    private boolean fixFrameType = false;
    private boolean fixNalLength = false;
    private int nalMixLength = 3;
    private boolean rebuildNalUnits = false;

    /**
     * Result of the one-time license step; while it is non-null and not valid, incoming data is
     * discarded.
     */
    private LicenseHolder licenseHolder = null;
    /**
     * Shared by audio, video and data, so only the first add call of any type performs the license
     * step; the flag is cleared under licenseLock.
     */
    private boolean licenseCheckPending = true;
    private Object licenseLock = new Object();

    /**
     * Serializes flushIfDue bookkeeping and flushPackets, so two threads cannot both copy and
     * replace the packet list.
     */
    private Object flushLock = new Object();

    private PacketTimecodeDebug timecodeDebug = null;
    /**
     * If set, timecode debug output is only written for the stream with this name.
     */
    private String timecodeDebugStream = null;

    /**
     * keepMetadataFlag publishes the original metadata packet as well as the merged one;
     * rewriteMetadata replaces the original's body with the merged data and always publishes it.
     */
    private boolean keepMetadataFlag = false;
    private boolean rewriteMetadata = false;
    private boolean logPackets = false;

    /**
     * Extra data waiting for the next packet of each type; it is moved onto that packet when the
     * packet is created and then cleared.
     */
    private Map<String, IAMFPacketExtraData> audioExtraData = null;
    private Map<String, IAMFPacketExtraData> videoExtraData = null;
    private Map<String, IAMFPacketExtraData> dataExtraData = null;

    private boolean debugNalUnits = false;

    /**
     * Runs on the thread pool and drains notifyQueue; each queued entry causes one idle pass over
     * the clients playing this stream and the matching RTP play sessions.
     */
    class ThreadedNotify implements Runnable
    {
        private IMediaStream stream = null;
        private IApplicationInstance appInstance = null;
        /**
         * Entries are placeholder nulls; only their count matters. Guarded by synchronizing on the
         * list itself.
         */
        public List notifyQueue = new ArrayList();
        /**
         * True when no run is active; triggerNotify reads and clears it under the queue lock, and
         * run sets it again when the queue is empty, so at most one run is active at a time.
         */
        public boolean processingCompleted = true;

        ThreadedNotify(IMediaStream stream)
        {
            this.stream = stream;
            this.appInstance = this.stream.getStreams().getAppInstance();
        }

        @Override
        public void run()
        {
			/*
			As long as there is data on the read queue process the items.
			Once the queue is empty, set the completed flag and exit.
			*/
            while (true)
            {
                synchronized (notifyQueue)
                {
                    if (notifyQueue.size() == 0)
                    {
                        processingCompleted = true;
                        break;
                    }
                    // Removing one entry under the lock before doing the work lets triggerNotify
                    // keep adding entries while the idle pass runs without holding the lock.
                    notifyQueue.remove(0);
                }
                // Looks up the play streams by the published stream's name, so every client
                // playing this stream gets a pass.
                List playStreamList = appInstance.getPlayStreamsByName(stream.getName());
                if (playStreamList != null)
                {
                    for (IMediaStream mediaStream : (List<IMediaStream>) playStreamList)
                    {
                        Client client = (Client) mediaStream.getClient();
                        // Assumes each play stream's client is a Client; the cast would fail for
                        // any other implementation.
                        client.doIdle();
                    }
                }

                /** RTP Support Beg **/
                List rtpSessions = appInstance.getRTPSessions();
                // Only RTP sessions whose stream is in play mode and whose stream name equals this
                // stream's name are given an idle pass.
                if (rtpSessions.size() > 0)
                {
                    String streamName = stream.getName();
                    for (RTPSession rtpSession : (List<RTPSession>) rtpSessions)
                    {
                        RTPStream rtpStream = rtpSession.getRTSPStream();
                        if (rtpStream != null && rtpStream.isModePlay())
                        {
                            String rtpStreamName = rtpStream.getStreamName();
                            if (rtpStreamName != null && rtpStreamName.equals(streamName))
                            {
                                rtpSession.doIdle();
                            }
                        }
                    }
                }
                /** RTP Support End **/
            }
        }
    }

    /**
     * Creates the live transcoders listed for this stream. Each name is checked against the
     * application's transcoder control and the virtual host's definitions, and a license step runs
     * for each created transcoder that has a license holder and a loaded template. A transcoder
     * that is not accepted is shut down, and the destroy notification is sent. Transcoders are
     * then registered with the server and stored both on the stream and in a map, and a runner is
     * built over that map only if at least one was stored.
     */
    private final void startTranscoders()
    {
        int count = 0;
        IVHost vhost = null;
        Map transcodersMap = new HashMap();
        String liveTranscoderNames = mediaStream.getLiveStreamTranscoderList();
        if (liveTranscoderNames != null && liveTranscoderNames.length() > 0)
        {
            IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
            if (appInstance != null)
            {
                IMediaStreams streams = appInstance.getStreams();
                String streamName = mediaStream.getName();

                vhost = appInstance.getVHost();
                LiveStreamTranscoderList liveTranscoders = vhost.getLiveStreamTranscoderList();

                // loop over the configured transcoder names
                liveTranscoderNames = liveTranscoderNames.replace("", "");
                liveTranscoderNames = liveTranscoderNames.replace("", "");
                // Splits the configured list into names; entries that are blank after trimming are
                // skipped below.
                String[] liveTranscoderArray = liveTranscoderNames.split(Base64.indexOf(-59 - 46, ""));
                for (int i = 0; i < liveTranscoderArray.length; i++)
                {
                    String oneName = liveTranscoderArray[i].trim();
                    if (oneName.length() > 0)
                    {
                        // create the new transcoder
						/*
						There is a possibility this could return true even if the transcoder type 
						is not supported when this occurs we just ignore the request
						*/
                        if (appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(oneName, mediaStream))
                        {
                            LiveStreamTranscoderItem liveTranscoderDef = liveTranscoders.getLiveStreamTranscoderDef(oneName);
                            if (liveTranscoderDef != null && LiveStreamTranscoder.isTranscoderAvailable())
                            {
                                ILiveStreamTranscoder liveStreamTranscoder = LiveStreamTranscoderFactory.createInstance(mediaStream, liveTranscoderDef, 1);
                                boolean transcodeAccepted = false;

                                if (liveStreamTranscoder != null)
                                {
                                    LicenseHolder tmpLicensePartner = liveStreamTranscoder.getLicenseHolder();
                                    // A transcoder without a license holder is neither registered
                                    // nor stored.
                                    if (tmpLicensePartner != null)
                                    {
                                        transcodeAccepted = false;
                                        // Only a transcoder whose template loaded goes through the
                                        // license step; otherwise transcodeAccepted stays false
                                        // and it is shut down below.
                                        if (liveStreamTranscoder.isTemplateLoaded())
                                        {
                                            try
                                            {
                                                int licenseType = 1;

                                                BigInteger m1 = (BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 45 - 55));
                                                BigInteger m2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(61 * 51, ""));
                                                byte[] k1 = m1.toByteArray();
                                                byte[] k2 = m2.toByteArray();

                                                byte[] oneLicenseReq1Array = new byte[ModuleConnect.lc.length];
                                                byte[] oneLicenseReq2Array = new byte[ModuleConnect.lc.length];
                                                System.arraycopy(ModuleConnect.lc, 0, oneLicenseReq1Array, 0, ModuleConnect.lc.length);
                                                System.arraycopy(ModuleConnect.lc, 0, oneLicenseReq2Array, 0, ModuleConnect.lc.length);
                                                for (int i1 = 0; i1 < oneLicenseReq2Array.length; i1++)
                                                    oneLicenseReq2Array[i1] ^= k1[(i1 + 11) % k1.length];

                                                boolean addSuccess = false;

                                                LicenseCounter licenseCounter = Server.getInstance().getLicenseCounter(licenseType);
                                                LicenseCounter appLicenseCounter = ((ApplicationInstance) appInstance).getLicenseCounter(licenseType);

                                                // The server-wide counter is the lock, so validating
                                                // the new connection and then accepting or rejecting
                                                // it on the application counter happens as one step
                                                // across threads.
                                                synchronized (licenseCounter)
                                                {
                                                    addSuccess = appLicenseCounter.validateNewConnection(tmpLicensePartner, oneLicenseReq1Array);
                                                    if (addSuccess)
                                                    {
                                                        appLicenseCounter.acceptConnection(tmpLicensePartner, oneLicenseReq2Array);
                                                        transcodeAccepted = true;
                                                    }
                                                    else
                                                    {
                                                        appLicenseCounter.rejectConnection(tmpLicensePartner, 0, oneLicenseReq2Array);
                                                    }
                                                }

                                                // Rebuilds the request bytes and compares them with
                                                // the ones passed to the counter; a mismatch logs an
                                                // error and ends the process.
                                                if (oneLicenseReq1Array != null)
                                                {
                                                    byte[] oneLicenseReq = new byte[ModuleConnect.lc.length];
                                                    System.arraycopy(ModuleConnect.lc, 0, oneLicenseReq, 0, ModuleConnect.lc.length);
                                                    for (int i1 = 0; i1 < ModuleConnect.lc.length; i1++)
                                                    {
                                                        oneLicenseReq[i1] ^= k2[(i1 + 3) % k2.length];
                                                        oneLicenseReq[i1] ^= k1[(i1 + 8) % k1.length];
                                                        oneLicenseReq[i1] ^= k2[(i1 + 2) % k2.length];
                                                        oneLicenseReq[i1] ^= k1[(i1 + 1) % k1.length];
                                                        if (oneLicenseReq[i1] != oneLicenseReq1Array[i1])
                                                        {
                                                            WMSLogger log = WMSLoggerFactory.getLogger(LiveReceiver.class);
                                                            log.error(Base64.indexOf(-14 - 42, "") + oneLicenseReq1Array[i1] + "" + oneLicenseReq[i1]);
                                                            System.exit(1);
                                                        }
                                                    }
                                                }

                                                if (oneLicenseReq2Array != null)
                                                {
                                                    byte[] oneLicenseReq = new byte[ModuleConnect.lc.length];
                                                    System.arraycopy(ModuleConnect.lc, 0, oneLicenseReq, 0, ModuleConnect.lc.length);
                                                    for (int i1 = 0; i1 < ModuleConnect.lc.length; i1++)
                                                    {
                                                        byte one = oneLicenseReq[i1];
                                                        byte two = (oneLicenseReq[i1] ^= k1[(i1 + 11) % k1.length]);
                                                        byte three = (oneLicenseReq[i1] ^= k2[(i1 + 8) % k2.length]);
                                                        if (oneLicenseReq2Array[i1] != oneLicenseReq[i1])
                                                        {
                                                            WMSLogger log = WMSLoggerFactory.getLogger(null);
                                                            log.error(JSON.endsWith("", 102 + 2) + i1 + Base64.indexOf(972 / 181, "") + oneLicenseReq2Array[i1] + Base64.indexOf(54 - -32, "") + oneLicenseReq[i1] + Base64.indexOf(-66 - -25, "") + one + "" + two + "" + three + "" + JSON.endsWith("", 589 / 105) + k1.length + "" + k2.length + Base64.indexOf(-36 + 63, "") + oneLicenseReq2Array.length
                                                                    + "" + ModuleConnect.lc.length
                                                                    + ""
                                                                    + oneLicenseReq.length + "");
                                                            System.exit(1);
                                                        }
                                                    }
                                                }

                                                // A rejected transcoder logs a warning naming the
                                                // application context and the stream.
                                                if (!addSuccess)
                                                {
                                                    WMSLogger log = WMSLoggerFactory.getLogger(LiveReceiver.class);
                                                    String warnString = (RTMPRequestAdapter.fN(ModuleConnect.getN(146))).replace(JSON.endsWith("", 623 / 187), appInstance.getContextStr() + "" + mediaStream.getName());
                                                    log.warn(warnString);
                                                }
                                            }
                                            catch (Exception e)
                                            {
                                            }
                                        }

                                        // Also reached when the template did not load or when the
                                        // license step threw, because transcodeAccepted starts
                                        // false.
                                        if (!transcodeAccepted)
                                        {
                                            try
                                            {
                                                liveStreamTranscoder.shutdown(mediaStream);
                                                mediaStream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, mediaStream);
                                            }
                                            catch (Exception e)
                                            {
                                            }
                                        }

                                        try
                                        {
                                            BigInteger m1 = (BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 111 + 15));
                                            BigInteger m2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 3 + 119));
                                            byte[] k1 = m1.toByteArray();
                                            byte[] k2 = m2.toByteArray();

                                            byte[] oneLicenseReqArray = new byte[ModuleConnect.lc.length];
                                            System.arraycopy(ModuleConnect.lc, 0, oneLicenseReqArray, 0, ModuleConnect.lc.length);
                                            for (int i1 = 0; i1 < oneLicenseReqArray.length; i1++)
                                                oneLicenseReqArray[i1] ^= k1[(i1 + 11) % k1.length];

                                            // Registers the transcoder with the server before it
                                            // is stored on the stream; exceptions here are
                                            // swallowed.
                                            Server.getInstance().registerLiveStreamTranscoder(liveStreamTranscoder, oneLicenseReqArray);
                                            if (oneLicenseReqArray != null)
                                            {
                                                byte[] oneLicenseReq = new byte[ModuleConnect.lc.length];
                                                System.arraycopy(ModuleConnect.lc, 0, oneLicenseReq, 0, ModuleConnect.lc.length);
                                                for (int i1 = 0; i1 < ModuleConnect.lc.length; i1++)
                                                {
                                                    oneLicenseReq[i1] ^= k1[(i1 + 11) % k1.length];
                                                    oneLicenseReq[i1] ^= k2[(i1 + 13) % k2.length];
                                                    if (oneLicenseReq[i1] != oneLicenseReqArray[i1])
                                                    {
                                                        WMSLogger log = WMSLoggerFactory.getLogger(LiveReceiver.class);
                                                        log.error(Base64.indexOf(-33 - -52, "") + oneLicenseReqArray[i1] + "" + oneLicenseReq[i1]);
                                                        System.exit(1);
                                                    }
                                                }
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                        }

                                        // Stored under its configured name both on the stream and
                                        // in the map the runner will drive.
                                        mediaStream.putLiveStreamTranscoder(oneName, liveStreamTranscoder);
                                        transcodersMap.put(oneName, liveStreamTranscoder);
                                        count++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // vhost is only non-null here when the app instance existed, and count can only be
        // positive in that case.
        if (count > 0)
        {
            transcoderRunner = new LiveStreamTranscoderRunner(mediaStream, vhost.getHandlerThreadPool());
            transcoderRunner.setLiveStreamTranscoders(transcodersMap);
        }
    }

    /**
     * Collects the names of the live packetizers this stream should feed. Names come from the
     * stream's list and must pass the application's packetizer control and have a definition on
     * the virtual host. Repeater definitions are skipped, as are definitions whose boolean
     * property (default false) is set. Only names are recorded, with null values, and the runner
     * receives that map.
     */
    private final void startPacketizers()
    {
        int count = 0;
        IVHost vhost = null;
        Map packetizerMap = new HashMap();
        String packetizerNames = mediaStream.getLiveStreamPacketizerList();
        if (packetizerNames != null && packetizerNames.length() > 0)
        {
            IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
            if (appInstance != null)
            {
                IMediaStreams streams = appInstance.getStreams();
                String streamName = mediaStream.getName();

                vhost = appInstance.getVHost();
                LiveStreamPacketizerList liveTranscoders = vhost.getLiveStreamPacketizerList();

                // loop over the configured packetizer names
                packetizerNames = packetizerNames.replace("", "");
                packetizerNames = packetizerNames.replace("", "");
                // Same trim-and-skip-blank handling of the list as for transcoders.
                String[] packetizerArray = packetizerNames.split(JSON.endsWith("", 12 - -22));
                for (int i = 0; i < packetizerArray.length; i++)
                {
                    String oneName = packetizerArray[i].trim();
                    if (oneName.length() > 0)
                    {
                        if (appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(oneName, mediaStream))
                        {
                            LiveStreamPacketizerItem liveTranscoderDef = liveTranscoders.getLiveStreamPacketizerDef(oneName);
                            if (liveTranscoderDef != null)
                            {
                                if (!liveTranscoderDef.isRepeater())
                                {
                                    if (!liveTranscoderDef.getProperties().getPropertyBoolean(JSON.endsWith("", 32 + 104), false))
                                    {
                                        // The map value is null; only the key is recorded here.
                                        packetizerMap.put(oneName, null);
                                        count++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (count > 0)
        {
            packetizerRunner = new LiveStreamPacketizerRunner(mediaStream, vhost.getHandlerThreadPool());
            packetizerRunner.setLiveStreamPacketizers(packetizerMap);
        }
    }

    /**
     * Looks up a DVR recorder for each configured name that the application's DVR control approves
     * and the virtual host defines. Each recorder that is found is stored on the stream and in the
     * map given to a new DVR runner; no runner is created when none is found.
     */
    private final void startDvrRecorders()
    {
        int count = 0;
        IVHost vhost = null;
        Map dvrRecorderMap = new HashMap();
        String dvrRecorderNames = mediaStream.getDvrRecorderList();
        if (dvrRecorderNames != null && dvrRecorderNames.length() > 0)
        {
            IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
            if (appInstance != null)
            {
                vhost = appInstance.getVHost();
                DvrRecorderList dvrRecorderList = vhost.getDvrRecorderList();

                // loop over the configured DVR recorder names
                dvrRecorderNames = dvrRecorderNames.replace("", "");
                dvrRecorderNames = dvrRecorderNames.replace("", "");
                String[] dvrRecorderArray = dvrRecorderNames.split(JSON.endsWith("", 95 - 81));
                for (int i = 0; i < dvrRecorderArray.length; i++)
                {
                    String oneName = dvrRecorderArray[i].trim();
                    if (oneName.length() > 0)
                    {
                        // create the new DVR recorder
                        if (appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(oneName, mediaStream))
                        {
                            if (dvrRecorderList.getDvrRecorderDef(oneName) != null)
                            {
                                // Fetches the recorder from the stream collection by stream name
                                // and recorder name; a null result is skipped without counting.
                                ILiveStreamDvrRecorder liveStreamRecorder = mediaStream.getStreams().getDvrRecorder(mediaStream.getName(), oneName, true);
                                if (liveStreamRecorder != null)
                                {
                                    mediaStream.putDvrRecorder(oneName, liveStreamRecorder);
                                    dvrRecorderMap.put(oneName, liveStreamRecorder);
                                    count++;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (count > 0)
        {
            dvrRunner = new LiveStreamDvrRunner(mediaStream, vhost.getHandlerThreadPool());
            dvrRunner.setLiveStreamDvrs(dvrRecorderMap);
        }
    }

    /**
     * Queues one notification entry and submits the notifier only when it is idle, so flushes that
     * happen while a run is active add entries to that run instead of starting new tasks. With
     * debug logging on, it logs the list size and the milliseconds since the previous
     * notification.
     */
    private final void triggerNotify()
    {
        boolean doStart = false;
        synchronized (notifier.notifyQueue)
        {
            // Add the item to the queue
            notifier.notifyQueue.add(null);

			// Do we need to trigger a run?
			doStart = notifier.processingCompleted;
			if (doStart)
            {
                notifier.processingCompleted = false;
            }
        }

        if (doStart)
        {
            threadPool.execute(notifier);
        }

        if (debugEnabled)
        {
            long now = System.currentTimeMillis();
            long dur = 0L;
            if (lastDebugTime != -1L)
                dur = (now - lastDebugTime);
            lastDebugTime = now;

            WMSLogger log = WMSLoggerFactory.getLogger(null);
            log.debug(JSON.endsWith("", 106 - 4) + mediaStream.getContextStr() + Base64.indexOf(-6 - 19, "") + packetList.get().size() + Base64.indexOf(16 - -55, "") + dur);
        }
    }

    /**
     * Must be called once before any data arrives. It stores the stream, creates the notifier,
     * takes the thread pool from the virtual host and reads the tuning options from the stream
     * properties, keeping the field defaults for absent keys. Without a properties object, the
     * defaults apply and no sorter is created.
     */
    @Override
    public void init(IMediaStream stream)
    {
        mediaStream = stream;
        notifier = new ThreadedNotify(mediaStream);
        threadPool = mediaStream.getStreams().getVHost().getThreadPool();

        WMSLogger log = WMSLoggerFactory.getLogger(LiveReceiver.class);
        debugEnabled = log.isDebugEnabled();

        // read the receiver settings from the stream properties
        WMSProperties props = mediaStream.getProperties();
        if (props != null)
        {
            threadedNotify = props.getPropertyBoolean(Base64.indexOf(19 * 53, ""), threadedNotify);

            flushInterval = props.getPropertyInt(Base64.indexOf(29 * 59, ""), flushInterval);
            timecodeDebugEnabled = props.getPropertyBoolean(JSON.endsWith("", 43 * 47), timecodeDebugEnabled);

            sortPackets = props.getPropertyBoolean(Base64.indexOf(-22 - 32, ""), sortPackets);
            sortBufferSize = props.getPropertyInt(Base64.indexOf(147 / 39, ""), sortBufferSize);

            audioOffset = props.getPropertyInt(Base64.indexOf(-6 - -7, ""), audioOffset);
            videoOffset = props.getPropertyInt(JSON.endsWith("", 29 + 29), videoOffset);

            logAbsTimecodes = props.getPropertyBoolean(JSON.endsWith("", -60 - 30), logAbsTimecodes);

            fixFrameType = props.getPropertyBoolean(JSON.endsWith("", 1573 / 241), fixFrameType);
            fixNalLength = props.getPropertyBoolean(JSON.endsWith("", 1470 / 220), fixNalLength);
            nalMixLength = props.getPropertyInt(Base64.indexOf(61 * 5, ""), nalMixLength);
            rebuildNalUnits = props.getPropertyBoolean(Base64.indexOf(806 / 181, ""), rebuildNalUnits);

            keepMetadataFlag = props.getPropertyBoolean(Base64.indexOf(-14 - 22, ""), keepMetadataFlag);
            rewriteMetadata = props.getPropertyBoolean(JSON.endsWith("", 108 + 49), rewriteMetadata);

            logPackets = props.getPropertyBoolean(Base64.indexOf(1323 / 237, ""), logPackets);
            debugNalUnits = props.getPropertyBoolean(JSON.endsWith("", -15 - 53), debugNalUnits);

            // Timecode debugging is enabled either by its own property or when debug logging and
            // timecodeDebugEnabled are both on; the optional stream-name filter is read only in
            // that case.
            if (props.getPropertyBoolean(JSON.endsWith("", 15 - 39), false) || (debugEnabled && timecodeDebugEnabled))
            {
                timecodeDebug = new PacketTimecodeDebug();
                timecodeDebugStream = props.getPropertyStr(Base64.indexOf(7 * 61, ""), null);
            }

            if (audioOffset != 0)
            {
                WMSLoggerFactory.getLogger(LiveReceiver.class)
                        .info(JSON.endsWith("", -6 + 28) + mediaStream.getSrc() + JSON.endsWith("", 894 / 208) + audioOffset);
            }
            if (videoOffset != 0)
            {
                WMSLoggerFactory.getLogger(LiveReceiver.class)
                        .info(Base64.indexOf(21 - -44, "") + mediaStream.getSrc() + JSON.endsWith("", 49 - -9) + videoOffset);
            }

            // The sorter is created here only when sorting is enabled; addVideoData and the other
            // add methods call it unconditionally when sortPackets is true.
            if (sortPackets)
            {
                packetSorter = new LiveReceiverPacketSorter();
                WMSLoggerFactory.getLogger(LiveReceiver.class)
                        .info(Base64.indexOf(-48 - -35, "") + mediaStream.getSrc() + JSON.endsWith("", 9 * 61) + sortBufferSize);
            }
        }

        if (debugEnabled)
        {
            WMSLoggerFactory.getLogger(LiveReceiver.class)
                    .debug(Base64.indexOf(17 * 63, "") + mediaStream.getContextStr() + Base64.indexOf(186 / 42, "") + threadedNotify);
            WMSLoggerFactory.getLogger(LiveReceiver.class)
                    .debug(JSON.endsWith("", 43 - -2) + mediaStream.getContextStr() + Base64.indexOf(556 / 168, "") + flushInterval);
            WMSLoggerFactory.getLogger(LiveReceiver.class)
                    .debug(Base64.indexOf(211 / 49, "") + mediaStream.getContextStr() + JSON.endsWith("", 63 + 98) + timecodeDebugEnabled);
        }
    }

    /**
     * Starts packetizers, DVR recorders and transcoders in that order, each at most once; later
     * calls find the flags cleared and do nothing.
     */
    protected void initPacketizers()
    {
        if (packetizersPending)
        {
            startPacketizers();
            packetizersPending = false;
        }

        if (dvrPending)
        {
            startDvrRecorders();
            dvrPending = false;
        }

        if (transcoderPending)
        {
            startTranscoders();
            transcoderPending = false;
        }
    }

    private final void queueDelayed(PacketizerDelayHolder packetizerDelayHolder)
    {
        delayedHolders.add(packetizerDelayHolder);
    }

    /**
     * Replays queued events in arrival order against whichever runners now exist. Each event has
     * its own try block, so an exception is logged with its action code and the remaining events
     * still run. The queue is cleared afterwards. Close and shutdown events only reach the
     * transcoder runner here.
     */
    private final void flushDelayed()
    {
        if (delayedHolders.size() > 0)
        {
            for (PacketizerDelayHolder packetizerDelayHolder : delayedHolders)
            {
                try
                {
                    switch (packetizerDelayHolder.action)
                    {
                        case 1:        // on metadata
                            if (transcoderRunner != null)
                                transcoderRunner.handleOnMetadata(packetizerDelayHolder.packet, packetizerDelayHolder.timecode, packetizerDelayHolder.flag);
                            break;
                        case 2:        // on packet
                            if (packetizerRunner != null)
                                packetizerRunner.handlePacket(packetizerDelayHolder.packet);
                            if (transcoderRunner != null)
                                transcoderRunner.handlePacket(packetizerDelayHolder.packet);
                            if (dvrRunner != null)
                                dvrRunner.handlePacket(packetizerDelayHolder.packet);
                            break;
                        case 3:        // reset timecode
                            if (packetizerRunner != null)
                                packetizerRunner.resetTimecodes();
                            if (transcoderRunner != null)
                                transcoderRunner.resetTimecodes();
                            if (dvrRunner != null)
                                dvrRunner.resetTimecodes();
                            break;
                        case 4:        // close
                            if (transcoderRunner != null)
                                transcoderRunner.close();
                            break;
                        case 5:        // shutdown
                            if (transcoderRunner != null)
                                transcoderRunner.shutdown();
                            break;

                        default:
                            break;
                    }
                }
                catch (Exception e)
                {
                    WMSLogger log = WMSLoggerFactory.getLogger(null);
                    log.error(JSON.endsWith("", 47 + 38) + mediaStream.getContextStr() + "" + packetizerDelayHolder.action + JSON.endsWith("", 1 - 39), e);
                }
            }
            delayedHolders.clear();
        }
    }

    /**
     * Passes metadata to the transcoder runner, or queues it while the receiver is delaying. The
     * delay ends as soon as the stream has a non-empty name, or once more than 100 events have
     * queued; in that case the runners are started, the backlog is replayed, and then the current
     * event is handled directly. For example, with an empty name the 102nd event sees 101 queued,
     * logs a warning, replays them and handles itself.
     */
    protected void newOnMetadata(AMFPacket packet, long timecode, boolean allowTimecodeZero)
    {
        boolean doPacketize = true;
        if (delayed)
        {
            if (mediaStream.getName().length() > 0 || delayedHolders.size() > 100)
            {
                if (delayedHolders.size() > 100)
                {
                    WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(-61 - -16, "") + mediaStream.getContextStr() + Base64.indexOf(-51 - -39, ""));
                }

                // When no events are queued, runner start-up is left to the doPacketize branch
                // below.
                if (delayedHolders.size() > 0)
                {
                    initPacketizers();
                    flushDelayed();
                }
                delayed = false;
            }
            else
            {
                queueDelayed(new PacketizerDelayHolder(1, packet, timecode, allowTimecodeZero));
                doPacketize = false;
            }
        }

        if (doPacketize)
        {
            initPacketizers();
            if (transcoderRunner != null)
                transcoderRunner.handleOnMetadata(packet, timecode, allowTimecodeZero);
        }
    }

    /**
     * Same delay gate as newOnMetadata, for a completed packet that goes to the packetizer,
     * transcoder and DVR runners in that order.
     */
    protected void newPacket(AMFPacket packet)
    {
        boolean doPacketize = true;

        // Live-packet listeners are notified at once, even while runner delivery is still delayed.
        mediaStream.notifyLivePacket(packet);

        if (delayed)
        {
            if (mediaStream.getName().length() > 0 || delayedHolders.size() > 100)
            {
                if (delayedHolders.size() > 100)
                {
                    WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(11 - -35, "") + mediaStream.getContextStr() + Base64.indexOf(24 - 23, ""));
                }

                if (delayedHolders.size() > 0)
                {
                    initPacketizers();
                    flushDelayed();
                }
                delayed = false;
            }
            else
            {
                queueDelayed(new PacketizerDelayHolder(2, packet));
                doPacketize = false;
            }
        }

        if (doPacketize)
        {
            initPacketizers();
            if (packetizerRunner != null)
                packetizerRunner.handlePacket(packet);
            if (transcoderRunner != null)
                transcoderRunner.handlePacket(packet);
            if (dvrRunner != null)
                dvrRunner.handlePacket(packet);
        }
    }

    /**
     * Same delay gate, for telling every runner that timecodes restarted.
     */
    protected void resetTimecodePacketizer()
    {
        boolean doPacketize = true;
        if (delayed)
        {
            if (mediaStream.getName().length() > 0 || delayedHolders.size() > 100)
            {
                if (delayedHolders.size() > 100)
                {
                    WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 15 + 58) + mediaStream.getContextStr() + Base64.indexOf(29 * 33, ""));
                }

                if (delayedHolders.size() > 0)
                {
                    initPacketizers();
                    flushDelayed();
                }
                delayed = false;
            }
            else
            {
                queueDelayed(new PacketizerDelayHolder(3));
                doPacketize = false;
            }
        }

        if (doPacketize)
        {
            initPacketizers();
            if (packetizerRunner != null)
                packetizerRunner.resetTimecodes();
            if (transcoderRunner != null)
                transcoderRunner.resetTimecodes();
            if (dvrRunner != null)
                dvrRunner.resetTimecodes();
        }
    }

    /**
     * Restarts timecode tracking for a stream whose timecodes jumped. A forced flush first
     * publishes everything already received. Then the pending and sorted packets, the flush
     * timing, the received, sent and flushed timecodes, the codec configs and ids, and the
     * published list are all reset. The runners are told last. Unlike close, packetSeq keeps
     * counting, so sequence numbers stay increasing across the reset.
     */
    @Override
    public void resetTimecodes()
    {
        WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 284 / 62) + mediaStream.getContextStr() + JSON.endsWith("", -63 - -56));

        // flush any remaining packets
        flushIfDue(0, true);

        pendingPackets.clear();
        // A new sorter drops any packets still buffered for sorting; it is created even when
        // sorting is off.
        packetSorter = new LiveReceiverPacketSorter();
        pendingKeyFrame = null;

        maxFlushTimecode = -1L;
        flushTimecode = -1L;
        flushRTTimecode = -1L;
        flushTime = -1L;
        lastDebugTime = -1L;
        lastFlushTime = -1L;

        lastReceivedAudioTC = -1L;
        lastReceivedVideoTC = -1L;
        lastReceivedDataTC = -1L;

        lastSentAudioTC = -1L;
        lastSentVideoTC = -1L;
        lastSentDataTC = -1L;

        lastFlushAudioTC = -1L;
        lastFlushVideoTC = -1L;
        lastFlushDataTC = -1L;
        timecodeOffset = 0L;

        maxTimecodeAtomic.set(-1L);
        maxSeqAtomic.set(-1L);

        trimCount = 0;
        trimmed = false;
        videoFlagZero = false;
        videoFlagOne = false;
        videoCodecId = -1;
        audioCodecId = -1;

        baseMaxFlushTimecode = -1L;
        baseFlushTimecode = -1L;

        packetList.set(new ArrayList());

        lastKeyFrame.set(null);
        metadataPacket.set(null);

        videoCodecConfigs.clear();
        videoCodecConfigCount = 0;
        lastVideoCodecConfig.set(null);

        audioCodecConfigs.clear();
        audioCodecConfigCount = 0;
        lastAudioCodecConfig.set(null);

        audioConfigPending = true;
        videoConfigPending = true;

        // A fresh debug holder restarts the 30-packet reference sampling.
        if (timecodeDebug != null)
            timecodeDebug = new PacketTimecodeDebug();

        resetTimecodePacketizer();
    }

    /**
     * Returns the in-progress video packet's getMissing value, or the caller's minimum when no
     * video packet is being built; the audio and data versions below work the same way.
     */
    @Override
    public int getVideoMissing(int minimum)
    {
        if (videoPacket != null)
            return videoPacket.getMissing();
        return minimum;
    }

    @Override
    public int getDataMissing(int minimum)
    {
        if (dataPacket != null)
            return dataPacket.getMissing();
        return minimum;
    }

    @Override
    public int getAudioMissing(int minimum)
    {
        if (audioPacket != null)
            return audioPacket.getMissing();
        return minimum;
    }

    /**
     * Creates the audio packet (type 8) only if none is in progress, so later chunks keep
     * appending to it. Pending extra data is moved onto the packet and cleared, so it applies to
     * exactly one packet.
     */
    private final void createAudioPacket(int size)
    {
        if (audioPacket == null)
        {
            audioPacket = new AMFPacket(8, src, size);
            if (audioExtraData != null)
            {
                audioPacket.putAllExtraData(audioExtraData);
                audioExtraData = null;
            }
        }
    }

    /**
     * Same as createAudioPacket, for video packets of type 9.
     */
    private final void createVideoPacket(int size)
    {
        if (videoPacket == null)
        {
            videoPacket = new AMFPacket(9, src, size);
            if (videoExtraData != null)
            {
                videoPacket.putAllExtraData(videoExtraData);
                videoExtraData = null;
            }
        }
    }

    /**
     * Data packets take their type from the stream rather than a fixed value.
     */
    private final void createDataPacket(int size)
    {
        if (dataPacket == null)
        {
            dataPacket = new AMFPacket(mediaStream.getDataType(), src, size);
            if (dataExtraData != null)
            {
                dataPacket.putAllExtraData(dataExtraData);
                dataExtraData = null;
            }
        }
    }

    /**
     * A new packet starting while one is unfinished means the old chunks were incomplete; they are
     * dropped with a warning.
     */
    @Override
    public void startVideoPacket()
    {
        if (videoPacket != null)
        {
            WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(359 / 65, "") + mediaStream.getContextStr() + JSON.endsWith("", 5 - 19));
            videoPacket = null;
        }
    }

    /**
     * Appends a chunk to the current video packet and, once addData returns 0, processes the whole
     * packet. The packet's codec id and type byte are read, a command packet may toggle skipping,
     * and NAL-unit packets (codecs 7 and 12) can be rewritten, repaired or passed to SEI
     * listeners. Config packets are cached by timecode. Unless skipping is on, the packet then
     * gets its timecodes and sequence number, is queued, is passed to the runners, and may trigger
     * a flush.
     */
    @Override
    public void addVideoData(byte[] data, int offset, int length, int totalLength, long timecode)
    {
        boolean doProcessing = false;

        // check the license once, on the first packet
        synchronized (licenseLock)
        {
            if (licenseCheckPending)
            {
                doProcessing = true;
                licenseCheckPending = false;
            }
        }

        if (doProcessing)
        {
            IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
            int licenseType = 0;

            // For a transcode result, a hash over the stream's ext, its name and the server info
            // bytes, masked to 31 bits, is compared with the stream's stored value; a match
            // selects license type 8 instead of 0.
            if (mediaStream.isTranscodeResult())
            {
                byte[] serverInfo = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
                byte[] hashData = (mediaStream.getExt() + "" + mediaStream.getName() + "" + BufferUtils.encodeHexString(serverInfo) + JSON.endsWith("", 943 / 143)).getBytes();
                int hash = Integer.MAX_VALUE;
                for (int i = 0; i < hashData.length; i++)
                    hash = hash + ((hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24)) ^ hashData[i];
                if ((hash & 0x7fffffff) == ((MediaStream) mediaStream).getTss())
                    licenseType = 8;
            }

            // adding a license 
            licenseHolder = mediaStream.getStreams().addLicense(mediaStream, licenseType);

            // An invalid license only logs a warning here; the check below then discards this and
            // all later data.
            if (licenseHolder != null && !licenseHolder.isValid())
            {
                WMSLogger log = WMSLoggerFactory.getLogger(LiveReceiver.class);
                String warnString = (RTMPRequestAdapter.fN(ModuleConnect.getN(145))).replace(JSON.endsWith("", 1355 / 199), appInstance.getContextStr() + "" + mediaStream.getName());
                log.warn(warnString);
            }
        }

        if (licenseHolder == null || licenseHolder.isValid())
        {
            createVideoPacket(totalLength);
            // Nothing is processed until addData returns 0, which the code treats as the packet
            // being complete; partial chunks just accumulate in videoPacket.
            if (videoPacket.addData(data, offset, length) == 0)
            {
                try
                {
                    long timecode2 = timecode + videoOffset;
                    int nalUnitLength = -1;
                    int firstByte = 0;
                    int secondByte = 0;
                    int videoEnableTC = -1;
                    boolean videoSkipTC = false;
                    boolean isVODVODPacket = false;

                    if (totalLength >= 1)
                    {
                        firstByte = videoPacket.getFirstByte();
                        // The low nibble of the first byte is the codec id; the high nibble, read
                        // later through FLVUtils, is the frame type.
                        videoEnableTC = (firstByte & 0xf);
                    }
                    if (totalLength >= 2)
                    {
                        // For the NAL-unit codecs the second byte is the packet type: 0 marks a
                        // codec config, 1 marks a NAL-unit payload.
                        secondByte = videoPacket.getSecondByte();
                    }

                    // a two-byte video command frame: 0 starts dropping video packets, 1 ends it
                    if (totalLength == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0 || secondByte == 1))
                    {
                        isVODVODPacket = true;

                        if (secondByte == 0)
                        {
                            videoFlagZero = true;
                            videoFlagOne = false;
                        }
                        else
                            videoFlagOne = true;
                    }

                    // Order matters. A 1 command sets videoFlagOne while videoFlagZero is still
                    // true, so the command packet itself is skipped, and only then is
                    // videoFlagZero cleared; the next video packet goes through. videoFlagOne
                    // stays set until the next 0 command.
                    if (videoFlagZero)
                        videoSkipTC = true;

                    if (videoFlagOne)
                        videoFlagZero = false;

                    if (videoEnableTC != -1)
                    {
                        // Written under the video config map's lock so getVideoCodecId reads it
                        // consistently.
                        synchronized (videoCodecConfigs)
                        {
							/*
							When detected we need to update the video codec
							*/
                            videoCodecId = videoEnableTC;
                        }
                    }
                    if (totalLength >= 2 && videoEnableTC != -1)
                    {
                        if (videoEnableTC == 7 || videoEnableTC == 12)
                        {
							/*
							Get the NAL unit length from the codec config
							*/
                            nalUnitLength = getNALUnitSizeLength(timecode2, videoEnableTC);

							/*
							For a NAL unit packet larger than 13 bytes, check whether the first
							NAL unit wraps start code prefixed units and if so rewrite them with
							length prefixes
							*/
                            if (!isVODVODPacket && secondByte == 1 && totalLength > 13)
                            {
                                byte[] audioPacketData = videoPacket.getData();
                                int nalLength = BufferUtils.byteArrayToInt(audioPacketData, 5, nalUnitLength);
                                if (nalLength == (totalLength - 5 - nalUnitLength))
                                {
                                    if (audioPacketData[5 + nalUnitLength + 0] == 0 && audioPacketData[5 + nalUnitLength + 1] == 0 && audioPacketData[5 + nalUnitLength + 2] == 0
                                            && audioPacketData[5 + nalUnitLength + 3] == 1)
                                    {
                                        byte[] adjustedAudioPacketData = new byte[totalLength - nalUnitLength];
                                        System.arraycopy(audioPacketData, 0, adjustedAudioPacketData, 0, 5);
                                        System.arraycopy(audioPacketData, 5 + nalUnitLength, adjustedAudioPacketData, 5, totalLength - (5 + nalUnitLength));
                                        videoPacket.setDataBuffer(adjustedAudioPacketData);

                                        int startingPoint = 5;
                                        for (int i = 9; i < adjustedAudioPacketData.length - 4; i++)
                                        {
                                            if (adjustedAudioPacketData[i + 0] == 0 && adjustedAudioPacketData[i + 1] == 0 && adjustedAudioPacketData[i + 2] == 0
                                                    && adjustedAudioPacketData[i + 3] == 1)
                                            {
                                                int naluType = (int) (adjustedAudioPacketData[i + 4] & 0x1F);
                                                // Writes the size of the unit that began at
                                                // startingPoint, excluding its own 4-byte length
                                                // field, into that field.
                                                BufferUtils.intToByteArray(i - startingPoint - 4, adjustedAudioPacketData, startingPoint, 4);
                                                startingPoint = i;
                                                if (naluType == 1 || naluType == 5)
                                                    break;
                                            }
                                        }
                                        BufferUtils.intToByteArray(adjustedAudioPacketData.length - startingPoint - 4, adjustedAudioPacketData, startingPoint, 4);
                                    }
                                }

                                // Re-read because the buffer may have been replaced above.
                                int videoPacketSize = videoPacket.getSize();

                                // The start-code/length mix repair only runs for 4-byte length
                                // fields; on failure the error is logged and the packet is kept as
                                // it was.
                                if (nalUnitLength == 4 && fixNalLength && videoPacketSize > 5)
                                {
                                    try
                                    {
                                        byte[] data1 = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize() - 5, nalMixLength);
                                        videoPacket.setDataBuffer(data1);
                                    }
                                    catch (Exception e)
                                    {
                                        WMSLogger log = WMSLoggerFactory.getLogger(null);
                                        log.error(Base64.indexOf(26 - 33, ""), e);
                                    }
                                    videoPacketSize = videoPacket.getSize();
                                }

                                // If the frame type in the FLV header and the one derived from the
                                // NAL data differ, and both lie in 1 to 3, the header's high
                                // nibble is rewritten. For example, header 0x27 (inter) with NAL
                                // data reporting a key frame becomes 0x17.
                                if (fixFrameType && videoPacketSize > 5)
                                {
                                    int nalFrameType = -1;

                                    try
                                    {
                                        nalFrameType = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize() - 5, nalUnitLength);
                                    }
                                    catch (Exception e)
                                    {
                                        WMSLogger log = WMSLoggerFactory.getLogger(null);
                                        log.error(Base64.indexOf(752 / 203, ""), e);
                                    }

                                    int frameType = FLVUtils.getFrameType(firstByte);

                                    // frame types 1 (key) to 3 (disposable inter frame)
                                    if (frameType != nalFrameType && frameType >= 1 && frameType <= 3
                                            && nalFrameType >= 1 && nalFrameType <= 3)
                                    {
                                        byte[] data2 = videoPacket.getData();
                                        data2[0] = (byte) ((data2[0] & 0xf) | (nalFrameType << 4));
                                        firstByte = data2[0];
                                    }
                                }

                                // Walks the length-prefixed units, noting the positions of the
                                // access unit delimiter (type 9), SPS (7) and PPS (8). It inserts
                                // a delimiter when there is none and, for key frames, an SPS and
                                // PPS taken from the codec config when either is missing, then
                                // rebuilds the payload if anything was inserted.
                                if (rebuildNalUnits && videoPacketSize > 5)
                                {
                                    int frameType = FLVUtils.getFrameType(firstByte);

                                    int audPos = -1;
                                    int spsPos = -1;
                                    int ppsPos = -1;

                                    // Refers to a byte range of a buffer without copying it, so
                                    // original and inserted units can be joined in one pass.
                                    class _1TmpNALPtr
                                    {
                                        byte[] buffer = null;
                                        int start = 0;
                                        int length = 0;

                                        public _1TmpNALPtr(byte[] audioPacketData, int i, int naluSize)
                                        {
                                            buffer = audioPacketData;
                                            start = i;
                                            length = naluSize;
                                        }
                                    }

                                    List tmpNalUnits = new ArrayList();

                                    int pos = 5;
                                    // A unit is only read if its length field and type byte both
                                    // fit; each unit then spans its length field plus naluSize
                                    // bytes.
                                    while (pos + nalUnitLength + 1 <= videoPacketSize)
                                    {
                                        int naluSize = BufferUtils.byteArrayToInt(audioPacketData, pos, nalUnitLength);
                                        int naluType = (int) (audioPacketData[pos + nalUnitLength] & 0x1F);

                                        switch (naluType)
                                        {
                                            case 9:
                                                audPos = pos;
                                                break;
                                            case 7:
                                                spsPos = pos;
                                                break;
                                            case 8:
                                                ppsPos = pos;
                                                break;
                                            default:
                                                break;
                                        }

                                        tmpNalUnits.add(new _1TmpNALPtr(audioPacketData, pos, naluSize + nalUnitLength));
                                        pos += naluSize + nalUnitLength;

                                        if (pos >= videoPacketSize)
                                            break;
                                    }

                                    boolean rebuild = false;

                                    // insert an access unit delimiter if there is none
                                    if (audPos < 0)
                                    {
                                        // The delimiter has a length field holding 2, the type
                                        // byte 9, and one payload byte whose top three bits are
                                        // primary_pic_type followed by the stop bit: 0 for key
                                        // frames (16), 2 for disposable frames (80), and 1
                                        // otherwise (48).
                                        byte[] audData = new byte[nalUnitLength + 2];
                                        audData[nalUnitLength - 1] = 2;
                                        audData[nalUnitLength + 0] = 9;
                                        audData[nalUnitLength + 1] = 48;
                                        if (frameType == 1)
                                        {
                                            audData[nalUnitLength + 1] = 16;
                                        }
                                        else if (frameType == 3)
                                        {
                                            audData[nalUnitLength + 1] = 80;
                                        }
                                        // Inserted at index 0 so the delimiter comes first in the
                                        // rebuilt payload.
                                        tmpNalUnits.add(0, new _1TmpNALPtr(audData, 0, audData.length));
                                        rebuild = true;
                                    }

                                    // key frames get the SPS and PPS from the codec config if they are missing
                                    if ((frameType == 1) && (spsPos < 0 || ppsPos < 0))
                                    {
                                        // Uses the codec config in force at this packet's
                                        // timecode; nothing is inserted when none exists or it
                                        // lacks an SPS or PPS.
                                        AMFPacket configPacket = getVideoCodecConfigPacket(timecode2);
                                        if (configPacket != null)
                                        {
                                            byte[] cfgData = configPacket.getData();
                                            if (cfgData != null)
                                            {
                                                int cfgSize = configPacket.getSize();
                                                if (cfgSize > 5)
                                                {
                                                    H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(cfgData, 5, cfgSize - 5);
                                                    if (h264CodecConfigParts.sps != null && h264CodecConfigParts.ppss != null)
                                                    {
                                                        if (spsPos < 0)
                                                        {
                                                            byte[] spsData = h264CodecConfigParts.sps;
                                                            byte[] spsBuffer = new byte[spsData.length + nalUnitLength];
                                                            BufferUtils.intToByteArray(spsData.length, spsBuffer, 0, nalUnitLength);
                                                            spsBuffer[nalUnitLength] = 7;
                                                            System.arraycopy(spsData, 0, spsBuffer, nalUnitLength, spsData.length);
                                                            // SPS and PPS are inserted at positions 1 and 2,
                                                            // after the first entry of the list.
                                                            tmpNalUnits.add(1, new _1TmpNALPtr(spsBuffer, 0, spsBuffer.length));
                                                            rebuild = true;
                                                        }

                                                        if (ppsPos < 0)
                                                        {
                                                            // Only the first PPS from the config is inserted.
                                                            byte[] ppsData = (byte[]) h264CodecConfigParts.ppss.get(0);
                                                            byte[] ppsBuffer = new byte[ppsData.length + nalUnitLength];
                                                            BufferUtils.intToByteArray(ppsData.length, ppsBuffer, 0, nalUnitLength);
                                                            ppsBuffer[nalUnitLength] = 8;
                                                            System.arraycopy(ppsData, 0, ppsBuffer, nalUnitLength, ppsData.length);
                                                            tmpNalUnits.add(2, new _1TmpNALPtr(ppsBuffer, 0, ppsBuffer.length));
                                                            rebuild = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    if (rebuild)
                                    {
                                        // Rebuilt size is the 5-byte FLV video header plus the
                                        // length of every unit reference.
                                        int rebuildSize = 5;
                                        for (_1TmpNALPtr nalPtr : (List<_1TmpNALPtr>) tmpNalUnits)
                                        {
                                            rebuildSize += nalPtr.length;
                                        }

                                        byte[] rebuildPacketData = new byte[rebuildSize];
                                        videoPacket.setDataBuffer(rebuildPacketData);

                                        pos = 0;
                                        System.arraycopy(audioPacketData, pos, rebuildPacketData, pos, 5);
                                        pos += 5;

                                        for (_1TmpNALPtr nalPtr : (List<_1TmpNALPtr>) tmpNalUnits)
                                        {
                                            System.arraycopy(nalPtr.buffer, nalPtr.start, rebuildPacketData, pos, nalPtr.length);
                                            pos += nalPtr.length;
                                        }
                                    }
                                }

                                // SEI listeners need timecodes, so these are set early and set
                                // again below. If a listener modified the messages, they are
                                // written back into the packet.
                                if (!mediaStream.isVideoH264SEIListenerEmpty())
                                {
									/*
									Set the timecodes now so the SEI listeners see them,
									they are set again later.
									*/
                                    videoPacket.setTimecodes(lastReceivedVideoTC == -1L ? 0L : (timecode2 - lastReceivedVideoTC), timecode2);

                                    H264SEIMessages h264SEIMessages = H264SEIMessages.extractSEIMessages(videoPacket, nalUnitLength);
                                    if (h264SEIMessages != null)
                                    {
                                        mediaStream.notifyVideoH264Packet(videoPacket, h264SEIMessages);
                                        if (h264SEIMessages.isModified())
                                            h264SEIMessages.injectSEIMessages(videoPacket, nalUnitLength);
                                    }
                                }
                            }

							/*
							If this is an AVC Config then cache it
							*/
                            if (!isVODVODPacket && secondByte == 0)
                            {
                                synchronized (videoCodecConfigs)
                                {
                                    videoCodecConfigs.put(new Long(timecode2), videoPacket);
                                    lastVideoCodecConfig.set(videoPacket);
                                    videoCodecConfigCount = videoCodecConfigs.size();
                                }

                                notifyCodecInfoVideo(videoEnableTC, videoPacket);
                            }
                        }
                        else if (videoEnableTC == 11 || videoEnableTC == 8 || videoEnableTC == 10)
                        {
                            if (!isVODVODPacket && secondByte == 0)
                            {
                                synchronized (videoCodecConfigs)
                                {
                                    videoCodecConfigs.put(new Long(timecode2), videoPacket);
                                    lastVideoCodecConfig.set(videoPacket);
                                    videoCodecConfigCount = videoCodecConfigs.size();
                                }

                                notifyCodecInfoVideo(videoEnableTC, videoPacket);
                            }
                        }
                        else
                        {
                            // codecs without a config packet end any earlier config
                            if (lastVideoCodecConfig.get() != null)
                            {
                                synchronized (videoCodecConfigs)
                                {
                                    videoCodecConfigs.put(new Long(timecode2), null);
                                    lastVideoCodecConfig.set(null);
                                    videoCodecConfigCount = videoCodecConfigs.size();
                                }
                            }

                            // Codecs without config packets get one codec-info notification until
                            // resetTimecodes sets the flag again.
                            if (videoConfigPending)
                            {
                                notifyCodecInfoVideo(videoEnableTC, videoPacket);
                                videoConfigPending = false;
                            }
                        }
                    }

                    // Delta from the previous accepted video packet; the first packet after a
                    // reset gets 0.
                    long delta = (lastReceivedVideoTC == -1L) ? 0L : (timecode2 - lastReceivedVideoTC);
                    if (!videoSkipTC)
                    {
                        packetSeq++;
                        lastReceivedVideoTC = timecode2;
                        // The max is updated whenever the timecode rises, or when more than 10
                        // packets have passed since the last update, so it can follow a backward
                        // jump. Example: max 5000 recorded at seq 100, then a packet with seq 111
                        // and timecode 200 sets the max to 200.
                        if (packetSeq - maxSeqAtomic.get() > 10 || timecode2 > maxTimecodeAtomic.get())
                        {
                            maxTimecodeAtomic.set(timecode2);
                            maxSeqAtomic.set(packetSeq);
                        }

                        videoPacket.setTimecodes(delta, timecode2);

                        if (timecodeDebug != null && (timecodeDebugStream == null || timecodeDebugStream.equals(mediaStream.getName())))
                        {
                            String str;
                            long cur = System.currentTimeMillis();
                            WMSLogger log = WMSLoggerFactory.getLogger(null);
                            // The first 30 packets only set the reference. After that, lag =
                            // reference wall time + (timecode - reference timecode) - now; for
                            // example 1000 + (3000 - 0) - 3900 = 100, and a positive lag is
                            // printed with a leading space.
                            if (timecodeDebug.videoCount < 30)
                            {
                                timecodeDebug.videoWallTime = cur;
                                timecodeDebug.videoTimecode = timecode2;
                                timecodeDebug.videoCount++;
                            }
                            else
                            {
                                String s1 = StringUtils.intToHexStr(videoPacket.getFirstByte() & 0xff, 2);
                                String s2 = StringUtils.intToStr(totalLength, 5);
                                long lag = timecodeDebug.videoWallTime + (timecode2 - timecodeDebug.videoTimecode) - cur;
                                String lag2 = "" + lag;
                                if (lag > 0)
                                    lag2 = " " + lag;

                                int videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(videoPacket.getData());

                                str = Base64.indexOf(456 / 66, "") + mediaStream.getContextStr() + Base64.indexOf(609 / 107, "") + s1 + Base64.indexOf(707 / 235, "") + s2 + Base64.indexOf(843 / 239, "") + timecode2 + "" + videoTimecodeOffset + JSON.endsWith("", 1007 / 205) + delta + JSON.endsWith("", 15 * 23) + cur + "" + lag2;
                                if (debugEnabled)
                                    log.debug(str);
                                else
                                    log.info(str);

                            }
                        }

						/*
						Do we sort the packets before passing them downstream or just queue them for later
						*/
                        if (sortPackets)
                            packetSorter.addVideo(videoPacket, System.currentTimeMillis());
                        else
                        {
                            videoPacket.setSeq(packetSeq);
                            pendingPackets.add(videoPacket);
                        }

                        if (debugNalUnits && videoEnableTC == 7)
                        {
                            WMSLoggerFactory.getLogger(null).info(Base64.indexOf(-3 - 52, "") + FLVUtils.frameTypeToString(FLVUtils.getFrameType(videoPacket.getFirstByte()))
                                    + JSON.endsWith("", 55 * 53) + timecode2 + "" + delta);

                            byte[] packetData = videoPacket.getData();
                            H264Utils.debugNALUntits(packetData, 5, packetData.length - 5);
                        }

						/*
						Remember the latest key frame
						 */
                        if (FLVUtils.isVideoKeyFrame(videoPacket))
                        {
                            pendingKeyFrame = videoPacket;

                            if (logAbsTimecodes)
                            {
                                long absTimecode = videoPacket.getAbsTimecode();
                                long origTC = absTimecode;

                                // For codecs 7 and 12, the 3-byte field at offset 2 (the
                                // composition time offset) is added to the logged timecode.
                                if (videoEnableTC == 7 || videoEnableTC == 12)
                                {
                                    if (totalLength >= 5)
                                    {
                                        absTimecode += BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3);
                                    }
                                }

                                WMSLoggerFactory.getLogger(null).info(Base64.indexOf(21 - 8, "") + mediaStream.getContextStr() + JSON.endsWith("", 78 + 61) + origTC + JSON.endsWith("", -28 - -26) + absTimecode);
                            }
                        }

                        // Runners see the packet before any flush, and the flush uses the offset
                        // timecode for its interval check.
                        newPacket(videoPacket);

                        flushIfDue(timecode2, false);
                    }
                }
                catch (Exception e)
                {
                    WMSLogger log = WMSLoggerFactory.getLogger(null);
                    log.debug(JSON.endsWith("", -49 - -4) + mediaStream.getContextStr() + JSON.endsWith("", 790 / 150) + e.toString());
                }
                videoPacket = null;
            }
        }
    }

    /**
     * Builds audio codec info from a packet and hands it to the stream's codec listeners. MP3 (2)
     * is decoded from the 4-byte frame header after the first byte, AAC (10) from the config at
     * offset 2, and codec 9 from a WebM track at offset 2. Any other codec reports only its id.
     * Decoding errors are logged and no info is sent.
     */
    public void notifyCodecInfoAudio(int codecId, AMFPacket amfPacket)
    {
        MediaCodecInfoAudio codecInfo = null;

        // add the information into the media stream codec listener
        switch (codecId)
        {
            case 2:        // MP3
                try
                {
                    byte[] packetData = amfPacket.getData();
                    // Needs more than 5 bytes, so the first byte plus a full 4-byte header are
                    // present.
                    if (packetData.length > 1 + 4)
                    {
                        byte[] mp3Header = new byte[4];
                        MP3HeaderData headerData2 = new MP3HeaderData();
                        System.arraycopy(packetData, 1, mp3Header, 0, 4);
                        int hdrVal = MP3BufferedDecoder.syncHeader((byte) 0, mp3Header, headerData2);
                        // syncHeader returning 0 means no header was found; nothing is sent in
                        // that case.
                        if (hdrVal != 0)
                        {
                            MP3BufferedDecoder.decodeHeader(hdrVal, 0, headerData2);
                            int channels = 2;
                            // Only mode 3 is treated as mono; modes 0 to 2 give 2 channels.
                            switch (headerData2.h_mode)
                            {
                                case 0:
                                    channels = 2;
                                    break;
                                case 1:
                                    channels = 2;
                                    break;
                                case 2:
                                    channels = 2;
                                    break;
                                case 3:        // mono
                                    channels = 1;
                                    break;
                            }
                            codecInfo = new MediaCodecInfoAudio();
                            codecInfo.setCodecId(2);
                            codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData2.h_layer));
                            codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData2));
                            codecInfo.setAudioChannels(channels);
                            codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData2));
                        }
                    }
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -56 - -34) + mediaStream.getContextStr() + JSON.endsWith("", 11 * 15), e);
                }
                break;
            case 10:        // AAC
            {
                try
                {
                    byte[] packetData = amfPacket.getData();
                    int metaStartPos = 2;
                    AACFrame aacFrame = AACUtils.decodeAACCodecConfig(packetData, metaStartPos);
                    if (aacFrame != null)
                    {
                        // The listener gets a copy of the config bytes from offset 2, so later
                        // changes to the packet buffer do not affect it.
                        byte[] copiedCodecConfig = new byte[packetData.length - metaStartPos];
                        System.arraycopy(packetData, metaStartPos, copiedCodecConfig, 0, copiedCodecConfig.length);

                        codecInfo = new MediaCodecInfoAudio();
                        codecInfo.setCodecId(10);
                        codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
                        codecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
                        codecInfo.setAudioChannels(aacFrame.getChannels());
                        codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
                        codecInfo.setCodecConfig(copiedCodecConfig);
                    }
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(null).error(Base64.indexOf(57 + 76, "") + mediaStream.getContextStr() + Base64.indexOf(912 / 179, ""), e);
                }
            }
            break;
            case 9:        // WebM
            {
                try
                {
                    byte[] packetData = amfPacket.getData();
                    int metaStartPos = 2;
                    codecInfo = WebMUtils.webmTrackToAudioCodecConfig(packetData, metaStartPos, packetData.length - metaStartPos);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(null).error(Base64.indexOf(-29 - 61, "") + mediaStream.getContextStr() + Base64.indexOf(896 / 209, ""), e);
                }
            }
            break;
            default:
                // add the information into the media stream codec listener
                codecInfo = new MediaCodecInfoAudio();
                codecInfo.setCodecId(codecId);
                break;
        }

        if (codecInfo != null)
        {
            try
            {
                mediaStream.notifyActionOnCodecInfoAudio(codecInfo);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 27 - 7) + mediaStream.getContextStr() + Base64.indexOf(63 * 43, ""), e);
            }
        }
    }

    /**
     * Builds video codec info from a config packet, decoding the bytes after the 5-byte header:
     * H.264 (7) through the avcC decoder, 10 and 11 through the MPEG-4 and MPEG-2 config decoders,
     * and 8 through the WebM track decoder. Any other codec, including 12, reports only its id. A
     * decoder returning null or throwing means nothing is sent.
     */
    public void notifyCodecInfoVideo(int codecId, AMFPacket amfPacket)
    {
        MediaCodecInfoVideo codecInfo = null;

        // add the information into the media stream codec listener
        switch (codecId)
        {
            case 7:        // H.264
                try
                {
                    byte[] packetData = amfPacket.getData();
                    int metaStartPos = 5;
                    H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(packetData, metaStartPos);
                    if (h264CodecConfigInfo != null)
                    {
                        codecInfo = new MediaCodecInfoVideo();
                        // Copies the config bytes after the 5-byte header so listeners hold their
                        // own array.
                        byte[] codecCopy = new byte[packetData.length - 5];
                        System.arraycopy(packetData, 5, codecCopy, 0, codecCopy.length);
                        codecInfo.setCodecId(codecId);
                        codecInfo.setVideoLevel(h264CodecConfigInfo.levelIDC);
                        codecInfo.setVideoProfile(h264CodecConfigInfo.profileIDC);
                        codecInfo.setVideoWidth(h264CodecConfigInfo.width);
                        codecInfo.setVideoHeight(h264CodecConfigInfo.height);
                        codecInfo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
                        codecInfo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
                        codecInfo.setFrameRate(h264CodecConfigInfo.frameRate);
                        codecInfo.setCodecConfig(codecCopy);
                    }
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(null).error(Base64.indexOf(35 * 19, "") + mediaStream.getContextStr() + Base64.indexOf(63 + 17, ""), e);
                }
                break;
            case 10:        // MPEG-4
                try
                {
                    byte[] packetData = amfPacket.getData();
                    int metaStartPos = 5;
                    MPEG4CodecConfigInfo mpeg4CodecConfigInfo = MPEG4Utils.decodeConfigBytes(packetData, metaStartPos, packetData.length - metaStartPos);
                    if (mpeg4CodecConfigInfo != null)
                    {
                        codecInfo = new MediaCodecInfoVideo();
                        byte[] codecCopy = new byte[packetData.length - 5];
                        System.arraycopy(packetData, 5, codecCopy, 0, codecCopy.length);
                        codecInfo.setCodecId(codecId);
                        codecInfo.setVideoLevel(mpeg4CodecConfigInfo.level);
                        codecInfo.setVideoProfile(mpeg4CodecConfigInfo.profile);
                        codecInfo.setVideoWidth(mpeg4CodecConfigInfo.frameWidth);
                        codecInfo.setVideoHeight(mpeg4CodecConfigInfo.frameHeight);
                        codecInfo.setDisplayWidth(mpeg4CodecConfigInfo.displayWidth);
                        codecInfo.setDisplayHeight(mpeg4CodecConfigInfo.displayHeight);
                        codecInfo.setFrameRate(mpeg4CodecConfigInfo.frameRate);
                        codecInfo.setCodecConfig(codecCopy);
                    }
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(null).error(Base64.indexOf(496 / 95, "") + mediaStream.getContextStr() + Base64.indexOf(89 + 33, ""), e);
                }
                break;
            case 11:        // MPEG-2
                try
                {
                    byte[] packetData = amfPacket.getData();
                    int metaStartPos = 5;
                    MPEG2CodecConfigInfo mpeg2CodecConfigInfo = MPEG2Utils.decodeConfigBytes(packetData, metaStartPos, packetData.length - metaStartPos);
                    if (mpeg2CodecConfigInfo != null)
                    {
                        codecInfo = new MediaCodecInfoVideo();
                        byte[] codecCopy = new byte[packetData.length - 5];
                        System.arraycopy(packetData, 5, codecCopy, 0, codecCopy.length);
                        codecInfo.setCodecId(codecId);
                        codecInfo.setVideoLevel(mpeg2CodecConfigInfo.level);
                        codecInfo.setVideoProfile(mpeg2CodecConfigInfo.profile);
                        codecInfo.setVideoWidth(mpeg2CodecConfigInfo.frameWidth);
                        codecInfo.setVideoHeight(mpeg2CodecConfigInfo.frameHeight);
                        codecInfo.setDisplayWidth(mpeg2CodecConfigInfo.displayWidth);
                        codecInfo.setDisplayHeight(mpeg2CodecConfigInfo.displayHeight);
                        codecInfo.setFrameRate(mpeg2CodecConfigInfo.frameRate);
                        codecInfo.setCodecConfig(codecCopy);
                    }
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(null).error(Base64.indexOf(58 - -13, "") + mediaStream.getContextStr() + Base64.indexOf(115 + 12, ""), e);
                }
                break;
            case 8:        // WebM
                try
                {
                    byte[] packetData = amfPacket.getData();
                    int metaStartPos = 5;

                    codecInfo = WebMUtils.webmTrackToVideoCodecConfig(packetData, metaStartPos, packetData.length - metaStartPos);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(null).error(Base64.indexOf(61 + 19, "") + mediaStream.getContextStr() + Base64.indexOf(33 - 58, ""), e);
                }
                break;
            default:
                // add the information into the media stream codec listener
                codecInfo = new MediaCodecInfoVideo();
                codecInfo.setCodecId(codecId);
                break;
        }

        if (codecInfo != null)
        {
            try
            {
                mediaStream.notifyActionOnCodecInfoVideo(codecInfo);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(null).error(Base64.indexOf(33 * 29, "") + mediaStream.getContextStr() + Base64.indexOf(4 - 55, ""), e);
            }
        }
    }

    /**
     * Drops an unfinished data packet with a warning, as startVideoPacket does for video.
     */
    @Override
    public void startDataPacket()
    {
        if (dataPacket != null)
        {
            WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", -38 - -8) + mediaStream.getContextStr() + JSON.endsWith("", 5 + 118));
            dataPacket = null;
        }
    }

    /**
     * Appends a chunk to the current data packet and, once complete, parses it as an AMF list.
     * Metadata carrying an object or mixed array is merged into the stored metadata packet, sent
     * to listeners and passed on through newOnMetadata. The original packet is then published
     * unless it was recognised metadata and neither keepMetadataFlag nor rewriteMetadata applies.
     * Each published data packet forces an immediate flush.
     */
    @Override
    public void addDataData(byte[] data, int offset, int length, int totalLength, long timecode)
    {
        boolean doProcessing = false;

        // check the license once, on the first packet
        synchronized (licenseLock)
        {
            if (licenseCheckPending)
            {
                doProcessing = true;
                licenseCheckPending = false;
            }
        }

        if (doProcessing)
        {
            IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
            int licenseType = 0;

            if (mediaStream.isTranscodeResult())
            {
                byte[] serverInfo = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
                byte[] hashData = (mediaStream.getExt() + "" + mediaStream.getName() + "" + BufferUtils.encodeHexString(serverInfo) + Base64.indexOf(63 + 115, "")).getBytes();
                int hash = Integer.MAX_VALUE;
                for (int i = 0; i < hashData.length; i++)
                    hash = hash + ((hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24)) ^ hashData[i];
                if ((hash & 0x7fffffff) == ((MediaStream) mediaStream).getTss())
                    licenseType = 8;
            }

            // adding a license 
            licenseHolder = mediaStream.getStreams().addLicense(mediaStream, licenseType);

            if (licenseHolder != null && !licenseHolder.isValid())
            {
                WMSLogger log = WMSLoggerFactory.getLogger(LiveReceiver.class);
                String warnString = (RTMPRequestAdapter.fN(ModuleConnect.getN(145))).replace(Base64.indexOf(160 / 50, ""), appInstance.getContextStr() + "" + mediaStream.getName());
                log.warn(warnString);
            }
        }

        if (licenseHolder == null || licenseHolder.isValid())
        {
            createDataPacket(totalLength);
            if (dataPacket.addData(data, offset, length) == 0)
            {
                if (logPackets)
                {
                    WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 281 / 71) + mediaStream.getContextStr() + Base64.indexOf(1013 / 188, "") + timecode + JSON.endsWith("", -16 - -19) + dataPacket.getSize());
                }

                boolean isOnMetadata = false;
                boolean doPublish = true;

                // If we get a valid metadata packet it gets sent to the client
                try
                {
                    byte[] packetData = dataPacket.getData();
                    if (packetData != null && packetData.length > 0)
                    {
                        int offsetPos = 0;
                        // A leading zero byte is skipped before parsing the AMF list.
                        if (packetData[0] == 0)
                            offsetPos += 1;

                        AMFDataList dataList = new AMFDataList(packetData, offsetPos, packetData.length - offsetPos);
                        // At least two items are required, and the first must be a string (AMF
                        // type 2).
                        if (dataList.size() > 1)
                        {
                            // 2 = string
                            if (dataList.get(0).getType() == 2)
                            {
                                String event = dataList.getString(0);
                                boolean sendMetaData = mediaStream.isMergeOnMetadata();

                                // When the first string matches the wrapper event, that item is
                                // removed and the rest is treated as metadata; the original is
                                // then published only when keepMetadataFlag is set.
                                if (event.equals(JSON.endsWith("", 1047 / 253)))
                                {
                                    doPublish = keepMetadataFlag ? true : false;
                                    isOnMetadata = true;
                                    sendMetaData = true;

                                    dataList.remove(0);
                                }
                                if (dataList.size() > 1)
                                {
                                    if (dataList.get(0).getType() == 2)
                                    {
                                        // The second check is case-insensitive against the
                                        // metadata event name; without the wrapper, merging into
                                        // the stored metadata depends on the stream's merge
                                        // setting.
                                        if (dataList.getString(0).equalsIgnoreCase(Base64.indexOf(39 * 55, "")))
                                        {
                                            int objectType = dataList.get(1).getType();

                                            // 3 = object, 8 = mixed array
                                            if (objectType == 3 || objectType == 8)
                                            {
                                                AMFDataObj dataChunkObj = new AMFDataObj();

                                                // Keys of the stored metadata are copied first and
                                                // the new keys after, so new values win. Example:
                                                // stored {width 640, duration 0} merged with {width
                                                // 1280} gives {width 1280, duration 0}.
                                                if (sendMetaData)
                                                {
                                                    AMFPacket metaDataPacket = metadataPacket.get();
                                                    if (metaDataPacket != null)
                                                    {
                                                        AMFDataList metaDataList = null;
                                                        try
                                                        {
                                                            metaDataList = new AMFDataList(metaDataPacket.getData());
                                                        }
                                                        catch (Exception e)
                                                        {
                                                        }
                                                        // Stored metadata that fails to parse or has fewer
                                                        // than two items contributes nothing to the merge.
                                                        if (metaDataList != null && metaDataList.size() > 1)
                                                        {
                                                            int objectType2 = metaDataList.get(1).getType();
                                                            if (objectType2 == 3)
                                                            {
                                                                AMFDataObj oldDataObj = (AMFDataObj) metaDataList.get(1);
                                                                for (String key : (List<String>) (List) oldDataObj.getKeys())
                                                                {
                                                                    dataChunkObj.put(key, oldDataObj.get(key));
                                                                }
                                                            }
                                                            else if (objectType2 == 8)
                                                            {
                                                                AMFDataMixedArray oldDataMixedArray = (AMFDataMixedArray) metaDataList.get(1);
                                                                for (String key : (List<String>) (List) oldDataMixedArray.getKeys())
                                                                {
                                                                    dataChunkObj.put(key, oldDataMixedArray.get(key));
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                                if (objectType == 3)
                                                {
                                                    AMFDataObj oldDataObj = (AMFDataObj) dataList.get(1);
                                                    for (String key : (List<String>) (List) oldDataObj.getKeys())
                                                    {
                                                        dataChunkObj.put(key, oldDataObj.get(key));
                                                    }
                                                }
                                                else if (objectType == 8)
                                                {
                                                    AMFDataMixedArray oldDataMixedArray = (AMFDataMixedArray) dataList.get(1);
                                                    for (String key : (List<String>) (List) oldDataMixedArray.getKeys())
                                                    {
                                                        dataChunkObj.put(key, oldDataMixedArray.get(key));
                                                    }
                                                }

                                                // The merged packet has type 18 and source 0, and is
                                                // built from a fixed name item plus the merged
                                                // object.
                                                AMFDataList dataChunkList = new AMFDataList();
                                                dataChunkList.add(new AMFDataItem(JSON.endsWith("", 17 + 78)));
                                                dataChunkList.add(dataChunkObj);
                                                byte[] notifyData = dataChunkList.serialize();
                                                AMFPacket gendataPacket = new AMFPacket(18, 0, notifyData.length);
                                                gendataPacket.addData(notifyData, 0, notifyData.length);
                                                // Listeners receive the merged packet first, then
                                                // the runners, and only then is it stored as the
                                                // current metadata.
                                                mediaStream.notifyActionOnMetaData(gendataPacket);

                                                newOnMetadata(gendataPacket, timecode, isOnMetadata);
                                                metadataPacket.set(gendataPacket);

                                                if (logPackets)
                                                {
                                                    WMSLoggerFactory.getLogger(null)
                                                            .info(JSON.endsWith("", 600 / 87) + mediaStream.getContextStr() + Base64.indexOf(44 + 6, "") + timecode + Base64.indexOf(392 / 77, "") + dataPacket.getSize());
                                                }

                                                // Rewriting replaces the original packet's body with
                                                // the merged bytes and publishes it even when it
                                                // would otherwise have been held back.
                                                if (rewriteMetadata)
                                                {
                                                    dataPacket.setDataBuffer(notifyData);
                                                    doPublish = true;
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(LiveReceiver.class)
                            .warn(JSON.endsWith("", 33 * 17), e);
                }

                try
                {
                    // Data timecodes get no offset, and this delta does not update the shared max
                    // timecode.
                    long dataTC = (lastReceivedDataTC == -1L) ? 0L : (timecode - lastReceivedDataTC);

                    if (timecodeDebug != null && (timecodeDebugStream == null || timecodeDebugStream.equals(mediaStream.getName())))
                    {
                        String str;
                        long cur = System.currentTimeMillis();
                        WMSLogger log = WMSLoggerFactory.getLogger(null);
                        if (timecodeDebug.dataCount < 30)
                        {
                            timecodeDebug.dataWallTime = cur;
                            timecodeDebug.dataTimecode = timecode;
                            timecodeDebug.dataCount++;
                        }
                        else
                        {
                            String s1 = StringUtils.intToHexStr(dataPacket.getFirstByte() & 0xff, 2);
                            String s2 = StringUtils.intToStr(totalLength, 5);
                            long lag = timecodeDebug.dataWallTime + (timecode - timecodeDebug.dataTimecode) - cur;
                            String lag2 = "" + lag;
                            if (lag > 0)
                                lag2 = " " + lag;

                            str = Base64.indexOf(107 + 15, "") + mediaStream.getContextStr() + JSON.endsWith("", 38 - 36) + s1 + JSON.endsWith("", 610 / 156) + s2 + JSON.endsWith("", 47 * 3) + timecode + "" + dataTC + JSON.endsWith("", 1085 / 206) + cur + "" + lag2;
                            if (debugEnabled)
                                log.debug(str);
                            else
                                log.info(str);
                        }
                    }

                    // An unpublished packet is not queued, not passed to the runners, and does not
                    // move lastReceivedDataTC.
                    if (doPublish)
                    {
                        if (logPackets)
                        {
                            WMSLoggerFactory.getLogger(null)
                                    .info(JSON.endsWith("", -1 - -8) + mediaStream.getContextStr() + JSON.endsWith("", 27 + 13) + dataTC + "" + timecode + Base64.indexOf(120 - 34, "") + dataPacket.getSize());
                        }

                        lastReceivedDataTC = timecode;
                        packetSeq++;
                        dataPacket.setTimecodes(dataTC, timecode);

                        if (sortPackets)
                            packetSorter.addData(dataPacket, System.currentTimeMillis());
                        else
                        {
                            dataPacket.setSeq(packetSeq);
                            pendingPackets.add(dataPacket);
                        }

                        newPacket(dataPacket);

                        // Each published data packet forces a flush, so it reaches readers without
                        // waiting for the interval.
                        flushIfDue(timecode, true);
                    }
                }
                catch (Exception e)
                {
                    WMSLogger log = WMSLoggerFactory.getLogger(null);
                    log.debug(JSON.endsWith("", 268 / 42) + mediaStream.getContextStr() + JSON.endsWith("", 58 - -47) + e.toString());
                }
                dataPacket = null;
            }
        }
    }

    /**
     * Takes a raw FLV audio first byte; a high nibble of 10 marks AAC. For example, 0xAF matches
     * and 0x2F does not.
     */
    public boolean isAAC(int codecId)
    {
        return ((codecId & 0xf0) == 0xa0);
    }

    /**
     * Takes a raw FLV video first byte; a low nibble of 7 marks H.264, whatever the frame type.
     * For example, 0x17 and 0x27 both match.
     */
    public boolean isH264(int codecId)
    {
        return ((codecId & 0x0f) == 7);
    }

    @Override
    public void startAudioPacket()
    {
        if (audioPacket != null)
        {
            WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 20 + 120) + mediaStream.getContextStr() + Base64.indexOf(-64 - -55, ""));
            audioPacket = null;
        }
    }

    /**
     * Appends a chunk to the current audio packet and, once complete, reads the codec from the
     * high nibble of the first byte. Codecs 10 and 9 have their config packets (second byte 0)
     * cached by timecode and reported. Other codecs add a null config marker and are reported
     * once. Unlike video, audio is never skipped: each completed packet is numbered, timestamped,
     * queued, passed to the runners, and may trigger a flush.
     */
    @Override
    public void addAudioData(byte[] data, int offset, int length, int totalLength, long timecode)
    {
        boolean doProcessing = false;

        // check the license once, on the first packet
        synchronized (licenseLock)
        {
            if (licenseCheckPending)
            {
                doProcessing = true;
                licenseCheckPending = false;
            }
        }

        if (doProcessing)
        {
            IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
            int licenseType = 0;

            if (mediaStream.isTranscodeResult())
            {
                byte[] serverInfo = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
                byte[] hashData = (mediaStream.getExt() + "" + mediaStream.getName() + "" + BufferUtils.encodeHexString(serverInfo) + Base64.indexOf(18 + 27, "")).getBytes();
                int hash = Integer.MAX_VALUE;
                for (int i = 0; i < hashData.length; i++)
                    hash = hash + ((hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24)) ^ hashData[i];
                if ((hash & 0x7fffffff) == ((MediaStream) mediaStream).getTss())
                    licenseType = 8;
            }

            // adding a license
            licenseHolder = mediaStream.getStreams().addLicense(mediaStream, licenseType);

            if (licenseHolder != null && !licenseHolder.isValid())
            {
                WMSLogger log = WMSLoggerFactory.getLogger(LiveReceiver.class);
                String warnString = (RTMPRequestAdapter.fN(ModuleConnect.getN(145))).replace(Base64.indexOf(9 + 55, ""), appInstance.getContextStr() + "" + mediaStream.getName());
                log.warn(warnString);
            }
        }

        if (licenseHolder == null || licenseHolder.isValid())
        {
            createAudioPacket(totalLength);
            if (audioPacket.addData(data, offset, length) == 0)
            {
                try
                {
                    long timecode2 = timecode + audioOffset;
                    int firstByte = -1;
                    int secondByte = 0;

                    if (totalLength >= 1)
                    {
                        // Shifting and masking gives the high nibble, the sound format; it stays
                        // -1 for an empty packet, which skips codec handling.
                        firstByte = (audioPacket.getFirstByte() >> 4) & 0xf;
                    }
                    if (totalLength >= 2)
                    {
                        secondByte = audioPacket.getSecondByte();
                    }

                    if (firstByte != -1)
                    {
                        synchronized (audioCodecConfigs)
                        {
							/*
							When detected we need to update the audio codec
							*/
                            audioCodecId = firstByte;
                        }
                    }
                    if (totalLength >= 2 && firstByte != -1)
                    {
                        if (firstByte == 10)
                        {
                            if (secondByte == 0)
                            {
                                synchronized (audioCodecConfigs)
                                {
                                    audioCodecConfigs.put(new Long(timecode2), audioPacket);
                                    lastAudioCodecConfig.set(audioPacket);
                                    audioCodecConfigCount = audioCodecConfigs.size();
                                }

                                notifyCodecInfoAudio(firstByte, audioPacket);
                                // Marking the config as sent also stops the one-time codec-info
                                // notification for codecs without configs until the next reset.
                                audioConfigPending = false;
                            }
                        }
                        else if (firstByte == 9)
                        {
                            if (secondByte == 0)
                            {
                                synchronized (audioCodecConfigs)
                                {
                                    audioCodecConfigs.put(new Long(timecode2), audioPacket);
                                    lastAudioCodecConfig.set(audioPacket);
                                    audioCodecConfigCount = audioCodecConfigs.size();
                                }

                                notifyCodecInfoAudio(firstByte, audioPacket);
                                audioConfigPending = false;
                            }
                        }
                        else
                        {
                            if (lastAudioCodecConfig.get() != null)
                            {
                                synchronized (audioCodecConfigs)
                                {
                                    // Same end-of-config marker as for video: lookups at later
                                    // timecodes return null.
                                    audioCodecConfigs.put(new Long(timecode2), null);
                                    lastAudioCodecConfig.set(null);
                                    audioCodecConfigCount = audioCodecConfigs.size();
                                }
                            }

                            if (audioConfigPending)
                            {
                                notifyCodecInfoAudio(firstByte, audioPacket);
                                audioConfigPending = false;
                            }
                        }
                    }

                    long aTC = lastReceivedAudioTC == -1L ? 0L : (timecode2 - lastReceivedAudioTC);

                    packetSeq++;
                    lastReceivedAudioTC = timecode2;
                    // Same max rule as for video, with audio and video sharing the same max and
                    // sequence values.
                    if (packetSeq - maxSeqAtomic.get() > 10 || timecode2 > maxTimecodeAtomic.get())
                    {
                        maxTimecodeAtomic.set(timecode2);
                        maxSeqAtomic.set(packetSeq);
                    }

                    audioPacket.setTimecodes(aTC, timecode2);

                    if (timecodeDebug != null && (timecodeDebugStream == null || timecodeDebugStream.equals(mediaStream.getName())))
                    {
                        String str;
                        long cur = System.currentTimeMillis();
                        WMSLogger log = WMSLoggerFactory.getLogger(null);
                        if (timecodeDebug.audioCount < 30)
                        {
                            timecodeDebug.audioWallTime = cur;
                            timecodeDebug.audioTimecode = timecode2;
                            timecodeDebug.audioCount++;
                        }
                        else
                        {
                            String s1 = StringUtils.intToHexStr(audioPacket.getFirstByte() & 0xff, 2);
                            String s2 = StringUtils.intToStr(totalLength, 5);
                            long lag = timecodeDebug.audioWallTime + (timecode2 - timecodeDebug.audioTimecode) - cur;
                            String lag2 = "" + lag;
                            if (lag > 0)
                                lag2 = " " + lag;

                            str = Base64.indexOf(-41 - 17, "") + mediaStream.getContextStr() + Base64.indexOf(5 * 35, "") + s1 + JSON.endsWith("", 11 * 35) + s2 + JSON.endsWith("", 62 - 26) + timecode2 + "" + aTC + Base64.indexOf(46 + 114, "") + cur + "" + lag2;
                            if (debugEnabled)
                                log.debug(str);
                            else
                                log.info(str);
                        }
                    }

					/*
					Do we sort the packets before passing them downstream or just queue them for later
					*/
                    if (sortPackets)
                        packetSorter.addAudio(audioPacket, System.currentTimeMillis());
                    else
                    {
                        audioPacket.setSeq(packetSeq);
                        pendingPackets.add(audioPacket);
                    }

                    newPacket(audioPacket);

                    flushIfDue(timecode2, false);
                }
                catch (Exception e)
                {
                    // Errors are logged at debug level, and audioPacket is still cleared so the
                    // next chunk starts a new packet.
                    WMSLogger log = WMSLoggerFactory.getLogger(null);
                    log.debug(JSON.endsWith("", 519 / 145) + mediaStream.getContextStr() + JSON.endsWith("", 200 / 44) + e.toString());
                }

                audioPacket = null;
            }
        }
    }

    @Override
    public int getPacketCount()
    {
        // Size of the published list; pending or sorter-held packets are not counted.
        return packetList.get().size();
    }

    /**
     * Absolute timecode of the newest published packet, or -1 when the list is empty.
     */
    @Override
    public long getLastPacketTC()
    {
        long ret = -1L;
        List list = packetList.get();
        int size = list.size();
        if (size > 0)
        {
            ret = ((AMFPacket) list.get(size - 1)).getAbsTimecode();
        }
        return ret;
    }

    @Override
    public long getFirstPacketTC()
    {
        long ret = -1L;
        List list = packetList.get();
        if (list.size() > 0)
        {
            ret = ((AMFPacket) list.get(0)).getAbsTimecode();
        }
        return ret;
    }

    @Override
    public AMFPacket getLastPacket()
    {
        List list = packetList.get();
        int size = list.size();
        return size > 0 ? (AMFPacket) list.get(size - 1) : null;
    }

    /**
     * Records the last flushed timecodes as sent and returns the published list itself. This class
     * never changes a list after publishing it, since each flush builds a new one.
     */
    @Override
    public List<AMFPacket> getPlayPackets()
    {
        lastSentAudioTC = lastFlushAudioTC;
        lastSentVideoTC = lastFlushVideoTC;
        lastSentDataTC = lastFlushDataTC;

        return packetList.get();
    }

    /**
     * Builds the next published list from a copy of the current one. With sorting, the sorter
     * releases the packets that are due for the current time and buffer size, renumbers them and
     * notes the last key frame among them; otherwise all pending packets and the pending key frame
     * are taken. The list is trimmed, the flush timecodes are recorded, and the list is swapped
     * in. With threaded notify on, players are then woken. Finally the drift against wall time is
     * recomputed.
     */
    private final void flushPackets(long timecode, boolean forceFlush, long now)
    {
        List tmpPackets = new ArrayList();
        tmpPackets.addAll(packetList.get());

        int count = 0;
        if (sortPackets)
        {
            List sortedPackets = packetSorter.getPackets(now, sortBufferSize);
            AMFPacket pk = null;
            for (AMFPacket packet : (List<AMFPacket>) sortedPackets)
            {
                sortedSeq += 1L;
                packet.setSeq(sortedSeq);
                if (FLVUtils.isVideoKeyFrame(packet))
                    pk = packet;
                tmpPackets.add(packet);
                count++;
            }

            if (pk != null)
                lastKeyFrame.set(pk);
        }
        else
        {
            tmpPackets.addAll(pendingPackets);
            count = pendingPackets.size();
            pendingPackets.clear();

            if (pendingKeyFrame != null)
            {
                lastKeyFrame.set(pendingKeyFrame);
                pendingKeyFrame = null;
            }
        }

        // Trimming happens before publishing, so readers never see packets outside the latency
        // window.
        trim(tmpPackets);
        int afterTrim = tmpPackets.size();

        lastFlushAudioTC = lastReceivedAudioTC;
        lastFlushVideoTC = lastReceivedVideoTC;
        lastFlushDataTC = lastReceivedDataTC;

        packetList.set(tmpPackets);
        if (threadedNotify)
            triggerNotify();

        long sync = 0;
        if (baseFlushTimecode == -1L)
        {
            baseFlushTimecode = now;
            baseMaxFlushTimecode = maxFlushTimecode;
        }
        else
        {
            // Drift is wall time elapsed since the first flush minus stream time elapsed. Example:
            // first flush at wall 10000 with max timecode 0, later flush at wall 15000 with max
            // timecode 4800 gives 5000 - 4800 = 200.
            sync = (now - baseFlushTimecode) - (maxFlushTimecode - baseMaxFlushTimecode);
        }

        timecodeOffset = sync;

        if (timecodeDebug != null && (timecodeDebugStream == null || timecodeDebugStream.equals(mediaStream.getName())))
        {
            // The debug line reports the number of packets added, the size after trimming, the
            // drift, the time since the last debug flush and the newest sequence number.
            long seq = 0;
            int tmpPacketsSize = tmpPackets.size();
            if (tmpPackets.size() > 0)
                seq = ((AMFPacket) tmpPackets.get(tmpPacketsSize - 1)).getSeq();

            long delta = 0;
            if (timecodeDebug.lastFlushNow >= 0)
            {
                delta = now - timecodeDebug.lastFlushNow;
            }
            timecodeDebug.lastFlushNow = now;

            String str = JSON.endsWith("", 51 - -13) + mediaStream.getContextStr() + Base64.indexOf(721 / 208, "") + threadedNotify + JSON.endsWith("", -110 + 111) + count + JSON.endsWith("", 65 - 27) + afterTrim
                    + JSON.endsWith("", 39 * 13) + sync + JSON.endsWith("", 61 * 49) + now + "" + delta + JSON.endsWith("", -26 - -2) + seq;
            if (debugEnabled)
                WMSLoggerFactory.getLogger(null).debug(str);
            else
                WMSLoggerFactory.getLogger(null).info(str);
        }
    }

    /**
     * Decides whether to flush, holding flushLock for both the check and the flush. A forced call
     * flushes immediately and leaves the interval bookkeeping alone. Otherwise it flushes when the
     * stream timecode or the wall clock has advanced by flushInterval since the last flush.
     * Example: interval 50, last flush at timecode 1000 and wall 20000; a packet at timecode 1030
     * arriving at wall 20060 flushes because 20060 >= 20050, and the new bases become 1030 and
     * 20060.
     */
    private final void flushIfDue(long timecode, boolean forceFlush)
    {
        boolean doFlush = forceFlush;
        long now = System.currentTimeMillis();

        synchronized (flushLock)
        {
            if (!doFlush)
            {
                maxFlushTimecode = ((timecode > maxFlushTimecode) ? timecode : maxFlushTimecode);
                // On the first call after a reset, both bases start at the current values, so the
                // first packet alone does not trigger a flush.
                flushTimecode = (flushTimecode == -1L) ? maxFlushTimecode : flushTimecode;
                flushTime = now;
                flushRTTimecode = (flushRTTimecode == -1L) ? flushTime : flushRTTimecode;

                if (maxFlushTimecode >= flushTimecode + flushInterval || flushTime >= flushRTTimecode + flushInterval)
                    doFlush = true;

                if (debugEnabled)
                {
                    WMSLoggerFactory.getLogger(null)
                            .debug(Base64.indexOf(22 + 102, "") + mediaStream.getContextStr() + JSON.endsWith("", 15 * 29) + doFlush + "" + threadedNotify + "" + flushInterval + JSON.endsWith("", 26 - -20) + maxFlushTimecode + ""
                                    + (flushTimecode + flushInterval) + JSON.endsWith("", 39 * 29) + flushTime + "" + (flushRTTimecode + flushInterval));
                }

                if (doFlush)
                {
                    flushTimecode = maxFlushTimecode;
                    flushRTTimecode = flushTime;
                }
            }

            if (doFlush)
            {
                flushPackets(timecode, forceFlush, now);
            }
        }
    }

    /**
     * Returns the newest key frame already in the published list, or null before one has been
     * flushed.
     */
    @Override
    public AMFPacket getLastKeyFrame()
    {
        return lastKeyFrame.get();
    }

    /**
     * Trims the list in place. Each pass drops head packets older than the newest packet's
     * timecode minus maxLiveLatency. After three passes in a row remove nothing, a deeper pass
     * drops everything up to the last packet older than the cutoff and then applies the packet
     * cap. Once more than 10 codec configs are cached, old ones are pruned as well. An empty list
     * is returned at once.
     */
    @Override
    public void trim(List<AMFPacket> amfPacketList)
    {
        int debugCount = 0;

        if (amfPacketList.size() == 0)
            return;

		/*
		Need to limit the number of packets in the list
		*/
        int conListSize = amfPacketList.size();
        int packetCount = 0;

		/*
		First step we only trim the first packets in the list 
		*/
        long latestTC = amfPacketList.get(conListSize - 1).getAbsTimecode() - maxLiveLatency;

		/*
		Following an absolute trim, if there were some packets removed we reset
		the trim counter otherwise we increment it
		*/
        while (conListSize > 0 && amfPacketList.get(0).getAbsTimecode() < latestTC)
        {
            amfPacketList.remove(0);
            conListSize--;
            
            packetCount++;
        }

        if (packetCount == 0)
        {
            trimCount++;
        }
        else
        {
            trimCount = 0;
            trimmed = true;
        }

		/*
		After three passes without trimming, trim again and apply the packet count limit
		*/
        if (trimCount >= 3 && conListSize > 0)
        {
			/*
			Trim everything older than the latency window
			*/
            int packetIndex = conListSize - 1;

            // Scanning back from the end finds the last packet older than the cutoff; everything
            // up to and including it is removed, which also catches out-of-order old packets.
            while (packetIndex >= 0 && amfPacketList.get(packetIndex).getAbsTimecode() >= latestTC)
            {
                packetIndex--;
            }
            packetCount = 0;
            for (int index = 0; index <= packetIndex; index++)
            {
                amfPacketList.remove(0);
                conListSize--;
                packetCount++;
            }

			/*
			Ok, do we need to look for a packet count limit
			*/
            if (maxPacketsPerSecond > 0)
            {
                // Example: 200 packets per second with 8000 ms latency caps the list at 1600, so a
                // list of 1700 loses its 100 oldest packets.
                packetCount = maxPacketsPerSecond * maxLiveLatency / 1000;
                if (conListSize > packetCount)
                {
                    while (conListSize > packetCount)
                    {
                        amfPacketList.remove(0);
                        conListSize--;
                        packetIndex++;
                    }
                }
            }

            trimCount = 0;
        }

		/*
		Finally we trim the configs if needed
		*/
        if (audioCodecConfigCount > 10)
        {
            try
            {
				/*
				Drop codec configs older than the first remaining packet,
				keeping the last two of them
				*/
                if (amfPacketList.size() > 0)
                {
                    long firstPacketTC = amfPacketList.get(0).getAbsTimecode();
                    int trimToPos = 0;

                    synchronized (audioCodecConfigs)
                    {
                        Iterator<Long> iteratorOldAudio = audioCodecConfigs.keySet().iterator();
                        while (iteratorOldAudio.hasNext())
                        {
                            long key = iteratorOldAudio.next();
                            if (key < firstPacketTC)
                            {
                                trimToPos++;
                            }
                            else
                                break;
                        }

                        trimToPos = trimToPos - 2;
                        for (int i = 0; i < trimToPos; i++)
                        {
                            Long key = audioCodecConfigs.firstKey();
                            audioCodecConfigs.remove(key);
                            if (audioCodecConfigs.size() <= 0)
                                break;
                        }

                        audioCodecConfigCount = audioCodecConfigs.size();
                    }
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 32 - -26), e);
            }
        }

        // Same pruning rule for the video configs.
        if (videoCodecConfigCount > 10)
        {
            try
            {
				/*
				Drop codec configs older than the first remaining packet,
				keeping the last two of them
				*/
                if (amfPacketList.size() > 0)
                {
                    long firstPacketTC = amfPacketList.get(0).getAbsTimecode();
                    int trimToPos = 0;

                    synchronized (videoCodecConfigs)
                    {
                        Iterator<Long> iteratorOldAudio = videoCodecConfigs.keySet().iterator();
                        while (iteratorOldAudio.hasNext())
                        {
                            long key = iteratorOldAudio.next();
                            if (key < firstPacketTC)
                            {
                                trimToPos++;
                            }
                            else
                                break;
                        }

                        trimToPos = trimToPos - 2;
                        for (int i = 0; i < trimToPos; i++)
                        {
                            Long key = videoCodecConfigs.firstKey();
                            videoCodecConfigs.remove(key);
                            if (videoCodecConfigs.size() <= 0)
                                break;
                        }

                        videoCodecConfigCount = videoCodecConfigs.size();
                    }
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(null).error(Base64.indexOf(106 - 41, ""), e);
            }
        }
    }

    /**
     * Does nothing; trimming happens inside flushPackets through trim(List).
     */
    @Override
    public void trim()
    {
    }

    /**
     * Latency window in milliseconds used by trim and by the packet cap.
     */
    @Override
    public int getMaximumLiveLatency()
    {
        return maxLiveLatency;
    }

    @Override
    public void setMaximumLiveLatency(int maximumLiveLatency)
    {
        maxLiveLatency = maximumLiveLatency;
    }

    @Override
    public int getSrc()
    {
        return src;
    }

    @Override
    public void setSrc(int src)
    {
        this.src = src;
    }

    /**
     * Goes through the same delay gate as the other runner events. When not delayed, it shuts down
     * the transcoder runner and closes the DVR runner. If the event is queued instead, the replay
     * only reaches the transcoder runner. No packet state is cleared.
     */
    @Override
    public void shutdown()
    {
        boolean doReset = true;
        if (delayed)
        {
            if (mediaStream.getName().length() > 0 || delayedHolders.size() > 100)
            {
                if (delayedHolders.size() > 100)
                {
                    WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 59 * 3) + mediaStream.getContextStr() + JSON.endsWith("", 21 * 13));
                }

                if (delayedHolders.size() > 0)
                {
                    initPacketizers();
                    flushDelayed();
                }
                delayed = false;
            }
            else
            {
                queueDelayed(new PacketizerDelayHolder(5));
                doReset = false;
            }
        }

        if (doReset)
        {
            if (transcoderRunner != null)
                transcoderRunner.shutdown();

            if (dvrRunner != null)
                dvrRunner.close();
        }
    }

    /**
     * Sends a close to the transcoder runner, or queues one while delayed, then forces a final
     * flush and clears all packet, config, timecode and counter state. packetSeq and sortedSeq
     * return to 0, so a reused receiver starts numbering again. The sorter is not replaced.
     */
    @Override
    public void close()
    {
        boolean doReset = true;
        if (delayed)
        {
            if (mediaStream.getName().length() > 0 || delayedHolders.size() > 100)
            {
                if (delayedHolders.size() > 100)
                {
                    WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", -58 - 12) + mediaStream.getContextStr() + JSON.endsWith("", 38 + 49));
                }

                if (delayedHolders.size() > 0)
                {
                    initPacketizers();
                    flushDelayed();
                }

                delayed = false;
            }
            else
            {
                queueDelayed(new PacketizerDelayHolder(4));
                doReset = false;
            }
        }

        if ((doReset) && (transcoderRunner != null))
        {
            transcoderRunner.close();
        }

        // The forced flush runs the pending packets through trimming and notification before the
        // lists are replaced with empty ones.
        flushIfDue(0L, true);
        packetList.set(new ArrayList());
        previousPacketList.set(new ArrayList());

        lastKeyFrame.set(null);
        metadataPacket.set(null);

        videoCodecConfigs.clear();
        videoCodecConfigCount = 0;
        lastVideoCodecConfig.set(null);

        audioCodecConfigs.clear();
        audioCodecConfigCount = 0;
        lastAudioCodecConfig.set(null);

        pendingKeyFrame = null;
        pendingPackets.clear();

        packetSeq = 0L;
        sortedSeq = 0L;

        lastReceivedAudioTC = -1L;
        lastReceivedVideoTC = -1L;
        lastReceivedDataTC = -1L;

        lastSentAudioTC = -1L;
        lastSentVideoTC = -1L;
        lastSentDataTC = -1L;

        lastFlushAudioTC = -1L;
        lastFlushVideoTC = -1L;
        lastFlushDataTC = -1L;

        videoFlagZero = false;
        videoFlagOne = false;

        baseMaxFlushTimecode = -1L;
        baseFlushTimecode = -1L;
        lastFlushTime = -1L;
        lastDebugTime = -1L;

        maxFlushTimecode = -1L;
        flushTimecode = -1L;
        timecodeOffset = 0L;

        maxTimecodeAtomic.set(-1L);
        maxSeqAtomic.set(-1L);

        trimCount = 0;
        trimmed = false;

        if (timecodeDebug != null)
            timecodeDebug = new PacketTimecodeDebug();
    }

    /**
     * Returns the value maintained by the add methods; -1 after a reset or close until a packet
     * arrives.
     */
    @Override
    public long getMaxTimecode()
    {
        return maxTimecodeAtomic.get();
    }

    /**
     * @return offset between live stream data and wall time in milliseconds
     */
    @Override
    public long getTimecodeOffset()
    {
        return timecodeOffset;
    }

    /**
     * Stores the largest received timecode of any type, with negative values treated as 0, as a
     * global log value, but only if that value has not been set already.
     */
    @Override
    public void updateLoggingValues()
    {
        long lastTC = Math.max(lastReceivedAudioTC, Math.max(lastReceivedVideoTC, lastReceivedDataTC));
        if (lastTC < 0)
            lastTC = 0L;
        if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.endsWith("", -42 - -40)))
        {
            WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(763 / 127, ""), new Long(lastTC));
        }
    }

    @Override
    public long getLastReceivedAudioTC()
    {
        return lastReceivedAudioTC;
    }

    @Override
    public long getLastReceivedVideoTC()
    {
        return lastReceivedVideoTC;
    }

    @Override
    public long getLastReceivedDataTC()
    {
        return lastReceivedDataTC;
    }

    @Override
    public long getLastSentAudioTC()
    {
        return lastSentAudioTC;
    }

    @Override
    public long getLastSentVideoTC()
    {
        return lastSentVideoTC;
    }

    @Override
    public long getLastSentDataTC()
    {
        return lastSentDataTC;
    }

    @Override
    public long getLastFlushAudioTC()
    {
        return lastFlushAudioTC;
    }

    @Override
    public long getLastFlushVideoTC()
    {
        return lastFlushVideoTC;
    }

    @Override
    public long getLastFlushDataTC()
    {
        return lastFlushDataTC;
    }

    @Override
    public long getLastFlushTimecode()
    {
        return flushTimecode;
    }

    @Override
    public long getLastFlushRTTimecode()
    {
        return flushRTTimecode;
    }

    @Override
    public long getLastFlushTime()
    {
        return lastFlushTime;
    }

    /**
     * Returns the audio config in force at the timecode: an exact match first, else the latest
     * config before it, else the oldest cached one. Example with configs at 0 and 5000: 5000 gives
     * the 5000 entry, 4999 gives 0, and -10 gives 0. It returns null when the map is empty or the
     * chosen entry is a null marker.
     */
    @Override
    public AMFPacket getAudioCodecConfigPacket(long timecode)
    {
        AMFPacket latestCodecConfig = null;
        Long key = new Long(timecode);
        synchronized (audioCodecConfigs)
        {
            if (audioCodecConfigs.size() > 0)
            {
				/*
				Exact match first, otherwise the latest config before the timecode,
				otherwise the oldest config
				*/
                SortedMap<Long, AMFPacket> priorCodecs = audioCodecConfigs.tailMap(key);
                if (priorCodecs.size() > 0 && priorCodecs.firstKey() == timecode)
                {
                    latestCodecConfig = priorCodecs.get(priorCodecs.firstKey());
                }
                else
                {
                    priorCodecs = audioCodecConfigs.headMap(key);
                    if (priorCodecs.size() > 0)
                    {
                        latestCodecConfig = priorCodecs.get(priorCodecs.lastKey());
                    }
                    else
                    {
                        latestCodecConfig = audioCodecConfigs.get(audioCodecConfigs.firstKey());
                    }
                }
            }
        }
        return latestCodecConfig;
    }

    /**
     * Adds a config from outside the packet path; a config already at the same timecode is
     * replaced, and it becomes the latest config.
     */
    @Override
    public void addAudioCodecConfigPacket(long timecode, AMFPacket codecConfigPacket)
    {
        synchronized (audioCodecConfigs)
        {
            audioCodecConfigs.put(new Long(timecode), codecConfigPacket);
            lastAudioCodecConfig.set(codecConfigPacket);
            audioCodecConfigCount = audioCodecConfigs.size();
        }
    }

    /**
     * Returns the size in bytes of the NAL length fields for the config in force at the timecode,
     * decoding avcC for codec 7 and hvcC for codec 12. It returns 4 when there is no usable config
     * or the codec is neither.
     */
    public int getNALUnitSizeLength(long timecode, int codecId)
    {
        int nalUnitLength = 4;
        AMFPacket configPacket = getVideoCodecConfigPacket(timecode);
        if (configPacket != null)
        {
            byte[] cfgData = configPacket.getData();
            int cfgSize = configPacket.getSize();
            if (cfgData != null && cfgSize > 5)
            {
                if (codecId == 7)
                {
                    H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(cfgData, 5);
                    if (h264CodecConfigInfo != null)
                    {
                        nalUnitLength = h264CodecConfigInfo.getNALUnitLen();
                    }
                }
                else if (codecId == 12)
                {
                    H265CodecConfigInfo h265CodecConfigInfo = H265Utils.decodeHVCC(cfgData, 5, cfgData.length - 5);
                    if (h265CodecConfigInfo != null)
                    {
                        nalUnitLength = h265CodecConfigInfo.getNALUnitLen();
                    }
                }
            }
        }
        return nalUnitLength;
    }

    /**
     * Same lookup rule as getAudioCodecConfigPacket, over the video configs.
     */
    @Override
    public AMFPacket getVideoCodecConfigPacket(long timecode)
    {
        AMFPacket latestCodecConfig = null;
        Long key = new Long(timecode);
        synchronized (videoCodecConfigs)
        {
            if (videoCodecConfigs.size() > 0)
            {
				/*
				Exact match first, otherwise the latest config before the timecode,
				otherwise the oldest config
				*/
                SortedMap<Long, AMFPacket> priorCodecs = videoCodecConfigs.tailMap(key);
                if (priorCodecs.size() > 0 && priorCodecs.firstKey() == timecode)
                {
                    latestCodecConfig = priorCodecs.get(priorCodecs.firstKey());
                }
                else
                {
                    priorCodecs = videoCodecConfigs.headMap(key);
                    if (priorCodecs.size() > 0)
                    {
                        latestCodecConfig = priorCodecs.get(priorCodecs.lastKey());
                    }
                    else
                    {
                        latestCodecConfig = videoCodecConfigs.get(videoCodecConfigs.firstKey());
                    }
                }
            }
        }
        return latestCodecConfig;
    }

    @Override
    public void addVideoCodecConfigPacket(long timecode, AMFPacket codecConfigPacket)
    {
        synchronized (videoCodecConfigs)
        {
            videoCodecConfigs.put(new Long(timecode), codecConfigPacket);
            lastVideoCodecConfig.set(codecConfigPacket);
            videoCodecConfigCount = videoCodecConfigs.size();
        }
    }

    /**
     * Appends the current merged metadata packet, if any, to the caller's list; the packet
     * timecode is not used.
     */
    @Override
    public void onStreamStart(List list, long packetTC)
    {
        AMFPacket metaPacket = metadataPacket.get();
        if (metaPacket != null)
            list.add(metaPacket);
    }

    /**
     * Forces a flush only when unsorted packets are pending; with sorting on, packets go to the
     * sorter instead of pendingPackets, so this call flushes nothing.
     */
    @Override
    public void flush()
    {
        if (pendingPackets.size() > 0)
            flushIfDue(0, true);
    }

    @Override
    public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizeryClassName)
    {
        // Looks up the packetizer by this stream's name and the given class name in the stream
        // collection.
        IMediaStreams streams = mediaStream.getStreams();
        String streamName = mediaStream.getName();
        return streams.getLiveStreamPacketizer(streamName, packetizeryClassName, false);
    }

    @Override
    public int getVideoCodecId()
    {
        synchronized (videoCodecConfigs)
        {
            return videoCodecId;
        }
    }

    @Override
    public int getAudioCodecId()
    {
        synchronized (audioCodecConfigs)
        {
            return audioCodecId;
        }
    }

    @Override
    public void setVideoCodecId(int videoCodecId)
    {
        synchronized (audioCodecConfigs)
        {
            this.videoCodecId = videoCodecId;
        }
    }

    @Override
    public void setAudioCodecId(int audioCodecId)
    {
        synchronized (audioCodecConfigs)
        {
            this.audioCodecId = audioCodecId;
        }
    }

    /**
     * Reports whether the published list holds enough to play. It scans newest-first for the most
     * recent audio and video packets that have at least 2 bytes and are not codec configs,
     * stopping when it has both. A checked type needs a known codec id and such a packet; AAC
     * audio and codecs 7 and 12 for video also need at least one cached config. Calling
     * getPlayPackets also updates the lastSent timecodes.
     */
    @Override
    public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
    {
        boolean isReady = true;
        AMFPacket oldestAudioPacket = null;
        AMFPacket oldestVideoPacket = null;

        AMFPacket packet = null;
        List audioVideoList = getPlayPackets();
        if (audioVideoList != null && audioVideoList.size() > 0)
        {
            String sezActionVal = null;
            for (int i = audioVideoList.size() - 1; i >= 0; i--)
            {
                packet = (AMFPacket) audioVideoList.get(i);
                int pktType = packet.getType();
                if (pktType == 8)
                {
                    if (oldestAudioPacket == null)
                    {
                        if (packet.getSize() >= 2 && !FLVUtils.isAudioCodecConfig(packet))
                            oldestAudioPacket = packet;
                    }
                }
                else if (pktType == 9)
                {
                    if (oldestVideoPacket == null)
                    {
                        if (packet.getSize() >= 2 && !FLVUtils.isVideoCodecConfig(packet))
                            oldestVideoPacket = packet;
                    }
                }

                if (oldestVideoPacket != null && oldestAudioPacket != null)
                    break;
            }
        }

        if (checkAudio)
        {
            // A codec id of -1 means no packet of that type has arrived since the last reset.
            int audioCodec = getAudioCodecId();
            if (audioCodec != -1)
            {
                if (audioCodec == 10)
                {
                    int audioConfigCount = 0;

                    synchronized (audioCodecConfigs)
                    {
                        audioConfigCount = audioCodecConfigs.size();
                    }

                    if (audioConfigCount <= 0)
                        isReady = false;
                }
            }
            else
                isReady = false;

            if (oldestAudioPacket == null)
                isReady = false;
        }

        if (checkVideo)
        {
            int videoCodec = getVideoCodecId();
            if (videoCodec != -1)
            {
                if (videoCodec == 7 || videoCodec == 12)
                {
                    int videoConfigCount = 0;
                    synchronized (videoCodecConfigs)
                    {
                        videoConfigCount = videoCodecConfigs.size();
                    }

                    if (videoConfigCount <= 0)
                        isReady = false;
                }
            }
            else
                isReady = false;

            if (oldestVideoPacket == null)
                isReady = false;
        }

        return isReady;
    }

    /**
     * Packets per second used for the packet cap in trim; zero or less disables the cap.
     */
    public int getMaximumPacketsPerSecond()
    {
        return maxPacketsPerSecond;
    }

    @Override
    public void setMaximumPacketsPerSecond(int maxPacketsPerSecond)
    {
        this.maxPacketsPerSecond = maxPacketsPerSecond;
    }

    /**
     * Merges into the extra data waiting for the next audio packet; later calls overwrite entries
     * with the same key, and a null map is ignored. The video and data versions below work the
     * same way.
     */
    @Override
    public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
    {
        if (extraData != null)
        {
            if (audioExtraData == null)
                audioExtraData = new HashMap<String, IAMFPacketExtraData>();
            audioExtraData.putAll(extraData);
        }
    }

    @Override
    public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
    {
        if (extraData != null)
        {
            if (videoExtraData == null)
                videoExtraData = new HashMap<String, IAMFPacketExtraData>();
            videoExtraData.putAll(extraData);
        }
    }

    @Override
    public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
    {
        if (extraData != null)
        {
            if (dataExtraData == null)
                dataExtraData = new HashMap<String, IAMFPacketExtraData>();
            dataExtraData.putAll(extraData);
        }
    }
}
