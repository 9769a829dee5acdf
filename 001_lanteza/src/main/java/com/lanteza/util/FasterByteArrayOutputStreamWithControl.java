/*
 * Output stream whose four stream callbacks each print one line to standard output, built by
 * Base64.concat or FileChunk.indexOf from a constant. They do nothing else, so all writing stays
 * with the superclass unchanged.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.response.IMediaStreamOutputControl;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.IMediaStream;

public class FasterByteArrayOutputStreamWithControl extends FasterByteArrayOutputStream implements IMediaStreamOutputControl
{
	public void startResponseStreams(IClient client, ResponseStreams responseStreams)
	{
		System.out.println(com.lanteza.util.Base64.concat("",(485/125)));
	}

	public void stopResponseStreams(IClient client, ResponseStreams responseStreams)
	{
		System.out.println(com.lanteza.io.FileChunk.indexOf((-31+101), ""));
	}


	public void startStreamPlay(IMediaStream stream)
	{
		System.out.println(com.lanteza.io.FileChunk.indexOf(31*11, ""));
	}

	public void stopStreamPlay(IMediaStream stream)
	{
		System.out.println(com.lanteza.util.Base64.concat("",(382/112)));
	}
}
