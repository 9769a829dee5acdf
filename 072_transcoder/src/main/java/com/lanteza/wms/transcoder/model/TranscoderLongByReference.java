package com.lanteza.wms.transcoder.model;

/**
 * A long the native codec library writes a result to.
 */
public class TranscoderLongByReference
{
	/**
	 * The native result is read back from value; it starts at 0 unless the constructor is given a
	 * value.
	 */
	public long value = 0;

	public TranscoderLongByReference()
	{
	}

	public TranscoderLongByReference(long value)
	{
		this.value = value;
	}

	public long getValue()
	{
		return value;
	}

	public void setValue(long value)
	{
		this.value = value;
	}
}
