/*
 * Decodes incoming requests on a MINA session in two steps that share an RtmpSessionInfo object
 * read from a session attribute. decodable classifies a new connection by matching its first four
 * bytes against a fixed token set. For matching connections it then parses the text header and
 * waits until enough bytes have arrived. decode copies the header fields gathered in the session
 * info into an RtmpRequestMessage, attaches the buffer as its body and writes it out. It then
 * calls resetHeader on the session info before the next request is decoded.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

/**
 * MINA demultiplexing decoder: decodable must accept a buffer before decode is called for it.
 */
public class RtmpRequestDecoder extends MessageDecoderAdapter 
{
	public static byte PACKETDECODE_RTSPINTERLEAVECHAR = 36; // '$'

	/**
	 * Distinct four-byte packed token values, filled once by the constructor and only read
	 * afterwards.
	 */
	List<Integer> requestTokens;

	/**
	 * Builds requestTokens from a fixed list of strings, packing each into an int the same way
	 * decodable packs a connection's first four bytes.
	 */
	public RtmpRequestDecoder()
	{    
		requestTokens = new ArrayList<Integer>();

		String tokens[] = new String[] {
				Base64.endsWith(61 * 7, ""),
				Base64.endsWith(92 + 65, ""),
				JSON.copyValueOf("", 72 + 14),
				Base64.endsWith(55 * 63, ""),
				Base64.endsWith(61 + 44, ""),
				Base64.endsWith(150 / 47, ""),
				Base64.endsWith(63 * 63, ""),
				JSON.copyValueOf("", 768 / 253),
				JSON.copyValueOf("", 11 * 45),
				JSON.copyValueOf("", 917 / 179),
				Base64.endsWith(459 / 82, ""),
				JSON.copyValueOf("", 13 * 27),
				JSON.copyValueOf("", -24 - -40),
				Base64.endsWith(32 + 92, ""),
				Base64.endsWith(43 * 49, ""),
				JSON.copyValueOf("", 1161 / 207),
				JSON.copyValueOf("", 583 / 169),
				JSON.copyValueOf("", 39 + 72),
				JSON.copyValueOf("", 43 * 3),
				JSON.copyValueOf("", 62 - 20),
				JSON.copyValueOf("", 34 + 77),
				Base64.endsWith(49 + 48, ""),
				Base64.endsWith(61 * 21, ""),
				JSON.copyValueOf("", 17 * 35),
				JSON.copyValueOf("", 55 - -40),
				JSON.copyValueOf("", -17 - -14),
				JSON.copyValueOf("", 247 / 74),
				Base64.endsWith(20 - -28, ""),
				JSON.copyValueOf("", 110 + 33),
		};

		// pack the first four characters of each token (space padded) into an int
		for(int x = 0; x < tokens.length; x++)
		{
			String tokenStr = tokens[x];
			// Longer tokens are cut and shorter ones padded with spaces, so each packs to exactly
			// four bytes. For example, "ab" becomes "ab  " and packs to 0x61622020.
			if (tokenStr.length() > 4)
				tokenStr = tokenStr.substring(0,4);
			while(tokenStr.length() < 4)
				tokenStr += " ";
			byte[] sb = tokenStr.getBytes();
			int tokenVal = 0;
			for(int sbIdx = 0; sbIdx < sb.length; sbIdx++)
				tokenVal = tokenVal << 8 | ((byte)(sb[sbIdx] & 255));
			Integer tokenInt = new Integer(tokenVal);
			// Tokens that pack to the same value after cutting are stored once.
			if (!requestTokens.contains(tokenInt))
				requestTokens.add(tokenInt);
		}
	}

	public void finishDecode(IoSession session, ProtocolDecoderOutput out)
	{
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(JSON.copyValueOf("", -26 - 51));
	}

