/*
 * Represents one event in a live fragment stream (fragment start, media packet, fragment header,
 * fragment end, clear, PlayReady key info or text message) and converts it to and from a
 * length-prefixed binary record. serialize writes a 4-byte block size, a version byte, the type,
 * the event kind, sequence, fragment id and start time, then fields that depend on the kind. It
 * returns that block as a header buffer, plus a separate payload buffer for media packets and
 * fragment headers. deserialize reads the same layout and treats every byte after the sized block
 * as payload, so the two methods must write and read fields in the same order.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

public class SmoothStreamingRepeaterHolder
{
	private int type = 0;
	private int repeaterType = 0;
	/**
	 * Stays -1 until SmoothStreamingRepeaterList.addRepeaterItem assigns the next number in its
	 * sequence.
	 */
	private long sequence = -1;
	private long fragmentId = -1;
	/**
	 * getTimecode divides this by 10000: for example, 20,000,000 gives a timecode of 2000.
	 */
	private long startTime = 0;
	private String repeaterMessage = null;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;

	/**
	 * Event kinds; each is written as a single byte, so a value must fit in a signed byte to read
	 * back unchanged.
	 */
	public static final int REPEATER_STARTFRAGMENT = 1;
	public static final int REPEATER_ADDFRAGMENTMEDIAPACKET = 2;
	public static final int REPEATER_SETFRAGMENTHEADER = 3;
	public static final int REPEATER_ENDFRAGMENT = 4;
	public static final int REPEATER_CLEARFRAGMENT = 5;
	public static final int REPEATER_PLAYREADYKEYINFO = 6;
	public static final int REPEATER_MSG = 100;

	/**
	 * Only the kind and text are set; sequence and fragment id keep their -1 defaults until the
	 * holder is added to a list.
	 */
	public static SmoothStreamingRepeaterHolder createRepeaterMessage(String msg)
	{
		SmoothStreamingRepeaterHolder rr = new SmoothStreamingRepeaterHolder();
		rr.setRepeaterType(REPEATER_MSG);
		rr.setRepeaterMessage(msg);
		return rr;
	}

	/**
	 * Never throws: short input, a block length that overruns the buffer, or a failed read returns
	 * a holder with only the fields parsed so far, and the last two cases are logged.
	 */
	public static SmoothStreamingRepeaterHolder deserialize(byte[] data, int off, int len)
	{
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();

		try
		{
			// Fewer than 4 bytes cannot hold the size prefix, so a default holder with kind 0 is
			// returned without logging.
			if (len < 4)
				return repeaterHolder;

			int offset = 0;

			// The prefix counts only the bytes after itself, matching the size - 4 that serialize
			// stores.
			int dataLen = BufferUtils.byteArrayToInt(data, off + offset, 4);
			offset += 4;

			// For example, len 100 and dataLen 120: only 96 bytes follow the prefix, so the record
			// is rejected.
			if (dataLen > (len - offset))
			{
				WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(JSON.subSequence("", -63 - 28)
						+ dataLen + "" + len);
				return repeaterHolder;
			}

			// The stream is limited to the sized block so the fixed fields cannot run into the
			// payload, and offset moves past the block so off + offset marks where the payload
			// starts.
			ByteArrayInputStream bais = new ByteArrayInputStream(data, off + offset, dataLen);
			DataInputStream in = new DataInputStream(bais);
			offset += dataLen;

			// version
			in.readByte();
			repeaterHolder.type = (int) in.readByte();
			repeaterHolder.repeaterType = (int) in.readByte();
			repeaterHolder.sequence = in.readLong();
			repeaterHolder.fragmentId = in.readLong();
			repeaterHolder.startTime = in.readLong();
			switch (repeaterHolder.repeaterType)
			{
				case REPEATER_ADDFRAGMENTMEDIAPACKET:
					repeaterHolder.mediaPacket = new SmoothStreamingMediaPacket();
					repeaterHolder.mediaPacket.setTimecode(in.readLong());
					repeaterHolder.mediaPacket.setFrameType((int) in.readByte());
					repeaterHolder.mediaPacket.setType((int) in.readByte());

					// The payload is everything after the block: with len 100 and dataLen 40, it
					// starts at off + 44 and is 56 bytes long.
					repeaterHolder.mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(data, off + offset, len - offset));
					break;
				case REPEATER_SETFRAGMENTHEADER:
				{
					// Each media info is preceded by a 16-bit length; 0 means none was written,
					// and the field stays null.
					int tmpLen = (int) in.readShort();
					if (tmpLen > 0)
					{
						byte headerData[] = new byte[tmpLen];
						in.readFully(headerData);
						repeaterHolder.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(headerData, 0, headerData.length);
					}

					tmpLen = (int) in.readShort();
					if (tmpLen > 0)
					{
						byte headerData[] = new byte[tmpLen];
						in.readFully(headerData);
						repeaterHolder.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(headerData, 0, headerData.length);
					}

					repeaterHolder.fragmentHeader = new SmoothStreamingFragmentHeader();
					// As with media packets, the header bytes are whatever follows the sized
					// block.
					repeaterHolder.fragmentHeader.setHeaderData(new PacketFragment(data, off + offset, len - offset));
					break;
				}
				case REPEATER_ENDFRAGMENT:
					repeaterHolder.endTime = in.readLong();
					break;
				case REPEATER_PLAYREADYKEYINFO:
				{
					String licenseUrl = null;
					byte[] keyId = null;
					byte[] checksum = null;
					// The inner catch means a partial read still produces a PlayReadyKeyInfo;
					// fields not reached stay null.
					try
					{
						licenseUrl = in.readUTF();
						// Undoes serialize's mapping of a null URL to the empty string.
						if (licenseUrl != null && licenseUrl.length() <= 0)
							licenseUrl = null;

						int tmpLen = (int) in.readShort();
						if (tmpLen > 0)
						{
							keyId = new byte[tmpLen];
							in.readFully(keyId);
						}

						tmpLen = (int) in.readShort();
						if (tmpLen > 0)
						{
							checksum = new byte[tmpLen];
							in.readFully(checksum);
						}
					}
					catch (Exception ei)
					{
						WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(JSON.subSequence("", 858 / 138), ei);
					}

					repeaterHolder.playReadyKeyInfo = new PlayReadyKeyInfo();
					repeaterHolder.playReadyKeyInfo.setLicenseURL(licenseUrl);
					repeaterHolder.playReadyKeyInfo.setKeyId(keyId);
					repeaterHolder.playReadyKeyInfo.setChecksum(checksum);
					break;
				}
				case REPEATER_MSG:
					repeaterHolder.repeaterMessage = in.readUTF();
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(Base64.indexOf(90 - 51, ""), e);
		}

		return repeaterHolder;
	}

	/**
	 * The result's timecode is startTime / 10000, and its type is fixed at 9. Payload fields are
	 * set only for media-packet and header events, and only when there is data. If an exception
	 * occurs, it is logged and the header fields may be left unset.
	 */
	public SmoothStreamingRepeaterHolderSerialized serialize()
	{
		SmoothStreamingRepeaterHolderSerialized data = new SmoothStreamingRepeaterHolderSerialized();
		data.timecode = getTimecode();
		data.type = 9;

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);

			// write block size placeholder
			out.writeInt(0);

			// write data block
			out.writeByte(1);
			// writeByte keeps only the low 8 bits of type, kind and version.
			out.writeByte(type);

			out.writeByte(repeaterType);
			out.writeLong(sequence);
			out.writeLong(fragmentId);
			out.writeLong(startTime);

			// Start and clear events have no case, so they carry only the common prefix.
			switch (repeaterType)
			{
				case REPEATER_ADDFRAGMENTMEDIAPACKET:
				{
					out.writeLong(mediaPacket.getTimecode());
					out.writeByte(mediaPacket.getFrameType());
					out.writeByte(mediaPacket.getType());

					PacketFragmentList pl = mediaPacket.getFragmentList();
					List<IPacketFragment> plitems = pl.getFragments();
					// With one fragment, its buffer is referenced directly, not copied, so later
					// changes to that buffer show up in the output.
					if (plitems.size() == 1)
					{
						IPacketFragment d = plitems.get(0);
						data.data = d.getBuffer();
						data.doffset = d.getOffset();
						data.dlen = d.getLen();
					}
					else if (plitems.size() > 1)
					{
						// Several fragments are joined into one array sized pl.size(): fragments
						// of 10 and 6 bytes give a 16-byte buffer written at offsets 0 and 10. An
						// empty list leaves the payload unset.
						byte[] buf = new byte[pl.size()];
						int start = 0;
						for (IPacketFragment d : plitems)
						{
							System.arraycopy(d.getBuffer(), d.getOffset(), buf, start, d.getLen());
							start += d.getLen();
						}

						data.data = buf;
						data.doffset = 0;
						data.dlen = buf.length;
					}
					break;
				}
				case REPEATER_SETFRAGMENTHEADER:
				{
					byte[] audioInfoData = null;
					byte[] videoInfoData = null;

					if (mediaInfoAudio != null)
						audioInfoData = mediaInfoAudio.serialize();
					if (mediaInfoVideo != null)
						videoInfoData = mediaInfoVideo.serialize();

					if (audioInfoData != null)
					{
						// deserialize reads this back as a signed short and skips lengths that are
						// not positive, so these lengths must stay below 32768.
						out.writeShort(audioInfoData.length);
						out.write(audioInfoData);
					}
					else
						out.writeShort(0);

					if (videoInfoData != null)
					{
						out.writeShort(videoInfoData.length);
						out.write(videoInfoData);
					}
					else
						out.writeShort(0);

					// fragmentHeader must be set for this kind; an empty header leaves the payload
					// unset.
					PacketFragment pf = fragmentHeader.getHeaderData();
					if (pf.getLen() > 0)
					{
						data.data = pf.getBuffer();
						data.doffset = pf.getOffset();
						data.dlen = pf.getLen();
					}
					break;
				}
				case REPEATER_ENDFRAGMENT:
					out.writeLong(endTime);
					break;
				case REPEATER_PLAYREADYKEYINFO:
				{
					String licenseUrl = null;
					byte[] keyId = null;
					byte[] checksum = null;

					if (playReadyKeyInfo != null)
					{
						licenseUrl = playReadyKeyInfo.getLicenseURL();
						keyId = playReadyKeyInfo.getKeyId();
						checksum = playReadyKeyInfo.getChecksum();
					}

					// writeUTF cannot encode null, so a missing URL is sent as the empty string.
					if (licenseUrl == null)
						licenseUrl = "";

					out.writeUTF(licenseUrl);

					if (keyId != null)
					{
						out.writeShort(keyId.length);
						out.write(keyId);
					}
					else
						out.writeShort(0);

					if (checksum != null)
					{
						out.writeShort(checksum.length);
						out.write(checksum);
					}
					else
						out.writeShort(0);

					break;
				}
				case REPEATER_MSG:
					// writeUTF throws NullPointerException on a null message; the outer catch logs
					// it, and the header stays unset.
					out.writeUTF(repeaterMessage);
					break;
			}

			// write block size
			byte[] buf = baos.toByteArray();
			int size = buf.length;
			// The stored size excludes the prefix itself: an end-fragment block is 39 bytes (4 + 3
			// single bytes + 4 longs), so 35 is stored.
			BufferUtils.intToByteArray(size - 4, buf, 0, 4);

			data.header = buf;
			data.hoffset = 0;
			data.hlen = size;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(Base64.indexOf(31 * 53, ""), e);
		}

		return data;
	}

	public SmoothStreamingRepeaterHolder()
	{
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int s)
	{
		repeaterType = s;

	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return startTime / 10000L;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long start)
	{
		startTime = start;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}
}
