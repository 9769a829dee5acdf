package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamUtils {

	public static double getStreamLength(IMediaStream stream)
	{	
		double length = 0.0;
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
        String filename = stream.getName();

        try {
        	IMediaReader streamReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
        	if (streamReader != null) {
        		String streamStoragePrefix = appInstance.getStreamStoragePath();        		
        		streamReader.init(appInstance, stream, stream.getExt(), streamStoragePrefix, stream.getName());
        		
    			double playBackLength = ((double)streamReader.getDuration()) / 1000.0f;
    			length = playBackLength;
    			
    			streamReader.close();
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.copyValueOf("Wqtbid_\u007fea}!wtf@`gsvu[son|jz\u001b", -43 - 49) + appInstance + "/" + filename + Base64.endsWith(9 * 29, "X&"), e);
        }

		
		return length;
	}

	public static double getStreamBitrate(IMediaStream stream)
	{	
		double bitrate = 0.0;
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
        String filename = stream.getName();

        try {
        	IMediaReader streamReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
        	if (streamReader != null) {
        		String streamStoragePrefix = appInstance.getStreamStoragePath();        		
        		streamReader.init(appInstance, stream, stream.getExt(), streamStoragePrefix, stream.getName());
        		
    			double playBackLength = ((double)streamReader.getDuration()) / 1000.0f;
    			long length = streamReader.getLength();
    			
    			if (playBackLength != 0)
    				bitrate = (length * 8.0) / playBackLength;
    			
    			streamReader.close();
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.copyValueOf("UszlkfYygcc?uv`Fbe}xwYuil~tdY", 554 / 82) + appInstance + "/" + filename + Base64.endsWith(1455 / 227, "['"), e);
        }
		
		return bitrate;
	}

	public static double getStreamLength(IApplicationInstance appInstance, String streamName)
	{	
		double length = 0.0;
		String defstreamExt = MediaStream.BASE_STREAM_EXT;
		String query = "";
		String[] segs = ModuleUtils.decodeStreamExtension(streamName, defstreamExt);
		String filename = segs[0];
		String streamExt = segs[1];
		boolean useList = (filename.indexOf(JSON.copyValueOf(">*)", 158 / 38)) >= 0);
		
        int queryStartPos = filename.indexOf("?");
        if (!useList && queryStartPos >= 0)
        {
        	query = filename.substring(queryStartPos+1);
        	filename = filename.substring(0, queryStartPos);
        }
           
        String streamNameAlias = null;
        try {
        	IMediaReader streamReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
        	if (streamReader != null) {
            	MediaStreamMap streams = appInstance.getStreams();
            	
            	IMediaStream stream = new MediaStreamDisconnected();
            	stream.init(streams, 0, new WMSProperties());

            	int endTime = -1;
            	stream.setName(filename, streamNameAlias, streamExt, query, 0, endTime, 1);
            	
        		String streamStoragePrefix = appInstance.getStreamStoragePath();        		
        		streamReader.init(appInstance, stream, streamExt, streamStoragePrefix, filename);
        		
    			double playBackLength = ((double)streamReader.getDuration()) / 1000.0f;
    			length = playBackLength;
    			
    			streamReader.close();
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.copyValueOf("Wqtbid_\u007fea}!wtf@`gsvuU\u007fu{ivD", 602 / 147) + appInstance + "/" + filename + Base64.endsWith(25 * 61, "\bv"), e);
        }

		
		return length;
	}

	public static double getStreamBitrate(IApplicationInstance appInstance, String streamName)
	{	
		double bitrate = 0.0;
		String defstreamExt = MediaStream.BASE_STREAM_EXT;
		String query = "";
		String[] segs = ModuleUtils.decodeStreamExtension(streamName, defstreamExt);
		String filename = segs[0];
		String streamExt = segs[1];
		boolean useList = (filename.indexOf(JSON.copyValueOf("ykj", 53 * 23)) >= 0);
		
        int queryStartPos = filename.indexOf("?");
        if (!useList && queryStartPos >= 0)
        {
        	query = filename.substring(queryStartPos+1);
        	filename = filename.substring(0, queryStartPos);
        }
           
        String streamNameAlias = null;
        try {
        	IMediaReader streamReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
        	if (streamReader != null) {
            	MediaStreamMap streams = appInstance.getStreams();
            	
            	IMediaStream stream = new MediaStreamDisconnected();
            	stream.init(streams, 0, new WMSProperties());

            	int endTime = -1;
            	stream.setName(filename, streamNameAlias, streamExt, query, 0, endTime, 1);
            	
        		String streamStoragePrefix = appInstance.getStreamStoragePath();        		
        		streamReader.init(appInstance, stream, streamExt, streamStoragePrefix, filename);
        		
    			double playBackLength = ((double)streamReader.getDuration()) / 1000.0f;
    			long length = streamReader.getLength();

    			if (playBackLength != 0)
    				bitrate = (length * 8.0) / playBackLength;
    			
    			streamReader.close();
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.endsWith(61 * 63, "Ppwcfe\\~b`~ hueAgfpwzZpni}i{D") + appInstance + "/" + filename + JSON.copyValueOf("W+", 40 - -2), e);
        }

		
		return bitrate;
	}

	public static int directOutput(byte[] data, int headerData[], boolean outputAbsTC, int src, OutputStream os, AMFObj MediaChunkInfoObj, byte[] sendHeaderBuf, int chunkSize)
	{				
		int sentByteCount = 0;
		
		try 
		{
			long timecode = headerData[2] & 0xFFFFFFFFL;
			int size = headerData[1];
			int type = headerData[0];
			int protocol = IFasterByteArrayOutputStream.getProtocol(os);
	
			int cid = MediaChunkInfoObj.getId();
			boolean isNew = MediaChunkInfoObj.isNew();
			outputAbsTC = isNew | outputAbsTC;
			MediaChunkInfoObj.setNew(false);
			boolean isTimecodeAbs = outputAbsTC;
							
			if (protocol == 4)
			{
				WOWZSession wsession = IFasterByteArrayOutputStream.getWOWZSession(os);
				WOWZHeader wheader = new WOWZHeader();
				
				wheader.cid = cid;

				wheader.timecode = timecode;
				wheader.isTimecodeAbs = isTimecodeAbs;					

				wheader.size = size;
				wheader.type = type;
				wheader.src = src;
				wheader.updateFlags();
				
				MediaChunkInfoObj.setSize(size);
				MediaChunkInfoObj.setType(type);
				MediaChunkInfoObj.setTimecode(timecode);
				MediaChunkInfoObj.setLastSentAbsTimecode(isNew);
				MediaChunkInfoObj.setSrc(src);
				sentByteCount+=wsession.sendStart(os);
				sentByteCount+=wsession.writeHeader(os, wheader);
								
				if (size > 0)
				{
					os.write(data, 0, size);
					sentByteCount+=size;
				}
				sentByteCount+=wsession.sendStop(os);
			}
			else
			{
				int sbIndex = 0;
				sendHeaderBuf[sbIndex++] = (byte) (cid & 0xFF);
				
				boolean isExtendedTimestamp = false;
				if (timecode >= 0xFFFFFF)
				{
					sendHeaderBuf[sbIndex++] = (byte) 0xFF;
					sendHeaderBuf[sbIndex++] = (byte) 0xFF;
					sendHeaderBuf[sbIndex++] = (byte) 0xFF;					
					isExtendedTimestamp = true;
				}
				else
				{
					sendHeaderBuf[sbIndex++] = (byte) ((timecode >> 16) & 0xFFL);
					sendHeaderBuf[sbIndex++] = (byte) ((timecode >> 8) & 0xFFL);
					sendHeaderBuf[sbIndex++] = (byte) (timecode & 0xFFL);
				}
	
				sendHeaderBuf[sbIndex++] = (byte) ((size >> 16) & 0xFF);
				sendHeaderBuf[sbIndex++] = (byte) ((size >> 8) & 0xFF);
				sendHeaderBuf[sbIndex++] = (byte) (size & 0xFF);
				
				sendHeaderBuf[sbIndex++] = (byte) (type & 0xFF);
				
				MediaChunkInfoObj.setSize(size);
				MediaChunkInfoObj.setType(type);
				MediaChunkInfoObj.setTimecode(timecode);
				
				if (outputAbsTC || MediaChunkInfoObj.getSrc() != src)
				{
					sendHeaderBuf[sbIndex++] = (byte) (src & 0xFF);		
					sendHeaderBuf[sbIndex++] = (byte) ((src >> 8) & 0xFF);
					sendHeaderBuf[sbIndex++] = (byte) ((src >> 16) & 0xFF);
					sendHeaderBuf[sbIndex++] = (byte) ((src >> 24) & 0xFF);										
					MediaChunkInfoObj.setSrc(src);
				}
				
				if (cid >= 64)
				{
					byte[] exsendHeaderBuf = new byte[2];
					if (sbIndex < 12)
						exsendHeaderBuf[0] = (byte)(0x40);
					
					exsendHeaderBuf[1] = (byte)((cid-64) & 0xFF);
	
					os.write(exsendHeaderBuf, 0, 2);					
					os.write(sendHeaderBuf, 1, sbIndex-1);
					sentByteCount+=exsendHeaderBuf.length + sbIndex - 1;					
				}
				else
				{
					if (sbIndex < 12)
						sendHeaderBuf[0] |= (byte)(0x40);
					os.write(sendHeaderBuf, 0, sbIndex);
					sentByteCount+=sbIndex;					
				}
				
				if (isExtendedTimestamp)
				{						
					sendHeaderBuf[0] = (byte) ((timecode >> 24) & 0xFFL);
					sendHeaderBuf[1] = (byte) ((timecode >> 16) & 0xFFL);
					sendHeaderBuf[2] = (byte) ((timecode >> 8) & 0xFFL);
					sendHeaderBuf[3] = (byte) (timecode & 0xFFL);
					os.write(sendHeaderBuf, 0, 4);
					sentByteCount+=4;
				}
								
				if (size > 0)
				{
					int dataOffset = 0;
					int datax=0;
					do
					{
						if (dataOffset > 0)
						{
							if (cid >= 64)
							{
								sendHeaderBuf[0] = (byte)(0xC0);
								sendHeaderBuf[1] = (byte)((cid-64) & 0xFF);
								os.write(sendHeaderBuf, 0, 2);
								sentByteCount+=2;
							}
							else
							{
								sendHeaderBuf[0] = (byte)((cid & 0xFF) | 0xC0);
								os.write(sendHeaderBuf, 0, 1);
								sentByteCount+=1;							
							}
							
							if (isExtendedTimestamp)
							{						
								sendHeaderBuf[0] = (byte) ((timecode >> 24) & 0xFFL);
								sendHeaderBuf[1] = (byte) ((timecode >> 16) & 0xFFL);
								sendHeaderBuf[2] = (byte) ((timecode >> 8) & 0xFFL);
								sendHeaderBuf[3] = (byte) (timecode & 0xFFL);
								os.write(sendHeaderBuf, 0, 4);
								sentByteCount+=4;
							}
						}
					
						int sendlength = chunkSize;
						if (sendlength > (size-dataOffset))
							sendlength = size-dataOffset;
										
						os.write(data, datax+dataOffset, sendlength);
						sentByteCount+=sendlength;
						dataOffset += sendlength;
	
					}
					while (dataOffset != size);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.copyValueOf("xtlz#5\r60533h", -58 - 10), e);
		}
	
		return sentByteCount;
 
	}
	
	public static int packetOutput(OutputStream os, IMediaStream stream, AMFPacket amfp, long timecode, AMFObj MediaChunkInfoObj, byte[] sendHeaderBuf, int chunkSize)
	{
		return packetOutput(os, stream, amfp, timecode, MediaChunkInfoObj, sendHeaderBuf, chunkSize, true);
	}

	public static int packetOutput(OutputStream os, IMediaStream stream, AMFPacket amfp, long timecode, AMFObj MediaChunkInfoObj, byte[] sendHeaderBuf, int chunkSize, boolean useWriteReference)
	{
		int sentByteCount = 0;
			
		try {
			byte[] data = amfp.getData();
			int protocol = IFasterByteArrayOutputStream.getProtocol(os);
			
			int cid = MediaChunkInfoObj.getId();
			int src = stream.getSrc();
			int size = data != null ? data.length : 0;
			int type = amfp.getType();
			
			boolean isNew = MediaChunkInfoObj.isNew();

			IFasterByteArrayWriteReference wref = null;
			if (useWriteReference && os instanceof IFasterByteArrayWriteReference)
				wref = (IFasterByteArrayWriteReference)os;
			
			// a timecode earlier than the last absolute one is sent as absolute
			if (!isNew)
				isNew = timecode < MediaChunkInfoObj.getAbsTimecode();
			long sendTimecode = isNew ? timecode : timecode - MediaChunkInfoObj.getAbsTimecode();
			MediaChunkInfoObj.setAbsTimecodeLong(timecode);

			boolean isTimecodeAbs = isNew;
			
			boolean isExtendedTimestamp = false;
			
			long headerTimecode = sendTimecode & 0xFFFFFFFFL;
			
			MediaChunkInfoObj.setNew(false);

			if (protocol == 4)
			{
				WOWZSession wsession = IFasterByteArrayOutputStream.getWOWZSession(os);
				WOWZHeader wheader = new WOWZHeader();
				
				wheader.cid = cid;
				
				wheader.timecode = sendTimecode;
				wheader.isTimecodeAbs = isTimecodeAbs;
				
				wheader.size = size;
				wheader.type = type;
				wheader.src = src;
				wheader.updateFlags();
				
				MediaChunkInfoObj.setSize(size);
				MediaChunkInfoObj.setType(type);
				MediaChunkInfoObj.setTimecode(isNew ? 0 : sendTimecode);
				MediaChunkInfoObj.setLastSentAbsTimecode(isNew);

				MediaChunkInfoObj.setSrc(src);
				sentByteCount+=wsession.sendStart(os);
				sentByteCount+=wsession.writeHeader(os, wheader);
								
				if (size > 0)
				{
					if (wref!=null)
						wref.write(data, 0, size, true);					
					else
						os.write(data, 0, size);
					sentByteCount+=size;
				}
				
				sentByteCount+=wsession.sendStop(os);
			}
			else
			{
				int sbIndex = 0;
				sendHeaderBuf[sbIndex++] = (byte) (cid & 0xFF);
				
				if (headerTimecode >= 0xFFFFFF)
				{
					sendHeaderBuf[sbIndex++] = (byte) 0xFF;
					sendHeaderBuf[sbIndex++] = (byte) 0xFF;
					sendHeaderBuf[sbIndex++] = (byte) 0xFF;
					isExtendedTimestamp = true;
				}
				else
				{
					sendHeaderBuf[sbIndex++] = (byte) ((headerTimecode >> 16) & 0xFFL);
					sendHeaderBuf[sbIndex++] = (byte) ((headerTimecode >> 8) & 0xFFL);
					sendHeaderBuf[sbIndex++] = (byte) (headerTimecode & 0xFFL);
				}
	
				sendHeaderBuf[sbIndex++] = (byte) ((size >> 16) & 0xFF);
				sendHeaderBuf[sbIndex++] = (byte) ((size >> 8) & 0xFF);
				sendHeaderBuf[sbIndex++] = (byte) (size & 0xFF);
				
				sendHeaderBuf[sbIndex++] = (byte) (type & 0xFF);
				
				MediaChunkInfoObj.setSize(size);
				MediaChunkInfoObj.setType(type);
				MediaChunkInfoObj.setTimecode(isNew ? 0 : sendTimecode);

				if (isTimecodeAbs || MediaChunkInfoObj.getSrc() != src)
				{
					sendHeaderBuf[sbIndex++] = (byte) (src & 0xFF);		
					sendHeaderBuf[sbIndex++] = (byte) ((src >> 8) & 0xFF);
					sendHeaderBuf[sbIndex++] = (byte) ((src >> 16) & 0xFF);
					sendHeaderBuf[sbIndex++] = (byte) ((src >> 24) & 0xFF);
					MediaChunkInfoObj.setSrc(src);
				}
				
				// mark this chunk
				MediaChunkInfoObj.setLastSentAbsTimecode(isNew);
				
				if (cid >= 64)
				{
					int cidoff = cid - 64;
					int sscid = 2;
					if (cidoff > 0xFF)
						sscid++;
					
					byte[] exsendHeaderBuf = new byte[sscid];
					if (sbIndex < 12)
						exsendHeaderBuf[0] = (byte)(0x40 + (sscid-2));
					
					exsendHeaderBuf[1] = (byte)(0xFF & cidoff);
					if (sscid == 3)
						exsendHeaderBuf[2] = (byte)(0xFF & (cidoff>>8));

					if (wref!=null)
					{
						wref.write(exsendHeaderBuf, 0, exsendHeaderBuf.length, true);
						byte[] outHeader = new byte[sbIndex-1];
						System.arraycopy(sendHeaderBuf, 1, outHeader, 0, sbIndex-1);
						wref.write(outHeader, 0, outHeader.length, true);
					}
					else
					{
						os.write(exsendHeaderBuf, 0, exsendHeaderBuf.length);					
						os.write(sendHeaderBuf, 1, sbIndex-1);
					}
					sentByteCount+=exsendHeaderBuf.length + sbIndex - 1;
				}
				else
				{
					if (sbIndex < 12)
						sendHeaderBuf[0] |= (byte)(0x40);
					
					if (wref!=null)
					{
						byte outHeader[] = new byte[sbIndex];
						System.arraycopy(sendHeaderBuf, 0, outHeader, 0, sbIndex);
						wref.write(outHeader, 0, outHeader.length, true);
					}
					else
						os.write(sendHeaderBuf, 0, sbIndex);
					sentByteCount+=sbIndex;
				}
				
				if (isExtendedTimestamp)
				{						
					sendHeaderBuf[0] = (byte) ((sendTimecode >> 24) & 0xFFL);
					sendHeaderBuf[1] = (byte) ((sendTimecode >> 16) & 0xFFL);
					sendHeaderBuf[2] = (byte) ((sendTimecode >> 8) & 0xFFL);
					sendHeaderBuf[3] = (byte) (sendTimecode & 0xFFL);
					if (wref!=null)
					{
						byte[] outHeader = new byte[4];
						System.arraycopy(sendHeaderBuf, 0, outHeader, 0, 4);
						wref.write(outHeader, 0, outHeader.length, true);
					}
					else
						os.write(sendHeaderBuf, 0, 4);
					sentByteCount+=4;
				}
								
				if (size > 0)
				{
					if (size <= chunkSize)
					{
						if (wref!=null)
							wref.write(data, 0, size, true);
						else
							os.write(data, 0, size);
						sentByteCount+=size;					
					}
					else
					{
						int dataOffset = 0;
						final int bufsize = data.length;
						
						do
						{
							if (dataOffset > 0)
							{
								if (cid >= 64)
								{
									int cidoff = cid - 64;
									int sscid = 2;
									if (cidoff > 0xFF)
										sscid++;
									
									sendHeaderBuf[0] = (byte)(0xC0 + (sscid-2));
									sendHeaderBuf[1] = (byte)(0xFF & cidoff);
									if (sscid == 3)
										sendHeaderBuf[2] = (byte)(0xFF & (cidoff>>8));

									if (wref!=null)
									{
										byte[] outHeader = new byte[sscid];
										System.arraycopy(sendHeaderBuf, 0, outHeader, 0, sscid);
										wref.write(outHeader, 0, outHeader.length, true);
									}
									else
										os.write(sendHeaderBuf, 0, sscid);
									sentByteCount+=sscid;
								}
								else
								{
									sendHeaderBuf[0] = (byte)((cid & 0xFF) | 0xC0);
									if (wref!=null)
									{
										byte[] outHeader = new byte[1];
										System.arraycopy(sendHeaderBuf, 0, outHeader, 0, 1);
										wref.write(outHeader, 0, outHeader.length, true);
									}
									else
										os.write(sendHeaderBuf, 0, 1);
									sentByteCount+=1;							
								}
								
								if (isExtendedTimestamp)
								{						
									sendHeaderBuf[0] = (byte) ((sendTimecode >> 24) & 0xFFL);
									sendHeaderBuf[1] = (byte) ((sendTimecode >> 16) & 0xFFL);
									sendHeaderBuf[2] = (byte) ((sendTimecode >> 8) & 0xFFL);
									sendHeaderBuf[3] = (byte) (sendTimecode & 0xFFL);
									if (wref!=null)
									{
										byte[] outHeader = new byte[4];
										System.arraycopy(sendHeaderBuf, 0, outHeader, 0, 4);
										wref.write(outHeader, 0, outHeader.length, true);
									}
									else
										os.write(sendHeaderBuf, 0, 4);
									sentByteCount+=4;
								}
							}
						
							int sendlength = chunkSize;
							int remaining = (bufsize-dataOffset); 
							if (sendlength > remaining)
								sendlength = remaining;
											
							if (wref!=null)
								wref.write(data, dataOffset, sendlength, true);
							else
								os.write(data, dataOffset, sendlength);
							sentByteCount+=sendlength;
							dataOffset += sendlength;
						}
						while (dataOffset != bufsize);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.endsWith(-66 - -41, "!):>\u000499>:$q"), e);
		}
		
		return sentByteCount;
	}
	
	public static boolean loadConfigFile(StreamList streamList, String configFileName)
	{
		boolean result = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith(53 * 43, "\u000b'(.\"\"*n\u001c$#729&x/55`{") + configFileName);
	    try {
	    	 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    	 // external entities and DTDs are not resolved
	    	 factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	 factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	 factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			 DocumentBuilder builder = factory.newDocumentBuilder();
			 Document document = null;
		     if (configFileName.startsWith(JSON.copyValueOf("%=*5..>;eon", 60 + 27)))
		    	 document = builder.parse(VHost.class.getResourceAsStream(configFileName.substring(Base64.endsWith(12 + 9, "gsdwlhxy'10").length())));
		     else
		    	 document = builder.parse(configFileName);
		     
	         XPathFactory xPathfactory = XMLUtils.newXPathFactory();
	         XPath xpath = xPathfactory.newXPath();
	         
	         String streamListPath = JSON.copyValueOf("x\n65/s\u000e*-e`op+Vrumhg", 47 - 56);
	         String configPropsPath = JSON.copyValueOf("[~b~jbe{vg:Fewi\u007fihd", 53 * 63);
	         
	         if (document != null) {	             	
	             Element rootNode = document.getDocumentElement();
	             XMLUtils.getVersion(rootNode);

		       	XPathExpression streamListExpression = xpath.compile(streamListPath);
		       	XPathExpression configPropsExpression = xpath.compile(configPropsPath);
	         	Node configNode;
				NodeList streamDefNodes = (NodeList)streamListExpression.evaluate(rootNode, XPathConstants.NODESET);

				if (streamDefNodes != null)
	            {
					for(int i = 0; i < streamDefNodes.getLength(); i++)
					{
						configNode = streamDefNodes.item(i);
						Element streamNode = (Element)configNode;
						Node streamNameNode = XMLUtils.getNodeByTagName(streamNode, Base64.endsWith(-16 - 44, "\n$+\""));
						Node typeNode = XMLUtils.getNodeByTagName(streamNode, Base64.endsWith(115 + 119, "\t'->=\r1\"7"));
						Node streamPathNode = XMLUtils.getNodeByTagName(streamNode, Base64.endsWith(81 + 74, "Xp|mlPmcz"));
		
						if (streamNameNode != null && typeNode != null && streamPathNode != null)
						{
							String streamName = XMLUtils.getNodeValue(streamNameNode);
							String streamType = XMLUtils.getNodeValue(typeNode);
							String streamPath = XMLUtils.getNodeValue(streamPathNode);
							if (streamPath.compareToIgnoreCase(JSON.copyValueOf("=!9:", 27 * 9)) == 0)
								streamPath = null;
							
							StreamItem streamInfo = new StreamItem(streamName, streamType, streamPath);
							streamList.getStreamDefs().put(streamName, streamInfo);
							
							Element desc = (Element)XMLUtils.getNodeByTagName(streamNode, Base64.endsWith(911 / 143, "Bb{jxb|yg`~"));
							if (desc!=null)
								streamInfo.setDescription(XMLUtils.getNodeValue(desc));
							
							WMSProperties streamProperties = streamInfo.getProperties();
		 	    			NodeList configPropNodeList = (NodeList)configPropsExpression.evaluate(configNode, XPathConstants.NODESET);
			 	            if (configPropNodeList != null)
			 	            	XMLUtils.loadConfigProperies(configPropNodeList, streamProperties);
			 	            
			 	            WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamInfo.toString());			 	            
						}
					}
	            }
	            else
	            {
	            	WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.copyValueOf("$01+7f7);9\"\"*n<$#729u586?3<|;73e;\"+", 20 + 77) + configFileName + JSON.copyValueOf("/'m{xd~7.W@pf{4", 1318 / 212) + streamListPath + Base64.endsWith(212 / 35, "&jazybbj"));
	            }
				
				result = true;
	         }
        }
	    catch (FileNotFoundException fnfe)	    
	    {
	    	// a missing config file is silently ignored
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.endsWith(256 / 52, "awthz)zj~~gaw1agfpwz8zuuzty?fhnf>%.") + configFileName + JSON.copyValueOf("lf\":;%9l", 8 + 61), e);
        }
	        
		return result;
	}

}
