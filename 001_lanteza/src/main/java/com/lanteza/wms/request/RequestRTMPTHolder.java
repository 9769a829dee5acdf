package com.lanteza.wms.request;

/**
 * An RTMPT request that arrived ahead of its sequence number and waits for the ones before it.
 */
public class RequestRTMPTHolder
{
	/**
	 * The request waits until all requests with lower numbers have been handled.
	 */
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;
}
