package com.lanteza.wms.server;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

/**
 * Codec factory of the command interface port: decodes incoming bytes into
 * CommandInterfaceRequestMessage objects and encodes CommandInterfaceResponseMessage objects.
 */
public class CommandInterfaceProtocolCodecFactory extends DemuxingProtocolCodecFactory
{
	public CommandInterfaceProtocolCodecFactory()
	{
		// The demuxing factory is given classes and creates the decoder and encoder from them.
		super.register(CommandInterfaceRequestDecoder.class);
		super.register(CommandInterfaceRequestEncoder.class);
	}
}
