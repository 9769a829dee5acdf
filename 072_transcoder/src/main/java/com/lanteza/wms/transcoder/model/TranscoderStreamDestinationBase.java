/*
 * Holds one destination's encoding settings and a log-stop flag. The codec value also selects a
 * mode: -1, the default, means pass-through and -2 means disabled. Only the flag is locked, by an
 * object that init swaps for the destination's lock, so init should run before threads share the
 * flag.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamDestinationBase
{									 
	protected int codec = -1;
	protected int implementation = 0;
	protected int bitrate = 0;
	protected String bitrateStr = null;
	protected int sampleRate = 0;
	protected TranscoderStreamDestination destination = null;
	protected int gpuid = -1;
    
		 
	private boolean logStopped = false;
	private Object lock = new Object();

    public void init(TranscoderStreamDestination streamDestination) 
    {
        // From here on, the three log-stop methods lock on the destination's object rather than
        // this instance's own.
        lock = streamDestination.getLock();
    }

	public boolean isPassThrough()
	{
		return codec == -1;
	}

	public boolean isDisable()
	{
		return codec == -2;
	}
	
	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}
	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}
	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
			
	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}
	
	public int getSampleRate()
	{
		return sampleRate;
	}
	
	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}
	
	public String getBitrateStr() 
	{
		return bitrateStr;
	}
	
	public void setBitrateStr(String bitrateStr) 
	{
		this.bitrateStr = bitrateStr;
	}
	
	public int getGPUID()
	{
		return gpuid;
	}
	
	public void setGPUID(int id)
	{
		gpuid = id;
	}
	
	public boolean isLogStop()
	{
        synchronized(lock)
        {
            return logStopped;
        }
	}

	/**
	 * Reading and setting happen under one lock, so only the first caller sees false; later
	 * callers see true until setLogStop(false) clears it.
	 */
	public boolean getAndSetLogStop()
	{
        synchronized(lock)
        {
            boolean isLogStopped = logStopped;
            logStopped = true;
    		return isLogStopped;
        }
	}

	public void setLogStop(boolean logStopped)
	{
        synchronized(lock)
        {
            this.logStopped = logStopped;
        }
	}

}
