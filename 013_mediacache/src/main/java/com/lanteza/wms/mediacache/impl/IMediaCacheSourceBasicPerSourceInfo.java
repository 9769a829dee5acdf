package com.lanteza.wms.mediacache.impl;

/**
 * State a basic media cache source keeps per origin (registered as an MBean under its name).
 */
public interface IMediaCacheSourceBasicPerSourceInfo
{
	public String getName();

	public void setName(String name);
}
