package com.lanteza.wms.amf;

/**
 * A value carried beside a media packet's payload, kept by name in the packet's extra data.
 */
public interface IAMFPacketExtraData
{
}