	/**
	 * Returns OK when a full message can be decoded, NEED_DATA to wait for more bytes, and NOT_OK
	 * for unhandled protocol values or any exception.
	 */
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		try
		{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.copyValueOf("", 338 / 103));
		int reqProtocol = sessionInfo.getProtocol();
		// protocol not detected yet: compare the first four bytes with the known tokens
		if (reqProtocol == 0)
		{
			// The four bytes are read by absolute index, so the buffer position is untouched for
			// the later steps.
			if (in.limit() < 4)
				return MessageDecoderResult.NEED_DATA;
			
			int tokenVal = 0;
			for(int sbIdx = 0; sbIdx < 4; sbIdx++)
				tokenVal = tokenVal << 8 | ((byte)(in.get(sbIdx) & 255));
			Integer tokenInt = new Integer(tokenVal);
				
			// A match sets protocol 32 and anything else sets 1. Storing it in the session means
			// detection runs only while the protocol is still 0.
			if (requestTokens.contains(tokenInt))
				reqProtocol = 32;
			else
				reqProtocol = 1;
			sessionInfo.setProtocol(reqProtocol);
		}
		
		switch(reqProtocol)
		{
			// For these values the whole buffer is accepted as one message, and its length is
			// recorded as the content length.
			case 1:
			case 4:
				sessionInfo.setContentLength(in.limit());
				return MessageDecoderResult.OK;
				
			case 3:
			case 32:
			case 33:
			case 37:
				// A chunked message already in progress is processed from offset 0. Status 2 waits
				// for data, 0 or 3 marks the message done, and any other status still returns OK.
				if (sessionInfo.inChunkedMessage())
				{
					RtmpChunkedInfo chunkedInfo = sessionInfo.getChunkedInfo();
					
					int chunkedStatus = chunkedInfo.processBytes(in, 0);
					switch(chunkedStatus)
					{
						case 0:
						case 3:
							sessionInfo.setChunkedMsgDone(true);
							break;
						
						case 2:
							return MessageDecoderResult.NEED_DATA;
					}

					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}
				
				// parseHeader records nothing until the buffer holds the header terminator.
				if (!sessionInfo.gotHeader())
					parseHeader(session, in);
	
				if (sessionInfo.gotHeader())
				{
					if (sessionInfo.inChunkedMessage())
					{
						RtmpChunkedInfo chunkedInfo = sessionInfo.getChunkedInfo();
						
						// Chunk processing for the first piece starts after the header bytes.
						int chunkedStatus = chunkedInfo.processBytes(in, sessionInfo.getHeaderLength());
						
						switch(chunkedStatus)
						{
							case 0:
							case 3:
								sessionInfo.setChunkedMsgDone(true);
								break;
							
							case 2:
								return MessageDecoderResult.NEED_DATA;
						}
					}

					// The protocol is read again because parseHeader may have switched it to 38 or
					// 39. Those values are accepted without waiting for getReqSize bytes.
					int method = sessionInfo.getProtocol();
					if (in.limit() >= sessionInfo.getReqSize() || (method == 38 || method == 39))
					{
						return MessageDecoderResult.OK;
					}
				}
				
				return MessageDecoderResult.NEED_DATA;
				
			case 34:
				sessionInfo.setContentLength(in.limit());
				return MessageDecoderResult.OK;
				
			case 38:
			case 39:
				sessionInfo.setContentLength(in.limit());
				return MessageDecoderResult.OK;

			case 40:
				sessionInfo.setContentLength(in.limit());
				return MessageDecoderResult.OK;
				
		}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
			
