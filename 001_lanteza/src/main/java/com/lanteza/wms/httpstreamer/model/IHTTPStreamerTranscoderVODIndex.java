package com.lanteza.wms.httpstreamer.model;

/**
 * Index of a VOD stream being transcoded for an HTTP session (one per session).
 */
public interface IHTTPStreamerTranscoderVODIndex
{
}
