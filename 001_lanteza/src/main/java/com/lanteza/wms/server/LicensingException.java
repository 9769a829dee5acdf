package com.lanteza.wms.server;

/**
 * Thrown when a feature is used that the server licence does not cover.
 */
public class LicensingException extends Exception
{
	/**
	 * The value is fixed so serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = 1L;

	public LicensingException(String message)
	{
		super(message);
	}
}
