/*
 * Assembles fragmented audio, video and data packets of a published stream, groups them into
 * batches by timecode and hands each batch to a MediaStreamRecordWriter, which runs on a
 * single-thread executor. Each addXData call fills a buffer sized to the whole packet. Once the
 * buffer is full, writeXChunk stores the packet with a relative timecode in parallel lists, and
 * commitChunk decides whether enough time has built up to move a batch to the writer. publish
 * flushes what is left, waits on the writer, then resets all state so that startPublishing can
 * begin a new recording.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	/**
	 * Minimum span, in milliseconds, of one committed batch; a stream buffer time larger than this
	 * takes its place.
	 */
	public static final int RECORD_CHUNKTIME = 5000;
	IMediaStream stream = null;

	/**
	 * Packet currently being assembled from fragments; null when no packet is in progress.
	 */
	private ByteBuffer audioData = null;
	private ByteBuffer videoData = null;
	private ByteBuffer dataData = null;

	/**
	 * Parallel lists: entry i of audioTCs is the timecode of entry i of audioPackets, and the same
	 * holds for video and for data (dataTypes too), so they must always be changed together.
	 */
	private List audioPackets = new ArrayList();
	private List videoPackets = new ArrayList();
	private List dataPackets = new ArrayList();
	private List audioTCs = new ArrayList();
	private List videoTCs = new ArrayList();
	private List dataTCs = new ArrayList();
	private List dataTypes = new ArrayList();

	/**
	 * Absolute timecode of the last completed packet per track, used to turn the next timecode
	 * into a delta; -1 means none yet.
	 */
	private long audioCurrTC = -1L;
	private long videoCurrTC = -1L;
	private long dataCurrTC = -1L;

	/**
	 * Running absolute timecode per track, built from the first timecode plus every later delta.
	 */
	private long commitAudioTC = -1L;
	private long commitAudioFirstTC = -1L;
	private long commitVideoTC = -1L;
	private long commitDataTC = -1L;
	private long commitVideoFirstTC = -1L;
	private long commitDataFirstTC = -1L;
	private int commitAudioCount = 0;
	private int commitVideoCount = 0;
	private int commitDataCount = 0;
	/**
	 * Timecode from which the next batch is measured; -1 until enough data has arrived to fix it,
	 * then advanced by one span per commit.
	 */
	private long commitWatermark = -1L;
	private long commitBase = -1L;
	private boolean commitIsFirstCommit = true;
	private boolean commitAdjustedAudio = false;
	private boolean commitAdjustedVideo = false;
	private boolean commitAdjustedData = false;
	private long commitAdjustedBase = 0;

	private long duration = 0L;
	private ThreadPoolExecutor runner = null;
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;
	
	private boolean isReceivePackets = true;
	private boolean isFileOpen = false;
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	/**
	 * Guards the codec ids, which the getters may read from other threads.
	 */
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	public RecordReceiver(IMediaStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Created lazily with one core and one maximum thread and an unbounded queue, so queued writer
	 * runs execute one at a time in order.
	 */
	private ThreadPoolExecutor getRunner()
	{
		if (runner == null)
			runner = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
		return runner;
	}

	/**
	 * shutdown lets tasks already queued or running finish; clearing the field makes the next
	 * getRunner call build a fresh executor.
	 */
	private void killRunner()
	{
		if (runner != null)
		{
			try
			{
				runner.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamRecord.class).error("killRunner: " + e.toString());
			}

		}
		runner = null;
	}

	/**
	 * The version-file and key-frame settings are copied into the writer only here, so changing
	 * them later does not affect a writer that already exists.
	 */
	private IMediaWriter getMediaWriter(IMediaStream stream)
	{
		IMediaWriter mediaWriter = null;
		String extension = stream.getExt().toLowerCase();
		mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), extension, stream);
		mediaWriter.setVersionFile(versionFile);
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		return mediaWriter;
	}

	public void init()
	{
		isReceivePackets = true;
	}
	
	public void startPublishing()
	{
		if (!isReceivePackets)
			resetRecord();
		isReceivePackets = true;
		isFileOpen = true;
	}

	public void stopPublishing()
	{
	}
	
	/**
	 * Drops buffered packets and all commit bookkeeping, and detaches both writers so that
	 * initRecordWriter builds new ones on the next packet.
	 */
	public void resetRecord()
	{
		audioPackets = new ArrayList();
		videoPackets = new ArrayList();
		dataPackets = new ArrayList();
		audioTCs = new ArrayList();
		videoTCs = new ArrayList();
		dataTCs = new ArrayList();
		dataTypes = new ArrayList();

		audioCurrTC = -1L;
		videoCurrTC = -1L;
		dataCurrTC = -1L;

		commitAudioTC = -1L;
		commitAudioFirstTC = -1L;
		commitVideoTC = -1L;
		commitDataTC = -1L;
		commitVideoFirstTC = -1L;
		commitDataFirstTC = -1L;
		commitAudioCount = 0;
		commitVideoCount = 0;
		commitDataCount = 0;
		commitWatermark = -1L;
		commitBase = -1L;
		commitIsFirstCommit = true;
		commitAdjustedAudio = false;
		commitAdjustedVideo = false;
		commitAdjustedData = false;
		commitAdjustedBase = 0;

		mediaWriter = null;
		recordWriter = null;
	}

	/**
	 * Does nothing while a media writer exists; a failure is logged rather than thrown, so packet
	 * handling continues.
	 */
	private void initRecordWriter()
	{
		if (mediaWriter != null)
			return;
		
		try
		{
			mediaWriter = getMediaWriter(stream);
			recordWriter = new MediaStreamRecordWriter(stream, mediaWriter);
			duration = 0L;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error("initRecordWriter: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * *************************************************************************************
	 * Video
	 */
	public void startVideoPacket()
	{
		// A leftover buffer means the previous packet never completed; its partial bytes are
		// discarded.
		if (videoData != null)
		{
			WMSLoggerFactory.getLogger(null).warn("RecordReceiver.startVideoPacket: Video packet sync issue.");
			videoData = null;
		}
	}

	public void addVideoData(byte[] data, int offset, int length, int size, long timecode)
	{
		initRecordWriter();
		
		try
		{
			// The first fragment allocates the full packet size; a fragment that would run past it
			// throws BufferOverflowException, which the catch below logs.
			if (videoData == null)
				videoData = ByteBuffer.allocate(size);
			videoData.put(data, offset, length);

			// With size 0 the empty buffer is complete at once and is written without a codec id
			// update.
			if (videoData.position() == size)
			{
				// set video codec Id
				if (size > 0)
				{
					// The codec id is the low four bits of the first byte, e.g. 0x17 gives 7.
					int lvideoCodecId = videoData.get(0) & 0x0f;
					synchronized(codecLock)
					{
						this.videoCodecId = lvideoCodecId;
					}
				}
				
				writeVideoChunk(timecode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error("addVideoData: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * *************************************************************************************
	 * Data
	 */
	public void startDataPacket()
	{
		if (dataData != null)
		{
			WMSLoggerFactory.getLogger(null).warn("RecordReceiver.startDataPacket: Data packet sync issue.");
			dataData = null;
		}
	}

	public void addDataData(byte[] data, int offset, int length, int size, long timecode)
	{
		initRecordWriter();
		
		try
		{
			if (dataData == null)
				dataData = ByteBuffer.allocate(size);
			dataData.put(data, offset, length);

			if (dataData.position() == size)
			{
				boolean isWriteboav = true;
				
				// send on Metadata
				try
				{
		    		// flip resets the position to 0 so the buffer can later be rewound and stored;
		    		// array() returns the whole backing array of exactly size bytes.
		    		dataData.flip();
		    		byte[] dataFrame = dataData.array();
		    		if (dataFrame != null && dataFrame.length > 0)
		    		{
		    			int offset1 = 0;
		    			// A single leading zero byte is skipped before AMF parsing.
		    			if (dataFrame[0] == 0)
		    				offset1++;
		
		    			AMFDataList dataObj = new AMFDataList(dataFrame, offset1, dataFrame.length-offset1);

		    			if (dataObj.size() >= 3 && dataObj.get(0).getType() == AMFData.DATA_TYPE_STRING && dataObj.get(1).getType() == AMFData.DATA_TYPE_STRING)
		    			{
		    				String method = dataObj.getString(0);
		    				String onMetaData = dataObj.getString(1);
		    				
		    				// An @setDataFrame/onMetaData frame is not recorded as a packet; its
		    				// third entry's key/value pairs go to the media writer as metadata
		    				// instead.
		    				if (method.equals("@setDataFrame") && onMetaData.equals("onMetaData"))
		    				{
		    			    	isWriteboav = false;
		    			    	// The entry is read through an AMFDataObj cast in this branch and
		    			    	// through AMFDataMixedArray in the next; any other type adds no
		    			    	// metadata.
		    			    	if (dataObj.get(2).getType() == 3)
		    			    	{
		    			    		AMFDataObj params = (AMFDataObj)dataObj.get(2);
		        					Iterator<String> keys = params.getKeys().iterator();
		        					
		        					while (keys.hasNext())
		        					{
		        						String key = keys.next();
		        						AMFData inData = (AMFData)params.get(key);
		        						if (mediaWriter != null)
		        							mediaWriter.putMetaData(key, inData);
		        					}
		    			    	}
		    			    	else if (dataObj.get(2).getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
		    			    	{
		    			    		AMFDataMixedArray params = (AMFDataMixedArray)dataObj.get(2);
		        					Iterator<String> keys = params.getKeys().iterator();
		        					
		        					while (keys.hasNext())
		        					{
		        						String key = keys.next();
		        						AMFData inData = (AMFData)params.get(key);
		        						if (mediaWriter != null)
		        							mediaWriter.putMetaData(key, inData);
		        					}
		    			    	}
		    				}
		    			}
		    		}
				}
				catch (Exception e)
				{
					// A parse failure leaves isWriteboav as it was, so a frame that fails before
					// the onMetaData match is still recorded as ordinary data.
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn("LiveReceiver2: addDataData: parse data frame: " + e.toString());
				}

				if (isWriteboav)
					writeDataChunk(timecode, stream.getDataType());
				else
					dataData = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error("addDataData: " + e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * *************************************************************************************
	 * Audio
	 */
	public void startAudioPacket()
	{
		if (audioData != null)
		{
			WMSLoggerFactory.getLogger(null).warn("RecordReceiver.startAudioPacket: Audio packet sync issue.");
			audioData = null;
		}
	}

	public void addAudioData(byte[] data, int offset, int length, int size, long timecode)
	{
		initRecordWriter();
		
		try
		{
			if (audioData == null)
				audioData = ByteBuffer.allocate(size);
			
			// Unlike video and data, a zero-length fragment skips the put entirely.
			if (length > 0)
				audioData.put(data, offset, length);

			if (audioData.position() == size)
			{
				// set audio codec Id
				if (size > 0)
				{
					// The codec id is the high four bits of the first byte; the mask drops sign
					// extension, e.g. 0xAF gives 10.
					int laudioCodecId = audioData.get(0) >> 4 & 0x0f;
					synchronized(codecLock)
					{
						this.audioCodecId = laudioCodecId;
					}
				}

				writeAudioChunk(timecode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error("addAudioData: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * *************************************************************************************
	 * Video
	 */
	private void writeVideoChunk(long timecode)
	{
		// The first packet stores its absolute timecode and later packets store the delta to the
		// previous one, e.g. 1000, 1040, 1080 are stored as 1000, 40, 40.
		boolean lfirstChunk = (videoCurrTC == -1L);
		long lduration = videoCurrTC == -1L ? 0L : timecode - videoCurrTC;
		long ltimecode = lfirstChunk ? timecode : lduration;
		videoCurrTC = timecode;

		// When not receiving, the packet is discarded, but videoCurrTC has already moved so later
		// deltas stay correct.
		if (isReceivePackets)
		{
			// Rewinding lets the writer read the packet from its start.
			videoData.rewind();
			videoPackets.add(videoData);
			videoTCs.add(new Long(ltimecode));
			commitChunk(-1L, ltimecode, -1L);
		}

		videoData = null;
	}
	
	/**
	 * *************************************************************************************
	 * Data
	 */
	private void writeDataChunk(long timecode, int dataType)
	{
		boolean lfirstChunk = (dataCurrTC == -1L);
		long lduration = dataCurrTC == -1L ? 0L : timecode - dataCurrTC;
		long ltimecode = lfirstChunk ? timecode : lduration;
		dataCurrTC = timecode;

		if (isReceivePackets)
		{
			dataData.rewind();
			dataPackets.add(dataData);
			dataTCs.add(new Long(ltimecode));
			// The data type is stored beside each data packet, keeping dataTypes the same length
			// as dataTCs.
			dataTypes.add(new Integer(dataType));
			commitChunk(-1L, -1L, ltimecode);
		}

		dataData = null;
	}
	
	/**
	 * *************************************************************************************
	 * Audio
	 */
	private void writeAudioChunk(long timecode)
	{
		boolean lfirstChunk = (audioCurrTC == -1L);
		long lduration = audioCurrTC == -1L ? 0L : timecode - audioCurrTC;
		long ltimecode = lfirstChunk ? timecode : lduration;
		audioCurrTC = timecode;

		if (isReceivePackets)
		{
			audioData.rewind();
			audioPackets.add(audioData);
			audioTCs.add(new Long(ltimecode));
			commitChunk(ltimecode, -1L, -1L);
		}

		audioData = null;
	}


	/**
	 * Exactly one of the three arguments is non-negative and names the track the packet belongs
	 * to.
	 */
	private void commitChunk(long audioTC, long videoTC, long dataTC)
	{
		initRecordWriter();
		
		// E.g. a buffer time of 3000 gives a span of 5000, while 8000 gives 8000.
		int timecodeDiff = Math.max(RECORD_CHUNKTIME, stream.getBufferTime());

		if (audioTC >= 0)
		{
			commitAudioCount++;
			if (commitAudioFirstTC == -1L)
			{
				commitAudioFirstTC = audioTC;
				commitAudioTC = audioTC;
			}
			else
			{
				// Summing deltas keeps the running value equal to the latest absolute timecode:
				// 1000 + 40 + 40 = 1080.
				commitAudioTC += audioTC;
			}
		}
		else if (videoTC >= 0)
		{
			commitVideoCount++;
			if (commitVideoFirstTC == -1L)
			{
				commitVideoFirstTC = videoTC;
				commitVideoTC = videoTC;
			}
			else
			{
				commitVideoTC += videoTC;
			}
		}
		else if (dataTC >= 0)
		{
			commitDataCount++;
			if (commitDataFirstTC == -1L)
			{
				commitDataFirstTC = dataTC;
				commitDataTC = dataTC;
			}
			else
			{
				commitDataTC += dataTC;
			}
		}

		// Get the expected watermark
		if (commitWatermark == -1L && commitAudioCount > 0 && commitVideoCount > 0 && commitDataCount > 0)
			commitWatermark = Math.min(Math.min(commitAudioFirstTC, commitVideoFirstTC), commitDataFirstTC);
		
		// Otherwise only the first track present, in the order audio, video, data, is checked.
		// E.g. with an audio first timecode of 1000 and a span of 5000, the watermark is fixed
		// once audio passes 6000.
		if (commitWatermark == -1L)
		{
			if (commitAudioCount > 0)
			{
				if (commitAudioTC > (commitAudioFirstTC + timecodeDiff))
					commitWatermark = commitAudioFirstTC;
			}
			else if (commitVideoCount > 0)
			{
				if (commitVideoTC > (commitVideoFirstTC + timecodeDiff))
					commitWatermark = commitVideoFirstTC;
			}
			else if (commitDataCount > 0)
			{
				if (commitDataTC > (commitDataFirstTC + timecodeDiff))
					commitWatermark = commitDataFirstTC;
			}
		}
		
		// Write the chunks
		if (isFileOpen && commitWatermark >= 0)
		{
			// Only audio and video timecodes gate the commit
			long minTS = commitAudioCount > 0 ? commitAudioTC : Long.MAX_VALUE;
			// With neither audio nor video present, minTS stays Long.MAX_VALUE, so a data-only
			// stream commits on every data packet once the watermark is set.
			minTS = commitVideoCount > 0 ? Math.min(commitVideoTC, minTS) : minTS;    
			// E.g. with a watermark of 1000 and a span of 5000, the commit waits until both audio
			// and video (whichever are present) reach 6000.
			if (minTS >= (commitWatermark + timecodeDiff))
			{
				int audioSize = audioTCs.size();
				int videoSize = videoTCs.size();
				int dataSize = dataTCs.size();
				
				// The first commit fixes commitBase and the adjustment base returned by
				// FLVUtils.adjustFirstPacketTCs, and marks as adjusted each track that already has
				// entries.
				if (commitIsFirstCommit)
				{
					commitBase = Math.min(commitAudioCount > 0 ? commitAudioFirstTC : Long.MAX_VALUE, 
							Math.min(commitVideoCount > 0 ? commitVideoFirstTC : Long.MAX_VALUE, commitDataCount > 0 ? commitDataFirstTC : Long.MAX_VALUE));
					commitAdjustedBase = FLVUtils.adjustFirstPacketTCs(audioTCs, videoTCs, dataTCs);
					commitAdjustedAudio = audioSize > 0;
					commitAdjustedVideo = videoSize > 0;
					commitAdjustedData = dataSize > 0;
				}
				
				// A track whose first packet arrives after the first commit gets the same
				// adjustment subtracted from its first stored timecode, once.
				if (!commitAdjustedAudio && audioSize > 0)
				{
					Long firstTC = (Long)audioTCs.get(0);
					audioTCs.set(0, new Long(firstTC.longValue()-commitAdjustedBase));
					commitAdjustedAudio = true;
				}
				if (!commitAdjustedVideo && videoSize > 0)
				{
					Long firstTC = (Long)videoTCs.get(0);
					videoTCs.set(0, new Long(firstTC.longValue()-commitAdjustedBase));
					commitAdjustedVideo = true;
				}
				if (!commitAdjustedData && dataSize > 0)
				{
					Long firstTC = (Long)dataTCs.get(0);
					dataTCs.set(0, new Long(firstTC.longValue()-commitAdjustedBase));
					commitAdjustedData = true;
				}
				
				// Keep references to the current chunks
				List _audioPackets = audioPackets;
				List _videoPackets = videoPackets;
				List _dataPackets = dataPackets;
				List _audioTCs = audioTCs;
				List _videoTCs = videoTCs;
				List _dataTCs = dataTCs;
				List _dataTypes = dataTypes;
				
				// Reset the current global chunks
				audioPackets = new ArrayList();
				videoPackets = new ArrayList();
				dataPackets = new ArrayList();
				audioTCs = new ArrayList();
				videoTCs = new ArrayList();
				dataTCs = new ArrayList();
				dataTypes = new ArrayList();
				
				/*
				 * Determine which audio, video, and data packets need to be saved in the global chunks.  
				 * Remove everything from the chunk buffers that is about to be saved.  There could be 
				 * leftover audio, video, and data packets that would be part of the next commit.
				 * We need to make sure they are preserved.
				 */

				// Sort through audio
				ListIterator ai = _audioTCs.listIterator(_audioTCs.size());
				ListIterator ap = _audioPackets.listIterator(_audioPackets.size());
				while (ai.hasPrevious() && ap.hasPrevious())
				{
					Long aid = (Long)ai.previous();
					Object audioPacket = ap.previous();
					long ltc = aid.longValue();
					if ((commitBase + ltc) >= (commitWatermark + timecodeDiff))
					{
						audioTCs.add(0, aid);
						audioPackets.add(0, audioPacket);
						ai.remove();
						ap.remove();
					}
					else
						break;
				}

				// Sort through video
				ListIterator vi = _videoTCs.listIterator(_videoTCs.size());
				ListIterator vp = _videoPackets.listIterator(_videoPackets.size());
				while (vi.hasPrevious() && vp.hasPrevious())
				{
					Long vid = (Long)vi.previous();
					Object videoPacket = vp.previous();
					long ltc = vid.longValue();
					if ((commitBase + ltc) >= (commitWatermark + timecodeDiff))
					{
						videoTCs.add(0, vid);
						videoPackets.add(0, videoPacket);
						vi.remove();
						vp.remove();
					}
					else
						break;
				}
				
				// Sort through data
				ListIterator di = _dataTCs.listIterator(_dataTCs.size());
				ListIterator dt = _dataTypes.listIterator(_dataTypes.size());
				ListIterator dp = _dataPackets.listIterator(_dataPackets.size());
				// All three data iterators advance together so that timecode, type and packet stay
				// aligned.
				while (di.hasPrevious() && dp.hasPrevious() && dt.hasPrevious())
				{
					Long data = (Long)di.previous();
					Integer ltype = (Integer)dt.previous();
					Object dataPacket = dp.previous();
					long ltc = data.longValue();
					if ((commitBase + ltc) >= (commitWatermark + timecodeDiff))
					{
						dataTCs.add(0, data);
						dataTypes.add(0, ltype);
						dataPackets.add(0, dataPacket);
						di.remove();
						dt.remove();
						dp.remove();
					}
					else
						break;
				}

				// Send everything else to the writer.
				if (recordWriter != null)
				{
					// Adding and checking the running flag happen under the writer's monitor; the
					// writer is only submitted to the executor when it is not already running.
					synchronized (recordWriter)
					{
						recordWriter.add(_audioPackets, _videoPackets, _dataPackets, _audioTCs, 
								_videoTCs, _dataTCs, _dataTypes, commitIsFirstCommit, false);
						if (!recordWriter.isRunning())
						{
							recordWriter.setRunning(true);
							getRunner().execute(recordWriter);
						}
					}
				}
				
				commitIsFirstCommit = false;
				// The next batch must reach one more span beyond the current watermark, e.g. a
				// watermark of 1000 with a span of 5000 moves to 6000.
				commitWatermark = commitWatermark + timecodeDiff;
			}
		}
	}

	/**
	 * Bytes still needed to finish the current audio packet, e.g. size 1000 with 600 received
	 * gives 400, or the full size when none is in progress; the video and data versions below work
	 * the same way.
	 */
	public int getAudioMissing(int size)
	{
		int missing = size;
		if (audioData != null)
			missing = size - audioData.position();
		return missing;
	}

	public int getVideoMissing(int size)
	{
		int missing = size;
		if (videoData != null)
			missing = size - videoData.position();
		return missing;
	}

	public int getDataMissing(int size)
	{
		int missing = size;
		if (dataData != null)
			missing = size - dataData.position();
		return missing;
	}

	/**
	 * Flushes every buffered packet, with the final flag true, as the last batch, applying the
	 * same first-commit and per-track timecode adjustment as commitChunk.
	 */
	public void publish()
	{
		try
		{
			if (isReceivePackets)
			{
				int totalCount = commitAudioCount + commitVideoCount + commitDataCount;
				if (totalCount > 0)
				{
					initRecordWriter();
					
					if (recordWriter != null)
					{
						synchronized (recordWriter)
						{
							int audioSize = audioTCs.size();
							int videoSize = videoTCs.size();
							int dataSize = dataTCs.size();
							
							if (commitIsFirstCommit && (audioSize+videoSize+dataSize) > 0)
							{
								commitBase = Math.min(commitAudioCount > 0 ? commitAudioFirstTC : Long.MAX_VALUE, 
										Math.min(commitVideoCount > 0 ? commitVideoFirstTC : Long.MAX_VALUE, commitDataCount > 0 ? commitDataFirstTC : Long.MAX_VALUE));
								commitAdjustedBase = FLVUtils.adjustFirstPacketTCs(audioTCs, videoTCs, dataTCs);
								commitAdjustedAudio = audioSize > 0;
								commitAdjustedVideo = videoSize > 0;
								commitAdjustedData = dataSize > 0;
							}
							if (!commitAdjustedAudio && audioSize > 0)
							{
								Long firstTC = (Long)audioTCs.get(0);
								audioTCs.set(0, new Long(firstTC.longValue()-commitAdjustedBase));
								commitAdjustedAudio = true;
							}
							if (!commitAdjustedVideo && videoSize > 0)
							{
								Long firstTC = (Long)videoTCs.get(0);
								videoTCs.set(0, new Long(firstTC.longValue()-commitAdjustedBase));
								commitAdjustedVideo = true;
							}
							if (!commitAdjustedData && dataSize > 0)
							{
								Long firstTC = (Long)dataTCs.get(0);
								dataTCs.set(0, new Long(firstTC.longValue()-commitAdjustedBase));
								commitAdjustedData = true;
							}
							
							recordWriter.add(audioPackets, videoPackets, dataPackets, audioTCs, videoTCs, dataTCs, dataTypes, commitIsFirstCommit, true);
							if (!recordWriter.isRunning())
							{
								recordWriter.setRunning(true);
								getRunner().execute(recordWriter);
							}
						}

						// Blocks on the writer's monitor while it reports itself running, so the
						// duration is read only after the writing is done.
						synchronized (recordWriter)
						{
							if (recordWriter.isRunning())
								recordWriter.wait();
						}
						
						killRunner();
						
						duration = recordWriter.getDuration();
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error("publish: " + e.toString());
			e.printStackTrace();
		}
		finally
		{
			isReceivePackets = false;
			isFileOpen = false;
			resetRecord();
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	

	/**
	 * On a recordstop event, publishes the file's path, extension, size and length as global log
	 * values; any other event reports a size and length of zero.
	 */
	public void updateLoggingValues()
	{
		String xEvent = (String)WMSLoggerFactory.getGlobalLogValue("x-event");
		if (xEvent != null)
		{
			if (xEvent.equals("recordstop"))
			{
				File streamFile = stream.getStreamFileForRead();
				
				String fileName = streamFile.getPath();
				
				WMSLoggerFactory.putGlobalLogValue("x-file-name", fileName);

				// The extension is the text after the last dot; a path with no dot yields the
				// whole path.
				String[] fileNameSplit = fileName.split("[.]");
				String ext = "";
				if (fileNameSplit.length > 0)
					ext = fileNameSplit[fileNameSplit.length-1];
				if (ext.length() > 0)
					WMSLoggerFactory.putGlobalLogValue("x-file-ext", ext);
				
				long fileSize = (streamFile.exists()?streamFile.length():0);
				WMSLoggerFactory.putGlobalLogValue("x-file-size", new Long(fileSize));
				
				// The duration is in milliseconds, so 12345 gives a length of 12.345 seconds.
				double fileLength = duration/1000.0;
				WMSLoggerFactory.putGlobalLogValue("x-file-length", new Double(fileLength));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue("x-file-size", new Long(0));
				WMSLoggerFactory.putGlobalLogValue("x-file-length", new Double(0));
			}
		}
	}

	public double length()
	{
		return duration/1000.0;
	}

	/**
	 * Returns 0 when there is no stream file or the file does not exist.
	 */
	public long size()
	{
		long fileSize = 0;
		File streamFile = stream.getStreamFileForRead();
		if (streamFile != null)
			fileSize = (streamFile.exists()?streamFile.length():0);
		return fileSize;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	public int getVideoCodecId()
	{
		synchronized(codecLock)
		{
			return this.videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized(codecLock)
		{
			return this.audioCodecId;
		}
	}

}
