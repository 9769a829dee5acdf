package com.lanteza.wms.sourcecontrol.drivers;

/**
 * Answer of a source to a CGI request: the HTTP response code (-1 when it could not be reached) and the body.
 */
public class SourceControlResponse
{
	public int responseCode = -1;
	public byte[] responseData = new byte[0];

	public SourceControlResponse()
	{
	}

	public SourceControlResponse(int responseCode, byte[] responseData)
	{
		this.responseCode = responseCode;
		// Null data becomes an empty array, so both constructors leave responseData non-null.
		this.responseData = responseData == null ? new byte[0] : responseData;
	}
}