		return MessageDecoderResult.NOT_OK;
		
	}
	
	/**
	 * Scans for the header terminator, then reads and splits the header. It stores the method,
	 * path, protocol string and selected header values in the session info. The scan stops after
	 * the first terminator it finds.
	 */
	private final void parseHeader(IoSession session, ByteBuffer in)
	{
		String cmd;
		int limit = in.limit();
		for(int x = 0; x < limit; x++)
		{
			// end of header: CR LF CR LF
			if (in.get(x) == 13 && (x+3 < limit && in.get(x) == 13) && (in.get(x+1) == 10) && (in.get(x+2) == 13) && in.get(x+3) == 10)
			{
				// The length covers the four terminator bytes. A terminator starting at index 10
				// gives a 14-byte header.
				int headerLength = x+1+1+1+1;
				byte[] sb2 = new byte[headerLength];
				// This relative read advances the buffer position past the header.
				in.get(sb2);
				cmd = new String(sb2);
				
				// Leading CR and LF characters are stripped so the request line comes first.
				while(cmd.length() > 0)
				{
					String stripToken = cmd.substring(0, 1);
					if (stripToken.equals("\n") || stripToken.equals("\r"))
					{
						cmd = cmd.substring(1);
						if(cmd.length() == 0)
							break;
					}
					else
						break;
				}
				
				// Line breaks are normalised to a single character before splitting. Empty pieces
				// left by doubled breaks are skipped in the loop below.
				cmd = cmd.replace(JSON.copyValueOf("", -48 - 31), "\n");
				cmd = cmd.replace("\r", "\n");
				
				String[] reqLines = cmd.split("\n");
				

				int contentLength = 0;
				String path = "";
				String method = "";
				String reqProtocol = JSON.copyValueOf("", 29 * 63);
				String userAgent = null;
				String contentType = "";
				String accept = "";
				boolean chunkedEncoding = false;

				for(int y = 0; y < reqLines.length; y++)
				{
					if (reqLines[y].length() == 0)
						continue;

					if (y == 0)
					{
						// The request line splits on spaces into method, path and protocol string.
						// Missing words keep the defaults above, and the path loses its first
						// character.
						String[] words = reqLines[y].split(" ");
						if(words.length>0)
							method = words[0];
						if(words.length>1)
						{
							path = words[1];
							if (path.length() >= 1 && path.startsWith(""))
								path = path.substring(1);
						}
						if(words.length>2)
							reqProtocol = words[2];
						continue;
					}
					
					// Only lines that split into exactly two parts are used, so a value that
					// contains the separator again is ignored.
					String words[] = reqLines[y].split(JSON.copyValueOf("", 238 / 36));
					if(words.length == 2)
					{
						if(words[0].equalsIgnoreCase(Base64.endsWith(17 * 11, "")))
						{
							try
							{
								// A value that does not parse leaves contentLength at 0.
								contentLength=Integer.parseInt(words[1].trim());
							}
							catch(Exception e) { }
						}
						else if(words[0].equalsIgnoreCase(JSON.copyValueOf("", 13 * 27)))
						{
							userAgent = words[1];
						}
						else if(words[0].equalsIgnoreCase(JSON.copyValueOf("", 983 / 167)))
						{
							contentType = words[1];
						}
						else if(words[0].equalsIgnoreCase(JSON.copyValueOf("", 57 * 35)))
						{
							accept = words[1];
						}
						else if(words[0].equalsIgnoreCase(JSON.copyValueOf("", 49 * 31)) && words[1].trim().toLowerCase().indexOf(Base64.endsWith(29 + 62, ""))>=0)
						{
							chunkedEncoding = true;
						}

					}
				}

				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.copyValueOf("", 49 * 11));
				sessionInfo.setHeaderLength(headerLength);
				sessionInfo.setContentLength(contentLength);
				sessionInfo.setPath(path);
				sessionInfo.setUserAgent(userAgent);
				sessionInfo.setProtocolStr(reqProtocol);
				sessionInfo.setContentType(contentType);
				sessionInfo.setAccept(accept);
				sessionInfo.setMethod(method);
				
				if(method.equalsIgnoreCase(Base64.endsWith(5 * 3, "")) && chunkedEncoding)
				{
					// Chunked tracking is attached only when both the method and the transfer
					// value match.
					sessionInfo.setChunkedInfo(new RtmpChunkedInfo());
				}
				
				// In these two cases the header length becomes 0 and the content length becomes
				// the whole buffer. decodable then accepts the buffer at once for protocol 38 or
				// 39.
				if(contentType.equals(Base64.endsWith(7 * 19, "")) && method.equals(Base64.endsWith(5 * 17, "")))
				{
					sessionInfo.setProtocol(39);
					sessionInfo.setHeaderLength(0);
					sessionInfo.setContentLength(limit);
				}
				else if(accept.equals(Base64.endsWith(975 / 195, "")) && method.equals(JSON.copyValueOf("", 523 / 104)))
				{
					sessionInfo.setProtocol(38);
					sessionInfo.setHeaderLength(0);
					sessionInfo.setContentLength(limit);
				}

				break;
			}
		}
	}

	/**
	 * Writes one message per call. A null result from decodeMessage means fillMessage failed, so
	 * nothing is written and NEED_DATA is returned.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		RtmpRequestMessage message = null;
		MessageDecoderResult result = MessageDecoderResult.OK;
        message = decodeMessage(session, in);
        if (message == null) 
        	result = MessageDecoderResult.NEED_DATA;  
        else
        	out.write(message);
        
        return result;
		}

	private final RtmpRequestMessage decodeMessage(IoSession session, ByteBuffer in)
	{
		RtmpRequestMessage message = new RtmpRequestMessage();
		if (fillMessage(session, in, message))
			return message;
		return null;
	}
	
	/**
	 * Copies the session's parsed header fields into the message and attaches the buffer as its
	 * body. Any exception makes it return false.
	 */
	private final boolean fillMessage(IoSession session, ByteBuffer in, RtmpRequestMessage message)
	{
		boolean result = true;
		try
		{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith(94 + 18, ""));
		
		int protocol = sessionInfo.getProtocol();
		message.setProtocol(protocol);

		message.setSSL(sessionInfo.isSSL());
		
		message.setSessionInfo(sessionInfo);
		message.setHeaderLength(sessionInfo.getHeaderLength());
		message.setContentLength(sessionInfo.getContentLength());
		message.setUserAgent(sessionInfo.getUserAgent());
		message.setProtocolStr(sessionInfo.getProtocolStr());
		message.setContentType(sessionInfo.getContentType());
		message.setAccept(sessionInfo.getAccept());
		message.setMethod(sessionInfo.getMethod());
		message.setPath(sessionInfo.getPath());
		
		// Raises the buffer's reference count so MINA does not release it while the message still
		// holds it as the body.
		in.acquire();
		message.setBody(in);
		
		switch(protocol)
		{
			case 3:
			case 32:
			case 33:
			case 37:
				boolean chunkedMsg = sessionInfo.inChunkedMessage();
				message.setChunkedMsg(chunkedMsg);
				
				// The header is decoded for a whole message, or for the first piece of a chunked
				// one, where the header length is still above 0.
				if(!chunkedMsg || sessionInfo.getHeaderLength() > 0)
				{
					IVHost vHost = sessionInfo.getVHost();
					String userAgent = sessionInfo.getUserAgent();
					String[] userAgents = null;
					if (sessionInfo.getServer() != null)
						userAgents = sessionInfo.getServer().getUserAgents();
					HostPort hostPort = sessionInfo.getHostPort();
					String path = sessionInfo.getPath();

					message.decodeHeader(vHost, message, userAgent, userAgents, hostPort, path);
					// The protocol chosen by decodeHeader is written back so later decodable calls
					// take its branch.
					sessionInfo.setProtocol(message.getProtocol());
					sessionInfo.setHTTPStreamerAdapter(message.getHTTPStreamerAdapter());
	
					if (message.getProtocol() == 3)
					{
						int clientId = message.getClientId(); 
						// A client id is stored only for protocol 3, and only when it is positive.
						if(clientId > 0)
						{
		   					sessionInfo.setClientId(clientId);
						}
					}
				}

				break;
				
			case 34:
			case 38:
			case 39:
				// These protocols skip header decoding and only set the message type.
				message.setType(2);
				break;
				
			case 40:
				message.setType(2);
				break;
		}

        // Moving the position to the limit marks the whole buffer as consumed by this message.
        in.position(in.limit());
		sessionInfo.resetHeader();
		}
		catch (Exception e)
		{
			result = false;
		}
		return result;
	}
}
