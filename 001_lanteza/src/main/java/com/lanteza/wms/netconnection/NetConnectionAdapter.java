/*
 * Drives one step of an outgoing client connection each time service is called, using the
 * connection's handshake counter as a state machine. In state 0 it writes the opening handshake
 * bytes and moves to 1. In state 1 it collects the server's reply, answers it (possibly switching
 * the connection and the output stream to protocol 4 with a WOWZ session) and moves to 2. In later
 * states, incoming bytes go to NetConnectionProcessData. Every call after state 0 then flushes
 * queued response functions and any publisher's media. Exceptions are logged and swallowed.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Class that services the NetClient connections
 */
public class NetConnectionAdapter
{
	public static void service(INetConnection conn, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		try
		{
			int handshake = conn.getHandshake();
			
			if (handshake == 0)
			{
				OutputStream rtmpos = resp.getOutputStream();

				// Byte 0 is set to 3 and the bytes from index 1 are copied from one of two
				// prebuilt client handshake arrays, chosen by the server's
				// isInitiateWOWZConnections flag.
				byte[] data = new byte[1537];
				data[0] = 3;
				
				IServer server = Server.getInstance();
				Server _server = (Server)server;
				if(_server.debugWOWZProtocol)
    			{
    				WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.copyValueOf("", -30 - 20)+server.isInitiateWOWZConnections());
    			}
				if(server.isInitiateWOWZConnections())
    			{
    				System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10_wowz1,0,data,1,RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
    			}
    			else
    			{
    				System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10,0,data,1,RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
    			}
				rtmpos.write(data);
				// Moving to 1 makes the next call treat incoming bytes as the server's handshake
				// reply.
				conn.setHandshake(1);
			}
			else
			{
				// The message body starts at headerLength in the buffer and holds contentLength
				// bytes; they count toward the inbound total before any handshake check.
				int readCount = req.getContentLength();
				int readOffSet = req.getHeaderLength();
				ByteBuffer inBuf = req.getBody();
				NetConnection iconn = (NetConnection)conn;
				iconn.incrementTotalInBytes(readCount);
	    	
				INetConnectionPublisher publisher = null;
				int outBytesSent = 0;
				
				if (handshake == 1)
				{
					// An empty read in state 1 leaves the state and any buffered bytes untouched.
					if (readCount == 0)
						return;
					// readPayload puts bytes kept from earlier calls in front, so a reply split
					// over several reads is put back together. While fewer than 3073 bytes have
					// arrived, they are stored again as left-over data and nothing is written.
					byte[] d = readPayload(conn, inBuf, readOffSet, readCount);
					if (d.length < 3073)
					{
						conn.setLeftOverData(d, 0, d.length);
						return;
					}
					
					OutputStream rtmpos = resp.getOutputStream();
					byte[] data;
					
					// A version of 1 or more, read at offset 1 of the reply, sets protocol 4 and a
					// new WOWZSession on both the connection and the output stream before the
					// answer is generated. Otherwise the plain client answer is used.
					int wowzServerVersion = WOWZUtils.getWOWZServerVersion(d, 1);
					Server _server = (Server)Server.getInstance();
    				if(_server.debugWOWZProtocol)
	    			{
	    				WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.copyValueOf("", 1 - -44)+wowzServerVersion);
	    			}
    				if(wowzServerVersion >= 1)
    				{
    					WOWZSession wowzSession = new WOWZSession(wowzServerVersion,0);
    					iconn.setProtocol(4);
    					iconn.setWowzSession(wowzSession);
    					
    					IFasterByteArrayOutputStream.setProtocol(rtmpos, 4);
    					IFasterByteArrayOutputStream.setWOWZSession(rtmpos, wowzSession);
    					data = RequestConnectHandshake.generateWOWZClientHandshake(d, 1);
    				}
    				else
    					data = RequestConnectHandshake.generateClientHandshake(d, 1);
    				
					rtmpos.write(data);
					
					// Zeroing readCount stops the reply bytes from being processed as messages
					// below; a registered handshake callback runs with null request and arguments.
					iconn.setHandshake(2);
					readCount = 0;

					INetConnectionCallResult handshakeResult = iconn.getHandshakeResult();
					if (handshakeResult != null)
						handshakeResult.onResult(conn, null, null);
				}
				
				if (readCount > 0)
				{
					conn.setLastValidateTime(System.currentTimeMillis());
					
					List out = new ArrayList();

					// Decoded output collected in out is not used further; a non-empty list is
					// only logged as an error with its size.
					NetConnectionProcessData.processNextRequest(conn, inBuf, readOffSet, readCount, out);
					
					if(out.size() > 0)
					{
						WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(JSON.copyValueOf("", 61 * 41)+out.size());
					}
					iconn.packetComplete();

					iconn.checkPingTimeout();

					iconn.checkLastIdlePing();

					// When the inbound total passes the next acknowledgement threshold, the
					// threshold is raised and a response function with an empty payload is queued,
					// at most once per call, for the write step below.
					long totalInBytes = iconn.getTotalInBytes();
					if (totalInBytes > conn.getNextConfirmBytesReceived())
					{
						conn.incrementNextConfirmBytesReceived();
						byte[] emptyData = new byte[] {};
						ResponseFunction respFunc = new ResponseFunction(conn);
						respFunc.addBytes(emptyData);
						conn.getRespFunctions().add(respFunc);
					}

					conn.setLastValidateTime(System.currentTimeMillis());
				}

			    // write data
				int outWrite = 0;
				// Protocol and WOWZ session are copied from the connection onto the stream on
				// every call, so writes follow whatever mode the handshake chose.
				OutputStream rtmpos = resp.getOutputStream();
				IFasterByteArrayOutputStream.setProtocol(rtmpos, iconn.getProtocol());
				IFasterByteArrayOutputStream.setWOWZSession(rtmpos, iconn.getWowzSession());
				ResponseFunctions rfs = iconn.getRespFunctions();
				// Queued functions are written in send-chunk-size pieces, then any publisher
				// writes media. Both amounts add to the outbound total, and the publisher's share
				// is also counted as media bytes.
				if (rfs.isPending())
					outWrite += rfs.output(rtmpos, iconn.getSendChunkSize());
				publisher = iconn.getPublishHandler();
				if (publisher != null)
				{
					outBytesSent = publisher.play(conn, rtmpos, new long[8]);
					outWrite += outBytesSent;
					iconn.incrementMediaOutBytes(outBytesSent, 1L);
				}
				iconn.incrementTotalOutBytes(outWrite);
			}
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.endsWith(1439 / 220, ""), ex);
			return;
		}
		
	}	
	
	/**
	 * Returns the stored left-over bytes followed by readCount bytes taken from in at readOffSet,
	 * clearing the stored data first. For example, 1000 stored bytes plus a read of 2100 give 3100
	 * bytes. The buffer is released here, so callers must not read it afterwards.
	 */
	private static byte[] readPayload(INetConnection conn, ByteBuffer in, int readOffSet, int readCount)
	{
		    byte[] b = null;
		    byte[] d = conn.getLeftOverData();
		    conn.clearLeftOverData();
	    	if (d != null)
	    	{
	    		b = new byte[readCount + d.length];
	    		System.arraycopy(d, 0, b, 0, d.length);
	    		in.position(readOffSet);
	    		in.get(b, d.length, readCount);
	    	}
	    	else
	    	{
	    		b = new byte[readCount];
	    		in.position(readOffSet);
	    		in.get(b);
	    	}
		in.release();
	    	
	    return b;
	}
}
