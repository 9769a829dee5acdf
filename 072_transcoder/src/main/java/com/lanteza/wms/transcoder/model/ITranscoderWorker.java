/*
 * Declares a worker contract: run state, a readable and settable frame count, encoder use, and
 * teardown.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderWorker
{
	public boolean isRunning();

	public long getFrameCount();

	public void setFrameCount(long frameCount);

	public boolean isEncoderInUse();

	public void destroy();

	public String getContextStr();
}
