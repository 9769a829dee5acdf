/*
 * Reads FLV-structured files packet by packet and turns them into outgoing chunked messages, seek
 * results or AMFPacket lists for a media stream. init wraps a factory-made random access reader in
 * a read-ahead wrapper, and open then loads the metadata packet, the duration, the key-frame maps
 * and the codec configs. The write methods read headers with readChunkHeader, emit bodies through
 * directOutput or directOutputBuf, and move on with skipPacket. Seeking opens its own reader and
 * tries, in turn, the metadata key-frame map, an interpolated byte guess, a per-file one-second
 * index and a backward scan from the last indexed packet. open, close, rewind, getMetadata and
 * each write-loop pass synchronize on lock, which is the stream when one is given, and they share
 * the saved positions, the header arrays and the work buffer.
 */
package com.lanteza.wms.mediareader.flv;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.IRandomAccessWriter;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteControl;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaIndexCacheSingleton;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.MediaStreamIndex;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Level;

public class MediaReaderFLV implements IMediaReader
{
	/**
	 * Slot indices into the five-int header arrays that readChunkHeader fills; slots 3 and 4 hold
	 * the first two body bytes.
	 */
	protected static final int HEADER_TYPE = 0;
	protected static final int HEADER_SIZE = 1;
	protected static final int HEADER_TC = 2;
	/**
	 * Default key-frame search window for seekKeyDown and seekKeyUp, in packet-timecode units
	 * (milliseconds, the same units as duration).
	 */
	protected static final int SEEK_KEYFRAMEMAX = 10000;

	/**
	 * fileStream is the raw reader from RandomAccessReaderFactory; fileReader wraps it with
	 * read-ahead, and playback reads, seeks and skips all go through fileReader.
	 */
	protected IRandomAccessReader fileStream = null;
	protected ScheduledRandomAccessReaderWrapper fileReader = null;

	/**
	 * Bodies of the metadata packets as ByteBuffers, or a synthesized onMetaData list when only a
	 * duration was found. metaDataSize counts the on-file bytes of those packets, header and
	 * trailing size included, and stays 0 in the synthesized case.
	 */
	protected List metaData = null;
	protected int metaDataSize = 0;

	/**
	 * Holder for the per-file one-second index. getNodeData creates it lazily, and seek uses it as
	 * the monitor while growing or reading the index.
	 */
	protected MediaReaderFLVNodeData nodeData = null;

	/**
	 * Header scratch space for the write loops: 13 bytes, the 11-byte packet header plus two body
	 * bytes. The work buffer is where directOutput assembles headers and body pieces.
	 */
	protected byte[] chunkHeaderBuffer = null;
	protected byte[] chunkWorkBuffer = null;

	/**
	 * Decoded header of the packet currently being written. rewriteLastPacket overwrites its first
	 * three slots.
	 */
	protected int[] chunkHeaderValues = null;
	/**
	 * Stops a failing open from being logged again until an open succeeds.
	 */
	protected boolean errorReported = false;

    protected IMediaStream stream = null;
    /**
     * Monitor for open, close, rewind, getMetadata and the write loops. init replaces it with the
     * stream, so outside code that locks the stream is serialized with this reader.
     */
    protected Object lock = new Object();
    
    protected String mediaReaderType = "flv";
    protected String mediaReaderExt = "flv";
    
    protected MediaReaderItem mediaReaderItem = null;

    /**
     * File positions of the bodies of the last audio, video and data packets sent, plus their
     * sizes, so rewriteLastPacket can send them again. A position of 0 means nothing has been sent
     * since open, close or rewind.
     */
    protected long saveLastVideoPos = 0;
    protected long saveLastAudioPos = 0;
    protected long saveLastBroadcastPos = 0;

    protected int saveLastVideoSize = 0;
    protected int saveLastAudioSize = 0;
    protected int saveLastBroadcastSize = 0;

    protected String basePath = "";
    protected String mediaName = "";
    protected String mediaExtension = "";
    
    /**
     * Duration in milliseconds, -1 while unknown. readMetadata fills it from the metadata or from
     * the last packet's timecode.
     */
    protected long duration = -1;
    /**
     * Maps timecode to the file position of a key frame. keyframeMap holds only metadata entries;
     * seekMap starts the same and also gains positions that findClosestPacket verifies.
     */
    protected SortedMap<Long, Long> seekMap = new TreeMap<Long, Long>();
    protected SortedMap<Long, Long> keyframeMap = new TreeMap<Long, Long>();
    
    /**
     * seekBufferSize is the window findClosestPacket scans per step. seekLargestFrame is the
     * largest packet body seen so far; it bounds plausible packet sizes in that scan and grows as
     * the write loops meet bigger packets.
     */
    protected int seekBufferSize = 24576;
    protected long seekLargestFrame = 512000L;
    
    /**
     * init sets this to fileReader. directOutput streams bodies through it unless the timecode
     * needs the extended form.
     */
    protected IRandomAccessWriter directWriter = null;

    /**
     * Offset and type of the first packet after the metadata. A seek to zero returns it and rewind
     * uses it; 13 is the offset the code treats as the end of the file header.
     */
    protected long firstPacketLoc = 13;
    protected byte firstPacketType = 8;
    
    /**
     * Read-ahead window and the trigger passed to each ScheduledRandomAccessReaderWrapper; the
     * trigger defaults to half the window.
     */
    protected int readAheadSize = 65536;
    protected int readAheadTrigger = readAheadSize/2;
    /**
     * randomAccessReaderClass and bufferSeekIO decide how seek builds its private reader. Both are
     * read at call time, so setProperties changes reach later seeks, but they reach playback only
     * if made before init.
     */
    protected String randomAccessReaderClass = "com.lanteza.io.DirectRandomAccessReader";
    
    protected IApplicationInstance appInstance = null;
    protected boolean bufferSeekIO = false;
    
    /**
     * Whole bodies, including the two leading flag bytes, of the AAC and AVC sequence-header
     * packets that readCodecConfig found, or null.
     */
    protected byte[] videoCodecConfig = null;
    protected byte[] audioCodecConfig = null;
    
    protected int seekKeyFrameSearchWindow = SEEK_KEYFRAMEMAX;
    
	/**
	 * Allocates only the header arrays. The readers need init, and init in turn needs
	 * setMediaReaderItem first.
	 */
	public MediaReaderFLV()
	{
		this.chunkHeaderBuffer = new byte[13];
		this.chunkHeaderValues = new int[5];
	}

	/**
	 * Created on first use without synchronization; seek then locks on the object returned.
	 */
	protected MediaReaderFLVNodeData getNodeData()
	{
		if (this.nodeData == null)
			this.nodeData = new MediaReaderFLVNodeData();
		return this.nodeData;
	}

	/**
	 * Builds the reader pair for the file. mediaReaderItem must already be set, because its file
	 * extension is read here, and setProperties must come first for the read-ahead size and reader
	 * class to take effect. The reader type is the lower-cased extension argument; it keys the
	 * index cache in seek.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderExt, String basePath, String mediaName)
    {
		this.appInstance = appInstance;
        this.stream = stream;
        // Locking on the stream makes this reader's critical sections exclusive with any other
        // code that synchronizes on the same stream.
        this.lock = stream != null ? stream : this.lock;

        this.mediaReaderType = mediaReaderExt.toLowerCase();
        this.mediaReaderExt = mediaReaderExt;
        this.basePath = basePath;
        this.mediaName = mediaName;
        mediaExtension = mediaReaderItem.getFileExtension();

        fileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);
        fileReader = new ScheduledRandomAccessReaderWrapper(stream, fileStream, readAheadSize, readAheadTrigger);
        directWriter = fileReader;
    }

	/**
	 * Reopens from scratch: an already-open file is closed first, which clears the maps and
	 * metadata. The metadata and codec scans run even when opening failed, as long as init created
	 * fileReader, but only a successful open warns about bad metadata.
	 */
	public void open(String baseDir, String mediaName)
	{
		synchronized(lock)
		{
			if (fileStream.isOpen())
				this.close();
	
			boolean openSucess = false;
	        try
	        {
	        	fileStream.open();
	        	fileReader.open();
	        	// Clearing the flag means the next failure after a good open is logged again.
	        	errorReported = false;
	        	saveLastVideoPos = 0;
	        	saveLastAudioPos = 0;
	        	saveLastBroadcastPos = 0;
	        	duration = -1L;
	            firstPacketLoc = 13;
	            firstPacketType = 8;
	        	openSucess = true;
	        }
	        catch (Exception ex)
	        {
	        	if (!errorReported)
	        	{
	        		WMSLoggerFactory.getLogger(MediaReaderFLV.class).log(Level.WARN, "open: " + ex.toString(), null, "server", "comment", 404, mediaName);
	        	}
	        	errorReported = true;
	        }
	        
	    	if (this.fileReader != null)
	        {
	            // readMetadata leaves the reader on the first packet after the metadata.
	            // readCodecConfig starts there and puts the position back, so playback starts on
	            // that packet.
	            boolean metaDataValid = readMetadata(this.fileReader);
	            readCodecConfig(this.fileReader);
	            if (openSucess && !metaDataValid)
	            {
	                WMSLoggerFactory.getLogger(MediaReaderFLV.class).warn("MediaReaderFLV.open: Metadata appears to be bad: " + (this.stream==null?"unknown":this.stream.getName()));
	            }
	        }
		}
    }

	/**
	 * Closes the wrapper before the raw reader, each in its own try so one failure still lets the
	 * other close. It then clears the maps, metadata, saved positions, duration and first-packet
	 * values. The codec configs are kept until the next open rescans them.
	 */
	public void close()
	{
		synchronized(lock)
		{
	    	try
	    	{
	    		if (fileReader != null)
	    			fileReader.close();
	    	}
	    	catch (Exception ex)
	    	{
	    		WMSLoggerFactory.getLogger(MediaReaderFLV.class).error("close: "+ex.toString());
	    	}
	    	try
	    	{
	    		if (fileStream != null)
	    			fileStream.close();
	    	}
	    	catch (Exception ex)
	    	{
	    		WMSLoggerFactory.getLogger(MediaReaderFLV.class).error("close: "+ex.toString());
	    	}
	    	seekMap.clear();
	    	keyframeMap.clear();
	        metaData = null;
	        metaDataSize = 0;
	    	saveLastVideoPos = 0;
	    	saveLastAudioPos = 0;
	    	saveLastBroadcastPos = 0;
	    	duration = -1L;
	        firstPacketLoc = 13;
	        firstPacketType = 8;
		}
    }

    /**
     * Reads overrides from props. The trigger is recomputed as half the new read-ahead size before
     * its own property is read, so flvReadAheadSize 131072 with no flvReadAheadTrigger gives
     * 65536. The values affect only readers built afterwards.
     */
    public void setProperties(WMSProperties props)
    {
    	seekBufferSize = props.getPropertyInt("flvSeekBufferSize", seekBufferSize);
    	
    	readAheadSize = props.getPropertyInt("flvReadAheadSize", readAheadSize);
    	readAheadTrigger = readAheadSize/2;
    	readAheadTrigger = props.getPropertyInt("flvReadAheadTrigger", readAheadTrigger);
        
    	randomAccessReaderClass = props.getPropertyStr("randomAccessReaderClass", randomAccessReaderClass);
    	bufferSeekIO = props.getPropertyBoolean("bufferSeekIO", bufferSeekIO);
    	seekKeyFrameSearchWindow = props.getPropertyInt("seekKeyFrameSearchWindow", seekKeyFrameSearchWindow);
    	
    	if (WMSLoggerFactory.getLogger(MediaReaderFLV.class).isDebugEnabled())
        {
            WMSLoggerFactory.getLogger(MediaReaderFLV.class).debug("MediaReaderFLV.flvReadAheadSize: " + readAheadSize);
            WMSLoggerFactory.getLogger(MediaReaderFLV.class).debug("MediaReaderFLV.flvReadAheadTrigger: " + readAheadTrigger);
            
            WMSLoggerFactory.getLogger(MediaReaderFLV.class).debug("MediaReaderFLV.flvSeekBufferSize: " + seekBufferSize);
            
            WMSLoggerFactory.getLogger(MediaReaderFLV.class).debug("MediaReaderFLV.randomAccessReaderClass: " + randomAccessReaderClass);
            WMSLoggerFactory.getLogger(MediaReaderFLV.class).debug("MediaReaderFLV.bufferSeekIO: " + bufferSeekIO);
        }
    }
    
    public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
    {
    	this.mediaReaderItem = mediaReaderItem;
    }
    
    /**
     * Reports the raw reader's state; returns false before init.
     */
    public boolean isOpen()
    {
        if (fileStream != null)
        	return fileStream.isOpen();
        return false;
    }

    /**
     * Converts a millisecond timecode to a count of one-second slots by integer division, so
     * 12,345 becomes 12 and indexFile fills slots up to 12.
     */
    protected void indexFileExpand(MediaReaderFLVNodeData nodeData, IRandomAccessReader in, long timecodeMS)
    {
    	// indexFile uses 1 second intervals
    	indexFile(nodeData, in, (int)(timecodeMS/1000L));
    }
    
	/**
	 * Extends the per-file index. Slot n holds the position of the packet read just before the
	 * first audio or video packet whose timecode exceeds n seconds. The method resumes from the
	 * last stored position, walks packets by their size fields, and stops past maxIndex or at end
	 * of file. Reaching the end stores the last packet's position as a final slot and marks the
	 * index complete, so later calls return at once. Errors are printed and leave the slots filled
	 * so far.
	 */
	protected void indexFile(MediaReaderFLVNodeData nodeData, IRandomAccessReader in, int maxIndex)
	{
		MediaStreamIndex idx = nodeData.getMediaStreamIndex();
		if (idx.isHitEnd())
			return;
		// The index is already long enough for the requested slot, so there is nothing to read.
		if (maxIndex != -1 && idx.getLength() > maxIndex)
			return;

		try
		{
			// grow the index to the requested size, or by 500 entries when indexing to the end
			if (maxIndex != -1)
				idx.indexFileIncSize(maxIndex+1);
			else
			{
				// Without a limit, capacity grows by 500 slots per call.
				int length = idx.getLength();
				length += 500;
				idx.indexFileIncSize(length);
			}
			
			long filePointer = 13;		// skip the header
			int index = 0;
			// Resuming: restart at the last stored position, so its packet is read again, and fill
			// from the following slot.
			if (idx.getLength() > 0)
			{
				index = idx.getLength() - 1;
				filePointer = idx.get(index);	// get the last known pointer
				index++;						// advance to the next openspace
			}
			
			in.seek(filePointer);
			
			long fileLength = in.length();

			int dataSize;
			byte[] header = new byte[8];
			
			boolean completed = false;
			long thisFilePointer = filePointer;
			long lastFilePointer = 0;
			
			while (true)
			{
				long prevFilePointer = thisFilePointer;
				thisFilePointer = filePointer;
				// Only the first 7 header bytes are read: the type, the 24-bit size and the low 24
				// bits of the timecode.
				int bytesRead = in.read(header, 0, 7);
				if (bytesRead != 7)
				{
					completed = true;
					break;
				}
				
				lastFilePointer = thisFilePointer;
				filePointer += bytesRead;
				
				int type = header[0] & 0xff;
				// Big-endian 24-bit fields; size bytes 00 01 2C give 300.
				dataSize = (header[1] & 0xff) << 8 | (header[2] & 0xff) << 0;
				dataSize = (dataSize & 0xffff) << 8 | (header[3] & 0xff) << 0;
				int tc = (header[4] & 0xff) << 8 | (header[5] & 0xff) << 0;
				tc = (tc & 0xffff) << 8 | (header[6] & 0xff) << 0;
	
				if (dataSize > 0 && (type == 0x8 || type == 0x9))
				{
					// A packet at 2,500 ms with index 1 fills slots 1 and 2 with the previous
					// packet's position and leaves index at 3.
					while (tc > index * 1000) // 1 second intervals
					{
						idx.indexFileSet(index, prevFilePointer);
	
						index++;
					}
				}
				// Seven bytes are already consumed. Adding the body, the remaining 4 header bytes
				// and the 4-byte trailing size reaches the next packet: 7 + size + 8 = 11 + size +
				// 4.
				filePointer += (dataSize + 8);
				if (filePointer >= fileLength)
				{
					completed = true;
					break;
				}
				// Stopping on the limit is not completion, so hitEnd stays false and the next call
				// resumes from here.
				if (maxIndex != -1 && index > maxIndex)
				{
					break;
				}
				in.seek(filePointer);
			}
			if (completed)
			{
				// The final slot gives indexFileLast a position near the end of the file.
				if (lastFilePointer > 0)
					idx.indexFileSet(idx.getLength(), lastFilePointer);
				idx.setHitEnd(true);
			}
			
			idx.indexFileShrink();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Sends the stored AVC config as a type-9 message, with the ssrc argument as its timecode,
	 * through directOutputBuf. It writes nothing and returns 0 when no config was found. Bytes and
	 * count go into sendResults slots 2 and 3, the same slots ordinary video packets use.
	 */
	public int sendVideoTrakData(int ssrc, boolean chunkHeader, IMediaStream stream, OutputStream out, AMFObj videoObj, PlaylistCursor cursor,
			PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] sendResults, boolean zeroTC, long timecode)
	{
		int written = 0;
		if (videoCodecConfig != null)
		{
	        int chunkSize = cursor.getWriteControl().getChunkSize();
	        checkWorkBuffer(chunkSize);
			// A local header array is used so the calling write loop's chunkHeaderValues still
			// describe the packet about to be sent.
			int[] chunkHeaderValues = new int[5];
			chunkHeaderValues[HEADER_SIZE] = videoCodecConfig.length;
			chunkHeaderValues[HEADER_TC] = ssrc;
			chunkHeaderValues[HEADER_TYPE] = 9;
			written += directOutputBuf(chunkHeaderValues, chunkHeader, stream.getSrc(), out, videoObj, chunkWorkBuffer, chunkSize,videoCodecConfig);
			sendResults[2] += written;
			sendResults[3]++;
		}
		return written;
	}

	/**
	 * Audio counterpart of sendVideoTrakData: sends the AAC config as type 8 and counts it into
	 * sendResults slots 0 and 1.
	 */
	public int sendAudioTrakData(int ssrc, boolean chunkHeader, IMediaStream stream, OutputStream out, AMFObj audioObj, PlaylistCursor cursor,
			PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] sendResults, boolean zeroTC, long timecode)
	{
		int written = 0;
		if (audioCodecConfig != null)
		{
	        int chunkSize = cursor.getWriteControl().getChunkSize();
	        checkWorkBuffer(chunkSize);
			int[] chunkHeaderValues = new int[5];
			chunkHeaderValues[HEADER_SIZE] = audioCodecConfig.length;
			chunkHeaderValues[HEADER_TC] = ssrc;
			chunkHeaderValues[HEADER_TYPE] = 8;
			written += directOutputBuf(chunkHeaderValues, chunkHeader, stream.getSrc(), out, audioObj, chunkWorkBuffer, chunkSize,audioCodecConfig);
			sendResults[0] += written;
			sendResults[1]++;
		}
		return written;
	}
	
