package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.dvr.IDvrStreamManager;

/**
 * Listener for the life of DVR stream managers.
 */
public interface IDvrStreamManagerActionNotify
{
	/**
	 * Create comes before init; destroy is the last call for a manager.
	 */
	public void onDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager);
	public void onDvrStreamManagerInit(IDvrStreamManager dvrStreamManager);
	public void onDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager);
}
