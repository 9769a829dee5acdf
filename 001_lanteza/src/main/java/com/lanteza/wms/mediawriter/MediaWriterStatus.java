package com.lanteza.wms.mediawriter;

/**
 * Outcome of a media write: success unless the write failed, with the exception that stopped it.
 */
public class MediaWriterStatus
{
	/**
	 * A status that is never updated reports success.
	 */
	private boolean success = true;
	private Exception exception = null;

	public MediaWriterStatus()
	{
	}

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public Exception getException()
	{
		return exception;
	}

	public void setException(Exception exception)
	{
		this.exception = exception;
	}
}
