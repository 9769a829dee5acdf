package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The RTSP responses one request produces, written in order to the connection's response message.
 */
public class RTSPResponseMessages
{
	private RtmpResponseMessage responseMessage = null;
	/**
	 * Responses are serialized in the order they were added.
	 */
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public RtmpResponseMessage getResponseMessage()
	{
		return responseMessage;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public List<RTSPResponseMessage> getMessages()
	{
		return messages;
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	/**
	 * Tells the connection to close once the responses are sent.
	 */
	public void setIsDidClose(boolean didClose)
	{
		// Without a connection response message the flag is dropped and isDidClose stays false.
		if (responseMessage != null)
			responseMessage.setDidClose(didClose);
	}

	public boolean isDidClose()
	{
		return responseMessage != null && responseMessage.isDidClose();
	}

	/**
	 * Writes every response to the body of the connection's response message.
	 */
	public void serialize()
	{
		// Without a response message nothing is written and the queued messages are kept.
		if (responseMessage == null)
			return;
		for (RTSPResponseMessage message : messages)
			message.serialize(responseMessage.getOutputStream());
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (RTSPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
