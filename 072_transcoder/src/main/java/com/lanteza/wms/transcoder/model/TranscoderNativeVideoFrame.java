package com.lanteza.wms.transcoder.model;

/**
 * A raw video frame exchanged with the native codec library: pixel bytes, format (fourcc), stride,
 * start offset, size, timecode and, for overlays, the destination rectangle and alignment.
 */
public class TranscoderNativeVideoFrame
{
	public byte[] bytes = null;
	public long fourcc = 0;
	/**
	 * Stride is in bytes per row, as isValid counts it, and can be larger than the width.
	 */
	public int stride = 0;
	public int frameStartOffset = 0;
	public int width = 0;
	public int height = 0;
	public long timecode = 0;
	/**
	 * The destination rectangle and alignment are set for overlays.
	 */
	public int dstX = 0;
	public int dstY = 0;
	public int dstWidth = 0;
	public int dstHeight = 0;
	public int dstAlign = 0;

	/**
	 * @return true when the frame holds pixels
	 */
	public boolean isGood()
	{
		// This checks only that a byte array exists, not that it covers the frame; isValid checks
		// that.
		return bytes != null;
	}

	/**
	 * @return true when the frame holds pixels for its whole size
	 */
	public boolean isValid()
	{
		// The sum is computed in long so that offset plus stride times height cannot overflow int.
		// Example: offset 0, stride 1920 and height 1080 need at least 2,073,600 bytes.
		return bytes != null && width > 0 && height > 0 && (long)frameStartOffset + (long)stride * height <= bytes.length;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public long getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(long fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getStride()
	{
		return stride;
	}

	public void setStride(int stride)
	{
		this.stride = stride;
	}

	public int getFrameStartOffset()
	{
		return frameStartOffset;
	}

	public void setFrameStartOffset(int frameStartOffset)
	{
		this.frameStartOffset = frameStartOffset;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getDstX()
	{
		return dstX;
	}

	public void setDstX(int dstX)
	{
		this.dstX = dstX;
	}

	public int getDstY()
	{
		return dstY;
	}

	public void setDstY(int dstY)
	{
		this.dstY = dstY;
	}

	public int getDstWidth()
	{
		return dstWidth;
	}

	public void setDstWidth(int dstWidth)
	{
		this.dstWidth = dstWidth;
	}

	public int getDstHeight()
	{
		return dstHeight;
	}

	public void setDstHeight(int dstHeight)
	{
		this.dstHeight = dstHeight;
	}

	public int getDstAlign()
	{
		return dstAlign;
	}

	public void setDstAlign(int dstAlign)
	{
		this.dstAlign = dstAlign;
	}
}
