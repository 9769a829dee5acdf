/*
 * Carries the outcome of a REST action as a bean. Jackson writes it as {"success":…,"message":…}
 * and XStream writes it as the WMSResponse element with Success and Message children.
 * Auto-detection is off, so only the two annotated fields are serialized. Unknown JSON properties
 * are ignored when reading.
 */
package com.lanteza.wms.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Answer of a REST action or save: whether it succeeded and a message.
 */
@XStreamAlias("WMSResponse")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class WMSResponse
{
	/**
	 * Starts as false, so a default-constructed response reports failure until success is set.
	 */
	@JsonProperty("success")
	@XStreamAlias("Success")
	public boolean success = false;

	@JsonProperty("message")
	@XStreamAlias("Message")
	public String message = null;

	public WMSResponse()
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

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	/**
	 * For example, a fresh object prints "success=false message=null".
	 */
	@Override
	public String toString()
	{
		return "success=" + success + " message=" + message;
	}
}