	/**
	 * Scans forward from the reader's current position for sequence-header packets and keeps their
	 * whole bodies in audioCodecConfig and videoCodecConfig. It stops at the error marker, after
	 * 10 packets with bodies of two bytes or more, or once audio and video each have either a
	 * config or a frame seen. The reader position is restored in every case, so the scan can run
	 * right after readMetadata.
	 */
	protected void readCodecConfig(IRandomAccessReader in)
	{
        long lastPos = in.getFilePointer();

        try
        {
            int totalPackets = 0;
            int videoConfigFound = 0;
            int audioConfigFound = 0;

            byte[] inHeaderBuffer = new byte[13];
            int[] inHeader = new int[5];

            videoCodecConfig = null;
            audioCodecConfig = null;
            
            while (true)
            {
            	boolean savedPacket = false;
            	
                readChunkHeader(in, inHeaderBuffer, inHeader);
                if (inHeader[HEADER_TYPE] == 0x7f)
                    break;
                
                // Packets under two bytes cannot carry both codec flag bytes and are not counted.
                if (inHeader[HEADER_SIZE] >= 2)
                {
                    totalPackets++;
                    
                	switch(inHeader[HEADER_TYPE])
                	{
	                	case 8:
	                		audioConfigFound++;
	                		break;
                	    case 9:
                	    	videoConfigFound++;
	                		break;
                	}
                	
                    if (inHeader[HEADER_TYPE] == 8)
                    {
                    	// AAC sequence header
                        if (FLVUtils.getAudioCodec(inHeader[3]) == 10 && inHeader[HEADER_SIZE] >= 2 && inHeader[4] == 0)
                        {
                        	// Body byte 1 equal to 0 marks the sequence header. The reader is at
                        	// the body start after readChunkHeader, so the stored config includes
                        	// both flag bytes.
                        	audioCodecConfig = new byte[inHeader[HEADER_SIZE]];
                        	in.read(audioCodecConfig, 0, audioCodecConfig.length);
                        	savedPacket = true;
                        }
                    }
                    else if (inHeader[HEADER_TYPE] == 9)
                    {
                    	// AVC sequence header
                        if (FLVUtils.getVideoCodec(inHeader[3]) == 7)
                        {
                            // AVC packets other than type 1 undo the count made above, so only
                            // frame packets count as video seen.
                            if (inHeader[4] != 1)
                            	videoConfigFound--;	// only count frame data packets
                            if (inHeader[4] == 0)
                            {
                            	videoCodecConfig = new byte[inHeader[HEADER_SIZE]];
                            	in.read(videoCodecConfig, 0, videoCodecConfig.length);
                            	savedPacket = true;
                            }
                        }
                    }
                }

                // savedPacket tells skipPacket whether the body was already read; either way the
                // reader ends on the next packet header.
                skipPacket(inHeader, savedPacket, true, 1);

                if (totalPackets >= 10)
                	break;
                
                // Keeps reading while either track has neither a config nor a frame packet, so an
                // audio-only file reads up to the 10-packet cap.
                if ((videoConfigFound <= 0 && videoCodecConfig==null) || (audioConfigFound <=0 && audioCodecConfig==null))
                	continue;
                
                break;
            }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaReaderFLV.class).error("MediaReaderFLV.readCodecConfig: " + ex.toString());
        }
        finally
        {
            in.seek(lastPos);
        }
	}
	
    /**
     * Loads, from the packet at offset 13, what open and getDuration need: the metadata bodies,
     * plus the duration and key-frame maps from an onMetaData-style list. If no duration is found
     * there, it reads the last packet's timecode instead. Returns false when the first packet is
     * not type 18 or 15, or its list has no second item; otherwise true, including when in is
     * null. The reader ends on the first packet after the metadata, or at 13 when there is none.
     */
    protected boolean readMetadata(IRandomAccessReader in)
    {
        firstPacketLoc = 13;
        firstPacketType = 8;
        boolean metaDataValid = true;
        
        if (in == null)
            return true;

        try
        {
            // Fast play may have left the shared reader set to reverse, and this scan reads
            // forward.
            in.setDirecton(1);
            in.seek(13L);
            
            metaData = null;
            metaDataSize = 0;
        	byte[] inHeaderBuffer = new byte[13];
        	int[] inHeader = new int[5];

        	byte[] packetData = null;
        	int savePackets = 0;
            boolean gotDuration = false;
        	
            long lastPos = in.getFilePointer();
            
        	readChunkHeader(in, inHeaderBuffer, inHeader);
        	
        	if (inHeader[HEADER_TYPE] == 18 || inHeader[HEADER_TYPE] == 15)
        	{
        		// The body is kept whole, and the 4-byte trailing size is skipped so the reader
        		// sits on the next packet.
        		packetData = new byte[inHeader[HEADER_SIZE]];
        		in.read(packetData, 0, packetData.length);
        		in.seek(in.getFilePointer()+4);
        		savePackets++;
        		if (metaData == null)
        			metaData = new ArrayList();
        		metaData.add(ByteBuffer.wrap(packetData));
        		// On-file size of the packet: 11 header bytes, the body and the 4-byte trailing
        		// size, so a 300-byte body adds 315.
        		metaDataSize += (13-2)+inHeader[HEADER_SIZE]+4;
        		
        		// see if we can get duration from this packet
                if (!gotDuration)
                {
	                try
	                {
                        int dataOffset = 0;
                        // A type-15 body that starts with a zero byte is parsed from offset 1.
                        if (inHeader[HEADER_TYPE] == 15 && packetData != null && packetData.length > 0 && packetData[0]==0)
                            dataOffset = 1;

                        AMFDataList methodName = new AMFDataList(packetData,dataOffset,packetData.length-dataOffset);
                        if (methodName.size() > 1)
                        {
                        	// Type 8 is the AMF type the code casts to AMFDataMixedArray.
                        	if (methodName.get(1).getType() == 8)
                        	{
                        		AMFDataMixedArray metaData = (AMFDataMixedArray)methodName.get(1);
	                        	if (metaData.containsKey("duration"))
	                        	{
	                        		// Seconds to rounded milliseconds: 12.3456 becomes 12346.
	                        		duration = Math.round(metaData.getDouble("duration")*1000);
	                                gotDuration = true;
	                        	}
	                        	
	                        	if (metaData.containsKey("keyframes"))
	                        	{
	                        		AMFDataObj keyframes = (AMFDataObj) metaData.get("keyframes");
	                        		if (keyframes != null && keyframes.containsKey("filepositions") && keyframes.containsKey("times"))
	                        		{
	                        			AMFDataArray filepos = (AMFDataArray)keyframes.get("filepositions");  
		                        		AMFDataArray times = (AMFDataArray)keyframes.get("times");
		                        		if (filepos != null && times != null)
		                        		{
		                        			int keyframeCount = filepos.size();
		                        			// Entries are used only when both arrays have the same
		                        			// length. Times become milliseconds and go into both
		                        			// maps, so seek can use them and findClosestPacket can
		                        			// start from them.
		                        			if (keyframeCount == times.size())
		                        			{
			                        			for(int c=0;c<keyframeCount;c++)
			                        			{
			                        				long timecode = Math.round(times.getDouble(c) * 1000L);
			                        				long pos = filepos.getLong(c);
			                            			keyframeMap.put(new Long(timecode), new Long(pos));
			                            			seekMap.put(new Long(timecode), new Long(pos));
			                        			}
		                        			}
		                        		}
	                        		}
	                        	}
                        	}
                        }
                        else
                        {
                        	// A list with one item or none has no value to read, so the metadata
                        	// is reported as bad.
                        	metaDataValid = false;
                        }
	                }
	                catch (Exception ex)
	        		{
	                	WMSLoggerFactory.getLogger(MediaReaderFLV.class).error("MediaReaderFLV.readMetadata: getDuration: " + ex.toString());
	        		}
                }
        	}
        	else
        	{
        		// Not a metadata packet: step back so the media starts at the first packet.
        		in.seek(lastPos);
           		metaDataValid = false;
        	}
        	
        	// see if we can get duration from the last packet
            if (!gotDuration)
            {
            	lastPos = in.getFilePointer();
        		try
        		{
        			long fileLen = in.length();
        			// Needs more than the 13 bytes before the first packet plus one 4-byte
        			// trailing size.
        			if (fileLen > 17)
        			{
                		byte[] a = new byte[4];
	        			in.seek(fileLen-4);
	        			in.read(a, 0, 4);
	        			// The last 4 bytes are the final packet's trailing size. It must be
	        			// positive and fit inside the file after the first 13 bytes.
	        			int duationSecsPos = BufferUtils.byteArrayToInt(a, 0, 4);
	        			if (duationSecsPos > 0 && duationSecsPos < fileLen-13)
	        			{
	        				// Jumps to the final packet's start and reads its type, then its
	        				// 24-bit body size. The duration is accepted only if body plus 11
	        				// equals the trailing size. For a 1,000,000-byte file ending in 111,
	        				// the packet starts at 999,885 and needs a 100-byte body.
	        				in.seek(fileLen-(duationSecsPos+4));
	        				in.read(a,0,1);
	        				in.read(a,0,3);
	                        long packetSize = BufferUtils.byteArrayToInt(a, 0, 3);
	                        if (packetSize+11 == duationSecsPos)
	                        {
	        					long p = in.getFilePointer();
	        					in.seek(fileLen-(duationSecsPos+4));
	        					
	        					byte[] b = new byte[(int)packetSize+11+4];
	        					in.read(b, 0, b.length);

	        					// Returns to just after the size field, where the next 3 bytes are
	        					// the low 24 bits of the timecode; they become the duration.
	        					in.seek(p);
	        					in.read(a, 0, 3);
	                            long tagId = BufferUtils.byteArrayToInt(a, 0, 3) & 0xffffffffL;
	                            duration = tagId;
	                            gotDuration = true;
	                        }
	        			}
        			}
        		}
        		catch (Exception ex)
        		{
        			WMSLoggerFactory.getLogger(MediaReaderFLV.class).error("MediaReaderFLV.readMetadata: getDuration: " + ex.toString());
        		}
        		finally
        		{
        			in.seek(lastPos);
        		}
            }

        	// With metadata present, the packet after it becomes the target for rewind and for a
        	// seek to zero. An error marker there keeps the defaults.
        	if (savePackets > 0)
        	{
	        	// remember where the first packet after the metadata starts
	            lastPos = in.getFilePointer();
	        	readChunkHeader(in, inHeaderBuffer, inHeader);
	            in.seek(lastPos);
	            if (inHeader[HEADER_TYPE] != 0x7f)
	            {
	            	firstPacketLoc = lastPos;
	            	firstPacketType = (byte)inHeader[HEADER_TYPE];
	            }
        	}
        	else if (gotDuration)
        	{
        		// create an fake on metaData packet if needed
        		AMFDataList metaData = new AMFDataList();

        		// With no metadata packet but a known duration, a minimal list of onMetaData and a
        		// mixed array holding the duration in seconds is serialized, so getMetadata still
        		// returns something. metaDataSize stays 0 because nothing is on file.
        		AMFDataMixedArray arrayData = new AMFDataMixedArray();
        		arrayData.put("duration", new AMFDataItem(duration/1000.0));

        		metaData.add(new AMFDataItem("onMetaData"));
        		metaData.add(arrayData);
        		packetData = metaData.serialize();
        		if (packetData != null)
        		{
                    if (this.metaData == null)
                        this.metaData = new ArrayList();
                    this.metaData.add(ByteBuffer.wrap(packetData));
        		}
        	}
        }
        catch (Exception ex)
        {
        	WMSLoggerFactory.getLogger(MediaReaderFLV.class).error("MediaReaderFLV.readMetadata: "+ex.toString());
        }
        
        return metaDataValid;
    }

	public List getMetadata()
    {
		synchronized(lock)
		{
	        return metaData;
		}
    }

    /**
     * Puts playback back on the first media packet and forgets the saved positions, so
     * rewriteLastPacket sends nothing until a new packet goes out. Errors are only logged.
     */
    public void rewind()
    {
    	try
    	{
    		synchronized(lock)
    		{
	    		if (fileReader != null)
	    		{
		        	fileReader.seek(firstPacketLoc);		// place the pointer to the first audio/video packet
		        	fileReader.setDirecton(1);
		        	
			    	saveLastVideoPos = 0;
			    	saveLastAudioPos = 0;
			    	saveLastBroadcastPos = 0;
	    		}
    		}
		}
    	catch (Exception ex)
    	{
            WMSLoggerFactory.getLogger(MediaReaderFLV.class).error("MediaReaderFLV.rewind: WMSPlaylistReader: rewind: " + ex.toString());
    	}
    }

    /**
     * Reads 4 bytes as a big-endian unsigned value, so 00 00 01 2F gives 303. A short read returns
     * 0, which the backward walkers treat as the file start.
     */
    protected long readInt(IRandomAccessReader in)
    {
    	long tagId = 0;
    	byte[] a = new byte[4];
    	if (in.read(a, 0, 4) == 4)
    	{
            tagId = (tagId & 0xff) << 8 | (a[0] & 0xff) << 0;
            tagId = (tagId & 0xffffff) << 8 | (a[1] & 0xff) << 0;
            tagId = (tagId & 0xffffffff) << 8 | (a[2] & 0xff) << 0;
            tagId = (tagId & 0xffffffffL) << 8 | (a[3] & 0xff) << 0;
    	}
    	return tagId;
    }

	/**
	 * Moves fileReader to the next or previous packet. Forward: from where readChunkHeader and any
	 * body read left it, skips the trailing 4 bytes, plus the body if it was not read and 11 if
	 * the header was not read; header read and a 100-byte body unread skips 104. Backward: returns
	 * to the 4-byte trailing size before the current packet, reads it and steps over the previous
	 * packet to its start. Returns false on a zero size or an error.
	 */
	protected boolean skipPacket(int[] inHeader, boolean haveData, boolean haveHeader, int skipDir)
	{
		boolean keepGoing = true;
		try
		{
			if (skipDir > 0)
			{
				long skipBytes = 4L;
				if (!haveData)
				{
					skipBytes += inHeader[HEADER_SIZE];
				}
				if (!haveHeader)
				{
					skipBytes += 11;
				}
				fileReader.seek(fileReader.getFilePointer() + skipBytes);
			}
			else
			{
				long skipBytes = 4L;
				if (haveData)
				{
					skipBytes += inHeader[HEADER_SIZE];
				}
				if (haveHeader)
				{
					skipBytes += 11;
				}
				fileReader.seek(fileReader.getFilePointer() - skipBytes);
				long packetSize = readInt(fileReader);
				if (packetSize > 0)
				{
					// readInt left the reader at the current packet's start. The previous packet
					// begins packetSize + 4 earlier, so size 311 from position 5,000 lands on
					// 4,685.
					fileReader.seek(fileReader.getFilePointer()-(packetSize+4));
				}
				else
				{
					keepGoing=false;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderFLV.class).error("MediaReaderFLV.skipPacket: "+ex.toString());
			keepGoing = false;
		}
		return keepGoing;
	}

	/**
	 * Reads the first 7 header bytes and decodes type, 24-bit size and timecode into inHeader,
	 * leaving the reader 7 bytes into the packet. Returns false only on a short read; an exception
	 * leaves inHeader unchanged and still returns true.
	 */
	protected boolean readPacketHeader(IRandomAccessReader in, byte[] inHeaderBuffer, int[] inHeader)
	{
		try
		{
			if (in.read(inHeaderBuffer, 0, 7) < 7)
			{
				return false;
			}

			inHeader[HEADER_TYPE] = inHeaderBuffer[0] & 0xff;					// packet type

			inHeader[HEADER_SIZE] = inHeaderBuffer[1] & 0xff;
			inHeader[HEADER_SIZE] = inHeader[HEADER_SIZE] << 8;
			inHeader[HEADER_SIZE] |= inHeaderBuffer[2] & 0xff;
			inHeader[HEADER_SIZE] = inHeader[HEADER_SIZE] << 8;
			inHeader[HEADER_SIZE] |= inHeaderBuffer[3] & 0xff;

			inHeader[HEADER_TC] = inHeaderBuffer[7] & 0xff;
			inHeader[HEADER_TC] = inHeader[HEADER_TC] << 8;
			inHeader[HEADER_TC] |= inHeaderBuffer[4] & 0xff;
			inHeader[HEADER_TC] = inHeader[HEADER_TC] << 8;
			inHeader[HEADER_TC] |= inHeaderBuffer[5] & 0xff;
			inHeader[HEADER_TC] = inHeader[HEADER_TC] << 8;
			inHeader[HEADER_TC] |= inHeaderBuffer[6] & 0xff;
		}
		catch (Exception ex)
		{
		}
		return true;
	}
	
	/**
	 * Always scans forward from the reader's current position.
	 */
	protected PlaylistSeekResult seekExact(IRandomAccessReader in, long seekStartTC, byte[] inHeaderBuffer, int[] inHeader, long fileLen)
    {
		return seekExactDown(in, seekStartTC, inHeaderBuffer, inHeader, fileLen);
    }

	/**
	 * Peeks the timecode of the packet at the current position and puts the position back. It then
	 * scans forward when that timecode is at or before the target and backward otherwise. Returns
	 * null when neither scan finds an audio or video packet.
	 */
	protected PlaylistSeekResult seekExactUpOrDown(IRandomAccessReader in, long seekStartTC, byte[] inHeaderBuffer, int[] inHeader, long fileLen)
    {
    	PlaylistSeekResult result = null;
        try
        {
            long beginPos = in.getFilePointer();
            readPacketHeader(in, inHeaderBuffer, inHeader);
            long tc = inHeader[HEADER_TC] & 0xffffffffL;
            in.seek(beginPos);
            if (tc <= seekStartTC)
                result = seekExactDown(in, seekStartTC, inHeaderBuffer, inHeader, fileLen);
            else
                result = seekExactUp(in, seekStartTC, inHeaderBuffer, inHeader, fileLen);

        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaReaderFLV.class).error("MediaReaderFLV.seekExactUpOrDown: "+ex.toString());
        }
        return result;
	}
	
	/**
	 * Walks backward, packet by packet through the trailing size fields, to the last audio or
	 * video packet whose timecode is at or before seekStartTC. The result holds that packet's
	 * position. The reader is left on the packet examined just before it, which is the one after
	 * it in the file, or on the match itself when it was the first examined. Returns null if the
	 * walk reaches the file start or a zero size first.
	 */
	protected PlaylistSeekResult seekExactUp(IRandomAccessReader in, long seekStartTC, byte[] inHeaderBuffer, int[] inHeader, long fileLen)
    {
    	PlaylistSeekResult result = null;
        try
        {
	        long thisPos = in.getFilePointer();
	        long lastPos = thisPos;
	        while (true)
	        {
	            long prevPos = lastPos;
	            lastPos = thisPos;

	            if (!readPacketHeader(in, inHeaderBuffer, inHeader))
	            	break;

	            long dataPos = thisPos + 7;

                if (inHeader[HEADER_SIZE] > 0 && (inHeader[HEADER_TYPE] == 8 || inHeader[HEADER_TYPE] == 9))
	            {
                    if ((inHeader[HEADER_TC] & 0xffffffffL) <= seekStartTC || ((dataPos-7) + 4) < 13)
                    {
                        in.seek(prevPos);
                        result = new PlaylistSeekResult(0L);
                        result.setResults(new FLVStreamPosition(lastPos), inHeader[HEADER_TC], inHeader[HEADER_TYPE], 0);
                        break;
                    }
	            }

	            // step back to the previous packet using its trailing packet size
    		    thisPos = dataPos - 11;

    		    // dataPos - 11 is 4 bytes before this packet, the previous packet's trailing size;
    		    // stepping back by that size lands on the previous packet's start. Positions below
    		    // 13 are inside the file header.
    		    if (thisPos < 13)
    	            break;

    		    in.seek(thisPos);
    			long packetSize = readInt(in);

    			if (packetSize <= 0)
    	            break;

    		    thisPos = thisPos - packetSize;
    		    
    		    if (thisPos < 13)
    	            break;

    		    in.seek(thisPos);
	        }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaReaderFLV.class).error("MediaReaderFLV.seekExactUp: "+ex.toString());
        }
        return result;
    }

	/**
	 * Walks forward to the first audio or video packet whose timecode reaches seekStartTC, or to
	 * one whose end reaches the file end. The result holds that packet's position, timecode and
	 * type. The reader is left on the packet examined before it, or on the match when it was the
	 * first. Returns null if no packet qualifies.
	 */
	protected PlaylistSeekResult seekExactDown(IRandomAccessReader in, long seekStartTC, byte[] inHeaderBuffer, int[] inHeader, long fileLen)
    {
    	PlaylistSeekResult result = null;
        try
        {
			long thisPos = in.getFilePointer();
			long lastPos = thisPos;
	        while (true)
	        {
	            long prevPos = lastPos;
	            lastPos = thisPos;

				if (!readPacketHeader(in, inHeaderBuffer, inHeader))
					break;
				
	            long dataPos = thisPos + 7;

	            if (inHeader[HEADER_SIZE] > 0 && (inHeader[HEADER_TYPE] == 8 || inHeader[HEADER_TYPE] == 9))
				{
                    // With target 5,000 and packets at 4,960 and 5,002, the 5,002 packet is
                    // returned.
                    if ((inHeader[HEADER_TC] & 0xffffffffL) >= seekStartTC || ((dataPos + (inHeader[HEADER_SIZE] + 8)) >= fileLen))
                    {
                        in.seek(prevPos);
                        result = new PlaylistSeekResult(0L);
                        result.setResults(new FLVStreamPosition(lastPos), inHeader[HEADER_TC], inHeader[HEADER_TYPE], 0);
                        break;
                    }
				}

			    // Next packet start: 7 bytes in, plus the body, the other 4 header bytes and the
			    // trailing size.
			    thisPos = dataPos + (inHeader[HEADER_SIZE] + 8);
		        if (thisPos >= fileLen)
	                break;

			    in.seek(thisPos);
	        }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaReaderFLV.class).error("MediaReaderFLV.seekExactDown: "+ex.toString());
        }
        return result;
    }

	/**
	 * Scans forward for the first video key frame, judged by FLVUtils.isVideoKeyFrame on the first
	 * two body bytes, and leaves the reader on it with a result marked 1. It gives up once an
	 * audio or video timecode passes the first one seen plus seekKeyFrameSearchWindow, leaving the
	 * reader on that packet; a first timecode of 40,000 with a window of 10,000 stops after
	 * 50,000. Returns null when nothing is found.
	 */
	protected PlaylistSeekResult seekKeyDown(IRandomAccessReader in, byte[] inHeaderBuffer, int[] inHeader, long fileLen)
    {
    	PlaylistSeekResult result = null;
        try
        {
    		long thisPos = in.getFilePointer();
    		
    		long seekStartTC = -1;
	        while (true)
	        {
	            long packetPos = thisPos;

				if (!readPacketHeader(in, inHeaderBuffer, inHeader))
					break;
				
	            long dataPos = thisPos + 7;

	            if (inHeader[HEADER_SIZE] > 0 && (inHeader[HEADER_TYPE] == 8 || inHeader[HEADER_TYPE] == 9))
				{
                    if (inHeader[HEADER_TYPE] == 9)
                    {
                    	// dataPos + 4 is the body start, 11 bytes into the packet. The two bytes
                    	// read overwrite the start of the header buffer.
                    	in.seek(dataPos+4);
                    	in.read(inHeaderBuffer,0,2);
                        if (FLVUtils.isVideoKeyFrame(inHeaderBuffer))
                        {
                            in.seek(packetPos);
                            result = new PlaylistSeekResult(0L);
                            long tc = inHeader[HEADER_TC] & 0xffffffffL;
                            result.setResults(new FLVStreamPosition(packetPos), tc, inHeader[HEADER_TYPE], 1);
                            break;
                        }
                    }
                    if (seekStartTC == -1)
                	{
                		seekStartTC = inHeader[HEADER_TC];
                	}
                	if (inHeader[HEADER_TC] > (seekStartTC + seekKeyFrameSearchWindow))
                	{
                		in.seek(packetPos);
    					break;
                	}
				}

			    thisPos = dataPos + (inHeader[HEADER_SIZE] + 8);
		        if (thisPos >= fileLen)
	                break;

			    in.seek(thisPos);
	        }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaReaderFLV.class).error("MediaReaderFLV.seekKeyDown: "+ex.toString());
        }
        return result;
    }

	/**
	 * Backward counterpart of seekKeyDown: walks back through trailing sizes to the nearest video
	 * key frame. The lower limit is the first timecode seen minus the window, and applies only
	 * when that timecode exceeds the window. A start of 25,000 with a 10,000 window stops below
	 * 15,000, while a start of 8,000 may walk to the file start.
	 */
	protected PlaylistSeekResult seekKeyUp(IRandomAccessReader in, byte[] inHeaderBuffer, int[] inHeader, long fileLen)
    {
    	PlaylistSeekResult result = null;
        try
        {
    		long thisPos = in.getFilePointer();

    		long seekStartTC = -1;
	        while (true)
	        {
	            long packetPos = thisPos;

				if (!readPacketHeader(in, inHeaderBuffer, inHeader))
					break;
				
	            long dataPos = thisPos + 7;

	            if (inHeader[HEADER_SIZE] > 0 && (inHeader[HEADER_TYPE] == 8 || inHeader[HEADER_TYPE] == 9))
				{
                    if (inHeader[HEADER_TYPE] == 9)
                    {
                    	in.seek(dataPos+4);
                    	in.read(inHeaderBuffer,0,2);
                        if (FLVUtils.isVideoKeyFrame(inHeaderBuffer))
                        {
                            in.seek(packetPos);
                            result = new PlaylistSeekResult(0L);
                            long tc = inHeader[HEADER_TC] & 0xffffffffL;
                            result.setResults(new FLVStreamPosition(packetPos), tc, inHeader[HEADER_TYPE], 1);
                            break;
                        }
                    }

                	if (seekStartTC == -1)
                		seekStartTC = inHeader[HEADER_TC];
                	if ((seekStartTC > seekKeyFrameSearchWindow) && ((inHeader[HEADER_TC] & 0xffffffffL) < (seekStartTC - seekKeyFrameSearchWindow)))
                	{
                		in.seek(packetPos);
    					break;
                	}
				}

    		    thisPos = dataPos - 11;

    		    if (thisPos < 13)
    	            break;

    		    in.seek(thisPos);
    			long packetSize = readInt(in);

    			if (packetSize <= 0)
    	            break;

    		    thisPos = thisPos - packetSize;
    		    
    		    if (thisPos < 13)
    	            break;

    		    in.seek(thisPos);
	        }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaReaderFLV.class).error("MediaReaderFLV.seekKeyUp: "+ex.toString());
        }
        return result;
    }

	/**
	 * Walks backward to the nearest audio or video packet with a body, whatever its frame type,
	 * and leaves the reader on it. seek uses it when no key frame turns up.
	 */
	protected PlaylistSeekResult seekGoodUp(IRandomAccessReader in, byte[] inHeaderBuffer, int[] inHeader, long fileLen)
    {
    	PlaylistSeekResult result = null;
        try
        {
    		long thisPos = in.getFilePointer();
    		
	        while (true)
	        {
	            long packetPos = thisPos;

				if (!readPacketHeader(in, inHeaderBuffer, inHeader))
					break;
				
	            long dataPos = thisPos + 7;

	            if (inHeader[HEADER_SIZE] > 0 && (inHeader[HEADER_TYPE] == 9 || inHeader[HEADER_TYPE] == 8))
				{
                    in.seek(packetPos);
                    result = new PlaylistSeekResult(0L);
                    long tc = inHeader[HEADER_TC] & 0xffffffffL;
                    result.setResults(new FLVStreamPosition(packetPos), tc, inHeader[HEADER_TYPE], 0);
                    break;
				}

    		    thisPos = dataPos - 11;

    		    if (thisPos < 13)
    	            break;

    		    in.seek(thisPos);
    			long packetSize = readInt(in);

    			if (packetSize <= 0)
    	            break;

    		    thisPos = thisPos - packetSize;
    		    
    		    if (thisPos < 13)
    	            break;

    		    in.seek(thisPos);
	        }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaReaderFLV.class).error("MediaReaderFLV.seekGoodUp: "+ex.toString());
        }
        return result;
    }

    /**
     * Returns -1 when the result has no stream position; otherwise the stored file offset.
     */
    public long resultsToFilePos(PlaylistSeekResult result)
    {
    	return result.getStreamPos()==null?-1L:((FLVStreamPosition)result.getStreamPos()).getFilePos();
    }
    
    /**
     * Finds where to resume for a timecode and returns a stream position and a video position, or
     * null. Timecode 0 maps straight to the first media packet. Otherwise a separate reader is
     * opened, so the playback position is untouched, and it is closed in every case. Strategies
     * run in order until one gives a result: the metadata key-frame map, findClosestPacket
     * interpolation, the one-second index, then a backward scan from the last indexed packet.
     * seekType 1, 2 and 3 pick the previous, next or closest key frame.
     */
    public PlaylistSeekResult seek(long timecode, int seekType)
    {
        PlaylistSeekResult result = null;

        // A missing file returns null before any reader is opened.
        if (!fileStream.exists())
        	return null;

        IRandomAccessReader in = null;
        IRandomAccessReader seekReader = null;

        // No scan is needed: the result is the first media packet that readMetadata recorded, at
        // timecode 0.
        if (timecode == 0)
        {
        	result = new PlaylistSeekResult(0L);
            result.setResults(new FLVStreamPosition(firstPacketLoc), 0L, firstPacketType, 0);
        }
        else
        {
        	long t = System.currentTimeMillis();

            long streamFilePos = -1;
            long keyframePos = -1;

            byte[] inHeaderBuffer = null;
            try
            {
	            // With bufferSeekIO the private reader gets its own read-ahead wrapper; finally
	            // closes both.
	            if (bufferSeekIO)
	            {
	            	in = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);
	            	seekReader = new ScheduledRandomAccessReaderWrapper(stream, in, readAheadSize, readAheadTrigger);
	                in.open();
	            	seekReader.open();
	            }
	            else
	            {
	            	seekReader = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);
	            	seekReader.open();
	            }

	            inHeaderBuffer = new byte[13];
				int[] inHeader = new int[5];
				long fileLen = seekReader.length();
	
	            long seekStartTC;
	
	            if (this.keyframeMap.size() > 0)
	            {
        			Long seekSeconds = new Long(timecode);

        			seekStartTC = 0;
	        		// Previous: the last key frame strictly before timecode, because headMap
	        		// excludes the key itself.
	        		if (seekType == 1)
	        		{
	        			// previous key frame
	        			SortedMap thisMap = keyframeMap.headMap(seekSeconds);
	        			if (!thisMap.isEmpty())
	        			{
	        				seekStartTC = (Long)thisMap.lastKey();		// get nearest timestamp that is < the one asked for
	            			keyframePos = (Long)thisMap.get(thisMap.lastKey());
	        			}
	        		}
	        		else if (seekType == 3)
	        		{
	        			// closest key frame
	        			long preSeekSeconds = -1;
	        			long preFilePos = 0;
	        			long postSeekSeconds = -1;
	        			long postFilePos = 0;
	        			SortedMap thisMap = keyframeMap.headMap(seekSeconds);
	        			if (!thisMap.isEmpty())
	        			{
	        				preSeekSeconds = (Long)thisMap.lastKey();
	        				preFilePos = (Long)thisMap.get(thisMap.lastKey());
	        			}
	
	        			thisMap = keyframeMap.tailMap(seekSeconds);
	        			if (!thisMap.isEmpty())
	        			{
	        				postSeekSeconds = (Long)thisMap.firstKey();
	        				postFilePos = (Long)thisMap.get(thisMap.firstKey());
	        			}
	
	        			// Closest: ties go to the later key frame. For key frames at 8,000 and
	        			// 12,000 and a target of 10,000, both differ by 2,000 and 12,000 wins.
	        			if (preSeekSeconds >= 0 && postSeekSeconds >= 0)
	        			{
	        				long preTimeDiff = Math.abs(preSeekSeconds - timecode);
	        				long postTimeDiff = Math.abs(postSeekSeconds - timecode);
	        				
	        				if (postTimeDiff <= preTimeDiff)
	        				{
	        					seekStartTC = postSeekSeconds;
	        					keyframePos = postFilePos;
	        				}
	        				else
	        				{
	        					seekStartTC = preSeekSeconds;
	        					keyframePos = preFilePos;
	        				}
	        			}
	        			else if (preSeekSeconds >= 0)
	        			{
	        				seekStartTC = preSeekSeconds;
	        				keyframePos = preFilePos;
	        			}
	        			else if (postSeekSeconds >= 0)
	        			{
	        				seekStartTC = postSeekSeconds;
	        				keyframePos = postFilePos;
	        			}
	        		}
	        		else
	        		{
	        			// next key frame
		        		SortedMap<Long,Long> thisMap = keyframeMap.tailMap(seekSeconds);
		                // Next: the first key frame at or after timecode. Every seekType other
		                // than 1 and 3, including 2 and 4, takes this branch.
		                if (!thisMap.isEmpty())
		                {
		                    seekStartTC = thisMap.firstKey();		// get nearest timestamp that is >= to the one asked for
		                    keyframePos = thisMap.get(thisMap.firstKey());
		                }
	        		}
	
	                // For seekType 1, 2 and 3, the key frame becomes both the returned position
	                // and the video position, with its map timecode. An exact scan from it then
	                // supplies the stream position and result timecode, and the reader is put back
	                // on the key frame. Other types only exact-seek from the key frame.
	                if (keyframePos >= 0)
	                {
		        		if (seekType != 2 && seekType != 1 && seekType != 3)
		                {
		                    seekReader.seek(keyframePos);
		                    result = seekExactUpOrDown(seekReader, timecode, inHeaderBuffer, inHeader, fileLen);
		                }
	                	else
	                	{
			            	streamFilePos = keyframePos;
		        			result = new PlaylistSeekResult(0L);
		        			FLVStreamPosition pos = new FLVStreamPosition(keyframePos); 
		                    result.setResults(pos, seekStartTC, 9, 1);
		                    result.setVideoStreamPos(pos);
		                    result.setResultVideoTimecode(seekStartTC);
		        			
	                		long startPointer = keyframePos;
	        			 	seekReader.seek(keyframePos);

	                		PlaylistSeekResult seekResult = seekExactUpOrDown(seekReader, timecode, inHeaderBuffer, inHeader, fileLen);

	                		seekReader.seek(startPointer);

	                		if (seekResult != null)
	                		{
	                			streamFilePos = resultsToFilePos(seekResult);
	                			result.setResultTimecode(seekResult.getResultTimecode());
		                    }
	                	}
					}
	            }
	
	            // No usable map entry, so interpolate from the duration and known positions.
	            // findClosestPacket returns -1 for files with under 3 MiB past the metadata, which
	            // falls through to the index.
	            if (keyframePos == -1 || result == null)
	            {
	    			if (duration > 0)
	    			{
	    			    int metaDataSizeX = metaDataSize;
	    				// A fresh window buffer per seek. seekMap may gain verified entries that
	    				// later seeks reuse.
	    				byte[] workBuffer = new byte[seekBufferSize];
	    				keyframePos = findClosestPacket(seekReader, timecode, duration, seekMap, metaDataSizeX, workBuffer, inHeaderBuffer, inHeader);
	    				if (keyframePos >= 0)
	    				{
	    					seekReader.seek(keyframePos);
	    					result = seekExactUpOrDown(seekReader, timecode, inHeaderBuffer, inHeader, fileLen);
	    				}
	    			}
	    	    }
	
	            if (keyframePos == -1 || result == null)
	            {
	            	long filePos = -1;
	                // The index is per file and shared through nodeData, so it is grown and read
	                // under that object's monitor. It is queued for caching only when this call
	                // extended it.
	                synchronized(getNodeData())
	                {
	                	if (!nodeData.isHitEnd())
	                	{
	                		int startSize = nodeData.getExtent();
	                		indexFileExpand(nodeData, seekReader, timecode);
	                		if (startSize != nodeData.getExtent())
	                		{
		                		// put in queue for caching
		                        MediaIndexCacheSingleton.getInstance().addPending(mediaReaderType, fileReader, nodeData);
	                		}
	                	}
	                    // indexFileGet returns -1 when no slot covers the timecode. The method
	                    // then returns null, and finally still closes the private reader.
	                    filePos = nodeData.getMediaStreamIndex().indexFileGet(timecode);
	                    nodeData.touch();
	                }
	
	                // nothing indexed for this timecode
	            	if (filePos == -1)
	            		return result;

               		seekReader.seek(filePos);
                    result = seekExact(seekReader, timecode, inHeaderBuffer, inHeader, fileLen);
	            }
	
	            // streamFilePos is still -1 unless the key-frame map already chose the positions.
	            // The key-frame scans below start where the exact seek left the reader, on the
	            // packet just before the match.
	            if (streamFilePos == -1)
	            {
		            switch(seekType)
		            {
		            	case 1:
			                // previous key frame
			                if (result != null)
			                {
				            	streamFilePos = resultsToFilePos(result);
				            	
			                    // Previous key frame: scan backward from there.
			                    PlaylistSeekResult tempResult = seekKeyUp(seekReader, inHeaderBuffer, inHeader, fileLen);
			                    if (tempResult != null)
			                    {
			                        result.setVideoStreamPos(tempResult.getStreamPos());
			                        result.setResultVideoTimecode(tempResult.getResultTimecode());
			                    }
			                }
		            		break;
		            	
		            	case 2:
			                // next key frame
			            	if (result != null)
			                {
				            	streamFilePos = resultsToFilePos(result);
				                
				                // Next key frame: scan forward from there.
				                PlaylistSeekResult tempResult = seekKeyDown(seekReader, inHeaderBuffer, inHeader, fileLen);
				                
				                if (tempResult != null)
				                {
				                	result.setVideoStreamPos(tempResult.getStreamPos());
				                	result.setResultVideoTimecode(tempResult.getResultTimecode());
				                }
			                }
		            		break;
		            		
		            	case 3:
			                // seek-nearest wants the closest key frame
			                if (result != null)
			                {
				            	streamFilePos = resultsToFilePos(result);
			                    
			                    long lastPos = seekReader.getFilePointer();
			
			                    // Both directions start from the same position. The key frame
			                    // nearer in timecode wins, and ties go to the forward one.
			                    PlaylistSeekResult upFileIndex = seekKeyUp(seekReader, inHeaderBuffer, inHeader, fileLen);
			
			                    seekReader.seek(lastPos);
			
			                    PlaylistSeekResult downFileIndex = seekKeyDown(seekReader, inHeaderBuffer, inHeader, fileLen);
			                    
			                    if (upFileIndex != null && downFileIndex != null)
			                    {
				                    long upTcDiff = Math.abs(upFileIndex.getResultTimecode() - timecode);
				                    long downTcDiff = Math.abs(downFileIndex.getResultTimecode() - timecode);
				
				                    if (downTcDiff <= upTcDiff)
				                    {
				                        result.setVideoStreamPos(downFileIndex.getStreamPos());
				                        result.setResultVideoTimecode(downFileIndex.getResultTimecode());
				                    }
				                    else
				                    {
				                        result.setVideoStreamPos(upFileIndex.getStreamPos());
				                        result.setResultVideoTimecode(upFileIndex.getResultTimecode());
				                    }
			                    }
			                    else
			                    {
			                    	if (upFileIndex != null)
			                    	{
				                        result.setVideoStreamPos(upFileIndex.getStreamPos());
				                        result.setResultVideoTimecode(upFileIndex.getResultTimecode());
			                    	}
				                    else if (downFileIndex != null)
				                    {
				                        result.setVideoStreamPos(downFileIndex.getStreamPos());
				                        result.setResultVideoTimecode(downFileIndex.getResultTimecode());
				                    }
			                    }
			                }
		            		break;
		            		
		            	case 4:
			                // return the actual seek pointer regardless of type if available
			                if (result != null)
			                {
			                    // Exact mode: the stream position is the matched packet, with no
			                    // key-frame search.
			                    streamFilePos = resultsToFilePos(result);
			                }
		            		break;
		            }
	            }
	            
	            // file seek failed, there must be nothing we can find...
	            if (result == null)
	            {
	            	// Nothing found: complete the index, start from its last slot near the file
	            	// end, and walk backward to a key frame. For seekType 4, or when no key frame
	            	// exists, walk back to any audio or video packet instead.
	            	long filePos = -1;
	                synchronized(getNodeData())
	                {
	                	if (!nodeData.isHitEnd())
	                	{
	                		indexFileExpand(nodeData, seekReader, -1);
	                		// put in queue for caching
	                        MediaIndexCacheSingleton.getInstance().addPending(mediaReaderType, fileReader, nodeData);
	                	}
	                    filePos = nodeData.getMediaStreamIndex().indexFileLast();
	                    nodeData.touch();
	                }

	                if (filePos != -1)
	                {
	                    // seek to next key frame exactly or last frame if no good
	                    seekReader.seek(filePos);
	                    
	               		if (seekType == 4)
	               		{
	                   		result = seekGoodUp(seekReader, inHeaderBuffer, inHeader, fileLen);
                    		if (result != null)
                    		{
		            			streamFilePos = resultsToFilePos(result);
                    		}
	               		}
	               		else
	               		{
	               			result = seekKeyUp(seekReader, inHeaderBuffer, inHeader, fileLen);
	                		if (result == null)
	                		{
	                			result = seekGoodUp(seekReader, inHeaderBuffer, inHeader, fileLen);
	                    		if (result != null)
	                    		{
			            			streamFilePos = resultsToFilePos(result);
	                    		}
	                		}
	                		else
	                		{
	                			streamFilePos = resultsToFilePos(result);
	                		}
	               		}
	                }
	            }
	
	            if (result != null)
	            {
	            	// The fallback stream position is wherever the last scan left the private
	            	// reader.
	            	if (streamFilePos == -1)
	            		streamFilePos = seekReader.getFilePointer();
	            	result.setStreamPos(new FLVStreamPosition(streamFilePos));
	            	result.setSearchTimecode(timecode);
	            }
	            
	            seekReader.close();
	            // Closing here and clearing the variable keeps finally from closing it twice.
	            // finally also closes the raw reader under a buffered wrapper.
	            seekReader = null;
            }
            catch (Exception ex)
            {
            	WMSLoggerFactory.getLogger(MediaReaderFLV.class).error("MediaReaderFLV.seek: "+ex.toString());
				ex.printStackTrace();
			}
			finally
			{
				try
				{
					if (seekReader != null)
						seekReader.close();
				}
				catch (Exception ex3)
				{
				}

				seekReader = null;
				inHeaderBuffer = null;
				
				try
				{
					if (in != null)
						in.close();
				}
				catch (Exception ex2)
				{
				}
				in = null;
			}
        }

        return result;
    }
    
	/**
	 * Captures fileReader's current offset; an error is logged and the position is returned as
	 * constructed.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		FLVStreamPosition pos = new FLVStreamPosition();
		try
		{
			if (fileReader != null)
			{
				pos.setFilePos(fileReader.getFilePointer());
			}
		}
		catch (Exception ex)
		{
        	WMSLoggerFactory.getLogger(MediaReaderFLV.class).error("MediaReaderFLV.getFilePointer: "+ex.toString());
		}
		return pos;
	}
	
	/**
	 * Expects an FLVStreamPosition. Any other implementation fails the cast, which is logged.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition pos)
	{
		try
		{
			if (fileReader != null)
			{
				fileReader.seek(((FLVStreamPosition)pos).getFilePos());
			}
		}
		catch (Exception ex)
		{
        	WMSLoggerFactory.getLogger(MediaReaderFLV.class).error("MediaReaderFLV.getFilePointer: "+ex.toString());
		}
	}

    public void startPlayback()
    {
    }
    
	/**
	 * Forwards to the generated-key-frame writer without the fast-play settings.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj broadcastObj, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] sendResults, FastPlaySettings fastPlaySettings,
			boolean zeroTC)
	{
		return writeGeneratedKeyFrame(stream, out, audioObj, videoObj, broadcastObj, cursor, control, results, sendResults, zeroTC);
	}
	
	/**
	 * A non-null fastPlaySettings selects the scaled, possibly reverse, writer; otherwise this is
	 * normal playback.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj broadcastObj, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] sendResults, FastPlaySettings fastPlaySettings, boolean zeroTC)
    {
		if (fastPlaySettings != null)
    		return writePacketsFastPlay(stream, out, audioObj, videoObj, broadcastObj, cursor, control, results, sendResults, fastPlaySettings, zeroTC);
		return writePackets(stream, out, audioObj, videoObj, broadcastObj, cursor, control, results, sendResults, zeroTC);
    }

    /**
     * Grows the shared work buffer to at least newSize and never shrinks it. directOutput writes
     * header bytes up to index 11, so the chunk size passed in must be at least 12.
     */
    protected void checkWorkBuffer(int newSize)
    {
        boolean needNewBuf = false;
        if (chunkWorkBuffer == null)
            needNewBuf = true;
        else if (chunkWorkBuffer.length < newSize)
            needNewBuf = true;

        if (needNewBuf)
        {
            chunkWorkBuffer = new byte[newSize];
        }
    }
    
    /**
     * Sends the last audio, video or data packet again from its saved body position with timecode
     * tc, reading the body from the file once more. Returns 0 if no packet of that kind was sent
     * since the last reset. Called right after that packet went out, it leaves fileReader where
     * directOutput had left it. It overwrites slots 0 to 2 of chunkHeaderValues. Types 15 and 18
     * share the broadcast slot.
     */
    public int rewriteLastPacket(int packetType, long tc, boolean chunkHeader, IMediaStream stream, OutputStream out, AMFObj obj, PlaylistCursor cursor, long[] sendResults, FastPlaySettings fastPlaySettings)
    {
        int written = 0;
        long lastPos = 0;

        int chunkSize = cursor.getWriteControl().getChunkSize();
        checkWorkBuffer(chunkSize);

        switch(packetType)
        {
        	case 8:
        		// audio
                if (saveLastAudioPos != 0)
                {
                    lastPos = saveLastAudioPos;	// get the position of the packet that is already in the stream

                    fileReader.seek(lastPos);

                    chunkHeaderValues[0] = packetType;
                    chunkHeaderValues[1] = saveLastAudioSize;
                    chunkHeaderValues[2] = (int)(tc & 0xffffffffL);

                    written = directOutput(fileReader, chunkHeaderValues, chunkHeader, stream.getSrc(), out, obj, chunkWorkBuffer, chunkSize);
                    
                    sendResults[0] += written;
                    sendResults[1]++;
                }
        		break;
        	case 9:
        		// video
                if (saveLastVideoPos != 0)
                {
                	lastPos = saveLastVideoPos;
                    fileReader.seek(lastPos);

                    chunkHeaderValues[0] = packetType;
                    chunkHeaderValues[1] = saveLastVideoSize;
                    chunkHeaderValues[2] = (int)(tc & 0xffffffffL);

                    written = directOutput(fileReader, chunkHeaderValues, chunkHeader, stream.getSrc(), out, obj, chunkWorkBuffer, chunkSize);

                    sendResults[2] += written;
                    sendResults[3]++;
                }
        		break;
        	case 15:
        	case 18:
        		// broadcast
                if (saveLastBroadcastPos != 0)
                {
                	lastPos = saveLastBroadcastPos;
                    fileReader.seek(lastPos);

                    chunkHeaderValues[0] = packetType;
                    chunkHeaderValues[1] = saveLastBroadcastSize;
                    chunkHeaderValues[2] = (int)(tc & 0xffffffffL);

                    written = directOutput(fileReader, chunkHeaderValues, chunkHeader, stream.getSrc(), out, obj, chunkWorkBuffer, chunkSize);

                    sendResults[4] += written;
                    sendResults[5] += 1;
                }
        		break;
        }
    	
        return written;
    }

    /**
     * Only clients whose testFlashVersion against 9,0,0,0 returns zero or more get the enhanced
     * seek messages; with no client the answer is false.
     */
    protected boolean isEnhancedSeekCapable(IMediaStream stream)
    {
		IClient client = stream.getClient();
		if (client != null)
		{
	    	return client.testFlashVersion(new int[]{9,0,0,0}) >= 0;
		}
		return false;
    }

    /**
     * Sends a two-byte message, 'T' and the low byte of flag, built by ResponseFunction;
     * writeGeneratedKeyFrame uses 0 to enter and 1 to leave an exact seek. When out is a write
     * controller, the message is wrapped in start and end calls of kind 1 for flag 0 and 2
     * otherwise. The client must be a Client, since its send chunk size is read through a cast.
     * Returns 0 without a client.
     */
    protected int writeEnhancedCmd(IMediaStream stream, OutputStream out, int flag)
    {
    	int len = 0;
    	
		IClient client = stream.getClient();
		if (client == null)
			return len;
		
		IFasterByteArrayWriteControl writeControl = out instanceof IFasterByteArrayWriteControl ? (IFasterByteArrayWriteControl)out : null;

    	try
    	{
        	int src = stream.getSrc();
        	int width = 1;
        	byte[] data = new byte[2];
        	data[0] = 'T';
        	data[1] = (byte) (0xff & flag);
        	ResponseFunction fn = new ResponseFunction(client);
    		fn.createEnhancedSeekMessage(data, src, width);
    		
    		if (writeControl != null)
    			writeControl.writeControl(stream.getSrc(), true, flag==0?1:2, null);				// let the writer controlling the write decide to start
    		len += fn.write(out, ((Client)client).getSendChunkSize());
    		if (writeControl != null)
    			writeControl.writeControl(stream.getSrc(), false, flag==0?1:2, null);
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(MediaReaderFLV.class).error("MediaReaderFLV.enhancedCmd: "+ex.toString());
    	}
		return len;
    }
    
    /**
     * Writes a fixed 16-byte message whose last four bytes are chunkSize in big-endian order.
     * Returns the bytes written, or 0 on error.
     */
    protected int writeChunkSizeCmd(OutputStream out, int chunkSize)
    {
		int len = 0;
    	
    	byte[] a = {	0x02,0x00,0x00 ,0x00,0x00,0x00 ,0x04,0x01 ,0x00,0x00,0x00,0x00 ,(byte)(0xff&(chunkSize>>24)),(byte)(0xff&(chunkSize>>16)),(byte)(0xff&(chunkSize>>8)),(byte)(0xff&(chunkSize>>0))};
    	
    	try
    	{
    		out.write(a);
    		len += a.length;
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(MediaReaderFLV.class).error("MediaReaderFLV.writeChunkSizeCmd: error sending chunk size: "+ex.toString());
    	}
		return len;
    }

	/**
	 * Sends video from the current position after a seek. For seekTarget 4 it keeps going until
	 * the reader reaches the seek start position, wraps the video in enhanced-seek enter and exit
	 * messages for capable clients, and then resends the chunk size. For other targets one packet
	 * is read and, if it is video, followed by a zero-timecode rewrite. Audio and data packets are
	 * skipped. The cursor's forced video timecode is read once and reset to -1.
	 */
	protected int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj broadcastObj, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] sendResults, boolean zeroTC)
    {
		int len = 0;
    	
		int packets = 0;
		int iFrames = 0;
		
        // in enhanced seek mode keep sending until the seek start position is reached
        long nextStreamPlayfileLoc = -1;
        if (cursor.getSeekStartStreamPos() != null)
        	nextStreamPlayfileLoc = ((FLVStreamPosition)cursor.getSeekStartStreamPos()).getFilePos();

        int mediaSeekType = cursor.getSeekTarget();
        long forceVideoTC = cursor.getForceVideoTC();
		cursor.setForceVideoTC(-1);

        boolean enhancedSeekCapable = isEnhancedSeekCapable(stream);    // only support for flash players
        
        int chunkSize = cursor.getWriteControl().getChunkSize();
        checkWorkBuffer(chunkSize);

        fileReader.setDirecton(1);
    	boolean seeking = true;
        while (true)
        {
        	synchronized (lock)
        	{
	        	if (cursor.isBreakLoop())
	        		break;
	        
	            readChunkHeader(fileReader, chunkHeaderBuffer, chunkHeaderValues);
	            
	            if (chunkHeaderValues[0] == 0x7f)		// error
	            {
	            	results.setHitEnd(true);
	                break;
	            }

	            // Record the largest body seen; findClosestPacket uses it as a size bound.
	            if (chunkHeaderValues[1] > seekLargestFrame)
	            	seekLargestFrame = chunkHeaderValues[1];
	            
	            boolean savedPacket = false;
	
	            long tc = (chunkHeaderValues[HEADER_TC]&0xffffffffL);
	
	            switch (chunkHeaderValues[HEADER_TYPE])
	            {
	                case 9:		// video
	                	if (stream.isReceiveVideo())
	                	{
		    				boolean seekMode = cursor.isSendAbsVideoTC();
		
		                    // Only the first video packet carries the forced timecode plus the
		                    // offset, with a full header; later packets get 0 as their delta.
		                    if (seekMode)
		                    {
		                    	chunkHeaderValues[HEADER_TC] = (int)(forceVideoTC + cursor.getStartTCOffset());
		                    	tc = forceVideoTC;
		                        cursor.setSendAbsVideoTC(false);
		                    }
		                    else
		                    {
		                    	chunkHeaderValues[HEADER_TC] = 0;
		                    }
	
	                        cursor.setLastVideoTC(tc);
	                        cursor.incVideoPacketCount();
	
	                        // After readChunkHeader, fileReader sits at the body start, which is
	                        // where rewriteLastPacket seeks back to.
	                        saveLastVideoPos = fileReader.getFilePointer();
		
	                        saveLastVideoSize = chunkHeaderValues[HEADER_SIZE];
		
	                    	if (zeroTC)
	                    		chunkHeaderValues[HEADER_TC] = 0;
	
	    					if (mediaSeekType == 4 && seeking)
	    					{
	        					if (enhancedSeekCapable)
	        					{
	        						len += writeEnhancedCmd(stream, out, 0);
	        					}
	    						seeking = false;
	    					}
	    					
	                        int packetLen = directOutput(fileReader, chunkHeaderValues, seekMode, stream.getSrc(), out, videoObj, chunkWorkBuffer, chunkSize);
		                        
	                        len += packetLen;
	                        savedPacket = true;
	
	                        results.incVideoPackets();
	                        results.setLastTC(tc);
	                        
	                        sendResults[2] += packetLen;
	                        sendResults[3]++;
	                        iFrames++;
	                        
	        				if (mediaSeekType != 4)
	        				{
	        		            len += rewriteLastPacket(9, 0, false, stream, out, videoObj, cursor, sendResults, null);
	        		            results.incVideoPackets();
	        				}
	                	}
	                    break;
	            }
	
	            packets++;
	            skipPacket(chunkHeaderValues, savedPacket, true, 1);
	            
	            // Only exact-seek mode loops. Any other target handles at most one packet per call
	            // because of the break below.
	            if (mediaSeekType == 4 && fileReader.getFilePointer() < nextStreamPlayfileLoc)
	            	continue;
        	}
        	break;
        }
    	
        if (mediaSeekType == 4)
        {
        	// seeking turns false only once a video packet went out, so an exit message is sent
        	// only after an entry.
        	if (!seeking)		// don't send the exit if we never entered
        	{
				if (enhancedSeekCapable)
				{
					len += writeEnhancedCmd(stream, out, 1);
				}
        	}
        	len += writeChunkSizeCmd(out, chunkSize);
        }
        
        results.setTotalSize(len);
        return len;
    }
    
    /**
     * Normal playback. Reads packets from fileReader and writes audio, video and data as chunked
     * messages, with timecodes as deltas from the previous packet of the same kind. With a
     * positive max timecode from control, it stops before the first packet at or past it and puts
     * the reader back on that header. With 0 it stops after the first video packet sent, or after
     * 21 packets. Sent bytes and counts go into sendResults, dropped video into slots 6 and 7.
     */
    protected int writePackets(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj broadcastObj, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] sendResults, boolean zeroTC)
    {
        int len = 0;

        boolean iFrameFound = false;
        int packets = 0;
		
        long seekHighTC = control.getMaxTC();
        long filePos = 0;
        int sampleDesc = 0;

        int chunkSize = cursor.getWriteControl().getChunkSize();
        checkWorkBuffer(chunkSize);

        fileReader.setDirecton(1);
        
        while (true)
        {
        	synchronized(lock)
        	{
	        	if (cursor.isBreakLoop())
	        		break;
	        
	        	filePos = fileReader.getFilePointer();
	            
	        	readChunkHeader(fileReader, chunkHeaderBuffer, this.chunkHeaderValues);
	
	            if (chunkHeaderValues[HEADER_TYPE] == 0x7f)		// error
	            {
	            	results.setHitEnd(true);
	                break;
	            }
	
	            if (this.chunkHeaderValues[1] > seekLargestFrame)
	            	seekLargestFrame = this.chunkHeaderValues[1];
	        	
	            boolean savedPacket = false;
	
	            long tc = (chunkHeaderValues[HEADER_TC] & 0xffffffffL);
	            // Going back to filePos, the header start, lets the next call read this packet
	            // again.
	            if (seekHighTC > 0 && tc >= seekHighTC)
	            {
	                fileReader.seek(filePos);
	                break;
	            }
	            
	            switch (chunkHeaderValues[HEADER_TYPE])
	            {
	            	case 8:
	            	{
	                    if (stream.isReceiveAudio() && !control.isSkipAudio() && !control.isAudioFilter())
	                    {
	            			boolean absTc = cursor.isSendAbsAudioTC();
	
	    					// The first audio packet after a reset gets its absolute timecode plus
	    					// the cursor offset and a full header. A negative sum drops the
	    					// packet, and its body is skipped.
	    					if (cursor.isSendAbsAudioTC())
	    					{
	                            chunkHeaderValues[HEADER_TC] = (int)(chunkHeaderValues[HEADER_TC] + cursor.getStartTCOffset());
	                            if (chunkHeaderValues[HEADER_TC] < 0)
	                            	break;

	                            cursor.setSendAbsAudioTC(false);
	    					}
	    					else
	    					{
	    						// Deltas wrap through the unsigned 32-bit mask. A packet 5 ms
	    						// older than the last gives 0xFFFFFFFB, which as an int is -5, so
	    						// the check below drops it.
	    						chunkHeaderValues[HEADER_TC] = (int)((tc - cursor.getLastAudioTC()) & 0xffffffffL);
	    					}
	
	    					if (chunkHeaderValues[HEADER_TC] >= 0)
	    					{
		                        cursor.setLastAudioTC(tc);
		                        cursor.incAudioPacketCount();
		                        cursor.setLastAudioWasZero(chunkHeaderValues[1] == 0);
	
		                        saveLastAudioPos = fileReader.getFilePointer();
	
		                        saveLastAudioSize = chunkHeaderValues[HEADER_SIZE];
	
		                    	if (zeroTC)
		                    		chunkHeaderValues[HEADER_TC] = 0;

		                    	// The local sampleDesc is always 0, so the config goes out when
		                    	// the cursor holds another value and compareAndSetAudioCodecConfig
		                    	// returns false. The cursor is then set to 0, so the config is not
		                    	// repeated. A sent config carries the timecode, and the media
		                    	// packet follows with delta 0 and no forced header.
		                    	if (sampleDesc != cursor.getAudioSampleDesc())
		                    	{
		                    		if (!cursor.compareAndSetAudioCodecConfig(audioCodecConfig))
		                    		{
		        						if (sendAudioTrakData(chunkHeaderValues[HEADER_TC], absTc, stream, out, audioObj, cursor, control, results, sendResults, zeroTC, sampleDesc) > 0)
		        						{
		        							absTc = false;
		        							chunkHeaderValues[HEADER_TC] = 0;
		        						}
		                    		}
		                            cursor.setAudioSampleDesc(sampleDesc);
		                    	}
		                    	
		                        // absTc forces the full 12-byte header for this packet.
		                        int packetLen = directOutput(fileReader, chunkHeaderValues, absTc, stream.getSrc(), out, audioObj, chunkWorkBuffer, chunkSize);
		                        
		                        len += packetLen;
		                        savedPacket = true;
	
		                        results.incAudioPackets();
		                        
		                        sendResults[0] += packetLen;
		                        sendResults[1]++;
	    					}
	                    }
	                    break;
	            	}
	                case 9:
	                {
	                    if (stream.isReceiveVideo())
	                    {
	                    	// After a seek, video is dropped until FLVUtils.isVideoKeyFrame
	                    	// accepts a frame; the flag is cleared on that frame.
	                    	if (cursor.isWaitForKeyFrame())
	                    	{
	                    		if (!FLVUtils.isVideoKeyFrame(this.chunkHeaderValues))
	                    			break;
	                    		
	                			cursor.setWaitForKeyFrame(false);
	                    	}

	                    	boolean absTc = cursor.isSendAbsVideoTC();
	
	                		if (cursor.isSendAbsVideoTC())
		                    {
	            				// A forced video timecode of 0 or more from the cursor replaces
	            				// the packet's own, and is then cleared.
	            				long forceVideoTC = cursor.getForceVideoTC();
	            				if (forceVideoTC >= 0)
	            				{
	            					chunkHeaderValues[HEADER_TC] = (int)(forceVideoTC + cursor.getStartTCOffset());
	            					tc = forceVideoTC;
	            				}
	            				else
	            				{
	            					chunkHeaderValues[HEADER_TC] = (int)(chunkHeaderValues[HEADER_TC] + cursor.getStartTCOffset());
	            				}
		                    	if (chunkHeaderValues[HEADER_TC] < 0)
		                    		break;
		                    	cursor.setForceVideoTC(-1);
	                            cursor.setSendAbsVideoTC(false);
		                    }
	                		else
	                		{
	                    		chunkHeaderValues[HEADER_TC] = (int)((tc - cursor.getLastVideoTC()) & 0xffffffffL);
	                		}

	                    	// control decides from the first body byte whether this frame is sent;
	                    	// frames it refuses are counted as tossed.
	                    	boolean sent = control.testVideoFrame(this.chunkHeaderValues[3]);
	
	            			if (chunkHeaderValues[HEADER_TC] >= 0 && sent)
		            		{
	                            cursor.setLastVideoTC(tc);
	                            cursor.incVideoPacketCount();
		
	                            saveLastVideoPos = fileReader.getFilePointer();
		
	                            saveLastVideoSize = chunkHeaderValues[HEADER_SIZE];
		
		                    	if (zeroTC)
		                    		chunkHeaderValues[HEADER_TC] = 0;
		
		                    	if (sampleDesc != cursor.getVideoSampleDesc())
		                    	{
		                    		if (!cursor.compareAndSetVideoCodecConfig(videoCodecConfig))
		                    		{
		            					if (sendVideoTrakData(chunkHeaderValues[HEADER_TC], absTc, stream, out, videoObj, cursor, control, results, sendResults, zeroTC, sampleDesc) > 0)
		            					{
		            						absTc = false;
		        							chunkHeaderValues[HEADER_TC] = 0;
		            					}
				                	}
		                            cursor.setVideoSampleDesc(sampleDesc);
		                    	}
		                    	
		                        int packetLen = directOutput(fileReader, chunkHeaderValues, absTc, stream.getSrc(), out, videoObj, chunkWorkBuffer, chunkSize);
			                        
		                        len += packetLen;
		                        savedPacket = true;
		                        
		                        results.incVideoPackets();
		                        
		                        iFrameFound = true;
		
		                        sendResults[2] += packetLen;
		                        sendResults[3]++;
			                    
			                    // Sending the frame again reads its body once more and ends at the
			                    // same reader position, so skipPacket below is unaffected.
			                    if (absTc)
			                    {
			                        // rewrite last video packet with zero TC
			                    	len += rewriteLastPacket(9, 0, false, stream, out, videoObj, cursor, sendResults, null);
			                    	results.incVideoPackets();
				                }
	            			}
	            			else if (!sent)
	            			{
	            				// packet tossed
	                            sendResults[6] += chunkHeaderValues[1];
	                            sendResults[7]++;
	            			}
	                    }
	            		break;
	                }
	                case 15:	// broadcast data
	                case 18:	// broadcast data
	                {
	                	boolean absTc = cursor.isSendAbsBroadcastTC();

	                	// Data packets are sent whatever the stream receives, with the same
	                	// absolute-then-delta timecodes as audio.
	                	if (cursor.isSendAbsBroadcastTC())
	                	{
	                		chunkHeaderValues[HEADER_TC] = (int)(chunkHeaderValues[HEADER_TC] + cursor.getStartTCOffset());
	                		if (chunkHeaderValues[HEADER_TC] < 0)
	                			break;
	                		cursor.setSendAbsBroadcastTC(false);
	                	}
	                	else
	                	{
	                		chunkHeaderValues[HEADER_TC] = (int)((tc - cursor.getLastBroadcastTC()) & 0xffffffffL);
	                	}

	                    cursor.setLastBroadcastTC(tc);
	                    cursor.incDataPacketCount();

	                	saveLastBroadcastPos = fileReader.getFilePointer();
	                    saveLastBroadcastSize = chunkHeaderValues[HEADER_SIZE];

	                	if (zeroTC)
	                		chunkHeaderValues[HEADER_TC] = 0;

	                    int packetLen = directOutput(fileReader, chunkHeaderValues, absTc, stream.getSrc(), out, broadcastObj, chunkWorkBuffer, chunkSize);
	                    
	                    len += packetLen;
	                    
	                    sendResults[4] += packetLen;
	                    sendResults[5]++;

	                    savedPacket = true;
	                    break;
	                }
	            }
	
	            results.setLastTC(tc);
	            
	        	packets++;
	            // savedPacket true means the body was consumed, so only the trailing size is
	            // skipped.
	            skipPacket(chunkHeaderValues, savedPacket, true, 1);
	            
	        	// With no max timecode, 30 audio packets in a row end the call after the 21st.
	        	if (seekHighTC == 0)
	        	{
	        		if (iFrameFound || packets > 20)
	        			break;
	        	}
	        	else
				{
	        		if (tc >= seekHighTC)
	        			break;
				}
        	}
        }
        results.setTotalSize(len);
        return len;
    }

	protected int writeGeneratedKeyFrameFastPlay(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj broadcastObj, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] sendResults, FastPlaySettings fastPlaySettings, boolean zeroTC)
    {
		int totalLen = 0;
		return totalLen;
    }
    
    /**
     * Trick-play writer. Moves through the file in fastPlaySettings' direction, sends no audio,
     * and thins the video so the timecodes sent advance by the distance from the start timecode
     * divided by the multiplier. When the multiplier is above 1, frames closer together than the
     * frame interval minus 3 ms are dropped. It ends once a video frame has been sent and either
     * the max timecode is 0 or the adjusted timecode reaches it. It flags the end when skipPacket
     * cannot move on.
     */
    protected int writePacketsFastPlay(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj broadcastObj, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] sendResults, FastPlaySettings fastPlaySettings, boolean zeroTC)
    {
        int len = 0;

        double scale = fastPlaySettings.getMultiplier();
        int scanDirection = fastPlaySettings.getDirection();
        
        // Frame interval in milliseconds; 25 fps gives 40.
        long timeBetweenFrames = Math.round(1000.0/fastPlaySettings.getFps());
        long fastPlayTC = fastPlaySettings.getStartTC();

        fileReader.setDirecton(fastPlaySettings.getDirection());
        
        // Reverse play starts with frame types 2 and 3 disabled, and only forward play turns them
        // back on. So after the first, absolute-timecode frame, reverse sends only other frame
        // types.
        if (scanDirection < 0)
        {
            cursor.setVideoCanDFrame(false);
            cursor.setVideoCanPFrame(false);
        }

        int chunkSize = cursor.getWriteControl().getChunkSize();
        checkWorkBuffer(chunkSize);

        boolean iFrameFound = false;

        long seekHighTC = control.getMaxTC();
		
        int sampleDesc = 0;
		while (true)
        {
    		synchronized(lock)
    		{
	        	if (cursor.isBreakLoop())
	        		break;
	        
	        	fileReader.getFilePointer();
	            readChunkHeader(fileReader, chunkHeaderBuffer, this.chunkHeaderValues);
	
	            if (chunkHeaderValues[HEADER_TYPE] == 0x7f) // error
	            {
	                results.setHitEnd(true);
	                break;
	            }
	
	            boolean savedPacket = false;
	
	            if (this.chunkHeaderValues[1] > seekLargestFrame)
	            	seekLargestFrame = this.chunkHeaderValues[1];
	        	
	            long tc = chunkHeaderValues[HEADER_TC]&0xffffffffL;
	            switch (chunkHeaderValues[HEADER_TYPE])
	            {
	            	case 8:
	            	{
	            		// audio is not sent during fast play, only its timecode is adjusted
						if (cursor.isSendAbsAudioTC())
						{
		                	// The adjusted header value is discarded when the next header is read.
		                	// The only lasting effect is that the first audio packet clears the
		                	// cursor's absolute audio timecode flag.
		                	chunkHeaderValues[HEADER_TC] = (int)(chunkHeaderValues[HEADER_TC] + cursor.getStartTCOffset());
		                	if (chunkHeaderValues[HEADER_TC] < 0)
		                		break;
	
	                        cursor.setSendAbsAudioTC(false);
	                        break;
						}
						chunkHeaderValues[HEADER_TC] = (int)((tc - cursor.getLastAudioTC()) & 0xffffffffL);
		            	break;
	            	}
	                case 9:
	                {
	                	// Frame type decoded from the first body byte, held in slot 3.
	                	int videoFrameType = FLVUtils.getFrameType(this.chunkHeaderValues[3]);
	                	
	                	if (cursor.isWaitForKeyFrame())
	                	{
	                		if (!FLVUtils.isVideoKeyFrame(this.chunkHeaderValues))
	                			break;
	                		
	            			cursor.setWaitForKeyFrame(false);
	                	}
	
	                	boolean includeFrame = true;
	
	                	boolean absTc = cursor.isSendAbsVideoTC();
	                	boolean sendAbsTC = cursor.isSendAbsVideoTC();
	                	
	                	// The first frame after a reset is sent unconditionally with an absolute
	                	// timecode, and it sets the lastVideoFastTC anchor.
	                	if (absTc)
	                	{
	                		long forceVideoTC = cursor.getForceVideoTC();
	            			if (forceVideoTC >= 0)
	            			{
	            				chunkHeaderValues[HEADER_TC] = (int)(forceVideoTC + cursor.getStartTCOffset());
	            				tc = forceVideoTC;
	            			}
	            			else
	            			{
	    	                	chunkHeaderValues[HEADER_TC] = (int)(chunkHeaderValues[HEADER_TC] + cursor.getStartTCOffset());
	            			}

	                        if (chunkHeaderValues[HEADER_TC] < 0)
	                        	break;
	
	                		cursor.setForceVideoTC(-1);
	                        cursor.setSendAbsVideoTC(false);
	
	                        cursor.setLastVideoFastTC(tc);
	                	}
	                	else
	                	{
	                        // Worked case: start 10,000, multiplier 2, 25 fps, anchor 10,000. A
	                        // frame at 10,100 gives 50 - 0 = 50, above 37, so it is sent and the
	                        // anchor moves to 10,050. A frame at 10,160 gives 80 - 50 = 30 and is
	                        // dropped. A frame at 10,200 gives 100 - 50 = 50 and is sent.
	                        long lastDiffTC = cursor.getLastVideoFastTC() - fastPlayTC;  // diff from last packet
	                        long diffTC = Math.round(Math.abs(fastPlayTC-tc)/scale)-lastDiffTC;

	                        // when playing faster than real time drop frames that fall too close together
	                        includeFrame = scale <= 1.0 || diffTC > timeBetweenFrames - 3;

	                        // Type 2 frames are dropped while the cursor disallows P frames, and
	                        // type 3 frames while it disallows D frames.
	                        if (includeFrame && videoFrameType == 2 && !cursor.isVideoCanPFrame() || videoFrameType == 3 && !cursor.isVideoCanDFrame())
	                        	includeFrame = false;

	                        if (includeFrame)
	                        {
		                        chunkHeaderValues[HEADER_TC] =  (int)(diffTC&0xffffffffL);
		                        cursor.incLastVideoFastTC(diffTC);
	                        }
	                    }
						
	                    if (includeFrame)
	                    {
	                        cursor.setLastVideoTC(tc);
	                        cursor.incVideoPacketCount();
	
	                        saveLastVideoPos = fileReader.getFilePointer();
	
	                        saveLastVideoSize = chunkHeaderValues[HEADER_SIZE];
		
	                    	if (zeroTC)
	                    		chunkHeaderValues[HEADER_TC] = 0;
	
	                    	if (sampleDesc != cursor.getVideoSampleDesc())
	                    	{
	        					if (sendVideoTrakData(chunkHeaderValues[HEADER_TC], sendAbsTC, stream, out, videoObj, cursor, control, results, sendResults, zeroTC, sampleDesc) > 0)
	        					{
	        						sendAbsTC = false;
	    							chunkHeaderValues[HEADER_TC] = 0;
	        					}
	                            cursor.setVideoSampleDesc(sampleDesc);
	                    	}
	                    	
	                        int packetLen = directOutput(fileReader, chunkHeaderValues, sendAbsTC, stream.getSrc(), out, videoObj, chunkWorkBuffer, chunkSize);
		                        
	                        len += packetLen;
	                        iFrameFound = true;
	                        savedPacket = true;
	
	                        sendResults[2] += packetLen;
	                        sendResults[3]++;
	                        
	                        results.incVideoPackets();
		                    
		                    if (sendAbsTC)
		                    {
		                        // rewrite last video packet with zero TC
		                    	len += rewriteLastPacket(9, 0, false, stream, out, videoObj, cursor, sendResults, fastPlaySettings);
		                    	results.incVideoPackets();
			                }

	                        // Forward play re-enables type 2 after any sent frame, and type 3
	                        // after a sent key frame. A dropped frame disables type 2, and a
	                        // dropped key frame type 3, so those types stay out until some frame
	                        // that passes the checks is sent.
	                        if (scanDirection > 0)
		                	{
		                		cursor.setVideoCanPFrame(true);
		                        if (FLVUtils.isVideoKeyFrame(this.chunkHeaderValues))
		                        	cursor.setVideoCanDFrame(true);
		                	}
	                    }
	                    else
	                    {
	                		if (scanDirection > 0)
	                		{
	                    		cursor.setVideoCanPFrame(false);
		                        if (FLVUtils.isVideoKeyFrame(this.chunkHeaderValues))
		                        	cursor.setVideoCanDFrame(false);
	                		}
	                    }
	                    break;
	                }
	                case 18:	// broadcast data
	                case 15:	// broadcast data
	                {
	                	boolean chunkHeader = true;
	                	
				        // Data packets keep absolute timing: the timecode plus the offset, mapped
				        // through cursor.calcTCAdj and always sent with a full header. A negative
				        // sum skips the packet.
				        long timecode = (chunkHeaderValues[HEADER_TC]&0xffffffffL) + cursor.getStartTCOffset();
				        if (timecode < 0)
				        	break;
	                	chunkHeaderValues[HEADER_TC] =  (int)(cursor.calcTCAdj(timecode)&0xffffffffL);
	                	
	                	saveLastBroadcastPos = fileReader.getFilePointer();
	                	
	                    saveLastBroadcastSize = chunkHeaderValues[HEADER_SIZE];
	                    
	                	if (zeroTC)
	                		chunkHeaderValues[HEADER_TC] = 0;
	
	                    int packetLen = directOutput(fileReader, chunkHeaderValues, chunkHeader, stream.getSrc(), out, broadcastObj, chunkWorkBuffer, chunkSize);
	
	                    len += packetLen;
	
	                    cursor.setLastBroadcastTC(tc);
	                    cursor.incDataPacketCount();
		
	                    sendResults[4] += packetLen;
	                    sendResults[5]++;
	                    
	                    savedPacket = true;
			            break;
	                }
	            }
	
	            results.setLastTC(tc);
	            // In reverse, skipPacket steps back over the previous packet's trailing size. A
	            // zero size there, or an error, ends the scan and sets hit-end.
	            if (!skipPacket(this.chunkHeaderValues, savedPacket, true, scanDirection))
	            {
	            	results.setHitEnd(true);
	                break;
	            }
	
	            // The stop test uses the timecode mapped by calcTCAdj, the same mapping data
	            // packets use.
	            if (iFrameFound && (seekHighTC == 0 || cursor.calcTCAdj(tc) >= seekHighTC))
	                break;
    		}
        }
        results.setTotalSize(len);
        return len;
    }

    /**
     * Guesses the file offset of a packet near seekPositionSec without an index. It interpolates
     * linearly between the nearest indexMap entries around the target, or between the media start
     * and the file end. It then scans windows of readBuffer for a byte that starts a plausible
     * packet whose trailing size matches and whose neighbour also checks out. Timecodes are in the
     * units of the map and duration. Returns the packet start or -1, and adds a verified point to
     * indexMap when its map neighbours are over 1,000 apart.
     */
    protected long findClosestPacket(IRandomAccessReader in, long seekPositionSec, long durationSecs, SortedMap<Long, Long> indexMap, int metaDataSize, byte[] readBuffer, byte[] localHeaderBuffer, int[] inHeader)
    {
        long closestPacket = -1L;

        long fileLen = in.length();
        
        long beginPos = 13+metaDataSize;
        // Files with under 3,145,728 bytes after the header and metadata are left to the other
        // strategies.
        if ((fileLen-beginPos) < (3*1024*1024))
        	return -1;

        if (durationSecs <= 0)
        	return -1;

        if (seekPositionSec < 0)
            seekPositionSec = 0;
        if (seekPositionSec > durationSecs)
            seekPositionSec = durationSecs;

        // make a nearby guess
        long guessPos = -1;
        
        Long requestedTime = new Long(seekPositionSec);
        Long timeA = new Long(0);
        Long timeB = durationSecs;
        
        long filePosA = beginPos;
        long filePosB = fileLen;
        
        SortedMap thisMap = indexMap.headMap(requestedTime);
        if (!thisMap.isEmpty())
        {
        	timeA = (Long)thisMap.lastKey();      
        	filePosA = (Long)thisMap.get(thisMap.lastKey());
        }

        thisMap = indexMap.tailMap(requestedTime);
        if (!thisMap.isEmpty())
        {
            timeB = (Long)thisMap.firstKey();
        	filePosB = (Long)thisMap.get(thisMap.firstKey());
        }
        
        boolean indexSim = (timeB-timeA) > 1000;
        
        // interpolate between the nearest known index positions
        double preseekRatio = ((double)(seekPositionSec-timeA)/(double)(timeB-timeA));
       	double seekRatio = (double) seekPositionSec / (double)durationSecs;
       	// Entries at 10,000 (byte 1,000,000) and 20,000 (byte 2,000,000) with a target of 15,000
       	// give a ratio of 0.5 and a guess of 1,500,000.
       	guessPos = filePosA + Math.round((filePosB-filePosA)*preseekRatio);		// guess a space to start closish
        
        // Keep room for the largest known packet before the file end.
        if (guessPos + seekLargestFrame > fileLen)	// ensure the guess isn't too late in the file
        	guessPos = fileLen - seekLargestFrame;
        
        int readSize = 14;
        while (true)
        {
            in.seek(guessPos);
            in.read(readBuffer, 0, readBuffer.length);
            // The last readSize bytes of each window are not tried as starts. The window advances
            // by length minus readSize, so those bytes are tried in the next window.
            for (int c = 0; c < (readBuffer.length-readSize); c++)
            {
                // Candidate starts are bytes equal to a packet type the code handles: 8, 9, 18 or
                // 15.
                if (readBuffer[c] != 8 && readBuffer[c] != 9 && readBuffer[c] != 18 && readBuffer[c] != 15)	// not a packet type
                	continue;

                int dataLen = (readBuffer[c+1]&0xff)<<16 | (readBuffer[c+2]&0xff)<<8 | (readBuffer[c+3]&0xff)<<0;
                
                if (dataLen < 0 || dataLen > seekLargestFrame)
                	continue;

                // For a candidate at guessPos + c with a 300-byte body, the trailing size sits 311
                // bytes on and must read 311.
                long nextPacketStart = guessPos+c+11+dataLen;
                if ((nextPacketStart+4) > fileLen)
                	continue;

                // see if the trailing packet size matches this packet size
                in.seek(nextPacketStart);
                in.read(localHeaderBuffer,0,4);
                int sz = (localHeaderBuffer[0]&0xff)<<24 | (localHeaderBuffer[1]&0xff)<<16 | (localHeaderBuffer[2]&0xff)<<8 | (localHeaderBuffer[3]&0xff);
                if (sz != dataLen+11)
                	continue;

                boolean validPacket = false;
                // move past this packet and check a neighbouring packet as well
                long lastPacketPos = guessPos+c+sz+4;
            	in.seek(lastPacketPos);
                
                // Targets in the first half check the following packet. Later targets read the
                // header reached by stepping back over the trailing size just verified.
                if (seekRatio < 0.5)
            	{
            		// check the following packet
                	readChunkHeader(in, localHeaderBuffer, inHeader);
            	}
            	else
            	{
            		// check the preceding packet
                	readPrevChunkHeader(in, localHeaderBuffer, inHeader);
            	}

                // Accept only if that header's body size plus 11 equals the trailing size after
                // its body.
                if (inHeader[0] != 0x7f)
                {
                	// ready to read data len
                	long dataLenPos = in.getFilePointer();
                	
                	// make sure we can read data len
                	if ((dataLenPos+inHeader[HEADER_SIZE]+4) <= fileLen)
                	{
                		in.seek(dataLenPos+inHeader[HEADER_SIZE]);
    	                in.read(localHeaderBuffer,0,4);

    	                int nextSize = (localHeaderBuffer[0]&0xff)<<24 | (localHeaderBuffer[1]&0xff)<<16 | (localHeaderBuffer[2]&0xff)<<8 | (localHeaderBuffer[3]&0xff);
                        if (inHeader[HEADER_SIZE]+11 == nextSize)
                        	validPacket = true;
                	}
                }
                
                if (!validPacket)
                	continue;

                // stash the good location for later
                closestPacket = guessPos+c;
                
                // Timecode with byte c + 7 as the top 8 bits above the 24-bit field, as
                // readChunkHeader builds it.
                long guessTimeCode = (0 | ((readBuffer[c+7]&0xff))<<24 | (readBuffer[c+4]&0xff)<<16
	                		| (readBuffer[c+5]&0xff)<<8  | (readBuffer[c+6]&0xff)<<0) & 0xffffffffL;

                // Existing keys are not overwritten.
                if (indexSim && !indexMap.containsKey(new Long(guessTimeCode)))
                	indexMap.put(new Long(guessTimeCode), new Long(closestPacket));

                break;
            }
            
            // stop if we found a packet that matched
            if (closestPacket != -1)
            	break;
            
            // move forward new section of the file to search for a packet that matches
            guessPos += readBuffer.length-readSize;
 
            // we exceeded the end of the file
            if ((guessPos + readBuffer.length) > fileLen)
            	break;
        }
        
        return closestPacket;
    }
    
    /**
     * Reads 13 bytes from the current position: the 11-byte header plus the first two body bytes,
     * which go to slots 3 and 4 as signed bytes. The timecode takes byte 7 as its top 8 bits above
     * bytes 4 to 6, so bytes 01 00 00 with 02 give 33,619,968. A short read leaves slot 0 at the
     * 0x7f error marker that callers test for; the other slots keep their old values.
     */
    protected void readChunkHeader(IRandomAccessReader in, byte[] inHeaderBuffer, int[] inHeader)
    {
        inHeader[HEADER_TYPE] = 0x7f; // error

        if (in == null)
            return;

    	long beginPos = 0;
    	
		try
		{
	        beginPos = in.getFilePointer();
	
	        int len = 13;
	        int bytesRead = in.read(inHeaderBuffer, 0, len);
	        if (bytesRead == len)
	        {
		        inHeader[HEADER_TYPE] = inHeaderBuffer[0] & 0xff;				// packet type
		
		        inHeader[HEADER_SIZE] = inHeaderBuffer[1] & 0xff;
		        inHeader[HEADER_SIZE] = inHeader[HEADER_SIZE] << 8;
		        inHeader[HEADER_SIZE] |= inHeaderBuffer[2] & 0xff;
		        inHeader[HEADER_SIZE] = inHeader[HEADER_SIZE] << 8;
		        inHeader[HEADER_SIZE] |= inHeaderBuffer[3] & 0xff;
		
		        inHeader[HEADER_TC] = inHeaderBuffer[7] & 0xff;
		        inHeader[HEADER_TC] = inHeader[HEADER_TC] << 8;
		        inHeader[HEADER_TC] |= inHeaderBuffer[4] & 0xff;
		        inHeader[HEADER_TC] = inHeader[HEADER_TC] << 8;
		        inHeader[HEADER_TC] |= inHeaderBuffer[5] & 0xff;
		        inHeader[HEADER_TC] = inHeader[HEADER_TC] << 8;
		        inHeader[HEADER_TC] |= inHeaderBuffer[6] & 0xff;

		        inHeader[3] = inHeaderBuffer[11];
		        inHeader[4] = inHeaderBuffer[12];
	        }
	        
			// The reader is put back at the body start, 11 bytes in, so directOutput, createPacket
			// or a config read takes the whole body, including the two bytes just peeked.
			in.seek(beginPos+11);
		}
		catch (Exception ex)
		{
	        inHeader[HEADER_TYPE] = 0x7f; // error
		}
    }

    /**
     * From a packet start, reads the 4-byte trailing size before it, steps back to the previous
     * packet's start and decodes that header as readChunkHeader does, except that slots 3 and 4
     * are unsigned. The reader ends on the previous packet's body start. A zero size or an error
     * leaves the error marker in slot 0.
     */
    public static void readPrevChunkHeader(IRandomAccessReader in, byte[] inHeaderBuffer, int[] inHeader)
    {
        inHeader[HEADER_TYPE] = 0x7f; // error

        if (in == null)
            return;

		try
		{
	    	// go to prev packet
			in.seek(in.getFilePointer()-4);
			in.read(inHeaderBuffer, 0, 4);
			
	        long tagId = BufferUtils.byteArrayToInt(inHeaderBuffer, 0, 4, false);
	        if (tagId > 0)
	        {
	        	in.seek(in.getFilePointer()-(tagId+4));
	        	
	        	in.read(inHeaderBuffer, 0, 13);
	    
	        	inHeader[HEADER_TYPE] = inHeaderBuffer[0] & 0xff;				// packet type
	    
	            inHeader[HEADER_SIZE] = inHeaderBuffer[1] & 0xff;
	            inHeader[HEADER_SIZE] = inHeader[HEADER_SIZE] << 8;
	            inHeader[HEADER_SIZE] |= inHeaderBuffer[2] & 0xff;
	            inHeader[HEADER_SIZE] = inHeader[HEADER_SIZE] << 8;
	            inHeader[HEADER_SIZE] |= inHeaderBuffer[3] & 0xff;
	    
	            inHeader[HEADER_TC] = inHeaderBuffer[7] & 0xff;
	            inHeader[HEADER_TC] = inHeader[HEADER_TC] << 8;
	            inHeader[HEADER_TC] |= inHeaderBuffer[4] & 0xff;
	            inHeader[HEADER_TC] = inHeader[HEADER_TC] << 8;
	            inHeader[HEADER_TC] |= inHeaderBuffer[5] & 0xff;
	            inHeader[HEADER_TC] = inHeader[HEADER_TC] << 8;
	            inHeader[HEADER_TC] |= inHeaderBuffer[6] & 0xff;
	    
	            inHeader[3] = inHeaderBuffer[11]&0xff;
	            inHeader[4] = inHeaderBuffer[12]&0xff;
	            
				in.seek(in.getFilePointer()-2);
	        }
		}
		catch (Exception ex)
		{
	        inHeader[HEADER_TYPE] = 0x7f; // error
		}
    }

    /**
     * Reads the body from the current position, which must be the body start readChunkHeader left,
     * into a new AMFPacket of the header's type and size. A short read is logged and the packet is
     * returned anyway.
     */
    protected AMFPacket createPacket(IRandomAccessReader in, int[] inHeader)
    {
        int bodySize = inHeader[HEADER_SIZE];
        int packetType = inHeader[HEADER_TYPE];
        AMFPacket packet = new AMFPacket(packetType, 0, bodySize);

        try
        {
	        byte[] packetData = packet.getData();
	        int bytesRead = in.read(packetData, 0, bodySize);
	        
	        if (bytesRead != packetData.length)
	        {
	            WMSLoggerFactory.getLogger(MediaReaderFLV.class).error("MediaReaderFLV.createPacket: problem reading input file: " + bytesRead + ":" + bodySize);
	        }
        }
        catch (Exception ex)
        {
        	WMSLoggerFactory.getLogger(MediaReaderFLV.class).error("MediaReaderFLV.createPacket: "+ex.toString());
			ex.printStackTrace();
        }
        return packet;
    }

    /**
     * Writes one packet as chunked output: a header compressed against what outObj last carried,
     * then the body, read from in in writeBufSize pieces or handed to directWriter. Returns the
     * bytes counted; an error is logged and returns the count so far. When out is a write
     * controller, the write is wrapped in start and end calls of kind 3.
     */
    protected int directOutput(IRandomAccessReader in, int[] inHeader, boolean chunkHeader, int src, OutputStream out, AMFObj outObj, byte[] writeBuf, int writeBufSize)
    {
    	int written = 0;
    	
    	IFasterByteArrayWriteControl writeControl = out instanceof IFasterByteArrayWriteControl ? (IFasterByteArrayWriteControl)out : null;
    	try
    	{
	    	long tc = (inHeader[HEADER_TC] & 0xffffffffL);
	        int bodySize = inHeader[HEADER_SIZE];
	        int packetType = inHeader[HEADER_TYPE];
	
	        if (writeControl != null)
	        	writeControl.writeControl(src, true, 3, null);				// let the writer controlling the write decide to start

	    	int id = outObj.getId();	// CSID
	    	
	        // writeBuf layout: [0] basic header, [1..3] timecode, [4..6] body size, [7] type,
	        // [8..11] src little-endian. A section is included when forced or changed, and
	        // including one forces those after it, so hdrsize ends as 1, 4, 8 or 12.
	        int hdrsize = 1;
	        boolean  forceHeader = outObj.isNew() | chunkHeader;
	        outObj.setNew(false);
	        writeBuf[0] = (byte)(id&0xff);
	        if (forceHeader || outObj.getSrc() != src)
	        {
	            writeBuf[8] = (byte) (0xFF & (src));
	            writeBuf[9] = (byte) (0xFF & (src >> 8));
	            writeBuf[10] = (byte) (0xFF & (src >> 16));
	            writeBuf[11] = (byte) (0xFF & (src >> 24));
	            outObj.setSrc(src);
	            hdrsize += 4;
	            forceHeader = true;
	        }
	
	        if (forceHeader || outObj.getSize() != bodySize)
	        {
	            writeBuf[4] = (byte) (0xFF & (bodySize >> 16));
	            writeBuf[5] = (byte) (0xFF & (bodySize >> 8));
	            writeBuf[6] = (byte) (0xFF & (bodySize));
	            writeBuf[7] = (byte) (packetType);
	            outObj.setSize(bodySize);
	            outObj.setType(packetType);
	            hdrsize += 4;
	            forceHeader = true;
	        }
	
	        boolean useExtendTS = false;
	        if (forceHeader || outObj.getTimecode() != tc)
	        {
	            // A timecode of 0xFFFFFF or more puts all ones in the 3-byte field and sends the
	            // full value as 4 extra bytes after the header, and again after every continuation
	            // header.
	            if (tc >= 0xffffff)
	            {
	                writeBuf[1] = (byte) 0xFF;
	                writeBuf[2] = (byte) 0xFF;
	                writeBuf[3] = (byte) 0xFF;
	                useExtendTS = true;
	            }
	            else
	            {
	                writeBuf[1] = (byte) (0xFF & (tc >> 16));
	                writeBuf[2] = (byte) (0xFF & (tc >> 8));
	                writeBuf[3] = (byte) (0xFF & (tc));
	            }
	            outObj.setTimecode(tc);
	            hdrsize += 3;
	        }
	        
	        // Chunk ids from 64 use a two-byte basic header, or three bytes when id-64 exceeds
	        // 255. The low bits of the first byte are 0 or 1, and id-64 follows low byte first, so
	        // id 100 puts 36 in the second byte. The top two bits encode the header size, as in
	        // the one-byte form below.
	        if (id >= 64)
	        {
	        	int csid1 = id-64;
	        	int csid2 = csid1 > 255 ? 3 : 2;
	
	        	byte[] b0 = new byte[csid2];
				switch (hdrsize)
				{
					case 0x01: b0[0]= (byte)(0xC0+(csid2-2)); break;
					case 0x04: b0[0]= (byte)(0x80+(csid2-2)); break;
					case 0x08: b0[0]= (byte)(0x40+(csid2-2)); break;
					case 0x0C: b0[0]= (byte)(0x00+(csid2-2)); break;
				}
				b0[1] = (byte)(0xFF&(csid1));
				if (csid2 == 3)
					b0[2] = (byte)(0xFF&(csid1>>8));

				// write base header and stream id shifted by 64
	         	out.write(b0, 0, csid2);

	         	// write the rest of the message header
	         	out.write(writeBuf, 1,hdrsize-1);
	         	
	         	written += hdrsize+1;
	        }
	        else
	        {
	        	// write base header and message header
				switch (hdrsize)
				{
					// Header sizes 1, 4 and 8 set the top two bits to 11, 10 and 01; the 12-byte
					// header leaves them 00.
					case 0x01: writeBuf[0]|= 0xC0; break;
					case 0x04: writeBuf[0]|= 0x80; break;
					case 0x08: writeBuf[0]|= 0x40; break;
				}
	        	out.write(writeBuf, 0,hdrsize);
	        	
	        	written += hdrsize;
	        }
	        
	        if (useExtendTS)
	        {
	            writeBuf[0] = (byte) (0xFF & (tc >> 24));
	            writeBuf[1] = (byte) (0xFF & (tc >> 16));
	            writeBuf[2] = (byte) (0xFF & (tc >> 8));
	            writeBuf[3] = (byte) (0xFF & (tc));
	        	out.write(writeBuf, 0, 4);
	        	written += 4;
	        }
	        
	        if (bodySize > 0)
	        {
	        	// The piecewise copy is needed when the extended timecode must repeat after each
	        	// continuation header, or when no direct writer is set. The direct path requires
	        	// out to be an IFasterByteArrayOutputStream.
	        	if (useExtendTS || directWriter == null)
	        	{
	        		// write the body in chunks read through the work buffer
			        int totalLen = bodySize;
			        int wroteLen = 0;
			        int writeLen = 0;
			        do
			        {
			        	// Every piece after the first gets a basic header with both top bits set.
			        	// A 300-byte body with 128-byte chunks goes out as 128, 128 and 44 bytes,
			        	// with two continuation headers.
			        	if (wroteLen > 0)
			        	{
			        		// continuation chunk header
			        		if (id >= 64)
			        		{
			        			int csid1 = id-64;
			        			int csid2 = csid1 > 255 ? 3 : 2;
			
			                	writeBuf[0]= (byte)(0xC0+(csid2-2));
								writeBuf[1] = (byte)(0xFF&(csid1));
								if (csid2 == 3)
									writeBuf[2] = (byte)(0xFF&(csid1>>8));
								
			        			out.write(writeBuf, 0, csid2);
			        			written += csid2;
			        		}
			        		else
			        		{
			                	writeBuf[0]= (byte)(0xFF&(id) | 0xC0);
			    				out.write(writeBuf,0,1);
			    				written += 1;
			        		}
			                
			            	if (useExtendTS)
			            	{
					            writeBuf[0] = (byte) (0xFF & (tc >> 24));
					            writeBuf[1] = (byte) (0xFF & (tc >> 16));
					            writeBuf[2] = (byte) (0xFF & (tc >> 8));
					            writeBuf[3] = (byte) (0xFF & (tc));
					        	out.write(writeBuf, 0, 4);
					        	written += 4;
			            	}
			        	}
			
			            writeLen = writeBufSize;
			            if (writeLen > (totalLen - wroteLen))
			                writeLen = totalLen - wroteLen;
			
			            try
			            {
			                // The work buffer is reused for body bytes, which is why each
			                // continuation header is rebuilt above rather than kept.
			                int read = in.read(writeBuf, 0, writeLen);
			                if (read != writeLen)
			                    WMSLoggerFactory.getLogger(MediaReaderFLV.class).error("problem reading input file: " + read + ":" + writeLen);
			                out.write(writeBuf, 0, writeLen);
			            }
			            catch (Exception ex2)
			            {
			                WMSLoggerFactory.getLogger(MediaReaderFLV.class).error("MediaReaderFLV.directOutput: Problem reading input file: " + ex2.toString());
			            }
			            
			            written += writeLen;
			            
			            wroteLen += writeLen;
			        } while (wroteLen != totalLen);
	        	}
	        	else
	        	{
	        		// direct IOBuffer to OutputStream path
	        		written += directWriter.write((IFasterByteArrayOutputStream)out, 0, bodySize, id, writeBufSize);
	        	}
	        }
	    	if (writeControl != null)
	    		writeControl.writeControl(src, false, 3, null);
    	}
    	catch (Exception ex)
    	{
        	WMSLoggerFactory.getLogger(MediaReaderFLV.class).error("MediaReaderFLV.directOutput: "+ex.toString());
			ex.printStackTrace();
    	}
    	return written;
    }

    /**
     * Same header and chunking logic as directOutput, but the body comes from dataBuf, sliced by
     * wroteLen, and there is no direct-writer path. The trak-data senders use it for the stored
     * codec configs, whose length is the header size.
     */
    protected int directOutputBuf(int[] inHeader, boolean chunkHeader, int src, OutputStream out, AMFObj outObj, byte[] writeBuf, int writeBufSize, byte[] dataBuf)
    {
    	int written = 0;
    	
    	IFasterByteArrayWriteControl writeControl = out instanceof IFasterByteArrayWriteControl ? (IFasterByteArrayWriteControl)out : null;
    	try
    	{
	    	long tc = (inHeader[HEADER_TC]&0xffffffffL);
	        int bodySize = inHeader[HEADER_SIZE];
	        int packetType = inHeader[HEADER_TYPE];
	
	        if (writeControl != null)
	        	writeControl.writeControl(src, true, 3, null);				// let the writer controlling the write decide to start

	    	int id = outObj.getId();	// CSID
	    	
	        int hdrsize = 1;
	        boolean  forceHeader = outObj.isNew() | chunkHeader;
	        outObj.setNew(false);
	        writeBuf[0] = (byte)(id&0xff);
	        if (forceHeader || outObj.getSrc() != src)
	        {
	            writeBuf[8] = (byte) (0xFF & (src));
	            writeBuf[9] = (byte) (0xFF & (src >> 8));
	            writeBuf[10] = (byte) (0xFF & (src >> 16));
	            writeBuf[11] = (byte) (0xFF & (src >> 24));
	            outObj.setSrc(src);
	            hdrsize += 4;
	            forceHeader = true;
	        }
	
	        if (forceHeader || outObj.getSize() != bodySize)
	        {
	            writeBuf[4] = (byte) (0xFF & (bodySize >> 16));
	            writeBuf[5] = (byte) (0xFF & (bodySize >> 8));
	            writeBuf[6] = (byte) (0xFF & (bodySize));
	            writeBuf[7] = (byte) (packetType);
	            outObj.setSize(bodySize);
	            outObj.setType(packetType);
	            hdrsize += 4;
	            forceHeader = true;
	        }
	
	        boolean useExtendTS = false;
	        if (forceHeader || outObj.getTimecode() != tc)
	        {
	            if (tc >= 0xffffff)
	            {
	                writeBuf[1] = (byte) 0xFF;
	                writeBuf[2] = (byte) 0xFF;
	                writeBuf[3] = (byte) 0xFF;
	                useExtendTS = true;
	            }
	            else
	            {
	                writeBuf[1] = (byte) (0xFF & (tc >> 16));
	                writeBuf[2] = (byte) (0xFF & (tc >> 8));
	                writeBuf[3] = (byte) (0xFF & (tc));
	            }
	            outObj.setTimecode(tc);
	            hdrsize += 3;
	        }
	        
	        if (id >= 64)
	        {
	        	int csid1 = id-64;
	        	int csid2 = csid1 > 255 ? 3 : 2;
	
	        	byte[] b0 = new byte[csid2];
				switch (hdrsize)
				{
					case 0x01: b0[0]= (byte)(0xC0+(csid2-2)); break;
					case 0x04: b0[0]= (byte)(0x80+(csid2-2)); break;
					case 0x08: b0[0]= (byte)(0x40+(csid2-2)); break;
					case 0x0C: b0[0]= (byte)(0x00+(csid2-2)); break;
				}
				b0[1] = (byte)(0xFF&(csid1));
				if (csid2 == 3)
					b0[2] = (byte)(0xFF&(csid1>>8));

				// write base header and stream id shifted by 64
	         	out.write(b0, 0, csid2);

	         	// write the rest of the message header
	         	out.write(writeBuf, 1,hdrsize-1);
	         	
	         	written += hdrsize+1;
	        }
	        else
	        {
	        	// write base header and message header
				switch (hdrsize)
				{
					case 0x01: writeBuf[0]|= 0xC0; break;
					case 0x04: writeBuf[0]|= 0x80; break;
					case 0x08: writeBuf[0]|= 0x40; break;
				}
	        	out.write(writeBuf, 0,hdrsize);
	        	
	        	written += hdrsize;
	        }
	        
	        if (useExtendTS)
	        {
	            writeBuf[0] = (byte) (0xFF & (tc >> 24));
	            writeBuf[1] = (byte) (0xFF & (tc >> 16));
	            writeBuf[2] = (byte) (0xFF & (tc >> 8));
	            writeBuf[3] = (byte) (0xFF & (tc));
	        	out.write(writeBuf, 0, 4);
	        	written += 4;
	        }
	        
	        if (bodySize > 0)
	        {
		        int totalLen = bodySize;
		        int wroteLen = 0;
		        int writeLen = 0;
		        do
		        {
		        	if (wroteLen > 0)
		        	{
		        		// continuation chunk header
		        		if (id >= 64)
		        		{
		        			int csid1 = id-64;
		        			int csid2 = csid1 > 255 ? 3 : 2;
		
		                	writeBuf[0]= (byte)(0xC0+(csid2-2));
							writeBuf[1] = (byte)(0xFF&(csid1));
							if (csid2 == 3)
								writeBuf[2] = (byte)(0xFF&(csid1>>8));
							
		        			out.write(writeBuf, 0, csid2);
		        			written += csid2;
		        		}
		        		else
		        		{
		                	writeBuf[0]= (byte)(0xFF&(id) | 0xC0);
		    				out.write(writeBuf,0,1);
		    				written += 1;
		        		}
		                
		            	if (useExtendTS)
		            	{
				            writeBuf[0] = (byte) (0xFF & (tc >> 24));
				            writeBuf[1] = (byte) (0xFF & (tc >> 16));
				            writeBuf[2] = (byte) (0xFF & (tc >> 8));
				            writeBuf[3] = (byte) (0xFF & (tc));
				        	out.write(writeBuf, 0, 4);
				        	written += 4;
		            	}
		        	}
		
		            writeLen = writeBufSize;
		            if (writeLen > (totalLen - wroteLen))
		                writeLen = totalLen - wroteLen;
		
		            try
		            {
		            	out.write(dataBuf, wroteLen, writeLen);
		            }
		            catch (Exception ex2)
		            {
		                WMSLoggerFactory.getLogger(MediaReaderFLV.class).error("MediaReaderFLV.directOutputBuf: problem reading input file: " + ex2.toString());
		            }
		            
		            written += writeLen;
		            
		            wroteLen += writeLen;
		        } while (wroteLen != totalLen);
	        }
	    	if (writeControl != null)
	    		writeControl.writeControl(src, false, 3, null);
    	}
    	catch (Exception ex)
    	{
        	WMSLoggerFactory.getLogger(MediaReaderFLV.class).error("MediaReaderFLV.directOutputBuf: "+ex.toString());
			ex.printStackTrace();
    	}
    	return written;
    }

	/**
	 * When the duration is unknown, opens a separate reader and runs readMetadata on it; this also
	 * resets metaData and the first-packet fields and adds to the key-frame maps. Returns 0 when
	 * the duration is still unknown, and ignores failures.
	 */
	public long getDuration()
	{
		if (duration == -1)
		{
			IRandomAccessReader in = null;
			try
			{
            	in = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);
				in.open();
				readMetadata(in);
			}
			catch (Exception ex)
			{
			}

			try
			{
				if (in != null)
					in.close();				
			}
			catch (Exception ex2)
			{
			}
			in = null;
		}
		
		return this.duration == -1 ? 0 : this.duration;
	}
	
	/**
	 * Returns 0 before init.
	 */
	public long getLength()
	{
		return fileReader != null ? fileReader.length() : 0;
	}
	
	public String getPath()
	{
		return fileReader.getPath();
	}
	
	public String getMediaExtension()
	{
		return this.mediaExtension;
	}
	
	public MediaReaderItem getMediaReaderItem()
	{
		return mediaReaderItem;
	}
	
	public int sendZeroLengthPacket(int ssrc, int packetType, boolean chunkHeader, IMediaStream stream, OutputStream out, AMFObj outObj, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] sendResults,  boolean zeroTC)
	{
		return 0;
	}
	
	/**
	 * Collects packets into list as AMFPacket objects with absolute timecodes instead of writing
	 * them, with no timecode deltas and no rewrites. Codec configs become separate packets ahead
	 * of the media packet that triggered them, under the same sample-description check as the
	 * streaming writer. It stops before a packet whose timecode exceeds the max timecode, or, with
	 * no max, after the first video packet or 21 packets.
	 */
	public int writePackets(List<AMFPacket> list, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] sendResults, FastPlaySettings fastPlaySettings)
	{
        int len = 0;

        boolean iFrameFound = false;
        int packets = 0;
        
        long seekHighTC = control.getMaxTC();
        int sampleDesc = 0;

        fileReader.setDirecton(1);
        
        while (true)
        {
        	synchronized(lock)
        	{
	        	if (cursor.isBreakLoop())
	        		break;
	        
	        	long filePos = fileReader.getFilePointer();
	            
	        	readChunkHeader(fileReader, chunkHeaderBuffer, this.chunkHeaderValues);
	
	            if (chunkHeaderValues[HEADER_TYPE] == 0x7f)		// error
	            {
	            	results.setHitEnd(true);
	                break;
	            }
	
	            long tc = (chunkHeaderValues[HEADER_TC] & 0xffffffffL);
	            
	            // Strictly greater: a packet exactly at seekHighTC is still collected, whereas the
	            // streaming writePackets stops on it.
	            if (seekHighTC > 0 && tc > seekHighTC)
	            {
	                fileReader.seek(filePos);
	                break;
	            }
	
	            if (this.chunkHeaderValues[1] > seekLargestFrame)
	            	seekLargestFrame = this.chunkHeaderValues[1];
	        	
	            boolean savedPacket = false;
	
	        	switch (chunkHeaderValues[HEADER_TYPE])
	            {
	            	case 8:
	                    if (stream.isReceiveAudio() && !control.isSkipAudio() && !control.isAudioFilter())
	                    {
	                        cursor.setLastAudioTC(tc);
	
	                        cursor.incAudioPacketCount();
	                        cursor.setLastAudioWasZero(chunkHeaderValues[1] == 0);
	
	                        saveLastAudioPos = fileReader.getFilePointer();
	
	                        saveLastAudioSize = chunkHeaderValues[HEADER_SIZE];
	
	    					if (sampleDesc != cursor.getAudioSampleDesc())
	    					{
	                    		if (!cursor.compareAndSetAudioCodecConfig(audioCodecConfig))
	                    		{
	            		    		if (audioCodecConfig != null)
	            		    		{
	        							AMFPacket cfgPacket = new AMFPacket(8, 0, audioCodecConfig.length);
	        							cfgPacket.addData(audioCodecConfig, 0, audioCodecConfig.length);
	        							cfgPacket.setAbsTimecode(tc);
	        		                	list.add(cfgPacket);
		        		                
	        							int cfgPacketLen = cfgPacket.getSize();  
	            		    			len += cfgPacketLen;
	            		    			
	            		                results.incAudioPackets();
	            		                
	            		                sendResults[0] += cfgPacketLen;
	            		                sendResults[1]++;
	            		    		}
	                    		}
	        					cursor.setAudioSampleDesc(sampleDesc);
	    					}
	
	    					// createPacket consumes the body, so savedPacket makes skipPacket skip
	    					// only the trailing size.
	    					AMFPacket packet = createPacket(fileReader, chunkHeaderValues);
	                        packet.setAbsTimecode(tc);
		                	list.add(packet);
		                    
		                    int packetLen = packet.getSize();  
	    	                
	                        len += packetLen;
	                        savedPacket = true;
	
	                        results.incAudioPackets();
	
	                        sendResults[0] += packetLen;
	                        sendResults[1]++;
	                    }
	                    break;
	                case 9:
	                    if (stream.isReceiveVideo())
	                    {
		                	if (cursor.isWaitForKeyFrame())
		                	{
		                		if (!FLVUtils.isVideoKeyFrame(this.chunkHeaderValues))
		                			break;
		                			
		                		cursor.setWaitForKeyFrame(false);
		                	}
		                	
	                    	// control decides from the first body byte whether the frame is kept;
	                    	// refused frames count as tossed in slots 6 and 7.
	                    	boolean sent = control.testVideoFrame(this.chunkHeaderValues[3]);
	
	            			if (sent)
		            		{
	                            cursor.setLastVideoTC(tc);
	
	                            cursor.incVideoPacketCount();
		
	                            saveLastVideoPos = fileReader.getFilePointer();
		
	                            saveLastVideoSize = chunkHeaderValues[HEADER_SIZE];
	            		    		
	        					if (sampleDesc != cursor.getVideoSampleDesc())
	        					{
	                        		if (!cursor.compareAndSetVideoCodecConfig(videoCodecConfig))
	                        		{
	                		    		// The video config packet is added only when a video
	                		    		// config exists.
	                		    		if (videoCodecConfig != null)
	                		    		{
	                							AMFPacket cfgPacket = new AMFPacket(9, 0, videoCodecConfig.length);
	                							cfgPacket.addData(videoCodecConfig, 0, videoCodecConfig.length);
	                							cfgPacket.setAbsTimecode(tc);
	                		                	list.add(cfgPacket);
	        		                            
	    	                                    int cfgPacketLen = cfgPacket.getSize();  
	                		    			    len += cfgPacketLen;
	                		    			    
	                		                    results.incVideoPackets();
	        		                            
	                		                    sendResults[2] += cfgPacketLen;
	                		                    sendResults[3]++;
                		    		    	}
	                        		}
	                		    	cursor.setVideoSampleDesc(sampleDesc);
	        					}
	
	                            AMFPacket packet = createPacket(fileReader, chunkHeaderValues);
		                        packet.setAbsTimecode(tc);
			                	
	                            list.add(packet);
	                            
	                            int packetLen = packet.getSize();  

	    		                len += packetLen;
	                            savedPacket = true;
	                            
	                            results.incVideoPackets();
	                            
	                            iFrameFound = true;
	
	                            sendResults[2] += packetLen;
	                            sendResults[3]++;
	            			}
	            			else
	            			{
	            				// packet tossed
	                            sendResults[6] += chunkHeaderValues[1];
	                            sendResults[7]++;
	            			}
	                    }
	            		break;
	                case 15:	// broadcast data
	                case 18:	// broadcast data
				        // Data packets are collected whatever the stream receives.
				        cursor.setLastBroadcastTC(tc);
		                cursor.incDataPacketCount();
		                
		                saveLastBroadcastPos = fileReader.getFilePointer();
		                saveLastBroadcastSize = chunkHeaderValues[HEADER_SIZE];
	
	                    AMFPacket packet = createPacket(fileReader, chunkHeaderValues);
				        packet.setAbsTimecode(tc);
	                    list.add(packet);
	                    
	                    int packetLen = packet.getSize();  
		            	
	                    len += packetLen;
	                    
	                    sendResults[4] += packetLen;
	                    sendResults[5]++;
	            	
	                    savedPacket = true;
	                    break;
	            }
	
		        results.setLastTC(tc);
		            
	        	packets++;
	            skipPacket(chunkHeaderValues, savedPacket, true, 1);
	            
	        	if (seekHighTC == 0)
	        	{
	        		if (iFrameFound || packets > 20)
	        			break;
	        	}
	        	else
				{
	        		if (tc > seekHighTC)
	        			break;
				}
        	}
        }
        results.setTotalSize(len);
        return len;
	}

}
