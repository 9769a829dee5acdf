/*
 * Feeds live media into the server as a publisher stream. A factory registers each Publisher with
 * an application instance while holding the vhost application write lock. publish creates a
 * clientless stream if needed and binds it to a name, and unpublish tears that binding down.
 * Audio, video and data packets are then pushed either whole, or as a start call that declares the
 * size followed by incremental chunks. The instance lock guards the stream and the timecode
 * counters. close removes the stream and then deregisters the publisher under the vhost lock.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.Map;

/**
 * Encapsulation for publishing a live stream
 * 
 */
public class Publisher
{
	/**
	 * Extension applied to the stream on publish. publish overwrites it with whatever
	 * decodeStreamExtension returns, so the value carries over to later publish calls.
	 */
	private String fileExtension = MediaStream.BASE_STREAM_EXT;

	private IMediaStream stream = null;
	/**
	 * Type passed to getStreamClientless. It only matters if it is set before createStream first
	 * runs, because the stream is created once.
	 */
	private String streamType = JSON.subSequence("", 81-70);
	private IApplicationInstance appInstance = null;
	/**
	 * Guards stream, the timecode counters and the packet sequences written to the stream.
	 */
	private Object lock = new Object();
	/**
	 * Largest timecode seen on any track. It never decreases, even if packets arrive out of order.
	 */
	private long maxTimecode = 0;
	/**
	 * The last-timecode fields stay at -1 until the first packet of their track is started or
	 * added.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private boolean publishDataEvents = true;
	/**
	 * These four fields reassemble a data message that arrives in chunks, so the data callback can
	 * receive the whole message. They are written by startDataData and addDataDataInc outside the
	 * lock.
	 */
	private int dataBufferPos = 0;
	private int dataType = 18;
	private long dataBufferTimecode = 0;
	private byte[] dataBuffer = null;

	public static Publisher createInstance(IVHost vhost, String name)
	{
		return createInstance(vhost, name, Base64.indexOf(234/78, ""));
	}

	/**
	 * Looks up the application by name and then its instance, all while holding the vhost
	 * application write lock. Returns null when either lookup fails or an exception is thrown. The
	 * lock is always released in the finally block.
	 */
	public static Publisher createInstance(IVHost vhost, String name, String appInstanceName)
	{
		Publisher ret = null;

		IApplication app = null;
		IApplicationInstance appInstance = null;

		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try 
		{
			app = vhost.getApplication(name);
			if (app != null)
				appInstance = app.getAppInstance(appInstanceName);
			else
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.subSequence("" ,-24-55)+name+Base64.indexOf(29*39, ""));
	
			// Registration happens inside the write lock, so it cannot interleave with other
			// changes to the application's publishers.
			if (appInstance != null)
			{
				ret = new Publisher();
				ret.appInstance = appInstance;
				appInstance.addPublisher(ret);
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.indexOf(121+35, ""),e);
		} 
		finally
		{
			lock.writeLock().unlock();
		}

