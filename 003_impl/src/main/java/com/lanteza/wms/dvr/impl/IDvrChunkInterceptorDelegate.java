/*
 * Decides per chunk whether a DVR stream store keeps it, seeing the chunks before and after; init
 * gives it the store.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

public interface IDvrChunkInterceptorDelegate
{
	public boolean shouldStoreChunk(int chunkType, DvrPacketHolder chunkHolder, int previousChunkType, DvrPacketHolder previousChunkHolder, int nextChunkType, DvrPacketHolder nextChunkHolder);
	public void init(IDvrStreamStore dvrStreamStore);
}
