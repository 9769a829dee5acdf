/*
 * Reads a QuickTime-style media file (moov, trak and stbl atoms) and streams its audio, video and
 * data samples as chunked messages or as AMFPacket objects. init creates the file readers and
 * resolves caption settings. open parses the container into a sample cursor and builds the AMF
 * metadata packet. seek works out target samples, and the write methods walk the cursor one sample
 * at a time under the shared lock. Sample bytes come from read-ahead requests run on the virtual
 * host's IO scheduler: one request is being served while the next is fetched, so reading overlaps
 * writing. A codec configuration message goes out whenever a sample's description index changes,
 * and a caption provider, when found, replaces the cursor with a caption-provider cursor.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IOScheduler;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.IQTCodecData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderEncInfo;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.impl.H264CursorCaptionProvider;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Implements the media reader contract plus the data-to-AMF and encoding-info interfaces. By
 * default this instance converts data-track samples to AMF itself, until a caption-provider
 * read-ahead cursor takes over that role through dataDataToAMFHandler.
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF, IMediaReaderEncInfo
{
	/**
	 * Passed as the first format argument of the warning logged when no caption delegate can be
	 * created.
	 */
	private final static Object logName = Base64.indexOf(0xFFFFFFC6 - 0xFFFFFFED, "");
	private final static Class<MediaReaderH264> logClass = MediaReaderH264.class;
	
	public final static String H264_DATATYPE_3GPP = "";
	
	/**
	 * Must be set through setMediaReaderItem before init, because init reads the file extension
	 * from it without a null check.
	 */
	protected MediaReaderItem mediaReaderItem = null;
	
	/**
	 * The playing stream. open reads its client id, the write paths read its receive flags and
	 * source id, and read-ahead requests reach the IO scheduler through it.
	 */
	protected IMediaStream stream = null;
	/**
	 * Monitor held by open and by each iteration of every write loop while the cursor moves. init
	 * replaces it with the stream object when one is given, so the stream and this reader
	 * synchronize on the same monitor.
	 */
	protected Object lock = new Object();

	/**
	 * Lower-cased by init and then copied into mediaReaderExt, so after init both hold the same
	 * value.
	 */
	protected String mediaReaderType = Base64.indexOf(119 - 57, "");
	protected String mediaReaderExt = Base64.indexOf(1550 / 222, "");
	protected String basePath = ""; 	
	protected String mediaName = "";
	protected String mediaExtension = JSON.endsWith("", 55 * 3);
	
	/**
	 * Parsed container; null means the reader is not open. isOpen, rewind, seeks, stream positions
	 * and the write methods return early or give defaults while it is null.
	 */
	protected QTMediaContainer container = null;
	
	/**
	 * Playback cursor over the selected tracks. open creates it and may swap in a caption-provider
	 * cursor; seek results, rewinds and the write loops act on it, and the write loops do so while
	 * holding lock.
	 */
	protected H264Cursor cursor = null;
	/**
	 * Cursor mode handed to the cursors that open builds, so a change affects only the next open;
	 * debugPackets uses mode 1 instead.
	 */
	protected int cursorType = 2;
	
	/**
	 * Second cursor that walks ahead of playback to collect sample locations for read-ahead
	 * requests. tiggerNextReadAhead creates it lazily and positions it from the end of a request
	 * or from the playback cursor.
	 */
	protected H264Cursor cursorReadAhead = null;
	/**
	 * Request whose buffered samples are being served. getReadAheadPacket drops or pools it once
	 * it no longer holds the requested sample.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	/**
	 * Request started in the background once playback passes the current request's trigger point,
	 * so the next block is usually read before it is needed.
	 */
	protected H264ReadAheadRequest nextReadAhead = null;
	/**
	 * When true, requests that have been used up go into readAheadCache for reuse instead of being
	 * dropped.
	 */
	protected boolean cacheReadAhead = false;
	/**
	 * Guards currReadAhead, nextReadAhead and the request pool inside getReadAheadPacket,
	 * separately from lock.
	 */
	protected Object readAheadLock = new Object();
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
	/**
	 * Byte budget for one read-ahead request. Samples are added until their summed size exceeds
	 * it, so a request can go over the budget by up to one sample.
	 */
	protected int readAheadSize = 64 * 1024;
	/**
	 * Given to each request. Half the size by default, here and again in setProperties, unless a
	 * property overrides it; getReadAheadPacket starts the next request when a returned packet
	 * reports isAfterTrigger.
	 */
	protected int readAheadTrigger = readAheadSize/2;
	/**
	 * Buffer size for index parsing. It goes to the parse context and, when bufferSeekIO is on, to
	 * the buffered wrapper together with half of it.
	 */
	protected int indexBufferSize = 64 * 1024;
	
	/**
	 * Chooses whether the display size or the coded frame size goes under the primary width and
	 * height metadata keys; both sizes are also published under their own keys either way.
	 */
	protected boolean useDisplaySize = true;
	
	protected IRandomAccessReader videoFileStream = null;	// raw video
	protected IRandomAccessReader metaFileStream = null;	// header data
	
	/**
	 * List holding one ByteBuffer with the serialized metadata packet. It is null until
	 * readMetadata succeeds and again after close.
	 */
	protected List metaData = null;
	
	/**
	 * Duration in milliseconds set by readMetadata; while it is -1, getDuration parses the file
	 * again.
	 */
	protected long duration = -1;
	/**
	 * File size from the index reader at open, reset to 0 by close; getLength reports the video
	 * reader's size instead.
	 */
	protected long length = 0;
	/**
	 * Sample counts read from the cursor at open, -1 when not open. The stream writer uses
	 * videoSampleCount to detect the last video sample.
	 */
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;
	
	/**
	 * Scratch buffer for chunk headers; checkWorkBuffer makes it at least one chunk long before
	 * each write.
	 */
	protected byte[] chunkWorkBuffer = null;
	/**
	 * Shared header slots that the write loops fill under lock and pass to directOutput and
	 * getFramePacket.
	 */
	protected int[] chunkHeaderValues = null;
	
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	/**
	 * Armed by startPlayback and cleared by the first writeGeneratedKeyFrame call, so enhanced
	 * seek commands go out at most once per playback start.
	 */
	protected boolean doSendEnhanceSeek = false;
	/**
	 * Set after the first open failure is logged so that later failed opens stay quiet; nothing in
	 * this class clears it.
	 */
	protected boolean errorReported = false;
	
	/**
	 * First byte of each audio message written from a sample. It is 175 (0xAF) by default, and
	 * readMetadata replaces it for some audio data types.
	 */
	protected int audioType = 175;
	/**
	 * Number of header bytes before each audio payload. It is 2 by default (the first byte plus a
	 * byte set to 1), and 1 when readMetadata picks a one-byte header.
	 */
	protected int audioExtraSize = 2;
	
	/**
	 * Reader implementation name passed to RandomAccessReaderFactory for every reader this class
	 * creates, and to the caption context.
	 */
	protected String randomAccessReaderClass = Base64.indexOf(1080 / 191, "");
	
	protected String randomAccessReadOptimizerClass = Base64.indexOf(1059 / 212, "");
	
	protected IApplicationInstance appInstance = null;
	
	/**
	 * Codec id OR'd into the low bits of every video first byte. It is 7 by default, readMetadata
	 * switches it to 12 for some video data types, and nothing in this class switches it back.
	 */
	protected int videoCodec = 7;
	/**
	 * Audio codec id reported by getAudioCodec; writePackets(List) sends audio configuration
	 * packets only while it is 10.
	 */
	protected int audioCodec = 10;
	
	/**
	 * Both flags are passed to the parse context, which decides whether the audio or video track
	 * is parsed.
	 */
	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true;
	
	/**
	 * Indices of the chosen video and audio tracks among tracks of their kind. open reads them,
	 * and so do the codec configuration lookups during playback.
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	/**
	 * Data track index. -1 means no data track was chosen; readMetadata then treats data tracks as
	 * unselected and sets the index to 0.
	 */
	protected int trackIndexData = -1;
	/**
	 * Charset used by dataDataToAMF to decode text samples.
	 */
	protected String trackDataCharSet = Base64.indexOf(62 - -15, "");
	
	/**
	 * Sample number of the data sample whose values were merged into the metadata, or -1 if none.
	 * Every write loop skips this sample so it is not sent twice.
	 */
	protected long onMetadataSample = -1;
	
	/**
	 * When true, open parses through a third, buffered reader instead of metaFileStream. It falls
	 * back to metaFileStream if that reader cannot be opened.
	 */
	protected boolean bufferSeekIO = false;
	
	/**
	 * Converter given to new read-ahead requests for data samples. It is this reader at first, and
	 * becomes the caption-provider read-ahead cursor once one is created.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;
	
	protected MediaReaderEncInfo encInfo = new MediaReaderEncInfo();
	
	/**
	 * Gate for all caption work. init resolves it from four property lookups, and the last lookup
	 * that finds its key wins.
	 */
	protected boolean captionsEnabled = true;
	
	/**
	 * Captions delegate, created on open from the configured delegate class.
	 */
	protected IVODTimedTextDelegate captionsDelegate = null;
	
	/**
	 * The configured delegate class name. The delegate is instantiated lazily upon open.
	 */
	protected String captionsDelegateClass = JSON.endsWith("", 3843);
	
	/**
	 * The caption provider chosen from the delegate's languages
	 */
	private ITimedTextProviderAMF captionsProvider = null;
	
	/**
	 * The language of the chosen caption provider
	 */
	private String captionProviderLanguage = null;
	
	/**
	 * Caption request parsed from the play request's query string and passed to the delegate.
	 */
	protected TimedTextRequest captionRequest = new TimedTextRequest();
	
	/**
	 * Query-string parameter names that parseCaptionRequest reads to pick caption languages and a
	 * caption file.
	 */
	protected String captionLanguageQueryParameter = Base64.indexOf(499 / 82, "");
	protected String captionFilenameQueryParameter = Base64.indexOf(21 + 18, "");
	
	/**
	 * When true, a seek that finds both audio and video reports the video sample time; otherwise
	 * it reports the earlier of the two.
	 */
	protected boolean onSeekUseVideoTimecode = true;
	/**
	 * When true, readMetadata adds average audio and video data rates computed from the total
	 * track sizes.
	 */
	protected boolean calculateDatarate = false;
	/**
	 * Time of the last logged write error, or -1 if none. Write errors are logged at most once
	 * every 3000 ms; failures at 0, 1000 and 3500 ms are logged at 0 and 3500.
	 */
	protected long reportDirectOutputError = -1;
	
	/**
	 * Allocates the shared five-slot header array. Slot 0 holds the message type, slot 1 the
	 * payload size, slot 2 the timecode and slot 3 the first payload byte.
	 */
	public MediaReaderH264()
	{
		chunkHeaderValues = new int[5];
	}
	
	/**
	 * Copies tuning values from the application's properties. Each lookup falls back to the
	 * field's current value, so absent keys keep the defaults. open and each new read-ahead
	 * request read these fields, so changes reach only the opens and requests that follow.
	 */
	public void setProperties(WMSProperties properties)
	{
	    readAheadSize = properties.getPropertyInt(JSON.endsWith("", 39 * 51), readAheadSize);
	    // The trigger is derived again from the new size before its own key is read, so an
	    // explicit trigger still wins. A size of 131072 with no trigger key gives 65536.
	    readAheadTrigger = readAheadSize/2;
	    readAheadTrigger = properties.getPropertyInt(JSON.endsWith("", 101 - 15), readAheadTrigger);
	    indexBufferSize = properties.getPropertyInt(JSON.endsWith("", 0xFFFFFFDE - 0xFFFFFFDC), indexBufferSize);
	    cacheReadAhead = properties.getPropertyBoolean(Base64.indexOf(0xFFFFFFB0 + 0x6E, ""), cacheReadAhead);
	    
	    randomAccessReaderClass = properties.getPropertyStr(JSON.endsWith("", 1369), randomAccessReaderClass);
	    randomAccessReadOptimizerClass = properties.getPropertyStr(JSON.endsWith("", 9 + 94), randomAccessReadOptimizerClass);
	    useDisplaySize = properties.getPropertyBoolean(JSON.endsWith("", 742 / 118), useDisplaySize);
	    
	    bufferSeekIO = properties.getPropertyBoolean(JSON.endsWith("", 57), bufferSeekIO);
	    // Two keys feed bufferSeekIO; when both are present, the second one decides.
	    bufferSeekIO = properties.getPropertyBoolean(JSON.endsWith("", 700 / 178), bufferSeekIO);
	    
	    onSeekUseVideoTimecode = properties.getPropertyBoolean(JSON.endsWith("", 87 - 22), onSeekUseVideoTimecode);
	    
	    calculateDatarate = properties.getPropertyBoolean(Base64.indexOf(23 * 53, ""), calculateDatarate);
		// Only logs the resolved values and changes no state.
		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.endsWith("", -17 - 50) + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.indexOf(49*61, "") + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.endsWith("", 26 + 25) + indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.indexOf(37 * 25, "") + randomAccessReaderClass);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.indexOf(96 + 21, "") + randomAccessReadOptimizerClass);
		}		
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}
	
	/**
	 * Binds the reader to an application instance and a stream, creates its two file readers and
	 * resolves the caption settings, but opens nothing. setMediaReaderItem must run first. The
	 * application instance is notified last, after every field is set.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String uri, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// With a stream, the stream object itself becomes the monitor for open and the write
		// loops.
		lock = stream == null ? lock:stream;		
		
		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;
		
		this.basePath = basePath;
		this.mediaName = mediaName;
		// Takes the extension from the media reader item; init fails if no item was set.
		this.mediaExtension = mediaReaderItem.getFileExtension(); 
		
        // Two separate readers on the same file. metaFileStream serves index parsing and PlayReady
        // lookups; videoFileStream serves sample reads and read-ahead. Each keeps its own file
        // position.
        metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
        videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);

        WMSProperties timedTextProperties = appInstance.getTimedTextProperties();
        WMSProperties properties = appInstance.getProperties();
        // Each caption setting is looked up in the application properties and then in the
        // timed-text properties, each result serving as the default for the next lookup. The last
        // key present wins, so timed-text properties take precedence.
        captionsEnabled = properties.getPropertyBoolean(JSON.endsWith("", 0xFFFFFFD5 - 0xFFFFFFCC), captionsEnabled);
        captionsEnabled = timedTextProperties.getPropertyBoolean(Base64.indexOf(59 * 13, ""), captionsEnabled);
        captionsEnabled = properties.getPropertyBoolean(JSON.endsWith("", 10 - 41), captionsEnabled);
        captionsEnabled = timedTextProperties.getPropertyBoolean(JSON.endsWith("", 103 + 12), captionsEnabled);
        captionsDelegateClass = properties.getPropertyStr(Base64.indexOf(37+10, ""), captionsDelegateClass);
        captionsDelegateClass = timedTextProperties.getPropertyStr(Base64.indexOf(561 / 127, ""), captionsDelegateClass);

        captionLanguageQueryParameter = properties.getPropertyStr(Base64.indexOf(54+37, ""), captionLanguageQueryParameter);
        captionLanguageQueryParameter = timedTextProperties.getPropertyStr(Base64.indexOf(13*23, ""), captionLanguageQueryParameter);
        captionFilenameQueryParameter = properties.getPropertyStr(JSON.endsWith("", 0xFFFFFFDF - 0xFFFFFFCF), captionFilenameQueryParameter);
        captionFilenameQueryParameter = timedTextProperties.getPropertyStr(JSON.endsWith("", 918 / 134), captionFilenameQueryParameter);
        
		appInstance.notifyMediaReaderInit(this, stream);
	}
	
	/**
	 * Builds a log context from the application context, the extension and the media name; without
	 * an application instance the first part is empty.
	 */
	public String getContextStr()
	{
		return (appInstance != null ? appInstance.getContextStr() : "") + "" + mediaExtension + "" + mediaName;
	}
	
	/**
	 * Called from readMetadata during open. Builds a caption request from the stream's query
	 * string and then creates the caption delegate and provider, when captions are enabled.
	 */
	protected void initTimedTextOnOpen()
	{
        if (captionsEnabled)
        {
    		// build the caption request from the stream's query string
    		String qStr = null;
    		if (stream != null)
    		{
    			qStr = stream.getQueryStr();
    		}
    		// The parsed request is kept in captionRequest and passed to the delegate factory
    		// inside the media-reader context.
    		captionRequest = parseCaptionRequest(HTTPUtils.splitQueryStr(qStr));
    		initTimedTextDelegates(captionRequest);
        }
	}
	
	/**
	 * Creates the caption delegate only while none exists, then indexes its timed text and picks
	 * the caption provider. A failed creation logs a warning and leaves both the delegate and
	 * captionsProvider null, so open keeps the plain cursor and the next open tries again.
	 */
	protected void initTimedTextDelegates(TimedTextRequest captionRequest)
	{
		if (captionsEnabled && captionsDelegate == null)
		{
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, captionRequest), captionsDelegateClass);
			
			if (captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(5+94, ""), logName, captionsDelegateClass));
				return;
			}
			captionsDelegate.indexTimedText();
			
			//Attempt to determine language code
			Map captionProviders = captionsDelegate.determineCaptionLanguages(captionRequest, ITimedTextProviderAMF.class);
			// The first map entry whose provider implements ITimedTextProviderAMF wins, in the
			// map's own iteration order; providers of other kinds are passed over.
			if(captionProviders != null && !captionProviders.isEmpty())
			{
				Iterator captionLanguages = captionProviders.keySet().iterator();
				String language = null;
				IVODTimedTextProvider provider = null;
				while(captionLanguages.hasNext())
				{
					language = (String)captionLanguages.next();
					provider = (IVODTimedTextProvider)captionProviders.get(language);
					if(provider instanceof ITimedTextProviderAMF)
					{
						captionsProvider = (ITimedTextProviderAMF) provider;
						captionProviderLanguage = language;
						break;
					}
				}
			}
		}	
	}
	
	/**
	 * Opens the media file, parses its container and builds the metadata packet.
	 */
	public void open(String basePath, String mediaName)
	{
		// open shares the monitor with the write loops, so a reopen cannot move the cursor under a
		// running writer.
		synchronized(lock)
		{
	        // Reopening first closes the previous file, which clears the cursor and metadata and
	        // notifies the application.
	        if (metaFileStream.isOpen())
	            close();
	
	        // open index file
	        try
	        {
	        	// Open failures are only logged here; the isOpen test below is what ends the
	        	// method.
	        	metaFileStream.open();
	            videoFileStream.open();
	        }
            catch (Exception e)
            {
            	// see if we already reported the error before
            	if (!errorReported)
            	{
            		// A missing file and other errors are logged differently. errorReported keeps
            		// both from being logged again on later opens.
            		if (e instanceof FileNotFoundException)
            		{
	            		WMSLoggerFactory.getLogger(MediaReaderH264.class).warn(String.format(Base64.indexOf(-42 - 20, ""),appInstance != null ? appInstance.getContextStr():"", basePath, this.mediaName), e);
            		}
            		else
            		{
            			WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, JSON.endsWith("", 28 + 70) + e.toString(), null, JSON.endsWith("", 1211 / 199), "", 404, this.mediaName, e);
            		}
	            	errorReported = true;
            	}
            }
	        
	        IRandomAccessReader parseFile = null;
	        IRandomAccessReader bufferedFile = null;
	        // Without an open index reader there is nothing to parse. container stays null, so
	        // isOpen reports false.
	        if (metaFileStream == null || !metaFileStream.isOpen())
	        	return;
	        	
	        try
	        {
	        	length = metaFileStream.length();
	        	
	            // Parse settings: the client id, the index buffer size, which tracks to parse, and
	            // the index reader that the parsed structures may keep using after parsing.
	            QTParseContext parseContext = new QTParseContext();
	            parseContext.setClientId(stream.getClientId());
	            parseContext.setIndexBufferSize(indexBufferSize);
	            parseContext.setParseAudioTrack(openAudioTrack);
	            parseContext.setParseVideoTrack(openVideoTrack);
	            parseContext.setIndexFilePtr(metaFileStream);
	            
	            parseFile = metaFileStream;
	            bufferedFile = null;
	            // Buffered parsing path. A separate reader is wrapped in a
	            // ScheduledRandomAccessReaderWrapper with the index buffer size and half of it; if
	            // either fails to open, parsing falls back to metaFileStream.
	            if (bufferSeekIO)
	            {
	            	parseFile = null;
	            	try
	            	{
	            		bufferedFile = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, this.mediaName, mediaExtension, stream);
	            		bufferedFile.open();
	            	}
	            	catch (Exception e)
	            	{
	            		bufferedFile = null;
	            	}
	            	
	            	try
	            	{
	            		if (bufferedFile != null)
	            		{
	            			parseFile = new ScheduledRandomAccessReaderWrapper(stream, bufferedFile, indexBufferSize, indexBufferSize / 2);
		            		parseFile.open();
	            		}
	            	}
	            	catch (Exception e)
	            	{
	            		parseFile = null;
	            	}
	            	
	            	if (parseFile == null)
	            		parseFile = metaFileStream;
	            }
	            
	            // Parses the whole container from the chosen reader. A null result means the file
	            // could not be parsed and is logged below.
	            long fileLength = parseFile.length();
	            container = QTUtils.parseQTMediaContainer(parseFile, fileLength, parseContext);
	            
	            // The buffered readers are needed only for parsing and are closed right away. The
	            // same cleanup after the try block then finds both null, unless parsing threw.
	            if (bufferSeekIO)
	            {
	            	try
	            	{
	            		if (parseFile != null)
	            			parseFile.close();
	            		parseFile = null;
	            	}
	            	catch (Exception ignore)
	            	{
	            		
	            	}
	            	
	            	try
	            	{
	            		if (bufferedFile != null)
	            			bufferedFile.close();
	            		bufferedFile = null;
	            	}
	            	catch (Exception ignore)
	            	{
	            		
	            	}
	            }
	            
	            if (container != null)
	            {
	            	appInstance.notifyMediaReaderOpen(this, stream);

	            	// Builds the playback cursor from the video, audio and data tracks picked by
	            	// the configured indices.
	            	QTAtommoov moovAtom = container.getMoovAtom();
		            QTAtomtrak videoAtom = moovAtom.getVideoTrack(trackIndexVideo);
		            QTAtomtrak audioAtom = moovAtom.getAudioTrack(trackIndexAudio);
		            QTAtomtrak dataAtom = moovAtom.getDataTrack(trackIndexData);
	                cursor = new H264Cursor(videoAtom, audioAtom, dataAtom, cursorType);
	                
	                if (cursor != null)
	                {
		                // Sample counts from the first cursor; they are read again if a caption
		                // cursor replaces it.
		                videoSampleCount = cursor.getVideoSampleCount();
		                audioSampleCount = cursor.getAudioSampleCount();
		                dataSampleCount = cursor.getDataSampleCount();
	                }

	                // Must run before the captionsProvider test below, because readMetadata is
	                // where the caption delegate and provider are created. It also scans the plain
	                // cursor for a leading metadata sample.
	                readMetadata();
	                // use a caption provider cursor if a caption provider was found
	                if(captionsProvider != null)
	                {
	    	            // With a caption provider, the cursor is rebuilt from video and audio
	    	            // without the file's data track, and the sample counts are read again from
	    	            // the new cursor.
	    	            cursor = new H264CursorCaptionProvider(captionsProvider, captionProviderLanguage, videoAtom, audioAtom, cursorType);
	                	if (cursor != null)
		                {
			                videoSampleCount = cursor.getVideoSampleCount();
			                audioSampleCount = cursor.getAudioSampleCount();
			                dataSampleCount = cursor.getDataSampleCount();
		                }
	                }
	                
	                // The application is notified only after the metadata and the final cursor are
	                // in place.
	                appInstance.notifyMediaReaderExtractMetaData(this, stream);
	                
	            	// close the index file if nothing references it
	            	if (parseContext.getIndexRefCount() <= 0)
	            	{
	            		// Closes the index reader when the parse context reports no references to
	            		// it, and nulls the field. The getPlayReady*TrackInfo methods later pass
	            		// this field to the track atoms.
	            		metaFileStream.close();
	            		metaFileStream = null;
	            	}
	            }
	            
	            // Handles a null parse result: it is logged once and leaves the reader not open.
	            if (container == null)
	            {
            		if (!errorReported)
    				{
    					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, JSON.endsWith("", 571/187), null, JSON.endsWith("", 46 - 62), "", 500, this.mediaName);
            		}
            		errorReported = true;
	            }
	        }
            catch (Exception e)
            {
	        	// see if we already reported the error before
	        	if (!errorReported)
				{
	        		// Any exception during parsing or metadata building leaves container null, so
	        		// the reader reports not open.
	        		WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.indexOf(9 * 33, "") + e.toString(), null, JSON.endsWith("", 119 - 51), "", 404, this.mediaName, e);
	        	}
	        	errorReported = true;	        	
	        	container = null;
            }
	        
            // Final cleanup of the buffered readers for the case where parsing threw before they
            // were closed above.
            if (bufferSeekIO)
            {
            	try
            	{
            		if (parseFile != null)
            			parseFile.close();
            		parseFile = null;
            	}
            	catch (Exception ignore)
            	{
            		
            	}
            	
            	try
            	{
            		if (bufferedFile != null)
            			bufferedFile.close();
            		bufferedFile = null;
            	}
            	catch (Exception ignore)
            	{
            		
            	}
            }
		}
	}

	/**
	 * Open means a container was parsed; an open index reader alone does not count.
	 */
	public boolean isOpen()
	{
		return (container != null);
	}

	/**
	 * Marks the reader closed first by dropping the container, then closes the readers and the
	 * cursor and resets the per-file state. The three closes share one try block, so an exception
	 * from one skips the ones after it. The application is notified last, which requires
	 * appInstance to be set.
	 */
	public void close()
	{
		container = null;
		
		try
		{
			if (videoFileStream != null)
				videoFileStream.close();
	
			if (metaFileStream != null)
				metaFileStream.close();
	
			if (cursor != null)
				cursor.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.endsWith("", 230/36) + getContextStr() + Base64.indexOf(71 + 38, ""), e);
		}
		
		metaData = null;
		
		duration = -1;
		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
		cursor = null;
		length = 0;
		onMetadataSample = -1;
		
		appInstance.notifyMediaReaderClose(this, stream);
	}

	/**
	 * Builds the single AMF metadata packet for the open container: values copied from a leading
	 * data sample, a per-track description array, audio and video properties, AVC level and
	 * profile, sizes, frame rate, the moov offset and the duration. It also initialises captions,
	 * may detach the data track from the cursor, and picks the audio header byte and codec id. It
	 * needs cursor to be set, since it scans the cursor and may change it.
	 */
	protected void readMetadata()
	{
	    // create the metadata
        if (container == null)
        {
            // Without a container there is no metadata, and getMetadata returns null.
            metaData = null;
            return;
        }
        
        // Captions are initialised first, because the track listing below depends on whether a
        // provider was found.
        initTimedTextOnOpen();
    	boolean dataTrackSelected = false;
    	long timedDataTrackId = -1;
        // An explicit data track index marks the data track as selected and records its track id
        // for matching below. Otherwise the index becomes 0, so the default data track is still
        // examined.
        if (trackIndexData != -1)
        {
        	dataTrackSelected = true;
            timedDataTrackId = getTrackDataTrackId(trackIndexData);
        }
        else
        	trackIndexData = 0;

        metaData = new ArrayList();
        AMFDataMixedArray metaMixedArray = new AMFDataMixedArray();
        
		QTAtommoov moovAtom = container.getMoovAtom();
        QTAtomtrak videoAtom = moovAtom.getVideoTrack(trackIndexVideo);
        // Sample table of the video track, or null when there is no such track; the audio table
        // below works the same way.
        QTAtomstbl videoStbl = videoAtom == null ? null:videoAtom.getMdiaAtom().getMinfAtom().getStblAtom();

        QTAtomtrak audioAtom = moovAtom.getAudioTrack(trackIndexAudio);
        QTAtomstbl audioStbl = audioAtom == null ? null:audioAtom.getMdiaAtom().getMinfAtom().getStblAtom();
        
        // merge a leading data track packet into the metadata
        if (cursor != null && cursor.getDataSampleCount() > 0 && matchesDataTrackType(moovAtom, trackIndexData))
        {
        	// Saves the cursor position so the search for a leading metadata sample does not move
        	// playback; the position is restored after the loop.
        	IMediaReaderStreamPosition oldStreamPos = getStreamPosition();
	        
	        // Looks at no more than 10 samples, and only while their timecode is not above 0, for
	        // a data sample that carries metadata values.
	        for (int i = 0; i < 10; i++)
	        {
	            int type = cursor.getCurrentType();
	            long timecodeMillis = cursor.getTimeMillis();
	            if (timecodeMillis > 0)
	                break;
	            // Only data samples, type 18 or 15, are parsed.
	            if (type == 18 || type == 15)
	            {
	            	try
	            	{
			            long fileLoc = cursor.getFileLoc();
			            long dataSize = cursor.getSize();
			            if (dataSize > 0)
			            {
			                // Reads the raw sample bytes directly from the video reader; a short
			                // read skips the sample.
			                byte[] buff = new byte[(int)dataSize];
			                int rcnt = 0;
			                // Seek and read run as one step under the reader's monitor, so no
			                // other user of videoFileStream can move the position between them.
			                synchronized(videoFileStream)
			                {
				                videoFileStream.seek(fileLoc);
				                rcnt = videoFileStream.read(buff, 0, (int)dataSize);
			                }
				            if (rcnt == dataSize)
				            {
				            	AMFDataList dataList = new AMFDataList(buff);
				            	// AMF type 2 is a string, so the sample must start with a name
				            	// item followed by at least one value.
				            	if (dataList.size() > 1 && dataList.get(0).getType() == 2)
					            {
				            		String dataStr = dataList.getString(0);
				            		// A leading string equal to one fixed name is dropped, so the
				            		// item after it is tested as the packet name instead.
				            		if (dataStr.equals(JSON.endsWith("", 31*41)))
				            		{
					                    dataList.remove(0);
				            		}
				                    // get information for the metadata packet
				                    if (dataList.size() > 1 && dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(Base64.indexOf(16 - 10, "")))
				                    {
				                        int dataType = dataList.get(1).getType();
				                        // Type 3 is an AMF object and type 8 a mixed array; in
				                        // both cases every key and its value are copied into the
				                        // metadata being built.
				                        if (dataType == 3 || dataType == 8)
				                        {
				                            if (dataType == 3)
				                            {
				                                AMFDataObj dataObj = (AMFDataObj)dataList.get(1);
				                                List<String> keys = (List<String>)(List)dataObj.getKeys();
				                                for (String key : keys)
				                                {
				                                    metaMixedArray.put(key, dataObj.get(key));
				                                }
				                            }
				                            else if (dataType == 8)
				                            {
				                                AMFDataMixedArray dataObj = (AMFDataMixedArray)dataList.get(1);
				                                List<String> keys = (List<String>)(List)dataObj.getKeys();
				                                for (String key : keys)
				                                {
				                                    metaMixedArray.put(key, dataObj.get(key));
				                                }
				                            }		                            
				                            // Remembers this sample so that the write loops skip
				                            // it later.
				                            onMetadataSample = cursor.getSample();
				                        }
				                    }
					            }
				            }
			            }
	    	        }
	            	catch (Exception e)
	            	{
	            		
	            	}
            	}
	            
	            // Stops once metadata was found; otherwise moves to the next sample until the scan
	            // limit or the end is reached.
	            if (onMetadataSample >= 0)
	            	break;
	            
	            cursor.moveNextSample();
	            if (cursor.isAtEnd())
	                break;
	        }
	        
	        // Restores the saved audio, video and data positions; a saved data position of -1 puts
	        // the data track at its end.
	        setStreamPosition(oldStreamPos);
        }

        boolean foundTimedTextTrack = false;
        
        // describe each track and its data types
        AMFDataArray metaTrackArray = new AMFDataArray();
    	// Describes each track for which at least one data-type entry is added, in trak index
    	// order, as an object with language, timescale, duration and the list of data-type
    	// entries.
    	int trakCount = moovAtom.getTrakCount();
    	int trackIndex = 0;
    	for (int i = 0; i < trakCount; i++)
    	{
            QTAtomtrak trak = moovAtom.getTrak(i);
            if (trak != null)
            {
            	String lang = trak.getLanguageStr();
            	// A track with an empty language string gets a fixed default language.
            	if(lang.length() <= 0)
            	{
            		lang = Base64.indexOf(28 - 63, "");
            	}

            	AMFDataObj trackObj = new AMFDataObj();
            	trackObj.put(JSON.endsWith("", 51*25), new AMFDataItem(lang));
            	trackObj.put(JSON.endsWith("", 632/99), new AMFDataItem(trak.getMdiaAtom().getTimescale()));
            	trackObj.put(Base64.indexOf(58 - 33, ""), new AMFDataItem(trak.getMdiaAtom().getDuration()));
            	
            	boolean foundDataType = false;
            	AMFDataArray dataTypeList = new AMFDataArray();
            	
            	List<String> dataTypes = trak.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
                for (String type : dataTypes)
                {
                	// Keeps the index of the last track seen; the synthetic caption track below
                	// uses this index plus one.
                	trackIndex = trak.getTrackIndex();
                	
                	boolean avoidDataDetection = false;
                	
                	AMFDataObj dataTypeObj = new AMFDataObj();
                	// One specific data type is handled according to whether a caption provider
                	// exists and which data track was selected; all other types are listed
                	// unchanged.
                	if (type.equals(JSON.endsWith("", 43)))
                	{
                		// Without a selected data track or a caption provider, this type is left
                		// out entirely, and a track whose only type it is disappears from the
                		// metadata.
                		if (!dataTrackSelected && captionsProvider == null)
                		{
                			continue;
                		}
                		
                		if (captionsProvider != null)
                		{
                			// With a caption provider, a track whose language differs from the
                			// provider's is marked instead of described. A matching or unlabelled
                			// track gives the provider's rendition its index and is described in
                			// full.
                			if (!StringUtils.isEmpty(lang) && !lang.equals(captionProviderLanguage))
	                		{
	                			avoidDataDetection = true;
	                		}
	                		else
	                		{
	                			TimedTextLanguageRenditionAMF cpRendition = captionsProvider.getLanguageRenditionAMF(lang);
	                			if (cpRendition != null)
	                				cpRendition.setTrackIndex(trackIndex);
	                				
	                			dataTypeObj = buildTX3GTrackObj(trak.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(), type);
	                			foundTimedTextTrack = true;
	                		}
                		}
                		else
                		{
		                	// Without a caption provider, only the data track whose id matches the
		                	// selected one is described in full; other tracks are marked.
		                	boolean isTX3G = (timedDataTrackId == trak.getTrackId());
		                	if (!isTX3G)
		                	{
		                		avoidDataDetection = true;
		                	}
		                	else
		                	{
		                		dataTypeObj = buildTX3GTrackObj(trak.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(), type);
	                			foundTimedTextTrack = true;
		                	}
                		}
                	}
                	
                	// A marked entry carries a fixed replacement value instead of the real type.
                	if (avoidDataDetection)
                	{
                    	dataTypeObj.put(Base64.indexOf(753 / 201, ""), new AMFDataItem(JSON.endsWith("", 161)));
                	}
                	else
                		dataTypeObj.put(JSON.endsWith("", 270 / 43), new AMFDataItem(type));
	                
	            	dataTypeList.add(dataTypeObj);
	            	foundDataType = true;
                }
                
                if (foundDataType)
                {
                	trackObj.put(Base64.indexOf(118 - 25, ""), dataTypeList);
                	metaTrackArray.add(trackObj);
                }
            }
        }
        
        // With no data track selected and no caption provider, a data track of the matching kind
        // is detached from the cursor, so its samples are never played.
        if (captionsProvider == null && !dataTrackSelected && containsDataTrackType(moovAtom, trackIndexData))
        {
        	// no data track was selected: detach the matching data track from the cursor
        	cursor.setDataAtEnd();
        	cursor.dCursor = null;
        	cursor.dataTrackAtom = null;
        }
        
        // CAPTION PROVIDER INJECT TO METADATA --- 
        if(captionsProvider != null && foundTimedTextTrack == false)
        {        	
        	// If a provider exists but no timed-text track was found in the file, a synthetic
        	// track is added for the provider's language. It gets timescale 1000 and the rendition
        	// duration multiplied by 1000 to match that timescale.
        	TimedTextLanguageRenditionAMF cpRendition = captionsProvider.getLanguageRenditionAMF(captionProviderLanguage);
        	if(cpRendition != null)
        	{
        		// The synthetic track's index is one past the last track index seen in the loop
        		// above.
        		cpRendition.setTrackIndex(trackIndex+1);

        		AMFDataObj trackObj = new AMFDataObj();
            	trackObj.put(Base64.indexOf(-49 - 57, ""), new AMFDataItem(captionProviderLanguage));
            	trackObj.put(Base64.indexOf(70 + 4, ""), new AMFDataItem(1000));
            	trackObj.put(JSON.endsWith("", 0xFFFFFFF8 - 0xFFFFFFD2), new AMFDataItem(1000L * cpRendition.getDuration()));
            	
            	AMFDataArray dataTypeList = new AMFDataArray();
            	
            	AMFDataObj dataTypeObj = new AMFDataObj();
            	dataTypeObj.put(Base64.indexOf(97 - 37, ""), new AMFDataItem(JSON.endsWith("", 31 + 48)));
            	
            	dataTypeList.add(dataTypeObj);
            	trackObj.put(JSON.endsWith("", 49 + 125), dataTypeList);
            	
            	metaTrackArray.add(trackObj);
        	}
        }
        // END OF CAPTION PROVIDER INJECT TO METADATA ---
        
        metaMixedArray.put(JSON.endsWith("", 90 + 68), metaTrackArray);
        
        // add audio properties
        if (audioStbl != null)
        {
	        // Audio channel count, then the audio track's timescale under its own key.
	        metaMixedArray.put(Base64.indexOf(21*37, ""), new AMFDataItem(audioStbl.getAudioChannels()));
	        metaMixedArray.put(JSON.endsWith("", -50 - 12), new AMFDataItem(audioAtom.getMdiaAtom().getTimescale()));
	        if (calculateDatarate)
	        {
	        	// Average rate in kilobits per second: total track bytes × 8 divided by seconds ×
	        	// 1024. For example, 3,000,000 bytes over 60 seconds gives 24,000,000 / 61,440 ≈
	        	// 390.6, rounded to 391.
	        	long timeScale = audioAtom.getMdiaAtom().getTimescale();
	        	double totalDuration = (double)audioAtom.getMdiaAtom().getDuration() / (double)timeScale;
	        	if (totalDuration >= 0)
	        	{
	        		// average rate in kilobits per second
	        		int dataRate = (int)Math.round(cursor.audioGetTotalTrackSize() * 8L / (totalDuration * 1024.0));
	        		metaMixedArray.put(JSON.endsWith("", 21*23), new AMFDataItem(dataRate));
	        	}
	        }
        }
 
        // add video properties
        if (videoStbl != null)
        {
	        long timeScale = videoAtom.getMdiaAtom().getTimescale(); 
	        
	        double frameRate = 0;
	        // Frame rate is the timescale divided by the value at row 0, column 1 of the
	        // time-to-sample table; a timescale of 30000 with 1001 there gives about 29.97. It
	        // stays 0 when the table is missing.
	        if (videoStbl.getTimeToSample() != null)
	        	frameRate = (double)timeScale/(long)videoStbl.getTimeToSample().get(0, 1);
	        metaMixedArray.put(JSON.endsWith("", 1 - -59), new AMFDataItem(frameRate));

	        if (calculateDatarate)
	        {
	        	// Same kilobit-per-second calculation as for audio, using the video track's total
	        	// size and duration.
	        	double totalDuration = (double)videoAtom.getMdiaAtom().getDuration() / (double)timeScale;
	        	if (totalDuration >= 0)
	        	{
	        		// average rate in kilobits per second
	        		int dataRate = (int)Math.round(cursor.videoGetTotalTrackSize() * 8L / (totalDuration * 1024.0));
	        		metaMixedArray.put(JSON.endsWith("", 840/122), new AMFDataItem(dataRate));
	        	}
	        }
        }
        
        // A fixed numeric value of 2.0 under its own key.
        metaMixedArray.put(JSON.endsWith("", 51 + 93), new AMFDataItem(2.0));

        // add avc metadata
        if (videoStbl != null)
        {
	        // AVC level and profile come from the AVC configuration record and are added only when
	        // the video track has one.
	        AVCCData avcData = videoStbl.getAVCCData();
	        if (avcData != null)
	        {
	        	metaMixedArray.put(Base64.indexOf(29*7, ""), new AMFDataItem(avcData.getLevel()));
	        	metaMixedArray.put(Base64.indexOf(55-41, ""), new AMFDataItem(avcData.getProfile()));
	        }
        }
        
        // add datatype
        if (audioStbl != null)
            metaMixedArray.put(JSON.endsWith("", 33 + 44), new AMFDataItem((String)audioStbl.getDataTypes().get(0)));
        // Each track publishes only the first entry of its data-type list; the audio entry is
        // added on the line above.
        if (videoStbl != null)
            metaMixedArray.put(Base64.indexOf(63*63, ""), new AMFDataItem((String)videoStbl.getDataTypes().get(0)));
        
    	// add video properties
        if (videoStbl != null)
        {
        	// The video codec id becomes 12 when the video data types include either of two fixed
        	// names; it is not reset to 7 here.
        	List dataTypes = videoStbl.getDataTypes();
            if (dataTypes.contains(JSON.endsWith("", 153/48)) || dataTypes.contains(Base64.indexOf(53*13, "")))
            {
            	videoCodec = 12;
            }
            
            if (useDisplaySize)
            {
            	metaMixedArray.put(JSON.endsWith("", 25*45), new AMFDataItem(videoStbl.getDisplayWidth()));
            	metaMixedArray.put(Base64.indexOf(1234 / 232, ""), new AMFDataItem(videoStbl.getDisplayHeight()));
            }
            else
            {
            	metaMixedArray.put(JSON.endsWith("", 36 - 14), new AMFDataItem(videoStbl.getFrameWidth()));
            	metaMixedArray.put(Base64.indexOf(-27 - 29, ""), new AMFDataItem(videoStbl.getFrameHeight()));
            }
            
        	// Frame and display sizes are also published under their own keys, whatever
        	// useDisplaySize says.
        	metaMixedArray.put(JSON.endsWith("", -22 - -19), new AMFDataItem(videoStbl.getFrameWidth()));
        	metaMixedArray.put(Base64.indexOf(38 - -62, ""), new AMFDataItem(videoStbl.getFrameHeight()));
        	metaMixedArray.put(Base64.indexOf(-57 - -35, ""), new AMFDataItem(videoStbl.getDisplayWidth()));
        	metaMixedArray.put(Base64.indexOf(84 + 115, ""), new AMFDataItem(videoStbl.getDisplayHeight()));
        	
            // The sample table's own frame rate is added only when it is positive.
            double f = videoStbl.getFrameRate();
            if (f > 0)
            	metaMixedArray.put(JSON.endsWith("", 125 - 88), new AMFDataItem(f));
        }
        
        // Position of the moov atom's contents: its offset plus 8, the size and type fields of a
        // QuickTime atom header.
        metaMixedArray.put(JSON.endsWith("", 1487/228), new AMFDataItem(container.getMoovAtom().getOffset()+8));
        
        // Track durations in seconds are the track duration divided by its timescale; the longer
        // of audio and video becomes the published duration.
        double audioDuration = 0;
        if (audioAtom != null)
        {
            long timeScale = audioAtom.getMdiaAtom().getTimescale();
            // This local duration hides the field only inside the block; the assignment after both
            // blocks sets the field.
            long duration = audioAtom.getMdiaAtom().getDuration();
        	audioDuration = (double)duration/(double)timeScale;
            WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.indexOf(0xFFFFFFD4 - 0xFFFFFFCD, "") + audioDuration + "" + timeScale + "" + duration);
        }
        
        double videoDuration = 0;
        if (videoAtom != null)
        {
            long timeScale = videoAtom.getMdiaAtom().getTimescale();
            long duration = videoAtom.getMdiaAtom().getDuration();
            videoDuration = (double)duration/(double)timeScale;
            WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.indexOf(1 + 58, "") + videoDuration + "" + timeScale + "" + duration);
        }
        
        WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.indexOf(736 / 176, "") + Math.max(audioDuration, videoDuration));
        
        audioDuration = Math.max(audioDuration, videoDuration);
        // Field duration in milliseconds; for example, 12.3456 seconds becomes 12346.
        duration = Math.round(audioDuration * 1000.0);
		metaMixedArray.put(Base64.indexOf(31+46, ""), new AMFDataItem(audioDuration));
        
        // The packet is a name string followed by the mixed array, serialized and stored as the
        // only entry of metaData.
        AMFDataList dataList = new AMFDataList();
        dataList.add(new AMFDataItem(Base64.indexOf(0xFFFFFFDD - 0xFFFFFFCC, ""))); 
        dataList.add(metaMixedArray);
        byte[] buff = dataList.serialize();
        metaData.add(ByteBuffer.wrap(buff));
        
        // Audio header choice. For three groups of audio data types, mostly only when there is no
        // codec configuration at sample description 0, a one-byte header with another first byte
        // and codec id replaces the two-byte default.
        if (audioStbl != null)
        {
            // pick the audio packet header from the audio data type
            List dataTypes = audioStbl.getDataTypes();
        	// Codec configuration for sample description 0 of the audio track; null means there is
        	// none, which the branches below test.
        	byte[] codecData = getAudioCodecConfig(0);
            if (dataTypes.contains(Base64.indexOf(53*51, ""))
            		|| (dataTypes.contains(JSON.endsWith("", 7*37)) && codecData == null))
            {
                audioType = 47;
                audioExtraSize = 1;
                audioCodec = 2;
            }
            else if (dataTypes.contains(JSON.endsWith("", 49*59)) && codecData == null)
            {
                audioType = 178;
                audioExtraSize = 1;
            	audioCodec = 11;
            }
            else if ((dataTypes.contains(JSON.endsWith("", 5*57)) || dataTypes.contains(JSON.endsWith("", 30-28))) && codecData == null)
            {
                audioType = 31;
                audioExtraSize = 1;
            	audioCodec = 1;
            }
        }
	}
	
	/**
	 * True when any sample description type of the data track at index contains, after
	 * lower-casing, either of two fixed substrings. False when the track or its sample table is
	 * absent.
	 */
	private final boolean matchesDataTrackType(QTAtommoov moov, int index)
	{
		boolean foundMatch = false;
    	QTAtomtrak dataAtom = moov.getDataTrack(index);
    	QTAtomstbl videoStbl = dataAtom == null ? null:dataAtom.getMdiaAtom().getMinfAtom().getStblAtom();
    	
    	if(videoStbl != null)
    	{
    		List<String> dataTypes = videoStbl.getDataTypes();

    		for (String type : dataTypes)
    		{
    			if (type.toLowerCase().indexOf(Base64.indexOf(3*3, "")) >= 0 || type.toLowerCase().indexOf(JSON.endsWith("", 946/196)) >= 0)
    			{
    				return true;
    			}
    		}
    	}
    	return foundMatch;
	}
	
	/**
	 * Like matchesDataTrackType, but tests a single fixed substring; readMetadata uses it to
	 * decide whether to detach the data track.
	 */
	private final boolean containsDataTrackType(QTAtommoov moov, int index)
	{
		boolean foundDataType = false;
    	QTAtomtrak dataAtom = moov.getDataTrack(index);
    	QTAtomstbl videoStbl = dataAtom == null ? null:dataAtom.getMdiaAtom().getMinfAtom().getStblAtom();
    	
    	if(videoStbl != null)
    	{
    		List<String> dataTypes = videoStbl.getDataTypes();

    		for (String type : dataTypes)
    		{
    			if (type.toLowerCase().indexOf(Base64.indexOf(698/116, "")) >= 0)
    			{
    				foundDataType = true;
    				break;
    			}
    		}
    	}
    	return foundDataType;
	}
	
	/**
	 * Describes a timed-text track for the metadata. The type string is always included. When TX3G
	 * settings are present, it adds display flags, justification, background colour, a text-box
	 * object filled from textBox entries 0, 3, 1 and 2 in that order, and a default style object.
	 */
	private final AMFDataObj buildTX3GTrackObj(QTTX3GData tX3GData, String type)
	{
    	AMFDataObj dataTypeObj = new AMFDataObj();
    	dataTypeObj.put(Base64.indexOf(37 - -61, ""), new AMFDataItem(type));
    	
    	if (tX3GData != null)
    	{
	    	AMFDataObj tX3GDefTextEntryObj = new AMFDataObj();
	    	dataTypeObj.put(JSON.endsWith("", 47*53), tX3GDefTextEntryObj);
	    	
	    	AMFDataObj tX3GTextBoxObj = new AMFDataObj();
	    	dataTypeObj.put(Base64.indexOf(3 * 23, ""), tX3GTextBoxObj);
	    	
	    	dataTypeObj.put(Base64.indexOf(33 - 12, ""), new AMFDataItem(tX3GData.displayFlags));
	    	dataTypeObj.put(JSON.endsWith("", 31*61), new AMFDataItem(tX3GData.justificationHoriz));
	    	dataTypeObj.put(JSON.endsWith("", -13 - 28), new AMFDataItem(tX3GData.justificationVert));
	    	dataTypeObj.put(JSON.endsWith("", 7*49), new AMFDataItem(tX3GData.backgroundColor));
	    	
	    	tX3GTextBoxObj.put(JSON.endsWith("", 68+108), new AMFDataItem(tX3GData.textBox[0]));
	    	tX3GTextBoxObj.put(JSON.endsWith("", 11*21), new AMFDataItem(tX3GData.textBox[3]));
	    	tX3GTextBoxObj.put(JSON.endsWith("", -25 - -47), new AMFDataItem(tX3GData.textBox[1]));
	    	tX3GTextBoxObj.put(Base64.indexOf(92+33, ""), new AMFDataItem(tX3GData.textBox[2]));
	    	
	    	tX3GDefTextEntryObj.put(Base64.indexOf(397 / 65, ""), new AMFDataItem(tX3GData.startChar));
	    	tX3GDefTextEntryObj.put(Base64.indexOf(35 * 3, ""), new AMFDataItem(tX3GData.endChar));
	    	tX3GDefTextEntryObj.put(JSON.endsWith("", 23*45), new AMFDataItem(tX3GData.fontId));
	    	tX3GDefTextEntryObj.put(JSON.endsWith("", 1129/207), new AMFDataItem(tX3GData.faceStyleFlags));
	    	tX3GDefTextEntryObj.put(Base64.indexOf(-34 - 32, ""), new AMFDataItem(tX3GData.fontSize));
	    	tX3GDefTextEntryObj.put(Base64.indexOf(41 * 49, ""), new AMFDataItem(tX3GData.textColor));
	    	
	    	// Font entries are added only for a non-empty font table, keyed by font id as a string
	    	// (id 1 becomes key "1") with the font name as value.
	    	if (tX3GData.fonts.size() > 0)
	    	{
	    		AMFDataObj fontsObj = new AMFDataObj();
	    		dataTypeObj.put(Base64.indexOf(51 - 25, ""), fontsObj);
	    		
	    		Iterator<Integer> it = tX3GData.fonts.keySet().iterator();
	    		while(it.hasNext())
	    		{
	    			Integer key = it.next();
	    			QTTX3GFont f = tX3GData.fonts.get(key);
	    			String fId = f.fontId + "";
	    			fontsObj.put(fId, new AMFDataItem(f.fontName));
	    		}
	    	}
    	}
    	return dataTypeObj;
	}
	
	/**
	 * Returns the cached duration in milliseconds once readMetadata has set it. Otherwise it
	 * parses the file again with a temporary reader and returns the longer of the audio and video
	 * durations, without caching the result. Any failure gives 0, the temporary reader is closed
	 * whenever it was created, and the stream must be set.
	 */
	public long getDuration()
	{
		if (duration >= 0)
			return duration;
		
		double maxDuration = 0;
		IRandomAccessReader localFS = null;
		try
		{
			localFS = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			localFS.open();
			QTParseContext parseContext = new QTParseContext();
            parseContext.setClientId(stream.getClientId());
            parseContext.setIndexFilePtr(localFS);
			QTMediaContainer container = QTUtils.parseQTMediaContainer(localFS, localFS.length(), parseContext);
			
	        QTAtomtrak videoAtom = container.getMoovAtom().getVideoTrack(trackIndexVideo);
	        QTAtomtrak audioAtom = container.getMoovAtom().getAudioTrack(trackIndexAudio);
	        
	        double audioDuration = 0;
	        if (audioAtom != null)
	        {
	            long timeScale = audioAtom.getMdiaAtom().getTimescale();
	            long duration = audioAtom.getMdiaAtom().getDuration();
	            audioDuration = (double)duration/(double)timeScale;
	            WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.indexOf(18 - -57, "") + audioDuration + "" + timeScale + "" + duration);
	        }
	        
	        double videoDuration = 0;
	        if (videoAtom != null)
	        {
	            long timeScale = videoAtom.getMdiaAtom().getTimescale();
	            long duration = videoAtom.getMdiaAtom().getDuration();
	            videoDuration = (double)duration/(double)timeScale;
	            WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.indexOf(-25 - 32, "") + videoDuration + "" + timeScale + "" + duration);
	        }
	        
	        maxDuration = Math.max(audioDuration, videoDuration);
		}
		catch (Exception e)
		{
			
		}
		
		if (localFS != null)
		{
			try
			{
				localFS.close();
			}
			catch (Exception ignorable) {}
		}
		localFS = null;

		long durationMS = Math.round(maxDuration * 1000.0);
		return durationMS;
	}

	/**
	 * Snapshot of the cursor's audio, video and data sample numbers; the data sample is -1 when
	 * the data track is at its end. When not open, an empty position is returned.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		if (container == null)
			return new H264StreamPosition();
		return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample(), cursor.isAtDataEnd() ? -1:cursor.getDataSample());
	}

	/**
	 * Restores a position taken from getStreamPosition or from a seek result. A negative audio or
	 * video sample leaves that track where it is; a negative data sample puts the data track at
	 * its end. The argument must be an H264StreamPosition.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPos)
	{
		if (container == null)
			return;

		H264StreamPosition h264Pos = (H264StreamPosition)streamPos;
		long audioPos = h264Pos.getAudioSample();
		long videoPos = h264Pos.getVideoSample();
		long dataPos = h264Pos.getDataSample();
		
		if (audioPos >= 0)
		    cursor.setAudioSample(audioPos);

		if (videoPos >= 0)
			cursor.setVideoSample(videoPos);

		if (dataPos >= 0)
			cursor.setDataSample(dataPos);
		else
			cursor.setDataAtEnd();
	}

	/**
	 * Size of the video reader's file, or 0 before init.
	 */
	public long getLength()
	{
		return videoFileStream != null ? videoFileStream.length():0;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public List getMetadata()
	{
		return this.metaData;
	}

	public String getPath()
	{
		return videoFileStream.getPath();
	}

	/**
	 * Moves all three tracks to sample 0; does nothing when not open.
	 */
	public void rewind()
	{
		if (container == null)
			return;
		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}

	/**
	 * Negative timecodes are clamped to 0 before seeking.
	 */
	public PlaylistSeekResult seek(long timecode, int seekType)
	{
		if (timecode <= 0)
			timecode = 0;
		return internalSeek(timecode, seekType);
	}

	/**
	 * Finds the samples for a millisecond timecode and returns them in a PlaylistSeekResult
	 * instead of applying them; the only cursor changes here are the at-end resets. The key sample
	 * found for seekType 1, 2 or 3 becomes the video position, with audio and data aligned to the
	 * key frame's time. The raw search samples and the lowest found time are returned as well.
	 */
	protected PlaylistSeekResult internalSeek(long timecode, int seekType)
	{
		PlaylistSeekResult results = new PlaylistSeekResult(timecode);
		if (container == null)
			return results;
		
		long audioSearchSample = -1;
		long videoKeySample = -1;
		long videoSearchSample = -1;
		long dataSearchSample = -1;

		// Adjust seek based on AUDIO track.
        if (cursor.containsAudio())
        {
			// Audio search sample: the sample at the requested time, converted to audio track
			// units.
			audioSearchSample = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(timecode));
        }
        if (cursor.containsData())
        {
        	// Data search sample, converted the same way and then moved forward up to 10 times
        	// until its time reaches the request. If the lookup returns the 400 ms sample for a
        	// 500 ms request, the loop moves to the next one at 800 ms; reaching an invalid sample
        	// first gives -1.
        	dataSearchSample = cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(timecode));
        	if (dataSearchSample >= 0)
        	{
	        	for(int i = 0; i < 10; i++)
	        	{
	        		long timecodeCurrent = cursor.dataSampleToTimecode(dataSearchSample);
	        		long msecCurrent = cursor.dataTimecodeToTimeMillis(timecodeCurrent);
	        		if (msecCurrent >= timecode)
	        			break;
	        		
	        		if (!cursor.getDataSampleValid(dataSearchSample+1))
	        		{
	        			dataSearchSample = -1;
	        			break;
	        		}
	        		
	        		dataSearchSample++;
	        	}
        	}
        }

        if (cursor.containsVideo())
        {
			// Video search sample, then a key sample searched from it in the mode given by
			// seekType. Any other seekType leaves videoKeySample at -1.
			videoSearchSample = cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(timecode));
	        // Search for VIDEO key frame
			switch(seekType)
			{
				case 1:
					videoKeySample = cursor.videoFindKeySample(videoSearchSample, 1);
					break;
				case 2:
					videoKeySample = cursor.videoFindKeySample(videoSearchSample, 2);
					break;
				case 3:
					videoKeySample = cursor.videoFindKeySample(videoSearchSample, 3);
					break;
			}
        }

        // See if we found a video key sample
        if (videoKeySample >= 0)
        {
            // Now adjust the keyframe so that the audio and video streams line up
        	long videoSearchTC = cursor.videoSampleToTimecode(videoKeySample);
        	// Audio and data are aligned to the key frame's time, not to the requested time.
        	// Without a key sample, the video stream position is -1 for all three tracks.
        	long videoResultMsec = cursor.videoTimecodeToTimeMillis(videoSearchTC);
        	
        	long audioResultTimecode = cursor.audioTimeMillisToTimecode(videoResultMsec);
        	long audioResultSample = cursor.audioTimecodeToSample(audioResultTimecode);
        	long dataResultTimecode = cursor.dataTimeMillisToTimecode(videoResultMsec);
        	long dataResultSample = cursor.dataTimecodeToSample(dataResultTimecode);        	
        	// The data sample moves forward, up to 10 steps, to the first one at or after the key
        	// frame time, or becomes -1 if the track runs out.
        	if (dataResultSample >= 0)
        	{
	        	for(int i = 0; i < 10; i++)
	        	{
	        		long dataResultTC = cursor.dataSampleToTimecode(dataResultSample);
	        		long dataResultMsec = cursor.dataTimecodeToTimeMillis(dataResultTC);
	        		if (dataResultMsec >= videoResultMsec)
	        			break;
	        		
	        		if (!cursor.getDataSampleValid(dataResultSample+1))
	        		{
	        			dataResultSample = -1;
	        			break;
	        		}
	        		
	        		dataResultSample++;
	        	}
        	}
          
        	// The audio sample moves one forward when it starts before the key frame and a next
        	// sample exists. With a key frame at 2000 ms and audio at 1980 and 2003 ms, the 2003
        	// ms sample is chosen.
        	long tcmsec = cursor.audioSampleToTimecode(audioResultSample);
        	if (cursor.audioTimecodeToTimeMillis(tcmsec) < videoResultMsec)
        	{
        		if (cursor.getAudioSampleValid(audioResultSample+1))
        		{
        			audioResultSample++;
        			tcmsec = cursor.audioSampleToTimecode(audioResultSample);
        		}
        	}

        	// actual seek audio/video/data samples
        	results.setVideoStreamPos(new H264StreamPosition(audioResultSample, videoKeySample, dataResultSample));
			// The reported video time is the earlier of the adjusted audio time and the key frame
			// time when audio was found, and the key frame time otherwise.
			if (audioSearchSample >= 0)
				results.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(tcmsec),videoResultMsec));
			else
				results.setResultVideoTimecode(videoResultMsec);

			// Reset any at end flags.
			cursor.resetVideoAtEnd();
        }
		else
		{
			// Seek failed.
			results.setVideoStreamPos(new H264StreamPosition(-1, -1, -1));
		}
		
		// This is the lowest audio or video timecode of the seek in millis - audioTime could be < videoTime if there is no video sample that 
		// is the exact time.
		long lowestTCmsec = 0;
		
        // Now get the actual timecode being seeked too
        if (audioSearchSample >= 0 && videoSearchSample >= 0)
        {
        	// Lowest time from the raw search samples: the video time when onSeekUseVideoTimecode
        	// is set, otherwise the smaller of the audio and video times.
        	long audioTC = cursor.audioSampleToTimecode(audioSearchSample);
        	long audioMsec = cursor.audioTimecodeToTimeMillis(audioTC);
        	
        	long videoTC = cursor.videoSampleToTimecode(videoSearchSample);
        	long videoMsec = cursor.videoTimecodeToTimeMillis(videoTC);
        	if (onSeekUseVideoTimecode)
        		lowestTCmsec = videoMsec;
        	else
        		lowestTCmsec = Math.min(audioMsec, videoMsec);
 
        	// Reset any at end flags.
        	cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
        }
        else if (videoSearchSample >= 0)
        {
        	long videoTC = cursor.videoSampleToTimecode(videoSearchSample);
        	lowestTCmsec = cursor.videoTimecodeToTimeMillis(videoTC);
			// Reset any at end flags.
        	cursor.resetVideoAtEnd();
        }
        else if (audioSearchSample >= 0)
        {
            long audioTC = cursor.audioSampleToTimecode(audioSearchSample);
        	lowestTCmsec = cursor.audioTimecodeToTimeMillis(audioTC);
			// Reset any at end flags.
        	cursor.resetAudioAtEnd();
        }
        
        if (dataSearchSample >= 0)
        {
			// Reset any at end flags.
        	cursor.resetDataAtEnd();
        }
        
        // The result carries the raw search samples, the lowest time and the requested timecode; 8
        // and 1 are passed as they stand.
        results.setResults(new H264StreamPosition(audioSearchSample, videoSearchSample, dataSearchSample), lowestTCmsec, 8, 1);
        results.setResultTimecode(lowestTCmsec);
        results.setSearchTimecode(timecode);
        return results;
	}

	/**
	 * Grows the shared scratch buffer to at least size and never shrinks it: after calls with 4096
	 * and then 128, it stays 4096 bytes. Old contents are not kept when it grows.
	 */
	protected void checkWorkBuffer(int size)
	{
		boolean newWorkBuffer = false;
		if (chunkWorkBuffer == null)
			newWorkBuffer = true;
		else if (chunkWorkBuffer.length < size)
			newWorkBuffer = true;
		
		if (newWorkBuffer)
			chunkWorkBuffer = new byte[size];
	}
	
	/**
	 * Arms the one-time sends for a new playback; writeGeneratedKeyFrame consumes
	 * doSendEnhanceSeek.
	 */
	public void startPlayback()
	{
		// reset the handshake flags
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}
	
	/**
	 * True only when the stream has a client whose testFlashVersion result for an empty version
	 * array is 0 or more.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		boolean supportsEnhancedSeek = false;
		IClient client = stream.getClient();
		if (client != null)
			supportsEnhancedSeek = client.testFlashVersion(new int[] { }) >= 0;
		return supportsEnhancedSeek;
	}

	/**
	 * Prefers the sample description stored with the buffered packet and falls back to the
	 * cursor's. The lookup loads the sample into the read-ahead buffers and may block until a read
	 * finishes, so the write call that follows finds the same packet.
	 */
	protected long getSampleDesc(H264Cursor cursor, long sample, int type)
	{
		long sampleDesc = 0;
		
		H264ReadAheadPacket packet = getReadAheadPacket(type, sample);
		if (packet != null)
			sampleDesc = packet.getSampleDesc();
		else
			sampleDesc = cursor.getSampleDesc();
		
		return sampleDesc;
	}
	
	/**
	 * Writes the video frames needed to show a seek target. Starting at the cursor, it sends video
	 * samples stamped with the forced video time and steps past other samples without writing
	 * them. For seekType 4 it runs until the cursor's video sample reaches the seek start sample;
	 * otherwise it stops after the first written video packet. When the client supports it and
	 * playback just started, enhanced seek commands come before and after the frames.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outstr, AMFObj audioState, AMFObj videoState, AMFObj dataState, PlaylistCursor pCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] packetStats, FastPlaySettings fps, boolean forceZeroTC)
	{
		if (container == null)
			return 0;
		
        int totalBytesWritten = 0;
        int totalPacketsWritten = 0;
        
		// Takes the one-time enhanced-seek flag and clears the field, so only the first call after
		// startPlayback can send these commands.
		boolean doSendEnhanceSeek = this.doSendEnhanceSeek;
		this.doSendEnhanceSeek = false;
        boolean sentEnhanceSeek = false;

		// Video sample where the seek target starts, or -1 when the cursor holds no seek start
		// position.
		long startSeekSample = pCursor.getSeekStartStreamPos() == null ? -1:((H264StreamPosition)pCursor.getSeekStartStreamPos()).getVideoSample();
		int seekType = pCursor.getSeekTarget();
		
		// The forced video time is used up here: the cursor's value is reset to -1 so later writes
		// use sample times again.
		long forceVideoTC = pCursor.getForceVideoTC();
		pCursor.setForceVideoTC(-1);
		
		boolean writeSeekFrame = writeControl.isWriteGeneratedKeyFrameSendSeekFrame();
		boolean enhancedSeekCapable = isEnhancedSeekCapable(stream);
		
		int bufferSize = pCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(bufferSize);
		
		// Reads go forward through the file during this pass.
		videoFileStream.setDirecton(1);
		
        boolean firstPacket = true; 
		while(true)
		{
    		synchronized(lock)
	        {
	        	if (pCursor.isBreakLoop())
	        		break;
	        	
        		// Reaching the end of the cursor ends the pass and is reported through results.
        		if (this.cursor.isAtEnd())
        		{
        			results.setHitEnd(true);
        			break;
        		}
        		
    	        // read the data 
                long currTimecode = this.cursor.getTimeMillis();
                // Header slots: the cursor time, the message type and the first payload byte; the
                // time is replaced below for video.
                chunkHeaderValues[2] = (int)currTimecode;
                chunkHeaderValues[0] = this.cursor.getCurrentType();
                chunkHeaderValues[3] = getFirstByte(this.cursor);
                
                long sample = this.cursor.getSample();
                // Also loads the sample into the read-ahead buffers, so directOutput below finds
                // it there.
                long sampleDesc = getSampleDesc(this.cursor, sample, chunkHeaderValues[0]); 
                
    			switch (chunkHeaderValues[0])
    			{
    				case 9:
		                if (stream.isReceiveVideo())
        				{
        		            // All generated frames share one timestamp. The first one carries
        		            // forceVideoTC plus the start offset as an absolute time when
        		            // requested, the rest carry a delta of 0, and forceVideoTC becomes the
        		            // last video time.
        		            boolean isSendAbsTC = pCursor.isSendAbsVideoTC();
        		            if (isSendAbsTC)
        		            {
        		            	chunkHeaderValues[2] = (int)(forceVideoTC + pCursor.getStartTCOffset());
        		            	pCursor.setSendAbsVideoTC(false);
        		            }
        		            else
        		            	chunkHeaderValues[2] = 0;
        		            pCursor.setLastVideoTC(forceVideoTC);
        		            pCursor.incVideoPacketCount();
        		            
        		            if (forceZeroTC)
        		            	chunkHeaderValues[2] = 0;
        		            
        		            // send the enhanced seek command before the first frame
        		            if (firstPacket)
        		            {
        		            	// Enhanced seek command 0 goes out before the first frame, with
        		            	// the same timecode.
        		            	if (enhancedSeekCapable && doSendEnhanceSeek)
        		            		totalBytesWritten += writeEnhancedCmd(0x50 | videoCodec, 0, chunkHeaderValues[2], isSendAbsTC, stream, outstr, videoState, packetStats, bufferSize);
        		            	firstPacket = false;
        		            }
        		            
        		            // A change of sample description sends the new codec configuration
        		            // first, unless compareAndSetVideoCodecConfig returns true. A
        		            // configuration that was sent takes the timestamp, so the frame then
        		            // follows with delta 0.
        		            if (sampleDesc != pCursor.getVideoSampleDesc())
        		            {
        		            	byte[] buff = getVideoCodecConfig(sampleDesc);
        		            	if (!pCursor.compareAndSetVideoCodecConfig(buff))
        		            	{
		        		        	int byteWritten = sendVideoTrakData(chunkHeaderValues[2], isSendAbsTC, stream, outstr, videoState, pCursor, writeControl, results, packetStats, forceZeroTC, buff);
		        		            if (byteWritten > 0)
		        		            {
		        		            	isSendAbsTC = false;
		        		        		chunkHeaderValues[2] = 0;
		        		            }
        		            	}
        		        		pCursor.setVideoSampleDesc(sampleDesc);
        		            }
    		        		
   		        		    // cttsDelta is the sample's distance from the forced time, added to
   		        		    // its composition offset. A frame at 5400 ms with an 80 ms offset and
   		        		    // a forced time of 5000 ms is written with a composition offset of
   		        		    // 480.
   		        		    int byteWritten = directOutput(chunkHeaderValues, sample, isSendAbsTC, stream.getSrc(), outstr, videoState, chunkWorkBuffer, bufferSize, this.cursor, false, currTimecode-forceVideoTC);
			                totalBytesWritten += byteWritten; // add total bytes written
					        results.incVideoPackets();
					        results.setLastTC(forceVideoTC);
        					packetStats[2] += (long)byteWritten;
        					packetStats[3] += 1;
					        totalPacketsWritten++; // add total packets written
        				}
    					break;
    			}
    			
    			// Make sure we advance the cursor
    			this.cursor.moveNextSample();
				// For any seekType other than 4, the first written video packet ends the pass.
				if (seekType != 4)
				{
					if (totalPacketsWritten > 0)
						break;
				}
				else
				{
					// For seekType 4, the video sample now under the cursor decides the end. With
					// writeSeekFrame, the pass sends enhanced command 1 on reaching the seek start
					// and stops once it has moved past it; without it, the pass stops on reaching
					// the start.
					long seekFrameSample = this.cursor.getVideoSample();
					if (writeSeekFrame)
					{
						// this is the sample numbers of the first video packet for the seek
						if (seekFrameSample == startSeekSample && firstPacket == false && enhancedSeekCapable && doSendEnhanceSeek)
						{
							if (!sentEnhanceSeek)
							{
								totalBytesWritten += writeEnhancedCmd(0x50 | videoCodec, 1, 0, false, stream, outstr, videoState, packetStats, bufferSize);
								sentEnhanceSeek = true;
							}
						}
						
						if (seekFrameSample > startSeekSample)
							break;
					}
					else
					{
						if (seekFrameSample >= startSeekSample)
							break;
					}
				}
	        }
        }

		// send the closing enhanced seek command if it was not sent yet
		if (!firstPacket && enhancedSeekCapable && doSendEnhanceSeek)
		{
			// Sends command 1 at the end if frames were written and it was not already sent inside
			// the loop.
			if (!sentEnhanceSeek)
			{
				totalBytesWritten += writeEnhancedCmd(0x50 | videoCodec, 1, 0, false, stream, outstr, videoState, packetStats, bufferSize);
			}
		}

        results.setTotalSize(totalBytesWritten);
		return totalBytesWritten;
	}

	/**
	 * First payload byte for the cursor's current sample: audioType for audio, 16 (key) or 32
	 * (other) OR'd with videoCodec for video, and 0 for data. With codec 7, a key frame gives 0x17
	 * and any other frame 0x27.
	 */
	public byte getFirstByte(H264Cursor cursor)
	{
		byte firstByte = 0;
		switch(cursor.getCurrentType())
		{
			case 8:
				firstByte = (byte)audioType;
				break;
	
			case 9:
		 		byte frameType = cursor.isKeyFrame() ? (byte)16:(byte)32;
		 		firstByte = (byte)(frameType | videoCodec);
				break;
	
			case 15:
			case 18:
				firstByte = 0;
				break;
		}
		return firstByte;
	}
	
	
	/**
	 * Writes a two-byte video message, frameType and then the low 8 bits of cmd, through
	 * directOutputBuf. It uses its own header array, so the shared chunkHeaderValues of a running
	 * write loop are left untouched. With no client on the stream it returns 0 without writing; an
	 * exception is logged and the bytes counted so far are returned.
	 */
	protected int writeEnhancedCmd(int frameType, int cmd, int timecode, boolean isSendAbsTC, IMediaStream stream, OutputStream outstr, AMFObj videoState, long[] packetStats, int bufferSize)
	{
		int totalBytesWritten = 0;
		
		IClient client = stream.getClient();
		if (client == null)
			return 0;
		
		try
		{
			// send enhanced seek
            int[] chunkHeaderValues = new int[5];
        	chunkHeaderValues[1] = 0;
        	chunkHeaderValues[2] = timecode;
        	chunkHeaderValues[0] = 9;
        	
        	byte[] videoBuff = new byte[2];
        	videoBuff[0] = (byte)frameType;
        	videoBuff[1] = (byte)(0xFF&cmd);
        	chunkHeaderValues[1] = videoBuff.length;
        	
            int byteWritten = directOutputBuf(chunkHeaderValues, isSendAbsTC, stream.getSrc(), outstr, videoState, chunkWorkBuffer, bufferSize, videoBuff);
            totalBytesWritten += byteWritten;
        	packetStats[2] += (long)byteWritten;
        	packetStats[3] += 1;
		}
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.endsWith("", 1147/193) + getContextStr() + Base64.indexOf(5 * 29, ""), e);
        }
        
        return totalBytesWritten;
	}

	/**
	 * For type 9 only, writes a five-byte video message: a key-frame first byte with the codec id,
	 * then 2 and three zero bytes. Other types write nothing and return 0.
	 */
	public int sendZeroLengthPacket(int type, int timecode, boolean isSendAbsTC, IMediaStream stream, OutputStream outstr, AMFObj chunkState, PlaylistCursor pCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] packetStats, boolean forceZeroTC)
	{
		int totalBytesWritten = 0;
		switch(type)
		{
			case 9:
				int bufferSize = pCursor.getWriteControl().getChunkSize();
				checkWorkBuffer(bufferSize);
				
				int emptyVideoSize = 5; // frametype+cmd+0's
				int dataOffset = 0;

	        	int[] chunkHeaderValues = new int[5];
	        	chunkHeaderValues[1] = dataOffset;
	        	chunkHeaderValues[2] = timecode;
	        	chunkHeaderValues[0] = 9;
	        	
                byte[] emptySize11 = new byte[emptyVideoSize];
                emptySize11[0] = (byte)(0x10 | videoCodec);
                emptySize11[1] = 2;
                emptySize11[2] = 0;
                emptySize11[3] = 0;
                emptySize11[4] = 0;
				
	            chunkHeaderValues[1] = emptyVideoSize;
				int byteWritten = directOutputBuf(chunkHeaderValues, isSendAbsTC, stream.getSrc(), outstr, chunkState, chunkWorkBuffer, bufferSize, emptySize11);
	        	
	            totalBytesWritten += byteWritten;
	            packetStats[2] += (long)byteWritten;
	            packetStats[3] += 1;
				break;
		}
		return totalBytesWritten;
	}
	
	/**
	 * Returns the codec-specific bytes stored for a sample description index of the selected video
	 * track, or null if any atom on the path or the codec data is missing. container must be
	 * non-null.
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc)
	{
        byte[] buff = null;
        
    	IQTCodecData codecData = null;
        
        QTAtommoov moovAtom = container.getMoovAtom();
        if (moovAtom != null)
        {
            QTAtomtrak trakAtom = moovAtom.getVideoTrack(trackIndexVideo);
            if (trakAtom != null)
            {
                QTAtommdia mdiaAtom = trakAtom.getMdiaAtom();
                if (mdiaAtom != null)
                {
                    QTAtomminf minfAtom = mdiaAtom.getMinfAtom();
                    if (minfAtom != null)
                    {
                        QTAtomstbl stblAtom = minfAtom.getStblAtom();
                        if (stblAtom != null)
                        {
                        	codecData = stblAtom.getCodecSpecificData((int)sampleDesc);
                        	if (codecData != null)
                        	{
                        		buff = codecData.getCodecSpecificBytes();
	                        }
                        }
                    }
                }
            }
        }
        return buff;
	}

	/**
	 * Writes the video codec configuration as one message: a key-frame first byte with the codec
	 * id, four zero bytes, then the configuration bytes. The timecode argument is replaced by 0
	 * and the message is not marked absolute here, though a new channel state still forces an
	 * absolute header in directOutputBuf. A null buff writes nothing and returns 0.
	 */
	public int sendVideoTrakData(int timecode, boolean isSendAbsTC, IMediaStream stream, OutputStream outstr, AMFObj videoState, PlaylistCursor pCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] packetStats, boolean forceZeroTC, byte[] buff)
	{
        int totalBytesWritten = 0;
    	int videoSize = 5; // frametype + config header
        int bufferSize = pCursor.getWriteControl().getChunkSize();
        checkWorkBuffer(bufferSize);

        byte[] videoBuff = new byte[(buff == null ? 0:buff.length)+videoSize];
        
    	int[] chunkHeaderValues = new int[5];
        chunkHeaderValues[1] = 0;
        chunkHeaderValues[2] = timecode;
        chunkHeaderValues[0] = 9;
        
        if (buff != null)
        {
            videoBuff[0] = (byte)(0x10 | videoCodec);
            videoBuff[1] = 0;
            videoBuff[2] = 0;
            videoBuff[3] = 0;
            videoBuff[4] = 0;
            
            System.arraycopy(buff, 0, videoBuff, videoSize, buff.length);
            chunkHeaderValues[1] = buff.length + videoSize;
            chunkHeaderValues[2] = 0;
            
    		boolean doSend = false;
    		int sendTimes = doSend ? 2 : 1;
    		
    		isSendAbsTC = false;
    		for(int i = 0; i < sendTimes; i++)
    		{
                // send the data
                int byteWritten = directOutputBuf(chunkHeaderValues, isSendAbsTC, stream.getSrc(), outstr, videoState, chunkWorkBuffer, bufferSize, videoBuff);
                
                totalBytesWritten += byteWritten;
                packetStats[2] += (long)byteWritten;
                packetStats[3] += 1;
    		}
        }
    
        return totalBytesWritten;
	}

	/**
	 * Returns the ESDS specific data stored for a sample description index of the selected audio
	 * track, or null if any atom on the path or the ESDS data is missing. container must be
	 * non-null.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
        byte[] buff = null;
        
        ESDSData esdsData = null;
        
        QTAtommoov moovAtom = container.getMoovAtom();
        if (moovAtom != null)
        {
            QTAtomtrak trakAtom = moovAtom.getAudioTrack(trackIndexAudio);
            if (trakAtom != null)
            {
                QTAtommdia mdiaAtom = trakAtom.getMdiaAtom();
                if (mdiaAtom != null)
                {
                    QTAtomminf minfAtom = mdiaAtom.getMinfAtom();
                    if (minfAtom != null)
                    {
                        QTAtomstbl stblAtom = minfAtom.getStblAtom();
                        if (stblAtom != null)
                        {
                        	esdsData = stblAtom.getESDSData((int)sampleDesc);
                        	if (esdsData != null)
                        	{
                        		buff = esdsData.specData;
	                        }
                        }
                    }
                }
            }
        }
        return buff;
	}
	
	/**
	 * Writes the audio configuration message, first byte 0xAF, a 0 byte and then the configuration
	 * bytes, at the given timecode and absolute flag. Bytes and count go to packetStats slots 0
	 * and 1, and a null buff writes nothing.
	 */
	public int sendAudioTrakData(int timecode, boolean isSendAbsTC, IMediaStream stream, OutputStream outstr, AMFObj audioState, PlaylistCursor pCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] packetStats, boolean forceZeroTC, byte[] buff)
	{
        int totalBytesWritten = 0;
    	int audioSize = 2; // frametype + cmd
        if (buff != null)
        {
            int bufferSize = pCursor.getWriteControl().getChunkSize();
            checkWorkBuffer(bufferSize);
            
            int[] chunkHeaderValues = new int[5];
            chunkHeaderValues[1] = 0;
            chunkHeaderValues[2] = timecode;
            chunkHeaderValues[0] = 8;
            byte[] audioBuff = new byte[buff.length+audioSize];
            
            audioBuff[0] = (byte)0xAF;
            audioBuff[1] = 0;
            System.arraycopy(buff, 0, audioBuff, audioSize, buff.length);
            chunkHeaderValues[1] = buff.length + audioSize;
            
            // send the data
            int byteWritten = directOutputBuf(chunkHeaderValues, isSendAbsTC, stream.getSrc(), outstr, audioState, chunkWorkBuffer, bufferSize, audioBuff);
            
            totalBytesWritten += byteWritten;
            packetStats[0] += (long)byteWritten;
            packetStats[1] += 1;
        }
        
        return totalBytesWritten;
	}
	
	/**
	 * Chooses the writer. Fast play is used only for non-null settings with a direction of 0 or
	 * more; a negative direction and missing settings both use the normal stream writer.
	 */
	public int writePackets(IMediaStream stream, OutputStream outstr, AMFObj audioState, AMFObj videoState, AMFObj dataState, PlaylistCursor pCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] packetStats, FastPlaySettings fps, boolean forceZeroTC)
	{
		if (container == null)
			return 0;
		
		if (fps != null)
		{
			int direction = fps.getDirection();
			if (direction < 0)
				return writePackets(stream, outstr, audioState, videoState, dataState, pCursor, writeControl, results, packetStats, forceZeroTC);
			return this.writePacketsFastPlay(stream, outstr, audioState, videoState, dataState, pCursor, writeControl, results, packetStats, fps, forceZeroTC);
		}
		return writePackets(stream, outstr, audioState, videoState, dataState, pCursor, writeControl, results, packetStats, forceZeroTC);
	}
	
	static long lastSampleTC = -1;
	
	/**
	 *  Normal packet writing for rtmp.
	 */
	public int writePackets(IMediaStream stream, OutputStream outstr, AMFObj audioState, AMFObj videoState, AMFObj dataState, PlaylistCursor pCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] packetStats, boolean forceZeroTC)
	{
        // Writes samples from the cursor to outstr until the cursor ends, the loop is told to
        // break, a sample reaches the end time or, with no end time, a video packet was sent or
        // more than 20 samples were handled. Each absolute time is followed by deltas from the
        // last sent time of the same kind. packetStats slots hold bytes and counts: 0-1 audio, 2-3
        // video, 4-5 data, 6-7 rejected video.
        int totalBytesWritten = 0;
        int byteWritten = 0;
        boolean sentVideo = false;
        int numPacketsSent = 0;
        
		// A max timecode of 0 means no end time; the loop then stops by packet count instead.
		long endTimecode = writeControl.getMaxTC();
		videoFileStream.setDirecton(1);
		int bufferSize = pCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(bufferSize);

        long videoTimecode = 0;
        while(true)
		{
    		// The lock is taken again for each sample, so other users of the cursor can run
    		// between samples.
    		synchronized(lock)
	        {
	        	if (pCursor.isBreakLoop())
	        		break;
	        	
        		if (this.cursor.isAtEnd())
        		{
        			results.setHitEnd(true);
        			break;
        		}
        		
	            // read the data 
			    this.chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
	            this.chunkHeaderValues[0] = this.cursor.getCurrentType();
	            this.chunkHeaderValues[3] = getFirstByte(this.cursor);
	            
	            long sample = this.cursor.getSample();
	            // Loads the sample into the read-ahead buffers and returns its sample description,
	            // used to detect codec configuration changes.
	            long sampleDesc = getSampleDesc(this.cursor, sample, this.chunkHeaderValues[0]); 
	            
				// Sample time as an unsigned 32-bit value. The end-time check then leaves this
				// sample unconsumed for the next call.
				videoTimecode = this.chunkHeaderValues[2]&0xFFFFFFFFL;
				// stop at the end timecode without consuming the sample
				if (endTimecode > 0 && videoTimecode >= endTimecode)
					break;
				
				// A break inside a case only leaves the switch: the sample is still counted and
				// the cursor still advances, so the sample is dropped.
				switch (this.chunkHeaderValues[0])
				{
                    case 8:
		                if (stream.isReceiveAudio())
		                {
		                    // Audio is dropped when the write control asks to skip or filter it.
		                    if (writeControl.isSkipAudio() || writeControl.isAudioFilter())
		                        break;
		                    
    	            		boolean isSendAbsTC = pCursor.isSendAbsAudioTC();
    	            		// The first audio after a start or seek goes out as an absolute time
    	            		// with the start offset added. A negative result drops the sample and
    	            		// leaves the flag set for the next one.
    	            		if (pCursor.isSendAbsAudioTC())
    	            		{
    	            			this.chunkHeaderValues[2] = (int)(this.chunkHeaderValues[2] + pCursor.getStartTCOffset());
    	            			if (this.chunkHeaderValues[2] < 0)
    	            				break;
    	            			pCursor.setSendAbsAudioTC(false);
    	            		}
    	            		else
                            {
    	            			// timecode relative to the last audio timecode
    	            			this.chunkHeaderValues[2] = (int)((videoTimecode - pCursor.getLastAudioTC()) & 0xFFFFFFFFL);
                            }
   		            	
		                    // Otherwise the time is a delta from the last audio time, taken modulo
		                    // 2^32. A sample at 980 ms after one at 1000 ms gives -20 here and is
		                    // dropped.
		                    if (this.chunkHeaderValues[2] < 0)
		                        break;
    	            		
    		                if (forceZeroTC)
    		                	this.chunkHeaderValues[2] = 0;

        		            // A new sample description sends the audio configuration first, unless
        		            // compareAndSetAudioCodecConfig returns true. When sent, the
        		            // configuration carries the time and the frame follows with delta 0,
        		            // not absolute.
        		            if (sampleDesc != pCursor.getAudioSampleDesc())
        		            {
        		            	byte[] buff = getAudioCodecConfig(sampleDesc);
        		            	if (!pCursor.compareAndSetAudioCodecConfig(buff))
        		            	{
		        		        	int byteWritten2 = sendAudioTrakData(this.chunkHeaderValues[2], isSendAbsTC, stream, outstr, audioState, pCursor, writeControl, results, packetStats, forceZeroTC, buff);
		        		            if (byteWritten2 > 0)
		        		            {
		        		            	isSendAbsTC = false;
		        		        		this.chunkHeaderValues[2] = 0;
		        		            }
        		            	}
        		        		pCursor.setAudioSampleDesc(sampleDesc);
        		            }
    		                
    	            		pCursor.setLastAudioTC(videoTimecode);
    		                pCursor.incAudioPacketCount();
			                // The frame keeps the absolute flag from above, which is true only for
			                // the first audio when no configuration message took the time.
			                byteWritten = this.directOutput(this.chunkHeaderValues, sample, isSendAbsTC, stream.getSrc(), outstr, audioState, chunkWorkBuffer, bufferSize, this.cursor, false);
			                totalBytesWritten += byteWritten; // add total bytes written
					        results.incAudioPackets();
    						packetStats[0] += (long)byteWritten;
    						packetStats[1] += 1;
		                }
                        break;

                    case 9:
		                // Video is processed even for a stream that does not receive video when
		                // the codec id is 7 or 12. Those frames are written without payload, so
		                // their timing still reaches the client.
		                if (stream.isReceiveVideo() || videoCodec == 7 || videoCodec == 12)
        				{
                            // skip over P/B
        	            	if (pCursor.isWaitForKeyFrame())
        	            	{
        	            		// While the cursor waits for a key frame, frames whose first-byte
        	            		// frame type is not 1 are dropped.
        	            		int frameType = FLVUtils.getFrameType(this.chunkHeaderValues[3]);
        	            		if (frameType != 1)
        	            			break;
        	            		pCursor.setWaitForKeyFrame(false);
        	            	}
        	            	
        		            boolean isSendAbsTC = pCursor.isSendAbsVideoTC();
        		            // Absolute video time is a forced time plus the start offset if one is
        		            // set, and the sample time plus the start offset otherwise. A negative
        		            // result drops the frame and leaves both flags set.
        		            if (isSendAbsTC)
        		            {
        				        long forceVideoTC = pCursor.getForceVideoTC();
        		            	if (forceVideoTC >= 0)
        		            	{
        		            		this.chunkHeaderValues[2] = (int)(forceVideoTC + pCursor.getStartTCOffset());
        		            		videoTimecode = forceVideoTC;
        		            	}
        		            	else
        		            	{
        		            		this.chunkHeaderValues[2] = (int)(this.chunkHeaderValues[2] + pCursor.getStartTCOffset());
        		            	}
        		            	// for negatives just move along
        		            	if (this.chunkHeaderValues[2] < 0)
		                            break;
        		            	pCursor.setForceVideoTC(-1);
        		            	pCursor.setSendAbsVideoTC(false);
        		            }
        		            else
        		            {
        		            	// timecode relative to the last video timecode
        		            	this.chunkHeaderValues[2] = (int)((videoTimecode - pCursor.getLastVideoTC()) & 0xFFFFFFFFL);
        		            }
        		            
        		            // Frames rejected by the write control are not sent and are counted in
        		            // slots 6 and 7; frames with a negative delta are dropped without
        		            // being counted.
        		            boolean supportFrame = writeControl.testVideoFrame(this.chunkHeaderValues[3]);
			                if (this.chunkHeaderValues[2] >= 0 && supportFrame)
			                {
        		                if (forceZeroTC)
        		                	this.chunkHeaderValues[2] = 0;

        		                if (sampleDesc != pCursor.getVideoSampleDesc())
        		                {
        		                	byte[] buff = getVideoCodecConfig(sampleDesc);
        		                	if (!pCursor.compareAndSetVideoCodecConfig(buff))
        		                	{
		        		            	int byteWritten2 = sendVideoTrakData(this.chunkHeaderValues[2], isSendAbsTC, stream, outstr, videoState, pCursor, writeControl, results, packetStats, forceZeroTC, buff);
		        		                if (byteWritten2 > 0)
		        		            	{
		        		                	isSendAbsTC = false;
		        		            		this.chunkHeaderValues[2] = 0;
		        		            	}
		        		            	totalBytesWritten += byteWritten2; // add total bytes written
        		                	}
        		                	pCursor.setVideoSampleDesc(sampleDesc);
        		                }
                                
        		                pCursor.setLastVideoTC(videoTimecode);
			                	pCursor.incVideoPacketCount();
			                	
			                	// When set, directOutput writes the frame header with no payload
			                	// bytes.
			                	boolean handleDisposable = !stream.isReceiveVideo() && (videoCodec == 7 || videoCodec == 12);
			                	byteWritten = this.directOutput(this.chunkHeaderValues, sample, isSendAbsTC, stream.getSrc(), outstr, videoState, chunkWorkBuffer, bufferSize, this.cursor, handleDisposable);
			                	totalBytesWritten += byteWritten; // add total bytes written
					        	results.incVideoPackets();
                                
			                	// the last video sample is followed by an empty frame
			                	if (videoSampleCount > 0 && sample == videoSampleCount-1)
			                	{
	                				// After the last video sample, an extra header-only frame goes
	                				// out with the same header values.
	                				totalBytesWritten += this.directOutput(this.chunkHeaderValues, sample, isSendAbsTC, stream.getSrc(), outstr, videoState, chunkWorkBuffer, bufferSize, this.cursor, true);
	            					results.incVideoPackets();
			                	}
			                	
			                	sentVideo = true;
    						
			                	packetStats[2] += (long)byteWritten;
			                	packetStats[3] += 1;
			                }
		                	else if(!supportFrame)
		                	{
		                		packetStats[6] += (long)this.chunkHeaderValues[1];
		                		packetStats[7] += 1;
		                	}
        				}
                        break;
                        
                    case 15:
                    case 18:
                        // skip the sample already merged into the metadata
				        if (onMetadataSample < 0 || sample != onMetadataSample)
				        {
        					// Data samples use the same absolute-then-delta timing, measured
        					// against the last broadcast time; the metadata sample merged by
        					// readMetadata is skipped.
        					boolean absTCSet = pCursor.isSendAbsBroadcastTC();
            		        if (pCursor.isSendAbsBroadcastTC())
            		        {
            		        	this.chunkHeaderValues[2] = (int)(this.chunkHeaderValues[2] + pCursor.getStartTCOffset());
            		         	if (this.chunkHeaderValues[2] < 0)
	            		         	break;
            		         	pCursor.setSendAbsBroadcastTC(false);
            		        }
            		        else
                            {
							 	this.chunkHeaderValues[2] = (int)((videoTimecode - pCursor.getLastBroadcastTC()) & 0xFFFFFFFFL);
                            }
							pCursor.setLastBroadcastTC(videoTimecode);
		                	pCursor.incDataPacketCount();
		                	
            		        if (forceZeroTC)
		                		this.chunkHeaderValues[2] = 0;
            		        
			                // absTCSet was taken before the flag was cleared, so the first data
			                // message goes out absolute.
			                byteWritten = this.directOutput(this.chunkHeaderValues, sample, absTCSet, stream.getSrc(), outstr, dataState, chunkWorkBuffer, bufferSize, this.cursor, false);
	        				totalBytesWritten += byteWritten;
                            
    						packetStats[4] += (long)byteWritten;
    						packetStats[5] += 1;
				        }
                        break;
				}
				
				results.setLastTC(videoTimecode);
				// Every handled sample, sent or dropped, counts toward the 20-sample limit.
				numPacketsSent++;
				
				// Make sure we advance the cursor
				this.cursor.moveNextSample();
				// stop after a video frame or enough packets, or at the end timecode
				if (endTimecode == 0)
				{
					// With no end time, the call ends after a video packet or after 21 samples;
					// otherwise it ends once a sample's time reaches the end time.
					if (sentVideo || numPacketsSent > 20)
						break;
				}
				else
				{
					if (videoTimecode >= endTimecode)
						break;
				}
	        }
        }
        
        results.setTotalSize(totalBytesWritten);
        return totalBytesWritten;
	}

	/**
	 *  Packet writing for rtmp with fast play.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream outstr, AMFObj audioState, AMFObj videoState, AMFObj dataState, PlaylistCursor pCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] packetStats, FastPlaySettings fps, boolean forceZeroTC)
	{
        // Fast-play writer: sends only video key frames and data samples, steps the cursor forward
        // or backward by direction, and rescales video times by the multiplier. Audio samples have
        // no case here and are stepped over unsent. Once video has been sent, it ends at the first
        // sample whose adjusted time reaches the end time, or right away when there is no end
        // time.
        int totalBytesWritten = 0;
        double multiplier = fps.getMultiplier();
        
		int direction = fps.getDirection();
		
		// The video reader is told the read direction, which is negative when playing backward.
		videoFileStream.setDirecton(direction);
		if (direction < 0)
		{
			// Playing backward, both setVideoCanDFrame and setVideoCanPFrame are cleared before
			// any frame is written.
			pCursor.setVideoCanDFrame(false);
			pCursor.setVideoCanPFrame(false);
		}

		int bufferSize = pCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(bufferSize);

        boolean sentVideo = false;
        
		long endTimecode = writeControl.getMaxTC();
        long videoTimecode = 0; 
        while(true)
		{
    		synchronized(lock)
	        {
	        	if (pCursor.isBreakLoop())
	        		break;
	        	
        		if (this.cursor.isAtEnd())
        		{
        			results.setHitEnd(true);
        			break;
        		}
        		
	            // read the data 
			    this.chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
	            this.chunkHeaderValues[0] = this.cursor.getCurrentType();
	            this.chunkHeaderValues[3] = getFirstByte(this.cursor);
	            
                long sample = this.cursor.getSample();
	            long sampleDesc = getSampleDesc(this.cursor, sample, this.chunkHeaderValues[0]); 

    			videoTimecode = this.chunkHeaderValues[2]&0xFFFFFFFFL;
    			// Same end-time check as the normal writer, on the raw sample time and before the
    			// sample is consumed.
    			if (endTimecode > 0 && videoTimecode >= endTimecode)
    				break;
    			
				switch (this.chunkHeaderValues[0])
				{
                    case 9:
			            int frameType = FLVUtils.getFrameType(this.chunkHeaderValues[3]);
			            
                        // skip over P/B
    	            	if (pCursor.isWaitForKeyFrame())
    	            	{
    	            		if (frameType != 1)
    	            			break;
    	            		pCursor.setWaitForKeyFrame(false);
    	            	}
    	            	
                        boolean skipFrame = false;
                        
                        boolean sendAbsLocalTC = pCursor.isSendAbsVideoTC();
        	            // The first video after a start or seek is sent absolute, as in the normal
        	            // writer, and its time becomes the base of the fast-play timeline.
        	            if (pCursor.isSendAbsVideoTC())
        	            {
        	            	long forceVideoTC = pCursor.getForceVideoTC();
        	            	if (forceVideoTC >= 0)
        	            	{
        	            		this.chunkHeaderValues[2] = (int)(forceVideoTC + pCursor.getStartTCOffset());
        	            		videoTimecode = forceVideoTC;
        	            	}
        	            	else
        	            	{
        	            		this.chunkHeaderValues[2] = (int)(this.chunkHeaderValues[2] + pCursor.getStartTCOffset());
        	            	}
        	            	// for negative adjustments - just move along
        	            	if (this.chunkHeaderValues[2] < 0)
		                        break;
        	        		pCursor.setForceVideoTC(-1);
        	            	pCursor.setSendAbsVideoTC(false);
        	            	
        	            	pCursor.setLastVideoFastTC(videoTimecode);
        	            }
        	            else
        	            {
        	            	// For later frames, the distance from startTC is divided by the
        	            	// multiplier, and the scaled time already sent is subtracted to get a
        	            	// delta. With startTC 10000, multiplier 4, a key frame at 18000 and a
        	            	// base of 11000, this gives round(8000/4) − 1000 = 1000, and the base
        	            	// moves to 12000.
        	            	long startTC = fps.getStartTC();
        	            	long lastVideoTC = pCursor.getLastVideoFastTC()-startTC;
        	            	long thisVideoTC = Math.round(Math.abs(startTC-videoTimecode)/multiplier) - lastVideoTC;
        	            	
        	            	// only key frames are sent
			                skipFrame = !(frameType == 1);
        	            	// Only key frames (frame type 1) are sent on this path; other frames
        	            	// are skipped and the base is not advanced.
        	            	if (!skipFrame)
        	            	{
        	            		// adjust timecode from scaled commands
        	            		this.chunkHeaderValues[2] = (int)(thisVideoTC & 0xFFFFFFFFL);
        	            		pCursor.incLastVideoFastTC(thisVideoTC);
        	            	}
        	            }
			            
			            if (!skipFrame)
			            {
			                if (forceZeroTC)
			                	this.chunkHeaderValues[2] = 0;
			                
		                	// Configuration handling matches the normal writer; a sent
		                	// configuration takes the timestamp, and the frame then follows
		                	// non-absolute with delta 0.
		                	if (sampleDesc != pCursor.getVideoSampleDesc())
	                		{
	                			byte[] buff = getVideoCodecConfig(sampleDesc);
	                			if (!pCursor.compareAndSetVideoCodecConfig(buff))
	                			{
		        		            int byteWritten2 = sendVideoTrakData(this.chunkHeaderValues[2], sendAbsLocalTC, stream, outstr, videoState, pCursor, writeControl, results, packetStats, forceZeroTC, buff);
		        		            if (byteWritten2 > 0)
		        		            {
		        		            	sendAbsLocalTC = false;
		        		        	    this.chunkHeaderValues[2] = 0;
		        		            }
	                			}
	                			pCursor.setVideoSampleDesc(sampleDesc);
	                		}
			                
		                	pCursor.setLastVideoTC(videoTimecode);
        					pCursor.incVideoPacketCount();
		                    int byteWritten = this.directOutput(this.chunkHeaderValues, sample, sendAbsLocalTC, stream.getSrc(), outstr, videoState, chunkWorkBuffer, bufferSize, this.cursor, false);
		                    totalBytesWritten += byteWritten; // add total bytes written
			                sentVideo = true;

					        packetStats[2] += (long)byteWritten;
					        packetStats[3] += 1;
					        results.incVideoPackets();

					        // Playing forward, a sent frame enables later P frames through
					        // setVideoCanPFrame, and a key frame also enables D frames; a skipped
					        // frame clears them.
					        if (direction > 0)
					        {
					        	pCursor.setVideoCanPFrame(true);
					        	if (frameType == 1)
					        		pCursor.setVideoCanDFrame(true);
					        }
		                }
                        else
                        {
                        	if (direction > 0)
                        	{
                        		pCursor.setVideoCanPFrame(false);
						        if (frameType == 1)
						        	pCursor.setVideoCanDFrame(false);
                        	}
                        }
                        break;
                        
					case 15:
					case 18:
                        // skip the sample already merged into the metadata
                        if (onMetadataSample < 0 || sample != onMetadataSample)
                        {
                            // always send abs time for FastPlay
                            boolean sendAbsTotalTC = true;
                            // Data samples always go out absolute: sample time plus start offset,
                            // passed through calcTCAdj. A negative sum drops the sample.
                            long totalTCOffset = this.chunkHeaderValues[2] & 0xFFFFFFFFL;
                            // adjust time stamp for the start offset
                            totalTCOffset += pCursor.getStartTCOffset();
                            
                            if (totalTCOffset < 0)
                               break;
                            this.chunkHeaderValues[2] = (int)(pCursor.calcTCAdj(totalTCOffset) & 0xFFFFFFFFL);
                            
                        	if (forceZeroTC)
                        		this.chunkHeaderValues[2] = 0;
                            
                            int byteWritten = this.directOutput(this.chunkHeaderValues, sample, sendAbsTotalTC, stream.getSrc(), outstr, dataState, chunkWorkBuffer, bufferSize, this.cursor, false);
                            totalBytesWritten += byteWritten;
                            pCursor.setLastBroadcastTC(videoTimecode);
                            pCursor.incDataPacketCount();
                            
                            packetStats[4] += (long)byteWritten;
                            packetStats[5] += 1;
                        }
                        break;
				}
				
				results.setLastTC(videoTimecode);
				
				// Make sure we advance the cursor
				if (direction < 0)
					this.cursor.movePrevSample();
				else
					this.cursor.moveNextSample();
				
				// stop once video was sent and the end timecode is reached or not set
    			if (sentVideo)
    			{
    				// calcTCAdj maps the raw video time onto the adjusted timeline before it is
    				// compared with the end time.
    				if (endTimecode == 0 || pCursor.calcTCAdj(videoTimecode) >= endTimecode)
    					break;
    			}
	        }
        }
        
        results.setTotalSize(totalBytesWritten);
        return totalBytesWritten;
	}
	
	/**
	 * Same as the full directOutput with no change to the composition offset.
	 */
	protected int directOutput(int[] chunkHeaderValues, long sample, boolean isSendAbsTC, int streamID, OutputStream stream, AMFObj amfObj, byte[] tmpChunkBuffer, int chunkSize, H264Cursor h264Cursor, boolean skipData)
	{
		return directOutput(chunkHeaderValues, sample, isSendAbsTC, streamID, stream, amfObj, tmpChunkBuffer, chunkSize, h264Cursor, skipData, 0);
	}
	
	/*
	 * Writes one read-ahead sample as a chunked packet to the output stream.
	 */
	protected int directOutput(int[] chunkHeaderValues, long sample, boolean isSendAbsTC, int streamID, OutputStream stream, AMFObj amfObj, byte[] tmpChunkBuffer, int chunkSize, H264Cursor h264Cursor, boolean skipData, long cttsDelta)
	{
		// Writes one sample as a message, taking its bytes from the read-ahead packet for that
		// sample; with no packet, or with skipData, only the headers are written. Protocol 4 is
		// framed through the WOWZ session. Other outputs get chunks of at most chunkSize bytes,
		// each after the first preceded by a continuation header. Returns bytes written including
		// headers; exceptions are logged at most once per 3000 ms.
		int bytesWritten = 0;
		try
		{
			// Slot 2 holds either an absolute time or a delta and is treated as unsigned.
			long absTimecode = chunkHeaderValues[2]&0xFFFFFFFFL;
			int dataType = chunkHeaderValues[0];
			int dataSize = 0;
			
			byte[] dataBuffer = null;
			int boffset = 0;
			
			// read packet based on requested sample
			H264ReadAheadPacket readAheadPacket = getReadAheadPacket(dataType, sample);
            if (readAheadPacket != null)
            {
                dataBuffer = readAheadPacket.getBuffer();
                boffset = readAheadPacket.getBufferOffet();
                int packetSize = (int)readAheadPacket.getSize();
                // A data sample whose payload starts with a 0 byte is sent as type 15.
                if (packetSize > 0 && (dataType == 18 || dataType == 15) && dataBuffer[boffset] == 0)
                	dataType = 15;
                dataSize = packetSize;
            }

			if (skipData)
				dataSize = 0;
			// The payload size is written back into slot 1 for the caller.
			chunkHeaderValues[1] = dataSize;
			
			int lengthHeader = 0;
			// Bytes written before the payload: audioExtraSize for audio, 5 for video, none for
			// data. The message size is payload plus this, so a 300-byte video sample becomes 305.
			if (dataType == 8)
			    lengthHeader = audioExtraSize;
			else if (dataType == 9)
                lengthHeader = 5; //length header

			// this is our full packet size then
			int fullPacketSize = (dataSize + lengthHeader);
			
	        int protocol = IFasterByteArrayOutputStream.getProtocol(stream);
	            
            int channelID = amfObj.getId();
            // A channel state used for the first time forces an absolute header and is marked as
            // used straight away.
            boolean wasNew = amfObj.isNew();
            
            // if abs timecode was request
            boolean sendAbsTC = wasNew | isSendAbsTC;
            
            boolean mediumHeader = false;
            amfObj.setNew(false);

            // Protocol 4: the header goes through the WOWZ session, and the payload is written in
            // chunk-size pieces without per-piece headers.
            if (protocol == 4)
            {
            	WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(stream);
                WOWZHeader wowzHeader = new WOWZHeader();
                wowzHeader.cid = channelID;
         		wowzHeader.timecode = absTimecode;
         		wowzHeader.isTimecodeAbs = sendAbsTC;
          		wowzHeader.size = fullPacketSize;
         		wowzHeader.type = dataType;
         		wowzHeader.src = streamID;
         		wowzHeader.updateFlags();
         		
         		// The channel state records the message so that later headers can be compared with
         		// it.
         		amfObj.setSize(fullPacketSize);
         		amfObj.setType(dataType);
         		amfObj.setTimecode(absTimecode);
         		amfObj.setLastSentAbsTimecode(wasNew);
         		amfObj.setSrc(streamID);

         		bytesWritten += session.sendStart(stream);
         		bytesWritten += session.writeHeader(stream, wowzHeader);
         		
                if (fullPacketSize > 0)
                {
                    int totalBytesSent = 0;
					int dataOffset = boffset;
					boolean firstChunk = true;
					
	                do
	                {
	                    int thisCount = chunkSize;
	                    if (thisCount > (fullPacketSize - totalBytesSent))
	                        thisCount = fullPacketSize - totalBytesSent;
	                    
	                    try
	                    {
	                        // The first piece starts with the length header: the first byte, a 1
	                        // and, for video, a 24-bit big-endian composition offset.
	                        if (lengthHeader > 0 && firstChunk)
	                        {
	                            tmpChunkBuffer[0] = getFirstByte(h264Cursor);	// frameType + videoCodec;
	                            tmpChunkBuffer[1] = 1;

	                            if (lengthHeader >= 5 && h264Cursor.getCurrentType() == 9)
	                            {
	                            	// Composition offset in milliseconds plus cttsDelta; only the
	                            	// low 24 bits are written.
	                            	int cttCTS = (int)(h264Cursor.getCTTSMillis() + cttsDelta);
	                            	tmpChunkBuffer[2] = (byte)(cttCTS >> 16 & 0xff);
	                            	tmpChunkBuffer[3] = (byte)(cttCTS >> 8 & 0xff);
	                            	tmpChunkBuffer[4] = (byte)(cttCTS & 0xff);
	                            }
	                            stream.write(tmpChunkBuffer, 0, lengthHeader);
	                        }
	                        
                            // write data
                            if (dataBuffer != null)
                            {
	                        	// The first piece's payload is shortened by the length header, so
	                        	// each piece stays within chunkSize. With chunkSize 128, a
	                        	// 305-byte video message goes out as 5+123, 128 and 49 bytes.
	                        	int outputSize = firstChunk ? thisCount - lengthHeader : thisCount;
                            	stream.write(dataBuffer, dataOffset, outputSize);
                            	dataOffset += outputSize;
                            }
	                        firstChunk = false;
	                    }
	                    catch (Exception e)
	                    {
	                        // A failed write is logged at most once per 3000 ms, and the loop
	                        // still advances so the method does not stall.
	                        long now = System.currentTimeMillis();
	                        if (reportDirectOutputError < 0 || now - reportDirectOutputError >= 3000)
	                        {
	                        	WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.indexOf(19*5, "") + getContextStr() + JSON.endsWith("", 7+61), e);
	                        	reportDirectOutputError = now;
	                        }
	                    }
	                    bytesWritten += thisCount;
	                    totalBytesSent += thisCount;
	                } while (totalBytesSent != fullPacketSize);
                }
                
                bytesWritten += session.sendStop(stream);
            }
            else
            {
     		    // Message header: the channel id byte, a 3-byte timecode, a 3-byte size and the
     		    // type byte.
     		    int pos = 0;
     		    tmpChunkBuffer[pos++] = (byte)(0xFF & channelID);
     		    // Times of 16,777,215 (0xFFFFFF) and above use the extended form: 20,000,000 ms
     		    // writes 0xFFFFFF here and the full value as four bytes after the header.
     		    if (absTimecode >= 0xFFFFFFL)
     		    {
     		    	mediumHeader = true;
         		    tmpChunkBuffer[pos++] = (byte)0xFF;
         		    tmpChunkBuffer[pos++] = (byte)0xFF;
         		    tmpChunkBuffer[pos++] = (byte)0xFF;
     		    }
     		    else
     		    {
         		    tmpChunkBuffer[pos++] = (byte)(0xFF & (absTimecode >> 16));
         		    tmpChunkBuffer[pos++] = (byte)(0xFF & (absTimecode >> 8));	
         		    tmpChunkBuffer[pos++] = (byte)(0xFF & absTimecode);    
     		    }

     		    tmpChunkBuffer[pos++] = (byte)(0xFF & (fullPacketSize>>16));
     		    tmpChunkBuffer[pos++] = (byte)(0xFF & (fullPacketSize>>8));
     		    tmpChunkBuffer[pos++] = (byte)(0xFF & fullPacketSize);

     		    tmpChunkBuffer[pos++] = (byte)dataType;
         		amfObj.setSize(fullPacketSize);
         		amfObj.setType(dataType);
         		amfObj.setTimecode(absTimecode);

     		    // The 4-byte little-endian stream id is added when the time is absolute or the
     		    // stream id changed, giving a 12-byte header; otherwise the header is 8 bytes.
     		    if (sendAbsTC || amfObj.getSrc() != streamID)
     		    {
	     		    tmpChunkBuffer[pos++] = (byte)(0xFF & streamID);
	     		    tmpChunkBuffer[pos++] = (byte)(0xFF & (streamID>>8));	
	     		    tmpChunkBuffer[pos++] = (byte)(0xFF & (streamID>>16));   
	     		    tmpChunkBuffer[pos++] = (byte)(0xFF & (streamID>>24));
	     		   	amfObj.setSrc(streamID);
     		    }
     		    
     		    // Channel ids of 64 and above use a 2-byte basic header with id − 64 in the second
     		    // byte; from 320 up, a 3-byte one holds the low and high bytes of id − 64. The
     		    // rest of the header follows its first byte.
     		    if (channelID >= 64)
                {
                    int thisHeaderID = channelID-64;
                    int countThis = 2;
                    if (thisHeaderID > 255)
                        countThis = 3;
                    byte[] bufx = new byte[countThis];
                    if (pos < 12)
                        bufx[0] = (byte)(64 + (countThis - 2));
                    bufx[1] = (byte)(0xFF & thisHeaderID);    
                    if (countThis == 3)
                        bufx[2] = (byte)(0xFF & (thisHeaderID >> 8));
                    
                    stream.write(bufx, 0, countThis);
                    stream.write(tmpChunkBuffer, 1, pos - 1);
                    bytesWritten += (pos + 1);
                } 
                else
                {
                    // Below 64, the channel id itself is the basic header, and 0x40 is OR'd in for
                    // the 8-byte form that omits the stream id.
                    if (pos < 12)
                        tmpChunkBuffer[0] |= (byte)(0xFF & (0x40));
 	                stream.write(tmpChunkBuffer, 0, pos);
                    bytesWritten += pos;
                }

		        pos = 0;
     		    // The extended time goes right after the header.
     		    if (mediumHeader)
     		    {
         		    tmpChunkBuffer[pos++] = (byte)(0xFF & (absTimecode >> 24));
         		    tmpChunkBuffer[pos++] = (byte)(0xFF & (absTimecode >> 16));	
         		    tmpChunkBuffer[pos++] = (byte)(0xFF & (absTimecode >> 8));    
         		    tmpChunkBuffer[pos++] = (byte)(0xFF & absTimecode);
         		    stream.write(tmpChunkBuffer, 0, pos);
         		    bytesWritten += pos;
     		    }
        		
                if (fullPacketSize > 0)
                {
                    int size2 = 0;
                    int dataOffset = boffset;
                    boolean firstChunk = true;
					
	                do
	                {
	                    // Each piece after the first starts with a continuation header, 0xC0
	                    // combined with the channel id, followed again by the extended time when
	                    // it is used.
	                    if (size2 > 0)
	                    {
	                         if (channelID >= 64)
	                         {
			                    int thisHeaderID = channelID-64;
	                            int headerLength = 2;
			                    if (thisHeaderID > 255)
	                                headerLength = 3;
			                    tmpChunkBuffer[0] = (byte)(0xc0 | (headerLength - 2));
			                    tmpChunkBuffer[1] = (byte)(0xFF & thisHeaderID);
			                    if (headerLength == 3)
			                        tmpChunkBuffer[2] = (byte)(0xFF & (thisHeaderID >> 8));
			                    stream.write(tmpChunkBuffer, 0, headerLength);
	                            bytesWritten += headerLength;
	                         }
	                         else
	                         {
			                    tmpChunkBuffer[0] = (byte)(0xFF & channelID);
					            tmpChunkBuffer[0] |= (byte)0xC0;
		                        stream.write(tmpChunkBuffer, 0, 1);
		                        bytesWritten += 1;
	                         }
	                         
	                         if (mediumHeader)
	                         {
			        		    tmpChunkBuffer[0] = (byte)(0xFF & (absTimecode >> 24));
			        		    tmpChunkBuffer[1] = (byte)(0xFF & (absTimecode >> 16));	
			        		    tmpChunkBuffer[2] = (byte)(0xFF & (absTimecode >> 8));    
			        		    tmpChunkBuffer[3] = (byte)(0xFF & absTimecode);
			        		    pos = 4;
	             		    	stream.write(tmpChunkBuffer, 0, pos);
                            	bytesWritten += pos;
	             		    }
	                    }

                        int thisCount = chunkSize;
                        if (thisCount > (fullPacketSize - size2))
                            thisCount = fullPacketSize - size2;
                        
                        try
                        {
	                        if (lengthHeader > 0 && firstChunk)
	                        {
	                            tmpChunkBuffer[0] = getFirstByte(h264Cursor);	// frameType + videoCodec;
	                            tmpChunkBuffer[1] = 1;

	                            if (lengthHeader >= 5 && h264Cursor.getCurrentType() == 9)
	                            {
	                            	int cttCTS = (int)(h264Cursor.getCTTSMillis() + cttsDelta);
	                            	tmpChunkBuffer[2] = (byte)(cttCTS >> 16 & 0xff);
	                            	tmpChunkBuffer[3] = (byte)(cttCTS >> 8 & 0xff);
	                            	tmpChunkBuffer[4] = (byte)(cttCTS & 0xff);
	                            }
	                            stream.write(tmpChunkBuffer, 0, lengthHeader);
	                        }
	                        
                        	// write data
                            if (dataBuffer != null)
                            {
	                        	int outputSize = firstChunk ? thisCount - lengthHeader : thisCount;
                            	stream.write(dataBuffer, dataOffset, outputSize);
                            	dataOffset += outputSize;
                            }
                            firstChunk = false;
                        }
                        catch (Exception e)
                        {
                            long now = System.currentTimeMillis();
                            if (reportDirectOutputError < 0 || now - reportDirectOutputError >= 3000)
                            {
                            	WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.endsWith("", 84+123) + getContextStr() + JSON.endsWith("", 811/138), e);
                            	reportDirectOutputError = now;
                            }
                        }
                        bytesWritten += thisCount;
                        size2 += thisCount;
                    }
                    while (size2 != fullPacketSize);
                }
            }
		}
        catch (Exception e)
        {
            // Outer catch: logged with the same 3000 ms throttle, and the bytes counted so far are
            // returned.
            long now = System.currentTimeMillis();
            if (reportDirectOutputError < 0 || now - reportDirectOutputError >= 3000)
            {
            	WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.indexOf(31*61, "") + getContextStr() + Base64.indexOf(20 - -54, ""), e);
            	reportDirectOutputError = now;
            }
        }
        return bytesWritten;
	}
	
	/*
	 * Writes a prepared buffer as one packet to the output stream.
	 */
	protected int directOutputBuf(int[] chunkHeaderValues, boolean isSendAbsTC, int streamID, OutputStream stream, AMFObj amfObj, byte[] tmpChunkBuffer, int chunkSize, byte[] dataBuffer)
	{
		// Writes a prepared payload as one message, using the same header and chunking rules as
		// directOutput. The payload size comes from slot 1, and there is no length header or
		// read-ahead lookup, because callers build the whole payload including its first bytes.
		int bytesWritten = 0;
		
		try
		{
			long absTimecode = chunkHeaderValues[2]&0xFFFFFFFFL;
			int dataSize = chunkHeaderValues[1];
			int dataType = chunkHeaderValues[0];
			
	        int protocol = IFasterByteArrayOutputStream.getProtocol(stream);
	            
            int channelID = amfObj.getId();
            boolean wasNew = amfObj.isNew();
            
            // if abs timecode was request
            boolean sendAbsTC = wasNew | isSendAbsTC;
            
            boolean mediumHeader = false;
            amfObj.setNew(false);

            if (protocol == 4)
            {
            	WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(stream);
                WOWZHeader wowzHeader = new WOWZHeader();
                wowzHeader.cid = channelID;
         		wowzHeader.timecode = absTimecode;
         		wowzHeader.isTimecodeAbs = sendAbsTC;
          		wowzHeader.size = dataSize;
         		wowzHeader.type = dataType;
         		wowzHeader.src = streamID;
         		wowzHeader.updateFlags();
         		
         		amfObj.setSize(dataSize);
         		amfObj.setType(dataType);
         		amfObj.setTimecode(absTimecode);
         		amfObj.setLastSentAbsTimecode(wasNew);
         		amfObj.setSrc(streamID);

         		bytesWritten += session.sendStart(stream);
         		bytesWritten += session.writeHeader(stream, wowzHeader);
         		
                // Protocol 4 writes the payload in one piece after the session header.
                if (dataSize > 0)
                {
                	stream.write(dataBuffer, 0, dataSize);
                	bytesWritten += dataSize;
                }
                
                bytesWritten += session.sendStop(stream);
            }
            else
            {
     		    int pos = 0;
     		    tmpChunkBuffer[pos++] = (byte)(0xFF & channelID);
     		    if (absTimecode >= 0xFFFFFFL)
     		    {
     		    	mediumHeader = true;
         		    tmpChunkBuffer[pos++] = (byte)0xFF;
         		    tmpChunkBuffer[pos++] = (byte)0xFF;
         		    tmpChunkBuffer[pos++] = (byte)0xFF;
     		    }
     		    else
     		    {
         		    tmpChunkBuffer[pos++] = (byte)(0xFF & (absTimecode >> 16));
         		    tmpChunkBuffer[pos++] = (byte)(0xFF & (absTimecode >> 8));	
         		    tmpChunkBuffer[pos++] = (byte)(0xFF & absTimecode);    
     		    }

     		    tmpChunkBuffer[pos++] = (byte)(0xFF & (dataSize>>16));
     		    tmpChunkBuffer[pos++] = (byte)(0xFF & (dataSize>>8));
     		    tmpChunkBuffer[pos++] = (byte)(0xFF & dataSize);

     		    tmpChunkBuffer[pos++] = (byte)dataType;
         		amfObj.setSize(dataSize);
         		amfObj.setType(dataType);
         		amfObj.setTimecode(absTimecode);

     		    if (sendAbsTC || amfObj.getSrc() != streamID)
     		    {
	     		    tmpChunkBuffer[pos++] = (byte)(0xFF & streamID);
	     		    tmpChunkBuffer[pos++] = (byte)(0xFF & (streamID>>8));	
	     		    tmpChunkBuffer[pos++] = (byte)(0xFF & (streamID>>16));   
	     		    tmpChunkBuffer[pos++] = (byte)(0xFF & (streamID>>24));
	     		   	amfObj.setSrc(streamID);
     		    }
     		    
     		    if (channelID >= 64)
                {
                    int thisHeaderID = channelID-64;
                    int countThis = 2;
                    if (thisHeaderID > 255)
                        countThis = 3;
                    byte[] bufx = new byte[countThis];
                    if (pos < 12)
                        bufx[0] = (byte)(64 + (countThis - 2));
                    bufx[1] = (byte)(0xFF & thisHeaderID);    
                    if (countThis == 3)
                        bufx[2] = (byte)(0xFF & (thisHeaderID >> 8));
                    
                    stream.write(bufx, 0, countThis);
                    stream.write(tmpChunkBuffer, 1, pos - 1);
                    bytesWritten += (pos + 1);
                } 
                else
                {
                    if (pos < 12)
                        tmpChunkBuffer[0] |= (byte)(0xFF & (0x40));
 	                stream.write(tmpChunkBuffer, 0, pos);
                    bytesWritten += pos;
                }

		        pos = 0;
     		    if (mediumHeader)
     		    {
         		    tmpChunkBuffer[pos++] = (byte)(0xFF & (absTimecode >> 24));
         		    tmpChunkBuffer[pos++] = (byte)(0xFF & (absTimecode >> 16));	
         		    tmpChunkBuffer[pos++] = (byte)(0xFF & (absTimecode >> 8));    
         		    tmpChunkBuffer[pos++] = (byte)(0xFF & absTimecode);
         		    stream.write(tmpChunkBuffer, 0, pos);
         		    bytesWritten += pos;
     		    }
        		
                // Chunks of at most chunkSize bytes. With chunk size 128, a 300-byte payload goes
                // out as 128, 128 and 44 bytes, the last two after continuation headers.
                if (dataSize > 0)
                {
                    int size2 = 0;
					
	                do
	                {
	                    if (size2 > 0)
	                    {
	                         if (channelID >= 64)
	                         {
			                    int thisHeaderID = channelID-64;
	                            int headerLength = 2;
			                    if (thisHeaderID > 255)
	                                headerLength = 3;
			                    tmpChunkBuffer[0] = (byte)(0xc0 | (headerLength - 2));
			                    tmpChunkBuffer[1] = (byte)(0xFF & thisHeaderID);
			                    if (headerLength == 3)
			                        tmpChunkBuffer[2] = (byte)(0xFF & (thisHeaderID >> 8));
			                    stream.write(tmpChunkBuffer, 0, headerLength);
	                            bytesWritten += headerLength;
	                         }
	                         else
	                         {
			                    tmpChunkBuffer[0] = (byte)(0xFF & channelID);
					            tmpChunkBuffer[0] |= (byte)0xC0;
		                        stream.write(tmpChunkBuffer, 0, 1);
		                        bytesWritten += 1;
	                         }
	                         
	                         if (mediumHeader)
	                         {
			        		    tmpChunkBuffer[0] = (byte)(0xFF & (absTimecode >> 24));
			        		    tmpChunkBuffer[1] = (byte)(0xFF & (absTimecode >> 16));	
			        		    tmpChunkBuffer[2] = (byte)(0xFF & (absTimecode >> 8));    
			        		    tmpChunkBuffer[3] = (byte)(0xFF & absTimecode);
			        		    pos = 4;
	             		    	stream.write(tmpChunkBuffer, 0, pos);
                            	bytesWritten += pos;
	             		    }
	                    }

                        int thisCount = chunkSize;
                        if (thisCount > (dataSize - size2))
                            thisCount = dataSize - size2;
                        
                        try
                        {
	                        // write data
	                    	stream.write(dataBuffer, size2, thisCount);
                        }
                        catch (Exception e)
                        {
                            long now = System.currentTimeMillis();
                            if (reportDirectOutputError < 0 || now - reportDirectOutputError >= 3000)
                            {
                            	WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.endsWith("", 70+122) + getContextStr() + JSON.endsWith("", 33*63), e);
                            	reportDirectOutputError = now;
                            }
                        }
                        bytesWritten += thisCount;
                        size2 += thisCount;
                    }
                    while (size2 != dataSize);
                }
            }
		}
        catch (Exception e)
        {
            long now = System.currentTimeMillis();
            if (reportDirectOutputError < 0 || now - reportDirectOutputError >= 3000)
            {
            	WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.endsWith("", 29*49) + getContextStr() + Base64.indexOf(846/200, ""), e);
            	reportDirectOutputError = now;
            }
        }
        return bytesWritten;
	}

	/*
	 * Development tool for finding large packets in the file.
	 */
	public void debugPackets(int maxSize)
	{
		// Walks every sample with a separate cursor in mode 1, logs those whose size is 0 or less
		// or at least maxSize, then logs a count. The count grows after the end check, so it is
		// one less than the samples visited: three samples log 2. Requires an open container and
		// leaves the playback cursor alone.
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		
        QTAtomtrak videoAtom = container.getMoovAtom().getVideoTrack(trackIndexVideo);
        QTAtomtrak audioAtom = container.getMoovAtom().getAudioTrack(trackIndexAudio);
        QTAtomtrak dataAtom = container.getMoovAtom().getDataTrack(trackIndexData);
        H264Cursor tmpCursor = new H264Cursor(videoAtom, audioAtom, dataAtom, 1);

        int count = 0;
    	while(true)
    	{
			int size = (int)tmpCursor.getSize();
			tmpCursor.getTimeMillis();

			if (size <= 0 || size >= maxSize)
				logger.info(JSON.endsWith("", 512/118) + size + "" + maxSize);

			tmpCursor.moveNextSample();
		    if (tmpCursor.isAtEnd())
		    	break;
		    count++;
    	}
    	
    	logger.info(JSON.endsWith("", 47*5) + count);
	}
	
	/**
	 * Creates the next read ahead request and schedules it.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest referenceRequest)
	{
		// Builds the next read-ahead request. Starting where referenceRequest ended, or at the
		// playback cursor when it is null, it records each sample's type, number, file location,
		// size and description until the total exceeds readAheadSize or the cursor ends, and then
		// schedules the request. Returns null when nothing is left to read. With the default 65536
		// budget and 20,000-byte samples, four samples (80,000 bytes) are collected.
		H264ReadAheadRequest readAheadRequest = null;
		
        QTAtomtrak videoAtom = container.getMoovAtom().getVideoTrack(trackIndexVideo);
        QTAtomtrak audioAtom = container.getMoovAtom().getAudioTrack(trackIndexAudio);
        QTAtomtrak dataAtom = container.getMoovAtom().getDataTrack(trackIndexData);
		// The read-ahead cursor is created once. With captions it is a caption-provider cursor,
		// which also becomes the data-to-AMF handler for new requests.
		if (cursorReadAhead == null)
		{
			if(captionsProvider == null)
			{
				cursorReadAhead = new H264Cursor(videoAtom, audioAtom, dataAtom);				
			}
			else
			{
				cursorReadAhead = new H264CursorCaptionProvider(captionsProvider, captionProviderLanguage, videoAtom, audioAtom);
				dataDataToAMFHandler = (IQTDataDataToAMF)cursorReadAhead;				
			}
		}
		
		// use current cursor location if we don't have a reference
		if (referenceRequest != null)
			cursorReadAhead.setCurrentPosition(referenceRequest.getCursorPosition());
		else
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());
		
        // See if anything to read.
        if (!cursorReadAhead.isAtEnd())
        {
            // Pooled requests are cleared before reuse and keep the data track and handler they
            // were created with; only new requests get these set here.
            if (readAheadCache.size() > 0)
            {
            	readAheadRequest = readAheadCache.remove(0);
            	readAheadRequest.clear();
            }
            else
            {
            	readAheadRequest = new H264ReadAheadRequest();
            	readAheadRequest.setDataTrack(dataAtom);
            	readAheadRequest.setDataDataToAMFHandler(dataDataToAMFHandler);
            }
            readAheadRequest.setFileStream(videoFileStream);
            readAheadRequest.setReadAheadTrigger(readAheadTrigger);

            long read = 0;
            do
            {
		        long size = cursorReadAhead.getSize();
		        int type = cursorReadAhead.getCurrentType();
		        long sample = cursorReadAhead.getSample();
		        long sampleDesc = cursorReadAhead.getSampleDesc();
		        long loc = cursorReadAhead.getFileLoc();
		        readAheadRequest.addPacket(type, sample, loc, size, sampleDesc);
		        read += size;
		        cursorReadAhead.moveNextSample();
            } while (read <= readAheadSize && !cursorReadAhead.isAtEnd());
            
            if (readAheadRequest != null)
            {
            	// The stop position lets the following request continue exactly where this one
            	// ended.
            	readAheadRequest.setCursorPosition(cursorReadAhead.getCurrentPosition());
            	
            	// Scheduling needs the stream, its stream map, the virtual host and its IO
            	// scheduler; if any of them is missing, the request is returned unscheduled.
            	if (stream != null)
            	{
	            	MediaStreamMap streamMap = stream.getStreams();
	            	if (streamMap != null)
	            	{
		            	IVHost vhost = streamMap.getVHost();
		            	if (vhost != null)
		            	{
		            		IOScheduler ioScheduler = vhost.getIOScheduler();
		            		if (ioScheduler != null)
		            			ioScheduler.executeRaw(readAheadRequest);
		            	}
	            	}
	            }
            }
        }
        return readAheadRequest;
	}
	
	/**
	 * Returns the buffered packet for a sample, waiting for the request that holds it to finish
	 * reading. It tries the current request, then the prefetched next one, then a fresh request
	 * built from the playback cursor; a request without the sample is dropped or, with
	 * cacheReadAhead, pooled. Returns null when none holds it. A returned packet past its trigger
	 * starts the next request, if none is pending.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int type, long sample)
	{
		H264ReadAheadPacket readAheadPacket = null;

		synchronized(readAheadLock)
		{
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();
				readAheadPacket = currReadAhead.getReadAheadPacket(type, sample);
				if (readAheadPacket == null)
				{
					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);
					currReadAhead = null;
				}
			}
			
			if (readAheadPacket == null)
			{
				currReadAhead = nextReadAhead;
				nextReadAhead = null;
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();
					readAheadPacket = currReadAhead.getReadAheadPacket(type, sample);
					if (readAheadPacket == null)
					{
						if (cacheReadAhead)
							readAheadCache.add(currReadAhead);
						currReadAhead = null;
					}
				}
			}
			
			if (readAheadPacket == null)
			{
				// Last resort: a fresh request that starts at the playback cursor, waited on right
				// away.
				currReadAhead = tiggerNextReadAhead(null);
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();
					readAheadPacket = currReadAhead.getReadAheadPacket(type, sample);
					if (readAheadPacket == null)
					{
						if (cacheReadAhead)
							readAheadCache.add(currReadAhead);
						currReadAhead = null;
					}
				}
			}
			
			// start the next read ahead once the trigger point is passed
			if (readAheadPacket != null && nextReadAhead == null && readAheadPacket.isAfterTrigger)
				nextReadAhead = tiggerNextReadAhead(currReadAhead);
	    }

		return readAheadPacket;
	}
	
	/**
	 * Packet-list variant of the normal writer, with the same sample walk and stop rules. Each
	 * sample becomes an AMFPacket with an absolute timecode appended to packetList, so no deltas
	 * or chunk headers are produced. Configuration packets go before a frame whose sample
	 * description changed; for audio only while audioCodec is 10.
	 */
	public int writePackets(List<AMFPacket> packetList, PlaylistCursor pCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] packetStats, FastPlaySettings fps)
	{
        int totalBytesWritten = 0;
        int numPacketsSent = 0;
        boolean sentVideo = false;
        
		long endTimecode = writeControl.getMaxTC();
		videoFileStream.setDirecton(1);
        while(true)
		{
    		synchronized(lock)
	        {
	        	// Also stops when there is no cursor, which is the case before open.
	        	if (pCursor.isBreakLoop() || cursor == null)
	        		break;
	        	
        		if (this.cursor.isAtEnd())
        		{
        			results.setHitEnd(true);
        			break;
        		}
        		
	            // read the data 
			    this.chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
	            this.chunkHeaderValues[0] = this.cursor.getCurrentType();
	            this.chunkHeaderValues[3] = getFirstByte(this.cursor);
	            
	            long sample = this.cursor.getSample();
	            long sampleDesc = getSampleDesc(this.cursor, sample, this.chunkHeaderValues[0]); 
    			long videoTimecode = this.chunkHeaderValues[2]&0xFFFFFFFFL;
    			
    			// stop at the end timecode without consuming the sample
    			if (endTimecode > 0 && videoTimecode >= endTimecode)
    				break;
    			
				switch (this.chunkHeaderValues[0])
				{
                    case 8:
		                if (stream.isReceiveAudio())
		                {
		                    if (writeControl.isSkipAudio() || writeControl.isAudioFilter())
		                        break;
		                    
		                    pCursor.setLastAudioTC(videoTimecode);
		                    pCursor.incAudioPacketCount();
		                    
	        		        if (audioCodec == 10 && sampleDesc != pCursor.getAudioSampleDesc())
	        		        {
	        		        	byte[] buff = getAudioCodecConfig(sampleDesc);
	        		        	if (!pCursor.compareAndSetAudioCodecConfig(buff))
	        		        	{
		                            // The sample description is recorded only when a configuration
		                            // packet was actually created.
		                            AMFPacket configPacket = createAudioConfigPacket(this.chunkHeaderValues[2], buff);
		        		            if (configPacket != null)
		        		            {
		                                configPacket.setAbsTimecode(videoTimecode);
		        		            	packetList.add(configPacket);
		    					        numPacketsSent++; // add total packets written
		        						int l = configPacket.getSize();
		        		                totalBytesWritten += l; // add total bytes written
		        						packetStats[0] += (long)l;
		        						packetStats[1] += 1;
		        		                pCursor.setAudioSampleDesc(sampleDesc);
		        		            }
	        		        	}
	        		        }
		        			
		                    AMFPacket packet = getFramePacket(chunkHeaderValues, sample);
		                    if (packet != null)
		                    {
	                            packet.setAbsTimecode(videoTimecode);
		                        packetList.add(packet);
				                int l = packet.getSize();
				                numPacketsSent++; // add total packets written
				                totalBytesWritten += l; // add total bytes written
				                results.incAudioPackets();
				                sentVideo = false;
				        		packetStats[0] += (long)l;
				        		packetStats[1] += 1;
		                    }
		                }
		                break;
			        	
			        case 9:
		                if (stream.isReceiveVideo())
		                {
        		            // skip over P/B
        	            	if (pCursor.isWaitForKeyFrame())
        	            	{
        	            		int frameType = FLVUtils.getFrameType(this.chunkHeaderValues[3]);
        	            		if (frameType != 1)
        	            			break;
        	            		pCursor.setWaitForKeyFrame(false);
        	            	}
        	            	
        	            	// Frames rejected by the write control are not added and are counted
        	            	// in slots 6 and 7.
        	            	boolean supportFrame = writeControl.testVideoFrame(this.chunkHeaderValues[3]);
			                if (supportFrame)
        	            	{
        		                if (sampleDesc != pCursor.getVideoSampleDesc())
        		                {
        		                	byte[] buff = getVideoCodecConfig(sampleDesc);
        		                	if (!pCursor.compareAndSetVideoCodecConfig(buff))
        		                	{
		        		            	AMFPacket configPacket = createVideoConfigPacket(this.chunkHeaderValues[2], buff);
			        		            if (configPacket != null)
			        		            {
			                                configPacket.setAbsTimecode(videoTimecode);
			        		            	packetList.add(configPacket);
			    					        numPacketsSent++; // add total packets written
			    						 	int l = configPacket.getSize();
		        		                	totalBytesWritten += l; // add total bytes written
			    					        results.incVideoPackets();
			    						 	packetStats[2] += (long)l;
			    						 	packetStats[3] += 1;
		        		                    pCursor.setVideoSampleDesc(sampleDesc);
			        		            }
		        		            }
        		                }
			                	
			                	pCursor.setLastVideoTC(videoTimecode);
		                	    pCursor.incVideoPacketCount();
			                    
			                    AMFPacket packet = getFramePacket(chunkHeaderValues, sample);
			                    if (packet != null)
			                    {
		                            packet.setAbsTimecode(videoTimecode);
			                        packetList.add(packet);
					                int l = packet.getSize();
					                numPacketsSent++; // add total packets written
					                totalBytesWritten += l; // add total bytes written
					                results.incVideoPackets();
					        		packetStats[2] += (long)l;
					        		packetStats[3] += 1;
					                sentVideo = true;
			                    }
			                }
		                	else if(!supportFrame)
		                	{
		                		packetStats[6] += (long)this.chunkHeaderValues[1];
		                		packetStats[7] += 1;
		                	}
        				}
        				break;
        				
                    case 15:
                    case 18:
	        	        // Skips the metadata sample merged by readMetadata.
	        	        if ((onMetadataSample < 0 || sample != onMetadataSample))
	        	        {
            				pCursor.incDataPacketCount();
                            AMFPacket packet = getFramePacket(this.chunkHeaderValues, sample);
                            if (packet != null)
                            {
                            	packet.setAbsTimecode(videoTimecode);
                                packetList.add(packet);
		                        numPacketsSent++; // add total packets written
                                int l = packet.getSize();
				                totalBytesWritten += l; // add total bytes written
		                        results.incDataPackets();
		                        sentVideo = false;
				        		packetStats[4] += (long)l;
				        		packetStats[5] += 1;
	        	        	}
	        	        }
		                break;
				}

				results.setLastTC(videoTimecode);
				this.cursor.moveNextSample();
				// Same stop rule as the stream writer: with no end time, after a video packet or
				// after 21 samples.
				if (endTimecode == 0)
				{
					if (sentVideo || numPacketsSent > 20)
						break;
				}
				else
				{
					if (videoTimecode >= endTimecode)
						break;
				}
	        }
        }
        
		results.setTotalSize(totalBytesWritten);
		return totalBytesWritten;
	}

	/**
	 * Builds a video configuration packet: a key-frame first byte with the codec id, four zero
	 * bytes, then the configuration bytes from offset 5. The timecode argument is not used, since
	 * callers set the absolute time afterwards. A null buff gives null.
	 */
	private final AMFPacket createVideoConfigPacket(int timecode, byte[] buff)
	{
		AMFPacket configPacket = null;
        if (buff != null)
        {
            configPacket = new AMFPacket(9, 0, buff.length+5);
            
            byte[] data = configPacket.getData();
            data[0] = (byte)(0x10 | videoCodec);
            data[1] = 0;
            data[2] = 0;
            data[3] = 0;
            data[4] = 0;
            configPacket.addDataEx(buff, 0, 5, buff.length);            
        }
        return configPacket;
	}
	
	/**
	 * Builds an audio configuration packet: first byte 0xAF and a 0, then the configuration bytes
	 * from offset 2. A null buff gives null.
	 */
	private final AMFPacket createAudioConfigPacket(int timecode, byte[] buff)
	{
		AMFPacket configPacket = null;
        if (buff != null)
        {
            configPacket = new AMFPacket(8, 0, buff.length+2);
            
            byte[] data = configPacket.getData();
            data[0] = (byte)0xAF;
            data[1] = 0;
            configPacket.addDataEx(buff, 0, 2, buff.length);            
        }
        return configPacket;
	}
	
	/**
	 * Builds one AMFPacket from a sample's buffered bytes. Video gets a 5-byte header (first byte,
	 * 1, and a 24-bit composition offset from the playback cursor), audio gets audioExtraSize
	 * bytes and data gets none, then the payload follows. Returns null when the sample has no
	 * buffered bytes or size 0, and on an exception after logging it.
	 */
	protected AMFPacket getFramePacket(int[] chunkHeaderValues, long sample)
	{
		AMFPacket packet = null;
		try
		{
			int dataType = chunkHeaderValues[0];
			int dataSize = 0;
			H264ReadAheadPacket readAheadPacket = getReadAheadPacket(dataType, sample);
            if (readAheadPacket != null)
                dataSize = (int)readAheadPacket.getSize();
			if (dataSize > 0)
			{
				int lengthHeader = 5;
				
				if (dataType == 8)
				    lengthHeader = audioExtraSize;
				else if (dataType == 18 || dataType == 15)
				    lengthHeader = 0;
				packet = new AMFPacket(chunkHeaderValues[0], 0, dataSize + lengthHeader);
				// first byte which is frametype+videoinfo and the 1 indicating it is an avc frame.
				byte[] packetBuffer = packet.getData();
                // The first byte is read from this.chunkHeaderValues, the same array the callers
                // pass in.
                packetBuffer[0] = (byte)this.chunkHeaderValues[3];
                // Video and two-byte audio headers get a 1 in the second byte; a one-byte audio
                // header carries only the first byte.
                if (lengthHeader > 1)
                	packetBuffer[1] = 1;
				if (lengthHeader == 5)
				{
					int cttCTS = cursor.getCTTSMillis();
                	packetBuffer[2] = (byte)(cttCTS >> 16 & 0xff);
                	packetBuffer[3] = (byte)(cttCTS >> 8 & 0xff);
                	packetBuffer[4] = (byte)(cttCTS & 0xff);
				}
				
				byte[] dataBuffer = null;
				int boffset = 0;
	            if (readAheadPacket != null)
	            {
	                dataBuffer = readAheadPacket.getBuffer();
	                boffset = readAheadPacket.boffset;
	            }
				packet.addDataEx(dataBuffer, boffset, lengthHeader, dataSize);
			}
		}
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.endsWith("", -36 - 34) + getContextStr() + Base64.indexOf(-61 - 15, ""), e);
        }
        return packet;
	}
	
	public int getTrackIndexVideo()
	{
		return trackIndexVideo;
	}
	
	/**
	 * Takes effect on the next open, which picks tracks by index; the codec configuration lookups
	 * use the new value at once.
	 */
	public void setTrackIndexVideo(int trackIndexVideo)
	{
		this.trackIndexVideo = trackIndexVideo;
	}
	
	public int getTrackIndexAudio()
	{
		return trackIndexAudio;
	}
	
	/**
	 * Takes effect on the next open; getAudioCodecConfig uses the new value at once.
	 */
	public void setTrackIndexAudio(int trackIndexAudio)
	{
		this.trackIndexAudio = trackIndexAudio;
	}	

	public int getTrackIndexData()
	{
		return trackIndexData;
	}
	
	/**
	 * An index other than -1 set before open marks that data track as selected in readMetadata.
	 */
	public void setTrackIndexData(int trackIndexData)
	{
		this.trackIndexData = trackIndexData;
	}
	
	/**
	 * Track counts by kind come from the moov atom and are 0 when not open; the audio and data
	 * counts below work the same way.
	 */
	public int getTrackCountVideo()
	{
		int trackCount = 0;
        if (container != null)
        	trackCount = container.getMoovAtom().getVideoTrackCount();
        return trackCount;
	}	
	
	public int getTrackCountAudio()
	{
		int trackCount = 0;
		if (container != null)
			trackCount = container.getMoovAtom().getAudioTrackCount();
		return trackCount;
	}

	public int getTrackCountData()
	{
		int trackCount = 0;
		if (container != null)
			trackCount = container.getMoovAtom().getDataTrackCount();
		return trackCount;
	}

	/**
	 * Language of the audio track at an index, or an empty string when not open; the data-track
	 * variant below works the same way.
	 */
	public String getTrackLanguageAudio(int trackIndex)
	{
		String language = "";
		if (container != null)
			language = container.getMoovAtom().getAudioTrackLanguage(trackIndex);
		return language;
	}

	public String getTrackLanguageData(int trackIndex)
	{
		String language = "";
		if (container != null)
			language = container.getMoovAtom().getDataTrackLanguage(trackIndex);
		return language;
	}

	/**
	 * Track id of the data track at an index among data tracks, or -1 when not open or absent;
	 * readMetadata uses it to recognise the selected data track.
	 */
	public long getTrackDataTrackId(int trackIndex)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
			if (trak != null)
				trackId = trak.getTkhdAtom().getTrackId();
		}
		return trackId;
	}

	public long getTrackAudioTrackId(int trackIndex)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
			if (trak != null)
				trackId = trak.getTkhdAtom().getTrackId();
		}
		return trackId;
	}

	/**
	 * Track atom lookups by kind and index among tracks of that kind; null when not open or
	 * absent.
	 */
	public QTAtomtrak getTrackDataAtom(int trackIndex)
	{
		QTAtomtrak trak = null;
		if (container != null)
		{
			trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
		}
		return trak;
	}

	public QTAtomtrak getTrackAudioAtom(int trackIndex)
	{
		QTAtomtrak trak = null;
		if (container != null)
		{
			trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
		}
		return trak;
	}

	public QTAtomtrak getTrackVideoAtom(int trackIndex)
	{
		QTAtomtrak trak = null;
		if (container != null)
		{
			trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
		}
		return trak;
	}

	public long getTrackVideoTrackId(int trackIndex)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trak != null)
				trackId = trak.getTkhdAtom().getTrackId();
		}
		return trackId;
	}

	/**
	 * Track header width of the video track at an index, or -1 when not open or absent; the height
	 * below works the same way.
	 */
	public long getTrackVideoWidth(int trackIndex)
	{
		long videoWidth = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trak != null)
				videoWidth = trak.getTkhdAtom().getTrackWidth();
		}
		return videoWidth;
	}

	public long getTrackVideoHeight(int trackIndex)
	{
		long videoHeight = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trak != null)
				videoHeight = trak.getTkhdAtom().getTrackHeight();
		}
		return videoHeight;
	}

	public String getTrackDataCharSet()
	{
		return trackDataCharSet;
	}
	
	public void setTrackDataCharSet(String trackDataCharSet)
	{
		this.trackDataCharSet = trackDataCharSet;
	}

	/**
	 * Turns one data-track sample into a serialized AMF list (a fixed name, then an object with
	 * track index and language) when the track's data type is 2, and returns null for other
	 * tracks. The sample starts with a 2-byte length; when that is above 0 and fits, every byte
	 * after it is decoded with trackDataCharSet, so a 9-byte sample with length 5 decodes 7 bytes.
	 * A decoding failure leaves the text empty.
	 */
	@Override
	public byte[] dataDataToAMF(long timecode, QTAtomtrak dataTrakAtom, byte[] dataBuff, int offset, int size)
	{
        byte[] buff = null;
    	AMFDataList amfList = null;
        QTAtomstbl videoStbl = dataTrakAtom == null ? null:dataTrakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
        if (videoStbl != null && videoStbl.getDataTrackType() == 2)
        {
            amfList = new AMFDataList();
            AMFDataObj dataObj = new AMFDataObj();
            amfList.add(new AMFDataItem(JSON.endsWith("", 490/85)));
            amfList.add(dataObj);
            
        	String lang = dataTrakAtom.getLanguageStr();
            dataObj.put(JSON.endsWith("", 1281/191), new AMFDataItem(""));
            dataObj.put(Base64.indexOf(30 + 59, ""), new AMFDataItem(dataTrakAtom.getTrackIndex()));
            dataObj.put(Base64.indexOf(884 / 140, ""), new AMFDataItem(lang));
            if (size >= 2)
            {
            	// 2-byte length prefix followed by the text
            	int pos = 0;
	            int len = BufferUtils.byteArrayToInt(dataBuff, offset, 2);
            	pos += 2;

            	if (len > 0 && len <= size-pos)
            	{
	            	String text = "";
	            	try
	            	{
	            		text = new String(dataBuff, offset+pos, size-pos, trackDataCharSet);
	            	}
	            	catch(Exception e)
	            	{
	            		
	            	}
	            	
		        	dataObj.put(Base64.indexOf(33/7, ""), new AMFDataItem(text));
            	}
        	}
        }
        if (amfList != null)
        	buff = amfList.serialize(0);
		return buff; 
	}
	
	/**
	 * Cursor mode for the cursors built by the next open.
	 */
	public int getCursorType()
	{
		return cursorType;
	}

	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}

	/**
	 * PlayReady sample info of the audio track at an index, read through metaFileStream, which
	 * open closes and nulls when no parsed structure refers to it. container must be non-null; the
	 * video-track variant below works the same way.
	 */
	public PlayReadySampleInfo getPlayReadyAudioTrackInfo(int trackIndex)
	{
		PlayReadySampleInfo playReadySampleInfo = null;
        QTAtommoov moovAtom = container.getMoovAtom();
        if (moovAtom != null)
        {
	        QTAtomtrak audioAtom = moovAtom.getAudioTrack(trackIndex);
	        if (audioAtom != null)
	        	playReadySampleInfo = audioAtom.getPlayReadySampleInfo(metaFileStream, 0);
        }
        return playReadySampleInfo;
	}

	public PlayReadySampleInfo getPlayReadyVideoTrackInfo(int trackIndex)
	{
		PlayReadySampleInfo playReadySampleInfo = null;
        QTAtommoov moovAtom = container.getMoovAtom();
        if (moovAtom != null)
        {
	        QTAtomtrak videoAtom = moovAtom.getVideoTrack(trackIndex);
	        if (videoAtom != null)
	        	playReadySampleInfo = videoAtom.getPlayReadySampleInfo(metaFileStream, 0);
        }
        return playReadySampleInfo;
	}

	/**
	 * PlayReady media info from the moov atom; container must be non-null.
	 */
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		PlayReadyMediaInfo playReadyInfo = null;
        if (container.getMoovAtom() != null)
        {
        	playReadyInfo = container.getMoovAtom().getPlayReadyInfo();
        }
        return playReadyInfo;
	}
	
	/**
	 * Builds a caption request from query-string values. A non-empty language value is
	 * lower-cased, parsed into language ids and stored with its parameter name; a non-empty
	 * filename value is stored in the same way. If the language value fails to parse, the request
	 * carries no language setting at all. The map must not be null.
	 */
	private final TimedTextRequest parseCaptionRequest(Map<String, String> queryStrProperties)
	{
		TimedTextRequest request = new TimedTextRequest();
		
		String languageStrs = queryStrProperties.get(captionLanguageQueryParameter);
		if(StringUtils.isNotEmpty(languageStrs))
		{
			// Lower-case the requested languages
			languageStrs = languageStrs.toLowerCase();
			
			try
			{
				List languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(languageStrs);
				
				request.setLanguageURLRequestName(captionLanguageQueryParameter);
				request.setLanguageRequestStr(languageStrs);
				request.setLanguageIDs(languageIDs);
			}
			catch(Exception e){}
		}
		
		String filename = queryStrProperties.get(captionFilenameQueryParameter);
		if(StringUtils.isNotEmpty(filename))
		{
			request.setFilenameQueryParam(captionFilenameQueryParameter);
			request.setFilename(filename);
		}
		
		return request;
	}

	public MediaReaderEncInfo getEncInfo()
	{
		return encInfo;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}
}
