package com.lanteza.wms.application;

/**
 * An inclusive range of UDP ports from which incoming RTP datagrams are accepted.
 */
public class DatagramPortRange
{
	private int portStart = 0;
	private int portEnd = 65535;

	public DatagramPortRange(int portStart, int portEnd)
	{
		this.portStart = portStart;
		this.portEnd = portEnd;
	}

	/**
	 * Creates a range that accepts every port.
	 */
	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	public boolean isValid(int port)
	{
		// Both ends are inclusive, so the range 5000 to 5010 accepts 5000 and 5010. When start is
		// greater than end, no port is accepted.
		return port >= portStart && port <= portEnd;
	}
}
