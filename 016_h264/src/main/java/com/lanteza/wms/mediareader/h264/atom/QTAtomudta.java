package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The user data atom (udta): the track name, and for hint tracks the payload type (payt) and the
 * hint information statistics (hinf children by type).
 */
public class QTAtomudta extends QTAtom
{
	private String name = null;
	/**
	 * -1 means no payt atom has been read.
	 */
	private int paytType = -1;
	private String paytStr = null;
	/**
	 * Insertion ordered, so hinf children keep file order. A repeated type replaces the earlier
	 * bytes.
	 */
	private Map<String, byte[]> hinfData = new LinkedHashMap<String, byte[]>();

	public QTAtomudta(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomudta(QTAtom atom)
	{
		super(atom);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getPaytType()
	{
		return paytType;
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public String getPaytStr()
	{
		return paytStr;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public void addHinfData(String hinfType, byte[] data)
	{
		hinfData.put(hinfType, data);
	}

	public byte[] getHinfData(String hinfType)
	{
		return hinfData.get(hinfType);
	}
}
