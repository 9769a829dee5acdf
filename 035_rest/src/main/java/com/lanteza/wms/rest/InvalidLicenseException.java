package com.lanteza.wms.rest;

/**
 * Thrown when a REST answer carries the header that reports the server licence as not valid;
 * holds the licence status number read from it.
 */
public class InvalidLicenseException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final int licenseStatus;

	public InvalidLicenseException(int licenseStatus)
	{
		// The status is kept both as a number and in the message, e.g. "license status: 3".
		super("license status: " + licenseStatus);
		this.licenseStatus = licenseStatus;
	}

	public int getLicenseStatus()
	{
		return licenseStatus;
	}
}
