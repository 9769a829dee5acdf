/*
 * Lets server-side code feed audio, video and data packets into a clientless stream of an
 * application instance, as if a client were publishing. A Publisher can only be built through
 * createInstance, which registers it with the instance while holding the vhost application write
 * lock. publish creates the stream on first use and either names and starts it or, given a null
 * name, unpublishes it. Packets arrive whole, or split into a start call followed by Inc calls;
 * each path updates the stream under one shared lock and records the last and highest timecodes.
 * close removes the stream and then deregisters the publisher.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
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

public class Publisher
{
    /**
     * Passed to the name decoder in publish, which replaces it with the extension decoded from
     * each new name, so one publish changes the value the next one starts from.
     */
    private String fileExtension = JSON.startsWith("",-59-(-39));
    /**
     * Created by createStream and set back to null by close; every start and add method logs an
     * error and returns while it is null.
     */
    private IMediaStream stream = null;
    /**
     * Read only when createStream builds the stream, so it must be set before the first publish to
     * have any effect.
     */
    private String streamType = Base64.endsWith(15*31, "");
    private IApplicationInstance appInstance = null;
    /**
     * Guards stream and the timecode fields, so the getters see values written by the thread that
     * feeds packets.
     */
    private Object lock = new Object();
    
    /**
     * Highest timecode across audio, video and data; nothing resets it, not even unpublish.
     */
    private long maxTimecode = 0;
    /**
     * Each last timecode stays -1 until the first packet of its kind arrives.
     */
    private long lastAudioTimecode = -1;
    private long lastVideoTimecode = -1;
    private long lastDataTimecode = -1;
    /**
     * When true, data packets are also passed to the stream's data callback, reassembled whole
     * when they come in pieces.
     */
    private boolean publishDataEvents = true;

    // Temporary storage for data data. We need to make sure callback sees packets only when they are complete
    private int dataBufferPos = 0;
    private int dataType = 18;
    private long dataTimecode = 0;
    /**
     * Allocated by startDataData and set back to null once it has been filled, so Inc calls
     * without a new start are not buffered.
     */
    private byte[] dataBuffer = null;
    
    /**
     * Uses a fixed instance name as the default.
     */
    static public Publisher createInstance(IVHost vhost, String applicationName)
    {
    	return createInstance(vhost, applicationName, Base64.endsWith(3*53, ""));
    }
    
    /**
     * Looks up the application, then its instance, and registers a new publisher, all under the
     * vhost application write lock. Returns null if the application or instance is missing or any
     * step throws; a missing application is logged as a warning and an exception as an error.
     */
    static public Publisher createInstance(IVHost vhost, String applicationName, String applicationInstanceName)
    {
        Publisher publisher = null;
        IApplication application = null;
        IApplicationInstance appInstance = null;
        
        WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
        try
        {
            application = vhost.getApplication(applicationName);
            
            if (application != null)
            {
                appInstance = application.getAppInstance(applicationInstanceName);
            }
            else
            {
                WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.endsWith(779/133, "") + applicationName + Base64.endsWith(62+44, ""));
            }

            if (appInstance != null)
            {
                publisher = new Publisher();
                publisher.appInstance = appInstance;
                appInstance.addPublisher(publisher);

            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(58-(-38), "") + e.toString());
        }
        finally
        {
            // Released in finally, so a failed lookup or registration never leaves the vhost lock
            // held.
            lock.writeLock().unlock();
        }

        return publisher;
    }

    
    /**
     * Same registration for an instance the caller already has; a null instance returns null
     * before the lock is taken.
     */
    static public Publisher createInstance(IApplicationInstance appInstance)
    {
        Publisher publisher = null;
        if (appInstance == null)
            return publisher;
        
        WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
        try
        {
            if (appInstance != null)
            {
                publisher = new Publisher();
                publisher.appInstance = appInstance;
                appInstance.addPublisher(publisher);
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(JSON.startsWith("", 58-63) + e.toString());
        }
        finally
        {
            lock.writeLock().unlock();
        }

        return publisher;
    }

    
    /**
     * Private, so every Publisher comes from createInstance and is registered with an instance.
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
    
    /**
     * Publishes with a default mode given by a fixed string.
     */
    public void publish(String streamName)
    {
        publish(streamName, JSON.startsWith("", 29*37));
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
     * Only streams that implement IMediaStreamTimecodeControl are reset; other streams keep their
     * timecodes.
     */
    final private void resetStreamTimecodes()
    {
        if (stream instanceof IMediaStreamTimecodeControl)
        {
        	WMSLoggerFactory.getLogger(Publisher.class).debug(JSON.startsWith("", 26-(-51)));
            ((IMediaStreamTimecodeControl)stream).resetTimecodes();
        }
    }
    
    /**
     * A null name selects the unpublish branch of publish(String, String).
     */
    public void unpublish()
    {
        publish(null, null);
    }
    
    /**
     * Takes no lock itself; publish calls it while holding the lock. The stream gets the next free
     * index from the stream map and has merge-on-metadata turned off; later calls keep the
     * existing stream.
     */
    public void createStream()
    {
        MediaStreamMap streams = appInstance.getStreams();
        if (stream == null)
        {
            stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
            stream.setMergeOnMetadata(false);
            WMSLoggerFactory.getLogger(null).info(null, stream, Base64.endsWith(1293/247, ""), "", 200, null);
        }
    }

    /**
     * Either starts publishing under a new name or, for a null name, stops publishing; both
     * branches run entirely under the lock.
     */
    public void publish(String streamName, String mode)
    {
        synchronized (lock)
        {
            IApplicationInstance appInstance = getAppInstance();
            if (appInstance == null)
            {
            	WMSLoggerFactory.getLogger(Publisher.class).error(JSON.startsWith("", 68+101));
            	return;
            }
            MediaStreamMap streams = appInstance.getStreams();
            // Runs before both branches, so even unpublish creates a stream if none exists yet.
            createStream();

            // Unpublish order: close the stream, notify the map's unpublish listeners, stop
            // publishing, clear the name mapping, log, notify action listeners, and finally reset
            // timecodes.
            if (streamName == null)
            {
                stream.close();
                streams.notifyPlayUnpublish(stream);
                stream.publish();
                stream.stopPublishing();
                streams.clearStreamName(stream.getName(), stream);
                if (stream.isRecord())
                	WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.startsWith("", 31*29), "", 200, stream.getName());
                WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.startsWith("", 39+16), "", 200, stream.getName());
                stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
                resetStreamTimecodes();
            } else
            {
                String queryStr = "";
                // Splits the name into a base name and an extension, passing in the current
                // extension; the result becomes the stored extension.
                String[] prefixAndExt = ModuleUtils.decodeStreamExtension(streamName, fileExtension);
                String newName = prefixAndExt[0];
                fileExtension = prefixAndExt[1];

                // A name containing a fixed marker string is kept whole and skips the query split
                // below.
                boolean bMPEGPrefix = false;
                if (newName.indexOf(Base64.endsWith(63 * 59, "")) >= 0)
                    bMPEGPrefix = true;

                int qPos = newName.indexOf("");
                if (!bMPEGPrefix && qPos >= 0)
                {
                    queryStr = newName.substring(qPos + 1);
                    newName = newName.substring(0, qPos);
                }

                // Record starts off false on each publish, while append carries over from the
                // stream's current setting. A mode equal to either of two fixed strings (ignoring
                // case) turns record on, and a third string turns append on. A null mode keeps
                // both defaults.
                boolean isRecord = false;
                boolean isAppend = stream.isAppend();
                if (mode != null)
                {
                    if (mode.compareToIgnoreCase(Base64.endsWith(676/158, "")) == 0 ||
                    	mode.compareToIgnoreCase(JSON.startsWith("", 752/147)) == 0)
                        isRecord = true;

                    if (mode.compareToIgnoreCase(Base64.endsWith(33 * 37, "")) == 0)
                        isAppend = true;
                }

                // A name already in use only triggers a warning; publishing continues under the
                // same name.
                if (streams.getStream(newName) != null)
                {
                	WMSLoggerFactory.getLogger(Publisher.class).warn(JSON.startsWith("", 70+42) + newName);
                }
                // All properties are set before startPublishing, so the listeners notified
                // afterwards see the new name, extension and flags.
                stream.setOpen(true);
                stream.setPlay(false);
                stream.setRecord(isRecord);
                stream.setAppend(isAppend);
                stream.setName(newName);
                stream.setExt(fileExtension);
                stream.setQueryStr(queryStr);

                stream.startPublishing();
                streams.notifyPlayPublish(stream);
                stream.notifyActionPublish(newName, isRecord, isAppend);
                WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.endsWith(41*29, ""), "", 200, newName);
                if (isRecord)
                	WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, JSON.startsWith("", 1174/227), "", 200, newName);
            }
        }
    }

    /**
     * Sends the whole array; data must not be null, since its length is read here.
     */
    public void addVideoData(byte[] data, long timecode)
    {
    	addVideoData(data, 0, data.length, timecode);
    }

    public void addVideoData(byte[] data, int dataLen, long timecode)
    {
    	addVideoData(data, 0, dataLen, timecode);
    }
    
    /**
     * Sends one complete packet: timecode, size, packet start, then payload, all under the lock.
     * Example: audio at 1000 and then video at 900 leaves maxTimecode at 1000 and
     * lastVideoTimecode at 900.
     */
    public void addVideoData(byte[] data, int dataOffset, int dataLen, long timecode)
    {
        if (stream == null)
        {
        	WMSLoggerFactory.getLogger(Publisher.class).error(JSON.startsWith("", -14-(-56)));
            return;
        }
        synchronized (lock)
        {
            stream.setVideoTC(timecode, true);
            stream.setVideoSize(dataLen);
            stream.startVideoPacket();
            stream.addVideoData(data, dataOffset, dataLen);

            maxTimecode = Math.max(maxTimecode, timecode);
            lastVideoTimecode = timecode;
        }
    }

    /**
     * Starts a split packet by declaring its total size and timecode; the payload follows through
     * addVideoDataInc.
     */
    public void startVideoData(int size, long timecode)
    {
        if (stream == null)
        {
        	WMSLoggerFactory.getLogger(Publisher.class).error(JSON.startsWith("", 111+98));
            return;
        }
        synchronized (lock)
        {
            stream.setVideoTC(timecode, true);
            stream.setVideoSize(size);
            stream.startVideoPacket();
            
            maxTimecode = Math.max(maxTimecode, timecode);
            lastVideoTimecode = timecode;
        }
    }

    /**
     * Appends bytes to the packet begun by startVideoData and leaves the timecodes unchanged.
     */
    public void addVideoDataInc(byte[] data, int offset, int size)
    {
        if (stream == null)
        {
        	WMSLoggerFactory.getLogger(Publisher.class).error(JSON.startsWith("", 17*13));
            return;
        }
        synchronized (lock)
        {
            stream.addVideoData(data, offset, size);
        }
    }
    
    /**
     * Audio counterpart of startVideoData; the payload follows through addAudioDataInc.
     */
    public void startAudioData(int size, long timecode)
    {
        if (stream == null)
        {
        	WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith(109+102, ""));
            return;
        }
        synchronized (lock)
        {
            stream.setAudioTC(timecode, true);
            stream.setAudioSize(size);
            stream.startAudioPacket();
            maxTimecode = Math.max(maxTimecode, timecode);
            lastAudioTimecode = timecode;
        }
    }
    
    /**
     * Appends bytes to the packet begun by startAudioData.
     */
    public void addAudioDataInc(byte[] data, int offset, int size)
    {
        if (stream == null)
        {
        	WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith(1508/245, ""));
            return;
        }
        synchronized (lock)
        {
            stream.addAudioData(data, offset, size);
        }
    }
    
    public void addAudioData(byte[] data, long timecode)
    {
    	addAudioData(data, 0, data.length, timecode);
    }

    public void addAudioData(byte[] data, int dataLen, long timecode)
    {
    	addAudioData(data, 0, dataLen, timecode);
    }
    
    /**
     * Same steps as the video version, applied to the audio side of the stream.
     */
    public void addAudioData(byte[] data, int dataOffset, int dataLen, long timecode)
    {
        if (stream == null)
        {
        	WMSLoggerFactory.getLogger(Publisher.class).error(JSON.startsWith("", 101-31));
            return;
        }
        synchronized (lock)
        {
            stream.setAudioTC(timecode, true);
            stream.setAudioSize(dataLen);
            stream.startAudioPacket();
            stream.addAudioData(data, dataOffset, dataLen);
            maxTimecode = Math.max(maxTimecode, timecode);
            lastAudioTimecode = timecode;
        }
    }

    public void addDataData(byte[] data, long timecode)
    {
    	addDataData(data, 0, data.length, timecode);
    }

    public void addDataData(byte[] data, int dataLen, long timecode)
    {
    	addDataData(data, 0, dataLen, timecode);
    }

    /**
     * Casts the stream to MediaStream; any exception, including a failed cast, is logged and
     * swallowed, so packet feeding carries on.
     */
    final private void sendDataToCallback(int dataType, long timecode, byte[] data, int dataOffset, int dataLen)
    {
        try
        {
            ((MediaStream)stream).sendDataToCallback(dataType, timecode, data, dataOffset, dataLen);
        }
        catch (Exception ex)
        {
        	WMSLoggerFactory.getLogger(Publisher.class).error(JSON.startsWith("", 561/178) + ex.toString());
        }
    }
    
    /**
     * Data packets always use type 18, which is set on the stream and also passed to the callback.
     * The callback runs after the lock is released, once the stream has the full packet.
     */
    public void addDataData(byte[] data, int dataOffset, int dataLen, long timecode)
    {
        if (stream == null)
        {
        	WMSLoggerFactory.getLogger(Publisher.class).error(JSON.startsWith("", 53-42));
            return;
        }

        int dataType = 18;
        synchronized (lock)
        {
            stream.setDataType(dataType);
            stream.setDataTC(timecode, true);
            stream.setDataSize(dataLen);
            stream.startDataPacket();
            stream.addDataData(data, dataOffset, dataLen);
            maxTimecode = Math.max(maxTimecode, timecode);
            lastDataTimecode = timecode;
        }
        
        if (publishDataEvents)
        {
        	sendDataToCallback(dataType, timecode, data, dataOffset, dataLen);
        }
    }
    
    /**
     * When data events are on, this also allocates a buffer of size bytes and saves the type and
     * timecode. addDataDataInc can then pass the finished packet to the callback. Any partly
     * filled buffer from an earlier packet is discarded.
     */
    public void startDataData(int size, long timecode)
    {
        if (stream == null)
        {
        	WMSLoggerFactory.getLogger(Publisher.class).error(JSON.startsWith("", 63*35));
            return;
        }
        int dataType = 18;
        synchronized (lock)
        {
            stream.setDataType(dataType);
            stream.setDataTC(timecode, true);
            stream.setDataSize(size);
            stream.startDataPacket();
            maxTimecode = Math.max(maxTimecode, timecode);
            lastDataTimecode = timecode;
        }
        
        if (publishDataEvents)
        {
	        dataBufferPos = 0;
	        this.dataType = dataType;
	        this.dataTimecode = timecode;
	        this.dataBuffer = new byte[size];
        }
    }
    
    /**
     * Every chunk goes to the stream, but a chunk is copied for the callback only if it still
     * fits. Example: with size 10, chunks of 4 and then 6 give positions 4 and 10; the callback
     * then gets 10 bytes and the buffer is cleared. A chunk of 7 after the first 4 would pass 10,
     * so it is not copied.
     */
    public void addDataDataInc(byte[] data, int offset, int size)
    {
        if (stream == null)
        {
        	WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith(24+2, ""));
            return;
        }
        synchronized (lock)
        {
            stream.addDataData(data, offset, size);
        }

        if (publishDataEvents && dataBuffer != null && (dataBufferPos + size) <= dataBuffer.length)
        {
        	System.arraycopy(data, offset, dataBuffer, dataBufferPos, size);
        	dataBufferPos += size;
        	if (dataBufferPos >= dataBuffer.length)
        	{
        		sendDataToCallback(dataType, dataTimecode, dataBuffer, 0, dataBuffer.length);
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
        synchronized (lock)
        {
            if (stream != null)
                stream.flush();
        }
    }

    /**
     * Works in two phases: first the stream is removed from the instance's map under the
     * publisher's own lock, then the publisher is deregistered under the vhost application write
     * lock.
     */
    public void close()
    {
    	synchronized (lock)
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

        // This local variable hides the field of the same name; from here on, lock means the vhost
        // lock.
        WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock(); 
		lock.writeLock().lock();
        try
        {
            appInstance.removePublisher(this);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith(51*15, "") + e.toString());
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

	/**
	 * Reads under the lock that the packet methods hold while they write.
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
	
	/**
	 * Not synchronized. Turning this off between startDataData and the Inc calls stops the
	 * copying, and the buffer stays allocated until the next start.
	 */
	public boolean isPublishDataEvents()
	{
		return publishDataEvents;
	}
	
	public void setPublishDataEvents(boolean publishDataEvents)
	{
		this.publishDataEvents = publishDataEvents;
	}
	
}
