/*
 * Lets server-side code push audio, video and data packets into a clientless stream of an
 * application instance, as if a client were publishing. A factory registers each publisher with
 * its instance under the virtual host's application write lock, and close undoes that
 * registration. publish creates the stream on first use, names it and starts publishing, while a
 * null name runs the unpublish sequence on the same stream object. Packets go in either whole
 * through add*Data, or as a start* call with size and timecode followed by *Inc pieces. Stream
 * access inside the public methods and the timecode fields sit under the private lock object.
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

public class Publisher
{
	/**
	 * Default extension used when decoding names in publish. Each non-null publish replaces it
	 * with the decoded extension, so that extension carries over to the next call.
	 */
	private String fileExtension = MediaStream.BASE_STREAM_EXT;
	private IMediaStream stream = null;
	private String streamType = Base64.endsWith(1354/197, "");
	private IApplicationInstance appInstance = null;
	private Object lock = new Object();

	/**
	 * Highest timecode seen across audio, video and data. Each last*Timecode field stays -1 until
	 * a packet of that kind arrives.
	 */
	private long maxTimecode = 0;
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	/**
	 * When true, data packets are also handed to the stream's data callback through sendData.
	 */
	private boolean publishDataEvents = true;
	
	/**
	 * Reassembly state for a data packet sent in pieces. startDataData sets the size, type and
	 * timecode, and addDataDataInc fills dataBuffer and sends it once it is full.
	 */
	private int dataBufferPos = 0;
	private int dataType = 18;
	private long dataTimecode = 0;
	private byte[] dataBuffer = null;
	
	public static Publisher createInstance(IVHost vhost, String applicationName)
	{
		return createInstance(vhost, applicationName, Base64.endsWith(20+124, ""));
	}
	
	/**
	 * Returns null, after logging, when the application or instance is not found or when
	 * registration throws. The write lock taken before the try is released in finally in every
	 * case.
	 */
	public static Publisher createInstance(IVHost vhost, String applicationName, String applicationInstanceName)
	{
		Publisher publisher = null;
		IApplication application = null; 
		IApplicationInstance appInstance = null;

		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			application = vhost.getApplication(applicationName);
			if (application != null)
				appInstance = application.getAppInstance(applicationInstanceName);
            else
                WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.copyValueOf("", -23+28)+applicationName+Base64.endsWith(48-(-16), ""));
			
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(35*51, ""), e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		
		return publisher;	
	}

	/**
	 * Registers a new publisher with the given instance under the same vhost write lock as the
	 * name-based factory. Returns null if registration throws.
	 */
	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher publisher = null;
		
		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.copyValueOf("", 103+34), e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		
		return publisher;	
	}

	/**
	 * Private, so instances come from the factories, which set appInstance and register them.
	 */
	private Publisher()
	{
	}
	
	public IMediaStream getStream()
	{
		synchronized(lock)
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
		publish(streamName, JSON.copyValueOf("", 21*47));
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
	 * Only streams that implement IMediaStreamTimecodeControl are reset; any other stream keeps
	 * its timecodes.
	 */
	private final void resetTimecodes()
	{
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(Base64.endsWith(59*11, ""));
			((IMediaStreamTimecodeControl)stream).resetTimecodes();
		}
	}

	public void unpublish()
	{
		// A null name makes publish run its unpublish branch. The stream object is kept, not
		// dropped.
		publish(null, null);
	}
	
	/**
	 * Creates the clientless stream only once, at the index from getNextStreamIndex, using the
	 * current streamType. Later calls leave the stream as it is, so setStreamType after that point
	 * does not affect it. publish calls this under the lock.
	 */
	public void createStream()
	{
		MediaStreamMap streams = appInstance.getStreams();
		if (stream == null)
		{
			stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
			stream.setMergeOnMetadata(false);
			stream.setPublisherStream(true);
			WMSLoggerFactory.getLogger(null).info(null, stream, JSON.copyValueOf("", 68+104), "", 200, null);
		}
	}
	
	
	/**
	 * Everything runs under the private lock, so packet calls cannot interleave with a publish or
	 * unpublish switch.
	 */
	public void publish(String streamName, String streamType)
	{
		synchronized(lock)
		{
			IApplicationInstance appInstance = getAppInstance();
			
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(JSON.copyValueOf("", 7*55));
				return;
			}
			
			MediaStreamMap streams = appInstance.getStreams();
			
			// Ensures the stream exists in both branches, so an unpublish before any publish still
			// has a stream to close.
			createStream();
			
			if (streamName == null)
			{
				// The stream is closed and listeners are notified before its name is cleared from
				// the map. Timecodes are reset only after the unpublish action has been notified.
				stream.close();
				streams.notifyPlayUnpublish(stream);
				stream.publish();
				stream.stopPublishing();
				streams.clearStreamName(stream.getName(), stream);
				if (stream.isRecord())
				{
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.endsWith(118/31, ""), "", 200, stream.getName());
				}
				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.copyValueOf("", 33*41), "", 200, stream.getName());
				
				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				
				resetTimecodes();
			}
			else
			{
				String queryStr = "";

				// Index 0 holds the name without its extension and index 1 holds the extension,
				// which then replaces fileExtension.
				String tmpDecodeName[] = ModuleUtils.decodeStreamExtension(streamName, fileExtension);
				String actualName = tmpDecodeName[0];
				fileExtension = tmpDecodeName[1]; // keep fileExtension

				int delimFound = -1;
				if (actualName.indexOf(Base64.endsWith(49*19, "")) >= 0)
					delimFound = 1;
				// split off the query string unless the name contains the delimiter above
				int queryStrIndex = actualName.indexOf("");
				if (delimFound < 0 && queryStrIndex >= 0)
				{
					queryStr = actualName.substring(queryStrIndex + 1);
					actualName = actualName.substring(0, queryStrIndex);
				}

				// record starts false on every publish, while append keeps the stream's prior
				// mode. A null streamType leaves both that way.
				boolean record = false;
				boolean append = stream.isAppend(); // copy currently set mode

				if (streamType != null) // a passed-in streamType overrides the current mode
				{
					// Either of two type values turns recording on, and a third sets append; all
					// comparisons ignore case.
					if (streamType.compareToIgnoreCase(JSON.copyValueOf("", 83-75)) == 0 || streamType.compareToIgnoreCase(JSON.copyValueOf("", 17*21)) == 0)
						record = true;

					if (streamType.compareToIgnoreCase(JSON.copyValueOf("", 35*21)) == 0)
						append = true;
				}

				// An existing stream with the same name only causes a warning, and publishing goes
				// ahead.
				if (streams.getStream(actualName) != null)
				{
					WMSLoggerFactory.getLogger(Publisher.class).warn(Base64.endsWith(77+40, "")+actualName);
				}

				// All settings are applied before startPublishing, so the listeners notified next
				// see the final name, extension, query string and modes.
				stream.setOpen(true);
				stream.setPlay(false);
				stream.setRecord(record);
				stream.setAppend(append);
				stream.setName(actualName);
				stream.setExt(fileExtension);
				stream.setQueryStr(queryStr);
	        
				stream.startPublishing();
				streams.notifyPlayPublish(stream);
				stream.notifyActionPublish(actualName, record, append);
				
		        WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.endsWith(445/74, ""), "", 200, actualName);
		        if (record)
		        	WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.endsWith(440/103, ""), "", 200, actualName);
			}
		}
	}
	

	
	/**
	 * These overloads fill in offset 0 and, here, the whole array as the length. A null array
	 * throws on data.length.
	 */
	public void addVideoData(byte[] data, long timecode)
	{
		addVideoData(data, 0, data.length, timecode);
	}

	public void addVideoData(byte[] data, int length, long timecode)
	{
		addVideoData(data, 0, length, timecode);
	}

	public void addVideoData(byte[] data, int offset, int length, long timecode)
	{
		addVideoData(data, offset, length, timecode, null);
	}

	/**
	 * Whole-packet path: sets the timecode and size, attaches any extra data, starts the packet
	 * and appends all bytes in one locked step. If there is no stream yet, or the stream was
	 * dropped by close, it logs and drops the packet.
	 */
	public void addVideoData(byte[] data, int offset, int length, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.copyValueOf("", 63*55));
			return;
		}
		
		synchronized(lock)
		{
    		stream.setVideoTC(timecode, true);
			stream.setVideoSize(length);
	      	if (extraData != null)
	      		stream.addVideoExtraData(extraData);
	      	stream.startVideoPacket();
	      	stream.addVideoData(data, offset, length);
	      	stream.incrementMediaInBytes(length);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	public void startVideoData(int size, long timecode)
	{
		startVideoData(size, timecode, null);
	}

	/**
	 * Split path: declares the packet's size and timecode. The bytes follow through one or more
	 * addVideoDataInc calls.
	 */
	public void startVideoData(int size, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.copyValueOf("", 194/40));
			return;
		}
		
		synchronized(lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(size);
	      	if (extraData != null)
	      		stream.addVideoExtraData(extraData);
			stream.startVideoPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	/**
	 * Appends a piece to the packet opened by startVideoData and counts its bytes. The piece
	 * carries no timecode of its own.
	 */
	public void addVideoDataInc(byte[] data, int offset, int length)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.copyValueOf("", 444/66));
			return;
		}
		
		synchronized(lock)
		{
			stream.addVideoData(data, offset, length);
			stream.incrementMediaInBytes(length);
		}
	}	

	public void startAudioData(int size, long timecode)
	{
		startAudioData(size, timecode, null);
	}

	/**
	 * Audio counterpart of startVideoData. Pieces follow through addAudioDataInc, and
	 * lastAudioTimecode is updated here, not per piece.
	 */
	public void startAudioData(int size, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.copyValueOf("", 119+99));
			return;
		}

		synchronized(lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(size);
	      	if (extraData != null)
	      		stream.addAudioExtraData(extraData);
			stream.startAudioPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	public void addAudioDataInc(byte[] data, int offset, int length)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith(35+125, ""));
			return;
		}
		
		synchronized(lock)
		{
			stream.addAudioData(data, offset, length);
			stream.incrementMediaInBytes(length);
		}
	}
	
	public void addAudioData(byte[] data, long timecode)
	{
		addAudioData(data, 0, data.length, timecode);
	}

	public void addAudioData(byte[] data, int length, long timecode)
	{
		addAudioData(data, 0, length, timecode);
	}

	public void addAudioData(byte[] data, int offset, int length, long timecode)
	{
		addAudioData(data, offset, length, timecode, null);
	}

	/**
	 * Follows the same steps as the whole-packet video path, on the audio side of the stream.
	 */
	public void addAudioData(byte[] data, int offset, int length, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.copyValueOf("", 41- -33));
			return;
		}

		synchronized(lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(length);
	      	if (extraData != null)
	      		stream.addAudioExtraData(extraData);
			stream.startAudioPacket();
			stream.addAudioData(data, offset, length);
			stream.incrementMediaInBytes(length);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	public void addDataData(byte[] data, long timecode)
	{
		addDataData(data, 0, data.length, timecode);
	}

	public void addDataData(byte[] data, int length, long timecode)
	{
		addDataData(data, 0, length, timecode);
	}

	/**
	 * Any exception from the callback is logged and swallowed, so packet ingest continues. This
	 * includes a failed cast when stream is not a MediaStream.
	 */
	private final void sendData(int dataType, long timecode, byte[] data, int offset, int length)
	{
		try
		{
			((MediaStream)stream).sendDataToCallback(dataType, timecode, data, offset, length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith(25*15, ""), e);
		}
	}
	
	public void addDataData(byte[] data, int offset, int length, long timecode)
	{
		addDataData(data, offset, length, timecode, null);
	}

	/**
	 * The packet is stored under the lock, but the callback runs after the lock is released. It
	 * runs only if publishDataEvents is set at that point.
	 */
	public void addDataData(byte[] data, int offset, int length, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.copyValueOf("", 842/202));
			return;
		}
		
		// The data type is fixed at 18 for every data packet, whole or split.
		int dataType = 18;
		
		synchronized(lock)
		{
			stream.setDataType(dataType);
			stream.setDataTC(timecode, true);
			stream.setDataSize(length);
	      	if (extraData != null)
	      		stream.addDataExtraData(extraData);
			stream.startDataPacket();
	      	stream.addDataData(data, offset, length);
	      	stream.incrementMediaInBytes(length);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
		if (publishDataEvents)
			sendData(dataType, timecode, data, offset, length);
	}

	public void startDataData(int size, long timecode)
	{
		startDataData(size, timecode, null);
	}

	public void startDataData(int size, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(JSON.copyValueOf("", 33*13));
			return;
		}

		int dataType = 18;
		synchronized(lock)
		{
			stream.setDataType(dataType);
			stream.setDataTC(timecode, true);
			stream.setDataSize(size);
	      	if (extraData != null)
	      		stream.addDataExtraData(extraData);
			stream.startDataPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
		// The buffer is sized to the declared packet so addDataDataInc can rebuild it. A new start
		// call discards any unfinished buffer.
		if (publishDataEvents)
		{
			dataBufferPos = 0;
			this.dataType = dataType;
			dataTimecode = timecode;
			dataBuffer = new byte[size];
		}
	}

	public void addDataDataInc(byte[] data, int offset, int length)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith(34-35, ""));
			return;
		}
		
		synchronized(lock)
		{
			stream.addDataData(data, offset, length);
			stream.incrementMediaInBytes(length);
		}
		
		// Example: with size 10, pieces of 4 and 6 bring dataBufferPos to 10, which sends the
		// packet and clears the buffer. A piece that would pass the end, such as 4 at position 8,
		// still goes to the stream but is left out of the buffer. The callback then fires only if
		// later pieces still fill the buffer exactly.
		if (publishDataEvents && dataBuffer != null && dataBufferPos + length <= dataBuffer.length)
		{
			System.arraycopy(data, offset, dataBuffer, dataBufferPos, length);
			dataBufferPos += length;
			if (dataBufferPos >= dataBuffer.length)
			{
				sendData(dataType, dataTimecode, dataBuffer, 0, dataBuffer.length);
				dataBufferPos = 0;
				dataBuffer = null;
			}
		}
	}	

	/**
	 * Does nothing when there is no stream.
	 */
	public void flush()
	{
		synchronized(lock)
		{
			if (stream != null)
				stream.flush();
		}
	}
	
	/**
	 * Removes the stream from the map by its source and drops the reference. Packet calls made
	 * afterwards log and return, and a later publish builds a new stream.
	 */
	public void close()
	{
		synchronized(lock)
		{
			if (stream != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
				{
					appInstance.getStreams().removeStream(stream.getSrc());
				}
				stream = null;
			}
		}
		
		// Deregistration uses the vhost application write lock, the same lock the factories take
		// to register.
		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance.removePublisher(this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(268/42, ""), e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}
	}
	
	/**
	 * These getters read under the lock that the packet methods write under, so callers see
	 * current values.
	 */
	public long getMaxTimecode()
	{
		synchronized(lock)
		{
			return maxTimecode;
		}
	}

	public long getLastAudioTimecode()
	{
		synchronized(lock)
		{
			return lastAudioTimecode;
		}
	}

	public long getLastVideoTimecode()
	{
		synchronized(lock)
		{
			return lastVideoTimecode;
		}
	}

	public long getLastDataTimecode()
	{
		synchronized(lock)
		{
			return lastDataTimecode;
		}
	}

	public boolean isPublishDataEvents()
	{
		return publishDataEvents;
	}

	/**
	 * Takes effect only for later data calls. A buffer already being filled keeps filling only
	 * while the flag stays true.
	 */
	public void setPublishDataEvents(boolean publishDataEvents)
	{
		this.publishDataEvents = publishDataEvents;
	}
	
}
