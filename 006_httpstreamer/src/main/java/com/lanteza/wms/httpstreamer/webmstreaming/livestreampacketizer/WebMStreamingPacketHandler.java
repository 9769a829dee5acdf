package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

/**
 * Packet handler of WebM live streaming; its class names the WebM streaming log messages.
 */
public class WebMStreamingPacketHandler
{
}
