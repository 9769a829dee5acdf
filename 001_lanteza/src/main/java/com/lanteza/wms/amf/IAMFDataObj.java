package com.lanteza.wms.amf;

/**
 * A keyed AMF object (AMFDataObj and AMFDataMixedArray).
 */
public interface IAMFDataObj
{
	public AMFData get(String name);

	/**
	 * In AMFDataObj, putting an existing name replaces the value and keeps its position.
	 */
	public void put(String name, AMFData data);

	public void put(String name, String data);

	public AMFData remove(String name);
}
