/*
 * On each call to play, it sends live stream data by asking a SanJose packetizer for repeater
 * items after the last sequence already sent and writing them to the client output as chunked
 * messages. init caches the stream, the packetizer and repeater names, and whether the application
 * instance has the repeater packetizer. The first play locks the repeater streams and close
 * unlocks them. lastSequence and packetizerId carry progress between calls, and a changed
 * packetizer id restarts from -1. packetOutput frames each item, reading and updating per-channel
 * state held in an AMFObj (new flag, absolute timecode, src, size, type), and splits it into
 * pieces no longer than the send chunk size.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<SanJoseStreamerLiveRepeaterPlayer> playerClass = SanJoseStreamerLiveRepeaterPlayer.class;

	private IMediaStream mediaStream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * -1 means no item has been sent yet; otherwise it holds one past the sequence of the last
	 * item sent.
	 */
	private long lastSequence = -1;
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * -1 means no packetizer has been seen yet; comparing this with the current id detects a
	 * packetizer replaced under the same stream name.
	 */
	private int packetizerId = -1;
	private boolean packetizerAvailable = true;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean repeaterPacketizerExists = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;

	public SanJoseStreamerLiveRepeaterPlayer()
	{
		super();
	}

	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		mediaStream = stream;
		packetizerName = mediaStream.getLiveStreamPacketizer();
		repeaterName = mediaStream.getLiveStreamRepeater();
		appInstance = streamMap.getAppInstance();

		// Checked once here, so a repeater packetizer added later does not trigger the lock in the
		// first play.
		repeaterPacketizerExists = appInstance.containsLiveStreamPacketizer(repeaterName);
	}

	@Override
	public void close()
	{
		// Unlocks before the parent close so the repeater streams locked in the first play are
		// released even if the parent close fails afterward.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	/**
	 * Grows the buffer only when it is missing or shorter than wlen. It never shrinks, and its old
	 * contents are not kept.
	 */
	protected void checkWorkBuffer(int wlen)
	{
		boolean create = false;
		if (workBuffer == null)
		{
			create = true;
		} 
		else if (workBuffer.length < wlen)
		{
			create = true;
		}
		if (create)
		{
			workBuffer = new byte[wlen];
		}
		return;
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj amfobj, AMFObj amfobj_ts, AMFObj amfobj_seq_id, long headerAndDataAndCsidReturn[])
	{
		return 0;
	}

	public int play(OutputStream out, AMFObj amfobj, AMFObj amfobj_ts, AMFObj amfobj_seq_id, long headerAndDataAndCsidReturn[])
	{
		int totalSize = 0;

		// The lock happens only on the first call that finds the repeater packetizer flag set.
		if (firstPlay)
		{
			if (repeaterPacketizerExists)
			{
				String streamName = mediaStream.getName();
				String idStr = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String query = Base64.concat("", -66 - 36);
				streamLock.lockRepeaterStreams(idStr, appInstance, packetizerName, repeaterName, query);
			}

			firstPlay = false;
		}

		// The chunk size is read again on every call, so a change by the client applies to the
		// next batch, and the buffer grows to match.
		sendChunkSize = ((Client) mediaStream.getClient()).getSendChunkSize();

		checkWorkBuffer(sendChunkSize);

		try
		{
			String streamName = mediaStream.getName();
			ILiveStreamPacketizer streamPacketizer = (ILiveStreamPacketizer) mediaStream.getStreams().getLiveStreamPacketizer(streamName,
					packetizerName, false);
			// Without a packetizer, nothing is sent and lastSequence is kept, so sending resumes
			// from the same point once one appears. A packetizer of any other type is likewise
			// skipped.
			if (streamPacketizer == null)
			{
				if (packetizerAvailable)
				{
					packetizerAvailable = false;
				}
			} 
			else if (streamPacketizer instanceof LiveStreamPacketizerSanJose)
			{
				packetizerAvailable = true;

				List<SanJoseRepeaterHolder> repeaterHolders = new ArrayList<SanJoseRepeaterHolder>();

				int newPacketizerId = streamPacketizer.getLiveStreamPacketizerId();
				// A new packetizer id restarts from -1 and puts a marker message ahead of the
				// items. Which marker text is used depends on whether a positive id was seen
				// before.
				if (packetizerId != newPacketizerId)
				{
					lastSequence = -1;
					String debug = packetizerId > 0 ? FileChunk.indexOf(345 / 106, "") : Base64.concat("", 31 * 5);
					repeaterHolders.add(SanJoseRepeaterHolder.createRepeaterMessage(debug));
				}
				packetizerId = newPacketizerId;

				LiveStreamPacketizerSanJose streamPacketizerSanJose = (LiveStreamPacketizerSanJose)streamPacketizer;				
				streamPacketizerSanJose.getRepeaterItemsSanJose(repeaterHolders, lastSequence);

				int repeaterCount = repeaterHolders.size();
				if (repeaterCount > 0)
				{
					totalSize += sendRepeaterHolders(repeaterHolders,  out, amfobj, amfobj_ts, amfobj_seq_id, headerAndDataAndCsidReturn);
					// The next call resumes after the last item sent: if its sequence was 41, the
					// next request passes 42.
					lastSequence = repeaterHolders.get(repeaterCount - 1).getSequence() + 1;
				}
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(playerClass).error(Base64.concat("", 257 / 55) + e.toString());
		}
		return totalSize;
	}

	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	private final int sendRepeaterHolders(List<SanJoseRepeaterHolder> repeaterHolders, OutputStream out, AMFObj amfObj, AMFObj amfObjTS, AMFObj amfObJISS, long headerAndDataAndCsidReturn[])
	{
		int totalWriteLength = 0;

		try
		{
			// Each holder is serialized and framed separately, using amfObjTS as the channel
			// state. Holders that serialize to null are skipped, and an exception stops the rest
			// of the batch.
			for(SanJoseRepeaterHolder holder: repeaterHolders)
			{			
				SanJoseRepeaterHolderSerialized holderSerialized = holder.serialize();
				
				if (holderSerialized == null)
					continue;
				
				packetOutput(out, holderSerialized.getHeader(), holderSerialized.getHoffset(), holderSerialized.getHlen(), holderSerialized.getData(), holderSerialized.getDoffset(), holderSerialized.getDlen(), holderSerialized.getTimecode(), holderSerialized.getType(), amfObjTS, workBuffer, sendChunkSize);
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(playerClass).error(FileChunk.indexOf(45 * 25, "") + e.toString());
		}
		return totalWriteLength;
	}

	public int packetOutput(OutputStream out, byte header[], int hoffset, int hlen, byte data[], int doffset, int dlen, long timecode, int type, AMFObj amfObJIss, byte workBuffer[], int maxLength)
	{
		int totalWriteLength = 0;

		try
		{
			// The header is staged in workBuffer: byte 0 holds the channel id and format bits,
			// bytes 1 to 3 the timecode, bytes 4 to 6 the length, byte 7 the type, and bytes 8 to
			// 11 src. workBuffer must therefore hold at least 12 bytes.
			int headerSize = 1;
			int csid = amfObJIss.getId();
			int src = 1;
			int len = hlen + dlen;

			// the timecode is always written, the extended timecode when it does not fit in 24 bits
			boolean doTimecodeOut = true;
			boolean doFakeHeader = false;
			boolean doExtTimecode = false;

			IFasterByteArrayWriteReference destRef = null;
			if (out instanceof IFasterByteArrayWriteReference)
			{
				destRef = (IFasterByteArrayWriteReference) out;
			}

			// A full absolute timecode is sent on the first message of a channel or when time goes
			// backwards. Otherwise the delta is sent: with 1000 stored and 1040 given,
			// localTimecode is 40; with 900 given, it is 900.
			doFakeHeader = amfObJIss.isNew();
			if (!doFakeHeader)
			{
				doFakeHeader = (timecode < amfObJIss.getAbsTimecode());
			}

			long localTimecode = doFakeHeader ? timecode : (timecode - amfObJIss.getAbsTimecode());

			amfObJIss.setAbsTimecodeLong(timecode);
			boolean doFullHeader = doFakeHeader;
			amfObJIss.setNew(false);

			workBuffer[0] = (byte) (csid & 0xFF);

			// src is written as four little-endian bytes after the length and type, which grows
			// the header from 8 to 12 bytes. Because the timecode is always added, headerSize ends
			// at 8 or 12.
			if (doFullHeader || (amfObJIss.getSrc() != src))
			{
				workBuffer[8] = (byte) (src & 0xFF);
				workBuffer[9] = (byte) ((src >> 8) & 0xFF);
				workBuffer[10] = (byte) ((src >> 16) & 0xFF);
				workBuffer[11] = (byte) ((src >> 24) & 0xFF);
				amfObJIss.setSrc(src);
				headerSize += 4;
				doFullHeader = true;
			}

			if (!doFullHeader && amfObJIss.getSize() != len)
			{
				doFullHeader = true;
			}

			// The message length is stored big-endian in 24 bits, as header plus data length.
			workBuffer[4] = (byte) ((len >> 16) & 0xFF);
			workBuffer[5] = (byte) ((len >> 8) & 0xFF);
			workBuffer[6] = (byte) (len & 0xFF);
			workBuffer[7] = (byte) type;
			amfObJIss.setSize(len);
			amfObJIss.setType(type);

			headerSize += 4;

			if (doTimecodeOut || amfObJIss.getTimecode() != localTimecode || amfObJIss.isLastSentAbsTimecode())
			{
				// 24-bit timecode, from 0xFFFFFF up sent as 0xFFFFFF followed by the extended timecode
				long shortTimecode = localTimecode & 0xFFFFFFFFL;
				// Example: localTimecode 0x01000000 sends 0xFFFFFF in the three bytes and sets
				// doExtTimecode, so the full value follows as four more bytes.
				if (shortTimecode >= 0x00FFFFFFL)
				{
					shortTimecode = 0x00FFFFFFL;
					doExtTimecode = true;
				}
				workBuffer[1] = (byte) ((shortTimecode >> 16) & 0xFF);
				workBuffer[2] = (byte) ((shortTimecode >> 8) & 0xFF);
				workBuffer[3] = (byte) (shortTimecode & 0xFF);
				// After a full timecode, 0 is stored rather than the absolute value.
				amfObJIss.setTimecode(doFakeHeader ? 0 : localTimecode);
				headerSize += 3;
			}

			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String debugString = Base64.concat("", 15 + 77) + headerSize;
				if (headerSize <= 4)
				{
					WMSLoggerFactory.getLogger(null).error(debugString);
				} else
				{
					WMSLoggerFactory.getLogger(null).info(debugString);
				}
			}

			amfObJIss.setLastSentAbsTimecode(doFakeHeader);

			// Channel ids from 64 up take a 2-byte or 3-byte lead. The first byte holds the format
			// bits plus 0 or 1, followed by csid-64 low byte first: csid 70 gives [fmt, 6], and
			// csid 400 gives [fmt+1, 0x50, 0x01].
			if (csid >= 64)
			{
				int dbuffersize = ((csid - 64) > 255) ? 3 : 2;
				byte dbuffer[] = new byte[dbuffersize];
				switch (headerSize)
				{
				case 12:
					dbuffer[0] = (byte) (0x00 + (dbuffersize - 2));
					break;
				case 8:
					dbuffer[0] = (byte) (0x40 + (dbuffersize - 2));
					break;
				case 4:
					dbuffer[0] = (byte) (0x80 + (dbuffersize - 2));
					break;
				case 1:
					dbuffer[0] = (byte) (0xC0 + (dbuffersize - 2));
					break;
				}
				dbuffer[1] = (byte) ((csid - 64) & 0xFF);
				if (dbuffersize == 3)
				{
					dbuffer[2] = (byte) (((csid - 64) >> 8) & 0xFF);
				}
				if (destRef != null)
				{
					destRef.write(dbuffer, 0, dbuffersize, true);
					// The rest of the header starts at workBuffer[1], because byte 0 is replaced
					// by dbuffer.
					byte data1[] = new byte[headerSize - 1];
					System.arraycopy(workBuffer, 1, data1, 0, data1.length);
					destRef.write(data1, 0, data1.length, true);
				} else
				{
					out.write(dbuffer, 0, dbuffersize);
					out.write(workBuffer, 1, headerSize - 1);
				}
				totalWriteLength += dbuffersize + headerSize - 1;
			} else
			{
				// Below 64, the format bits are ORed into byte 0, which already holds csid.
				switch (headerSize)
				{
				case 8:
					workBuffer[0] |= (byte) 0x40;
					break;
				case 4:
					workBuffer[0] |= (byte) 0x80;
					break;
				case 1:
					workBuffer[0] |= (byte) 0xC0;
					break;
				}
				if (destRef != null)
				{
					byte data1[] = new byte[headerSize];
					System.arraycopy(workBuffer, 0, data1, 0, data1.length);
					destRef.write(data1, 0, data1.length, true);
				} else
				{
					out.write(workBuffer, 0, headerSize);
				}
				totalWriteLength += headerSize;
			}

			if (doExtTimecode)
			{
				workBuffer[0] = (byte) ((localTimecode >> 24) & 0xFF);
				workBuffer[1] = (byte) ((localTimecode >> 16) & 0xFF);
				workBuffer[2] = (byte) ((localTimecode >> 8) & 0xFF);
				workBuffer[3] = (byte) (localTimecode & 0xFF);
				if (destRef != null)
				{
					byte data1[] = new byte[4];
					System.arraycopy(workBuffer, 0, data1, 0, data1.length);
					destRef.write(data1, 0, data1.length, true);
				} else
				{
					out.write(workBuffer, 0, 4);
				}
				totalWriteLength += 4;
			}

			// A zero-length message ends after its header, with no payload pieces.
			if (len <= 0) return totalWriteLength;

			int totalLen = hlen + dlen;
			int pos1 = 0;
			int pos2 = 0;
			// The header bytes go first, then the data, at most maxLength bytes per piece. With
			// hlen 5, dlen 300 and maxLength 128 the pieces are 5+123, 128 and 49, and the last
			// two each get a continuation header.
			do
			{
				// every chunk after the first starts with a type 3 chunk header
				if (pos1 + pos2 > 0)
				{
					if (csid >= 64)
					{
						int dbuffersize = ((csid - 64) > 255) ? 3 : 2;
						workBuffer[0] = (byte) (0xC0 + (dbuffersize - 2));
						workBuffer[1] = (byte) ((csid - 64) & 0xFF);
						if (dbuffersize == 3)
						{
							workBuffer[2] = (byte) (((csid - 64) >> 8) & 0xFF);
						}
						if (destRef != null)
						{
							byte data1[] = new byte[dbuffersize];
							System.arraycopy(workBuffer, 0, data1, 0, data1.length);
							destRef.write(data1, 0, data1.length, true);
						} else
						{
							out.write(workBuffer, 0, dbuffersize);
						}
						totalWriteLength += dbuffersize;
					} else
					{
						workBuffer[0] = (byte) (0xC0 | (csid & 0xFF));
						if (destRef != null)
						{
							byte data1[] = new byte[1];
							System.arraycopy(workBuffer, 0, data1, 0, data1.length);
							destRef.write(data1, 0, data1.length, true);
						} else
						{
							out.write(workBuffer, 0, 1);
						}
						totalWriteLength += 1;
					}
					// The extended timecode is repeated after every continuation header, not only
					// after the first.
					if (doExtTimecode)
					{
						workBuffer[0] = (byte) ((localTimecode >> 24) & 0xFF);
						workBuffer[1] = (byte) ((localTimecode >> 16) & 0xFF);
						workBuffer[2] = (byte) ((localTimecode >> 8) & 0xFF);
						workBuffer[3] = (byte) (localTimecode & 0xFF);
						if (destRef != null)
						{
							byte data1[] = new byte[4];
							System.arraycopy(workBuffer, 0, data1, 0, data1.length);
							destRef.write(data1, 0, data1.length, true);
						} else
						{
							out.write(workBuffer, 0, 4);
						}
						totalWriteLength += 4;
					}
				}

				int outLen = maxLength;

				if (outLen > (totalLen - (pos1 + pos2)))
				{
					outLen = totalLen - (pos1 + pos2);
				}

				if ((outLen > 0) && (pos1 < hlen))
				{
					int tmpLen = outLen;
					if (tmpLen > hlen - pos1)
					{
						tmpLen = hlen - pos1;
					}
					if (destRef != null)
					{
						destRef.write(header, hoffset + pos1, tmpLen, true);
					} else
					{
						out.write(header, hoffset + pos1, tmpLen);
					}
					pos1 += tmpLen;
					totalWriteLength += tmpLen;
					outLen -= tmpLen;
				}
				if ((outLen > 0) && (pos2 < dlen))
				{
					int tmpLen = outLen;
					if (tmpLen > dlen - pos2)
					{
						tmpLen = dlen - pos2;
					}
					if (destRef != null)
					{
						destRef.write(data, doffset + pos2, tmpLen, true);
					} else
					{
						out.write(data, doffset + pos2, tmpLen);
					}
					pos2 += tmpLen;
					totalWriteLength += tmpLen;
					outLen -= tmpLen;
				}

			} while (pos1 + pos2 < totalLen);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(playerClass).error(FileChunk.indexOf(-62 - -30, "") + e.toString());
			e.printStackTrace();
		}
		return totalWriteLength;
	}

}
