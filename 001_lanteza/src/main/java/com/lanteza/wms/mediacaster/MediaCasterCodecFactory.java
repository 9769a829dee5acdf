/*
 * Registers the decoder and the encoder with MINA's demultiplexing codec factory, which picks them
 * per message.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class MediaCasterCodecFactory extends DemuxingProtocolCodecFactory
{

	public MediaCasterCodecFactory()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.endsWith(49 * 51, ""));
		super.register(MediaCasterDecoder.class);
		super.register(MediaCasterEncoder.class);        
	}
}
