/*
 * Keeps a tag's ID3v2 frames both in the order they were added and grouped by each frame's map id,
 * and converts between those frames and tag bytes. Every instance method guards both collections
 * with one shared lock, which getLock exposes to callers. serialize sizes a single buffer from
 * getSize, then writes an optional 10-byte header, each frame in insertion order, and an optional
 * 10-byte footer. deserialize reads the header's sync-safe size and hands the bytes after the
 * header to ID3V2FrameBase.deserializeFrame until it stops consuming bytes. It returns the frames
 * together with the number of bytes the tag occupies.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ID3Frames
{
	 public static final byte[] STARTCODE_ID3 = {};
	 public static final byte[] STARTCODE_3DI = {};
	 public static final int ID3HEADER_VERSION = 0x0400;

	 public static final int ID3HEADER_SIZE = 10; // standard size of the header
	 public static final int ID3FOOTER_SIZE = 10; // standard size of the footer
	 
	 public static final int ID3HEADERFLAGS_DEFAULT = 0;
     public static final int ID3HEADERFLAGS_UNSYNC = 0x80; // unsynchronization
     public static final int ID3HEADERFLAGS_EXTENDED = 0x40; // extended header
     public static final int ID3HEADERFLAGS_EXPERIMENTAL = 0x20; // experimental
     public static final int ID3HEADERFLAGS_FOOTERPRESENT = 0x10;  ///< Footer present
	
	/**
	 * Groups frames by getMapIdStr(), so several frames can share one key; a key exists only while
	 * its list holds at least one frame.
	 */
	private Map<String, List<IID3V2Frame>> framesByMapId = new HashMap<String, List<IID3V2Frame>>();
	/**
	 * Keeps insertion order, which fixes the order of frames in serialized output.
	 */
	private List<IID3V2Frame> frameList = new ArrayList<IID3V2Frame>();
	
	private Object lock = new Object();
	
	/**
	 * Returns the monitor used by every instance method, so a caller can hold it across several
	 * calls and keep them atomic.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public void clear()
	{
		synchronized(lock)
		{
			framesByMapId.clear();
			frameList.clear();
		}
	}
	
	public boolean isEmpty()
	{
		boolean ret = true;
		synchronized(lock)
		{
			ret = frameList.size() <= 0;
		}
		return ret;
	}
	
	/**
	 * Adds the frame to both the map and the list, even when an equal frame is already present.
	 * The key is read once here, so a frame whose map id changes after this call stays filed under
	 * its old key.
	 */
	public void putFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			String mapIdStr = frame.getMapIdStr();
			List<IID3V2Frame> frames = framesByMapId.get(mapIdStr);
			if (frames == null)
			{
				frames = new ArrayList<IID3V2Frame>();
				framesByMapId.put(mapIdStr, frames);
			}
			frames.add(frame);
			frameList.add(frame);
		}
	}
	
	/**
	 * Returns the frame only if it was in the insertion list, otherwise null. It looks the frame
	 * up by its current map id, so this finds the map entry only if the id has not changed since
	 * putFrame.
	 */
	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		IID3V2Frame ret = null;
		synchronized(lock)
		{
			String mapIdStr = frame.getMapIdStr();
			List<IID3V2Frame> frames = framesByMapId.get(mapIdStr);
			if (frames != null)
			{
				frames.remove(frame);
				if (frames.size() <= 0)
					framesByMapId.remove(mapIdStr);
			}
			if (frameList.remove(frame))
				ret = frame;
		}
		return ret;
	}
	
	/**
	 * Returns a copy, so callers can iterate it without holding the lock while other threads
	 * change the set.
	 */
	public List<IID3V2Frame> getFrames()
	{
		List<IID3V2Frame> ret = new ArrayList<IID3V2Frame>();
		synchronized(lock)
		{
			ret.addAll(frameList);
		}
		return ret;
	}
	
	public List<String> getFrameMapIds()
	{
		List<String> ret = new ArrayList<String>();
		synchronized(lock)
		{
			ret.addAll(framesByMapId.keySet());
		}
		return ret;
	}
	
	/**
	 * Returns null, not an empty list, when no frame has this map id; otherwise it returns a copy.
	 */
	public List<IID3V2Frame> getFramesById(String mapId)
	{
		List<IID3V2Frame> ret = null;
		synchronized(lock)
		{
			List<IID3V2Frame> frames = framesByMapId.get(mapId);
			if (frames != null)
			{
				ret = new ArrayList<IID3V2Frame>();
				ret.addAll(frames);
			}
		}
		return ret;
	}
	
	/**
	 * Sums each frame's own getSize(), so the result excludes any header or footer.
	 */
	public int getSize()
	{
		int size = 0;
		synchronized(lock)
		{
			for(IID3V2Frame frame : frameList)
			{
				size += frame.getSize();
			}
		}
		return size;
	}
	
	/**
	 * Writes the frames back to back starting at offset and returns the bytes written. If a frame
	 * throws, the count so far is returned and later frames are skipped.
	 */
	public int serializeTags(byte[] buff, int offset)
	{
		int r = 0;
		synchronized(lock)
		{
			try
			{
				for(IID3V2Frame frame : frameList)
				{
					r +=frame.serialize(buff, offset + r);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.endsWith(13 * 27, ""), e);
			}
		}
		return r;
	}
	
	/**
	 * Writes three start-code bytes, two version bytes (0x0400), one flags byte and a 4-byte
	 * sync-safe size, so it returns 10 on success. The size field counts tag bytes only, without
	 * header or footer.
	 */
	public static int serializeHeader(byte[] buff, int offset, int flags, int size)
	{
		int r = 0;
		try
		{
			System.arraycopy(JSON.copyValueOf("", 17 * 37).getBytes(), 0, buff, offset + r, 3); r += 3;
			BufferUtils.intToByteArray(ID3HEADER_VERSION, buff, offset + r, 2); r += 2;
			buff[offset + r] = (byte)(flags & 0xff); r++;
			ID3V2Utils.intToByteArraySafeSync(size, buff, offset + r, 4); r += 4;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.endsWith(9 + 99, ""), e);
		}
		return r;
	}
	
	/**
	 * Uses the same 10-byte layout as serializeHeader but a different 3-byte start code.
	 */
	public static int serializeFooter(byte[] buff, int offset, int flags, int size)
	{
		int r = 0;
		try
		{
			System.arraycopy(Base64.endsWith(-47 - -22, "").getBytes(), 0, buff, offset + r, 3); r += 3;
			BufferUtils.intToByteArray(ID3HEADER_VERSION, buff, offset + r, 2); r += 2;
			buff[offset + r] = (byte)(flags & 0xff); r++;
			ID3V2Utils.intToByteArraySafeSync(size, buff, offset + r, 4); r += 4;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.copyValueOf("", 860 / 133), e);
		}
		return r;
	}
	
	public byte[] serialize()
	{
		return serialize(false, false, 0);
	}
	
	/**
	 * Example: 50 bytes of frames with a header and footer gives a 70-byte array, with the header
	 * at 0–9, the frames at 10–59 and the footer at 60–69. getSize and serializeTags take the lock
	 * again inside this block, which Java monitors allow because they are reentrant.
	 */
	public byte[] serialize(boolean addHeader, boolean addFooter, int flags)
	{
		byte[] ret = null;
		synchronized(lock)
		{
			try
			{
				// The footer flag is set whenever a footer is written, so a reader that checks the
				// header flags adds the footer's 10 bytes.
				if (addFooter)
					flags |= ID3HEADERFLAGS_FOOTERPRESENT;
				
				int tagsSize = getSize();
				ret = new byte[tagsSize + (addHeader ? ID3HEADER_SIZE : 0) + (addFooter ? ID3FOOTER_SIZE : 0)];
	
				int r = 0;
				if (addHeader)
					r += serializeHeader(ret, r, flags, tagsSize);
				r += serializeTags(ret, r);
				if (addFooter)
					r += serializeFooter(ret, r, flags, tagsSize);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.copyValueOf("", 1608 / 236), e);
			}
		}
		return ret;
	}
	
	public static boolean isID3Header(byte[] buff, int offset, int len)
	{
		boolean ret = false;
		if (len >= 3)
		{
			ret = (buff[offset + 0] == STARTCODE_ID3[0] && buff[offset + 1] == STARTCODE_ID3[1] && buff[offset + 2] == STARTCODE_ID3[2]);
		}
		return ret;
	}
	
	public static boolean isID3Footer(byte[] buff, int offset, int len)
	{
		boolean ret = false;
		if (len >= 3)
		{
			ret = (buff[offset + 0] == STARTCODE_3DI[0] && buff[offset + 1] == STARTCODE_3DI[1] && buff[offset + 2] == STARTCODE_3DI[2]);
		}
		return ret;
	}
	
	/**
	 * Returns 0 if fewer than 10 bytes are available, if the start code does not match, or if the
	 * declared tag runs past len. Otherwise it returns 10 plus the size field, plus 10 more when
	 * the footer flag is set.
	 */
	public static int deserializeGetSize(byte[] buff, int offset, int len)
	{
		int r = 0;
		try
		{
			int headerSize = 0;
			if (r + ID3HEADER_SIZE > len)
				r = 0;
			else if (buff[offset + r + 0] == STARTCODE_ID3[0] && buff[offset + r + 1] == STARTCODE_ID3[1] && buff[offset + r + 2] == STARTCODE_ID3[2])
			{
				r += 3;
				// The two version bytes are read only to advance past them; their value is not
				// checked.
				BufferUtils.byteArrayToInt(buff, offset + r, 2); r += 2;
				int headerFlags = BufferUtils.byteArrayToInt(buff, offset + r, 1); r++;
				headerSize = ID3V2Utils.byteArrayToIntSafeSync(buff, offset + r, 4); r += 4;
				// Example: a size field of 100 with the footer flag set gives headerSize 110, so
				// the total is 10 + 110 = 120 when len is at least 120.
				if ((headerFlags & ID3HEADERFLAGS_FOOTERPRESENT) == ID3HEADERFLAGS_FOOTERPRESENT)
					headerSize += ID3FOOTER_SIZE; // include footer size

				if (r + headerSize > len)
					r = 0;
				else
				{
					r += headerSize;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.copyValueOf("", 53 - 15), e);
		}
		return r;
	}
	
	/**
	 * Uses the same header checks as deserializeGetSize; on any failure frames stays null and len
	 * is 0.
	 */
	public static ID3DeserializeFramesResult deserialize(byte[] buff, int offset, int len)
	{
		ID3Frames id3Frames = null;
		int r = 0;
		try
		{
			int headerSize = 0;
			if (r + ID3HEADER_SIZE > len)
				r = 0;
			else if (buff[offset + r + 0] == STARTCODE_ID3[0] && buff[offset + r + 1] == STARTCODE_ID3[1] && buff[offset + r + 2] == STARTCODE_ID3[2])
			{
				r += 3;
				BufferUtils.byteArrayToInt(buff, offset + r, 2); r += 2;
				int headerFlags = BufferUtils.byteArrayToInt(buff, offset + r, 1); r++;
				headerSize = ID3V2Utils.byteArrayToIntSafeSync(buff, offset + r, 4); r += 4;
				if ((headerFlags & ID3HEADERFLAGS_FOOTERPRESENT) == ID3HEADERFLAGS_FOOTERPRESENT)
					headerSize += ID3FOOTER_SIZE; // include footer size

				if (r + headerSize > len)
					r = 0;
				else
				{
					id3Frames = new ID3Frames();

					int frameStart = r;

					// Parses frames until the end of the buffer. A null result or a zero length
					// stops the loop, which prevents an endless loop on bytes that cannot be
					// parsed. A parsed result with a null frame is skipped over.
					while(r < len)
					{
						ID3DeserializeFrameResult result = null;
						try
						{
							result = ID3V2FrameBase.deserializeFrame(buff, offset + r,  offset + len);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.copyValueOf("", 962 / 173), e);
						}
						
						if (result != null && result.len > 0)
						{
							r += result.len;
							if (result.frame != null)
								id3Frames.putFrame(result.frame);
						}
						else
							break;
					}

					// The consumed length comes from the declared size, not from how far frame
					// parsing reached, so the caller can skip the whole tag either way.
					r = frameStart + headerSize;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.copyValueOf("", -33 - -55), e);
		}
		
		ID3DeserializeFramesResult ret = new ID3DeserializeFramesResult();
		ret.frames = id3Frames;
		ret.len = r;
		return ret;
	}
}
