/*
 * Callbacks for the stages of a reader: create gets only the reader, while init, open, metadata
 * extraction and close also get the stream it serves.
 */
package com.lanteza.wms.stream;

/**
 * Listener for the life of a media reader.
 */
public interface IMediaReaderActionNotify
{
	public void onMediaReaderCreate(IMediaReader mediaReader);
	public void onMediaReaderInit(IMediaReader mediaReader, IMediaStream stream);
	public void onMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream);
	public void onMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream);
	public void onMediaReaderClose(IMediaReader mediaReader, IMediaStream stream);
}
