package com.lanteza.wms.transcoder.model;

/**
 * State of one data encode (data pass-through) of a transcoder session.
 */
public class TranscoderSessionDataEncode
{
	private String name = null;
	/**
	 * Nothing in this class locks on this object; it is only held for others through getLock and
	 * setLock.
	 */
	private Object lock = new Object();

	public TranscoderSessionDataEncode(String name)
	{
		this.name = name;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public Object getLock()
	{
		return lock;
	}

	public String getName()
	{
		return name;
	}
}
