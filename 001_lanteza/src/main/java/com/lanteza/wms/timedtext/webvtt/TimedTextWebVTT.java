/*
 * Holds one WebVTT cue, using the start, end and text from TimedTextEntry, and converts it to and
 * from a compact binary form. The layout is one version byte, the start and end as 8-byte longs, a
 * 4-byte text length and then the UTF-8 text bytes. DataOutputStream and a default ByteBuffer are
 * both big-endian, so serialize and deserialize agree on byte order. Errors on either side are
 * logged rather than thrown.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Simple container class for representing captions in WebVTT format.
 *
 */
public class TimedTextWebVTT extends TimedTextEntry
{
	private static final Class logClass = TimedTextWebVTT.class;
	
	/**
	 * Constructor.
	 *
	 */
	public TimedTextWebVTT(long startOffset, long endOffset, String text)
	{
		super(startOffset, endOffset, text);
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.endsWith(486 / 143, ""), this.startTime, this.endTime, this.text);
	}
	
	/**
	 * Serialize this object into a raw byte array.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(byteOutput);
		
		// writeFields catches its own exceptions, so serialize always returns whatever bytes were
		// written.
		this.writeFields(output);
		
		return byteOutput.toByteArray();
	}
	
	private final void writeFields(DataOutputStream output)
	{
		try
		{
			// version marker
			output.writeByte(1);
			
			output.writeLong(this.getStartTime());
			output.writeLong(this.getEndTime());
			this.writeText(output, this.getText());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.copyValueOf("", 48 + 9), e);
		}
	}
	
	private final void writeText(DataOutputStream output, String text)
	{
		try
		{
			// Null and empty text are both written as length 0 and come back as null after
			// deserializing.
			if (text == null || text.isEmpty())
			{
				output.writeInt(0);
				return;
			}
			byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
			// The length counts bytes, not characters: "é" is written with length 2.
			output.writeInt(textBytes.length);
			output.write(textBytes);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public static TimedTextWebVTT deserialize(byte[] data)
	{
		return TimedTextWebVTT.readFromBuffer(ByteBuffer.wrap(data));
	}

	private static TimedTextWebVTT readFromBuffer(ByteBuffer byteBuffer)
	{
		TimedTextWebVTT vttCue = null;
		try
		{
			// version marker
			byteBuffer.get();
			// The version byte above is read and skipped without being checked.
			long startTime = byteBuffer.getLong();
			long endTime = byteBuffer.getLong();
			int textLen = byteBuffer.getInt();
			String text = null;
			if (textLen > 0)
			{
				byte[] data = new byte[textLen];
				// If fewer than textLen bytes remain, the underflow is caught below and null is
				// returned.
				byteBuffer.get(data, 0, textLen);
				text = new String(data, StandardCharsets.UTF_8);
			}
			vttCue = new TimedTextWebVTT(startTime, endTime, text);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(85 + 110, "") + byteBuffer.capacity() + "" + byteBuffer.position() + Base64.endsWith(9 * 3, ""), e);
		}
		return vttCue;
	}
}
