/*
 * Builds one outgoing message and writes it to an output stream as a header followed by payload
 * chunks. The payload is either raw bytes or an AMF list made by the create methods. write
 * serializes the list, picks the object encoding, builds the header and splits the payload into
 * chunks of at most outChunkSize bytes, putting a short continuation header before every chunk
 * after the first. With an attached AMFObj, the header is shaped by the per-chunk-stream state
 * that object keeps, and that state is updated. Without one, a full 12-byte header is written. A
 * ByteBuffer set through addBytes bypasses all of this and is written as is.
 */
package com.lanteza.wms.response;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ResponseFunction {
	/**
	 * The AMF list payload. In write, messageBytes takes precedence over it, and a ByteBuffer from
	 * addBytes takes precedence over both.
	 */
	private AMFDataList	 			body = null;
	private byte[]					messageBytes = null;
	private ByteBuffer  			byteBuffer = null;
	private long					timecode = 0;
	private int						src = 0;
	/**
	 * The message type id put in the header. The default 0x14, and 0x13, are rewritten to 0x11 and
	 * 0x10 in write when a non-zero object encoding applies.
	 */
	private int						type = 0x14;
	/**
	 * The chunk stream id used in the header; an attached AMFObj's id replaces it in write.
	 */
	private int						retAMFNumber = 3;
	/**
	 * When set, ResponseFunctions.output stops draining its queue after this function, so it is
	 * the last one written in that call.
	 */
	public  boolean					doBreak = false;
	/**
	 * Holds per-chunk-stream header state (source, size, type, timecode, whether new) that decides
	 * which header fields write emits.
	 */
	private AMFObj					amfObj = null;
	private IClient					client = null;
	private INetConnection			netConnection = null;
	private boolean					forceAMF0 = false;


	
	
	public ResponseFunction(IClient client) {
		this.client = client;
	}

	public ResponseFunction(INetConnection netConnection) {
		this.netConnection = netConnection;
	}

	public ResponseFunction(INetConnection netConnection, AMFObj amfObj) {
		doBreak = false;
		this.amfObj = amfObj;
		// The chunk stream id comes from the AMFObj, replacing the default of 3.
		this.retAMFNumber = amfObj.getId();
		this.netConnection = netConnection;
	}

	public ResponseFunction(IClient client, AMFObj amfObj) {
		doBreak = false;
		this.amfObj = amfObj;
		this.retAMFNumber = amfObj.getId();
		this.client = client;
	}

	public ResponseFunction(IMediaStream stream, AMFObj amfObj) {
		doBreak = false;
		this.amfObj = amfObj;
		this.retAMFNumber = amfObj.getId();
		// The stream's client is used if there is one, otherwise its net connection; write later
		// reads the object encoding from whichever was kept.
		if (stream.getClient()!=null)
			this.client = stream.getClient();
		else if (stream.getNetConnection()!=null)
			this.netConnection = stream.getNetConnection();
	}


	public void setSrc(int src) {
		this.src = src;
	}

	public void createDefaultMessage(String name, double txnId) {
		// The body is the name, the transaction id and an empty third item. Names that
		// isAMF0Command matches force AMF0 encoding for the whole message.
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(txnId));
		body.add(new AMFDataItem());
		if(isAMF0Command(name))
			setForceAMF0(true);
	}

	public void createConnectMessage(String name, double txnId) {
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(txnId));
		if(isAMF0Command(name))
			setForceAMF0(true);
	}

	public void createSeekMessage(String name) {
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		if(isAMF0Command(name))
			setForceAMF0(true);
	}

	public void createPlayStatusMessage(String name) {
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		if(isAMF0Command(name))
			setForceAMF0(true);
	}

	public void setMessageBytes(byte[] messageBytes) {
		this.messageBytes = messageBytes;
	}

	public void createBroadcastMessage(ByteBuffer byteBuffer) {
		// The buffer's whole backing array becomes the message bytes.
		this.messageBytes = byteBuffer.array();
	}


	public void createSOMessage(byte[] messageBytes, int flag) {
		// A flag of 0 selects type 0x13 and any other flag selects 0x10. Source and timecode are
		// reset to 0, and chunk stream id 4 is used.
		this.messageBytes = messageBytes;
		this.src = 0;
		this.type = (flag == 0 ? 0x13 : 0x10);
		this.timecode = 0;
		this.retAMFNumber = 4;
	}

	public void createEnhancedSeekMessage(byte[] messageBytes, int src, int time) {
		this.messageBytes = messageBytes;
		this.src = src;
		this.type = 0x09;
		this.timecode = time;
		this.retAMFNumber = 3;
	}

	public void addBody(AMFData item) {
		// The body is null until one of the create methods has run.
		body.add(item);
	}

	public void setBody(int i, AMFData item) {
		body.set(i, item);
	}

	public void addBytes(byte bytes[]) {
		// A wrapped buffer makes write send these bytes raw, with no header and no chunking.
		byteBuffer = ByteBuffer.wrap(bytes);
	}

	public void setRetAMFNumber(int retAMFNumber) {
		this.retAMFNumber = retAMFNumber;
	}

	public long getTimecode() {
		return timecode;
	}

	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	
	public int write(OutputStream out, int outChunkSize) {
		return write(out, false, outChunkSize);
	}

	public boolean isForceAMF0() {
		return forceAMF0;
	}

	public void setForceAMF0(boolean forceAMF0) {
		this.forceAMF0 = forceAMF0;
	}

	final private boolean isAMF0Command(String name) {
		// Matches three fixed command names; a match makes write skip the client's object encoding
		// and serialize as AMF0.
		return name.equals(Base64.startsWith("", 89 + 64)) || name.equals(Base64.startsWith("", 318 / 101)) || name.equals(Base64.startsWith("", 61 * 27));
	}
	
	/**
	 * Returns the number of bytes written, headers and payload together, in spite of the
	 * variable's name. On an exception it logs, prints the trace and returns the count reached so
	 * far.
	 */
	public int write(OutputStream out, boolean forceFullHeaders, int outChunkSize) {
		int headerLength = 0;
		try {
			if (byteBuffer != null) {
				//------------------------------------------------------------------
				byte[] data = byteBuffer.array();
				out.write(data);
				headerLength += data.length;
				//------------------------------------------------------------------
			} else if (body != null || messageBytes != null) {
				AMFDataList body1 = body;
				long timecode = this.timecode;
				int srcId = retAMFNumber;
				if(amfObj!=null)
					srcId = amfObj.getId();
				
				int src = this.src;
				int type = getType();

				int size = 0;
				byte[] messageData = null;

				if (messageBytes != null) {
					messageData = messageBytes;
					size = messageData.length;
				}

				else if (body1 != null) {

					// The encoding is taken from the client, then the connection, then the AMFObj,
					// unless AMF0 is forced. A value of 0 keeps the body in AMF0.
					int objectEncoding = 0;
					if(!isForceAMF0())
					{
						if (client!=null)
							objectEncoding = client.getObjectEncoding();
						else if (netConnection!=null)
							objectEncoding = netConnection.getObjectEncoding();
						else if (amfObj!=null)
							objectEncoding = amfObj.getObjectEncoding();
					}
					
					byte prepareData[] = null;
					AMFDataContextSerialize context = (AMFDataContextSerialize) AMFData.createContextSerialize(0);
					// With a non-zero encoding, types 0x14 and 0x13 switch to 0x11 and 0x10 and
					// the serialized body gets one leading zero byte. Other types keep their id,
					// and their context gets no target encoding.
					if (objectEncoding > 0) {
						if (type == 0x14) {
							type = 0x11;
							prepareData = new byte[1];
							prepareData[0] = 0;
							context.setTargetEncoding(objectEncoding);
						}
						else if (type == 0x13) {
							type = 0x10;
							prepareData = new byte[1];
							prepareData[0] = 0;
							context.setTargetEncoding(objectEncoding);
						}
					}
					
					messageData = body1.serialize(context, prepareData);
					size = messageData.length;

				}

				byte[] header = new byte[12];
				boolean writeTc = false;

				//------------------------------------------------------------------
				// header processing with the stream's AMFObj
				//------------------------------------------------------------------
				if (amfObj != null) {
					// A new AMFObj, or forceFullHeaders, forces the source id to be written. isNew
					// is cleared so that later messages on the same object can compare against
					// stored state.
					boolean fullHeaders = forceFullHeaders | amfObj.isNew();
					amfObj.setNew(false);

					int headerSize = 1;
					header[0] = (byte) (255 & srcId);
					// The source id is written little-endian into bytes 8 to 11, unlike the
					// big-endian size and timecode.
					if (fullHeaders || amfObj.getSrc() != src) {
						header[8] = (byte) (255 & src);
						header[9] = (byte) (255 & (src >> 8));
						header[10] = (byte) (255 & (src >> 16));
						header[11] = (byte) (255 & (src >> 24));
						amfObj.setSrc(src);
						headerSize += 4;
						fullHeaders = true;
					}

					// size and type are always written
					header[4] = (byte) (255 & (size >> 16));
					header[5] = (byte) (255 & (size >> 8));
					header[6] = (byte) (255 & size);
					header[7] = (byte) (type);
					amfObj.setSize(size);
					amfObj.setType(type);
					headerSize += 4;
					// Setting this means the timecode block below always runs, so headerSize comes
					// out as 8 when the source is unchanged or 12 when it is written.
					fullHeaders = true;

					if (fullHeaders || amfObj.getTimecode() != timecode) {
						// A timecode at or above 0xFFFFFF puts 0xFFFFFF in the 3-byte field and
						// sets writeTc. The full 32-bit value is then written after the header and
						// again after each continuation header.
						if (timecode >= 0x00FFFFFF) {
							header[1] = (byte) 0xff;
							header[2] = (byte) 0xff;
							header[3] = (byte) 0xff;
							writeTc = true;
						} else {
							header[1] = (byte) (0xff & (timecode >> 16));
							header[2] = (byte) (0xff & (timecode >> 8));
							header[3] = (byte) (0xff & timecode);
						}
						amfObj.setTimecode(timecode);
						headerSize += 3;
						fullHeaders = true;
					}

					if (AMFObj.AMFDEBUGHEADERSIZE) {
						String msg = Base64.startsWith("", 39 * 3) + headerSize;
						if (headerSize<=4)
							WMSLoggerFactory.getLogger(null).error(msg);
						else
							WMSLoggerFactory.getLogger(null).info(msg);
					}

					// Chunk stream ids from 0x40 upward are sent as a first byte plus one or two
					// id bytes holding the id minus 0x40. For example, id 70 gives 2 bytes ending
					// in 6, and id 400 gives 3 bytes with 336 split into low byte then high byte.
					// Header byte 0 is then skipped because buff2 takes its place.
					if (srcId >= 0x40) {
						int extSrcId = srcId - 0x40;
						int size2 = extSrcId > 255 ? 3 : 2;
						byte[] buff2 = new byte[size2];
						int flag = headerSize;

						// The header size picks the top two bits of the first byte: 12 gives 0x00,
						// 8 gives 0x40, 4 gives 0x80 and 1 gives 0xC0. The low bits of 0 or 1 give
						// the id's byte count.
						switch (flag) {
						case 12:
							buff2[0] = (byte) (0 + (size2 - 2));
							break;
						case 8:
							buff2[0] = (byte) (0x40 + (size2 - 2));
							break;
						case 4:
							buff2[0] = (byte) (0x80 + (size2 - 2));
							break;
						case 1:
							buff2[0] = (byte) (0xC0 + (size2 - 2));
							break;
						}
						buff2[1] = (byte) (255 & extSrcId);
						if (size2 == 3)
							buff2[2] = (byte) (255 & (extSrcId >> 8));
						
						out.write(buff2, 0, size2);
						out.write(header, 1, headerSize - 1);
						headerLength += (headerSize - 1) + size2;
					} else {
						int flag = headerSize;
						switch (flag) {
						case 12:
							break;
						case 8:
							header[0] = (byte)(header[0] | 0x40);
							break;
						case 4:
							header[0] = (byte)(header[0] | 0x80);
							break;
						case 1:
							header[0] = (byte)(header[0] | 0xC0);
							break;
						}
						out.write(header, 0, headerSize);
						headerLength += headerSize;
					}

					if (writeTc) {
						header[0] = (byte) (0xFF & (timecode >> 24));
						header[1] = (byte) (0xFF & (timecode >> 16));
						header[2] = (byte) (0xFF & (timecode >> 8));
						header[3] = (byte) (0xFF & timecode);
						out.write(header, 0, 4);
						headerLength += 4;
					}
					
				//------------------------------------------------------------------
				// full header processing without an AMFObj
				//------------------------------------------------------------------
				} else {
					// Without an AMFObj, the client's or connection's response AMFObj for this
					// chunk stream id is still updated. The header itself is always the full 12
					// bytes.
					AMFObj curAmfObj = null;
					if (this.client != null)
						curAmfObj= (AMFObj)this.client.getResponseAMFObj(srcId);
					else if (this.netConnection != null)
						curAmfObj= (AMFObj)this.netConnection.getResponseAMFObj(srcId);
					
					if (curAmfObj!=null)
					{
						curAmfObj.setSrc(src);
						curAmfObj.setSize(size);
						curAmfObj.setType(type);
						curAmfObj.setTimecode(timecode);
					}
					
					
					if (timecode >= 0x00FFFFFF) {
						header[1] = (byte) 0xff;
						header[2] = (byte) 0xff;
						header[3] = (byte) 0xff;
						writeTc = true;
					} else {
						header[1] = (byte) (0xff & (timecode >> 16));
						header[2] = (byte) (0xff & (timecode >> 8));
						header[3] = (byte) (0xff & timecode);
					}
					
					header[4] = (byte) (0xff & (size >> 16));
					header[5] = (byte) (0xff & (size >> 8));
					header[6] = (byte) (0xff & size);
					header[7] = (byte) (0xff & type);
					header[8] = (byte) (0xff & src);
					header[9] = (byte) (0xff & (src >> 8));
					header[10] = (byte) (0xff & (src >> 16));
					header[11] = (byte) (0xff & (src >> 24));
	
					if (srcId >= 0x40) {
						int extSrcId = srcId - 0x40;
						int type1 = extSrcId > 255 ? 3 : 2;
						byte[] buff = new byte[type1];
						// The top bits stay 0 for a full header, and the low bits of 0 or 1 tell
						// the reader whether one or two id bytes follow.
						buff[0] = (byte) (0 + (type1 - 2));
						buff[1] = (byte) (0xff & extSrcId);
						if (type1 == 3)
							buff[2] = (byte) (0xff & (extSrcId >> 8));
						out.write(buff, 0, type1);
	
						out.write(header, 1, header.length - 1);
						headerLength += (header.length - 1) + type1;
					} else {
						header[0] = (byte) (0xff & srcId);
						out.write(header);
						headerLength += header.length;
					}
					
					if (writeTc) {
						header[0] = (byte) (0xFF & (timecode >> 24));
						header[1] = (byte) (0xFF & (timecode >> 16));
						header[2] = (byte) (0xFF & (timecode >> 8));
						header[3] = (byte) (0xFF & timecode);
						out.write(header, 0, 4);
						headerLength += 4;
					}
				}

				// srcIdLen is the payload offset written so far, and each pass writes up to
				// outChunkSize bytes. For example, 300 bytes with chunk size 128 go out as 128,
				// 128 and 44, with a continuation header before the second and third chunks.
				int srcIdLen = 0;
				int messageDataLen = messageData.length;
				while (true) {
					if (srcIdLen > 0) {
						// continuation chunk header
						if (srcId >= 0x40) {
							int extSrcId = srcId - 0x40;
							int type2 = extSrcId > 255 ? 3 : 2;
							byte[] buff = new byte[type2];

							buff[0] = (byte) (0xC0 + (type2 - 2));
							buff[1] = (byte) (0xff & extSrcId);
							if (type2 == 3)
								buff[2] = (byte) (0xff & (extSrcId >> 8));
							out.write(buff, 0, type2);
							headerLength += type2;
						} else {
							byte[] buff = new byte[1];
							// The one-byte continuation header carries the top bits 0xC0 plus the
							// chunk stream id, which fits because the id is below 0x40 here.
							buff[0] = (byte) (0xC0 | (0xff & srcId));
							out.write(buff);
							headerLength += buff.length;
						}

						if (writeTc) {
							header[0] = (byte) (0xFF & (timecode >> 24));
							header[1] = (byte) (0xFF & (timecode >> 16));
							header[2] = (byte) (0xFF & (timecode >> 8));
							header[3] = (byte) (0xFF & timecode);
							out.write(header, 0, 4);
							headerLength += 4;
						}
					}

					int writeLen = outChunkSize;
					if (writeLen > messageDataLen - srcIdLen)
						writeLen = messageDataLen - srcIdLen;

					out.write(messageData, srcIdLen, writeLen);
					headerLength += writeLen;
					srcIdLen += writeLen;

					// An empty payload writes zero bytes and leaves on the first pass, since 0
					// equals 0.
					if (srcIdLen == messageDataLen) {
						break;
					}
				}

			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ResponseFunction.class).error(FileChunk.copyValueOf(-26 - -3, "") + e.toString());
			e.printStackTrace();
		}
		return headerLength;
	}

}
