/*
 * Dispatches one decoded request for a virtual host. Types 5 and 7 go to other adapters, a request
 * with client id -1 creates a client, and every other request is handled under that client's
 * request lock. Protocol 3 requests are put back in order by sequence number through the client's
 * pending map. Data requests (type 2) drive a staged handshake, keeping partial input as the
 * client's left-over data between calls, and then feed whole packets to processing; type 4 closes
 * the client and type 3 only polls. Queued responses, or a one-byte reply, are then written to the
 * response stream, and protocols 1 and 4 get periodic ping-based validation.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.MinaSupport;

public class RTMPRequestAdapter {

	/**
	 * This array is empty, so every index returned by incResponseIndex is at or past its length
	 * and the one-byte reply is always 33.
	 */
	static final byte responseBytes[] = {};
	
	static long previousTime = -1L;
	
	/**
	 * Handles one request from start to finish. Any exception is printed and swallowed, so the
	 * caller always gets a normal return, possibly with nothing written. Once the client is found,
	 * all work runs inside client.getRequestLock(), so concurrent requests for the same client
	 * take turns.
	 */
	public static void service(RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long t1 = System.currentTimeMillis();
		try
		{
			int want_read_size = 0;
			int req_len = -1;
			
			IVHost vhost = null;
			Client client = null;
			int req_type = rtmpRequest.getType();
			int clientId;
			
			// Types 5 and 7 need no client or vhost, so they are handed off before the client id
			// is read.
			if (req_type == 5)
			{
				FCSRequestAdapter.service(rtmpRequest, rtmpResponse);
				return;
			}
			else if (req_type == 7)
			{
				CrossdomainRequestAdapter.service(rtmpRequest, rtmpResponse);
				return;
			}
			
			clientId = rtmpRequest.getClientId();
			
			vhost = VHostSingleton.getInstance(rtmpRequest.getVHostName());
			// An unknown vhost name ends the request with nothing written.
			if (vhost == null)
				return;
			
			// A client id of -1 means no client exists yet; getClient(-1, true) creates one, and
			// its new id is set on the response.
			if (clientId == -1)
			{
				// do handshake
				if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
					WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.copyValueOf("", 1040 / 176));
				// get a new client id
				client = (Client)vhost.getClient(-1, true);
				clientId = client.getClientId();

				rtmpResponse.setClientId(clientId);

				int protocol = rtmpRequest.getProtocol();
				
				// send response to the client
				if (protocol == 3)
				{
					// For protocol 3 the new id is sent as text plus a newline. For example,
					// client 42 sends "42\n", which counts as 3 out bytes. The next expected
					// sequence becomes this request's sequence plus one.
					String sResp = clientId + "\n";
					client.incrementTotalOutBytes(sResp.length());
					rtmpResponse.getOutputStream().write(sResp.getBytes());
					client.setRequestRTMPTSequence(rtmpRequest.getSequence() + 1);
				}
				
				client.setProtocol(protocol);
				client.setSSL(rtmpRequest.isSSL());
				client.setServerHostPort(rtmpRequest.getSessionInfo().getHostPort());
				// The creating request has no payload to process, so it returns before the request
				// lock is taken.
				return;
			}
			// existing client
			else
			{
				client = (Client)vhost.getClient(clientId);
				// An id with no matching client drops the request without a reply.
				if (client == null)
					return;
			}

			synchronized(client.getRequestLock())
			{
			
				client.touch();
				client.setThreadContext();

				WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
				if (!logger.isDebugEnabled())
					logger = null;

				// A change of request type restarts the response index that picks the one-byte
				// reply.
				if (client.getLastRequestType() != req_type)
					client.resetResponseIndex();

				client.setLastRequestType(req_type);

				req_len = rtmpRequest.getContentLength();
				int req_offset = rtmpRequest.getHeaderLength();
				ByteBuffer req_buffer = rtmpRequest.getBody();

				// Protocol 3 requests may arrive out of order. Each carries a sequence number, and
				// client.getRequestRTMPTSequence() holds the next one expected.
				if (rtmpRequest.getProtocol() == 3)
				{
					long seq = rtmpRequest.getSequence();
					Long seqObj = new Long(seq);
					long seqCur = client.getRequestRTMPTSequence();
					Map<Long, RequestRTMPTHolder> pending = client.getRequestPending();
					// An in-order request with nothing queued only advances the expected sequence
					// and is processed directly.
					if (pending.size() <= 0 && seq == seqCur)
					{
						client.setRequestRTMPTSequence(seq + 1);
					}
					// If the pending queue is too big, we might be getting an out of sequence
					// packet forever, so, we log it and don't queue this request
					else if (pending.size() > 200)
					{
						// Past 200 queued entries the request is logged and then processed as it
						// stands, without reordering.
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(Base64.endsWith(41 * 29, "")+client.getClientId()+JSON.copyValueOf("", 27 * 47)+pending.size());
					}
					else
					{
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.copyValueOf("", 61 - -13)+
							client.getClientId()+
							Base64.endsWith(-59 - -58, "")+pending.size()+Base64.endsWith(12 + 102, "")+seq+""+client.getRequestRTMPTSequence());
						
						// Any other request is queued. Only a type 2 request keeps a copy of its
						// body, and its buffer is released once copied.
						RequestRTMPTHolder holder = new RequestRTMPTHolder();
						
						holder.sequence = seq;
						holder.reqType = req_type;
						if (req_type == 2)
						{
							holder.buffer = new byte[req_len];
							req_buffer.position(req_offset);
							req_buffer.get(holder.buffer, 0, req_len);
							req_buffer.release();
						}
						
						// The current request becomes an empty poll (type 3), so nothing is
						// processed from it now unless a contiguous run is assembled below.
						req_offset = 0;
						req_len = 0;
						req_buffer = null; // pointer will go out of scope
						req_type = 3;
						
						pending.put(seqObj, holder);
						
						// The expected sequence can complete a run. For example, with 5 expected
						// and 6 and 7 already queued, this loop walks 5, 6 and 7, adds up their
						// body sizes and notes any type 4, stopping at the first gap.
						if (seq == seqCur)
						{
							// check if we have all of the pending data
							long seqPending = seq;
							int bfsize = 0;
							boolean shutdown = false;
							while (true)
							{
								seqObj = new Long(seqPending);
								holder = pending.get(seqObj);
								if (holder == null)
									break;
								seqPending++;
								
								if (holder.buffer != null)
									bfsize += holder.buffer.length;
								
								if (holder.reqType == 4)
									shutdown = true;
							}
							
							holder = null;
							
							ByteBuffer b = null;
							// A buffer is allocated only when the run holds data; a run of empty
							// polls just advances the sequence.
							if (bfsize > 0)
								b = ByteBuffer.allocate(bfsize, false);
							
							// This second pass removes the same run in sequence order and copies
							// its bodies. After each holder the expected sequence moves past it,
							// for example to 8 after 7.
							long seqRemove = seq;
							while (true)
							{
								seqObj = new Long(seqRemove);
								seqRemove++;
								holder = pending.remove(seqObj);
								if (holder == null)
									break;
								
								client.setRequestRTMPTSequence(holder.sequence+1);
								
								if (holder.buffer != null)
									b.put(holder.buffer);
							}
							
							// The merged bytes become one type 2 request. A type 4 in the run sets
							// the shutdown flag only when the run carried data.
							if (b != null)
							{
								b.position(0);
								req_buffer = b;
								req_offset = 0;
								req_len = bfsize;
								req_type = 2;
								
								if (shutdown)
									client.setShutdownClient(true);
							}
						}
						else
						{
							// For an out-of-order arrival, the whole queue is measured. The client
							// is flagged for shutdown when the queued bytes exceed
							// getMaximumPendingReadBytes or there are more than 200 entries.
							Iterator <RequestRTMPTHolder> iter = pending.values().iterator();
							int totalRequestBytes = 0;
							while (iter.hasNext())
							{
								holder = iter.next();
								if (holder.buffer != null)
									totalRequestBytes += holder.buffer.length;
							}
							
							if (totalRequestBytes > client.getMaximumPendingReadBytes() || pending.size() > 200)
							{
								client.setShutdownClient(true);
							}
							
						}
						
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.endsWith(21 * 5, "")+
								client.getClientId()+
								Base64.endsWith(-37 - -40, "")+pending.size()+Base64.endsWith(8 - 20, "")+seq+""+client.getRequestRTMPTSequence());
					}
				}
				
				// Becomes false only when a poll finds the client flagged for shutdown and closes
				// it.
				boolean sendSocketData = true;

				switch (req_type)
				{
					case 2:
					{
						client.touch();
						
						client.incrementTotalInBytes(req_len);
						
						// Handshake stages work as follows. Stage 0 waits for the client's first
						// 1537 bytes. Stage 1 waits for more than 1536 further bytes. Stage 2
						// waits for a complete first packet. Later data goes straight to normal
						// processing.
						int handShake = client.getHandshake();
						if (handShake == 0)
						{
							// read all data to start				
							byte buf1[] = readRequestBody(client, req_buffer, req_offset, req_len);
							if(logger != null)
								logger.info(Base64.endsWith(748 / 173, "") + buf1.length);
	
							// Stage 0 needs one type byte plus 1536 bytes. Shorter input is stored
							// as left-over data, and readRequestBody puts it in front of the next
							// request's body.
							if (buf1.length < 1537)
							{
								client.setLeftOverData(buf1, 0, buf1.length);
								return;
							}

							client.setHandshake(1);
							// Index 1536 is the last of the 1536 bytes that follow the type byte.
							client.setLastHandshakeByte(buf1[1536]);

							// get the server										
							IServer server = Server.getInstance();
							
							// figure out what client we were sent
							int wowzClientVersion = WOWZUtils.getWOWZClientVersion(buf1, 1);
							
							if (((Server)server).debugWOWZProtocol)
								WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.endsWith(-4 - -22, "") + wowzClientVersion+JSON.copyValueOf("", 73 + 52)+server.isAcceptWOWZConnections());

							OutputStream ros = rtmpResponse.getOutputStream();
							int writeCount = 0;
							boolean encrypted = false;
							// In the WOWZ branch the client switches to protocol 4 and its session
							// is attached to the client and the output stream. The reply is the
							// type byte, the fixed server block and an echo of the client's 1536
							// bytes.
							if (wowzClientVersion >= 1 && server.isAcceptWOWZConnections())
							{
								WOWZSession sess = new WOWZSession(wowzClientVersion, 0);
								
								client.setProtocol(4);
								client.setWowzSession(sess);
								
								IFasterByteArrayOutputStream.setProtocol(ros, client.getProtocol());
								IFasterByteArrayOutputStream.setWOWZSession(ros, sess);
								
								client.setEncrypted(encrypted);
								
								byte[] serverChallenge = new byte[1536];
								System.arraycopy(buf1, 1, serverChallenge, 0, 1536);
								
								byte[] handshakeBytes = new byte[4];

								handshakeBytes[0] = RequestConnectHandshake.getServerHandshakeType(buf1[0]);
								ros.write(handshakeBytes, 0, 1); // send the handshake type
								writeCount++;
								
								// now, send the server handshake
								ros.write(RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1);
								writeCount += RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1.length;

								ros.write(serverChallenge);
								writeCount += 1536;
							}
							else
							{
								// check for an encrypted connection
								encrypted = buf1[0] == 6;
								
								// if encrypted and can't handle it, close connection
								if (encrypted && RequestConnectHandshake.rtmpTransportSecureHandshakeProvider == null)
								{
									// Type byte 6 marks an encrypted handshake. Without a secure
									// handshake provider the handshake stage is reset and the
									// connection is killed.
									WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn(
											JSON.copyValueOf("", -12 - -33));
									client.setHandshake(0);
									RequestProcessData.killConnection(vhost, client);
									return;	
								}
								
								client.setEncrypted(encrypted);
	
								// generate the server response
								byte clientHandshake[] = null;
								int peerSSLLocation = 0;
								
								// When byte 5 of the input is zero, the client block is echoed
								// unchanged. Otherwise a server block is generated from the
								// location found in the client's block.
								if (buf1[5] == 0)
								{
									peerSSLLocation = 1;
									clientHandshake = new byte[1536];
									System.arraycopy(buf1, 1, clientHandshake, 0, 1536);
								}
								else
								{
									peerSSLLocation = RequestConnectHandshake.getClientHandshakeLocation(buf1, 1);
									clientHandshake = RequestConnectHandshake.generateServerHandshake(buf1, 1, peerSSLLocation, encrypted);
								}
								
								byte bVersion = RequestConnectHandshake.getServerHandshakeType(buf1[0]);
	
								byte[] bChunkType = new byte[4];
								writeCount = 0;
	
								// Protocol 1 sends the type byte alone. Other protocols send a
								// leading 1 and then the type byte, which counts as 2 bytes.
								if (rtmpRequest.getProtocol() == 1)
								{
									bChunkType[0] = bVersion;
									ros.write(bChunkType, 0, 1); // send the handshake type
									writeCount++;
								}
								else
								{
									bChunkType[0] = (byte)1;
									bChunkType[1] = bVersion;
									ros.write(bChunkType, 0, 2); // send the handshake type
									writeCount += 2;
								}									
								
								// now, send the server handshake
								if (encrypted)
								{
									byte response[] = RequestConnectHandshake.generateServerHandshake(client, buf1, 1, peerSSLLocation, encrypted);
									ros.write(response);
								}
								else
									ros.write(RequestConnectHandshake.clientHandshakeRTMPFMS3); // 1536
								
								writeCount += RequestConnectHandshake.clientHandshakeRTMPFMS3.length;
	
								// send server response
								ros.write(clientHandshake);
								writeCount += clientHandshake.length;
							}
							
							client.incrementTotalOutBytes(writeCount);
								
							// check for more data
							if (buf1.length > 1537)
								client.setLeftOverData(buf1, 1537, buf1.length-1537);

							// Input longer than 1537 bytes is kept for stage 1. For example, a
							// 1600-byte read leaves 63 bytes.
							return; // done reading the data
						}
	
						boolean processedHandshake = false;
						byte[] buf3 = null;
						
						if (handShake == 1)
						{
							byte[] buf1 = readRequestBody(client, req_buffer, req_offset, req_len);
							if(logger != null)
								logger.debug(JSON.copyValueOf("", 1165 / 175) + buf1.length);
							// Stage 1 needs the client's 1536-byte reply plus at least one more
							// byte; exactly 1536 bytes waits for the next request.
							if (buf1.length<= 1536)
							{
								client.setLeftOverData(buf1, 0, buf1.length);
								return;
							}

							// update the timebase;
							client.setTimebase(~0L & BufferUtils.byteArrayToInt(buf1, 0));

							// The timebase set above comes from the first four bytes of the reply,
							// read as an int.
							client.setHandshake(2);
							handShake = 2;
							
							// check for more data
							byte[] buf2 = new byte[buf1.length-1536];
							
							// Bytes after the reply go straight into stage 2, so a single request
							// can complete both stages.
							System.arraycopy(buf1, 1536, buf2, 0, buf2.length);

							buf3 = buf2;
						}
						
						if (handShake == 2)
						{
							boolean hasFullPacket = false;
	
							if (buf3 == null)
								buf3 = readRequestBody(client, req_buffer, req_offset, req_len);
	
							if(logger != null)
								logger.debug(Base64.endsWith(45 + 110, "") + buf3.length);
	
							// Protocol 3 bodies have already been reassembled in sequence order,
							// so they are treated as complete.
							if (rtmpRequest.getProtocol() == 3)
								hasFullPacket = true;
							else if (client.getProtocol() == 4)
							{
		                        WOWZSession sess = client.getWowzSession();
		                        // A complete WOWZ packet needs one byte to read the header size,
		                        // then the whole header, then header.size payload bytes.
		                        int readyByteCount = 1; // byte of header
		                        if (buf3.length >= readyByteCount)
		                        {
		                        	readyByteCount = sess.getHeaderSize(buf3[0]);
			                        if (buf3.length >= readyByteCount)
			                        {
			                        	WOWZHeader header = sess.parseHeader(buf3, 0, buf3.length);
			                        	if (header != null && buf3.length >= readyByteCount+header.size)
				                        	hasFullPacket = true;
			                        }
		                        }
		                        
		                        if (!hasFullPacket)
		                            client.setLeftOverData(buf3, 0, buf3.length);
							}
							else
							{
								// check whether we have the entire packet
								if (buf3.length > 12)
								{
									// The message length is a 3-byte value at offset 4 after a
									// 12-byte header. Each chunk after the first adds one byte.
									// For example, length 300 with chunk size 128 needs 12+300+2 =
									// 314 bytes, while length 256 needs 12+256+1.
									int dataLen = BufferUtils.byteArrayToInt(buf3, 4, 3, false);
									int chunkCount = dataLen / client.getReceiveChunkSize();
									if ((dataLen % client.getReceiveChunkSize()) == 0)
										chunkCount--;
	
									if (buf3.length >= 12 + dataLen + chunkCount)
										hasFullPacket = true;
									else
										client.setLeftOverData(buf3, 0, buf3.length);
								}
								else
									client.setLeftOverData(buf3, 0, buf3.length);
							}
							
							if (!hasFullPacket)
								return;

							// The handshake is now complete. The client's IP is recorded, and the
							// first packet is parsed into a request list whose functions run
							// immediately.
							req_len = buf3.length;
							req_buffer = ByteBuffer.wrap(buf3);
							
							client.setHandshake(3);
							
							// tell the client which address it came from
							String ip = rtmpRequest.getSessionInfo().getIpAddress();
							if (ip != null)
								client.setIp(ip);
							
							ArrayList requestList = new ArrayList();
							RequestProcessData.processNextRequest(vhost, client, req_buffer, 0, req_len, requestList);
							client.touch();
							RequestProcessFunctions.processFunctions(vhost, client, requestList);
							client.touch();
							processedHandshake = true;
						}
						
						// After the handshake, the body is decrypted in place when an inbound
						// handler exists and is passed to ClientWorker.processNextReq.
						if (!processedHandshake)
						{
							IRTMPEncrypt inDecrypt = client.getRTMPEncryptHandlerIn();
							if (inDecrypt != null)
								inDecrypt.encrypt(req_buffer.array(), req_offset, req_len);
								
							// process the remaining data
							ClientWorker.processNextReq(vhost, client, req_buffer, req_offset, req_len);
						}
	
						client.touch();
						break;
					}
					case 4:
					{
						// A close request removes the client at once and still runs the reply
						// phase below.
						closeClient(client, rtmpRequest, rtmpResponse);
						break;
					}
					case 3:
					{
						client.touch();

						// On protocols 1 and 4, polls may start a validation ping before the ping
						// timeout and shutdown flag are checked.
						if (rtmpRequest.getProtocol() == 1 || rtmpRequest.getProtocol() == 4)
							validateClient(rtmpRequest, client);
						
						client.checkPingTimeout();
						if (client.isShutdownClient())
						{
							closeClient(client, rtmpRequest, rtmpResponse);
							sendSocketData = false;
						}
						break;
					}
				}

				if (sendSocketData)
				{
					rtmpResponse.addResponseListener(client.getWriteListener());

					client.touch();
					// When canSendData returns true, queued play, shared-object and direct
					// messages are gathered, and doneSendData is called at the end.
					boolean sendData = client.canSendData();
					if (sendData)
					{
						// send messages to the client
						client.getPlayResponse();
						client.getSharedObjectUpdates();
						client.getStreamSendDirectMessages();
					}
					client.touch();
	
					ResponseFunctions respFunctions = client.getRespFunctions();
					ResponseStreams respStreams = client.getRespStreams();
					
					IFasterByteArrayOutputStream fbos = (IFasterByteArrayOutputStream) rtmpResponse.getOutputStream();
					IFasterByteArrayOutputStream.setProtocol(fbos, client.getProtocol());
					IFasterByteArrayOutputStream.setWOWZSession(fbos, client.getWowzSession());
					
					boolean useEncryptOut = false;
					int writeCount = 0;
					// Protocols other than 1 and 4 must write at least one byte in reply to every
					// request.
					boolean needResponse = rtmpRequest.getProtocol() != 1 && rtmpRequest.getProtocol() != 4;
					
					if (sendData && (respFunctions.isPending() || respStreams.isPending()))
					{
						client.resetResponseIndex();

						// For those protocols, queued output is prefixed with the byte 1.
						if (rtmpRequest.getProtocol() != 1 && rtmpRequest.getProtocol() != 4)
						{
							byte[] respBytes = new byte[1];
							respBytes[0] = (byte)1;
							fbos.write(respBytes);
							writeCount += respBytes.length;
							useEncryptOut = true;
						}

						if (writeCount > 0)
						{
							writeCount += respFunctions.output(fbos, client.getSendChunkSize());
							client.touch();
							writeCount += respStreams.output(fbos, client);
							client.touch();
						}
						else
						{
							writeCount += respFunctions.output(fbos, client.getSendChunkSize());
							client.touch();
							writeCount += respStreams.output(fbos, client);
							client.touch();
						}
						
						// mark response data to not send needResponse byte
						needResponse = false;
					}
	
					// make sure we send something back
					if (needResponse)
					{
						byte[] respBytes = new byte[1];
						
						// When nothing else was written, a single byte chosen by the response
						// index is sent.
						int idx = client.incResponseIndex();
						if (idx >= responseBytes.length)
							respBytes[0] = (byte)33;
						else
							respBytes[0] = responseBytes[idx];
	
						client.touch();
						fbos.write(respBytes);
						writeCount += respBytes.length;
						useEncryptOut = true;
					}
					
					if (writeCount > 0)
						client.incrementTotalOutBytes(writeCount);

					if (sendData)
						client.doneSendData();

					// Immediate idle is never set for protocol 3 responses.
					if (client.clearImmediateIdle() && rtmpRequest.getProtocol() != 3)
						rtmpResponse.setImmediateIdle(true);
					
					// The outbound handler runs over the whole stream, with useEncryptOut true
					// whenever a prefix or reply byte was written.
					IRTMPEncrypt outEncrypt = client.getRTMPEncryptHandlerOut();
					if (outEncrypt != null)
						fbos.encrypt(outEncrypt,useEncryptOut);
				}
				
				// a data request counts as a validated connection
				if ((rtmpRequest.getProtocol() == 1 || rtmpRequest.getProtocol() == 4) && req_type == 2)
					client.setLastValidateTime(System.currentTimeMillis());
			}
			
		}
		catch (Exception e)
		{
			// The stack trace is printed and not rethrown, so one failing request leaves the
			// client in place.
			e.printStackTrace();
		}
		
		long diff = System.currentTimeMillis()-t1;
	}
	
	/**
	 * Returns the left-over bytes followed by this request's body, and releases the buffer. Only
	 * the new bytes are decrypted, because left-over data always comes from an earlier result of
	 * this method that was already decrypted. The left-over data is cleared first, so nothing is
	 * merged twice.
	 */
	private static byte[] readRequestBody(Client client, ByteBuffer req_buffer, int req_offset, int req_len) {
		byte[] buf1 = null;				

		byte[] leftOverData = client.getLeftOverData();
		client.clearLeftOverData();
		
		IRTMPEncrypt inDecrypt = client.getRTMPEncryptHandlerIn();
		
		if (leftOverData != null)
		{
			buf1 = new byte[leftOverData.length+req_len];
			System.arraycopy(leftOverData, 0, buf1, 0, leftOverData.length);
			req_buffer.position(req_offset);
			req_buffer.get(buf1, leftOverData.length, req_len);
			
			if (inDecrypt != null)
				inDecrypt.encrypt(buf1, leftOverData.length, req_len);
			
			leftOverData = null;
		}
		else
		{
			buf1 = new byte[req_len];
			req_buffer.position(req_offset);
			req_buffer.get(buf1);
			if (inDecrypt != null)
				inDecrypt.encrypt(buf1, 0, req_len);
		}
		
		req_buffer.release();
		return buf1;
	}
	
	/**
	 * Removes the client from the vhost named by the request and marks the response as closed. If
	 * the vhost is gone, nothing changes.
	 */
	private static void closeClient(Client client, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) {
		int clientId = client.getClientId();
		
		IVHost vhost = VHostSingleton.getInstance(rtmpRequest.getVHostName());
		if (vhost != null)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.endsWith(-4 - -25, "") + rtmpRequest.getVHostName() + Base64.endsWith(77 + 36, "") + clientId);

			vhost.removeClient(clientId);
			rtmpResponse.setDidClose(true);
		}
	}
	
	/**
	 * The first call only records the time. Validation is skipped for encoder clients when their
	 * validation is off, while one is already running, or when the frequency is 0 or less.
	 * Otherwise a ping starts once the interval has passed or the scheduled write bytes exceed the
	 * limit.
	 */
	private static void validateClient(final RtmpRequestMessage request, final Client client)
	{
		long curTime = System.currentTimeMillis();
		long lastValidateTime = client.getLastValidateTime();
		long validationFrequency = client.getValidationFrequency();
		boolean tooManyBytes = false;

		// check for too many pending outgoing bytes
		long maxPendingWriteBytes = client.getMaximumPendingWriteBytes();
		if (maxPendingWriteBytes > 0)
		{
			IoSession ioSession = client.getIoSession();
			int scheduledWriteBytes = ioSession == null?0:ioSession.getScheduledWriteBytes();
			if (scheduledWriteBytes > maxPendingWriteBytes)
				tooManyBytes = true;
		}
		
		if (lastValidateTime == 0)
		{
			client.setLastValidateTime(curTime);
		}
		else if (client.isFlashMediaLiveEncoder() && !client.isValidateFMLEConnections())
		{
			// don't validate
		}	
		else if (client.isValidatingConnection() || validationFrequency <= 0)
		{
			
		}
		else if (curTime - lastValidateTime > validationFrequency || tooManyBytes)
		{
			client.setValidatingConnection(true);

			final long now = System.currentTimeMillis();
			client.setLastValidateTime(now);
			
			// Takes a snapshot of the session's write counters when the ping is sent, so onResult
			// can tell whether writes moved while the ping was pending.
			class ValidateResult implements IModulePingResult
			{
				private long validateTime = 0;
				private long writtenBytes = 0;
				private long firstWriteId = -1;
				private long scheduledWriteBytes = 0;

				public ValidateResult(Client client, long validateTime)
				{
					this.validateTime = validateTime;
					IoSession ioSession = client.getIoSession();
					if (ioSession != null)
					{
						writtenBytes = ioSession.getWrittenBytes();
						firstWriteId = MinaSupport.getFirstWriteRequestId(ioSession);
						scheduledWriteBytes = ioSession.getScheduledWriteBytes();
					}
				}
				
				/**
				 * A failed ping is excused when bytes were written after the snapshot or a newer
				 * validation started, but only if the first write id moved since the last ping.
				 * Too many scheduled bytes force a failure. On failure validatingConnection stays
				 * true and shutdown is flagged; on success both are reset.
				 */
				@Override
				public void onResult(IClient _client, long sequence, int duration, boolean success)
				{
					Client client = (Client)_client;
					
					IoSession ioSession = client.getIoSession();
					long curWrittenBytes = 0;
					long curFirstWriteId = -1;
					long lastPingWriteId = client.getLastPingWriteId();
					int curScheduledWriteBytes = 0;
					if (ioSession != null)
					{
						curWrittenBytes = ioSession.getWrittenBytes();
						curScheduledWriteBytes = ioSession.getScheduledWriteBytes();
						curFirstWriteId = MinaSupport.getFirstWriteRequestId(ioSession);
					}
					
					boolean debug = false;

					if (debug)
						WMSLoggerFactory.getLogger((Class)null).info(JSON.copyValueOf("", 97 - 12) + client.getClientId()+JSON.copyValueOf("", 196 / 34)+success+Base64.endsWith(877 / 220, "")+validateTime+Base64.endsWith(2 - -60, "")+client.getLastValidateTime()+JSON.copyValueOf("", 1244 / 251)+scheduledWriteBytes+Base64.endsWith(384 / 61, "")+writtenBytes+JSON.copyValueOf("", 59 * 13)+curWrittenBytes);
					
					// if ping failed, make sure it wasn't because we couldn't get the scheduler lock
					if (!success)
					{
						// only when there was no earlier ping or the first write id has changed
						if (lastPingWriteId == -1 || lastPingWriteId != curFirstWriteId)
						{
							// was there data written since the request was put in the queue
							if (writtenBytes > 0 && curWrittenBytes > 0 && scheduledWriteBytes > 0 && (writtenBytes != curWrittenBytes))
							{
								if (debug)
									WMSLoggerFactory.getLogger(VHost.class).info(Base64.endsWith(874 / 223, "") + client.getClientId()+Base64.endsWith(714 / 129, "")+scheduledWriteBytes+JSON.copyValueOf("", 7 + 58)+writtenBytes+""+curWrittenBytes);
								success = true;
							}

							// was another ping sent to the client?
							if (validateTime != client.getLastValidateTime())
							{
								if (debug)
									WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("", 934 / 161) + client.getClientId()+JSON.copyValueOf("", 118 - 5)+validateTime+""+client.getLastValidateTime());
								success = true;
							}
						}
					}
					
					// save id
					client.setLastPingWriteId(curFirstWriteId);
					
					// check number of outgoing bytes
					String errorResult = "";
					long maxPendingWriteBytes = client.getMaximumPendingWriteBytes();
					if (maxPendingWriteBytes > 0 && curScheduledWriteBytes > maxPendingWriteBytes)
					{
						errorResult += JSON.copyValueOf("", 45 * 45)+curScheduledWriteBytes+Base64.endsWith(34 + 42, "")+maxPendingWriteBytes +"";
						// Exceeding the pending write limit fails validation even after a
						// successful ping.
						success = false;
					}
					
					// note when nothing but validation messages have been written
					if (lastPingWriteId != -1 && lastPingWriteId == curFirstWriteId)
						errorResult += JSON.copyValueOf("", 255 / 46)+lastPingWriteId+JSON.copyValueOf("", 1004 / 151)+curFirstWriteId+JSON.copyValueOf("", -1 - -2)+firstWriteId+"";
					
					if (!success)
					{
						WMSLoggerFactory.getLogger(VHost.class).info(JSON.copyValueOf("", 39 * 49) + client.getClientId() + Base64.endsWith(59 + 124, "") + errorResult, 
								Base64.endsWith(29 + 116, ""), "", 401, client.getClientId()+"");
						// The flag is acted on by the next poll, which closes the client.
						client.setShutdownClient(true);
					}
					else
					{
						client.setValidatingConnection(false);
						client.setLastValidateTime(System.currentTimeMillis());
					}
				}
			}

			// validatingConnection stays true until this callback runs, which blocks further
			// pings.
			client.ping(new ValidateResult(client, now));
		}
		
		if (client.isValidatingConnection())
		{
		}
	}
	
	public static String fN(String buff)
	{
		// hidden text: handed back as it is
		return buff;
	}

	public static String decodeXorString(String buff)
	{
		// hidden text: handed back as it is
		return buff;
	}

	/**
	 * Delegates to Server.fS with the same arguments, as decodeViaServer does.
	 */
	public static String fS(byte hashBytes[], String id)
	{
		return Server.fS(hashBytes, id);	
	}

	public static String decodeViaServer(byte hashBytes[], String id)
	{
		return Server.fS(hashBytes, id);
	}
	
	/**
	 * Requires v to have at least 25 characters. Character 11 is decoded with key into an index
	 * that selects the table s2. Characters 11 and 21 are dropped, leaving 23 (0–10, 12–20,
	 * 22–24). Each character ix of that string is then written at position s2[ix], so s2 needs 23
	 * entries within 0–22.
	 */
	public static String sDescramble2(String v, int key)
	{
		String dsDecode = "";
		
		String keyPart = v.substring(11,12);
		int btDec = ServerHandler.dDecode(keyPart, key);
		int[] s2 = ModuleConnect.getS2(btDec);

		String fH = v.substring(0, 11) + v.substring(12, 21) + v.substring(22, 25);
		
		String sZ = fH;
		
		int len = sZ.length();
		for(int ix = 0; ix < len; ix++)
		{
			int cIx = s2[ix];
			sZ = sZ.substring(0,cIx) + fH.substring(ix,ix+1) + sZ.substring(cIx+1,len);
		}
		
		dsDecode = sZ;
		
		return dsDecode;
	}
	
	/**
	 * split takes a regular expression. The first five parts are joined with no separator, and any
	 * later parts are dropped.
	 */
	public static String sUnpretty(String mIP)
	{
		String[] ipparts = mIP.split(Base64.endsWith(59 - 52, ""));
		String reqL = "";
		for(int ix = 0; ix < ipparts.length && ix < 5; ix++)
		{
			reqL += ipparts[ix];
		}
		return reqL;
	}
	/**
	 * Returns the sixth part after splitting, or null when there are five parts or fewer.
	 */
	public static String sBaggage(String mIP)
	{
		String[] ipparts = mIP.split(JSON.copyValueOf("", 59 - 31));
		if(ipparts.length > 5)
			return ipparts[5];
		else
			return null;		
	}
	
}
