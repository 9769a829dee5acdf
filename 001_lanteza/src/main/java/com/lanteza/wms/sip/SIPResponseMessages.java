package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The SIP responses one request produces, written in order to the connection's response message.
 */
public class SIPResponseMessages
{
	private RtmpResponseMessage responseMessage = null;
	/**
	 * Kept in the order they were added, which is the order serialize writes them.
	 */
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public RtmpResponseMessage getResponseMessage()
	{
		return responseMessage;
	}

	public void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public List<SIPResponseMessage> getMessages()
	{
		return messages;
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	/**
	 * Writes every response to the body of the connection's response message.
	 */
	public void serialize()
	{
		// With no connection response message there is nowhere to write, so the queued responses
		// are left in the list.
		if (responseMessage == null)
			return;
		for (SIPResponseMessage message : messages)
			message.serialize(responseMessage.getOutputStream());
	}

	@Override
	public String toString()
	{
		// Each response's text is joined with no separator between them.
		StringBuffer sb = new StringBuffer();
		for (SIPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
