/*
 * Callback contract that adds four notifications to the inherited ones, each of which receives the
 * DVR stream manager it concerns.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.dvr.IDvrStreamManager;

public interface IDvrStreamManagerActionNotify2 extends IDvrStreamManagerActionNotify {
	public void onDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager);
	public void onDvrStreamManagerInit(IDvrStreamManager dvrStreamManager);
	public void onDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager);
	/**
	 * The only callback that also receives a stream name along with the manager.
	 */
	public void onDvrStreamManagerInitStreamName(IDvrStreamManager dvrStreamManager, String streamName);
}
