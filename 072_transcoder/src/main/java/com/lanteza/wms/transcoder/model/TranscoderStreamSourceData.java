package com.lanteza.wms.transcoder.model;

/**
 * The data source of a transcoder stream.
 */
public class TranscoderStreamSourceData extends TranscoderStreamSourceBase
{
}
