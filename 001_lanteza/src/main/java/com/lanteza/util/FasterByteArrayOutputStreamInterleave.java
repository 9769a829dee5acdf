/*
 * Output stream that, while a response carries more than one stream, holds each stream's chunked
 * writes in its own growable buffer. When the response ends, it re-sends them to the underlying
 * stream, one whole message per stream in turn. The callbacks must come in order:
 * startResponseStreams sizes the per-stream table, each startStreamPlay adds the buffer that later
 * writes go into, and stopResponseStreams flushes. With one stream or none, every write passes
 * straight to the superclass.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.IMediaStreamOutputControl;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class FasterByteArrayOutputStreamInterleave extends FasterByteArrayOutputStream implements IMediaStreamOutputControl
{
	/**
	 * True only between the start and stop of a response with more than one stream, and every
	 * write method checks it.
	 */
	private boolean interleaving=false;
	/**
	 * Buffer of the most recently added stream, and while interleaving all plain writes land here,
	 * so startStreamPlay must run before the first write.
	 */
	private ByteBuffer buffer = null;	
	StreamInfo[] streamInfos;
	/**
	 * Next free slot in streamInfos, which is filled in play order.
	 */
	int streamIndex=0;

	
	/**
	 * Splits len bytes at netChunkSize boundaries counted from chunkPos and puts nullByte before
	 * each boundary after the start. It returns the bytes written, header bytes included: with
	 * size 128, chunkPos 100 and len 60 it writes 28 bytes, one header byte, then 32 bytes, and
	 * returns 61.
	 */
	public int write(byte b[], int off, int len, int chunkPos, byte nullByte, int netChunkSize)
	{
		int origLen = len;
		
		if (interleaving)
		{
			int wroteLen = 0;
			int rlen = 0;
			do
			{
				// bytes remaining until the next chunk boundary
				rlen = netChunkSize - (chunkPos%netChunkSize);

				// add the next chunk header byte at each boundary
				if (rlen == netChunkSize && chunkPos > 0)
				{
					write(new byte[] {nullByte},  0, 1);
					wroteLen++;
				}
		
				if (rlen>len)
				{
					rlen=len;
				}
	
				// Goes through the three-argument override so the bytes reach the current stream
				// buffer.
				write(b, off, rlen);
		
				off += rlen;
				chunkPos += rlen;
				len -= rlen;
				wroteLen += rlen;

			} while(len!=0);

			return wroteLen;
		}
		
		// Not interleaving, so the superclass does its own chunked write.
		return super.write(b, off, origLen, chunkPos, nullByte, netChunkSize);
	}

	
	public void write(byte[] b, int off, int len)
	{
		if (interleaving)
		{
			// The buffer auto-expands, so large messages fit.
			buffer.put(b, off, len);
		}
		else
		{
			super.write(b, off, len);
		}
	}
	
	public void write(int b)
	{
		write(new byte[] {(byte)b},  0, 1);
	}

	public void write(byte[] b)
	{
		write(b,0,b.length);
	}
	
	
	
	public void startResponseStreams(IClient client, ResponseStreams responseStreams)
	{
		// A single stream needs no reordering, so only a count above one turns interleaving on.
		interleaving = responseStreams.size()>1;
		if (interleaving)
		{
			int size = responseStreams.size();
			streamInfos = new StreamInfo[size];
			streamIndex = 0;
			WMSLoggerFactory.getLogger(FasterByteArrayOutputStreamInterleave.class).debug(Base64.concat("", (59*37))+size);
		}
	}

	public void stopResponseStreams(IClient client, ResponseStreams responseStreams)
	{
		if (interleaving)
			flushInterleaved();
		interleaving = false;
	}


	public void startStreamPlay(IMediaStream stream)
	{
		if (interleaving)
			addStreamInfo(stream);
	}

	public void stopStreamPlay(IMediaStream stream)
	{
		if (interleaving)
			removeStreamInfo(stream);
	}
	
	
	/**
	 * Readies every buffer for reading, then visits the streams in order, copying one complete
	 * message from each stream that still has bytes. It stops after a pass in which no stream has
	 * bytes left after its copy.
	 */
	private final void flushInterleaved()
	{
		
		int progressCount=0;
		int streamCount = streamInfos.length;
		
		// prepare
		for(int x=0;x<streamCount;x++)
		{
			StreamInfo info = streamInfos[x];

			info.buffer.flip();
			info.position=0;
			info.limit=info.buffer.limit();
			info.data = info.buffer.array();
		}
		
		
		do
		{
			progressCount=0;
			for(int x=0;x<streamCount;x++)
			{
				StreamInfo info = streamInfos[x];
		
				byte[] data = info.data;
				int position = info.position;

				if (position == info.limit)
					continue;
				
		        // sideHeaderLen counts the one-byte first header plus any extended id bytes.
		        int headerType=0,headerLen=0,sideHeaderLen=1;
		        AMFObj obj;
		        int objId,timecode=-1,objSize;
		        
		        headerType = data[position]&0xff;	// unsigned
		        // The top two bits pick the header length: 12 is full, 8 has no source, 4 has only
		        // a timecode, and 1 reuses everything from the last message with this id.
		        switch(headerType&0xC0)
		        { 
		            case 0xC0 :
		                headerLen = 1;
		            break;
		            case 0x00 :
		                headerLen = 12;
		            break;
		            case 0x40 :
		                headerLen = 8;
		            break;
		            case 0x80 :
		                headerLen = 4;
		            break;
		        }
				objId = data[position]&0x3f;
		        position++;
				// Ids 0 and 1 mean the real id is 64 plus the value of the next one or two bytes.
				if (objId<=1)
		        {
		        	int numBytes = objId+1;
		            objId = 64+BufferUtils.byteArrayToInt(data, position,numBytes,true);
		            position += numBytes;
		            sideHeaderLen+=numBytes;
		        }
		        // Keeps the last size and timecode per id, so shorter headers can inherit them.
		        obj = (AMFObj) info.objects.get(new Integer(objId));
		        if (obj == null)
		        {
		        	obj = new AMFObj(objId);
		        	info.objects.put(new Integer(objId), obj);
		        }

		        objSize = obj.getSize();
				if (headerLen >= 4)
				{
					timecode = BufferUtils.byteArrayToInt(data, position,3,false);
					if (timecode!=0xffffffL) obj.setTimecode(timecode);
		            position += 3;
				}

				if (headerLen >= 8)
				{
					objSize = BufferUtils.byteArrayToInt(data, position,3,false);
		            position += 3;

					obj.setSize(objSize);
		            obj.setType(0xff&data[position]);
		            position++;
				}
				if (headerLen == 12)
				{
					obj.setSrc(BufferUtils.byteArrayToInt(data, position,4,true));
		            position += 4;
				}
				
				int extraBytes=0;
				// A marker timecode means a four-byte timecode follows, and it is counted again
				// after each continuation header through extraBytes.
				if (timecode==0xffffffL)
				{
					obj.setTimecode(BufferUtils.byteArrayToInt(data, position,4,false));
		            position += 4;
					headerLen+=4;
					extraBytes+=4;
				}

				// Counts continuation chunks: size 300 with chunk size 128 gives 2, while 256
				// gives 2 and then drops to 1 because it divides exactly.
				int chunkLength = objSize/info.chunkSize;
		        if (objSize > 0 && (objSize % info.chunkSize==0))
		        	chunkLength--;
				// first header, extended id bytes, continuation chunk headers and payload
				int mustLen = headerLen+(sideHeaderLen-1)+(chunkLength*sideHeaderLen)+(chunkLength*extraBytes)+objSize;
        		// super.write skips the override, so the bytes go to the real output and not back
        		// into a stream buffer.
        		super.write(data, info.position, mustLen);

        		info.position += mustLen;
        		if (info.position<info.limit)
        			progressCount++;
			}
		} while(progressCount!=0);
		
	}
	

	/**
	 * Gives the stream a fresh 64 KB auto-expanding buffer, makes it the write target, and stores
	 * header state taken from the client's audio, video and data response objects.
	 */
	private final void addStreamInfo(IMediaStream stream)
	{
		
		com.lanteza.wms.client.Client client = (com.lanteza.wms.client.Client)stream.getClient();
		AMFObj respAMFAudioObj = client.getRespAMFAudioObj(stream);
		AMFObj respAMFVideoObj = client.getRespAMFVideoObj(stream);
		AMFObj respAMFDataObj = client.getRespAMFDataObj(stream);
		
		buffer = ByteBuffer.allocate(64*1024,false);
		buffer.setAutoExpand(true);
		
		streamInfos[streamIndex++]= new StreamInfo(buffer,respAMFAudioObj,respAMFVideoObj,respAMFDataObj,client);
	}


	private final void removeStreamInfo(IMediaStream stream)
	{
	}


	class StreamInfo 
	{
		ByteBuffer buffer=null;
		
		AMFObj audioObj;
		AMFObj videoObj;
		AMFObj dataObj;
		
		Map objects = new HashMap();

		byte[] data;
		int position;
		int limit;
		int chunkSize=128;
		
		/**
		 * Copies id, size and timecode into new objects, so parsing during a flush leaves the
		 * client's objects unchanged. The client's send chunk size sets how continuation chunks
		 * are counted.
		 */
		public StreamInfo(ByteBuffer buffer,AMFObj audioObj,AMFObj videoObj,AMFObj dataObj,Client client)
		{
			super();
			
			this.buffer = buffer;

			this.audioObj = new AMFObj(audioObj.getId());
			this.audioObj.setSize(audioObj.getSize());
			this.audioObj.setTimecode(audioObj.getTimecode());
			this.objects.put(new Integer(audioObj.getId()), this.audioObj);

			this.videoObj = new AMFObj(videoObj.getId());
			this.videoObj.setSize(videoObj.getSize());
			this.videoObj.setTimecode(videoObj.getTimecode());
			this.objects.put(new Integer(videoObj.getId()), this.videoObj);

			this.dataObj = new AMFObj(dataObj.getId());
			this.dataObj.setSize(dataObj.getSize());
			this.dataObj.setTimecode(dataObj.getTimecode());
			this.objects.put(new Integer(dataObj.getId()), this.dataObj);
			
			chunkSize=client.getSendChunkSize();
		}
		
	}
	
	
}
