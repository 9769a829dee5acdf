package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
	// define the largest MP3 frame data size
	public static final int LARGEST_FRAMESIZE = 2889;
	// define the amount of data to buffer before calling the first chunk decoder
	public static final int SYNCBLOCKSIZE = 10240;
	// define internal flags for the sound format
	public static final int SOUNDFORMAT_MP3 = 1;
	public static final int SOUNDFORMAT_AAC = 2;
	
	class ForceReset implements Runnable
	{
		@Override
		public void run()
		{
	  	try
	  	{
				if (shoutCastReceiver != null)
					shoutCastReceiver.forceReset();
	  	}
	  	catch(Exception e)
	  	{}
		}
	}
	
	// flag to indicate if a meta block has been found
	private boolean metaBlockComplete = false;
	private byte[] pendingHeaderBytes = null;
	private byte[] headerBlock = null;
	private byte[] mediaBuffer = null;
	private long bufferedBytes = 0;
	private long readPosition = 0;
	private MP3HeaderData headerData = new MP3HeaderData();
	private IShoutCastFrameReceiver frameReceiver = null;
	private ShoutCastReceiver shoutCastReceiver = null;
	private byte[] syncBytes = new byte[4];
	private Object lock = new Object();
	private boolean awaitingFirstChunk = true;
	private Map<String, String> headers = new HashMap<String, String>();
	// keeps track of the next meta interval
	private int metaInterval = 0;
	// keeps track of the # of bytes we have read from the last meta-interval
	private int metaBytesRead = 0;
	// indicates if we are at the point of reading stream headers
	private boolean readingHeaders = true;
	// defines the decoded sound format for the current chunk of data
	private int soundFormat = SOUNDFORMAT_MP3;
	private boolean codecConfigPending = true;
	// keeps track of when the last warning message was displaying
	// and prevents the warning message from showing too often
	private long lastWarningTime = -1;
	private int errorCount = 0;
	
	public ShoutCastDecoder(ShoutCastReceiver shoutCastReceiver, IShoutCastFrameReceiver frameReceiver)
	{
		this.frameReceiver = frameReceiver;
		this.shoutCastReceiver = shoutCastReceiver;
	}
	
	public boolean sendWarningReport(long timeNow)
	{
		boolean send = false;
		if (lastWarningTime == -1)
		{
			send = true;
			lastWarningTime = timeNow;
		}
		// display a message once every five seconds
		else if (timeNow - lastWarningTime > 5000)
		{
			send = true;
			lastWarningTime = timeNow;
		}
		return send;
	}
	
	// reset this object back to the initial state;
	public void reset()
	{
		synchronized(this.lock)
		{
			metaBlockComplete = false;
			headerBlock = null;
			pendingHeaderBytes = null;
			this.mediaBuffer = null;
			this.bufferedBytes= 0;
			this.readPosition = 0;
			this.soundFormat = SOUNDFORMAT_MP3;
			this.codecConfigPending = true;
			// create a new MP3 header data object
			this.headerData = new MP3HeaderData(); 
		}
	}
	
	// Adds data to this object, pulling out meta-data and processing the audio frames
	public void addData(byte[] bytes, int offset, int len)
	{
		boolean sendWarning = false;
		synchronized(this.lock)
		{
			try
			{
				// keep track of how much we consumed from the bytes sent to this method
				int totalByteCount = 0;

				// keep going until we have consumed all the data
				do
				{
					// only read a header or meta block while one is still incomplete
					if (!metaBlockComplete)
					{
						// check if we are parsing the stream headers
						if (readingHeaders)
						{
							// attempt to parse the header block from the incoming data
							int blockLength = readHeaderBlock(bytes, offset+totalByteCount, len-totalByteCount);
							totalByteCount += blockLength;
							// check if we found the header block
							if (metaBlockComplete)
							{
								// process the headers 
								processHeaders(headerBlock);
								// we are no longer reading headers
								readingHeaders = false;
								// reset the header block state so we can 
								// read the next header block
								resetHeaderState();
							}
						}
						else
						{
							// attempt to parse the meta block from the incoming data
							int blockLength = readMetaBlock(bytes, offset+totalByteCount, len-totalByteCount);
							totalByteCount += blockLength;
							// check if the entire meta block was parsed
							if (metaBlockComplete)
							{
								// parse the meta data into element/value pairs and call the listener
								parseMetaData(headerBlock);
								// reset the meta block state so we can
								// read the next meta block
								resetMetaBlock();
							}
						}
					}

					// check if all the data has been consumed before calling the decoder
					if (totalByteCount < len)
					{
						// check if a meta interval was specified
						if (metaInterval > 0)
						{
							// calculate the # of bytes of audio data that we have read before a meta data block will occur
							int byteCount = len-totalByteCount;
							if (byteCount >= (metaInterval-metaBytesRead))
								byteCount = (metaInterval-metaBytesRead);
							if (byteCount > 0)
							{
								// send the audio data to the decoder
								switch (soundFormat)
								{
									case SOUNDFORMAT_MP3:
										if (!decodeMp3Data(bytes, offset+totalByteCount, byteCount))
											sendWarning = true;
										break;
									case SOUNDFORMAT_AAC:
										if (!decodeAacData(bytes, offset+totalByteCount, byteCount))
											sendWarning = true;
										break;
								}
								// advance our buffer offset by the amount of bytes we read
								totalByteCount = totalByteCount + byteCount;
								// keep track of how many bytes we have read
								metaBytesRead = metaBytesRead + byteCount;						
							}
							// check if we should parse a meta data block
							if (metaBytesRead == metaInterval)
							{
								// reset the meta block complete flag so we can read the next meta block
								metaBlockComplete = false;
								// reset the count of bytes that we have read so we can
								// determine when the next meta block is reached
								metaBytesRead = 0;
							}
						}
						else
						{
							// send the audio data to the decoder
							switch (soundFormat)
							{
								case SOUNDFORMAT_MP3:
									if (!decodeMp3Data(bytes, offset+totalByteCount, len-totalByteCount))
										sendWarning = true;
									break;
								case SOUNDFORMAT_AAC:
									if (!decodeAacData(bytes, offset+totalByteCount, len-totalByteCount))
										sendWarning = true;
									break;
							}
							// since no metadata was detected in the stream, just advance 
							// to the end of the offset so we can process the next set of data
							totalByteCount = totalByteCount + (len-totalByteCount);
						}
					}
				}
				while (totalByteCount != len);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.endsWith(-3-39, ""), ex);
			}
			
		}
		
		if (sendWarning)
		{
			if (sendWarningReport(System.currentTimeMillis()))
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.copyValueOf("", 434/82) + this.shoutCastReceiver.getStream().getName() + Base64.endsWith(124+40, ""));			
			}
			// reset this stream on the handler thread pool
			shoutCastReceiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}
		
	}
	
	///////////////////////////////////////////////////////////////////////////
	// META DATA PARSING
	//////////////////////////////////////////////////////////////////////////
	
	private int metaLength = -1;
	private byte[] metaBuffer = null;
	private int metaReadPos = 0;
	
	private final void resetMetaBlock()
	{
		metaLength = -1;
		metaBuffer = null;
		metaReadPos = 0;
	}

	private final int readMetaBlock(byte bytes[], int offset, int len)
	{
		// keep track of our buffer offset
		int byteCount = 0;

		// check if the length is 0
		if (metaLength == -1)
		{
			//	The length is the first byte of the meta block multiplied by 16.

			metaLength = (0x000000FF & (int) bytes[offset]);
			metaLength <<= 4; //*16

			// create a buffer for the meta block
			metaBuffer = new byte[metaLength];
			// reset our buffer offset so we can copy the incoming data to our meta buffer
			metaReadPos = 0;

			// adjust our byte offset since we just consumed a byte from the incoming data
			offset = offset + 1;
			// adjust the # of bytes consumed from the incoming data
			byteCount += 1;
			// decrement the # of bytes left to consume from the incoming data
			len -= 1;
		}

		// check if we are pulling data from the incoming buffer
		int avail = len;
		if (avail > (metaLength - metaReadPos))
			avail = (metaLength - metaReadPos);

		// check if there is data available to consume
		if (avail > 0)
		{
			// copy the data from the incoming buffer to the meta block
			System.arraycopy(bytes, offset, metaBuffer, metaReadPos, avail);
			// adjust our meta buffer read position to keep track of how much data we have read
			metaReadPos += avail;
			// adjust the # of bytes consumed
			byteCount += avail;
		}

		// set the flag if we pulled out an entire meta block
		if (metaReadPos == metaLength)
		{
			metaBlockComplete = true;
		}

		// return the adjusted count of bytes consumed
		return byteCount;
	}

	// parse the meta data into element/value pairs and call the listener
	private final void parseMetaData(byte bytes[])
	{
		if (metaBuffer != null && metaBuffer.length > 0)
		{
			// create map to hold the elements and values
			try
			{
				Map<String, String> metaData = new HashMap<String, String>();
				String meta = new String(metaBuffer, this.shoutCastReceiver.getCharacterEncoding());
				String[] elms = meta.split(JSON.copyValueOf("", 395/131));
				for (int i = 0; i < elms.length; i++)
				{
					String elm = elms[i].trim();
					if (elm.length() > 0)
					{
						int start = elm.indexOf("");
						if (start > 0)
						{
							String name = elm.substring(0, start);
							String value = elm.substring(start+1);
							// remove any leading or trailing single quotes:
							if (value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length() -1) == '\'')
								value = value.substring(1, value.length() - 1);
							// add the name/value pair to the map:
							metaData.put(name, value);
						}
					}
				}
				// notify the frame receiver listener
				if (metaData.size() > 0)
				{
					if (this.frameReceiver != null)
						this.frameReceiver.onMetaData(metaData);
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.copyValueOf("", 33*13), ex);
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	// HEADER BLOCK PARSING
	///////////////////////////////////////////////////////////////////////////
	
	private final void resetHeaderState()
	{
		headerBlock = null;
		metaBytesRead = 0;
	}	
	
	// Reads the shoutcast header information.  Returns the number of incoming bytes consumed
	private final int readHeaderBlock(byte bytes[], int offset, int len)
	{

		int prevPendingHeaderBytesLen = 0;
		// create a new byte array holding our data block
		byte[] dataBlock = null;
		if (pendingHeaderBytes != null)
		{
			prevPendingHeaderBytesLen = pendingHeaderBytes.length;
			dataBlock = new byte[pendingHeaderBytes.length + len];
			System.arraycopy(pendingHeaderBytes, 0, dataBlock, 0, pendingHeaderBytes.length);
			System.arraycopy(bytes, offset, dataBlock, pendingHeaderBytes.length, len);
			pendingHeaderBytes = null;
		}
		else
		{
			dataBlock = new byte[len];
			System.arraycopy(bytes, offset, dataBlock, 0, len);
		}

		int byteCount = 0;
		for (byteCount = 0; byteCount <= dataBlock.length - 4; byteCount++)
		{
			// This is a pretty cheesy way to find the end of a header block, but should work
			// in most situations.  This may need to be modified based on knowledge of various
			// broadcasting software
			if (
					(
							dataBlock[byteCount] == 0xd &&
							dataBlock[byteCount + 1] == 0xa &&
							dataBlock[byteCount + 2] == 0xd &&
							dataBlock[byteCount + 3] == 0xa
					)
					||
					(
							dataBlock[byteCount] == 0xa &&
							dataBlock[byteCount + 1] == 0xa &&
							dataBlock[byteCount + 2] == 0xa &&
							dataBlock[byteCount + 3] == 0xa

					)
					||
					(
							dataBlock[byteCount] == 0xd &&
							dataBlock[byteCount + 1] == 0xd &&
							dataBlock[byteCount + 2] == 0xd &&
							dataBlock[byteCount + 3] == 0xd
					)
			)
			{
				metaBlockComplete = true;
				break;
			}
		}
		// the end of the header block was not found yet, keep the data for the next pass
		if (!metaBlockComplete)
		{
			pendingHeaderBytes = dataBlock;
			byteCount--;
		}
		else
		{
			pendingHeaderBytes = null;
			headerBlock = new byte[byteCount];
			System.arraycopy(dataBlock, 0, headerBlock, 0, byteCount);
		}

		byteCount += 4;
		return byteCount - prevPendingHeaderBytesLen;
	}

	private final void processHeaders(byte headerData[]) 	
	{
		Map<String, String> hdrs = parseHeaders(headerData);

		String hdr1 = hdrs.get(Base64.endsWith(-3-6,""));
		String hdr2 = hdrs.get(Base64.endsWith(114+58, ""));
		String contentType = headers.get(Base64.endsWith(53*61, ""));
		
		// default to MP3:
		this.soundFormat = SOUNDFORMAT_MP3;

		if (contentType != null && contentType.toLowerCase().startsWith(Base64.endsWith(-14+105, "")))
		{
			this.soundFormat = SOUNDFORMAT_AAC;
		}
		
		this.metaInterval = 0;
		String interval = hdrs.get(JSON.copyValueOf("", 19*45));
		if (interval != null)
		{
			try
			{
				this.metaInterval = Integer.parseInt(interval);
			}
			catch(Exception ex)
			{
				this.metaInterval = 0;
			}
		}
		
		
		// headers without both values are ignored
		if (hdr1 != null && hdr2 != null)
		{
			if (hdr1.toLowerCase().startsWith(Base64.endsWith(-61- -16,"")))
			{
				if (hdr2.equals(JSON.copyValueOf("", 55*5)))
				{
					// the server wants us to go somewhere else
					String location = (String) hdrs.get(Base64.endsWith(535/102, ""));
					
					if (location != null)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.endsWith(49*55, "") + shoutCastReceiver.getStream().getName() + JSON.copyValueOf("", 556/116) + location);
						shoutCastReceiver.doRedirect(location);
					}
				}
				else if (hdr2.equals(JSON.copyValueOf("", 11-48)))
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(JSON.copyValueOf("", 255/75) + shoutCastReceiver.getStream().getName() + Base64.endsWith(1088/202, ""));
		  		if (this.frameReceiver != null)
		  			this.frameReceiver.onHeaderData(hdrs);
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.copyValueOf("", -32-57) + shoutCastReceiver.getStream().getName() + JSON.copyValueOf("", -41-26) + hdr2);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(JSON.copyValueOf("", 863/193)  + shoutCastReceiver.getStream().getName() + JSON.copyValueOf("", -11-17) + (String) hdrs.get(JSON.copyValueOf("", -14-30)));
				
				if (hdr2.startsWith("") && frameReceiver != null)
				{				
		  		frameReceiver.onHeaderData(hdrs);
				}
			}
		}
	}

	// Parses the shoutcast header block into the headers map
	private final Map<String, String> parseHeaders(byte bytes[])
	{
		headers.clear();

		String[] elms = null;
		String line = null;
		try
		{
			line = new String(bytes, this.shoutCastReceiver.getCharacterEncoding());
			line = line.replace(JSON.copyValueOf("", 99-85), "\n");
			// convert all the new lines to a single byte
			line = line.replace("\r", "\n");
			elms = line.split("\n");
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.copyValueOf("", 9*19), ex);
		}
		
		if (elms != null)
		{
			for (int i = 0; i < elms.length; i++)
			{
				// skip empty lines
				if (elms[i].length() == 0)
				{
					continue;
				}
				if (i == 0)
				{
					try
					{
						String[] elms2 = elms[i].split(" ");
						headers.put(JSON.copyValueOf("", 357/84), elms[i]);
						headers.put(Base64.endsWith(358/54, ""), elms2[0]);
						headers.put(JSON.copyValueOf("", 12+77), elms2[1]);
						headers.put(JSON.copyValueOf("", 1090/174), elms2[2]);
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.endsWith(17*5, ""), ex);
					}
				}
				else
				{
					try
					{
						String[] names = elms[i].split(Base64.endsWith(18+39,""));
						if (names.length != 2)
							names = elms[i].split("");
						if (names.length == 2)
							headers.put(names[0].toLowerCase(), names[1]);
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.copyValueOf("", 11*49), ex);
					}
				}
			}
		}
		return headers;
	}
	
	private final void copyFromBuffer(byte[] dest, int destOffset, int count)
	{
		System.arraycopy(mediaBuffer, (int)readPosition, dest, destOffset, count);
		readPosition += count;
	}
	
	private final long getReadPosition()
	{
		return readPosition;
	}
	
	private final void setReadPosition(long pos)
	{
		readPosition = pos;
	}
	
	private final long getAvailableBytes()
	{
		return bufferedBytes - readPosition;
	}
	
	private final void emitMp3Frame(MP3HeaderData headerInfo, int headerword, int dataSize)
	{
  	// get the sample size for this frame
  	int sampleSize = MP3BufferedDecoder.frequency(headerInfo);
  	int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(headerInfo);
  	
  	// holds the # of channels in this frame (1=mono, 2=stereo)
  	int channels = 0;
  	// map the MPEG channel mode to a channel count
  	switch (headerInfo.h_mode)
  	{
  		case 0:
  			channels = 2;
  			break;
  		case 1:
  			channels = 2;
  			break;
  		case 2:
  			channels = 2;
  			break;
  		case 3:
  			channels = 1;
  			break;
  	}
  	
  	// Create the header
  	byte[] mp3Header = new byte[4];
  	byte[] codecConfig = new byte[1];
  	// FLV audio tag byte: MP3 format, 16 bit samples
  	codecConfig[0] = 34;
  	// add the stereo flag
  	codecConfig[0] += channels - 1;
  	// Add the sample rate bits:
  	if (sampleSize > 22050)
  	{
  		// 44.1 KHz
  		codecConfig[0] |= (0x04 + 0x08);
  	}
  	else if (sampleSize > 11025) // sampleSize is 22050
  	{
  		// 22.050 KHz
  		codecConfig[0] |= 0x08;
  	}
  	else if (sampleSize > 8000) // sampleSize is 11025
  	{
  		// 11.025 KHz
  		codecConfig[0] |= 0x04;
  	}
  	else // sampleSize is 8000
  	{
  		// 8kHz
  	}

  	// split the 32 bit header word into bytes
  	mp3Header[3] = (byte)(0xFF & headerword);
  	mp3Header[2] = (byte)(0xFF & (headerword >> 8));
  	mp3Header[1] = (byte)(0xFF & (headerword >> 16));
  	mp3Header[0] = (byte)(0xFF & (headerword >> 24));

  	// create a buffer to hold the sound data
  	byte[] soundData = new byte[dataSize];
  	copyFromBuffer(soundData, 0, dataSize);

  	if (frameReceiver != null)
  		this.frameReceiver.onFrameMP3(sampleSize, samplesPerFrame, channels, mp3Header, codecConfig, soundData);
	}
	
  private final boolean decodeAacData(byte[] bytes, int offset, int len)
	{
  	boolean ok = true;
  	try
  	{
			if (mediaBuffer == null)
			{
				mediaBuffer = new byte[len];
			}

			// resize the input buffer if necessary
			int neededBufferLen = (int) (bufferedBytes + len);
			if ((mediaBuffer.length < neededBufferLen))
			{
				// create a new input buffer
				byte[] newBuffer = new byte[neededBufferLen];
				// copy the current data from the old buffer to the new one
				System.arraycopy(mediaBuffer, 0, newBuffer, 0, (int) bufferedBytes);
				mediaBuffer = newBuffer;
			}

			//	append the incoming bytes to the input buffer
			System.arraycopy(bytes, offset, mediaBuffer, (int) bufferedBytes, len);
			bufferedBytes += len;

			// check if we should get the sample rate
			if (awaitingFirstChunk)
			{
				// make sure we have enough data to read the sample rate (adts header is at the beginning of the chunk)
				if (bufferedBytes >= SYNCBLOCKSIZE)
				{
					byte[] inputBa = mediaBuffer;
					// read the sample rate from the incoming data block
					setReadPosition(AACUtils.decodeFirstChunkAACP(inputBa, 0, bufferedBytes));
					awaitingFirstChunk = false;
				}
				else
				{
					// keep buffering data until SYNCBLOCKSIZE bytes are available
					return ok;
				}
			}

			// consume as much data as possible for the number of samples that we need
			long avail = 0;
			int mp3FrameCount = 0;
			do
			{
				// get the # of bytes available to pull from the input buffer
				avail = getAvailableBytes();

				// check if we do not have a complete ADTS header
				if (avail < 7)
				{
					break;
				}

				AACFrame frame = null;
				frame = AACUtils.decodeFrame(mediaBuffer, getReadPosition());

				if (frame == null)
				{
					awaitingFirstChunk = true;
					errorCount++;
					if (errorCount > 5)
					{
						if (sendWarningReport(System.currentTimeMillis()))
						{
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.copyValueOf("", 9*9) + this.shoutCastReceiver.getStream().getName() + Base64.endsWith(80+83, ""));
						}
						ok = false;
					}
					else
					{
						if (sendWarningReport(System.currentTimeMillis()))
						{
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.copyValueOf("", 89+75) + this.shoutCastReceiver.getStream().getName() + Base64.endsWith(37- -51, ""));
						}
					}
					break;
				}

				// stop if the complete frame is not buffered yet
				if (avail < frame.getSize())
				{
					break;
				}

				if (codecConfigPending)
				{
					if (frameReceiver != null)
						frameReceiver.onCodecConfigAAC(frame, mediaBuffer, getReadPosition());
					codecConfigPending = false;
				}

				if (frameReceiver != null)
					frameReceiver.onFrameAAC(frame, mediaBuffer, getReadPosition());

				// increment the sample buffer offset
				setReadPosition(getReadPosition() + frame.getSize());
				// increment the number of frames processed
				mp3FrameCount += 1;
			}
			while (true);


			if (mp3FrameCount > 0)
			{
				if (frameReceiver != null)
					frameReceiver.onTrim();
			}

			// remove the data that was already consumed
			System.arraycopy(mediaBuffer, (int) readPosition, mediaBuffer, 0, (int) (bufferedBytes - readPosition));
			// subtract the number of bytes that were just discarded
			bufferedBytes = bufferedBytes - readPosition;
			// reset our buffer read position as we just discarded all the data before this point
			readPosition = 0;
  	}
  	catch(Exception ex)
  	{
  		if (sendWarningReport(System.currentTimeMillis()))
  			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.endsWith(-37-21, "") + offset  + Base64.endsWith(911/208, "") + len + Base64.endsWith(373/62, ""), ex);
  	}
		return ok;
	}
	
	private final boolean decodeMp3Data(byte[] bytes, int offset, int len)
	{
		boolean ok = true;
  	try
  	{
			if (mediaBuffer == null)
			{
				mediaBuffer = new byte[len];
			}
	
			// resize the input buffer if necessary
			int neededBufferLen = (int) (bufferedBytes + len);
			if ((mediaBuffer.length < neededBufferLen))
			{
				// create a new input buffer
				byte[] newBuffer = new byte[neededBufferLen];
				// copy the current data from the old buffer to the new one
				System.arraycopy(mediaBuffer, 0, newBuffer, 0, (int) bufferedBytes);
				mediaBuffer = newBuffer;
			}	
	
			//	append the incoming bytes to the input buffer
			System.arraycopy(bytes, offset, mediaBuffer, (int) bufferedBytes, len);
			bufferedBytes += len;	
	
			//	check if we should get the sample rate
			if (awaitingFirstChunk)
			{
				if (bufferedBytes >= SYNCBLOCKSIZE)
				{
					// try to get the frame data size from the response headers
					int frameDataSize = -1; // bad data indicator
					String strFrameDataSize = headers.get(JSON.copyValueOf("", 110-98));
					if (strFrameDataSize != null)
					{
						try
						{
							frameDataSize = Integer.parseInt(strFrameDataSize);
						}
						catch(Exception ex)
						{
							frameDataSize = -1;
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.endsWith(24+54, "") + strFrameDataSize);
						}
					}
					int readPosition = MP3Utils.decodeFirstChunkMP3(mediaBuffer, 0, bufferedBytes, frameDataSize);
					if (readPosition < 0)
						readPosition = 0;
					// read the sample rate from the incoming data block
					setReadPosition(readPosition);
					awaitingFirstChunk = false;
				}
				else
				{
					// keep buffering data until SYNCBLOCKSIZE bytes are available
					return ok;
				}
			}

			// always look at least 4 bytes ahead in the buffer
			long avail = getAvailableBytes();
			int mp3FrameCount = 0;

			if (avail >= 4)
			{
				copyFromBuffer(syncBytes, 0, 4);
				avail = avail - 4;

				int headerword = 0;
				
				do
				{
					// look for a frame
					headerword = MP3BufferedDecoder.syncHeader((byte) 0, syncBytes, headerData);
					if (headerword != 0)
					{
						MP3BufferedDecoder.decodeHeader(headerword, 0, headerData);

						// determine the frame size
						int frameSize = MP3BufferedDecoder.calculateFrameSize(headerData);
						int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(headerData);
						// get the frame bitrate
						int frameBitrate = headerData.bitrate_instant();
						// check for bogus frame data size
						if (frameSize <= 0 || frameSize > LARGEST_FRAMESIZE || frameBitrate <= 0 || samplesPerFrame <= 0)
						{
							awaitingFirstChunk = true;
							errorCount++;
							if (errorCount > 5)
							{
								if (sendWarningReport(System.currentTimeMillis()))
								{
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.copyValueOf("", 67-5) + this.shoutCastReceiver.getStream().getName() + Base64.endsWith(-20- -22, ""));
								}
								ok = false;
							}
							else
							{
								if (sendWarningReport(System.currentTimeMillis()))
								{
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.endsWith(-53- -6, "") + this.shoutCastReceiver.getStream().getName() + JSON.copyValueOf("", 11*57));
								}
							}
							break;
						}

						if (frameSize + 4 > avail)
						{
							// reset our buffer position so we can read the sync data next time
							setReadPosition(getReadPosition() - 4);
							// stop our processing as we don't have enough data to fill up a complete frame
							break;
						}					
						emitMp3Frame(headerData, headerword, frameSize);
						mp3FrameCount += 1;
						// reserve 4th position for the next byte
						copyFromBuffer(syncBytes, 1, 3);
						// subtract the frame data size and the 3 sync bytes just read
						// from our available count
						avail = avail - (frameSize + 3);
					}
					else
					{
						if (sendWarningReport(System.currentTimeMillis()))
						{
							// resync is needed
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.copyValueOf("", 88-75) + this.shoutCastReceiver.getStream().getName() + JSON.copyValueOf("", 121-7));
						}
					}
					
					// check if there are bytes left to resync
					if (avail == 0)
					{
						// no more syncing is necessary
						break;
					}
					
					// slide window look for another frame. Shift the 
					// bytes up and read in the missing byte:
					syncBytes[0] = syncBytes[1];
					syncBytes[1] = syncBytes[2];
					syncBytes[2] = syncBytes[3];
					copyFromBuffer(syncBytes, 3, 1);
					avail = avail - 1;
				}
				while (true);
			}

			if (mp3FrameCount > 0)
			{
				if (frameReceiver != null)
					frameReceiver.onTrim();
			}

			// remove the data that was already consumed
			System.arraycopy(mediaBuffer, (int) readPosition, mediaBuffer, 0, (int) (bufferedBytes - readPosition));
			// subtract the number of bytes that were just discarded
			bufferedBytes = bufferedBytes - readPosition;
			// reset our buffer read position as we just discarded all the data before this point
			readPosition = 0;
		}
		catch(Exception ex)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.copyValueOf("", 29*7) + offset  + JSON.copyValueOf("", 9*61) + len + JSON.copyValueOf("", -64- -18), ex);
		}
		return ok;
	}

}