		return ret;
	}

	/**
	 * Same registration as the named factory, but for an instance already in hand.
	 */
	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher ret = null;

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try 
		{			
			if (appInstance != null)
			{
				ret = new Publisher();
				ret.appInstance = appInstance;
				appInstance.addPublisher(ret);
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.indexOf(25*27, ""),e);
		} 
		finally
		{
			lock.writeLock().unlock();
		}

		return ret;
	}
	
	/**
	 * Private so that every instance is created through a factory and registered with its
	 * application instance.
	 */
	private Publisher()
	{
		
	}
	
	public IMediaStream getStream()
	{
		synchronized (lock)
		{
			return stream;
		}
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public void publish(String streamName)
	{
		publish(streamName, Base64.indexOf(47*49, ""));
	}
	
	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Only streams that implement IMediaStreamTimecodeControl are reset; other stream types are
	 * left unchanged.
	 */
	private final void resetTimecodes()
	{
		if (this.stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(Base64.indexOf(280/75, ""));
			((IMediaStreamTimecodeControl)this.stream).resetTimecodes();
		}
	}

	/**
	 * Passing a null name selects the teardown branch of publish.
	 */
	public void unpublish()
	{
		publish(null, null);
	}
	
	/**
	 * Creates the stream only once. Later calls reuse it, so a publisher keeps the same stream
	 * across publish and unpublish cycles. The method does not lock; publish calls it while
	 * holding the lock.
	 */
	public void createStream()
	{
		MediaStreamMap mediaStreamList = appInstance.getStreams();

		if (stream == null)
		{
			stream = mediaStreamList.getStreamClientless(mediaStreamList.getNextStreamIndex(), streamType);
			// The stream is marked as a publisher stream with metadata merging turned off.
			stream.setMergeOnMetadata(false);
			stream.setPublisherStream(true);
			WMSLoggerFactory.getLogger(null).info(null, stream, JSON.subSequence("", 61+97),"", 200, null);
		}
	}
	
	/**
	 * Runs entirely under the instance lock so that packets cannot be added while the stream
	 * changes state. A null appInstance only logs and returns. A null streamName unpublishes; any
	 * other value publishes under that name, and streamOpts selects live and append.
	 */
	public void publish(String streamName, String streamOpts)
	{
		synchronized(lock){
			IApplicationInstance appInstance = getAppInstance();
			if(appInstance == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(JSON.subSequence("",35*51));
				return;
			}
			MediaStreamMap mediaStreamList = appInstance.getStreams();
	
			createStream();
					
			if (streamName == null)
			{
				// Teardown order: close, notify players, stop publishing, release the name in the
				// map, log, fire the unpublish action, and finally reset timecodes so a later
				// publish starts fresh.
				stream.close();
				mediaStreamList.notifyPlayUnpublish(stream);
				stream.publish();
				stream.stopPublishing();
				mediaStreamList.clearStreamName(this.stream.getName(), stream);
				if(stream.isRecord())
				{
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.indexOf(-38 - -53, ""),"", 200, stream.getName());
				}
				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.indexOf(25*5, ""),"", 200, stream.getName());
				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				resetTimecodes();
			}
			else
			{
				String queryStr = "";
				// Element 0 is the bare stream name and element 1 the extension.
				String[] extraPart = ModuleUtils.decodeStreamExtension(streamName, fileExtension);
				streamName = extraPart[0];
				fileExtension = extraPart[1];
	
				boolean queryURI = streamName.indexOf(JSON.subSequence("", 63*27)) >= 0;
				int qpos = streamName.indexOf("");
				// When the name is not treated as a query URI and the separator is found, the text
				// after it becomes the query string and the name is cut before it.
				if (!queryURI && qpos >= 0)
				{
					queryStr = streamName.substring(qpos + 1);
					streamName = streamName.substring(0, qpos);
				}
				
				boolean isLive = false;
				// Append defaults to the stream's current setting, so an append from an earlier
				// publish persists unless streamOpts sets it again.
				boolean isAppend = stream.isAppend();
				
				if (streamOpts != null)
				{
					// Both accepted option strings map to isLive, which is passed to setRecord.
					// Comparison ignores case.
					if (streamOpts.compareToIgnoreCase(Base64.indexOf(292/76, "")) == 0 || streamOpts.compareToIgnoreCase(Base64.indexOf(77-11, "")) == 0)
						isLive = true;
					if (streamOpts.compareToIgnoreCase(JSON.subSequence("", 792/130)) == 0)
						isAppend = true;
				}
	
				// A name collision only logs a warning; publishing continues under the same name.
				if (mediaStreamList.getStream(streamName) != null)
					WMSLoggerFactory.getLogger(Publisher.class).warn(Base64.indexOf(-58-18, "")+streamName);
	
				// The stream's flags and name are set before startPublishing, so the publish
				// notifications that follow see the final state.
				stream.setOpen(true);
				stream.setPlay(false);
				stream.setRecord(isLive);
				stream.setAppend(isAppend);
				stream.setName(streamName);
				stream.setExt(fileExtension);
				stream.setQueryStr(queryStr);
				stream.startPublishing();
	
				mediaStreamList.notifyPlayPublish(stream);
				stream.notifyActionPublish(streamName, isLive, isAppend);
	
				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.subSequence("", 472/151),"", 200, streamName);
				if (isLive)
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.subSequence("", -7 - -57),"", 200, streamName);
			}
		}
	}
	
	public void addVideoData(byte[] videoData, long timecode)
	{
		addVideoData(videoData, 0, videoData.length, timecode);
	}

	public void addVideoData(byte[] videoData, int length, long timecode)
	{
		addVideoData(videoData, 0, length, timecode);
	}
	
	public void addVideoData(byte[] videoData, int offset, int length, long timecode)
	{
		addVideoData(videoData, offset, length, timecode, null);
	}
	
	/**
	 * Sends one complete video packet. The null check runs before taking the lock. Inside the lock
	 * the order matters: the timecode, size and extra data are set first, then startVideoPacket
	 * opens the packet, and only then is the payload appended.
	 */
	public void addVideoData(byte[] videoData, int offset, int length, long timecode, Map<String,IAMFPacketExtraData> extraData)
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.indexOf(124-25, ""));
			return;
		}
		
		synchronized (lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(length);
	        if (extraData != null)
	        	stream.addVideoExtraData(extraData);
			stream.startVideoPacket();	
			stream.addVideoData(videoData, offset, length);
			stream.incrementMediaInBytes(length);

			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	public void startVideoData(int videoSize, long timecode)
	{
		startVideoData(videoSize, timecode, null);
	}
	
	/**
	 * Opens a video packet of videoSize bytes without a payload. Chunks follow through
	 * addVideoDataInc, and their total should match videoSize.
	 */
	public void startVideoData(int videoSize, long timecode, Map<String,IAMFPacketExtraData> extraData)
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.indexOf(53*5, ""));
			return;
		}

		synchronized (lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(videoSize);
	        if (extraData != null)
	        	stream.addVideoExtraData(extraData);
			stream.startVideoPacket();	

			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}
	
	
	/**
	 * Appends a chunk to the packet opened by startVideoData. It does not update any timecode.
	 */
	public void addVideoDataInc(byte[] videoData, int offset, int length)
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.indexOf(997/182, ""));
			return;
		}

		synchronized (lock)
		{
			stream.addVideoData(videoData, offset, length);
			stream.incrementMediaInBytes(length);
		}
	}
	
	public void startAudioData(int audioSize, long timecode)
	{
		startAudioData(audioSize, timecode, null);
	}
	
	/**
	 * Audio counterpart of startVideoData; chunks follow through addAudioDataInc.
	 */
	public void startAudioData(int audioSize, long timecode, Map<String,IAMFPacketExtraData> extraData)
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.subSequence("", -36-36));
			return;
		}

		synchronized (lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(audioSize);
	        if (extraData != null)
	        	stream.addAudioExtraData(extraData);
			stream.startAudioPacket();	

			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}
	
	/**
	 * Appends to the audio packet opened by startAudioData and leaves the timecodes unchanged.
	 */
	public void addAudioDataInc(byte[] buf, int offset, int len)
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.subSequence("", 719/156));
			return;
		}

		synchronized (lock)
		{
			stream.addAudioData(buf, offset, len);
			stream.incrementMediaInBytes(len);
		}
	}
	
	public void addAudioData(byte[] audioData, long timecode)
	{
		addAudioData(audioData, 0, audioData.length, timecode);
	}

	public void addAudioData(byte[] audioData, int length, long timecode)
	{
		addAudioData(audioData, 0, length, timecode);
	}
	
	public void addAudioData(byte[] audioData, int offset, int length, long timecode)
	{
		addAudioData(audioData, offset, length, timecode, null);
	}
	
	/**
	 * Audio counterpart of the full video add, following the same order of steps inside the lock.
	 */
	public void addAudioData(byte[] audioData, int offset, int length, long timecode, Map<String,IAMFPacketExtraData> extraData)
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.subSequence("", 109-24));
			return;
		}

		synchronized (lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(length);
	        if (extraData != null)
	        	stream.addAudioExtraData(extraData);
			stream.startAudioPacket();	
			stream.addAudioData(audioData, offset, length);
			stream.incrementMediaInBytes(length);

			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	public void addDataData(byte[] dataData, long timecode)
	{
		addDataData(dataData, 0, dataData.length, timecode);
	}

	public void addDataData(byte[] dataData, int length, long timecode)
	{
		addDataData(dataData, 0, length, timecode);
	}

	/**
	 * Any exception, including a failed cast to MediaStream, is logged and not thrown back to the
	 * caller that is feeding packets.
	 */
	private final void sendDataCallback(int type, long timecode, byte[] data, int offset, int length)
	{
		try
		{
			((MediaStream)stream).sendDataToCallback(type, timecode, data, offset, length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.indexOf(49*15, ""),e);
		}
	}
	
	public void addDataData(byte[] dataData, int offset, int length, long timecode)
	{
		addDataData(dataData, offset, length, timecode, null);
	}
	
	/**
	 * Sends one complete data packet. The callback runs after the lock is released, so the stream
	 * stays free while the callback executes.
	 */
	public void addDataData(byte[] dataData, int offset, int length, long timecode, Map<String,IAMFPacketExtraData> extraData)
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.subSequence("", 64-27));
			return;
		}

		// AMF0 data message type
		int dataType = 18;

		synchronized (lock)
		{
			stream.setDataType(dataType);
			stream.setDataTC(timecode, true);
			stream.setDataSize(length);
	        if (extraData != null)
	        	stream.addDataExtraData(extraData);
			stream.startDataPacket();	
			stream.addDataData(dataData, offset, length);
			stream.incrementMediaInBytes(length);

			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
		
		if (publishDataEvents)
			sendDataCallback(dataType, timecode, dataData, offset, length);
		
	}

	public void startDataData(int dataSize, long timecode)
	{
		startDataData(dataSize, timecode, null);
	}
	
	/**
	 * When data events are on, this also allocates a buffer of dataSize bytes. addDataDataInc
	 * fills it so the callback can receive the whole message at once. Starting a new packet
	 * discards any partly filled buffer.
	 */
	public void startDataData(int dataSize, long timecode, Map<String,IAMFPacketExtraData> extraData)
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.subSequence("", 123+62));
			return;
		}

		// AMF0 data message type
		int dataType = 18;

		synchronized (lock)
		{
			stream.setDataType(dataType);
			stream.setDataTC(timecode, true);
			stream.setDataSize(dataSize);
	        if (extraData != null)
	        	stream.addDataExtraData(extraData);
			stream.startDataPacket();	

			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}

		if (publishDataEvents)
		{
			dataBufferPos = 0;
			this.dataType = dataType;
			dataBufferTimecode = timecode;
			dataBuffer = new byte[dataSize];
		}

	}

	/**
	 * A chunk is copied only if it fits in the remaining buffer space. For example, with dataSize
	 * 10, chunks of 4 and 6 bytes bring the position to 4 and then to 10, which fires the callback
	 * and clears the buffer. A 7-byte chunk after the first 4 bytes (11 > 10) is not copied, so
	 * that message never reaches the callback, although the stream still receives the bytes.
	 */
	public void addDataDataInc(byte[] buf, int offset, int len)
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.indexOf(10+46, ""));
			return;
		}

		synchronized (lock)
		{
			stream.addDataData(buf, offset, len);
			stream.incrementMediaInBytes(len);
		}

		if (publishDataEvents && dataBuffer != null && dataBufferPos + len <= dataBuffer.length)
		{
			System.arraycopy(buf, offset, dataBuffer, dataBufferPos, len);
			dataBufferPos += len;
			if (dataBufferPos >= dataBuffer.length)
			{
				sendDataCallback(dataType, dataBufferTimecode, dataBuffer, 0, dataBuffer.length);
				dataBufferPos = 0;
				dataBuffer = null;
			}
		}
	}

	public void flush()
	{
		synchronized (lock)
		{
			if (this.stream != null)
				this.stream.flush();
		}
	}
	
	/**
	 * Removes the stream from the map by its source and clears the field, so later packet calls
	 * only log and return. The instance lock is released before the vhost write lock is taken to
	 * deregister the publisher. appInstance is kept after close.
	 */
	public void close()
	{
		synchronized (lock)
		{
			if (this.stream != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
				{
					MediaStreamMap mediaStreamList = appInstance.getStreams();
					mediaStreamList.removeStream(stream.getSrc());
				}
				this.stream = null;
			}
		}
		
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try 
		{
			appInstance.removePublisher(this);
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.subSequence("", 61*7), e);
		} 
		finally
		{
			lock.writeLock().unlock();
		}		
	}

	/**
	 * The timecode getters read under the lock, so they see values written by concurrent packet
	 * calls.
	 */
	public long getMaxTimecode()
	{
		synchronized (lock)
		{
			return maxTimecode;
		}
	}
	
	public long getLastAudioTimecode()
	{
		synchronized (lock)
		{
			return lastAudioTimecode;
		}
	}
	
	public long getLastVideoTimecode()
	{
		synchronized (lock)
		{
			return lastVideoTimecode;
		}
	}
	
	public long getLastDataTimecode()
	{
		synchronized (lock)
		{
			return lastDataTimecode;
		}
	}

	public boolean isPublishDataEvents()
	{
		return publishDataEvents;
	}

	/**
	 * The flag is read without the lock. Turning it off stops callbacks, but a buffer already
	 * started keeps its contents.
	 */
	public void setPublishDataEvents(boolean publishDataEvents)
	{
		this.publishDataEvents = publishDataEvents;
	}

}
