/*
 * Receives a repeater stream's video data, reassembles each fixed-size packet, decodes it as a
 * DvrRepeaterHolder and applies the message it carries to the DVR stream manager for the stream.
 * init resolves the stream name, packetizer name and application instance that every later call
 * relies on. addVideoData copies pieces into a buffer under lock until packetSize bytes have
 * arrived. Then, outside the lock, it switches on the holder's repeater type to reset the store,
 * load, add or purge manifest entries, change state, or take over the packetizer. A pending reset,
 * true at construction and set again by close, makes the next video piece drop any partial packet
 * and rebuild the live stream packetizer as a repeater edge.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> logClass = DvrLiveRepeaterReceiver.class;
	
	/**
	 * Turns on the extra info logging in init and in several repeater-type branches; init reads it
	 * from a DVR property, with false as the default.
	 */
	private boolean debugLogging = false;
	
    private IMediaStream stream = null;
    /**
     * Packet being assembled; null between packets, and allocated at packetSize when the first
     * piece of a packet arrives.
     */
    private byte[] videoBuffer = null;
    private String streamName = null;
    private String packetizerName = null;
    private IApplicationInstance appInstance = null;
    /**
     * Starts true, so the very first video piece also refreshes the packetizer; addVideoData
     * clears it and internalResetStream sets it again, always under lock.
     */
    private boolean resetPending = true;
    /**
     * Ensures the missing-key error for encrypted packets is logged only once per receiver.
     */
    private boolean warnEncryption = true;
    /**
     * Guards resetPending, videoBuffer and videoLevel across addVideoData, getVideoMissing and
     * internalResetStream.
     */
    private Object lock = new Object();
     
    @Override
    public void init(IMediaStream stream)
    {
        super.init(stream);
        this.stream = stream;
        // addVideoData dereferences appInstance without a null check, so init must run before any
        // video arrives.
        appInstance = this.stream.getStreams().getAppInstance();
        
        // repeater debug logging is switched on through the DVR properties
		debugLogging = appInstance.getDvrProperties().getPropertyBoolean(Base64.endsWith(27 * 33, ""), debugLogging);

        streamName = this.stream.getName();
		// The raw name is parsed as a media caster id and only its name part is used from here on.
		MediaCasterStreamId  streamItem = MediaCasterItem.parseIdString(streamName);
		String streamNameStr =streamItem.getName();
	
		
		// A name containing the marker string is decoded as a URL; if decoding returns null,
		// streamName keeps the full unparsed name from getName rather than the parsed part.
		if (streamNameStr.indexOf(Base64.endsWith(43 * 11, ""))>=0)
		{
			 String finalStreamName = LiveMediaStreamURL.decodeURLToStreamName(streamNameStr);
			 if (finalStreamName != null)
				 streamName = finalStreamName;
		}
		else
			streamName = streamNameStr;
		
    	// Fixed for the receiver's life and used both to replace the packetizer and to look up the
    	// DVR stream manager.
    	packetizerName= this.stream.getLiveStreamPacketizer();
        if (debugLogging)
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(61 * 27, ""), JSON.copyValueOf("", 51 * 29), this.getContextStr(), streamName, packetizerName));
    }

    /**
     * Builds the prefix for log lines: application name, instance name and stream name joined with
     * empty separators, or a fixed prefix plus the stream name when appInstance is not set.
     */
    public String getContextStr()
    {
        String contextStr;
        if (appInstance != null)
        	contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
        else
        	contextStr = Base64.endsWith(55 * 63, "")+streamName;
        
    	return contextStr;
    }
    
    /**
     * Only raises the flag; dropping the partial packet and refreshing the packetizer happen on
     * the next addVideoData call.
     */
    protected void internalResetStream()
    {
        WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(35 * 45, "") + this.getContextStr() + "" + packetizerName + ""); 
        synchronized(lock)
        {
        	resetPending = true;
        }
    }
    
    @Override
    public void close()
    {
        super.close();
        WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(18 + 101, ""), JSON.copyValueOf("", -2 - -35), this.getContextStr()));
        // Removes the packetizer and then flags a reset, so if video arrives again the partial
        // packet is discarded and a fresh repeater-edge packetizer is created.
        stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
        internalResetStream();
    }

    @Override
    public void resetTimecodes()
    {
        super.resetTimecodes();
        WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 1183 / 207), JSON.copyValueOf("", 46 - -30), this.getContextStr()));
    }
   
    /**
     * Replaces the stream's live packetizer with a newly created one marked as repeater edge; the
     * remove and the create run together under the map's packetizer lock. Exceptions are logged
     * and not rethrown.
     */
    private final void refreshLiveStreamPacketizer()
    {
        MediaStreamMap streams = stream.getStreams();
        WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith(39 * 37, ""), JSON.copyValueOf("", 23 * 63), this.getContextStr(), streamName, packetizerName));
        try
        {
            synchronized(streams.getLiveStreamPacketizerLock())
            {
                streams.removeLiveStreamPacketizer(streamName, packetizerName); // make sure the packetizer is fresh
                ILiveStreamPacketizer storePacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
                storePacketizer.setRepeaterEdge(true);
            }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", -21 + 40) + e.toString());
        }
    }

    /**
     * Bytes still needed to finish the current packet, for example packetSize 100 after 30 bytes
     * gives 70; audio and data levels are read without the lock.
     */
    public int getAudioMissing(int audioPacketSize)
    {
    	return audioPacketSize - audioLevel;
    }

    public int getDataMissing(int dataPacketSize)
    {
    	return dataPacketSize - dataLevel;
    }

    public int getVideoMissing(int videoPacketSize)
    {
    	synchronized(lock)
        {
    		return videoPacketSize - videoLevel;
    	}
    }

    /**
     * Audio bytes are counted but not stored; the level wraps to 0 once it reaches packetSize, so
     * a 100-byte packet arriving as 60 then 40 ends at level 0.
     */
    public void addAudioData(byte buf[], int offset, int len, int packetSize, long timecode)
    {
		audioLevel += len;
		if (audioLevel >= packetSize)
		{
			audioLevel = 0;
		}
    }

    public void addDataData(byte buf[], int offset, int len, int packetSize, long timecode)
    {
		dataLevel += len;
		if (dataLevel >= packetSize)
		{
		    dataLevel = 0;
		}
    }

    /**
     * Example: packetSize 500 arriving as 200 and then 300 bytes copies to offsets 0 and 200.
     * After the second piece videoLevel reaches 500, the buffer is handed off as videoPacket and
     * cleared, and decoding runs after the lock is released.
     */
    public void addVideoData(byte buf[], int offset, int len, int packetSize, long timecode)
    {
        boolean newPacket = false;
        byte[] videoPacket = null;
        synchronized(lock)
        {
            // A pending reset discards any partial packet and schedules a packetizer refresh,
            // which runs after the lock is released.
            if (resetPending == true)
            {
                // clear the buffer
                newPacket = true;
                videoBuffer = null;
                resetPending = false;
            }
            if (videoBuffer == null)
            {
                videoBuffer = new byte[packetSize];
                videoLevel = 0;
            }

            try
            {
                // If the copy throws, the error is logged but videoLevel still advances by len
                // below, so the packet can still complete.
                System.arraycopy(buf, offset, videoBuffer, videoLevel, len);
            }
            catch(Exception e)
            {
            	WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 9 - -43) + getContextStr() + "" + packetizerName + "", e);
            }

            videoLevel += len;
            // Using >= rather than == means a piece that overshoots packetSize also closes the
            // packet.
            if (videoLevel >= packetSize)
            {
                videoPacket = videoBuffer;
                videoLevel = 0;
                videoBuffer = null;
            }
        }
        
        if (newPacket)
        	refreshLiveStreamPacketizer();
        
        try
        {
            if (videoPacket != null)
            {
            	boolean allowProvisionalEdge = false;
            	// The DVR property defaults to false; its negation is passed as the last argument
            	// of getStreamManager.
            	boolean singleInstanceMode = appInstance.getDvrProperties().getPropertyBoolean(JSON.copyValueOf("", 38 + 58),allowProvisionalEdge);
            	
                IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, packetizerName, streamName,!singleInstanceMode);
                
                // Only managers extending DvrStreamManagerBase are fed; with any other manager, or
                // none, the packet is dropped.
                if (dvrStreamManager != null && (dvrStreamManager instanceof DvrStreamManagerBase))
                {
                	// The touch timestamp is refreshed on every complete packet, before decoding.
                	dvrStreamManager.touch(System.currentTimeMillis()); // keep the dvrStreamManager awake on repeaters
                	
                	// The manager's shared secret is the decoding key; the key id comes from an
                	// application property and is null when unset.
                	String liveRepeaterKey = dvrStreamManager.getEncryptionRepeaterSharedSecret();
                	String repeaterKeyId = dvrStreamManager.getApplicationInstance().getProperties().getPropertyStr(Base64.endsWith(100 + 84, ""),null);
                	boolean encryptedRepeater = DvrRepeaterHolder.sniffForEncryption(videoPacket,0,videoPacket.length);
                	// An encrypted packet arriving without a key is dropped, and only the first
                	// such packet is logged.
                	if (encryptedRepeater && StringUtils.isEmpty(liveRepeaterKey))
                	{
    	                if (warnEncryption)
    	                {
    	                	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith(81 + 16, ""), Base64.endsWith(27 * 59, ""), getContextStr(), JSON.copyValueOf("", 16 + 10)));
    	                	warnEncryption = false;
    	                }
                	}
                	else
                	{
                		// A null result from deserialize means the packet is ignored.
                		DvrRepeaterHolder repeaterHolder = DvrRepeaterHolder.deserialize(videoPacket, 0, videoPacket.length, liveRepeaterKey, repeaterKeyId);
                    	
                		if (repeaterHolder  != null)
                		{
                			String streamNameIn = repeaterHolder.getVersionedStreamName();
                			
                			if (debugLogging)
                			{
                				String repeaterTypeStr = DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType());
                				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 520 / 127), getContextStr(), streamNameIn, repeaterTypeStr, repeaterHolder));
                			}
                            MediaStreamMap streams = stream.getStreams();
                			
                            // The repeater type selects which manager call receives the holder's
                            // payload, always under the versioned stream name; type 1 is accepted
                            // and does nothing, and unknown types are logged as errors.
                            switch(repeaterHolder.getRepeaterType())
                            {
	                            case 1:
	                            	break;

	                            // Type 3 resets the whole DVR stream held by the manager.
	                            case 3:
		                        	 if (debugLogging)
		                        	 {
		                        		 String repeaterTypeStr = DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType());
		                        		 WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 4 + 21), getContextStr(), streamNameIn, repeaterTypeStr));
		                        	 }
		                        	 dvrStreamManager.resetStream();
		                        	 break;

	                            // Type 4 hands over the holder's manifest; types 8 and 9 below
	                            // call initialManifestEnd and pass the DVR window.
	                            case 4:
		                            	dvrStreamManager.initialManifest(streamNameIn, repeaterHolder.getManifest());
	                            	break;
	    
		                         // Type 5 adds manifest entries together with the origin's
		                         // repeater context.
		                         case 5:
    		                        	  	   dvrStreamManager.addManifestEntries(streamNameIn, repeaterHolder.getManifestEntries(),repeaterHolder.getOriginRepeaterContext());
	    		                            	break;
	    			
		                        // Type 6 purges the entry ranges carried by the holder.
		                        case 6:
	                            	  DvrManifestEntryRangeGroup entryRanges = repeaterHolder.getEntryRanges();
	                            	  if (debugLogging)
	                            	  {
	                            		  String repeaterTypeStr = DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType());
	                            		  WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 63 * 21), getContextStr(),streamNameIn,repeaterTypeStr,entryRanges));
	                            	  }
	                            	  dvrStreamManager.purgeManifestEntries(streamNameIn,entryRanges);
	    		                        	break;
	    			
		                         // Type 7 passes the holder's state to the manager.
		                         case 7:
		                        	 if (debugLogging)
		                        	 {
		                        		 	String repeaterTypeStr = DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType());
		                        		 	WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 74 + 21), getContextStr(), streamNameIn, repeaterTypeStr,repeaterHolder.getState())); 
		                        	 }
		                        	 dvrStreamManager.stateChange(streamNameIn,repeaterHolder.getState());
	    			            	 break;
	    			            	 
	                        case 8:
	                        	dvrStreamManager.initialManifestEnd(streamNameIn);
	                        	break;

	                         case 9:
	                        	 dvrStreamManager.initialAttributes(streamNameIn,repeaterHolder.getDVRWindow());
		                         break;
		                         
		                         // Type 10 removes the stream store for the versioned name.
		                         case 10:
		                        	 if (debugLogging)
		                        	 {
		                        		 String repeaterTypeStr = DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType());
		                        		 WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.copyValueOf("", 4 + 29), getContextStr(), streamNameIn, repeaterTypeStr));
		                        	 }
		                        	 dvrStreamManager.removeStreamStore(streamNameIn);
				                         break;
	                        	
	                        // Type 100 carries a text message: one value replaces the packetizer
	                        // with a repeater-edge one, another adds a heartbeat item, and any
	                        // other value is ignored. A null message throws and is caught by the
	                        // outer catch.
	                        case 100:
	                    	
	                    		String message = repeaterHolder.getRepeaterMessage();
	                    		if (message.equals(JSON.copyValueOf("", 31 + 118)))
	                    		{
		                        	// become the repeater edge	
		                    		synchronized(streams.getLiveStreamPacketizerLock())
		                            {
		                                streams.removeLiveStreamPacketizer(streamName, packetizerName); // force stream owner
		                                ILiveStreamPacketizer storePacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
		                                storePacketizer.setRepeaterEdge(true);

		                               	dvrStreamManager = (IDvrStreamManager) storePacketizer;
		                         	}
	                    		}
	                    		else
		                    		if (message.equals(Base64.endsWith(115 - 22, "")))
		                    		{
		                    			dvrStreamManager.addRepeaterHeartBeatItem();
		                    		}
	                    		
	                    		break;
	                    		
	                        default:
	                        	WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(402 / 58, "")+repeaterHolder.getRepeaterType()+""+getContextStr() + "" + packetizerName + "");
	                        	break;
                            }
                		}
                	}
                }
            }
        }
        catch(Exception e)
        {
            // Any failure while decoding or applying a packet is logged; that packet is lost, and
            // the next one starts in an empty buffer.
            WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 121 / 34)+getContextStr() + JSON.copyValueOf("", -65 - 4), e); 
        }
    }

}
