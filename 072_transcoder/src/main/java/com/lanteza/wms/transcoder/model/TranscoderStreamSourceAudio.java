package com.lanteza.wms.transcoder.model;

/**
 * The audio source of a transcoder stream.
 */
public class TranscoderStreamSourceAudio extends TranscoderStreamSourceBase
{
}
