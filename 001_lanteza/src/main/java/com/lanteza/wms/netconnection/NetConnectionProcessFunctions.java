/*
 * Dispatches completed request functions for a connection, in list order, skipping any still
 * partial. Data messages (types 18 and 15) go to the stream named by their source id. For method
 * calls (types 20 and 17), the first AMF item names the method: two specific names go to the
 * connection's call-result handler, and others go to the source stream or, for a source of 0 or
 * below, to the connection itself. Any other type is only logged with its formatted bytes.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
	public static void processFunctions(INetConnection conn, List funcList)
	{
		MediaStreamMap streamMap = conn.getStreams();

	    int netConnectionId = conn.getNetConnectionId();
	    int clientIndex = conn.getClientId();
	    int index = 0;

	    Iterator funcIter = funcList.iterator();
	    while(funcIter.hasNext()) 
	    {
	    	index++;
	        //Get the next function
	        RequestFunction tmpFunction = (RequestFunction) funcIter.next();
	        if (tmpFunction.isPartial()) {
	            //Skip it and continue with the next function
	            continue;
	        }
	        
	        int type = tmpFunction.getType();
	        if (type == 18 || type == 15) 
	        { 
	            int streamId = tmpFunction.getSrc();
	            // Functions whose positive source id matches no stream are dropped without
	            // logging.
	            if (streamId > 0) 
	            {
	            	IMediaStream stream =  streamMap.getStream(conn,streamId);
	            	if (stream != null)
	            		stream.handleCallback(tmpFunction);
	            }
	        }
	        else if (type == 20 || type == 17) 
	        { //Method call
                AMFDataList amfData = tmpFunction.getMessage();
                // A function whose message cannot be read is skipped.
                if (amfData != null) 
                {
                    //Get the method to call
                    AMFData methodData = amfData.get(0);
                    // Only a type-2 first item, which is cast to String, is treated as a method
                    // name; anything else is ignored.
                    if (methodData.getType() == 2) 
                    {
                        String methodName = (String) methodData.getValue();

                        if (methodName.equals(JSON.copyValueOf("", 35*13)) ||
                            methodName.equals(JSON.copyValueOf("", -2-(-42)))) {
                            // the result object will be send back using send and callback
                            conn.getCallResults().handleResult(conn, tmpFunction, amfData);
                        }
                        else
                        {
		                    //Handle other callbacks
		                    int streamId = tmpFunction.getSrc();
		                    // Callbacks for a positive stream id that is not found are dropped.
		                    if (streamId > 0) 
		                    {
		                    	IMediaStream stream =  streamMap.getStream(conn,streamId);
		                        if (stream != null) 
		                        {
		                            stream.handleCallback(tmpFunction);
		                        }
		                    } 
		                    else
			                    conn.handleCallback(tmpFunction);
                        }
                    }
                }
	        }
	        else
	        {
            	WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(Base64.endsWith(112+89, "") + netConnectionId +
                    "" + clientIndex + JSON.copyValueOf("", 5*17) + 
                    DebugUtils.formatBytes(tmpFunction.getData()) + "\n");
	        }
	    }
	}
}
