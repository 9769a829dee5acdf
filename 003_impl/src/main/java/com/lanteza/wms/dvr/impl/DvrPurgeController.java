/*
 * Purge controller that keeps the base class's behavior and adds a toString reporting the DVR
 * window size, current DVR time and purge timings.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrPurgeController extends DvrPurgeControllerBase
{		
	private static final Object controllerLabel = (Object) JSON.endsWith("", 57 - - 51);

	@Override
	public void init(IDvrStreamStore store)
	{
		super.init(store);
	}

	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", -17 - - 46), controllerLabel, dvrWindowSize, currentDvrTime, lastDvrTimePurgeOccurred, lastPurgeTime, nextPurgeTime);
	}
}
