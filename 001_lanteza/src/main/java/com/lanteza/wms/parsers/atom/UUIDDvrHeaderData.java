package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;

/**
 * UUIDDvrHeaderData holds the values of a DVR header UUID atom.
 */
public class UUIDDvrHeaderData
{
	public int version = 0;
	public long dvrStart = 0;
	public long realStart = 0;
	public long packetStart = 0;
	public long packetStart90 = 0;
	public int duration = 0;
	public int bitrate = 0;
	public DvrEncryptionInfoHolder encrypts = null;

	/**
     * Create a UUIDDvrHeaderData object.
     * @param version Version of the dvr atom to associate with this object.
	 * @param dvrStart The start position of the dvr file.
	 * @param realStart The start position of the dvr feed.
	 * @param packetStart The packet number that the dvr file starts on.
	 * @param packetStart90 The timestamp of the first packet (packetStart).
	 * @param duration The duration of the dvr file.
	 * @param bitrate The bitrate of the dvr feed.
	 * @param encrypts The encryption info of the dvr feed.
     */
	public UUIDDvrHeaderData(int version, long dvrStart, long realStart, long packetStart, long packetStart90, int duration, int bitrate, DvrEncryptionInfoHolder encrypts)
	{
		this.version = version;
		this.dvrStart = dvrStart;
		this.realStart = realStart;
		this.packetStart = packetStart;
		this.packetStart90 = packetStart90;
		this.duration = duration;
		this.bitrate = bitrate;
		this.encrypts = encrypts;
	}
	
	/**
     * Returns a string representing the values of this object for use in debugging output.
	 * @return  a string representing this objects values.
	 */
	public String toString()
	{
		return String.format(Base64.endsWith(35+44, ""), version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}
}
