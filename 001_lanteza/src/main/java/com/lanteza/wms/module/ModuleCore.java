/*
 * Carries out stream commands sent by a connected client. Each command has one public method
 * taking the client, the request and an AMF parameter list, and the command's own arguments are
 * read from index 3 onward. Most handlers get the stream map from the client's application
 * instance, find the target stream by the request's source id or by a parsed id, and change that
 * stream while holding a lock on it. Replies go back either through sendResult or as reply objects
 * added to the client's response-function queue. Stream names are prepared the same way
 * throughout: an optional play-alias lookup, then extension decoding, then an optional split into
 * name and query string.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * getAppInstance, sendResult, getParamString, getParamBoolean and getLogger are called unqualified
 * and come through ModuleBase; every handler here is static except getStreamBitrate.
 */
public class ModuleCore extends ModuleBase
{
	/**
	 * Asks the map for the next free index for this client, then creates a stream at that index;
	 * the true argument to getStream is what makes it create one. The id is stored as the client's
	 * last stream id and returned by sendResult, even when getStream gave null.
	 */
	static public void createStream(IClient client, RequestFunction function, AMFDataList params)
	 {
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int streamId = streams.getNextStreamIndex(client);
		IMediaStream stream = streams.getStream(client, streamId, true);
		// The info line is logged only when a stream object exists and the client is still
		// connected; recording and replying below happen in either case.
		if (stream!=null && client.isConnected())
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,Base64.endsWith(1013/214,""),"",200,JSON.copyValueOf("",43 * 57)+client.getStreamType()+Base64.endsWith(1517,"")+streamId);
		((Client)client).setLastStreamId(streamId);
		sendResult(client, params, streamId);
	}
	
	/**
	 * Builds a fresh stream at an id the client chooses, instead of one the map picks; no reply is
	 * sent.
	 */
	static public void initStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int streamId = 0;
		// The id is read only when index 3 exists and is an AMF number, which arrives as a Double.
		// intValue truncates it, so 3.9 becomes 3.
		if (params.size()>=4)
		{
			AMFData p = params.get(3);
			if(p.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				streamId = ((Double)p.getValue()).intValue();
			}
		}
		// A missing, non-numeric, zero or negative id leaves streamId at 0 and the method does
		// nothing.
		if (streamId>0)
		{
			// If a stream is already at this id, it is closed on the client and removed from the
			// map first, so the getStream call with true below always makes a new object rather
			// than reusing the old one.
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream!=null)
			{
				((Client)client).closeOpenStream(stream);
				streams.removeStream(client, streamId);
			}
			stream = streams.getStream(client, streamId, true);
			if(stream != null)
			{
				if (client.isConnected())
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,Base64.endsWith(-11-11,""),"",200,Base64.endsWith(14+39,"")+client.getStreamType()+Base64.endsWith(31+39,"")+streamId);
				((Client)client).setLastStreamId(streamId);
			}
        }
	}
	
	/**
	 * Frees a stream name by its name, not by id. When fewer than four parameters arrive, the
	 * default assigned here is never used and nothing happens.
	 */
	static public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{ 
		String streamName = JSON.copyValueOf("",22-(-35));
		if (params.size()>=4) 
		{ 
			streamName = getParamString(params, 3); 
			
			MediaStreamMap streams = getAppInstance(client).getStreams(); 
			String queryStr = ""; 
	        String streamExt = MediaStream.BASE_STREAM_EXT; 
			if (streamName != null) 
			{ 
	            // decodeStreamExtension returns a two-element array, the name without its
	            // extension and the extension, with BASE_STREAM_EXT used as the default extension.
	            String[] streamNameAr = ModuleUtils.decodeStreamExtension(streamName, streamExt); 
	            streamName = streamNameAr[0]; 
	            streamExt = streamNameAr[1]; 
	            // When the name contains the looked-up marker string, it is left whole. Otherwise
	            // the text after pos becomes the query string and the text before it becomes the
	            // name.
	            boolean hasModifiers = streamName.indexOf(Base64.endsWith(33*45,""))>=0; 
				int pos = streamName.indexOf(""); 
				if(!hasModifiers && pos>=0) 
				{ 
	                queryStr = streamName.substring(pos+1); 
					streamName = streamName.substring(0, pos); 
				} 
			} 
			
			boolean closeFlag = true; 
			
			// The one-argument getStream finds a stream by name across the map, so a stream owned
			// by another client can be matched.
			IMediaStream stream = streams.getStream(streamName); 
			if (stream!=null) { 
				IClient streamClient = stream.getClient(); 
				// A matched stream with an owning client is closed through that owner's
				// closeOpenStream. closeFlag is cleared after the try block, so the name is not
				// cleared from the map even when the close throws and is only logged.
				if (streamClient!=null) 
				{ 
	                try 
	                { 
	                    ((Client)streamClient).closeOpenStream(stream); 
	                } 
					catch (Exception e) 
	                { 
	                    getLogger().error(Base64.endsWith(15+4,"")+streamName+Base64.endsWith(-61-(-8), ""), e); 
	                } 
					closeFlag = false; 
				} 
			} 
			
			// The name is cleared from the map only when no stream with an owner was found,
			// whether or not any stream matched.
			if (closeFlag) { 
				streams.clearStreamName(streamName); 
			} 
			
		} 
	}
	
	/**
	 * Returns the id that createStream or initStream last stored on this client.
	 */
	static public void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
	{
		int streamId = ((Client)client).getLastStreamId();
		sendResult(client, params, streamId);
	}
	
	/**
	 * Parses the id exactly as initStream does. For a positive id, the stream at that id is closed
	 * on this client and then removed from the map, and no reply is sent.
	 */
	static public void deleteStream(IClient client, RequestFunction function, AMFDataList params)
	{
				
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int streamId = 0;
		if (params.size()>=4)
		{
			AMFData p = params.get(3);
			if(p.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				streamId = ((Double)p.getValue()).intValue();
			}
		}
		if (streamId>0)
		{
			IMediaStream stream = streams.getStream(client, streamId);
			((Client)client).closeOpenStream(stream);
			streams.removeStream(client, streamId);
		}
	}
	
	/**
	 * Starts or stops publishing on the stream named by the request's source id. A usable name at
	 * index 3 publishes under that name. A missing name, or one of two reserved values, closes the
	 * stream instead.
	 */
	static public void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		final ResponseFunctions rfs = client.getRespFunctions();
		MediaStreamMap streams = getAppInstance(client).getStreams();
		
		double streamClientId = client.getClientId();
		
		String streamName = null;
		String queryStr = "";
		String streamExt = MediaStream.BASE_STREAM_EXT;
		
		// The request's source id, not a parameter, selects the publishing stream.
		int streamId = function.getSrc();
		if (params.size()>=4)
		{
			AMFData p = params.get(3);
			// A non-string value at index 3 leaves streamName null, which takes the closing branch
			// at the end.
			if(p.getType() == AMFData.DATA_TYPE_STRING)
			{
				streamName = (String)p.getValue();			
				if (streamName!=null)
				{
					streamName = streamName.trim();
					// The name is trimmed first, so surrounding spaces do not stop a
					// case-insensitive match with either reserved value, and such a match turns
					// the call into a close.
					if (streamName.equalsIgnoreCase(JSON.copyValueOf("",629/131)) || streamName.equalsIgnoreCase(JSON.copyValueOf("",36+69)))
						streamName = null;
				}
			}
		}
		
		if (streamName!=null)
		{

			// check for stream extension
            String[] streamNameAr = ModuleUtils.decodeStreamExtension(streamName, streamExt);
            streamName = streamNameAr[0];
            streamExt = streamNameAr[1];
            
            boolean hasModifiers = streamName.indexOf(Base64.endsWith(37+31,""))>=0;
			int pos = streamName.indexOf("");
			if(!hasModifiers && pos>=0)
			{
                queryStr = streamName.substring(pos+1);
				streamName = streamName.substring(0, pos);
			}

			IMediaStream stream = streams.getStream(client, streamId);
			boolean isRecord = false;
			// Append starts from the stream's current flag, so a stream that was appending keeps
			// appending unless the mode argument changes it.
			boolean isAppend = stream==null?false:stream.isAppend();
			
			if(params.size()>=5)
			{
				AMFData p = params.get(4);
				if(p.getType() == AMFData.DATA_TYPE_STRING)
				{
					// The optional mode string at index 4 is split on a looked-up separator, and
					// only its first token is checked, case-insensitively. Two values set record
					// mode and a third sets append mode. Any other value keeps the defaults, which
					// are not recording and the inherited append flag.
					String[] streamTypeArr = ((String) p.getValue()).split(JSON.copyValueOf("",34+92));
					if(streamTypeArr.length > 0)
					{
						if(streamTypeArr[0].compareToIgnoreCase(JSON.copyValueOf("",29*59)) == 0 || streamTypeArr[0].compareToIgnoreCase(JSON.copyValueOf("",315/103)) == 0)
							isRecord = true;
						if(streamTypeArr[0].compareToIgnoreCase(Base64.endsWith(25*57,"")) == 0)
							isAppend = true;
					}
				}
			}
			
			// A named publish on an id with no stream does nothing and sends no reply.
			if (stream!=null)
			{
				// The access check, the replies and every state change happen under the stream's
				// lock, so other handlers that lock the same stream see either the old state or
				// the finished publish.
				synchronized (stream)
				{
	
					// Element 1 of the access array is the publish permission used throughout this
					// method. The play, switch and stop paths read element 0 instead.
					boolean[] bAccess = stream.getAccess(client, streamName);
					
					ResponseFunction rf = null;
					// The reply goes to the stream's owning client and uses the stream's own reply
					// AMF object, and its source is set to this stream id so it matches the
					// stream.
					rf = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					rf.createDefaultMessage(Base64.endsWith(-51-(-29),""), 0.0);
					rf.setSrc(streamId);
					
					AMFDataObj res;
					if (bAccess[1])
					{
	
						// The granted reply has four entries: three looked-up keys with looked-up
						// values, the third value placed before the stream name, and the
						// publishing client's id as a number.
						res = new AMFDataObj();
						res.put(JSON.copyValueOf("",21*21), new AMFDataItem(JSON.copyValueOf("",5*51))); 
						res.put(Base64.endsWith(536/97,""), new AMFDataItem(JSON.copyValueOf("",27*53)));
						res.put(JSON.copyValueOf("",34+34), new AMFDataItem(Base64.endsWith(812/117,"")+streamName+""));
						res.put(Base64.endsWith(764/232,""), new AMFDataItem(streamClientId));
						rf.addBody(res);
						
						// An empty byte payload with doBreak set is queued before the granted
						// reply, because rfPublishStopped is added to the queue ahead of rf.
						byte buff[] = {};
						ResponseFunction rfPublishStopped = new ResponseFunction(client);
						rfPublishStopped.addBytes(buff);
						rfPublishStopped.doBreak = true;
						rfs.add(rfPublishStopped);
						
						// Marks the stream so that a publish-stop event is logged when it later
						// stops.
						stream.setSendPublishStopLogEvent(true);
	
					}
					else
					{
						// The refused reply has the same four-entry shape with different looked-up
						// values. No state changes, and the refusal is logged below with code 401.
						res = new AMFDataObj();
						res.put(JSON.copyValueOf("",10-(-28)), new AMFDataItem(JSON.copyValueOf("",7-(-22)))); 
						res.put(JSON.copyValueOf("",91-49), new AMFDataItem(Base64.endsWith(267/51,"")));
						res.put(Base64.endsWith(31*19,""), new AMFDataItem(JSON.copyValueOf("",-54-25)+streamName+""));
						res.put(JSON.copyValueOf("",251/52), new AMFDataItem(streamClientId));
						rf.addBody(res);
					}
					
					rfs.add(rf);
					
					if (bAccess[1])
					{
						// On a granted publish the stream is set open and given its mode flags and
						// its parsed name, extension and query string before it is registered on
						// the client as a published stream.
						stream.setOpen(true);
						stream.setRecord(isRecord);
						stream.setAppend(isAppend);
						stream.setName(streamName);
						stream.setExt(streamExt);
						stream.setQueryStr(queryStr);
						
						((Client)client).addPublishStreams(stream);
			
						if (bAccess[1])
						{
							// When recording, a second reply is queued after the first and a
							// record-stop log event is armed. Play streams are told about the new
							// publish only when not recording.
							if (isRecord)
							{
								// start recording
								rf = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
								rf.createDefaultMessage(JSON.copyValueOf("",-29-(-13)), 0.0);
								rf.setSrc(streamId);
								
								res = new AMFDataObj();
								res.put(JSON.copyValueOf("",45*29), new AMFDataItem(JSON.copyValueOf("",63-(-54))));
								res.put(Base64.endsWith(55*43,""), new AMFDataItem(JSON.copyValueOf("",56-37)));
								res.put(Base64.endsWith(13*39,""), new AMFDataItem(Base64.endsWith(45*43,"")+streamName+""));
								res.put(Base64.endsWith(-11-(-35),""), new AMFDataItem(streamClientId));
								rf.addBody(res);
								
								rfs.add(rf);
								
								stream.setSendRecordStopLogEvent(true);
								
							}
							else
							{
								// notify that stream has been published to all play streams
								streams.notifyPlayPublish(stream);
							}
						}
						
						// notify that stream has been published
						stream.startPublishing();
						
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,Base64.endsWith(1042/205,""),"",200,streamName);
						
						if(isRecord)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,Base64.endsWith(283/44,""),"",200,streamName);
						
						// Listeners are told about the publish last, with the final name, record
						// flag and append flag.
						stream.notifyActionPublish(streamName, isRecord, isAppend);
	
					} 
	
					// log the denied publish request
					if (!bAccess[1])
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,JSON.copyValueOf("",419/79),"",401,streamName);			
					
				}
			} 
		} 
		else 
		{ 
			// The no-name branch closes this client's stream at the source id, if there is one,
			// without a reply.
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream!=null) { 
			    ((Client)client).closeOpenStream(stream); 
			} 
		} 

	}
	
	/**
	 * The command is accepted and ignored: no state changes and no reply.
	 */
	static public void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params)
	{}
	
	/**
	 * Changes the name of an existing play stream when access element 0 allows it. When access is
	 * refused, a four-entry reply goes to the stream's owner, sourced from the stream's own id,
	 * and the refusal is logged with code 401. A null stream does nothing.
	 */
	static private void switchStreamName(IClient client, IMediaStream stream, String streamName, String pStreamName, String streamExt, String queryStr, double streamNameParamAsNumber, double streamNameParamAsNumberLen, int streamNameParamAsNumberType)
	{
		final ResponseFunctions rfs = client.getRespFunctions();
		double streamClientId = client.getClientId();
		
		getAppInstance(client);
		if (stream!=null)
		{
			synchronized (stream)
			{
				boolean[] bAccess = stream.getAccess(client, streamName);
				if (bAccess[0])
				{
					// All the parsed play arguments go to switchName unchanged. The two doubles
					// are the start and length from play or play2, and the int is the play type,
					// 12 or 13 on this path.
					stream.switchName(streamName, pStreamName, streamExt, queryStr, streamNameParamAsNumber, streamNameParamAsNumberLen, streamNameParamAsNumberType);
				} 
				else
				{
					ResponseFunction rf = null;
					rf = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
					rf.createDefaultMessage(Base64.endsWith(442/64,""), 0.0);
					rf.setSrc(stream.getSrc());
					
					AMFDataObj res;
                    res = null;
					res = new AMFDataObj();
					res.put(Base64.endsWith(1023/185,""), new AMFDataItem(JSON.copyValueOf("",51+65))); 
					res.put(JSON.copyValueOf("",506/100), new AMFDataItem(Base64.endsWith(45-(-56),"")));
					res.put(JSON.copyValueOf("",555/140), new AMFDataItem(JSON.copyValueOf("",-57-(-3))+streamName+""));
					res.put(JSON.copyValueOf("",19*33), new AMFDataItem(streamClientId));
					rf.addBody(res);

					rfs.add(rf);
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,Base64.endsWith(378/58,""),"",401,streamName);

				}
			}
		}
		
	}
    
    /**
     * Matches switchStreamName in every step except that a granted request calls stopName. It is
     * reached for play type 10.
     */
    static private void stopStreamName(IClient client, IMediaStream stream, String streamName, String pStreamName, String streamExt, String queryStr, double streamNameParamAsNumber, double streamNameParamAsNumberLen, int streamNameParamAsNumberType)
    {
		final ResponseFunctions rfs = client.getRespFunctions();
		double streamClientId = client.getClientId();

		getAppInstance(client);
		if (stream!=null)
		{
			synchronized (stream)
			{
				boolean[] bAccess = stream.getAccess(client, streamName);
				if (bAccess[0])
				{
					// The arguments are handed over as parsed. Here the play type is always 10.
					stream.stopName(streamName, pStreamName, streamExt, queryStr, streamNameParamAsNumber, streamNameParamAsNumberLen, streamNameParamAsNumberType);
				}
				else 
				{
					
					ResponseFunction rf = null;
					rf = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
					rf.createDefaultMessage(Base64.endsWith(57*29,""), 0.0);
					rf.setSrc(stream.getSrc());
					
					AMFDataObj res;
                    res = null;
					res = new AMFDataObj();
					res.put(JSON.copyValueOf("",86-40), new AMFDataItem(JSON.copyValueOf("",45*11))); 
					res.put(JSON.copyValueOf("",117-21), new AMFDataItem(JSON.copyValueOf("",1051/250)));
					res.put(JSON.copyValueOf("",-53-17), new AMFDataItem(JSON.copyValueOf("",855/148)+streamName+""));
					res.put(JSON.copyValueOf("",60-33), new AMFDataItem(streamClientId));
					rf.addBody(res);
					
					rfs.add(rf);
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,Base64.endsWith(82+67,""),"",401,streamName);			

                }
			}
		}
    }
	
	/**
	 * Sets up playback of a name on an existing stream. param is the start, param2 the length and
	 * param3 the play type. A refused access check sends a four-entry reply to the stream's owner
	 * and logs 401.
	 */
	private static void playStream(IClient client, IMediaStream stream, String streamName, String pStreamName, String streamExt, String queryStr, double param, double param2, int param3)
	{

		final ResponseFunctions rfs = client.getRespFunctions(); 
		double streamClientId = client.getClientId();
        
        IApplicationInstance appInstance = getAppInstance(client);
        if (stream!=null)
        {
	        synchronized (stream)
	        {
	            
	            boolean[] bAccess = stream.getAccess(client, streamName);
	            if (bAccess[0])
	            {
	            	// The stream is marked open and playing, and it takes the full name arguments
	            	// before the player is touched, so the player and getName see the new name.
	            	stream.setOpen(true);
	            	stream.setPlay(true);
	            	stream.setName(streamName, pStreamName, streamExt, queryStr, param, param2, param3);
	                // getName is read back after setName, and that value, not the requested name,
	                // is the key used for addPlayStreamByName below.
	                String internalStreamName = stream.getName();
	                
	                IMediaStreamPlay playStream = stream.getPlayer();
	                
	                // Types 1 and 3 start playback. The client's fast-play settings are moved onto
	                // the stream and then cleared on the client, so they apply to this play only.
	                // The stream is registered on the client, and the player is reset with true,
	                // interrupted, then started.
	                if (param3==1 || param3==3) {
	                	
	                	stream.setFastPlaySettings(client.getFastPlaySettings());
	                	client.clearFastPlaySettings();
	                	
		                ((Client)client).addPlayStreams(stream);
		                if (playStream!=null)
		                {
		                	playStream.reset(true);
		                	playStream.interruptPlay();
		                    playStream.startPlay();
		                }
		                appInstance.addPlayStreamByName(stream, internalStreamName); // associates the current play stream with this streamName
					} else if (param3==0 || param3==2) {
		                if (playStream!=null)
		                {
		                    playStream.reset(false);
		                }
						
					}
	                
	
	            } 
	            else 
	            {
					ResponseFunction rf = null;
					rf = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
					rf.createDefaultMessage(Base64.endsWith(723/104,""), 0.0);
					rf.setSrc(stream.getSrc());
					
					AMFDataObj res;
                    res = null;
					res = new AMFDataObj();
					res.put(JSON.copyValueOf("",525/92), new AMFDataItem(JSON.copyValueOf("",39+7))); 
					res.put(JSON.copyValueOf("",1246/189), new AMFDataItem(Base64.endsWith(458/82,"")));
					res.put(JSON.copyValueOf("",5*37), new  AMFDataItem(JSON.copyValueOf("",47-(-6))+streamName+""));
					res.put(Base64.endsWith(45*57,""), new AMFDataItem(streamClientId));
					rf.addBody(res);
					
					rfs.add(rf);
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,Base64.endsWith(25*45,""),"",401,streamName);
				}

	        }
        }
	}
	
	/**
	 * Handles play requests whose arguments come as one AMF object at index 3. Any other shape
	 * does nothing. Fields are read from that object by looked-up keys instead of by position, and
	 * the request goes to the same three routines that play uses.
	 */
	static public void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			if (params.size()>3 && params.get(3).getType() == AMFData.DATA_TYPE_OBJECT)
			{
				AMFDataObj playInfo = params.getObject(3);
				
		        // The defaults are a looked-up name, start -2, length -1 and play type 1; a type-1
		        // request plays from the defaults when no field overrides them.
		        String streamName = Base64.endsWith(27*21,"");
		        String pStreamName = null;
		
		        String streamExt = MediaStream.BASE_STREAM_EXT;
		        String queryStr = "";
		        
		        double start = -2;
		        double len = -1;
		        
		        // 10 stops the stream name, 12 and 13 switch to it, any other type plays it
		        int playType = 1;
		
		        boolean ok = true;
				
				int streamId = function.getSrc();
				IApplicationInstance appInstance = client.getAppInstance();
				// The stream comes from the request's source id and must exist before play2 is
				// called, because the alias-failure reply below reads its owning client.
				IMediaStream stream = appInstance.getStreams().getStream(client, streamId);
				final ResponseFunctions rfs = client.getRespFunctions();
				double streamClientId = client.getClientId();
	                
                if (playInfo.containsKey(JSON.copyValueOf("",126-102))) {
					streamName = playInfo.getString(Base64.endsWith(88-49,""));
					if (streamName!=null)
					{
						String streamNameNotFound = streamName;
			            // Alias lookup may change the name, and a null result means it did not
			            // resolve. The reply then carries the original name kept in
			            // streamNameNotFound.
			            streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);

	                    if (streamName==null)
						{
	                        ResponseFunction rf = null;
	                        rf = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
	                        rf.createDefaultMessage(Base64.endsWith(19*17,""), 0.0);
	                        rf.setSrc(stream.getSrc());
	                        
	                        AMFDataObj res;
                            res = null;
	                        res = new AMFDataObj();
	                        res.put(Base64.endsWith(35*37,""), new AMFDataItem(Base64.endsWith(17*47,"")));
	                        res.put(JSON.copyValueOf("",125/35), new AMFDataItem(JSON.copyValueOf("",7*29)));
	                        res.put(JSON.copyValueOf("",147/36), new AMFDataItem(JSON.copyValueOf("",26-(-38))+streamNameNotFound+""));
	                        res.put(Base64.endsWith(-51-14,""), new AMFDataItem(streamClientId));
	                        rf.addBody(res);
	                        
	                        rfs.add(rf);
	        				
	            			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,Base64.endsWith(739/185,""),"",401,streamName);
	            			
	                        // Clearing ok blocks the dispatch at the end, but the fields below are
	                        // still parsed.
	                        ok = false; 

	                    }
	                    
					}

	                // A resolved name gets its extension decoded, and its query string is split
	                // off unless it contains the marker string.
	                if (streamName!=null)
                    {

		                // check for stream extension
	                    String[] streamNameAr = ModuleUtils.decodeStreamExtension(streamName, streamExt);
	                    streamName = streamNameAr[0];
	                    streamExt = streamNameAr[1];
	                    
	                    boolean hasModifiers = streamName.indexOf(JSON.copyValueOf("",62+20))>=0;
	        			int pos = streamName.indexOf("");
	        			if(!hasModifiers && pos>=0)
	        			{
	                        queryStr = streamName.substring(pos+1);
	        				streamName = streamName.substring(0, pos);
	        			}

                    }

                }
                
	            if (playInfo.containsKey(Base64.endsWith(-17-32,"")))
				{
					pStreamName = playInfo.getString(Base64.endsWith(116-108,""));
					if (pStreamName!=null)
					{
	                    // The second name is decoded using the extension already found for the
	                    // main name. Only its name part is kept, and any query text after pos is
	                    // dropped instead of stored.
	                    pStreamName = ModuleUtils.decodeStreamExtension(pStreamName, streamExt)[0];
			            boolean hasModifiers = pStreamName.indexOf(Base64.endsWith(1-(-8),""))>=0;
			            int pos = pStreamName.indexOf("");
	                    if(!hasModifiers && pos>=0)
		    			{
	                            pStreamName = pStreamName.substring(0, pos);
	                    }
		                
	                }
	            }
				
				// Length and start are read with getInt, so fractional values from the object are
				// not kept in full, even though both are doubles.
				if (playInfo.containsKey(JSON.copyValueOf("",-52-4)))
					len=playInfo.getInt(Base64.endsWith(224/51,""));

				if (playInfo.containsKey(JSON.copyValueOf("",27*7)))
					start=playInfo.getInt(Base64.endsWith(110+122,""));
				
				// The transition field is compared case-insensitively with five looked-up values,
				// mapped to types 0, 1, 10, 12 and 13. A value that matches none of them leaves
				// the default 1.
				if (playInfo.containsKey(Base64.endsWith(69+25,"")))
				{
					String streamNameParamAsStr = playInfo.getString(Base64.endsWith(145/37,""));
					if (streamNameParamAsStr!=null)
					{
						if (streamNameParamAsStr.equalsIgnoreCase(JSON.copyValueOf("",53*25)))
						{
							playType = 0;
						}
						else if (streamNameParamAsStr.equalsIgnoreCase(JSON.copyValueOf("",12-34)))
						{
							playType = 1;
						}
						else if (streamNameParamAsStr.equalsIgnoreCase(Base64.endsWith(60+82,"")))
						{
							playType = 10;
						}
						else if (streamNameParamAsStr.equalsIgnoreCase(JSON.copyValueOf("",1049/151)))
						{
							playType = 12;
						}
						else if (streamNameParamAsStr.equalsIgnoreCase(JSON.copyValueOf("",41+55)))
						{
							playType = 13;
						}
					}
				}
	
				if (ok) {
		            
		            // Types 12 and 13 switch the name, type 10 stops it, and every other type,
		            // including 0 and 1, goes to playStream.
		            if (playType==12 || playType==13) 
		            {
		            	switchStreamName(client, stream, streamName, pStreamName, streamExt, queryStr, start, len, playType);
		            } 
		            else if(playType==10) 
		            { 
		            	stopStreamName(client, stream, streamName, pStreamName, streamExt, queryStr, start, len, playType);
		            } 
		            else 
		            {
		            	playStream(client,stream,streamName,pStreamName,streamExt,queryStr,start,len,playType);
		            }

				}

			}
			
		}
		catch (Exception e) 
		{ 
			getLogger().error(JSON.copyValueOf("",34-14), e);
		} 
	
	}

	/**
	 * Handles play requests with positional arguments: name at 3, start at 4, length at 5 and a
	 * reset flag or type at 6.
	 */
	static public void play(IClient client, RequestFunction function, AMFDataList params)
	{
		JSON.copyValueOf("",37*27);
		
		String streamName=null;
		String pStreamName=null;
		
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String queryStr = ""; 
		
		double start = -2;
		double len1 = -1;
		
		// 10 stops the stream name, 12 and 13 switch to it, any other type plays it
		int playType = 1;

        boolean ok = true;
		
		// The stream lookup runs before the try block, so an exception from it is not caught by
		// the handler below.
		int streamId = function.getSrc();
		IApplicationInstance appInstance = client.getAppInstance();
		IMediaStream stream = appInstance.getStreams().getStream(client, streamId);
		final ResponseFunctions rfs = client.getRespFunctions();
		double streamClientId = client.getClientId();

		try 
		{
			
			if(params.size()>3)
			{
				AMFData p = params.get(3);
				// A name that is not a string at index 3 ends the call quietly, and nothing is
				// dispatched.
				if(p.getType() == AMFData.DATA_TYPE_STRING)
				{
					String nsn = (String)p.getValue(); 
					
					if (nsn!=null)
					{
						String streamNameNotFound = nsn;
			            // An unresolved alias queues a four-entry reply with the original name to
			            // the stream's owner, logs 401 and clears ok. The rest of the parsing
			            // below is skipped.
			            nsn = ((ApplicationInstance)appInstance).internalResolvePlayAlias(nsn, client);

	                    if (nsn==null)
						{
	                        ResponseFunction rf = null;
	                        rf = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
	                        rf.createDefaultMessage(Base64.endsWith(45*21,""), 0.0);
	                        rf.setSrc(stream.getSrc());
	                        
	                        AMFDataObj res;
                            res = null;
	                        res = new AMFDataObj();
	                        res.put(Base64.endsWith(31*13,""), new AMFDataItem(JSON.copyValueOf("",240/46)));
	                        res.put(JSON.copyValueOf("",3-(-26)), new AMFDataItem(JSON.copyValueOf("",-22-54)));
	                        res.put(Base64.endsWith(136/40,""), new AMFDataItem(Base64.endsWith(-60+111,"")+streamNameNotFound+""));
	                        res.put(Base64.endsWith(106-35,""), new AMFDataItem(streamClientId));
	                        rf.addBody(res);
	                        
	                        rfs.add(rf);
	        				
	            			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,JSON.copyValueOf("",46-28),"",401,nsn);
	            			
	                        ok = false; 

	                    }
	                    
					}

	                if (nsn!=null)
                    {

		                // check for stream extension
	                    String[] streamNameAr = ModuleUtils.decodeStreamExtension(nsn, streamExt);
	                    nsn = streamNameAr[0];
	                    streamExt = streamNameAr[1];

                    }

	                streamName = nsn;

				    if (ok) {
			            // The query string is split off here only after alias resolution and
			            // extension decoding are done, so it is cut from the decoded name.
			            boolean hasModifiers = streamName.indexOf(JSON.copyValueOf("",37*31))>=0;
						int pos = streamName.indexOf("");
						if(!hasModifiers && pos>=0)
						{
	                        queryStr = streamName.substring(pos+1);
							streamName = streamName.substring(0, pos);
						}

	                    if (streamName == null) 
	                    {
	                        streamName = Base64.endsWith(27*45,"");
	                    }
	                        
						// Start and length are taken only when they are AMF numbers and are kept
						// as full doubles. Otherwise they stay at -2 and -1.
						if(params.size()>4)
						{
							p = params.get(4);
							if(p.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								start=(Double)p.getValue();
							}
						}
						if(params.size()>5)
						{
							p = params.get(5);
							if(p.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								len1=(Double)p.getValue();
							}
						}
						// A boolean at index 6 maps true to type 1 and false to type 0. A number
						// is truncated, so 12.0 gives 12 and switches the name, while false gives
						// 0 and only resets the player.
						if(params.size()>6)
						{
							p = params.get(6);
							if(p.getType() == AMFData.DATA_TYPE_BOOLEAN)
							{
								playType = ((Boolean)p.getValue())?1:0;
							}
							else if(p.getType() ==  AMFData.DATA_TYPE_NUMBER)
							{
								playType = ((Double)p.getValue()).intValue();
							}
						}
						
						if (playType==12 || playType==13) 
						{
							switchStreamName(client, stream, streamName, pStreamName, streamExt, queryStr, start, len1, playType);
						}
						else if (playType==10) 
						{
							stopStreamName(client, stream, streamName, pStreamName, streamExt, queryStr, start, len1, playType);
						}
						else
						{
							playStream(client, stream, streamName, pStreamName, streamExt, queryStr, start, len1, playType);
						}
				    } // if ok	
				}
			}
			
		}
		catch (Exception e)
		{
			getLogger().error(JSON.copyValueOf("",-29-28), e);
		}

	}
	
	/**
	 * Closes the stream at the request's source id. It is first removed from the client's play
	 * list if it is playing, otherwise from its publish list. An unknown id does nothing.
	 */
	static public void closeStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams.getStream(client, function.getSrc());
		if (stream!=null)
		{
			if (stream.isPlay())
			{
				((Client)client).removePlayStreams(stream);
			}
			else
				((Client)client).removePublishStreams(stream);
			
			((Client)client).closeOpenStream(stream);
		}
	}
	
	/**
	 * Moves a play stream's position. pos keeps the truncated int for the player and posd keeps
	 * the full double for listeners, so 1500.7 seeks the player to 1500 and reports 1500.7.
	 */
	static public void seek(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams.getStream(client, function.getSrc());
        int pos = 0;
        double posd = 0;
		if(params.size()>=4)
		{
			AMFData p = params.get(3);
			if(p.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				pos = ((Double)p.getValue()).intValue();
                posd = (Double)p.getValue();
			}
		}
		if (stream!=null)
		{
			synchronized (stream)
			{
				// The client's fast-play settings are moved to the stream and cleared on the
				// client before the seek, the same handoff playStream does.
				stream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();
				IMediaStreamPlay playStream = stream.getPlayer();
				if (playStream!=null)
				{
					playStream.seek(pos);
				}
                stream.notifyActionSeek(posd);
			}
		}
	}
	
	/**
	 * Pauses or resumes a play stream. pos is -1 when index 3 is not a boolean, 1 for true and 0
	 * for false, and the player gets that value unchanged.
	 */
	static public void pause(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			int streamId = function.getSrc();
			IApplicationInstance appInstance = getAppInstance(client);
			IMediaStream stream = appInstance.getStreams().getStream(client, streamId);
			
			int pos = -1;
			boolean pause_paused = true;
	        if(params.size()>=4)
			{
				AMFData p = params.get(3);
				if(p.getType() ==  AMFData.DATA_TYPE_BOOLEAN)
				{
					pos = ((Boolean)p.getValue())?1:0;
					pause_paused = (pos == 1);
	            }
			}
			
	        long time = 0;
			if(params.size()>=5)
			{
				AMFData p = params.get(4);
				if(p.getType() == AMFData.DATA_TYPE_NUMBER)
				{
					// The time at index 4 is truncated to a long, so 2500.9 becomes 2500. When it
					// is missing or not a number it stays 0.
					time = ((Double)p.getValue()).longValue();
				}
			}
			
			if (stream!=null)
			{
	            // When no boolean was sent, the paused flag given to listeners is taken from
	            // whether the stream is playing now, so a playing stream reports true.
	            if (pos==-1)
	            	pause_paused = stream.isPlaying();
				synchronized (stream)
				{
					stream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();
					IMediaStreamPlay playStream = stream.getPlayer();
					if (playStream!=null)
					{
						playStream.pause(pos,time);
					}
	                stream.notifyActionPause(pause_paused, time);
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(Base64.endsWith(87-67,""), e);
		}
	}
	
	/**
	 * Sets a stream's buffer time from a numeric argument at index 3, truncated to int, so 2500.9
	 * becomes 2500. A missing or non-numeric value sets 0.
	 */
	static public void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int streamId = function.getSrc();
		int buff = 0;
		if(params.size()>=4)
		{
			AMFData p = params.get(3);
			if(p.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				buff = ((Double)p.getValue()).intValue();
			}
		}
		// Only positive source ids are looked up. Id 0 and an id with no stream both leave
		// everything unchanged.
		if (streamId>0)
		{
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream!=null)
			{
				synchronized (stream)
				{
					stream.setBufferTime(buff);
					WMSLoggerFactory.getLogger(ModuleCore.class).debug(buff+"",null,Base64.endsWith(44+86,""),"",200,""+client.getClientId()+ "" +stream.getSrc()+JSON.copyValueOf("",73-20)+buff+"");
				}
			}
		}
	}
	
	/**
	 * The client id is cast to double so the reply is an AMF number.
	 */
	static public void getClientID(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, (double)client.getClientId());
	}
	
	static public void getVersion(IClient client, RequestFunction function, AMFDataList params)
	{
		// The reply is the product name, a space, the release version, a looked-up separator, and
		// then the build number.
		sendResult(client, params, MediaStreamBase.productName+" "+ReleaseInfo.getVersion()+Base64.endsWith(27+16,"")+ReleaseInfo.getBuildNumber());
	}
	
	/**
	 * Sets the packetizer list on the stream at the request's source id from the string at index
	 * 3, under the stream's lock; ids of 0 or less do nothing.
	 */
	static public void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		
		String packetizerList = getParamString(params, 3);
		
        MediaStreamMap streams = getAppInstance(client).getStreams();
		int streamId = function.getSrc();
		if (streamId>0)
		{
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream!=null)
			{
				synchronized (stream)
				{
					stream.setLiveStreamPacketizer(packetizerList);
				}
			}
		}
	}

	
    /**
     * Passes the packetizer class from index 3 and the list id from index 4 to the stream at the
     * source id, under the same conditions as setLiveStreamPacketizer.
     */
    static public void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
    {
        
        String packetizerClass = getParamString(params, 3);
        String packetizerListId = getParamString(params, 4);
        
        MediaStreamMap streams = getAppInstance(client).getStreams();
        int streamId = function.getSrc();
        if (streamId>0)
        {
            IMediaStream stream = streams.getStream(client, streamId);
            if (stream!=null)
            {
                synchronized (stream)
                {
                    stream.initLiveStreamRepeating(packetizerClass, packetizerListId);
                }
            }
        }
    }

	/**
	 * Returns the list held by the client, not one read from any stream.
	 */
	static public void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}

	
	
	/**
	 * Sets the client's stream type. getStreamBitrate and getStreamLength later use it to pick a
	 * stream-type definition.
	 */
	static public void setStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamType = getParamString(params,3);
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null,null,Base64.endsWith(-24-(-27),""),"",200, streamType);
		client.setStreamType(streamType);
	}
	
	static public void getStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getStreamType());
	}

	
	static public void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int streamId = function.getSrc();
		// A missing argument defaults to true, so a bare call turns audio on.
		boolean received = getParamBoolean(params, 3, true);			
		if (streamId>0)
		{
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream!=null)
			{
				synchronized (stream)
				{
					stream.setReceiveAudio(received);
				}
			}
		}
	}
	
	static public void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int streamId = function.getSrc();
		boolean received=true;
		int fps=-1;
		// A number sets both the flag and the rate. A positive value is the fps, and -1, -2 and -3
		// are kept as they are with video on. Zero or any other negative turns video off with fps
		// -1, so 15 gives on at 15 and 0 gives off.
		if (params.size()>3)
		{
			AMFData p = params.get(3);
			if(p.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				int fpsi = ((Double)p.getValue()).intValue();
				if (fpsi>0)
				{
					received = true;
					fps = fpsi;
				}
				else if (fpsi==-1)
				{
					received = true;
					fps = -1;
				}
				else if (fpsi==-2)
				{
					received = true;
					fps = -2;
				}
				else if (fpsi==-3)
				{
					received = true;
					fps = -3;
				}
				else
				{
					received = false;
					fps = -1;
				}
			}
			// A boolean sets only the on or off flag and resets fps to -1.
			if(p.getType() == AMFData.DATA_TYPE_BOOLEAN)
			{
				received = (Boolean)p.getValue();
				fps = -1;
            }
		}
		if (streamId>0)
		{
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream!=null)
			{
				synchronized (stream)
				{
					// Both setters run under one lock, so another thread holding the stream's lock
					// never sees the new flag with the old rate.
					stream.setReceiveVideo(received);
					stream.setReceiveVideoFPS(fps);
				}
			}
		}
	}
	
    /**
     * Estimates a file's bit rate by opening a media reader on it, dividing its size by its
     * duration, and returning the rate. The rate stays 0.0 when resolution is skipped, no reader
     * exists for the extension or the duration is zero.
     */
    public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
    {
    	double bitsPerSecond=0.0;
    	String resultString = JSON.copyValueOf("",60-(-23));
		String streamType = client.getStreamType();
		// A client with no stream type uses a looked-up default to find the stream-type
		// definition.
		if (streamType == null)
			streamType = resultString;
		
		IApplicationInstance appInstance = client.getAppInstance();
    	boolean skipResolveStreamName = false;
		StreamItem si = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if(si != null)
		{
			// A boolean property of the stream-type definition, default false, can turn off name
			// resolution. The result is then 0.0 with no reader opened.
			skipResolveStreamName = si.getProperties().getPropertyBoolean(Base64.endsWith(1180/238,""), skipResolveStreamName);
		}

        String streamName = getParamString(params, 3);
        
        if(!skipResolveStreamName && streamName!=null)
        {
	        String streamExt = MediaStream.BASE_STREAM_EXT;
	        String queryStr = "";
			
            String[] streamNameAr = ModuleUtils.decodeStreamExtension(streamName, streamExt);
            streamName = streamNameAr[0];
            streamExt = streamNameAr[1];
            
            boolean hasModifiers = streamName.indexOf(JSON.copyValueOf("",41-62))>=0;
			int pos = streamName.indexOf("");
			if(!hasModifiers && pos>=0)
			{
                queryStr = streamName.substring(pos+1);
				streamName = streamName.substring(0, pos);
			}
			
			String newStreamName = null;

			IMediaReader mediaReader = null;
			
            // The reader is chosen by the decoded extension from the virtual host's reader list.
            // When none matches, the warning below is logged and 0.0 is sent.
            mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
                
	        if (mediaReader!=null)
	        {

		        MediaStreamMap streams = appInstance.getStreams();

	            // A disconnected stream is built only so the reader has a named stream with a
	            // client attached. It uses id 0, empty properties, start 0.0, length -1 and type
	            // 1, and it is never added to the map.
	            IMediaStream stream = new MediaStreamDisconnected();
	            stream.init(streams, 0, new WMSProperties());
	            
	            stream.setName(streamName,newStreamName,streamExt,queryStr, 0.0, -1, 1);
				stream.setClient(client);
	            String startStorageDir = client.getAppInstance().getStreamStoragePath();
	            mediaReader.init(client.getAppInstance(), stream, streamExt, startStorageDir, streamName);
	            
	            // The reader's duration is divided by 1000 before use. For example, 1,250,000
	            // bytes with a raw duration of 10000 gives 10.0, and 1,250,000 × 8 / 10.0 gives
	            // 1,000,000 bits per second.
	            double duration = ((double)mediaReader.getDuration())/1000.0;
	            long lengthBytes = mediaReader.getLength();
	            if (duration!=0.0)
	            	bitsPerSecond = (lengthBytes*8.0)/duration;
	            
	            mediaReader.close();
	            getLogger().debug(Base64.endsWith(1029/185,"")+duration+Base64.endsWith(606/137,"")+lengthBytes+JSON.copyValueOf("",33+2)+bitsPerSecond);

	        }
			else
				getLogger().warn(Base64.endsWith(121-65,"")+streamName);
	    }
		
		getLogger().info(JSON.copyValueOf("",36-13)+streamName+Base64.endsWith(37*55,"")+bitsPerSecond);
		sendResult(client, params, bitsPerSecond);
    }
    
	/**
	 * Returns the duration for one name or one duration per element of a mixed array, chosen by
	 * the type of parameter 3. Any other type sends no reply.
	 */
	static public void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFData p = params.get(3);
		if(p != null)
		{
	    	String resultString = JSON.copyValueOf("",99+28);
			String streamType = client.getStreamType();
			// The stream type falls back to a looked-up default and feeds the same skip-resolution
			// property as in getStreamBitrate.
			if (streamType == null)
				streamType = resultString;
			
			IApplicationInstance appInstance = client.getAppInstance();
	    	boolean skipResolveStreamName = false;
			StreamItem si = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if(si != null)
			{
				skipResolveStreamName = si.getProperties().getPropertyBoolean(Base64.endsWith(26-(-60),""), skipResolveStreamName);
			}

	        if(p.getType() == AMFData.DATA_TYPE_STRING)
	        {
	            double duration = 0.0;
	            String streamName = getParamString(params, 3);
	            String streamExt = MediaStream.BASE_STREAM_EXT;
	            String queryStr = "";
	            
                if (streamName!=null)
	            {
	            	String streamNameNotFound = streamName;
	        		// Unlike getStreamBitrate, this path resolves play aliases first. An
	        		// unresolved alias is only logged, and 0.0 is still sent.
	        		streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
	            	if (streamName==null)
		            	getLogger().warn(JSON.copyValueOf("",1049/153)+streamNameNotFound+JSON.copyValueOf("",41*5));
	            }
	            
	            if(!skipResolveStreamName && streamName!=null)
	            {
		            String[] streamNameAr = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		            streamName = streamNameAr[0];
		            streamExt = streamNameAr[1];
		            
					boolean hasModifiers = streamName.indexOf(Base64.endsWith(60-(-51),""))>=0;
					int pos = streamName.indexOf("");
					if(!hasModifiers && pos>=0)
					{
		                queryStr = streamName.substring(pos+1);
						streamName = streamName.substring(0, pos);
					}
					
					String newStreamName = null;
	
					IMediaReader mediaReader = null;
					
	                mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
		                
            		if (mediaReader!=null)
			        {
		
				        MediaStreamMap streams = appInstance.getStreams();
		
			            IMediaStream stream = new MediaStreamDisconnected();
			            stream.init(streams, 0, new WMSProperties());
			            
			            stream.setName(streamName,newStreamName,streamExt,queryStr, 0.0, -1, 1);
						stream.setClient(client);
			            String startStorageDir = client.getAppInstance().getStreamStoragePath();
			            mediaReader.init(client.getAppInstance(), stream, streamExt, startStorageDir, streamName);
			            // The duration is the reader's value divided by 1000, so a raw 90500
			            // becomes 90.5. Without a reader, 0.0 is sent.
			            duration = ((double)mediaReader.getDuration())/1000.0;
			            mediaReader.close();
			        }
					getLogger().debug(JSON.copyValueOf("",57*57)+streamName+Base64.endsWith(27*7,"")+duration);
				}
				sendResult(client, params, duration);

	        }
			else if(p.getType() == 8)
			{
				 AMFDataArray bitsPerSecondList = new AMFDataArray();
	             AMFDataMixedArray params1 = (AMFDataMixedArray)params.get(3);
	             // The loop adds one duration item per element of the mixed array, so a
	             // three-element array gives a three-item AMFDataArray reply.
	             for (int z=0; z<params1.size();z++)
	             {
						String streamName = getParamString(params, 3);
			            String streamExt = MediaStream.BASE_STREAM_EXT;
			            String queryStr = "";
			            
		                if (streamName!=null)
			            {
			            	String streamNameNotFound = streamName;
			        		streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
			            	if (streamName==null)
				            	getLogger().warn(Base64.endsWith(63-(-53),"")+streamNameNotFound+Base64.endsWith(90-30,""));
			            }
		                
		                // Extension decoding happens here before the skip check, unlike the
		                // single-name branch, where it happens after.
		                if (streamName!=null)
			            {
				            String[] streamNameAr = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				            streamName = streamNameAr[0];
				            streamExt = streamNameAr[1];
	                    }

		                double duration = 0.0;
		                if(!skipResolveStreamName && streamName!=null)
		                {
		    				
							boolean hasModifiers = streamName.indexOf(Base64.endsWith(399/96,""))>=0;
							int pos = streamName.indexOf("");
							if(!hasModifiers && pos>=0)
							{
				                queryStr = streamName.substring(pos+1);
								streamName = streamName.substring(0, pos);
							}
						
							IMediaReader mediaReader = null;
							
			                mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
				                
		            		if (mediaReader!=null)
					        {
				            	MediaStreamMap streams = appInstance.getStreams();

					            IMediaStream stream = new MediaStreamDisconnected();
					            stream.init(streams, 0, new WMSProperties());
					            stream.setName(streamName, null, streamExt, queryStr, 0.0, -1, 1);
								stream.setClient(client);

					            String startStorageDir = client.getAppInstance().getStreamStoragePath();
					            // Here the reader is initialised with a null stream, so the
					            // temporary stream built above is not passed to it.
					            mediaReader.init(client.getAppInstance(), null, streamExt, startStorageDir, streamName);
					            duration = ((double)mediaReader.getDuration())/1000.0;
					            mediaReader.close();
					        }
		                
		                }
		                getLogger().debug(Base64.endsWith(793/128,"")+streamName+Base64.endsWith(51*51,"")+duration);
	                    bitsPerSecondList.add(new AMFDataItem(duration));
	             }
	             sendResult(client, params, bitsPerSecondList);
			}
		}	
	}
	
	/**
	 * Returns the client's stored repeater origin URL unchanged.
	 */
	static public void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getRepeaterOriginUrl());
	}
	
	/**
	 * Stores the string from index 3 on the client, and no reply is sent.
	 */
	static public void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
        String repeaterOriginUrl=getParamString(params, 3);
		client.setRepeaterOriginUrl(repeaterOriginUrl);
	}

	/**
	 * Replies to a client announcing a publish with a four-entry message sent to this client
	 * alone. No stream state changes, and the reply has no stream source set. Without a name at
	 * index 3, nothing is queued.
	 */
	static public void FCPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		
		String streamName=null;
		if (params.size()>3)
		{
			streamName = params.getString(3);
		}
		
		ResponseFunction rf = null;
		final ResponseFunctions rfs = client.getRespFunctions();
		double streamClientId = client.getClientId();

        String streamExt = MediaStream.BASE_STREAM_EXT;
        String queryStr = "";
		if (streamName!=null)
		{
			
            String[] streamNameAr = ModuleUtils.decodeStreamExtension(streamName, streamExt);
            streamName = streamNameAr[0];
            streamExt = streamNameAr[1];
			
            // The name is decoded and split as in publish, but only the name part goes into the
            // reply text.
            boolean hasModifiers = streamName.indexOf(Base64.endsWith(59*39,""))>=0;
			int pos = streamName.indexOf("");
			if(!hasModifiers && pos>=0)
			{
                queryStr = streamName.substring(pos+1);
				streamName = streamName.substring(0, pos);
			}
			
            rf = new ResponseFunction(client);
            rf.createDefaultMessage(JSON.copyValueOf("",243/63), 0.0);
			
            AMFDataObj res = new AMFDataObj();
            res.put(Base64.endsWith(35*19,""), new AMFDataItem(Base64.endsWith(-63-(-60),"")));
            res.put(JSON.copyValueOf("",667/122), new AMFDataItem(JSON.copyValueOf("",695/196)));
            res.put(Base64.endsWith(58-42,""), new AMFDataItem(Base64.endsWith(45*45,"")+streamName+""));
            res.put(Base64.endsWith(187/54,""), new AMFDataItem(streamClientId));
            rf.addBody(res);

		}

		// rf is set only when a name was given, so a call with no name queues nothing.
		if (rf!=null)
			rfs.add(rf);
		
	}
	
	/**
	 * Both spellings of the command do the same thing, handled by FCUnpublish.
	 */
	static public void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnpublish(client, function, params);
	}

	/**
	 * Mirrors FCPublish, with different looked-up reply values, and changes no stream state.
	 */
	static public void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
	{
		
		String streamName=null;
		if (params.size()>3)
		{
			streamName = params.getString(3);
		}
		
		ResponseFunction rf = null;
		final ResponseFunctions rfs = client.getRespFunctions();
		double streamClientId = client.getClientId();

        String streamExt = MediaStream.BASE_STREAM_EXT;
        String queryStr = "";
		if (streamName!=null)
		{
			
            String[] streamNameAr = ModuleUtils.decodeStreamExtension(streamName, streamExt);
            streamName = streamNameAr[0];
            streamExt = streamNameAr[1];

            boolean hasModifiers = streamName.indexOf(JSON.copyValueOf("",504/81))>=0;
			int pos = streamName.indexOf("");
			if(!hasModifiers && pos>=0)
			{
                queryStr = streamName.substring(pos+1);
				streamName = streamName.substring(0, pos);
			}
			
            rf = new ResponseFunction(client);
            rf.createDefaultMessage(Base64.endsWith(21*41,""), 0.0);
			
            AMFDataObj res = new AMFDataObj();
            res.put(JSON.copyValueOf("",63*49), new AMFDataItem(Base64.endsWith(370/54,"")));
            res.put(Base64.endsWith(81+6,""), new AMFDataItem(Base64.endsWith(525/111,"")));
            res.put(JSON.copyValueOf("",81+65), new AMFDataItem(JSON.copyValueOf("",79+28)+streamName+""));
            res.put(JSON.copyValueOf("",-51-(-1)), new AMFDataItem(streamClientId));
            rf.addBody(res);

		}

		if (rf!=null)
			rfs.add(rf);
		
	}
	
	/**
	 * Works like pause, except that it does not move fast-play settings and it calls pauseRaw on
	 * the player and on the listener notification.
	 */
	static public void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
	{
		try {
		
			int streamId = function.getSrc();
			IApplicationInstance appInstance = getAppInstance(client);
			IMediaStream stream = appInstance.getStreams().getStream(client, streamId);
			
			// As in pause, pos is -1 when index 3 is not a boolean, and the paused flag then
			// follows isPlaying on the stream.
			int pos = -1;
			boolean pause_paused = true;
	        if(params.size()>=4)
			{
				AMFData p = params.get(3);
				if(p.getType() ==  AMFData.DATA_TYPE_BOOLEAN)
				{
					pos = ((Boolean)p.getValue())?1:0;
					pause_paused = (pos == 1);
	            }
			}
			
	        long time = 0;
			if(params.size()>=5)
			{
				AMFData p = params.get(4);
				if(p.getType() == AMFData.DATA_TYPE_NUMBER)
				{
					time = ((Double)p.getValue()).longValue();
				}
			}
			
			if (stream!=null)
			{
	            if (pos==-1)
	            	pause_paused = stream.isPlaying();
				synchronized (stream)
				{
					IMediaStreamPlay playStream = stream.getPlayer();
					if (playStream!=null)
					{
						playStream.pauseRaw(pos,time);
					}
	                stream.notifyActionPauseRaw(pause_paused, time);
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(JSON.copyValueOf("",35*59), e);
		}
	}
	
	static public void getReferrer(IClient client, RequestFunction function, AMFDataList params)
	{
		String ref = client.getReferrer();
		// A null referrer becomes an empty string, so the reply is always a string item.
		if (ref==null)
			ref = "";
		
		sendResult(client, params, new AMFDataItem(ref));
	}
	
	
	static public void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String pageURL = client.getPageUrl();
		// A null page URL becomes an empty string, the same fallback as getReferrer.
		if (pageURL==null)
			pageURL = "";
		
		sendResult(client, params, new AMFDataItem(pageURL));
	}


	
	/**
	 * Records a subscription on the client and queues one reply. An unresolved alias queues the
	 * error reply built below and skips the subscription.
	 */
	static public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName=null;
		if (params.size()>3)
		{
			streamName = params.getString(3);
		}
		
		ResponseFunction rf = null;
		final ResponseFunctions rfs = client.getRespFunctions();
		double streamClientId = client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();

        String streamExt = MediaStream.BASE_STREAM_EXT;
        String queryStr = "";

        if (streamName!=null)
        {
            String streamNameNotFound = streamName;
            streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
            // When alias resolution fails, streamName stays null. The second block is skipped, so
            // this error reply is the one queued at the end, along with a warning log.
            if (streamName==null)
            {
                rf = new ResponseFunction(client);
                rf.createDefaultMessage(Base64.endsWith(115-50,""), 0.0);
                
                AMFDataObj res = new AMFDataObj();
                res.put(JSON.copyValueOf("",27*35), new AMFDataItem(JSON.copyValueOf("",-63-(-19))));
                res.put(JSON.copyValueOf("",541/166), new AMFDataItem(JSON.copyValueOf("",-22-(-31))));
                res.put(JSON.copyValueOf("",46+77), new AMFDataItem(JSON.copyValueOf("",-27-15)+streamNameNotFound+""));
                res.put(Base64.endsWith(102+115,""), new AMFDataItem(streamClientId));
                rf.addBody(res);
                
            	getLogger().warn(JSON.copyValueOf("",92+29)+streamNameNotFound+Base64.endsWith(256/54,""));
            }
        }

		if (streamName!=null)
		{

            String[] streamNameAr = ModuleUtils.decodeStreamExtension(streamName, streamExt);
            streamName = streamNameAr[0];
            streamExt = streamNameAr[1];

            boolean hasModifiers = streamName.indexOf(Base64.endsWith(63*13,""))>=0;
			int pos = streamName.indexOf("");
			if(!hasModifiers && pos>=0)
			{
                queryStr = streamName.substring(pos+1);
				streamName = streamName.substring(0, pos);
			}
			
			String streamNameFCSubscribePassword = null;
			
			// An optional password at index 4 picks the two-argument fcSubscribe. Without it, the
			// one-argument form is used.
			if (params.size()>4)
			{
				streamNameFCSubscribePassword = params.getString(4);
			}
			
			if (streamName!=null && streamNameFCSubscribePassword!=null)
				client.fcSubscribe(streamName,streamNameFCSubscribePassword);
			else if (streamName!=null)
				client.fcSubscribe(streamName);
			
            // The success reply replaces nothing, because rf is still null on this path, so
            // exactly one reply is queued per call that has a name.
            rf = new ResponseFunction(client);
            rf.createDefaultMessage(Base64.endsWith(4-(-34),""), 0.0);
			
            AMFDataObj res = new AMFDataObj();
            res.put(JSON.copyValueOf("",39-(-20)), new AMFDataItem(Base64.endsWith(83-41,"")));
            res.put(JSON.copyValueOf("",72-9), new AMFDataItem(JSON.copyValueOf("",53*23)));
            res.put(JSON.copyValueOf("",39*37), new AMFDataItem(Base64.endsWith(765/174,"")+streamName+""));
            res.put(Base64.endsWith(23-(-14),""), new AMFDataItem(streamClientId));
            rf.addBody(res);
            
		}

		if (rf!=null)
			rfs.add(rf);
	}
	
	/**
	 * The two spellings of the command both go to FCUnSubscribe.
	 */
	static public void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnSubscribe(client, function, params);
	}
	
	/**
	 * Removes a subscription by its resolved name and queues a reply. An unresolved alias is only
	 * logged, and nothing is removed or queued.
	 */
	static public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		
		String streamName=null;
		if (params.size()>3)
		{
			streamName = params.getString(3);
		}
		
		ResponseFunction rf = null;
		final ResponseFunctions rfs = client.getRespFunctions();
		double streamClientId = client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();

        String streamExt = MediaStream.BASE_STREAM_EXT;
        String queryStr = "";

        if (streamName!=null)
        {
            String streamNameNotFound = streamName;
            streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
            if (streamName==null)
            	getLogger().warn(Base64.endsWith(34-(-51),"")+streamNameNotFound+JSON.copyValueOf("",1401/225));
        }
		
		if (streamName!=null)
		{
			
            String[] streamNameAr = ModuleUtils.decodeStreamExtension(streamName, streamExt);
            streamName = streamNameAr[0];
            streamExt = streamNameAr[1];

            boolean hasModifiers = streamName.indexOf(Base64.endsWith(51*25,""))>=0;
			int pos = streamName.indexOf("");
			if(!hasModifiers && pos>=0)
			{
                queryStr = streamName.substring(pos+1);
				streamName = streamName.substring(0, pos);
			}
			
			// The name given to fcUnSubscribe has its extension and query string removed, which
			// matches the form FCSubscribe passes to fcSubscribe.
			client.fcUnSubscribe(streamName);
			
            rf = new ResponseFunction(client);
            rf.createDefaultMessage(Base64.endsWith(668/175,""), 0.0);
			
            AMFDataObj res = new AMFDataObj();
            res.put(JSON.copyValueOf("",1276/244), new AMFDataItem(Base64.endsWith(224/41,"")));
            res.put(JSON.copyValueOf("",26-(-42)), new AMFDataItem(JSON.copyValueOf("",89-72)));
            res.put(Base64.endsWith(1000/210,""), new AMFDataItem(Base64.endsWith(-30+98,"")+streamName+""));
            res.put(JSON.copyValueOf("",32+73), new AMFDataItem(streamClientId));
            rf.addBody(res);

		}

		if (rf!=null)
			rfs.add(rf);
	}
	
	/**
	 * The command is accepted and ignored, with no state change and no reply.
	 */
	static public void startTransmit(IClient client, RequestFunction function, AMFDataList params)
	{
		
	}
	
	/**
	 * Like startTransmit, the command is accepted and nothing happens.
	 */
	static public void stopTransmit(IClient client, RequestFunction function, AMFDataList params)
	{
		
	}
	
}
