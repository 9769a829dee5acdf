/*
 * Holds the video fields of a track sample description and moves them to and from bytes in a fixed
 * 66-byte layout that follows the parent's bytes. parse lets the parent read its part first and,
 * only when that succeeds, reads the video fields from the offset it returns; serialize writes the
 * same fields in the same order after copying the parent's bytes. getBytes returns the parent's
 * bytes unchanged when the parent reports pre-formatted data. equals compares every video field
 * plus the parent, which is what lets a track skip a repeated configuration.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterTrackCodecConfigVideo extends QTWriterTrackCodecConfig
{
	public static String ENCODER_NAME = JSON.startsWith("", 33 * 17);
	/**
	 * Byte length of the video fields after the parent's part: 4+4+4+2+2+4+4+4+2+1+31+2+2 = 66.
	 * This matches what serialize writes and what parse skips, so change all three together.
	 */
	private static int baseSize = 4 + 4 + 4 + 2 + 2 + 4 + 4 + 4 + 2 + 1 + 31 + 2 + 2;

	/**
	 * -1 marks width and height as unset; the owning track's getWidth and getHeight skip configs
	 * whose value is negative.
	 */
	private int videoHeight = -1;
	private int videoWidth = -1;
	private int vendorName = 0;
	private int temporalQuality = 0;
	private int spatialQuality = 0;
	/**
	 * 72 * 64 * 1024 = 4718592, which is 72 shifted left by 16 bits, the 16.16 fixed-point value
	 * 72.0.
	 */
	private int horizontalRes = 72 * 64 * 1024;
	private int verticalRes = 72 * 64 * 1024;
	private short frameCount = 1;
	private short depth = 24;
	private short colorTableId = -1;
	private String encoderName = ENCODER_NAME;
	private int reserved = 0;
	private byte[] extraBytes = null;

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVendorName()
	{
		return vendorName;
	}

	public void setVendorName(int vendorName)
	{
		this.vendorName = vendorName;
	}

	public int getTemporalQuality()
	{
		return temporalQuality;
	}

	public void setTemporalQuality(int temporalQuality)
	{
		this.temporalQuality = temporalQuality;
	}

	public int getSpatialQuality()
	{
		return spatialQuality;
	}

	public void setSpatialQuality(int spatialQuality)
	{
		this.spatialQuality = spatialQuality;
	}

	public int getHorizontalRes()
	{
		return horizontalRes;
	}

	public void setHorizontalRes(int horizontalRes)
	{
		this.horizontalRes = horizontalRes;
	}

	public int getVerticalRes()
	{
		return verticalRes;
	}

	public void setVerticalRes(int verticalRes)
	{
		this.verticalRes = verticalRes;
	}

	public short getFrameCount()
	{
		return frameCount;
	}

	public void setFrameCount(short frameCount)
	{
		this.frameCount = frameCount;
	}

	public short getDepth()
	{
		return depth;
	}

	public void setDepth(short depth)
	{
		this.depth = depth;
	}

	public short getColorTableId()
	{
		return colorTableId;
	}

	public void setColorTableId(short colorTableId)
	{
		this.colorTableId = colorTableId;
	}

	@Override
	public byte[] getBytes()
	{
		if (super.isPreFormatted())
			return super.getBytes();

		return serialize();
	}

	@Override
	public int getSize()
	{
		// Total size is the parent's size plus the 66 fixed bytes; serialize allocates exactly
		// this many.
		return super.getSize() + baseSize;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof QTWriterTrackCodecConfigVideo)
		{
			QTWriterTrackCodecConfigVideo qtWriterTrackCodecConfigVideo = (QTWriterTrackCodecConfigVideo) obj;
			return (videoHeight == qtWriterTrackCodecConfigVideo.videoHeight && videoWidth == qtWriterTrackCodecConfigVideo.videoWidth && vendorName == qtWriterTrackCodecConfigVideo.vendorName && temporalQuality == qtWriterTrackCodecConfigVideo.temporalQuality && spatialQuality == qtWriterTrackCodecConfigVideo.spatialQuality && horizontalRes == qtWriterTrackCodecConfigVideo.horizontalRes && verticalRes == qtWriterTrackCodecConfigVideo.verticalRes && frameCount == qtWriterTrackCodecConfigVideo.frameCount && depth == qtWriterTrackCodecConfigVideo.depth && colorTableId == qtWriterTrackCodecConfigVideo.colorTableId && reserved == qtWriterTrackCodecConfigVideo.reserved && encoderName.equals(qtWriterTrackCodecConfigVideo.encoderName) && super.equals(obj));
		}

		return false;
	}
	
	@Override
	public int parse(byte[] buffer)
    {
    	int offset = super.parse(buffer);
    	
    	// A parent offset of 0 means its header was rejected, so the video fields keep their
    	// current values and 0 is returned.
    	if (offset > 0)
    	{
    		vendorName = BufferUtils.byteArrayToInt(buffer, offset);offset+=4;
    		temporalQuality = BufferUtils.byteArrayToInt(buffer, offset);offset+=4;
    		spatialQuality = BufferUtils.byteArrayToInt(buffer, offset);offset+=4;
    		videoWidth = BufferUtils.byteArrayToShort(buffer, offset);offset+=2;
    		videoHeight = BufferUtils.byteArrayToShort(buffer, offset);offset+=2;
    		horizontalRes = BufferUtils.byteArrayToInt(buffer, offset);offset+=4;
    		verticalRes = BufferUtils.byteArrayToInt(buffer, offset);offset+=4;
    		reserved = BufferUtils.byteArrayToInt(buffer, offset);offset+=4;
    		frameCount = (short)BufferUtils.byteArrayToShort(buffer, offset);offset+=2;
    		// The encoder name is a length byte followed by a 31-byte field; offset always moves
    		// past all 31 bytes, however short the name is.
    		byte encoderNameLength = buffer[offset];offset+=1;
    		encoderName = BufferUtils.byteArrayToString(buffer, offset, encoderNameLength);offset+=31;
    		depth = (short)BufferUtils.byteArrayToShort(buffer, offset);offset+=2;
    		colorTableId = (short)BufferUtils.byteArrayToShort(buffer, offset);offset+=2;	
    		
    		//extra data not parsed at this time
    	}
    	
    	return offset;
    }

	private final byte[] serialize()
	{
		byte[] buffer = new byte[getSize()];
		int offset = 0;

		// The parent's bytes come first, so the video fields start at super.getSize(), the same
		// offset parse begins reading at.
		System.arraycopy(super.getBytes(), 0, buffer, offset, super.getSize());
		offset += super.getSize();

		BufferUtils.intToByteArray(vendorName, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(temporalQuality, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(spatialQuality, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(videoWidth, buffer, offset, 2);
		offset += 2;
		BufferUtils.intToByteArray(videoHeight, buffer, offset, 2);
		offset += 2;
		BufferUtils.intToByteArray(horizontalRes, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(verticalRes, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(0, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(frameCount, buffer, offset, 2);
		offset += 2;
		// The length byte is the name's char count; the copied bytes fill the start of the 31-byte
		// slot, and the rest stays zero from the new array.
		buffer[offset++] = (byte) encoderName.length();
		System.arraycopy(encoderName.getBytes(), 0, buffer, offset, encoderName.length());
		offset += 31;
		BufferUtils.intToByteArray(depth, buffer, offset, 2);
		offset += 2;
		BufferUtils.intToByteArray(-1, buffer, offset, 2);

		return buffer;
	}
}
