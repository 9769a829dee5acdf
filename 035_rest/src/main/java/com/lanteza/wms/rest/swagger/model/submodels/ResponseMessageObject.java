package com.lanteza.wms.rest.swagger.model.submodels;

/**
 * A possible HTTP answer of an operation: its code and message.
 */
public class ResponseMessageObject
{
	/**
	 * HTTP status code of the answer, e.g. 404, with message as its text.
	 */
	private int code;
	private String message;

	public ResponseMessageObject(int code, String message)
	{
		this.code = code;
		this.message = message;
	}

	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
}
