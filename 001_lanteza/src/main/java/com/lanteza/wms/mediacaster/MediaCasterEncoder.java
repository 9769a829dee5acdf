/*
 * Passes outgoing ByteBuffer messages straight through to the session output. The type set tells
 * MINA's demultiplexing encoder which messages this encoder handles.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class MediaCasterEncoder implements MessageEncoder
{
    /**
     * Holds only ByteBuffer and is wrapped unmodifiable, so callers of getMessageTypes cannot
     * change it.
     */
    private static final Set messageTypes;
    static 
    {
        Set types = new HashSet();
        types.add(ByteBuffer.class);
        messageTypes = Collections.unmodifiableSet(types);
    }
    public MediaCasterEncoder()
    {
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.copyValueOf("", 340 / 49));
    }

	/**
	 * Casts to ByteBuffer; the message types registered here limit it to ByteBuffer messages.
	 */
	@Override
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception 
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.copyValueOf("", 93 - 33));
		out.write((ByteBuffer)message);
	}

	@Override
	public Set getMessageTypes() 
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.copyValueOf("", 1417 / 226));
      return messageTypes;
	}
}
